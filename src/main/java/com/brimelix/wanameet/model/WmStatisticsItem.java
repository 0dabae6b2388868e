/*
 * One statistics entry: a name, a total duration and an occurrence count. Both numbers start at
 * zero and are replaced through setters, not incremented here.
 */
package com.brimelix.wanameet.model;

public class WmStatisticsItem {

    private String mName;
    private long mDuration = 0L;
    private int  mMailOccurrence = 0;


    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long mDuration) {
        this.mDuration = mDuration;
    }

    public int getMailOccurrence() {
        return mMailOccurrence;
    }

    public void setMailOccurrence(int mailOccurrence) {
        this.mMailOccurrence = mailOccurrence;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
}
