/*
 * Extends a meeting sample with a notification time and an attached time slot. It is built either
 * empty or from an existing sample through the superclass copy constructor, so only the fields
 * that constructor copies carry over.
 */
package com.brimelix.wanameet.model;

public class WmNotificationItem extends WmGroupItemSample {

    private WmMeetingTimeOptions mMeetingTimeOption ;
    /**
     * -1 until setNotificationTime is called.
     */
    private long mNotificationTime = -1L;


    public WmNotificationItem(){}
    
    public WmNotificationItem(WmGroupItemSample sample){
       super(sample);
    }
   
    public long getNotificationTime() {
        return mNotificationTime;
    }

    public void setNotificationTime(long notificationTime) {
        this.mNotificationTime = notificationTime;
    }

    public WmMeetingTimeOptions getmMeetingTimeOption() {
        return mMeetingTimeOption;
    }

    public void setmMeetingTimeOption(WmMeetingTimeOptions meetingTimeOption) {
        this.mMeetingTimeOption = meetingTimeOption;
    }
}
