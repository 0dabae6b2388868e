/*
 * Reads and writes the Android calendar provider for the app's meeting views and its server sync.
 * The first getInstance(Context) call creates the single instance, and its constructor loads the
 * device calendars into static JSON lists and maps plus a spinner adapter. That first context is
 * then used for every later permission check, preference read and server call. importUserMeetings
 * queries events in a millisecond window, expands recurring ones into instances and attaches
 * attendees. It then passes the list to WmView, uploads new or changed meetings under CRC32
 * checksums kept in shared preferences, and asks the server for meeting extras. The other methods
 * insert, update or delete single events and attendee rows, or compare old and new sample maps to
 * build status-change notifications.
 */
package com.brimelix.wanameet.managers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.ArrayAdapter;

import com.brimelix.wanameet.WmEventItem;
import com.brimelix.wanameet.WmLogin;
import com.brimelix.wanameet.WmShared;
import com.brimelix.wanameet.WmUtils;
import com.brimelix.wanameet.WmView;
import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.model.WmAttendee;
import com.brimelix.wanameet.model.WmGroupItem;
import com.brimelix.wanameet.model.WmGroupItemSample;
import com.brimelix.wanameet.model.WmNotificationItem;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Permission requests cast the stored context to Activity outside any try block. So the first
 * getInstance(Context) must pass an Activity whenever READ_CALENDAR may still be ungranted, or
 * loadCalendars and importUserMeetings throw ClassCastException.
 */
