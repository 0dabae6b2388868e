/*
 * Keeps an in-memory list of meeting JSON objects, sorted by start time, plus one static "current"
 * meeting. It looks meetings up by hash, event id, or uid and start. It pushes changes to the
 * phone calendar through WmCalendarMgr and to the server through
 * WmServerMgr.methodSetMeetingEvent, with an "event_type" stamped on the payload. Deleted entries
 * are first soft-hidden with a "removed" key that the lookups skip, and only remove() takes them
 * out of the list. A new meeting flows through saveMeeting (local event plus a "schedule"
 * request), then onSaveMeetingResponse (parks it in pending), then importMeeting (swaps in the
 * server copy). getInstance(Context) must run before the no-argument getInstance().
 */
package com.brimelix.wanameet;

import android.annotation.SuppressLint;
import android.content.Context;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;
import com.brimelix.wanameet.model.WmAttendee;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class WmMeetings {
    /**
     * Created by the first getInstance(Context) call and shared process-wide after that.
     */
    private static WmMeetings _instance = null;
    /**
     * Static, so every instance and all the static helpers below see the same current meeting;
     * many no-argument methods simply delegate to their JSONObject overloads with this value.
     */
    private static JSONObject _currentMeeting = null;
    
    /**
     * Only the first call's context is kept; later calls return the existing instance whatever
     * context they pass.
     */
    public static WmMeetings getInstance(Context context) {
        if (_instance == null)
            _instance = new WmMeetings(context);
        return _instance;
    }
    
    /**
     * Returns null until getInstance(Context) has run once; importMeeting and updateSeries go
     * through this accessor.
     */
    public static WmMeetings getInstance() {
        return _instance;
    }

    Context _context = null;
    /**
     * Ordered by timestamp_start, then timestamp_end, by insertMeeting. Hidden entries stay in the
     * list, still in order, until remove() drops them.
     */
    ArrayList<JSONObject> _meetings = new ArrayList<JSONObject>();
    /**
     * Last fallback for getMeeting(JSONObject), used when no list entry matches by hash, event id
     * or uid and start.
     */
    JSONArray _searchResults = null;
    JSONArray _notes = null;
    /**
     * Keyed by local event id. It holds events the server has acknowledged in
     * onSaveMeetingResponse whose server copy importMeeting has not yet received.
     */
    private JSONObject pending = new JSONObject();
    
    public WmMeetings(Context context) {
        _context = context;
        // Creates the calendar manager singleton with the same context, since the methods below
        // reach it through its no-argument getInstance().
        WmCalendarMgr.getInstance(context);
    }    
    
    static JSONObject currentMeeting() {
        return _currentMeeting;
    }
    
    static boolean hasCurrent() {
        return _currentMeeting != null;
    }
    
    /**
     * Like the other current* accessors, this gives null (0 for the start) when no meeting is
     * current, and an empty string or 0 when the current meeting lacks the key.
     */
    static String currentName() {
        return _currentMeeting != null ? _currentMeeting.optString("meeting_name") : null;
    }
    
    static String currentHash() {
        return _currentMeeting != null ? _currentMeeting.optString("meeting_hash") : null;
    }
    
    static String currentUid() {
        return _currentMeeting != null ? _currentMeeting.optString("meeting_uid") : null;
    }
    
    static long currentStart() {
        return _currentMeeting != null ? _currentMeeting.optLong("timestamp_start") : 0L;
    }
    
    static String currentMessage() {
        return _currentMeeting != null ? _currentMeeting.optString("meeting_msg") : null;
    }
    
    /**
     * Stores the reference itself, so later edits by the caller to that object are seen through
     * the accessors.
     */
    static void setCurrent(JSONObject meeting) {
        _currentMeeting = meeting;
    }
    
    /**
     * Counts every entry in the list, hidden ones included.
     */
    public int count(String label) {
        return _meetings.size();
    }
    
    public int count() {
        return count(null);
    }
    
    /**
     * Reads the account of the first calendar in WmCalendarMgr._myCalendars.
     */
    public String defaultEmail() {
        return WmCalendarMgr._myCalendars.optJSONObject(0).optString("account");
    }
    
    public void setSearchResults(JSONArray searchResults) {
        _searchResults = searchResults;
    }
    
    public JSONArray getSearchResults() {
        return _searchResults;
    }
    
    /**
     * Returns the first result in array order whose uid matches. A non-recurring match is accepted
     * whatever its start. A recurring one (recurrence.use true) also needs timestamp_start equal
     * to start, unless start is 0, in which case the first occurrence found wins. With no results
     * set, the loop bound is 0 and null is returned.
     */
    public JSONObject findInSearchResults(String uid, long start) {
        JSONObject meeting;
        for (int i = 0; i < (_searchResults != null ? _searchResults.length() : 0); i++) {
            meeting = _searchResults.optJSONObject(i);
            if (meeting.optString("meeting_uid", "").equals(uid)) {
                boolean recurring = meeting.has("recurrence") && meeting.optJSONObject("recurrence").optBoolean("use");
                if (!recurring || start == 0L || meeting.optLong("timestamp_start") == start) {
                    return meeting;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first visible entry with this event id; hidden entries are skipped, so a hidden
     * duplicate never shadows a visible one.
     */
    private JSONObject getEvent(String eventId) {
        JSONObject event;
        for (int i = 0; i < _meetings.size(); i++) {
            event = _meetings.get(i);
            
            if (event.has("removed"))
                continue;
            
            if (event.optString("event_id", "").equals(eventId))
                return event;
        }
        
        return null;
    }
    
    /**
     * An empty or missing event_id returns null at once, instead of matching the first entry that
     * has no event_id (optString gives "" for both).
     */
    public JSONObject getEvent(JSONObject meeting) {
        String event_id = meeting.optString("event_id", "");
        return event_id.isEmpty() ? null : getEvent(event_id);
    }

    /**
     * The first entry whose hash matches decides the result. If that entry is hidden, the method
     * returns null without looking at later entries with the same hash.
     */
    public JSONObject getMeeting(String hash) {
        JSONObject meeting;
        for (int i = 0; i < _meetings.size(); i++) {
            meeting = _meetings.get(i);
            if (meeting.optString("meeting_hash", "").equals(hash)) {
                return meeting.has("removed") ? null : meeting;
            }
        }
        
        return null;
    }
    
    /**
     * Non-recurring entries match on uid alone; recurring ones need the exact start too. For
     * example, uid "u1" with occurrences starting at 1000 and 2000 returns the second occurrence
     * when start is 2000.
     */
    public JSONObject getMeeting(String uid, long start) {
        JSONObject meeting;
        for (int i = 0; i < _meetings.size(); i++) {
            meeting = _meetings.get(i);
            
            if (meeting.has("removed"))
                continue;
            
            if (meeting.optString("meeting_uid", "").equals(uid)) {
                boolean recurring = meeting.optJSONObject("recurrence").optBoolean("use");
                if (!recurring || meeting.optLong("timestamp_start") == start) {
                    return meeting;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Tries hash, then event id, then uid plus start in the list, then the search results. The uid
     * tier runs only when the uid is non-empty and the start is non-zero. The stored object is
     * returned, not the argument.
     */
    public JSONObject getMeeting(JSONObject meeting) {
        JSONObject m = null;
        if (meeting.has("meeting_hash"))
            m = getMeeting(meeting.optString("meeting_hash"));
        
        if (m == null && meeting.has("event_id"))
            m = getEvent(meeting.optString("event_id"));
        
        if (m == null) {
            String uid = meeting.optString("meeting_uid", "");
            long start = meeting.optLong("timestamp_start", 0L);
            if (!uid.isEmpty() && start != 0L) {
                if ((m = getMeeting(uid, start)) == null) 
                    m = findInSearchResults(uid, start);
            }
        }
        
        return m;
    }
    
    /**
     * Unlike the lookups, this does not skip hidden entries. It writes the hash on the first
     * uid/start match only, using the same recurrence rule as getMeeting(uid, start); a failed put
     * is ignored.
     */
    public void setHash(String uid, Long start, String hash) {
        JSONObject meeting;
        for (int i = 0; i < _meetings.size(); i++) {
            meeting = _meetings.get(i);
            if (meeting.optString("meeting_uid", "").equals(uid)) {
                boolean recurring = meeting.optJSONObject("recurrence").optBoolean("use");
                if (!recurring || meeting.optLong("timestamp_start") == start) {
                    try {
                        _meetings.get(i).put("meeting_hash", hash);
                    }
                    catch (Exception e) {}
                    return;
                }
            }
        }
    }
    
    /**
     * Stamps the meeting as an "update" event and sends it to the server; the event_type stays on
     * the caller's object afterwards.
     */
    public void saveLabels(JSONObject meeting, String[] list) {
        try {
            meeting.put("event_type", "update");
            WmServerMgr.getInstance().methodSetMeetingEvent(_context, meeting);
        }
        catch (Exception e) {}
    }
    
    /**
     * Compares two states of a meeting. A change to name, start, end, location, description or
     * attendees counts as a reschedule; a change to availability or color alone counts as an
     * update. The result goes to the phone calendar when an event_id exists, and to the server
     * when a meeting_uid exists.
     */
    public void onChangeMeeting(JSONObject newState, JSONObject oldState) {
        if (newState == null || oldState == null)
            return;
        
        int i;
        boolean reschedule = false;
        boolean update = false;
        
        try {
            if (!newState.optString("meeting_name").equals(oldState.optString("meeting_name")))
                reschedule = true;
            if (newState.optLong("timestamp_start") != oldState.optLong("timestamp_start"))
                reschedule = true;
            if (newState.optLong("timestamp_end") != oldState.optLong("timestamp_end"))
                reschedule = true;
            if (!newState.optString("meeting_location").equals(oldState.optString("meeting_location")))
                reschedule = true;
            if (!newState.optString("meeting_description").equals(oldState.optString("meeting_description")))
                reschedule = true;
            if (!newState.optString("availability").equals(oldState.optString("availability")))
                update = true;
            if (!newState.optString("color").equals(oldState.optString("color")))
                update = true;
            
            JSONArray addAttendee = new JSONArray();
            JSONArray updateAttendee = new JSONArray();
            JSONArray removeAttendee = new JSONArray();
            
            // Old attendees are indexed by email below; if two share an email, the later one
            // overwrites the earlier.
            JSONArray oldAttendees = getMeetingAttendees(oldState);
            
            // New attendees are wrapped so rejected entries can be dropped from the working array
            // while it is walked by index.
            MeJSONArray newAttendees = new MeJSONArray(getMeetingAttendees(newState));
            
            JSONObject emailToAttendeeHash = new JSONObject();
            for (i = 0; i < oldAttendees.length(); i++) {
                JSONObject attendee = oldAttendees.optJSONObject(i);
                emailToAttendeeHash.put(attendee.optString("email"), attendee);
            }
            
            i = 0;
            while (i < newAttendees.length()) {
                JSONObject newAttendee = newAttendees.get().optJSONObject(i);
                // A "reject" status always lands in the remove list, whatever the old state was,
                // and the attendee is not classified further.
                if (newAttendee.optString("status").equals("reject")) {
                    removeAttendee.put(newAttendee);
                    // removal shifts the next attendee to index i
                    newAttendees.remove(i);
                    continue;
                }
                
                String email = newAttendee.optString("email");
                String newAttendeeType = getAttendeeType(newAttendee);
                // Only attendees present in the new state are classified, so one that appears only
                // in the old state adds nothing to any list.
                if (emailToAttendeeHash.has(email)) {
                    JSONObject oldAttendee = emailToAttendeeHash.optJSONObject(email);
                    String oldAttendeeType = getAttendeeType(oldAttendee);
                    // Type transitions: leaving "non_participant" means add, entering it means
                    // remove, and any other change of type means update. An unchanged type adds
                    // nothing, and an email unseen in the old state means add.
                    if (oldAttendeeType.equals("non_participant") && !newAttendeeType.equals("non_participant")) {
                        addAttendee.put(newAttendee);                        
                    }
                    else if (newAttendeeType.equals("non_participant") && !oldAttendeeType.equals("non_participant")) {
                        removeAttendee.put(newAttendee);
                    }
                    else if (!newAttendeeType.equals(oldAttendeeType)) {
                        updateAttendee.put(newAttendee);
                    }
                }
                else {
                    addAttendee.put(newAttendee);
                }
                i++;
            }
            
            // The three lists are attached only when at least one is non-empty, and any attendee
            // change forces a reschedule.
            if (addAttendee.length() > 0 || updateAttendee.length() > 0 || removeAttendee.length() > 0) {
                reschedule = true;
                newState.put("add_attendee", addAttendee);
                newState.put("update_attendee", updateAttendee);
                newState.put("remove_attendee", removeAttendee);
            }
            
            if (reschedule || update) {
                // Reschedule takes precedence when both flags are set.
                String event_type = reschedule ? "reschedule" : "update";
                if (newState.has("event_id")) {
                    // The calendar receives the group part of the event id (see eventGroup)
                    // together with the attendee lists. The lists are then stripped, so the server
                    // payload never carries them.
                    WmCalendarMgr.getInstance().updateEvent(_context, eventGroup(newState.optString("event_id")), newState);
                }
                newState.remove("add_attendee");
                newState.remove("update_attendee");
                newState.remove("remove_attendee");
                if (!newState.optString("meeting_uid").isEmpty()) {
                    newState.put("event_type", event_type);
                    WmServerMgr.getInstance().methodSetMeetingEvent(_context, newState);
                }
            }
            
        }
        catch (Exception ex) {
            // An exception stops processing at that point, so the calendar may already be updated
            // while the server send has not happened.
            Timber.d("onChangeMeeting exception => " + ex.toString());
        }
    }
    
    /**
     * A meeting is new when it has neither a local event id nor a server uid; null is not new.
     */
    public static boolean isNew(JSONObject m) {
        return m != null && m.optString("event_id").isEmpty() && m.optString("meeting_uid").isEmpty();
    }
    
    public static boolean isNew() {
        return isNew(_currentMeeting);
    }
    
    public static String normalizeEmail(String email) {
        String bridadexTrail = "_organizer@calendar-relay.example";
        if (email.contains(bridadexTrail)) {
            int atIdx = email.indexOf("_at_");
            String trail = email.substring(atIdx+4, email.length() - bridadexTrail.length());
            email = email.substring(0, atIdx) + "@" + trail;
        }
        
        return email;
    }
    
    /**
     * WmLogin is asked with the raw email, while the calendar map is checked with the normalized
     * one. The map entry only counts when its "account" equals that normalized address.
     */
    public static boolean isMe(String email) {
        if (email.isEmpty())
            return false;
        
        String mail = normalizeEmail(email);
        
        return WmLogin.getInstance().isMe(email) || (WmCalendarMgr._uniqueCalIdMap.optJSONObject(mail) != null && WmCalendarMgr._uniqueCalIdMap.optJSONObject(mail).optString("account").equals(mail));
    }
    
    public static boolean isOrganizer(JSONObject m) {
        return m != null && isMe(getMeetingOrganizer(m).optString("email"));
    }
    
    public static boolean isOrganizer() {
        return isOrganizer(_currentMeeting);
    }
    
    public static boolean isFutureMeeting(JSONObject m) {
        // timestamp_start is in seconds, so the current milliseconds are divided by 1000 before
        // comparing; a start equal to now is not in the future.
        return m != null && m.optLong("timestamp_start") > Calendar.getInstance().getTimeInMillis() / 1000L;
    }
    
    public static boolean isFuture() {
        return isFutureMeeting(_currentMeeting);
    }

    /**
     * Cuts at the first underscore: "123_456_7" gives "123". An id without an underscore, or one
     * starting with it, is returned whole.
     */
    public static String eventGroup(String event_id) {
        int sepIdx = event_id.indexOf('_');
        return sepIdx > 0 ? event_id.substring(0, sepIdx) : event_id;
    }
    
    /**
     * Cuts at the last underscore: "123_456_7" gives "7". It returns null when there is no
     * underscore past index 0.
     */
    public static String eventInstance(String event_id) {
        int sepIdx = event_id.lastIndexOf('_');
        return sepIdx > 0 ? event_id.substring(sepIdx+1) : null;
    }
    
    public void deleteMeeting(JSONObject m) {
        if (m != null) {
            if (!m.optString("event_id").isEmpty()) {
                long event_id = m.optLong("event_id");
                if (event_id > 0L) {
                    WmCalendarMgr.getInstance().deleteEvent(_context, event_id);
                }
            }
            
            if (!m.optString("meeting_uid").isEmpty()) {
                try {
                    if (isMe(getMeetingOrganizer(m).optString("email")))
                        m.put("event_type", "cancel");
                    else
                        m.put("event_type", "reject");
                    
                    WmServerMgr.getInstance().methodSetMeetingEvent(_context, m);
                }
                catch (Exception e) {}
            }
            
            hide(m);            
        }        
    }
    
    public void deleteCurrent() {
        deleteMeeting(_currentMeeting);
    }
    
    /**
     * request_id echoes the local event id that saveMeeting sent. The matching visible event
     * receives the server uid and hash and is parked in pending, so that importMeeting can pair it
     * with the server copy later. It returns that event, or null when nothing matches or the
     * response is malformed.
     */
    public JSONObject onSaveMeetingResponse(JSONObject resp) {
        try {
            String eventId = resp.optString("request_id", "");
            if (!eventId.isEmpty()) {
                String meetingId = resp.optJSONObject("data").optString("meeting_uid");
                String meetingHash = resp.optJSONObject("data").optString("meeting_hash");
                
                JSONObject event = getEvent(eventId);
                if (event != null) {
                    event.put("meeting_uid", meetingId);
                    event.put("meeting_hash", meetingHash);
                    
                    pending.put(eventId, event);
                    
                    return event;
                }
            }            
        }
        catch (Exception e) {}     
        
        return null;
    }
  
    /**
     * Builds a phone calendar event from the meeting and writes the new id back as event_id. A
     * missing or empty name yields null without touching the calendar, and any exception also
     * yields null.
     */
    public String saveEvent(JSONObject meeting) {
        String newEventId = null;
        
        try {
            if (meeting != null && !meeting.optString("meeting_name", "").isEmpty()) {
                WmEventItem event = new WmEventItem();
                
                event.setTitle(meeting.optString("meeting_name"));
                String calId = meeting.optString("calendar_id");
                // calendar_id is a key into WmCalendarMgr._uniqueCalIdMap; the event gets that
                // entry's "id".
                event.setCalendarId(WmCalendarMgr._uniqueCalIdMap.optJSONObject(calId).optString("id"));
                // Meeting times are seconds and the calendar event takes milliseconds: a start of
                // 3600 becomes 3600000.
                event.setStartDate(1000L * meeting.optLong("timestamp_start"));
                event.setEndDate(1000L * meeting.optLong("timestamp_end"));
                event.setLocation(meeting.optString("meeting_location"));
                event.setDescription(meeting.optString("meeting_description"));
                event.setTimeZone(Calendar.getInstance().getTimeZone().getID());        
                event.setEventStatus(0);
        
                List<WmAttendee> attendeesList = new ArrayList<WmAttendee>();
        
                // The organizer is placed first in the list, ahead of the attendees.
                WmAttendee organizer = new WmAttendee(getMeetingOrganizer(meeting));
                organizer.setRelationShip("organizer");
                attendeesList.add(organizer);
                organizer.setRelationShip("organizer");
                
                JSONArray attendees = getMeetingAttendees(meeting);
                if (attendees != null) {
                    for (int i = 0; i < attendees.length(); i++) {
                        WmAttendee attendee = new WmAttendee(attendees.optJSONObject(i));
                        attendee.setRelationShip("attendee");
                        attendeesList.add(attendee);
                    }
                }
                
                event.setAttendees(attendeesList);
                event.setOrganizerEmail(organizer.getEmail());
        
                long eventId = WmCalendarMgr.getInstance().saveEvent(_context, event);
                // The numeric calendar id is stored as its decimal string.
                newEventId = Long.valueOf(eventId).toString();
                meeting.put("event_id", newEventId);
            }
        }
        catch (Exception ex) {
            Timber.d("saveEvent exception => " + ex.toString());
            newEventId = null;
        }
        
        return newEventId;        
    }
    
    /**
     * An existing event_id is reused; otherwise a calendar event is created first, and a failure
     * there returns null before anything reaches the server.
     */
    public String saveMeeting(JSONObject meeting) {
        String eventId = null;
        
        try {
            eventId = meeting.optString("event_id", "");
            if (eventId.isEmpty()) {
                eventId = saveEvent(meeting);
                if (eventId == null)
                    return null;              
            }
            
            meeting.put("event_type", "schedule");
            // request_id is the key that onSaveMeetingResponse uses to find this event again when
            // the server answers.
            meeting.put("request_id", eventId);
            
            WmServerMgr.getInstance().methodSetMeetingEvent(_context, meeting);
        }
        catch (Exception ex) {
            Timber.d("saveMeeting exception => " + ex.toString());
            eventId = null;
        }
        
        return eventId;        
    }
    
    public String saveCurrentEvent() {
        return saveEvent(_currentMeeting);
    }
    
    public String saveCurrent() {
        return saveMeeting(_currentMeeting);
    }
    
    /**
     * Merges one server meeting into the list. A pending local event with the same event id is
     * replaced by the server copy, with the uid change passed to the server manager; otherwise any
     * local match is removed. In both paths the incoming object is then inserted.
     */
    public void importMeeting(JSONObject meeting) {
        try {
            String event_id = meeting.optString("event_id");
            if (pending.has(event_id)) {
                String meeting_id = meeting.optString("meeting_uid");
                Timber.d("pending meeting => " + meeting.optString("meeting_name") + " eid " + event_id + " uid " + meeting_id); 
                // When either id is empty the method returns here, before the pending entry is
                // cleared and without inserting anything.
                if (event_id.isEmpty() || meeting_id.isEmpty())
                    return;
                
                JSONObject localMeeting = pending.optJSONObject(event_id);
                // Passes the uid stored by onSaveMeetingResponse, the server copy's start, and the
                // server copy's uid.
                WmServerMgr.getInstance().setMeetingUid(localMeeting.optString("meeting_uid"), meeting.optLong("timestamp_start"), meeting_id, _context);
                
                pending.remove(event_id);
                remove(localMeeting);
            }
            else {
                // The lookup goes through the singleton's list rather than this instance's.
                JSONObject localMeeting = WmMeetings.getInstance().getMeeting(meeting);
                if (localMeeting != null) 
                    remove(localMeeting);
            }
           
            insertMeeting(meeting);
        }
        catch (Exception e) {}    
    }
    
    public void insertMeeting(JSONObject meeting) {
        try {
            // Skips the insert when getMeeting finds a match, which includes a match in the search
            // results.
            if (getMeeting(meeting) == null) {     
                long meetingStart = meeting.optLong("timestamp_start");
                long meetingEnd = meeting.optLong("timestamp_end");
                boolean inserted = false;
                
                // keep the list sorted by start, then by end
                for (int i = 0; !inserted && i < _meetings.size(); i++) {
                    JSONObject m = _meetings.get(i);
                    long mStart = m.optLong("timestamp_start");
                    long mEnd = m.optLong("timestamp_end");
                    
                    // Inserts before the first entry that starts later, or that starts at the same
                    // time and ends no earlier. Example: with (100,200),(100,300),(200,250), a new
                    // (100,250) passes index 0 because 250 > 200, and goes in at index 1.
                    if (meetingStart <= mStart && (meetingStart != mStart || meetingEnd <= mEnd)) {
                        _meetings.add(i, meeting);
                        inserted = true;
                    }
                }
                
                if (!inserted)
                    _meetings.add(meeting);
            }
        }
        catch (Exception ex) {
            Timber.d("insertMeeting exception => " + ex.toString());
        }   
    }
    
    public void insertCurrent() {
        insertMeeting(_currentMeeting);
    }
    
    @SuppressLint("NewApi")
    private int removeMeetings(long ts) {
        try {
            if (_meetings.size() == 0)
                return 0;
            
            long d = WmUtils.getDayTs(_meetings.get(0).optLong("timestamp_start"));
            if (ts < d)
                return 0;

            d = WmUtils.getDayTs(_meetings.get(_meetings.size()-1).optLong("timestamp_start"));
            if (ts > d)
                return -1;
            
            JSONObject m;
            for (int i = 0; i < _meetings.size(); i++) {
                m = _meetings.get(i);
                d = WmUtils.getDayTs(m.optLong("timestamp_start"));
                if (d == ts)
                    hide(m);
                else if (d > ts)
                    return i;
            }
        }
        catch (Exception e) {}    

        return -1;
    }
    
    /**
     * Reconciles the list with server meetings whose start lies in [from, to] inclusive. Local
     * entries in the window that have no uid are hidden, and those with a uid are keyed by
     * localKey. An incoming meeting with a matching key hides the local copy, so insertMeeting's
     * visible-entry lookups miss it. If that copy is doNotReplace (compared by reference), the
     * incoming object becomes current.
     */
    public void importUserMeetings(JSONArray meetings, long from, long to, JSONObject doNotReplace) {
        try {
            JSONObject local = new JSONObject();
            for (int i = 0; i < _meetings.size(); i++) {
                JSONObject meeting = _meetings.get(i);
                long t = meeting.optLong("timestamp_start");
                if (t >= from && t <= to) {
                    String meeting_uid = meeting.optString("meeting_uid");
                    if (meeting_uid.isEmpty())
                        hide(meeting);
                    else
                        local.put(localKey(meeting), meeting);
                }
            }
            
            // Server meetings carry no local id, so event_id is restored from the shared
            // uid-to-event map.
            JSONObject uidToEventMap = WmShared.getInstance().getDict("uidToEventMap");
            if (uidToEventMap == null)
                uidToEventMap = new JSONObject();
            
            for (int i = 0; i < meetings.length(); i++) {
                JSONObject meeting = meetings.optJSONObject(i);
                String meeting_uid = meeting.optString("meeting_uid");
                
                if (!meeting_uid.isEmpty() && uidToEventMap.has(meeting_uid))
                    meeting.put("event_id", uidToEventMap.optString(meeting_uid));
                
                JSONObject m;
                if (!meeting_uid.isEmpty() && local.has(localKey(meeting))) {
                    m = local.optJSONObject(localKey(meeting));
                    if (m == doNotReplace)
                        _currentMeeting = meeting;
                    hide(m);
                }
                
                insertMeeting(meeting);
            }
            
            // Hides every keyed local entry in the window; matched ones were already hidden above,
            // so this also catches local meetings missing from the server list.
            Iterator<String> keys = local.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject m = local.optJSONObject(key);
                hide(m);
                keys.remove();
            }
            
        }
        catch (Exception ex) {
            Timber.d("importUserMeetings ex => " + ex.toString());
        }
    }
    
    /**
     * The uid, or uid:start for an occurrence of a recurring meeting, whose occurrences share the
     * uid.
     */
    private static String localKey(JSONObject meeting) {
        // Example: uid "abc" with recurrence.use true and start 1000 gives "abc:1000"; without
        // recurrence it gives "abc".
        JSONObject recurrence = meeting.optJSONObject("recurrence");
        boolean recurring = recurrence != null && recurrence.optBoolean("use");
        return meeting.optString("meeting_uid") + (recurring ? ":" + meeting.optLong("timestamp_start") : "");
    }
    
    /**
     * Falls back from uid to event id to "new", so two unsaved meetings share the id "new" and
     * findMeetingConflicts treats them as the same meeting.
     */
    public static String getMeetingId(JSONObject meeting) {        
        String meeting_id = meeting.optString("meeting_uid");
        if (meeting_id.isEmpty())
            meeting_id = meeting.optString("event_id");
        if (meeting_id.isEmpty())
            meeting_id = "new";
        
        return meeting_id;
    }
    
    /**
     * Splits the meeting into 15-minute slots, measured in local minutes since midnight, and
     * counts overlapping visible non-all-day meetings on the same day in each slot. It stores the
     * highest count as "conflicts" and the lowest shift 0 to 9 not taken by any overlapping
     * meeting as "shift". Durations under 30 count as 30. Example: 10:00 for 45 minutes gives
     * slots 600, 615 and 630. A meeting from 10:20 to 10:50 hits the last two slots, so conflicts
     * is 1.
     */
    public void findMeetingConflicts(JSONObject meeting) {
        Calendar cal;
        long meetingDay, mDay;
        int meetingDuration, mStart, mEnd, slotStart, slotEnd, meetingStart;
        int i, conflicts, maxConflicts;
        
        meetingDay = WmUtils.getDayTs(meeting.optLong("timestamp_start"));
        cal = Calendar.getInstance();
        cal.setTimeInMillis(1000L * meeting.optLong("timestamp_start"));
        meetingStart = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
        meetingDuration = meeting.optInt("duration_minutes");
        if (meetingDuration < 30)
            meetingDuration = 30;

        int t;
        int duration;
        boolean all_day;
        maxConflicts = 0;
        // display shifts already taken by overlapping meetings
        boolean[] used = new boolean[10];
        used[0] = used[1] = used[2] = used[3] = used[4] = used[5] = used[6] = used[7] = used[8] = used[9] = false;
        // check the meeting in 15-minute slots against every other meeting on the same day
        for (t = 0; t < meetingDuration; t += 15) {
            conflicts = 0;
            slotStart = meetingStart + t;
            slotEnd = slotStart + 15;
            for (i = 0; i < _meetings.size(); i++) {
                JSONObject m = _meetings.get(i);
                                
                if (m.has("removed"))
                    continue;
                if (getMeetingId(meeting).equals(getMeetingId(m)))
                    continue;    
                
                duration = m.optInt("duration_minutes");
                if (duration < 30)
                    duration = 30;
                // Meetings of a full day or longer are never counted as conflicts.
                all_day = m.optBoolean("all_day") || duration >= 24 * 60;
                if (!all_day) {
                    mDay = WmUtils.getDayTs(m.optLong("timestamp_start"));
                    if (mDay == meetingDay) {
                        cal = Calendar.getInstance();
                        cal.setTimeInMillis(1000L * m.optLong("timestamp_start"));
                        mStart = (cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE);
                        mEnd = mStart + duration;
                        // The three cases are: the other meeting starts inside the slot, ends
                        // inside it, or spans the whole slot.
                        if ((mStart >= slotStart && mStart < slotEnd) || (mEnd > slotStart && mEnd <= slotEnd) || (mStart < slotStart && mEnd > slotEnd)) {
                            if (m.has("shift")) {
                                used[m.optInt("shift")] = true;
                            }
                            conflicts++;
                        }
                    }
                }         
            }
            if (conflicts > maxConflicts)
                maxConflicts = conflicts;
        }
        
        try {
            // When all ten shifts are taken, no shift is written and any earlier value stays.
            for (i = 0; i < used.length; i++) {
                if (!used[i]) {
                    meeting.put("shift", i);
                    break;
                }
            }
            meeting.put("conflicts", maxConflicts);
        }
        catch (Exception e) {}
    }
    
    /**
     * An "attendees" array is returned as stored. Otherwise the list is built from the
     * non-organizer "participants", with "type" and "name" written onto those participant objects
     * themselves; name is set from the email. A meeting with neither key gives an empty array.
     */
    public static JSONArray getMeetingAttendees(JSONObject m) {
        JSONArray attendees = new JSONArray();
        
        if (m.has("attendees")) {
            attendees = m.optJSONArray("attendees");
        }
        else {
            try {
                JSONObject participant;
                if (m.has("participants")) {
                    JSONArray participants = m.optJSONArray("participants");
                    for (int i = 0; i < participants.length(); i++) {
                        participant = participants.optJSONObject(i);
                        if (!participant.optBoolean("is_organizer", false)) {
                            participant.put("type", participant.optString("participant_type"));
                            participant.put("name", participant.optString("email"));
                            attendees.put(participant);
                        }
                    }
                }
            }
            catch (Exception e) {}
        }
        
        return attendees;
    }
    
    public static JSONArray getCurrentAttendees() {
        return getMeetingAttendees(currentMeeting());
    }
    
    /**
     * Prefers an "organizer" object. Otherwise it takes the first participant flagged
     * is_organizer, stamping it the same way as getMeetingAttendees does. It returns null when
     * neither key leads to an organizer.
     */
    public static JSONObject getMeetingOrganizer(JSONObject m) {
        JSONObject organizer = null;
        
        if (m.has("organizer")) {
            organizer = m.optJSONObject("organizer");
        }
        else if (m.has("participants")) {
            try {
                JSONArray participants = m.optJSONArray("participants");
                for (int i = 0; i < participants.length(); i++) {
                    organizer = participants.optJSONObject(i);                
                    if (organizer.optBoolean("is_organizer", false)) {
                        organizer.put("type", organizer.optString("participant_type"));
                        organizer.put("name", organizer.optString("email"));
                        return organizer;
                    }
                }
            }
            catch (Exception e) {}
            organizer = null;
        }
        
        return organizer;
    }
    
    public static JSONObject getCurrentOrganizer() {
        return getMeetingOrganizer(currentMeeting());
    }
    
    /**
     * Precedence: duration_minutes, then end minus start in seconds divided by 60 and truncated,
     * then 1440 for all_day, else 0. Example: start 3600 and end 9000 give 90.
     */
    public static int getDurationMinutes(JSONObject m) {
        int duration = 0;
        
        if (m.has("duration_minutes"))
            duration = m.optInt("duration_minutes");
        else if (m.has("timestamp_start") && m.has("timestamp_end"))
            duration = (int) ((m.optLong("timestamp_end") - m.optLong("timestamp_start")) / 60L);
        else if (m.optBoolean("all_day", false))
            duration = 24 * 60;
        
        return duration;
    }
    
    public static int getCurrentDuration() {
        return getDurationMinutes(currentMeeting());
    }
    
    /**
     * Falls back to the email only when "name" is absent; an empty name stays empty.
     */
    public static String getAttendeeName(JSONObject att) {
        return att.optString("name", att.optString("email"));
    }
    
    public static String getAttendeeType(JSONObject att) {
        return att.optString("type", att.optString("participant_type"));
    }
    
    /**
     * Uses the calendar registered for the organizer's email, otherwise the first attendee email
     * that has one; it returns null when none match.
     */
    public JSONObject getMeetingCalendar(JSONObject m) {
        JSONObject cal = null;
        if (m == null)
            return cal;
        
        String email = getMeetingOrganizer(m).optString("email");
        cal = WmCalendarMgr._uniqueCalIdMap.optJSONObject(email);
        if (cal == null) {
            JSONArray attendees = getMeetingAttendees(m);
            for (int i = 0; i < attendees.length(); i++) {
                cal = WmCalendarMgr._uniqueCalIdMap.optJSONObject(attendees.optJSONObject(i).optString("email"));
                if (cal != null)
                    return cal;
            }
        }
        
        return cal;
    }
      
    /**
     * Walks all entries, hidden ones included, whose event id starts with the group and '_'. The
     * first of them also answers the series in the phone calendar.
     */
    public void updateSeries(String event_group, String availability) {
        boolean first = true;
        // Reads the singleton's list, not this instance's. Group "42" matches "42_1" and "42_2"
        // but neither "421_1" nor plain "42".
        for (int i = 0; i < getInstance().count(); i++) {
            JSONObject meeting = getInstance()._meetings.get(i);
            String event_id = meeting.optString("event_id");
            if (event_id.startsWith(event_group + "_")) {
                updateAvailability(meeting, first ? event_group : null, availability);
                first = false;
            }
        }            
    }
    
    public void updateAvailability(JSONObject meeting, String event_id, String availability) {
        try {
            JSONObject me = null, organizer = getMeetingOrganizer(meeting);
            if (!isMe(organizer.optString("email"))) {
                JSONArray attendees = getMeetingAttendees(meeting);
                for (int i = 0; i < attendees.length(); i++) {
                    if (isMe(attendees.optJSONObject(i).optString("email"))) {
                        me = attendees.optJSONObject(i);
                        String status = me.optString("status");
                        me.put("status", availability);
                        break;
                    }
                }
            }
            else {
                String status = organizer.optString("status");
                organizer.put("status", availability);
                me = organizer;
            }
           
            // without my own entry there is no row of mine to answer in the phone calendar
            if (event_id != null && me != null) {
                WmCalendarMgr.getInstance().sendAcceptEvent(_context, me, event_id);
            }
            
            if (!meeting.optString("meeting_uid").isEmpty()) {
                meeting.put("event_type", availability);                  
                WmServerMgr.getInstance().methodSetMeetingEvent(_context, meeting);
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * A soft delete: the object stays in the list and keeps its position, but the lookups,
     * conflict checks and getMeeting(hash) treat it as gone.
     */
    public void hide(JSONObject m) {
        try {
            if (m != null) {
                m.put("removed", true);
            }
        }
        catch (Exception e) {}        
    }
    
    public void hideCurrent() {
        hide(_currentMeeting);
    }
    
    /**
     * Actually drops the first list element equal to m, hidden or not; a meeting that is not in
     * the list leaves it unchanged.
     */
    public void remove(JSONObject m) {
        if (m != null) {
            Timber.d("removeMeeting " + m.optString("meeting_name"));
            _meetings.remove(m);
        }
    }
    
    public void removeCurrent() {
        remove(_currentMeeting);
    }
}
