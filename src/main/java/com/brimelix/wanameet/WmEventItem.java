/*
 * Holds one calendar event's data (title, description, location, start and end times, organizer,
 * calendar, attendees and several status values) in mutable fields, and turns some of them into
 * display strings. Most fields are set through plain setters; fromCordovaJsonObject fills a few of
 * them from a JSON object. Dates are stored as long values and formatted through MtrUtils.
 * Attendees gather in a list that the two string builders join with commas. setDefaultOrganizer
 * and fromCordovaJsonObject read the user's accounts from the BridadexConfig singleton.
 */
package com.brimelix.wanameet;

import com.brimelix.bridadex2.core.MtrUtils;
import com.brimelix.bridadex2.core.MyAccounts;
import com.brimelix.wanameet.model.WmAttendee;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WmEventItem {
    private long mId;
    private String mTitle;
    private String mDescription;
    private long mStartDate;
    private int mAvailability;
    private String mLocation;
    private String mOrganizerEmail;
    private String mOrganizerName;
    private String mDurationStr;
    private int mDuration;
    private boolean mIsRecurring;
    private long mEndDate;
    /**
     * Set either from a long or, through the String overload, from parsed text.
     */
    private long mCalendarId;
    private String mCalendarName;
    private String mTimeZone;
    private boolean mIsOrganizer;
    private String mMyEmail;
    private boolean mIsRequired;
    /**
     * Read by waitingConfirmation, which treats only the value 1 specially.
     */
    private int mState;
    private int mAttendeeState;
    private int mEventStatus;
    /**
     * Starts as an empty list in the constructor, so addAttendee and the string builders work
     * before any setAttendees call.
     */
    private List<WmAttendee> mAttendees;

    public WmEventItem() {
        mAvailability = 0;
        mAttendees = new ArrayList<>();
        mMyEmail = null;
        mOrganizerName = null;
    }

    public void setCalendarId(String calId) {
        // Integer.valueOf accepts only decimal text within int range and throws
        // NumberFormatException otherwise, so ids passed as strings are limited to int range even
        // though the field is a long.
        mCalendarId = Integer.valueOf(calId).intValue();
    }

    public boolean waitingConfirmation() {
        // True only when setState was last given 1; the default 0 gives false.
        return (mState == 1);
    }

    public String getStartDateStr() {
        // Formats with second precision; getDisplayDate gives a shorter form through a different
        // converter.
        return MtrUtils.convertDate(mStartDate, "yyyy-MM-dd HH:mm:ss");
    }

    public void addAttendee(String email, String name, String type) {
        mAttendees.add(new WmAttendee(email, name, type));
    }

    /**
     * Joins the attendees in list order, using a name only when it is longer than one character
     * and the email otherwise. Example: names "xy" and "" give "xy," followed by the second
     * attendee's email. An empty list gives "".
     */
    public String getAttendeesString() {
        String ret = "";
        boolean init = true;
        for (WmAttendee att : mAttendees) {
            // The flag skips the comma before the first entry only, so no leading or trailing
            // separator appears.
            if (init)
                init = false;
            else {
                ret = ret + ",";
            }
            if (att.getName() != null && att.getName().length() > 1)
                ret = ret + att.getName();
            else
                ret = ret + att.getEmail();
        }
        return ret;
    }

    /**
     * Same joining as getAttendeesString, but always uses emails, never names.
     */
    public String getAttendeesEmailsString() {
        String ret = "";
        boolean init = true;

        for (WmAttendee att : mAttendees) {
            if (init)
                init = false;
            else {
                ret = ret + ",";
            }
            ret = ret + att.getEmail();
        }
        return ret;
    }

    public String getDisplayDate() {
        // A start date of 0 counts as unset, and an empty string is returned instead of a
        // formatted epoch time.
        if (mStartDate == 0)
            return "";
        return MtrUtils.convertDate2(mStartDate, "yyyy-MM-dd HH:mm");
    }

    public String getString() {
        return mTitle;
    }

    public CharSequence getLongDate() {
        // Pattern gives the full weekday name, the stand-alone short month, the day and the year.
        return MtrUtils.convertDate(mStartDate, "EEEE, LLL dd yyyy");
    }

    public void setDefaultOrganizer() {
        // Marks this event as organized by the user's default account and copies that account's
        // email and name, replacing any organizer set before.
        MyAccounts.BridadexAccount acct = BridadexConfig.getInstance().getAccounts().getDefaultAccount();
        mIsOrganizer = true;
        mOrganizerEmail = acct.email;
        mOrganizerName = acct.name;
    }

    /**
     * Reads required keys with getString, getLong and getInt, which throw JSONException when a key
     * is missing or of the wrong type. Title, description, location, start date and event status
     * are assigned before the "reminder" and "mailService" objects are read, so a failure in those
     * objects leaves the earlier fields already changed.
     */
    public void fromCordovaJsonObject(JSONObject res) throws JSONException {
        mTitle = res.getString("title");
        mDescription = res.getString("description");
        // The JSON key "place" feeds mLocation.
        mLocation = res.getString("place");
        mStartDate = res.getLong("startDate");

        mEventStatus = res.getInt("selectedEventStatus");

		/*reminder*/
        JSONObject reminderObj = res.getJSONObject("reminder");
        boolean needReminder = reminderObj.getBoolean("needReminder");
        int reminderMinutes = reminderObj.getInt("minutes");
        int reminderAlertType = reminderObj.getInt("selectedAlertMethod");

		/*mail service*/
        JSONObject mailServiceObj = res.getJSONObject("mailService");
        boolean needMailService = mailServiceObj.getBoolean("needMailService");
        String attendeeName = mailServiceObj.getString("attendeeName");
        String attendeeEmail = mailServiceObj.getString("attendeeEmail");
        int selectedAttendeeRelationShip = mailServiceObj.getInt("selectedAttendeeRelationship");
        int selectedAttendeeType = mailServiceObj.getInt("selectedAttendeeType");
        int selectedAttendeeStatus = mailServiceObj.getInt("selectedAttendeeStatus");

		/*account for organizer*/
        MyAccounts myAccounts = BridadexConfig.getInstance().getAccounts();
    }

    public void setEventStatus(int eventStatus) {
        this.mEventStatus = eventStatus;

    }

    public int getEventStatus() {
        return mEventStatus;
    }

    /**
     * getters and setters
     */

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getMyEmail() {
        return mMyEmail;
    }

    public void setMyEmail(String myEmail) {
        this.mMyEmail = myEmail;
    }


    public String getOrganizerEmail() {
        return mOrganizerEmail;
    }

    public void setOrganizerEmail(String organizerEmail) {
        this.mOrganizerEmail = organizerEmail;
    }

    public String getOrganizerName() {
        // Falls back to the organizer email only when the name is null; an empty name is returned
        // as it is.
        return mOrganizerName == null ? this.mOrganizerEmail : this.mOrganizerName;
    }

    public void setOrganizerName(String organizerName) {
        this.mOrganizerName = organizerName;
    }

    public long getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(long calendarId) {
        this.mCalendarId = calendarId;
    }

    public String getCalendarName() {
        return mCalendarName;
    }

    public void setCalendarName(String calendarName) {
        this.mCalendarName = calendarName;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(long startDate) {
        this.mStartDate = startDate;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public boolean isOrganizer() {
        return mIsOrganizer;
    }

    public void setIsOrganizer(boolean isOrganizer) {
        this.mIsOrganizer = isOrganizer;
    }

    public boolean isIsRequired() {
        return mIsRequired;
    }

    public void setIsRequired(boolean isRequired) {
        this.mIsRequired = isRequired;
    }

    public int getState() {
        return mState;
    }

    public void setState(int mState) {
        this.mState = mState;
    }

    public int getAttendeeState() {
        return mAttendeeState;
    }

    public void setAttendeeState(int attendeeState) {
        this.mAttendeeState = attendeeState;
    }

    public long getEndDate() {
        return mEndDate;
    }

    public void setEndDate(long endDate) {
        this.mEndDate = endDate;
    }

    public boolean isIsRecurring() {
        return mIsRecurring;
    }

    public void setIsRecurring(boolean isRecurring) {
        this.mIsRecurring = isRecurring;
    }

    public String getDurationStr() {
        return mDurationStr;
    }

    public void setDurationStr(String durationStr) {
        this.mDurationStr = durationStr;
    }

    public List<WmAttendee> getAttendees() {
        // Returns the list object itself, so callers that change it change this event's attendees.
        return mAttendees;
    }

    public void setAttendees(List<WmAttendee> attendees) {
        // Stores the given reference; later addAttendee calls add to that same list.
        this.mAttendees = attendees;
    }

    public int getAvailability() {
        return mAvailability;
    }

    public void setAvailability(int availability) {
        this.mAvailability = availability;
    }
}