public class WmCalendarMgr {

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day. The product is computed in int and then widened,
     * which fits because it stays below 2,147,483,647.
     */
    public static final long TOMORROW = 24 * 3600 * 1000;
    /**
     * 24 * 3600 * 7 * 1000 = 604,800,000 ms, seven days, still within int range before widening to
     * long.
     */
    public static final long NEXT_WEEK = 24 * 3600 * 7 * 1000;
    /**
     * 3,600,000 ms. addEvent uses it to set the all-day flag once a span exceeds 23 hours, that is
     * 82,800,000 ms.
     */
    public static final long HOUR = 3600 * 1000;
    public static final String WANAMEET_CALENDAR = "shared-calendar@mail.example";
    /**
     * importUserMeetings strips this from organizer strings before lowercasing them:
     * "_wm_user@host" becomes "user@host". String.replace removes every occurrence, not only the
     * leading one.
     */
    public static final String WANAMEET_ORGANIZER_PREFIX = "_wm_";
    private static final String TAG = WmCalendarMgr.class.getSimpleName();
    public static List<String> mActiveAccountsList = new ArrayList<>();
    /**
     * Column order here must match the CALENDAR_PROJECTION_* indices below. loadCalendars reads
     * the columns by position, not by name.
     */
    public static final String[] CALENDAR_PROJECTION = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.OWNER_ACCOUNT, CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.CALENDAR_TIME_ZONE, CalendarContract.Calendars.CALENDAR_LOCATION, CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,};

    public static final int CALENDAR_PROJECTION_LOCAL_ID_INDEX = 0;
    public static final int CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX = 1;
    public static final int CALENDAR_PROJECTION_DISPLAY_NAME_INDEX = 2;
    /**
     * This index points at OWNER_ACCOUNT. loadCalendars stores that value as "uid", keys
     * _uniqueCalIdMap by it, and counts a calendar as the user's own only when it contains "@".
     */
    public static final int CALENDAR_PROJECTION_UID_INDEX = 3;
    public static final int CALENDAR_PROJECTION_VISIBLE = 4;
    public static final int CALENDAR_PROJECTION_TIME_ZONE = 5;
    public static final int CALENDAR_PROJECTION_LOCATION = 6;
    public static final int CALENDAR_PROJECTION_ACCESS_LEVEL = 7;

    /**
     * The indices for the projection array below.
     */
    private static final int INSTANCE_PROJECTION_ID_INDEX = 0;
    /**
     * Positions into INSTANCE_PROJECTION. queryLastInstancesByDatesAndId reads BEGIN and END
     * through them, so reordering the array without these values shifts the times it reads.
     */
    private static final int INSTANCE_PROJECTION_EVENT_ID_INDEX = 1;
    private static final int INSTANCE_PROJECTION_BEGIN_INDEX = 2;
    private static final int INSTANCE_PROJECTION_END_INDEX = 3;
    private static final int INSTANCE_PROJECTION_TITLE_INDEX = 4;
    private static final int INSTANCE_PROJECTION_DESCRIPTION_INDEX = 5;
    private static final int INSTANCE_PROJECTION_DURATION_INDEX = 6;
    private static final int INSTANCE_PROJECTION_CALENDAR_ID_INDEX = 7;
    private static final int INSTANCE_PROJECTION_EVENT_TIMEZONE_INDEX = 8;
    private static final int INSTANCE_PROJECTION_EVENT_LOCATION_INDEX = 9;

    /**
     * The Instances table holds one row per occurrence of an event. It can only be queried through
     * a URI that carries a begin and end time, which queryLastInstancesByDatesAndId appends.
     */
    public static final String[] INSTANCE_PROJECTION = new String[]{CalendarContract.Instances._ID, CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION, CalendarContract.Instances.DURATION, CalendarContract.Instances.CALENDAR_ID, CalendarContract.Instances.EVENT_TIMEZONE,
            CalendarContract.Instances.EVENT_LOCATION,};

    /**
     * getEventUid reads column 0 (SYNC_DATA1) as the uid and only logs column 1.
     */
    public static final String[] UID_PROJECTION = new String[]{CalendarContract.Events.SYNC_DATA1, CalendarContract.Events.SYNC_DATA2,};

    /**
     * Projection array. Creating indices for this array instead of doing
     * dynamic lookups improves performance.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Events._ID,                             // 0
            CalendarContract.Events.CALENDAR_ID,                     // 1
            CalendarContract.Events.ALL_DAY,                         // 2
            CalendarContract.Events.TITLE,                           // 3
            CalendarContract.Events.DESCRIPTION,                     // 4
            CalendarContract.Events.ORGANIZER,                       // 5
            CalendarContract.Events.HAS_ATTENDEE_DATA,               // 6
            CalendarContract.Events.ORIGINAL_ID,                     // 7
            CalendarContract.Events.RDATE,                           // 8
            CalendarContract.Events.RRULE,                           // 9
            CalendarContract.Events.SELF_ATTENDEE_STATUS,            // 10
            CalendarContract.Events.STATUS,                          // 11
            CalendarContract.Events.CALENDAR_DISPLAY_NAME,           // 12
            CalendarContract.Events.DURATION,                        // 13
            CalendarContract.Events.CALENDAR_TIME_ZONE,              // 14
            CalendarContract.Events.EVENT_LOCATION,                  // 15
            CalendarContract.Events.DTSTART,                         // 16
            CalendarContract.Events.DTEND,                           // 17
            CalendarContract.Events.AVAILABILITY,                    // 18
            CalendarContract.Events.CALENDAR_COLOR,                  // 19
            CalendarContract.Events.EVENT_COLOR,                     // 20
            CalendarContract.Events.DISPLAY_COLOR,                   // 21
            CalendarContract.Events.SYNC_DATA1,                      // 22
            CalendarContract.Events.SYNC_DATA2                       // 23
    };

    // The indices for the projection array above.
    public static final int EVENT_PROJECTION_ID_INDEX = 0;
    /**
     * Each value must equal the position of its column in EVENT_PROJECTION. importUserMeetings
     * reads every event field through these constants.
     */
    public static final int EVENT_PROJECTION_CALENDAR_ID_INDEX = 1;
    public static final int EVENT_PROJECTION_ALL_DAY_INDEX = 2;
    public static final int EVENT_PROJECTION_TITLE_INDEX = 3;
    public static final int EVENT_PROJECTION_DESCRIPTION_INDEX = 4;
    public static final int EVENT_PROJECTION_ORGANIZER_INDEX = 5;
    public static final int EVENT_PROJECTION_HAS_ATTENDEE_DATA = 6;
    public static final int EVENT_PROJECTION_ORIGINAL_ID = 7;
    public static final int EVENT_PROJECTION_RDATE = 8;
    public static final int EVENT_PROJECTION_RRULE = 9;
    public static final int EVENT_PROJECTION_SELF_ATTENDEE_STATUS = 10;
    public static final int EVENT_PROJECTION_STATUS = 11;
    public static final int EVENT_PROJECTION_CALENDAR_DISPLAY_NAME = 12;
    public static final int EVENT_PROJECTION_DURATION_INDEX = 13;
    public static final int EVENT_PROJECTION_CALENDAR_TIMEZONE_INDEX = 14;
    public static final int EVENT_PROJECTION_LOCATION_INDEX = 15;
    public static final int EVENT_PROJECTION_DTSTART_INDEX = 16;
    public static final int EVENT_PROJECTION_DTEND_INDEX = 17;
    public static final int EVENT_PROJECTION_AVAILABILITY = 18;
    public static final int EVENT_PROJECTION_CALENDAR_COLOR = 19;
    public static final int EVENT_PROJECTION_EVENT_COLOR = 20;
    public static final int EVENT_PROJECTION_DISPLAY_COLOR = 21;
    /**
     * importUserMeetings stores SYNC_DATA1 as the meeting id. uploadUserMeetings sends only events
     * whose meeting id is non-empty.
     */
    public static final int EVENT_PROJECTION_SYNC_DATA1 = 22;
    public static final int EVENT_PROJECTION_SYNC_DATA2 = 23;

    /**
     * getEventAttendees returns rows with this column order. importUserMeetings reads name, email,
     * relationship, type and status through the indices below.
     */
    public static final String[] ATTENDEES_PROJECTION = new String[]{CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_EMAIL,
            CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.ATTENDEE_STATUS,};

    // The indices for the projection array above.
    public static final int ATTENDEES_PROJECTION_EVENT_ID = 0;
    public static final int ATTENDEES_PROJECTION_ATTENDEE_NAME = 1;
    public static final int ATTENDEES_PROJECTION_ATTENDEE_EMAIL = 2;
    public static final int ATTENDEES_PROJECTION_ATTENDEE_RELATIONSHIP = 3;
    public static final int ATTENDEES_PROJECTION_ATTENDEE_TYPE = 4;
    public static final int ATTENDEES_PROJECTION_ATTENDEE_STATUS = 5;

    /**
     * Set once by getInstance(Context) and never reset here, so the context captured then lives
     * for the life of the process.
     */
    private static WmCalendarMgr _instance = null;

    /**
     * loadCalendars replaces _allCalendars and _myCalendars on each permitted load. The two id
     * maps below are not cleared, so keys from an earlier load remain until a later load
     * overwrites them.
     */
    public static JSONArray _allCalendars = new JSONArray();
    public static JSONArray _myCalendars = new JSONArray();
    public static JSONObject _emailCalendars = new JSONObject();
    /**
     * Keyed by the provider's calendar _ID as a string. It is published to WmShared as
     * "localCalIdMap" and read back there by uploadUserMeetings to find a meeting's calendar.
     */
    public static JSONObject _localCalIdMap = new JSONObject();
    /**
     * Keyed by owner account. When two calendars share an owner account, the one read last wins,
     * and only it receives the saved "show" flag.
     */
    public static JSONObject _uniqueCalIdMap = new JSONObject();

    /**
     * Holds the display names of _myCalendars in the same order, so spinner position i matches
     * _myCalendars index i.
     */
    public static ArrayAdapter<String> _calendarsAdapter = null;

    private List<WmGroupItem> preDefinedGroupList = new ArrayList<>();

    /**
     * Collects lowercased organizer and attendee emails from every import. Nothing in the shown
     * methods removes entries, so it grows across imports.
     */
    private Set<String> setOfEmails = new HashSet<>();

    long mGapTime = -1;
    long mOldestDate = -1;
    private Context _context = null;

    /**
     * Id of the last event inserted by addEvent, or -1 once getLastEvent has consumed it.
     */
    long lastEvent = -1;
    /**
     * Window in milliseconds of the last import. A value of 0 means no window yet, which
     * refreshMeetings replaces with its default range.
     */
    long lastStart = 0;
    long lastEnd = 0;

    /**
     * Loading calendars in the constructor means the READ_CALENDAR check, and possibly the
     * permission prompt, happens on the first getInstance(Context).
     */
    private WmCalendarMgr(Context context) {
        _context = context;

        // loadCalendars uses its parameter only for the provider query. The permission check, the
        // adapter and the preferences all use _context.
        loadCalendars(_context);
    }

    /**
     * Lazy creation. Later calls ignore their argument and return the instance built with the
     * first context.
     */
    public static WmCalendarMgr getInstance(Context context) {
        if (_instance == null) {
            _instance = new WmCalendarMgr(context);
        }
        return _instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static WmCalendarMgr getInstance() {
        return _instance;
    }

    /**
     * Unfiltered query over all calendars. The caller owns the returned cursor and must close it.
     */
    public Cursor queryCalendars(Context context) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = CalendarContract.Calendars.CONTENT_URI;

        return cr.query(uri, CALENDAR_PROJECTION, null, null, null);
    }

    /**
     * The organizer is inserted first as an accepted, required organizer. The other attendees
     * follow (the organizer's own entry in the list is skipped), and their type and status must be
     * numeric strings, or Integer.valueOf throws NumberFormatException after the event row already
     * exists.
     */
    public long saveEvent(Context context, WmEventItem event) {
        // addEvent writes the device's default time zone, so the zone from event.getTimeZone()
        // does not reach the stored row. Reminders are always off on this path.
        long eventId = addEvent(context, event.getCalendarId(), event.getStartDate(), event.getEndDate(), event.getTitle(), event.getDescription(), event.getTimeZone(),
                event.getLocation(), false, event.getEventStatus());

        // add the organizer as the first attendee (in case the organizer is not in the list)
        addAttendee(context, eventId, event.getOrganizerEmail(), event.getOrganizerEmail(), CalendarContract.Attendees.RELATIONSHIP_ORGANIZER, CalendarContract.Attendees.TYPE_REQUIRED, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);

        // add all the other attendees
        for (WmAttendee att : event.getAttendees()) {
            // The comparison is case-sensitive. An entry that differs from the organizer email
            // only in letter case is inserted as a second attendee row.
            if (att.getEmail().equals(event.getOrganizerEmail()))
                continue;
            String type = att.getType();
            String status = att.getStatus();

            addAttendee(context, eventId, att.getName(), att.getEmail(), CalendarContract.Attendees.RELATIONSHIP_ATTENDEE, Integer.valueOf(type), Integer.valueOf(status));
        }

        return eventId;
    }

    /**
     * Read-and-reset: a second call without another addEvent in between returns -1.
     */
    public long getLastEvent() {
        long willReturn = lastEvent;
        lastEvent = -1;
        return willReturn;
    }

    /**
     * Inserts one event row and returns its provider id, also remembered in lastEvent. Times are
     * epoch milliseconds. The timezone parameter is not written; the device default zone is used
     * instead.
     */
    public long addEvent(Context context, long calID, long startMillis, long endMillis, String title, String description, String timezone, String location, boolean bSaveReminder, int eventStatus) {

        TimeZone timeZone = TimeZone.getDefault();

        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        // Spans above 23 hours are flagged all-day. 09:00 to 09:00 the next day is 86,400,000 ms,
        // which gives "1". An 8-hour meeting gives "0", and exactly 23 hours also gives "0".
        values.put(CalendarContract.Events.ALL_DAY, (endMillis - startMillis) > (23 * HOUR) ? "1" : "0");
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, calID);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.HAS_ALARM, bSaveReminder ? 1 : 0);
        values.put(CalendarContract.Events.STATUS, eventStatus);

        // ContentResolver.insert returns null when the provider refuses the row. In that case
        // uri.getLastPathSegment() on the next line throws NullPointerException.
        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        // the event ID is the last element in the Uri
        long eventID = Long.parseLong(uri.getLastPathSegment());

        lastEvent = eventID;

        return eventID;
    }

    /**
     * Applies a partial update described by server-style JSON to the event with id event_id, then
     * adds, updates and removes attendees from the three optional arrays. The returned count
     * covers only the event row, not the attendee changes.
     */
    public int updateEvent(Context context, String event_id, JSONObject event) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();

        // event_id must be a decimal long, or NumberFormatException is thrown before anything is
        // written.
        long eventId = new Long(event_id);

        // parse event
        String title = event.optString("meeting_name");
        // Server timestamps are in seconds and the provider wants milliseconds: 3600 becomes
        // 3,600,000. A missing key reads as 0 and leaves the column unchanged below.
        long startDate = 1000L * event.optLong("timestamp_start");
        long endDate = 1000L * event.optLong("timestamp_end");
        String location = event.optString("meeting_location");
        String description = event.optString("meeting_description");
        String status = event.optString("meeting_status");

        int eventStatus = 0;
        JSONArray addAtt = event.optJSONArray("add_attendee");
        JSONArray updateAtt = event.optJSONArray("update_attendee");
        JSONArray removeAtt = event.optJSONArray("remove_attendee");
        boolean isReccurance = false;

        // optString returns "" for a missing key. So a field left out of the JSON keeps its stored
        // value rather than being blanked.
        if (!"".equals(location)) {
            values.put(CalendarContract.Events.EVENT_LOCATION, location);
        }
        if (!"".equals(description)) {
            values.put(CalendarContract.Events.DESCRIPTION, description);
        }
        if (!"".equals(title)) {
            values.put(CalendarContract.Events.TITLE, title);
        }
        if (startDate != 0) {
            values.put(CalendarContract.Events.DTSTART, startDate);
        }

        // Color.parseColor accepts forms such as "#RRGGBB" or a known colour name. Any other
        // string throws IllegalArgumentException before the update is made.
        if (event.has("color") && !event.optString("color").isEmpty()) {
            values.put(CalendarContract.Events.EVENT_COLOR, Color.parseColor(event.optString("color")));
        }
        if (endDate != 0) {
            if (!isReccurance) {
                values.put(CalendarContract.Events.DTEND, endDate);
            } else {
                values.putNull(CalendarContract.Events.DTEND);
            }
        }
        if (startDate != 0 && endDate != 0) {
            if (isReccurance) {
                values.put(CalendarContract.Events.DURATION, endDate - startDate);
            }
        }
        if (eventStatus != 0) {
            values.put(CalendarContract.Events.STATUS, eventStatus);
        }

        // The id is appended to the events URI, so the update needs no selection and touches at
        // most that one row.
        Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        int rows = cr.update(updateUri, values, null, null);

        // Each added attendee maps "required" and "optional" to their provider types and anything
        // else to TYPE_NONE. Only "accept" becomes ACCEPTED; every other status is stored as
        // INVITED.
        for (int i = 0; addAtt != null && i < addAtt.length(); i++) {
            JSONObject attObj = addAtt.optJSONObject(i);

            values = new ContentValues();
            values.put(CalendarContract.Attendees.ATTENDEE_NAME, attObj.optString("name"));
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, attObj.optString("email"));
            values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);

            String type = attObj.optString("type");
            values.put(CalendarContract.Attendees.ATTENDEE_TYPE, type.equals("required") ? CalendarContract.Attendees.TYPE_REQUIRED : type.equals("optional") ? CalendarContract.Attendees.TYPE_OPTIONAL : CalendarContract.Attendees.TYPE_NONE);
            values.put(CalendarContract.Attendees.ATTENDEE_STATUS, attObj.optString("status").equals("accept") ? CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED : CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
            values.put(CalendarContract.Attendees.EVENT_ID, eventId);

            Uri uri = context.getContentResolver().insert(CalendarContract.Attendees.CONTENT_URI, values);
            Timber.d("Uri => " + (uri != null ? uri.getPath() : "null"));
        }

        // Rows are matched by event id and exact email. An email with no matching row changes
        // nothing and no row is created.
        for (int i = 0; updateAtt != null && i < updateAtt.length(); i++) {
            JSONObject attObj = updateAtt.optJSONObject(i);

            String name = attObj.optString("name");
            String email = attObj.optString("email");
            // Placeholders keep the email out of the SQL text, so quotes or other characters in it
            // cannot change the selection.
            String selection = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)" + " AND " + "(" + CalendarContract.Attendees.ATTENDEE_EMAIL + " = ?)";
            String[] selectionArgs = new String[]{eventId + "", email};

            cr = context.getContentResolver();
            values = new ContentValues();
            values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
            values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
            values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);

            String type = attObj.optString("type");
            values.put(CalendarContract.Attendees.ATTENDEE_TYPE, type.equals("required") ? CalendarContract.Attendees.TYPE_REQUIRED : type.equals("optional") ? CalendarContract.Attendees.TYPE_OPTIONAL : CalendarContract.Attendees.TYPE_NONE);
            values.put(CalendarContract.Attendees.ATTENDEE_STATUS, attObj.optString("status").equals("accept") ? CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED : CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
            values.put(CalendarContract.Attendees.EVENT_ID, eventId);

            cr.update(CalendarContract.Attendees.CONTENT_URI, values, selection, selectionArgs);
        }

        // Deletes every attendee row of this event with exactly this email.
        for (int i = 0; removeAtt != null && i < removeAtt.length(); i++) {
            JSONObject attObj = removeAtt.optJSONObject(i);

            String email = attObj.optString("email");
            String selection = "(" + CalendarContract.Attendees.EVENT_ID + " = ?)" + " AND " + "(" + CalendarContract.Attendees.ATTENDEE_EMAIL + " = ?)";
            String[] selectionArgs = new String[]{eventId + "", email};

            cr.delete(CalendarContract.Attendees.CONTENT_URI, selection, selectionArgs);
        }

        return rows;
    }

    /**
     * Returns the number of rows deleted, which is 0 when no event has that id.
     */
    public int deleteEvent(Context context, long eventId) {
        ContentResolver cr = context.getContentResolver();

        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        return cr.delete(deleteUri, null, null);
    }

    /**
     * Inserts one attendee row. The returned URI is ignored, so a refused insert goes unnoticed
     * here.
     */
    public void addAttendee(Context context, long eventId, String name, String email, int relationship, int atendeeType, int status) {
        ContentResolver cr = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Attendees.ATTENDEE_NAME, name);
        values.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
        values.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(CalendarContract.Attendees.ATTENDEE_TYPE, atendeeType);
        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, status);
        values.put(CalendarContract.Attendees.EVENT_ID, eventId);

        cr.insert(CalendarContract.Attendees.CONTENT_URI, values);
    }

    /**
     * @param context  Context that hold the ContractResolver
     * @param fromTime Milisecond representing the start time
     * @param toTime   Milisecond representing the end time
     * @return Cursor to all the groups in the range (fromTime - toTime)
     */

    public Cursor getGroupsCursor(Context context, long fromTime, long toTime) {
        // Selects visible, undeleted events whose DTSTART lies within fromTime..toTime inclusive,
        // plus every recurring event whatever its start. Recurring series are expanded to the
        // window later by queryLastInstancesByDatesAndId. Rows come sorted by DTSTART.
        ContentResolver cr = context.getContentResolver();

        Uri uri = CalendarContract.Events.CONTENT_URI;
        String selection = "(" + CalendarContract.Events.VISIBLE + " = 1) AND (" + CalendarContract.Events.DELETED + " != 1) ";

        selection += " AND ";

        selection += "(((" + CalendarContract.Events.DTSTART + " >= ?) AND (" + CalendarContract.Events.DTSTART + " <= ?)) OR (" + CalendarContract.Events.RRULE + " is not null))";
        String startDate = new Long(fromTime).toString();
        String endDate = new Long(toTime).toString();

        String[] selectionArgs = new String[]{startDate, endDate};
        String order = CalendarContract.Events.DTSTART;

        return cr.query(uri, EVENT_PROJECTION, selection, selectionArgs, order);
    }

    public String getMeetingInfo(Context context, String meeting_uid, long timestamp_start) {
        return null;
    }

    /**
     * @param context         Context that holds the ContractResolver
     * @param subject         subject of the meeting
     * @param timestamp_start start time of the meeting
     * @param timestamp_end   end time of the meeting
     * @return JsonOject describing the additional information of a groupItem
     */
    public JSONObject getMeetingInfo(Context context, String subject, long timestamp_start, long timestamp_end) {

        // Times are taken in seconds and matched exactly against DTSTART and DTEND in
        // milliseconds, together with the exact title. Only the first matching row is used. With
        // no match, or on any exception, the object is returned empty or only partly filled.
        JSONObject meetingInfo = new JSONObject();

        try {

            Uri uri = CalendarContract.Events.CONTENT_URI;

            final String[] PROJECTION = new String[]{CalendarContract.Events._ID, CalendarContract.Events.ALL_DAY, CalendarContract.Events.RRULE, CalendarContract.Events.EVENT_LOCATION,};

            // SQLite treats "==" the same as "=".
            String selection = "(" + CalendarContract.Events.TITLE + "==?) AND ((" + CalendarContract.Events.DTSTART + "==?) AND (" + CalendarContract.Events.DTEND + "==?))";

            // 1000L keeps the multiplication in long: 1,700,000,000 s gives 1,700,000,000,000 ms,
            // far beyond int range.
            String[] selectionArgs = new String[]{subject, new Long(1000L * timestamp_start).toString(), new Long(1000L * timestamp_end).toString()};

            // Submit the query
            Cursor cur = context.getContentResolver().query(uri, PROJECTION, selection, selectionArgs, null);

            if ((cur != null) && (cur.getCount() > 0)) {
                cur.moveToFirst();

                meetingInfo.put("event_id", cur.getString(0));
                meetingInfo.put("all_day", cur.getInt(1) == 1);

                JSONObject recurrence = new JSONObject();
                String rrule = cur.getString(2);
                // A null rule and an empty rule both produce "use": false. Only a non-empty RRULE
                // is reported with its text.
                if (rrule != null) {
                    if (!rrule.isEmpty()) {
                        recurrence.put("use", true);
                        recurrence.put("rule", rrule);
                    } else {
                        recurrence.put("use", false);
                    }
                } else {
                    recurrence.put("use", false);
                }
                meetingInfo.put("recurrence", recurrence);
                meetingInfo.put("meeting_location", cur.getString(3));
            }
            if (cur != null)
                cur.close();
        } catch (Exception ex) {
            Timber.d("getEventId exception => " + ex.toString());
        }
        return meetingInfo;
    }

    /**
     * @param context - Application context
     * @param eventId - Event id to find sync_data1 of
     * @return Sync_data1 of an event defined by eventId
     */
    public String getEventUid(Context context, String eventId) {
        // Returns SYNC_DATA1 of the event. It returns "" when the event is missing, the column is
        // null, or the cursor is null.
        Uri uri = CalendarContract.Events.CONTENT_URI;

        String selection = CalendarContract.Events._ID + "== ?";
        String[] selectionArgs = new String[]{eventId};

        Cursor cur = context.getContentResolver().query(uri, UID_PROJECTION, selection, selectionArgs, null);

        String uid = "";

        if ((cur != null) && cur.moveToFirst()) {
            String data1 = cur.getString(0);
            String data2 = cur.getString(1);
            Timber.d("getEventUid => " + data1 + "," + data2);
            if (data1 != null) {
                uid = data1;
            }
        }
        if (cur != null)
            cur.close();
        return uid;
    }

    /**
     * Finds all event's participants.
     *
     * @param context Context of the application (Needed to access the content Provider).
     * @param eventId Event Id to fetch the participants of.
     * @return Cursor to the participants of an eventId.
     */
    public Cursor getEventAttendees(Context context, String eventId) {
        // A null eventId yields a null cursor, so callers must null-check. Otherwise the caller
        // must close the returned cursor.
        Cursor cur = null;

        if (eventId != null) {
            ContentResolver cr = context.getContentResolver();

            Uri uri = CalendarContract.Attendees.CONTENT_URI;

            String selection = CalendarContract.Attendees.EVENT_ID + "=?";
            String[] selectionArgs = new String[]{eventId};

            cur = cr.query(uri, ATTENDEES_PROJECTION, selection, selectionArgs, null);
        }

        return cur;
    }

    /**
     * Load All the calendars data, and filer the calendars per our needs.
     *
     * @param context Context of the application
     */
    public void loadCalendars(Context context) {

        // Without READ_CALENDAR the method only asks for it, with request code 100, and leaves
        // every static list and map as it was. A later call is needed to load once permission is
        // granted.
        int permissionCheck = ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CALENDAR);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.READ_CALENDAR}, 100);
        } else {
            // Fresh arrays are created, so a repeated load does not append duplicates to the
            // lists.
            _allCalendars = new JSONArray();
            _myCalendars = new JSONArray();

            try {
                Cursor calCursor = queryCalendars(context);

                // A null cursor throws inside the try and is only logged. In that case the lists
                // stay empty and no adapter is built.
                for (int i = 0; i < calCursor.getCount(); i++) {

                    calCursor.moveToPosition(i);

                    JSONObject calendar = new JSONObject();
                    calendar.put("id", calCursor.getString(CALENDAR_PROJECTION_LOCAL_ID_INDEX));
                    calendar.put("name", calCursor.getString(CALENDAR_PROJECTION_DISPLAY_NAME_INDEX));
                    calendar.put("account", calCursor.getString(CALENDAR_PROJECTION_ACCOUNT_NAME_INDEX));
                    calendar.put("uid", calCursor.getString(CALENDAR_PROJECTION_UID_INDEX));
                    // Stored as the provider's text form, normally "1" or "0", not as a boolean.
                    calendar.put("visible", calCursor.getString(CALENDAR_PROJECTION_VISIBLE));
                    int accessLevel = calCursor.getInt(CALENDAR_PROJECTION_ACCESS_LEVEL);
                    // Only CAL_ACCESS_OWNER counts. Calendars with editor or read access get
                    // false.
                    calendar.put("owner", accessLevel == CalendarContract.Calendars.CAL_ACCESS_OWNER);
                    _allCalendars.put(calendar);
                }
                calCursor.close();

                // filter calendars
                for (int i = 0; i < _allCalendars.length(); i++) {
                    JSONObject calendar = _allCalendars.optJSONObject(i);

                    String uid = calendar.optString("uid");
                    String calId = calendar.optString("id");

                    _localCalIdMap.put(calId, calendar);
                    _uniqueCalIdMap.put(uid, calendar);

                    if (calendar.optBoolean("owner") && uid.contains("@")) {
                        _myCalendars.put(calendar);
                    }
                }

                // setup the _calendarsAdapter using just my calendars
                String[] myCalendars = new String[_myCalendars.length()];

                for (int i = 0; i < myCalendars.length; i++) {
                    myCalendars[i] = _myCalendars.optJSONObject(i).optString("name");
                }
                _calendarsAdapter = new ArrayAdapter<>(_context, android.R.layout.simple_spinner_dropdown_item, myCalendars);

                // setup shared variable with the calendarIdMap
                WmShared.getInstance().setDict("localCalIdMap", _localCalIdMap);

                // try and load the "show" status from the shared preferences
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(_context);

                // The saved "CALENDARS" preference is a JSON array of objects with "uid" and
                // optional "show". Entries whose uid matches a loaded calendar copy their flag
                // onto that shared object. Unknown uids are ignored.
                if (settings.contains("CALENDARS")) {
                    String calString = settings.getString("CALENDARS", "");
                    JSONArray calendarsArr = new JSONArray(calString);

                    for (int i = 0; i < calendarsArr.length(); i++) {
                        JSONObject calJson = calendarsArr.optJSONObject(i);

                        String uid = calJson.optString("uid");

                        if (calJson.has("show") && _uniqueCalIdMap.has(uid)) {
                            JSONObject calObj = _uniqueCalIdMap.optJSONObject(uid);
                            calObj.put("show", calJson.optBoolean("show"));
                        }
                    }
                }

            } catch (Exception ex) {
                Timber.d("getCalendars exception => " + ex.toString());
            }
        }
    }

    /**
     * Returns one copy of gi per occurrence of the series eventId between startMillis and
     * endMillis, newest first. Each copy carries its own start and its own duration taken from END
     * minus BEGIN.
     */
    public List<WmGroupItem> queryLastInstancesByDatesAndId(Context context, String eventId, long startMillis, long endMillis, WmGroupItem gi) {

        List<WmGroupItem> list = new ArrayList<>();
        ContentResolver cr = context.getContentResolver();

        String selection = CalendarContract.Instances.EVENT_ID + " = ?";
        String[] selectionArgs = new String[]{eventId};
        String order = CalendarContract.Instances.BEGIN + " DESC";

        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();

        // The Instances URI expects begin then end as consecutive path segments. Swapping these
        // two calls would query an inverted window.
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        Cursor cur = cr.query(builder.build(), INSTANCE_PROJECTION, selection, selectionArgs, order);

        // A null cursor gives an empty list, so the series then contributes nothing to the import.
        if (cur == null) {
            return list;
        }

        while (cur.moveToNext()) {
            WmGroupItem item = new WmGroupItem(gi);

            //startTime
            long startTime = cur.getLong(INSTANCE_PROJECTION_BEGIN_INDEX);

            //end
            long endTime = cur.getLong(INSTANCE_PROJECTION_END_INDEX);
            long duration = endTime - startTime;

            // The occurrence start makes each id unique within a series. Event 42 starting at
            // 1,000,000 ms gets "42____1000000".
            item.setGroupId(eventId + "____" + startTime);
            item.setIsInRange(true);
            item.setStartDate(startTime);
            // Points back at the series row. importUserMeetings loads attendees for recurring
            // items by this id, because the group id of an instance is not a provider event id.
            item.setOriginalEventId("" + eventId);
            item.setRrule(gi.getRrule());
            item.setDuration(duration);
            // The copy constructor leaves colour and availability out.
            item.setColor(gi.getColor());
            item.setColorName(gi.getColorName());
            item.setAvailability(gi.getAvailability());

            list.add(item);
        }

        cur.close();
        return list;
    }

    /**
     * Returns the first item whose email set equals group, or null. Set equality ignores order, so
     * {a, b} matches {b, a}, but {a} does not match {a, b}.
     */
    public WmGroupItem findItemByGroup(List<WmGroupItem> list, HashSet<String> group) {
        for (WmGroupItem item : list) {
            if (item.getHashGroup().equals(group)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns true only when the list is empty.
     */
    public boolean filterStandAloneAttendees(List<WmAttendee> attendees) {
        return attendees.size() == 0;
    }

    /**
     * Sets the status of this event's attendee rows with exactly this email, and returns how many
     * rows changed. "accept", "maybe" and "decline" map to ACCEPTED, TENTATIVE and DECLINED; any
     * other value, or a missing one, writes ATTENDEE_STATUS_NONE.
     */
    public int sendAcceptEvent(Context context, JSONObject attendee, String selectedEventId) throws JSONException {
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();

        String status = attendee.optString("status");
        int st = CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
        if (status.equals("accept")) {
            st = CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED;
        } else if (status.equals("maybe")) {
            st = CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE;
        } else if (status.equals("decline")) {
            st = CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
        }

        values.put(CalendarContract.Attendees.ATTENDEE_STATUS, st);

        String selectedEmail = attendee.optString("email");

        String[] selArgs = new String[]{selectedEventId, selectedEmail};

        return cr.update(CalendarContract.Attendees.CONTENT_URI, values, CalendarContract.Attendees.EVENT_ID + " =? " + "AND " + CalendarContract.Attendees.ATTENDEE_EMAIL + " =?", selArgs);
    }

    /**
     * Produces attendee status-change notifications for meetings present in both maps. When newMap
     * has data but oldMap is empty or null, there is nothing to compare and an empty list comes
     * back. An empty newMap also gives an empty list.
     */
    public List<WmNotificationItem> extractEventChanges(Map<String, WmGroupItemSample> newMap, Map<String, WmGroupItemSample> oldMap) {

        if ((newMap != null) && (newMap.size() != 0) && (oldMap == null || oldMap.size() == 0)) {
            return new ArrayList<>();
        }

        List<WmNotificationItem> delta;

        if ((newMap == null || newMap.size() == 0) || (oldMap == null || oldMap.size() == 0)) {
            delta = new ArrayList<>();
        } else {

        /*
         * Find added/removed events
         */
            Collection<String> newSet = newMap.keySet();
            Collection<String> oldSet = oldMap.keySet();

            // Set differences on the keys. With new {A, B} and old {B, C}, added is {A} and
            // removed is {C}.
            TreeSet<String> addedEventSet = new TreeSet<>();
            addedEventSet.addAll(newSet);

            TreeSet<String> removedEventSet = new TreeSet<>();
            removedEventSet.addAll(oldSet);

            removedEventSet.removeAll(newSet);
            addedEventSet.removeAll(oldSet);

        /*
         * Clone both the old and new Hash
         */

            Map<String, WmGroupItemSample> newMapStatus = new HashMap<>(newMap);
            Map<String, WmGroupItemSample> oldMapStatus = new HashMap<>(oldMap);

            Map<String, WmGroupItemSample> addedEventMap = new HashMap<>(addedEventSet.size());
            Map<String, WmGroupItemSample> removedEventMap = new HashMap<>(removedEventSet.size());

        /*
         * Create maps of the added/removed events
         */
            for (String theKey : addedEventSet) {
                addedEventMap.put(theKey, newMap.get(theKey));

                // Keys present only in newMap are dropped from the status copy, so every key
                // passed on also exists in oldMapStatus. Otherwise checkSamplesStatus would
                // receive a null old sample and throw.
                if (newMapStatus.containsKey(theKey)) {
                    newMapStatus.remove(theKey);
                }
            }

            for (String theKey : removedEventSet) {
                removedEventMap.put(theKey, oldMap.get(theKey));

                if (oldMapStatus.containsKey(theKey)) {
                    oldMapStatus.remove(theKey);
                }
            }

        /*
         * detect status changes
         */
            delta = detectEventStatusChange(newMapStatus, oldMapStatus);

            if (delta != null) {
                // Every notification of one pass gets the same timestamp.
                long currTime = System.currentTimeMillis();
                for(WmNotificationItem item:delta){
                    item.setNotificationTime(currTime);
                }
            }
        }
        return delta;
    }

    /**
     * Detect status changes of a group
     *
     * @param newMap New loaded info from the calendar to compare with the previous info
     * @param oldMap old info fetched from the groups to compare with the new info
     * @return List of notification items, containing a summary of the differences between the new and old info hash groups.
     */

    public List<WmNotificationItem> detectEventStatusChange(Map<String, WmGroupItemSample> newMap, Map<String, WmGroupItemSample> oldMap) {
        // Returns null when either map is null or empty. Otherwise it returns all notifications
        // from each key of newMap. The caller must make sure every such key exists in oldMap,
        // since the old sample is dereferenced.
        List<WmNotificationItem> notificationModelList;

        if ((oldMap == null) || (newMap == null) || (oldMap.size() == 0) || (newMap.size() == 0)) {
            notificationModelList = null;
        } else {

            notificationModelList = new ArrayList<>();

            Set<String> eventIds = newMap.keySet();

            Iterator<String> it = eventIds.iterator();

            while (it.hasNext()) {

                String key = it.next();

                WmGroupItemSample newSample = newMap.get(key);
                WmGroupItemSample oldSample = oldMap.get(key);

                List<WmNotificationItem> model = checkSamplesStatus(newSample, oldSample);

                if (null != model) {
                    notificationModelList.addAll(model);
                }
            }
        }
        return notificationModelList;
    }

    /**
     * Attendees are paired by list index, not by email, and compared only when both lists have the
     * same non-zero length. Each pair whose status differs yields one notification carrying just
     * the new attendee. For example, [a accepted, b invited] against old [a accepted, b declined]
     * gives one item for b. A change in list length gives none.
     */
    private List<WmNotificationItem> checkSamplesStatus(WmGroupItemSample newSample, WmGroupItemSample oldSample) {

        List<WmNotificationItem> deltaList = new ArrayList<>();
        List<WmAttendee> newAttendeeList = newSample.getAttendeesList();
        List<WmAttendee> oldAttendeeList = oldSample.getAttendeesList();

        if ((newAttendeeList.size() == oldAttendeeList.size()) && (newAttendeeList.size() > 0)) {
            for (int i = 0; i < newAttendeeList.size(); i++) {
                WmAttendee n = newAttendeeList.get(i);
                WmAttendee o = oldAttendeeList.get(i);

                String tmp = compareAttendees(n, o);

                if (tmp != null) {
                    WmNotificationItem delta = new WmNotificationItem(newSample);
                    List<WmAttendee> al = new ArrayList<>();
                    al.add(n);

                    delta.setAttendeesList(al);
                    deltaList.add(delta);
                }
            }
        }
        return deltaList;
    }

    /**
     * Returns the new status when both attendees exist and their statuses differ, otherwise null.
     * n.getStatus() must be non-null, since equals is called on it.
     */
    private String compareAttendees(WmAttendee n, WmAttendee o) {
        String delta = null;
        if ((n != null) && (o != null)) {
            if (!n.getStatus().equals(o.getStatus())) {
                delta = n.getStatus();
            }
        }
        return delta;
    }

    /**
     * Uploads the new or changed meetings of the list to the server
     */
    private void uploadUserMeetings(List<WmGroupItem> list, long start, long end) {

        try {
            JSONArray meetings = new JSONArray();
            JSONObject calMap = WmShared.getInstance().getDict("localCalIdMap");

            // load the events hash from shared preferences
            String eventHashString = PreferenceManager.getDefaultSharedPreferences(_context).getString("events", "");

            JSONObject eventHash;

            if (eventHashString.isEmpty()) {
                eventHash = new JSONObject();
            } else {
                eventHash = new JSONObject(eventHashString);
            }

            // mark all the events that are defined for our current range for removal
            Iterator<String> keys = eventHash.keys();
            int mark = 0;

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject hash = eventHash.optJSONObject(key);
                long estart = hash.optLong("start");
                long eend = hash.optLong("end");
                if ((eend > start) && (estart < end)) {
                    hash.put("remove", true);
                    mark++;
                }
            }

            // One generator is reused for all meetings and is reset before each checksum, so
            // values do not accumulate across events.
            CRC32 crcgen = new CRC32();

            for (int i = 0; i < list.size(); i++) {

                WmGroupItem group = list.get(i);

                // Items with negative durations are skipped and get neither a record nor an
                // upload.
                if (group.getDuration() >= 0) {

                    String uid = group.getGroupItemSample().getMeetingId();
                    String hashString;

                    // Events without SYNC_DATA1 are never uploaded or recorded, so they are also
                    // never unmarked. Any stored entry for them in the window is archived.
                    if ((uid != null) && (!uid.isEmpty())) {

                        // Seconds, to match the server format and the stored start values the
                        // window test compares.
                        long startTime = group.getStartDate() / 1000L;
                        JSONObject event = new JSONObject();

                        event.put("meeting_name", group.getTitle());
                        event.put("meeting_uid", uid);

                        if(group.getCalenderLocalId() >= 0) {
                            // An unknown calendar id makes optJSONObject return null. The next
                            // line then throws, and the outer catch ends the whole upload without
                            // saving the hash.
                            JSONObject cal = calMap.optJSONObject(group.getCalenderId());

                            event.put("calendar_id", cal.optString("uid"));
                            event.put("calendar_name", cal.optString("name"));
                            event.put("color", group.getColorName() != null ? group.getColorName() : "blue");
                            event.put("all_day", group.getAllDay());
                            event.put("timestamp_start", startTime);
                            // End in seconds is start plus duration, each divided by 1000. A start
                            // of 36,000,000 ms with a duration of 5,400,000 ms gives 36000 + 5400
                            // = 41400.
                            event.put("timestamp_end", (group.getStartDate() / 1000) + (group.getDuration() / 1000));
                            // The offset on the meeting's date, daylight saving included: UTC+2
                            // sends 10800 on a date when the zone is at UTC+3.
                            event.put("timezone_offset", (TimeZone.getDefault().getOffset(group.getStartDate()) / 1000));

                            JSONObject recurrence = new JSONObject();

                            if ((group.getRrule() != null) && (!group.getRrule().isEmpty())) {
                                recurrence.put("use", true);
                                recurrence.put("rule", group.getRrule());

                                // add the start time of this occurrence to the UID, so each
                                // occurrence gets its own record
                                hashString = String.format("%s:%d", uid, startTime);
                            } else {
                                recurrence.put("use", false);

                                // A non-recurring meeting is keyed by its uid alone, so a changed
                                // start time updates the same entry instead of creating a new one.
                                hashString = uid;
                            }
                            event.put("recurrence", recurrence);

                            JSONObject organizer = new JSONObject();
                            // The organizer string fills both name and email.
                            organizer.put("name", group.getOrganizer());
                            organizer.put("email", group.getOrganizer());
                            organizer.put("type", "required");
                            organizer.put("status", "accept");
                            event.put("organizer", organizer);

                            // Only AVAILABILITY_FREE maps to "free". Busy, tentative and any other
                            // value are sent as "busy".
                            event.put("availability", (group.getAvailability() == CalendarContract.Events.AVAILABILITY_FREE) ? "free" : "busy");
                            event.put("meeting_location", group.getLocation());
                            event.put("meeting_description", group.getGroupItemSample().getDescription());
                            event.put("meeting_status", "pending");

                            event.put("calendar_color", "green");

                            JSONArray attendees = new JSONArray();

                            for (int j = 0; j < group.getAttendees().size(); j++) {
                                WmAttendee att = group.getAttendees().get(j);

                                JSONObject attendee = new JSONObject();

                                attendee.put("name", att.getName());
                                attendee.put("email", att.getEmail());
                                attendee.put("type", att.getType());
                                attendee.put("status", att.getNamedStatus());
                                attendees.put(attendee);
                            }
                            event.put("attendees", attendees);

                            // check if this record exists or has changed
                            crcgen.reset();
                            crcgen.update(event.toString().getBytes());
                            long checksum = crcgen.getValue();

                            JSONObject hash;

                            // check if this event already exists
                            if (eventHash.has(hashString)) {
                                // Clearing "remove" keeps this entry out of the archive. When the
                                // checksum matches, continue skips both the upload and the refresh
                                // of its stored start and end.
                                hash = eventHash.optJSONObject(hashString);

                                hash.remove("remove");

                                if (hash.optLong("checksum") == checksum) {
                                    continue;
                                }
                            } else {
                                hash = new JSONObject();
                                eventHash.put(hashString, hash);
                            }

                            // start and end are kept in seconds so that later runs can test this
                            // entry against their window.
                            hash.put("checksum", checksum);
                            hash.put("start", event.optLong("timestamp_start"));
                            hash.put("end", event.optLong("timestamp_end"));

                            // add the event to the array
                            meetings.put(event);
                        }
                    }
                }
            }

            Timber.d("uploadMeetings upload " + meetings.length() + " meetings");

            // upload the meetings
            if (meetings.length() > 0) {
                for (int i = 0; i < meetings.length(); i++) {
                    Timber.d("uploadMeeting " + meetings.optJSONObject(i).optString("meeting_name"));
                }

                // All changed meetings go out in a single request.
                WmServerMgr.getInstance().methodImportUserMeetings(meetings, _context);
            }

            // collect the events that where not touched
            JSONArray archive = new JSONArray();

            // remove all the events that did not pass our comparison test
            Iterator<String> hashKeys = eventHash.keys();
            while (hashKeys.hasNext()) {
                String key = hashKeys.next();
                JSONObject hash = eventHash.optJSONObject(key);
                long estart = hash.optLong("start");
                long eend = hash.optLong("end");
                if ((eend > start) && (estart < end) && hash.has("remove")) {
                    archive.put(key);
                    hashKeys.remove();
                }
            }

            if (archive.length() > 0) {
                WmServerMgr.getInstance().methodArchiveUserMeetings(archive, _context);
            }

            // write the event hash to the shared preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
            editor.putString("events", eventHash.toString());
            editor.commit();

            Timber.d("uploadMeetings archive " + archive.length() + " meetings");
        } catch (Exception ex) {
            Timber.d("uploadUserMeetings exception => " + ex.toString());
        }
    }

    /**
     * Only stores the window. refreshMeetings and importUserMeetings() use it on their next call.
     */
    public void setNextRefresh(long start, long end) {
        lastStart = start;
        lastEnd = end;
    }

    public void refreshMeetings() {
        if (lastStart > 0 && lastEnd > 0) {
            importUserMeetings(lastStart, lastEnd);
        } else {
            // default import time is one day back and two weeks forward
            long now = Calendar.getInstance().getTimeInMillis();

            // 1 * 24 * 3600 * 1000 = 86,400,000 ms back and 2 * 7 * 24 * 3600 * 1000 =
            // 1,209,600,000 ms forward. Both products fit in int before being widened to long.
            importUserMeetings(now - (1 * 24 * 3600 * 1000), now + (2 * 7 * 24 * 3600 * 1000));
        }
    }

    /**
     * Reuses the stored window. Before any import or setNextRefresh that window is 0..0.
     */
    public List<WmGroupItem> importUserMeetings() {
        return importUserMeetings(lastStart, lastEnd);
    }

    /**
     * Times are in milliseconds, and the window is stored first so refreshMeetings repeats it.
     * Returns null when READ_CALENDAR is missing, after requesting it with code 101; otherwise it
     * returns the collected items, possibly empty after an error. The list always reaches the
     * view, when one exists, and the upload before the extras request.
     */
    public List<WmGroupItem> importUserMeetings(long startMillis, long endMillis) {
        Timber.d("importUserMeetings " + WmUtils.formatTime(startMillis/1000) + " => " + WmUtils.formatTime(endMillis/1000));

        lastStart = startMillis;
        lastEnd = endMillis;

        int permissionCheck = ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_CALENDAR);

        List<WmGroupItem> preDefinedGroupList;

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) _context, new String[]{Manifest.permission.READ_CALENDAR}, 101);
            preDefinedGroupList = null;
        } else {

            preDefinedGroupList = new ArrayList<>();

            try {
                Cursor cursor = getGroupsCursor(_context, startMillis, endMillis);

                // A null cursor skips the loop. cursor.close() below then throws
                // NullPointerException, which is caught and reported, and the empty list still
                // goes to the view and the upload.
                if (cursor != null && (cursor.getCount() > 0)) {

                    String eventId, meetingSubject;
                    long dtStart, dtEnd, duration;

                    while (cursor.moveToNext()) {

                        eventId = cursor.getString(EVENT_PROJECTION_ID_INDEX);

                        // title
                        meetingSubject = cursor.getString(EVENT_PROJECTION_TITLE_INDEX);

                        // start
                        dtStart = cursor.getLong(EVENT_PROJECTION_DTSTART_INDEX);

                        // end
                        dtEnd = cursor.getLong(EVENT_PROJECTION_DTEND_INDEX);

                        // description
                        String description = cursor.getString(EVENT_PROJECTION_DESCRIPTION_INDEX);

                        // location
                        String location = cursor.getString(EVENT_PROJECTION_LOCATION_INDEX);

                        String rRule = cursor.getString(EVENT_PROJECTION_RRULE);

                        String organizer = cursor.getString(EVENT_PROJECTION_ORGANIZER_INDEX);

                        String durationStr = cursor.getString(EVENT_PROJECTION_DURATION_INDEX);

                        String calId = cursor.getString(EVENT_PROJECTION_CALENDAR_ID_INDEX);

                        String calName = cursor.getString(EVENT_PROJECTION_CALENDAR_DISPLAY_NAME);

                        String originalEventId = cursor.getString(EVENT_PROJECTION_ORIGINAL_ID);

                        int availability = cursor.getInt(EVENT_PROJECTION_AVAILABILITY);

                        String data1 = cursor.getString(EVENT_PROJECTION_SYNC_DATA1);
                        String data2 = cursor.getString(EVENT_PROJECTION_SYNC_DATA2);

                        // Events without a title or an organizer are skipped entirely.
                        if ((meetingSubject != null) && (organizer != null)) {

                            long endTime;
                            // A null DTEND reads as 0, which happens for recurring events that
                            // store DURATION instead. Only the "P<seconds>S" form is parsed:
                            // "P3600S" gives 3,600,000 ms. Other forms such as "PT1H" or "P1D"
                            // give a duration of 0.
                            if (dtEnd == 0 && durationStr != null) {
                                // a duration like "P3600S" holds the length in seconds
                                if (durationStr.matches("P[0-9]+S")) {
                                    String s = durationStr.substring(1, durationStr.length() - 1);
                                    try {
                                        duration = Long.parseLong(s) * 1000;

                                        endTime = dtStart + duration;
                                    } catch (NumberFormatException e) {
                                        duration = 0;
                                        endTime = dtStart + duration;
                                        e.printStackTrace();
                                    }
                                } else {
                                    duration = 0;
                                    endTime = dtStart + duration;
                                }
                            } else {
                                duration = dtEnd - dtStart;
                                endTime = dtEnd;
                            }

                            Timber.d("allDayTest " + meetingSubject + " " + cursor.getInt(EVENT_PROJECTION_ALL_DAY_INDEX));
                            Boolean allDay = cursor.getInt(EVENT_PROJECTION_ALL_DAY_INDEX) == 1;

                            // DISPLAY_COLOR is an ARGB int. Alpha is dropped and the rest is
                            // written as lowercase hex, so 0xFF3366CC becomes "#3366cc".
                            int color = cursor.getInt(EVENT_PROJECTION_DISPLAY_COLOR);
                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            String colorName = String.format("#%02x%02x%02x", r, g, b);

                            if ((organizer != null) && organizer.startsWith(WmCalendarMgr.WANAMEET_ORGANIZER_PREFIX)) {
                                organizer = organizer.replace(WmCalendarMgr.WANAMEET_ORGANIZER_PREFIX, "");
                            }

                            // Locale.US keeps the lowercasing independent of the device language,
                            // so emails compare the same everywhere in this class.
                            organizer = organizer.toLowerCase(Locale.US);

                            setOfEmails.add(organizer);

                            WmGroupItem gi = new WmGroupItem();
                            gi.getGroupItemSample().setMeetingId(data1);
                            gi.setGroupId(eventId);
                            gi.setOriginalEventId(originalEventId);
                            gi.setTitle(meetingSubject);
                            gi.setStartDate(dtStart);
                            gi.setLocation(location);
                            gi.setAllDay(allDay);
                            gi.setDuration(duration);
                            gi.setDescription(description);

                            // The organizer's email starts the set. The attendee loop below adds
                            // each other email, and findItemByGroup compares meetings by this set.
                            HashSet<String> group = new HashSet<>();
                            gi.setOrganizer(organizer);
                            gi.getEmails().add(organizer);

                            group.add(organizer);

                            gi.setHashGroup(group);
                            gi.setRrule(rRule);
                            gi.setCalenderLocalId(calId);
                            gi.setCalenderName(calName);

                            gi.setColor(color);
                            gi.setColorName(colorName);
                            gi.setAvailability(availability);

                            // A recurring series is replaced by its occurrences inside the window,
                            // and the series row itself is not added. A series with no occurrence
                            // in the window adds nothing.
                            if (rRule != null) {
                                List<WmGroupItem> giList = queryLastInstancesByDatesAndId(_context, eventId, startMillis, endMillis, gi);
                                preDefinedGroupList.addAll(giList);
                            } else {
                                preDefinedGroupList.add(gi);
                            }
                        }
                    }
                }
                cursor.close();

                Cursor attendeeCursor;
                // Attendees come from the series row for occurrences. Other items use their own
                // event id.
                for (WmGroupItem gi : preDefinedGroupList) {

                    if (gi.getRrule() != null) {
                        attendeeCursor = getEventAttendees(_context, gi.getOriginalEventId());
                    } else {
                        attendeeCursor = getEventAttendees(_context, gi.getGroupId());
                    }

                    if (attendeeCursor != null) {
                        while (attendeeCursor.moveToNext()) {
                            {
                                String name = attendeeCursor.getString(ATTENDEES_PROJECTION_ATTENDEE_NAME);
                                String email = attendeeCursor.getString(ATTENDEES_PROJECTION_ATTENDEE_EMAIL);
                                String status = attendeeCursor.getString(ATTENDEES_PROJECTION_ATTENDEE_STATUS);
                                String relationShip = attendeeCursor.getString(ATTENDEES_PROJECTION_ATTENDEE_RELATIONSHIP);
                                String typeStr;
                                int type = attendeeCursor.getInt(ATTENDEES_PROJECTION_ATTENDEE_TYPE);

                                // Rows without an email are ignored. A missing name falls back to
                                // the email, and a missing status or relationship falls back to
                                // the provider's NONE code as text.
                                if (email != null) {

                                    email = email.toLowerCase(Locale.US);

                                    setOfEmails.add(email);

                                    if (name == null) {
                                        name = email;
                                    }
                                    if (status == null) {
                                        status = "" + CalendarContract.Attendees.ATTENDEE_STATUS_NONE;
                                    }
                                    if (relationShip == null) {
                                        relationShip = "" + CalendarContract.Attendees.RELATIONSHIP_NONE;
                                    }

                                    // Unknown type codes are treated as "required", the same as
                                    // TYPE_REQUIRED.
                                    switch (type) {
                                        case CalendarContract.Attendees.TYPE_NONE:
                                            typeStr = "non_participant";
                                            break;
                                        case CalendarContract.Attendees.TYPE_REQUIRED:
                                            typeStr = "required";
                                            break;
                                        case CalendarContract.Attendees.TYPE_OPTIONAL:
                                            typeStr = "optional";
                                            break;
                                        default:
                                            typeStr = "required";
                                            break;
                                    }

                                    WmAttendee att = new WmAttendee(email, name, typeStr, status, relationShip);

                                    // The organizer's own row becomes the organizer attendee. It
                                    // is left out of attendees, emails and the hash group, where
                                    // the organizer is already present.
                                    if (email.equals(gi.getOrganizer().toLowerCase(Locale.US))) {
                                        gi.setOrganizerAttendee(att);
                                    } else {
                                        gi.getAttendees().add(att);
                                        gi.getEmails().add(email);
                                        gi.getHashGroup().add(email);
                                    }
                                }
                            }
                        }
                    }
                    // When no attendee row matched the organizer, one is built with status "0" and
                    // the organizer relationship. It is flagged as me when the organizer equals
                    // the logged-in email, ignoring case. WmLogin must then return a non-null
                    // email.
                    if (gi.getOrganizerAttendee() == null) {
                        WmAttendee att = new WmAttendee(gi.getOrganizer(), gi.getOrganizer(), "required", "0", "" + CalendarContract.Attendees.RELATIONSHIP_ORGANIZER);
                        String organizerEmail = gi.getOrganizer().toLowerCase(Locale.US);
                        String myEmail = WmLogin.getInstance().getEmail();
                        if (myEmail.toLowerCase(Locale.US).equals(organizerEmail)) {
                            att.setIsMe(true);
                        }
                        gi.setOrganizerAttendee(att);
                    }

                    if (attendeeCursor != null) {
                        attendeeCursor.close();
                    }
                }
            } catch (java.lang.RuntimeException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The view receives the window in seconds. The upload that follows uses the same
            // seconds window for its overlap test.
            if (WmView.getInstance() != null) {
                WmView.getInstance().importLocalMeetings(preDefinedGroupList, startMillis / 1000, endMillis / 1000);
            }

            /*
             * Send the meetings to the server side to store into our DB so we could monitor the meeting changes
             */
            uploadUserMeetings(preDefinedGroupList, startMillis / 1000, endMillis / 1000);

            // Requests go out in order, so the extras are asked after the upload and bring the
            // hashes of the meetings just uploaded.
            if (WmView.getInstance() != null) {
                // Asked only while a view exists, with the same window in seconds.
                WmServerMgr.getInstance().methodGetMeetingsExtras(startMillis / 1000, endMillis / 1000, _context);
            }
        }
        // Null means the permission was missing. An empty list means nothing matched, or the query
        // failed.
        return preDefinedGroupList;
    }

}
