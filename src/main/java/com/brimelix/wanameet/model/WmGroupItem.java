/*
 * Represents one group of meetings. Calendar fields such as title, start, duration, organizer,
 * attendees, color and calendar id live in a WmGroupItemSample, and most accessors here forward to
 * it. This class also keeps group-level data of its own: the email list, a hash set, the in-range
 * meeting count, original event id, avatar, ref id, rrule, meeting time options, score, a running
 * duration total and a hidden flag. setHidden writes to both this object and the sample, and
 * setDuration updates both the sample and the total.
 */
package com.brimelix.wanameet.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class WmGroupItem {
    private List<String> mEmailsList;
    private int mInRangeMeetingsCount;
    private String mOriginalEventId;
    private Boolean isInRange;
    private String mAvatarImgBase64Str;
    private String mRefId;
    private HashSet<String> mHashGroup;
    private String mRrule;
    private WmGroupItemSample groupItemSample;
    private int mScore = 0;
    private long mTotHours = 0;
    private List<WmMeetingTimeOptions> mMeetingOptions;
    private boolean mIsHidden = false;

    /**
     * Starts with an empty email list, an empty sample and a score of 1. The hash group and
     * meeting options stay null.
     */
    public WmGroupItem() {
        mEmailsList = new ArrayList<String>();
        groupItemSample = new WmGroupItemSample();
        mScore = 1;
    }

    /**
     * Copies the count, original event id and avatar, plus a new set of the hash group, a new list
     * of the emails and a copy of the sample. The rest is not copied: score and total stay 0,
     * isInRange, ref id, rrule and meeting options stay null, and hidden stays false. A source
     * with a null hash group or email list makes the HashSet or ArrayList copy throw
     * NullPointerException.
     */
    public WmGroupItem(WmGroupItem item) {
        this.setInRangeMeetingsCount(item.getInRangeMeetingsCount());
        this.setOriginalEventId(item.getOriginalEventId());
        this.setAvatarImgBase64Str(item.getAvatarImgBase64Str());
        this.setHashGroup(new HashSet<String>(item.getHashGroup()));
        this.setEmails(new ArrayList<String>(item.getEmails()));
        this.groupItemSample = new WmGroupItemSample(item.getGroupItemSample());
    }

    /**
     * Builds a new sample for each element with WmGroupItemSample's copy constructor, keeping the
     * order, into a list sized to match.
     */
    public static List<WmGroupItemSample> cloneList(List<WmGroupItemSample> sampleList) {

        List<WmGroupItemSample> clonedList = new ArrayList<WmGroupItemSample>(sampleList.size());

        for (WmGroupItemSample sample : sampleList) {
            clonedList.add(new WmGroupItemSample(sample));
        }

        return clonedList;
    }

    public WmGroupItemSample getGroupItemSample() {
        return groupItemSample;
    }

    /**
     * May return null, since neither constructor sets isInRange.
     */
    public Boolean getIsInRange() {
        return isInRange;
    }

    public void setIsInRange(Boolean isInRange) {
        this.isInRange = isInRange;
    }

    /**
     * A null or non-numeric id, such as "abc", is logged and stored as -1, while "12" is stored as
     * 12.
     */
    public void setCalenderLocalId(String localId) {
        try {
            groupItemSample.setCalenderLocalId(Integer.parseInt(localId));
        } catch (NumberFormatException e) {
            Timber.d("Error parsing " + localId);
            groupItemSample.setCalenderLocalId((-1));
        }
    }

    public void setCalenderName(String calName) {
        groupItemSample.setCalenderName(calName);
    }

    public String getCalenderName() {
        return groupItemSample.getCalenderName();
    }

    public int getCalenderLocalId() {
        return groupItemSample.getCalenderLocalId();
    }

    /**
     * Returns the decimal text of the local id, so a failed parse in setCalenderLocalId shows up
     * as "-1".
     */
    public String getCalenderId() {
        return new Integer(getCalenderLocalId()).toString();
    }

    public String getCalenderUid() {
        return groupItemSample.getCalenderUid();
    }

    public void setColor(int color) {
        groupItemSample.setColor(color);
    }

    public int getColor() {
        return groupItemSample.getColor();
    }

    public void setColorName(String colorName) {
        groupItemSample.setColorName(colorName);
    }

    public String getColorName() {
        return groupItemSample.getColorName();
    }

    public void setGroupId(String eventId) {
        this.groupItemSample.setEventId(eventId);
    }

    public String getGroupId() {
        return this.groupItemSample.getEventId();
    }

    public List<WmAttendee> getAttendees() {
        return groupItemSample.getAttendeesList();
    }

    public List<String> getEmails() {
        return mEmailsList;
    }

    public void setEmails(List<String> emails) {
        this.mEmailsList = emails;
    }

    public HashSet<String> getHashGroup() {
        return mHashGroup;
    }

    public void setHashGroup(HashSet<String> hashGroup) {
        this.mHashGroup = hashGroup;
    }

    public int getInRangeMeetingsCount() {
        return mInRangeMeetingsCount;
    }

    public void setInRangeMeetingsCount(int lastMonthMeetings) {
        this.mInRangeMeetingsCount = lastMonthMeetings;
    }

    public String getOriginalEventId() {
        return mOriginalEventId;
    }

    public void setOriginalEventId(String originalEventId) {
        this.mOriginalEventId = originalEventId;
    }

    public String getRrule() {
        return mRrule;
    }

    public void setRrule(String rrule) {
        this.mRrule = rrule;
    }

    public List<WmMeetingTimeOptions> getMeetingOptions() {
        return mMeetingOptions;
    }

    public void setMeetingOptions(List<WmMeetingTimeOptions> meetingOptions) {
        mMeetingOptions = meetingOptions;
    }

    public void setTitle(String title) {
        groupItemSample.setTitle(title);
    }

    public String getTitle() {
        return groupItemSample.getTitle();
    }

    public void setStartDate(long start) {
        groupItemSample.setStartDate(start);
    }

    public long getStartDate() {
        return groupItemSample.getStartDate();
    }

    public void setLocation(String loc) {
        groupItemSample.setLocation(loc);
    }

    public String getLocation() {
        return groupItemSample.getLocation();
    }

    public void setAllDay(boolean allDay) {
        groupItemSample.setAllDay(allDay);
    }

    public boolean getAllDay() {
        return groupItemSample.getAllDay();
    }

    /**
     * Each call adds to mTotHours, while the sample keeps only the last value. Calling
     * setDuration(3600) twice gives getDuration() 3600 and getTotHours() 7200.
     */
    public void setDuration(long duration) {
        groupItemSample.setDuration(duration);
        mTotHours += duration;
    }

    public long getDuration() {
        return groupItemSample.getDuration();
    }

    public void setDescription(String desc) {
        groupItemSample.setDescription(desc);
    }

    public void setOrganizer(String organizer) {
        groupItemSample.setOrganizer(organizer);
    }

    public String getOrganizer() {
        return groupItemSample.getOrganizer();
    }

    public void setOrganizerAttendee(WmAttendee att) {
        groupItemSample.setOrganizerAttendee(att);
    }

    public WmAttendee getOrganizerAttendee() {
        return groupItemSample.getOrganizerAttendee();
    }

    public void setAvailability(int availability) {
        groupItemSample.setAvailability(availability);
    }

    public int getAvailability() {
        return groupItemSample.getAvailability();
    }

    public String getAvatarImgBase64Str() {
        return mAvatarImgBase64Str;
    }

    public void setRefId(String refId) {
        mRefId = refId;
    }

    public String getRefId() {
        return mRefId;
    }

    public void setAvatarImgBase64Str(String avatarImgBase64Str) {
        this.mAvatarImgBase64Str = avatarImgBase64Str;
    }

    /**
     * Returns 1 for an item made by the default constructor and 0 for a copy.
     */
    public int getScore() {
        return mScore;
    }

    public long getTotHours() {
        return mTotHours;
    }

    /**
     * Looks contacts up by email lowercased with Locale.US, so matches need lowercase keys in the
     * map. Attendees without a match keep their image. The organizer image is set only when the
     * sample has an organizer attendee. A null attendee email or null organizer string throws
     * NullPointerException.
     */
    public void addImagesToAttendeesAndOrganizer(Context mContext, Map<String, WmContactInfo> contacts) {
        WmContactInfo img;
        for (WmAttendee attendee : groupItemSample.getAttendeesList()) {
            img = contacts.get(attendee.getEmail().toLowerCase(Locale.US));
            if (img != null) {
                attendee.setImage(img.mImage);
            }
        }
        img = contacts.get(groupItemSample.getOrganizer().toLowerCase(Locale.US));
        if (img != null && groupItemSample.getOrganizerAttendee() != null)
            groupItemSample.getOrganizerAttendee().setImage(img.mImage);
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    /**
     * Sets the flag in both places so this object and its sample agree.
     */
    public void setHidden(boolean isHidden) {
        mIsHidden = isHidden;
        groupItemSample.setIsHidden(isHidden);
    }
}
