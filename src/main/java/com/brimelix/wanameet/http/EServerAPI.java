/*
 * Maps each server endpoint constant to the method string sent on the wire, and back again. The
 * strings do not always follow the constant names, as SEND_CONFIRMATION_EMAIL and GET_STATS_URL
 * show.
 */
package com.brimelix.wanameet.http;

public enum EServerAPI {
    SYNC_EXTERNAL_APIS("sync_external_apis"),
    SET_AVAILABILITY_MATRIX("set_availability_matrix"),
    SET_SUB_AVAILABILITY_MATRIX("set_sub_availability_matrix"),
    SEND_CONFIRMATION_EMAIL("send_booking_confirm_email"),
    FIND_AVAILABLE_TIMES("find_available_times"),
    GET_PARTICIPANT_AVAILABILITY("get_participant_availability"),
    GET_USER_MEETINGS("get_user_meetings"),
    GET_UPCOMING_MEETINGS("get_upcoming_meetings"),
    GET_USER_PROFILES("get_user_profiles"),
    SET_USER_PROFILES("set_user_profiles"),
    SET_MEETING_NOTE("set_meeting_note"),
    GET_BLOCKED_TIMES("get_blocked_times"),
    SET_BLOCKED_TIMES("set_blocked_times"),
    GET_STATS_URL("get_stats_top_meeters_landing_uri");



    private final String text;

    private EServerAPI(final String text) {
        this.text = text;
    }

    public String fromEnumToString() {
        return text;
    }

    /**
     * Does a linear, case-sensitive search over all constants. A null or unknown value, such as
     * "Get_user_meetings", ends in the checked Exception, never in a null result.
     */
    public static EServerAPI fromStringToEnum(String value) throws Exception {
        for(EServerAPI c : EServerAPI.values()) {
            if(c.text.equals(value)) {
                return c;
            }
        }
        throw new Exception("Illegal EServerAPI: " + value);
    }
}
