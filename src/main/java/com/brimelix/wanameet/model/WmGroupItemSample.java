/*
 * Holds one meeting's data: title, start time and duration in milliseconds, location, description,
 * organizer and attendees. There are four ways to build one: from a local event creator, from a
 * JSON update object, by copying another sample, or from a server JSON record with snake_case
 * keys. Each constructor fills a different subset of fields, and untouched fields keep their
 * defaults, such as -1 for the start and last-modified dates and -2 for the calendar local id.
 * Getters and setters hand fields over directly, so the attendee list is shared by reference.
 */
package com.brimelix.wanameet.model;

import android.content.Context;

import com.brimelix.bridadex2.core.MtrUtils;
import com.brimelix.wanameet.WmEventItem;
import com.brimelix.wanameet.WmLogin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WmGroupItemSample {
    /**
     * Length in milliseconds. The server-record constructor converts minutes into it by
     * multiplying by 60000.
     */
    protected long mDuration = 0;
    protected  boolean mAllDay = false;
    /**
     * -1 means no start has been set. The update constructor overwrites it only when the JSON
     * gives a nonzero startDate.
     */
    protected  long mStartDate = -1L;
    protected  String mOrganizer;
    protected  List<WmAttendee> mAttendeesList;
    protected  String mEventId;
    protected  String mMeetingId;
    protected  String mTitle;
    protected String mDescription;
    protected String mLocation;
    protected  WmAttendee mOrganizerAttendee;
    protected boolean isRrule = false;
    protected boolean mIsHidden = false;
    /**
     * Stays -2 unless the copy constructor or setCalenderLocalId assigns it.
     */
    protected int mCalenderLocalId = -2;
    protected String mCalenderUid;
    protected String mCalenderName;
    protected int mColor;
    protected String mColorName;
    protected int mAvailability = 0;
    private long mLastModifiedDate = -1L;
    private boolean mBridadexType = false;
    /**
     * Empty unless the server-record constructor reads meeting_hash or setMd5 is called.
     */
    private String mMd5 = "";
    private boolean mIsAutomeet = false;


    


    public WmGroupItemSample() {
        mAttendeesList = new ArrayList<>();
    }

    /**
     * Builds a sample for a locally created event whose id is the decimal string of rawId. The
     * organizer is marked as the current user, and the last-modified time is set to now.
     */
    public WmGroupItemSample(long rawId,WmEventItem creator) {
        this.mEventId = rawId+"";
        mAttendeesList = new ArrayList<>();

        this.mTitle = creator.getTitle();        
        // Falls back to end minus start when the creator has no positive duration, e.g. duration
        // 0, start 1000, end 4600 gives 3600.
        this.mDuration = creator.getDuration()>0?creator.getDuration():creator.getEndDate()-creator.getStartDate();
        this.mStartDate = creator.getStartDate();
        this.mLocation = creator.getLocation();
        this.mDescription = creator.getDescription();
        WmAttendee organizer = new WmAttendee(creator.getOrganizerEmail(), creator.getOrganizerName(), "required", "1", "0");
        organizer.setIsMe(true);
        this.mOrganizer = organizer.getEmail();
        this.mOrganizerAttendee = organizer;
        this.mLastModifiedDate = System.currentTimeMillis();
        this.mMd5 = "";
        // Replaces the empty list from above with the creator's own list object, so later edits
        // through either object are seen by both.
        this.mAttendeesList = creator.getAttendees(); 
    }

    /**
     * Applies an update object. opt getters return "" or 0 for missing keys, so empty strings and
     * zero dates leave the field at its default (null or -1) instead of overwriting it.
     */
    public WmGroupItemSample(Context context, String hostEventId, JSONObject updateObj, boolean isReccurrance) {

        this.mEventId = hostEventId ;
        long startDate = updateObj.optLong("startDate");
        long endDate = updateObj.optLong("endDate");
        String title = updateObj.optString("title");
        String description  = updateObj.optString("description");
        String location  = updateObj.optString("location");
        int Status= updateObj.optInt("eventStatus");
        String myEmail = WmLogin.getInstance().getEmail();

        JSONArray attedees = updateObj.optJSONArray("attendees");
        JSONObject organizerAttendeeObj = updateObj.optJSONObject("organizer");

        // A missing attendees array is treated as empty, so the loop below adds nothing.
        if(attedees==null) attedees = new JSONArray();
        if(!"".equals(location)) this.mLocation = location;
        if(!"".equals(description)) this.mDescription = description;
        if(!"".equals(title)) this.mTitle = title;
        if(startDate!=0) this.mStartDate = startDate;

        // Duration is set only for recurrences with both dates present, e.g. start 1000 and end
        // 4600 give 3600. Otherwise it stays 0.
        if(startDate!=0 && endDate!=0 && isReccurrance) {
            this.mDuration = endDate-startDate;
        }
        // If the organizer JSON fails to parse, the trace is printed, mOrganizerAttendee stays
        // null, and setIsMe is skipped.
        try {
            this.mOrganizerAttendee = new WmAttendee(organizerAttendeeObj,true);
            mOrganizerAttendee.setIsMe(true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rebuilds attendees from the mName and mEmail keys of each entry. Entries that are not
        // objects are skipped, and every attendee gets the fixed flags "1", "3", "1".
        this.mAttendeesList = new ArrayList<>();
        for (int i = 0; i < attedees.length(); i++) {
            JSONObject attObj = attedees.optJSONObject(i);
            if(attObj==null) continue;
            String name = attObj.optString("mName");
            String email = attObj.optString("mEmail");
            mAttendeesList.add(new WmAttendee(email, name,"1","3","1"));
        }
    }

    /**
     * Copies a subset of fields. Hidden, recurrence, color, availability, calendar uid,
     * last-modified, md5 and automeet flags are not copied and keep their defaults. The source
     * attendee list must be non-null because cloneList reads its size. Attendees are rebuilt one
     * by one, but the organizer attendee object is shared with the source.
     */
    public WmGroupItemSample(WmGroupItemSample sample){
        this.mTitle = sample.getTitle(); 
        this.mAllDay = sample.getAllDay();
        this.mDuration = sample.getDuration();
        this.mStartDate = sample.getStartDate();
        this.mLocation = sample.getLocation();
        this.mDescription = sample.getDescription();
        this.mOrganizer = sample.getOrganizer();
        this.mEventId = sample.getEventId();
        this.mCalenderLocalId = sample.getCalenderLocalId();
        this.mCalenderName = sample.getCalenderName();
        this.mOrganizerAttendee = sample.getOrganizerAttendee();
        this.mAttendeesList = cloneList(sample.getAttendeesList());
        this.mMeetingId = sample.getMeetingId();    
    }

    /**
     * Builds from a server record. Every key read here is required, since the get methods throw
     * JSONException when one is missing.
     */
    public WmGroupItemSample(JSONObject sample) throws JSONException {
        this.mAttendeesList = new ArrayList<>();
        this.mTitle = sample.getString("meeting_name");
        // duration_minutes becomes milliseconds, e.g. 30 gives 1,800,000.
        this.mDuration = sample.getLong("duration_minutes");
        this.mDuration *=60000;
        this.mStartDate = sample.getLong("timestamp_start");
        this.mLocation = sample.getString("meeting_location");
        this.mDescription = sample.getString("meeting_description");
        WmAttendee organizer = new WmAttendee(sample.getJSONObject("organizer"));
        this.mOrganizer = organizer.getEmail();
        this.mOrganizerAttendee = organizer;
        // timestamp_updated arrives in seconds and is scaled by 1000 to milliseconds.
        this.mLastModifiedDate = sample.getLong("timestamp_updated");
        this.mLastModifiedDate *= 1000;
        this.mMd5 = sample.getString("meeting_hash");
        JSONArray attendees = sample.getJSONArray("attendees");
        for(int i=0;i<attendees.length();i++){
            // Each attendee entry is cast to JSONObject, so a non-object entry throws
            // ClassCastException.
            JSONObject item = (JSONObject)attendees.get(i);
            WmAttendee att = new WmAttendee(item);
            mAttendeesList.add(att);
        }
    }

    /**
     * Builds a new WmAttendee from each element through its copy constructor, keeping the original
     * order. The result list is sized up front.
     */
    private List<WmAttendee> cloneList(List<WmAttendee> attList) {
        List<WmAttendee> clonedList = new ArrayList<>(attList.size());
        for(WmAttendee att : attList) {
            clonedList.add(new WmAttendee(att));
        }
        return clonedList;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public long getStartDate() {
        return mStartDate ;
    }

    public void setStartDate(long startDate) {
        this.mStartDate = startDate;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public void setAllDay(boolean allDay){
        this.mAllDay = allDay;
    }

    public boolean getAllDay(){
        return mAllDay;
    }

    public void setDuration(long dur){
        this.mDuration = dur;
    }

    public long getDuration(){
        return this.mDuration;
    }

    /**
     * Formats mStartDate through MtrUtils with a full date-time pattern. An unset start of -1 is
     * formatted as is.
     */
    public String getStartDateStr() {
        return MtrUtils.convertDate(this.mStartDate, "yyyy-MM-dd HH:mm:ss");
    }

    public String getShortStartDateStr() {
        return MtrUtils.convertDate(this.mStartDate, "MM.dd.yy HH:mm");
    }

    public String getOrganizer() {
        return mOrganizer;
    }

    public void setOrganizer(String organizer) {
        this.mOrganizer = organizer;
    }

    /**
     * Returns the live list, so changes made by callers affect this sample.
     */
    public List<WmAttendee> getAttendeesList() {
        return mAttendeesList;
    }

    public void setAttendeesList(List<WmAttendee> attendeesList) {
        this.mAttendeesList = attendeesList;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String eventId) {
        this.mEventId = eventId;
    }

    public String getMeetingId() {
        return mMeetingId;
    }

    public void setMeetingId(String meetingId){
        this.mMeetingId =  meetingId;
    }

    public void setOrganizerAttendee(WmAttendee att){
        this.mOrganizerAttendee = att;
    }

    public WmAttendee getOrganizerAttendee(){
        return this.mOrganizerAttendee;
    }

    public boolean isRrule() {
        return isRrule;
    }

    public void setRrule(boolean rrule) {
        isRrule = rrule;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public void setIsHidden(boolean mIsHidden) {
        this.mIsHidden = mIsHidden;
    }

    public int getCalenderLocalId() {
        return mCalenderLocalId;
    }

    public void setCalenderLocalId(int localId) {
        mCalenderLocalId = localId;
    }

    public String getCalenderUid() {
        return mCalenderUid;
    }

    public void setCalenderUid(String uid) {
        mCalenderUid = uid;
    }

    public String getCalenderName() {
        return mCalenderName;
    }

    public void setCalenderName(String calenderName) {
        this.mCalenderName = calenderName;
    }

    public void setColor(int color) {
        this.mColor = color;
    }
    public int getColor() {
        return mColor;
    }

    public void setColorName(String colorName) {
        this.mColorName = colorName;
    }
    public String getColorName() {
        return mColorName;
    }
    public void setAvailability(int availability) {
        this.mAvailability = availability;
    }
    public int getAvailability() {
        return mAvailability;
    }

    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(long mLastModifiedDate) {
        this.mLastModifiedDate = mLastModifiedDate;
    }

    public boolean isBridadexType() {
        return mBridadexType;
    }

    public void setBridadexType(boolean bridadexType) {
        this.mBridadexType = bridadexType;
    }

    public String getMd5() {
        return this.mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public boolean isIsAutomeet() {
        return this.mIsAutomeet;
    }

    public void setIsAutomeet(boolean isAutomeet) {
        this.mIsAutomeet = isAutomeet;
    }
}
