/*
 * Describes a candidate time slot from begin to end, optionally with the meetings just before and
 * after it. The two-argument constructor leaves both neighbours null. Nothing checks that begin
 * precedes end.
 */
package com.brimelix.wanameet.model;

public class WmMeetingTimeOptions {

    /**
     * Begin
     */
    private long mBegin = 0;
    /**
     * Defaults to 0 like mBegin until a constructor sets it.
     */
    private long mEnd = 0;
    private WmGroupItemSample mPrevMeeting;
    private WmGroupItemSample mNextMeeting;

    public WmMeetingTimeOptions(long begin, long end,
                                WmGroupItemSample prevMeeting,WmGroupItemSample nextMeeting) {
        mBegin = begin;
        mEnd = end;
        mPrevMeeting = prevMeeting;
        mNextMeeting = nextMeeting;
    }

    /**
     * Delegates with null neighbours, so callers must handle missing previous and next meetings.
     */
    public WmMeetingTimeOptions(long begin, long end) {
        this(begin,end,null,null);
    }
    public long getBegin() {
        return mBegin;
    }

    public void setBegin(long begin) {
        this.mBegin = begin;
    }

    public long getEnd() {
        return mEnd;
    }

    public void setEnd(long end) {
        this.mEnd = end;
    }

    public WmGroupItemSample getPrevMeeting() {
        return mPrevMeeting;
    }

    public void setPrevMeeting(WmGroupItemSample prevMeeting) {
        this.mPrevMeeting = prevMeeting;
    }

    public WmGroupItemSample getNextMeeting() {
        return mNextMeeting;
    }

    public void setNextMeeting(WmGroupItemSample nextMeeting) {
        this.mNextMeeting = nextMeeting;
    }
}
