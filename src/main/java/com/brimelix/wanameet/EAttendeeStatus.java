/*
 * Maps attendee statuses to integer codes 0 to 4 and back. Unknown codes fall back to NONE, so "2"
 * gives DECLINED and "9" gives NONE. A non-numeric string throws NumberFormatException in
 * parseInt.
 */
package com.brimelix.wanameet;

public enum EAttendeeStatus {
    NONE(0),
    ACCEPTED(1),
    DECLINED(2),
    INVITED(3),
    TENTATIVE(4);


    private int mId;

    EAttendeeStatus(int id) {
        mId = id;
    }

    public static EAttendeeStatus fromIntToEnum(int value) {
        for (EAttendeeStatus status: EAttendeeStatus.values()) {
            if (status.mId == value) {
                return status;
            }
        }
        return NONE;
    }

    public static EAttendeeStatus fromStringToEnum(String valueStr) {
        return fromIntToEnum(Integer.parseInt(valueStr));
    }

    public int fromEnumToInt() {
        return this.mId;
    }
}
