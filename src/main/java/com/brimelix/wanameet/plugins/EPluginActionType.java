/*
 * Maps each plugin action name to a constant, in both directions, through the text stored on each
 * value; lookup by name is an exact, case-sensitive match.
 */
package com.brimelix.wanameet.plugins;

public enum EPluginActionType {
    ACTION_SET_CALLBACK("setCallback"),
    ACTION_GET_ACCOUNTS("getAccounts"),
    ACTION_SET_ACCOUNTS("setAccounts"),
    ACTION_GET_SETTINGS("getSettings"),
    ACTION_SET_SETTINGS("setSettings"),
    ACTION_GET_PROFILE("getProfile"),
    ACTION_SAVE_PROFILE("saveProfile"),
    ACTION_SHOW_NOTES_VIEW("showNotesView"),
    ACTION_GET_CONTACT_IMAGES_BY_EMAIL("getContactImagesByEmails"),

    ACTION_GET_PREVIEW_GROUPS("getPreviewGroups"),
    ACTION_GET_DETAILED_GROUP_BY_ID("getDetailedGroupById"),

    ACTION_SET_MEETING("setMeeting"),
    ACTION_SET_MEETING_EVENT("setMeetingEvent"),
    ACTION_UPDATE_MEETING("updateMeeting"),
    ACTION_DELETE_MEETING("deleteMeeting"),
    ACTION_ANSWER_ON__MEETING("answerOnMeeting"),
    ACTION_FIND_AVAILABLE_TIMES("findAvailableTimes"),
    /**
     * The stored text differs from the constant name here, so callers must send "getEventsByDate".
     */
    ACTION_GET_AGENDA_EVENTS_BY_DAY("getEventsByDate"),

    ACTION_REPORT_CLIENT_TO_CRASHLYTICS("reportClientError"),

    ACTION_REFRESH_GROUP_TASK("refreshGroupTask"),

    /**
     * Reached only by the literal text "unknown"; lookups never fall back to it.
     */
    UNKNOWN("unknown")
    ;

    private final String text;
    EPluginActionType(String text) {
        this.text = text;
    }
    public String fromEnumToString() {
        return text;
    }
    /**
     * Scans values() in declaration order and throws a checked Exception for any text with no
     * match, including null.
     */
    public static EPluginActionType fromStringToEnum(String value) throws Exception {
        for (EPluginActionType c : EPluginActionType.values()) {
            if (c.text.equals(value)) {
                return c;
            }
        }
        throw new Exception("Illegal EPluginActionType: " + value);
    }
}
