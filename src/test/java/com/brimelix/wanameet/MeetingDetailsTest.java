/*
 * Exercises a meeting's details panel, week panel and people list against three stores: the
 * backend, the phone calendar provider and the in-memory list WmMeetings. setUp logs in, waits for
 * the save view and fixes tomorrow10 as the test start time. The helpers schedule meetings through
 * the panel's Save and open them by tapping their agenda row or week block. Other helpers read
 * back what reached the phone calendar through CalendarContract queries, and what reached the
 * server through get_user_meetings. Most tests compare the JSONObject held in the UI with the
 * phone calendar rows and the server's record. invitation builds meetings organised by another
 * user, for tests that answer or delete as an invitee.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.brimelix.wanameet.managers.WmCalendarMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;



/** A meeting's details and people: open, edit and save, schedule, delete, invite, availability, answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MeetingDetailsTest {
    /**
     * The logged-in account. It is also the calendar name passed to every addMeeting call, which
     * the details panel shows.
     */
    static final String DANA = "dana@example.com";
    /**
     * Seconds since the epoch: getDayTs of the current second, plus one day and ten hours. For
     * example, a getDayTs of 1000000 gives 1000000 + 86400 + 36000 = 1122400.
     */
    long tomorrow10;

    @Before
    public void setUp() throws Exception {
        WmHost.startApp();
        WmHost.signupAndLogin(DANA, "secret123");
        // Login finishes asynchronously, so the wait makes sure the main screen's save view exists
        // before any test taps it.
        assertTrue(WmHost.waitFor(() -> WmView.getInstance()._saveView != null));
        tomorrow10 = WmUtils.getDayTs(System.currentTimeMillis() / 1000) + 86400 + 10 * 3600;
    }

    @After
    public void tearDown() throws Exception {
        WmHost.stopBackend();
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** Schedules a meeting through the details panel's Save, with the given attendees. */
    JSONObject schedule(String name, long start, String... attendees) throws Exception {
        // addMeeting returns the meeting object the app keeps. The attendees appended here are on
        // that same object, so the Save below sends them, and later lookups by identity find it.
        JSONObject m = WmView.getInstance().addMeeting(name, start, 60, DANA);
        for (String a : attendees)
            m.getJSONArray("attendees").put(new JSONObject().put("email", a).put("name", a).put("status", "pending").put("type", "required"));
        // Opening the panel on the new meeting makes Save act on it. The Save writes the phone
        // event and the server record, and hideData leaves the panel closed for the next helper.
        WmView.getInstance().onSelectMeeting();
        WmView.getInstance()._saveView.performClick();
        WmHost.settle();
        WmView.getInstance().hideData();
        return m;
    }

    /** Taps the meeting's row in the agenda. */
    View openInAgenda(JSONObject meeting) {
        MeAgendaView agenda = MeAgendaView.getInstance();
        agenda.reloadMeetings();
        for (int i = 0; i < agenda.meetingsAdapter.getCount(); i++) {
            // The comparison is by identity, not by equal content, so the row must hold this exact
            // object; a copy made by a reload falls through to the AssertionError.
            if (agenda.meetingsAdapter.getItem(i) == meeting) {
                // The row is built through the adapter rather than found on screen. performClick
                // runs its click handler, and idle drains the work that posts.
                View row = agenda.meetingsAdapter.getView(i, null, agenda.meetingsList);
                row.performClick();
                WmHost.idle();
                return row;
            }
        }
        throw new AssertionError("not in the agenda: " + meeting.optString("meeting_name"));
    }

    /** Taps the meeting's block in the week grid. */
    View openInWeek(JSONObject meeting) {
        WmView.getInstance().selectMode(WmView.WEEK_MODE);
        WmWeekView week = WmWeekView.getInstance();
        // Drawing one day either side of the start puts the block in the grid. Each column is a
        // day group whose children are tagged with their meeting object.
        week.showMeetings(meeting.optLong("timestamp_start") - 86400, meeting.optLong("timestamp_start") + 86400);
        WmHost.idle();
        for (int c = 0; c < week._calendarLayout.getChildCount(); c++) {
            ViewGroup day = (ViewGroup) week._calendarLayout.getChildAt(c);
            for (int i = 0; i < day.getChildCount(); i++) {
                // Tags are compared by identity, as in openInAgenda.
                if (day.getChildAt(i).getTag() == meeting) {
                    day.getChildAt(i).performClick();
                    WmHost.idle();
                    return day.getChildAt(i);
                }
            }
        }
        throw new AssertionError("not in the week grid: " + meeting.optString("meeting_name"));
    }

    /** Opens the meeting from the agenda on its PEOPLE tab. */
    MePeopleView openPeople(JSONObject meeting) {
        openInAgenda(meeting);
        WmView.getInstance().selectTab(WmView.PEOPLE_TAB);
        // The MePeopleView is taken as child 1 of _peopleView. Any other child order makes this
        // cast fail.
        return (MePeopleView) WmView.getInstance()._peopleView.getChildAt(1);
    }

    /** The X in the details panel's header. */
    static View closeButton() {
        // The header is the first child of _dataView, and the X is the header's first child. A
        // change to that layout breaks this path.
        return ((ViewGroup) WmView.getInstance()._dataView.getChildAt(0)).getChildAt(0);
    }

    /**
     * Sends a raw down then up at (1,1), ten milliseconds apart, for views that react to touch
     * events rather than to performClick, then drains the queued work.
     */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        WmHost.idle();
    }

    static void clickDialogButton(int which) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(which).performClick();
        WmHost.idle();
    }

    /** A call to the backend replacement as the logged-in user. */
    static JSONObject post(String method, JSONObject body) throws Exception {
        // The current login token is added to the body, so each call acts as the signed-in
        // account.
        return WmHost.call(method, body.put("token", WmLogin.getInstance().getToken()));
    }

    /** The user's meeting on the server by name or uid (null when it has none such). */
    static JSONObject serverMeeting(String nameOrUid) throws Exception {
        // A from_timestamp of 0 lists all of the user's meetings. The first whose name or uid
        // matches is returned.
        JSONArray list = post("get_user_meetings", new JSONObject().put("from_timestamp", 0)).getJSONArray("data");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).optString("meeting_name").equals(nameOrUid) || list.getJSONObject(i).optString("meeting_uid").equals(nameOrUid))
                return list.getJSONObject(i);
        return null;
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    static long phoneEventId(String title) {
        // Finds the phone calendar event with exactly this title, or returns -1 when there is
        // none. The tests use -1 to prove a delete or a dropped draft.
        try (Cursor c = resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.TITLE + "=?", new String[]{title}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static String phoneEvent(long id, String column) {
        // Reads a single column as a string, so numeric columns such as DTEND come back as decimal
        // text.
        try (Cursor c = resolver().query(CalendarContract.Events.CONTENT_URI, new String[]{column},
                CalendarContract.Events._ID + "=?", new String[]{"" + id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The attendee rows of a phone event: email -> status, type (one line per row). */
    static String phoneAttendees(long eventId) {
        StringBuilder out = new StringBuilder();
        // Rows are sorted by email so the text has a fixed order. Each line holds the email, then
        // the status and type as integers. For example, an accepted, required attendee gives "1
        // 1", and an invited one gives "3 1".
        try (Cursor c = resolver().query(CalendarContract.Attendees.CONTENT_URI, new String[]{CalendarContract.Attendees.ATTENDEE_EMAIL,
                        CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_TYPE},
                CalendarContract.Attendees.EVENT_ID + "=?", new String[]{"" + eventId}, CalendarContract.Attendees.ATTENDEE_EMAIL)) {
            while (c.moveToNext())
                out.append(c.getString(0)).append(' ').append(c.getInt(1)).append(' ').append(c.getInt(2)).append('\n');
        }
        return out.toString();
    }

    static int phoneStatus(long eventId, String email) {
        // The match needs the email followed by a space, so an address that is a prefix of another
        // is not taken for it. It returns -1 when the email has no row.
        for (String line : phoneAttendees(eventId).split("\n"))
            if (line.startsWith(email + " "))
                return Integer.parseInt(line.split(" ")[1]);
        return -1;
    }

    /** A meeting of the phone calendar that someone else organises, as the import would list it. */
    JSONObject invitation(String title, String organizer, String uid, long start, String... attendees) throws Exception {
        // The event must already exist in the phone calendar under this title, since event_id
        // comes from the title lookup. With no such event the id is -1.
        long id = phoneEventId(title);
        // Built in the shape the import gives: an accepted organizer, no recurrence, one hour
        // long, and each attendee pending and required.
        JSONObject m = new JSONObject().put("meeting_name", title).put("event_id", "" + id).put("meeting_uid", uid)
                .put("timestamp_start", start).put("timestamp_end", start + 3600).put("duration_minutes", 60)
                .put("recurrence", new JSONObject().put("use", false))
                .put("organizer", new JSONObject().put("email", organizer).put("name", organizer).put("type", "required").put("status", "accept"));
        JSONArray list = new JSONArray();
        for (String a : attendees)
            list.put(new JSONObject().put("email", a).put("name", a).put("type", "required").put("status", "pending"));
        m.put("attendees", list);
        if (!uid.isEmpty())   // the server knows it, as another user's scheduling would leave it
            post("set_event", new JSONObject(m.toString()).put("event_type", "schedule"));
        WmMeetings.getInstance().importMeeting(m);   // in place of the import's copy of that event
        return m;
    }

    // ---- jobs -----------------------------------------------------------------------------------

    @Test
    public void openingAMeetingFromTheAgendaFillsTheDetailsPanel() throws Exception {
        JSONObject m = schedule("Budget check", tomorrow10, "sam@example.com");
        openInAgenda(m);
        WmView view = WmView.getInstance();
        assertEquals(View.VISIBLE, view._dataView.getVisibility());
        assertEquals("Budget check", view._dataTitle.getText().toString());
        assertEquals("Budget check", view._detailsView._title.getText().toString());
        // A duration of 60 minutes is shown as 1 h.
        assertEquals("1 h", view._detailsView._duration.getText().toString());
        assertEquals(DANA, view._detailsView._calendarName.getText().toString());
        // Opening a meeting is not an edit, so Save stays hidden.
        assertEquals(View.GONE, view._saveView.getVisibility());
        view.selectTab(WmView.PEOPLE_TAB);
        String people = WmHost.screenText(view._peopleView);
        assertTrue(people, people.contains("Organizer") && people.contains("sam"));
    }

    @Test
    public void editAndSaveUpdatesThePhoneCalendarAndTheServer() throws Exception {
        JSONObject m = schedule("Budget check", tomorrow10);
        View row = openInAgenda(m);
        MeDetailsView details = WmView.getInstance()._detailsView;
        // The title switches to its edit field on a touch, not on a click.
        touch(details._title);
        details._etitle.setText("Budget review");
        details._etitle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        details._duration.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);   // 90 min
        WmHost.idle();
        assertEquals(View.VISIBLE, WmView.getInstance()._saveView.getVisibility());
        // The agenda row's title changes before any Save, through its child tagged meetingName.
        assertEquals("Budget review", ((TextView) row.findViewWithTag("meetingName")).getText().toString());

        WmView.getInstance()._saveView.performClick();
        WmHost.settle();
        long id = m.getLong("event_id");
        assertEquals("Budget review", phoneEvent(id, CalendarContract.Events.TITLE));
        // DTEND is in milliseconds: (tomorrow10 + 5400) * 1000, which is the start plus 90
        // minutes, scaled.
        assertEquals("" + (tomorrow10 + 90 * 60) * 1000, phoneEvent(id, CalendarContract.Events.DTEND));
        JSONObject stored = serverMeeting("Budget review");
        assertNotNull(stored);
        assertEquals(90, stored.getInt("duration_minutes"));
        assertEquals(View.GONE, WmView.getInstance()._saveView.getVisibility());
    }

    @Test
    public void tagsOfferTheFrequentValuesAndAreSavedOnTheServer() throws Exception {
        JSONObject m = schedule("Budget check", tomorrow10);
        openInAgenda(m);
        WmView.getInstance()._detailsView._tagsLayout.performClick();
        // settle lets the dialog's server request finish before the new tag is typed.
        WmHost.settle();
        MeWidgets.getInstance()._newTag.setText("finance");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        WmHost.settle();
        assertEquals("finance", serverMeeting("Budget check").getJSONArray("tags").getJSONObject(0).getString("title"));
        assertTrue(WmHost.screenText(WmView.getInstance()._detailsView).contains("finance"));
    }

    @Test
    public void aDeletedTagStaysOffTheDialogAndCancelKeepsIt() throws Exception {
        JSONObject m = schedule("Budget check", tomorrow10);
        // The tag is set directly on the object before opening, so the panel treats it as the
        // meeting's starting state.
        m.put("tags", new JSONArray().put(new JSONObject().put("id", "tag-1").put("title", "finance").put("privacy", "public")));
        openInAgenda(m);
        MeWidgets w = MeWidgets.getInstance();
        WmView.getInstance()._detailsView._tagsLayout.performClick();
        WmHost.settle();
        ViewGroup finance = (ViewGroup) WmHost.findText(w._tagsView, "finance").getParent();
        // The last child of the tag's row is its delete control.
        finance.getChildAt(finance.getChildCount() - 1).performClick();
        // Another tag rebuilds the rows: the deleted one used to come back.
        w._newTag.setText("ops");
        w._newTag.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(WmHost.findText(w._tagsView, "finance"));
        assertNotNull(WmHost.findText(w._tagsView, "ops"));
        // Cancel: the meeting keeps its tag, which the next Save used to remove.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        // Reopening the dialog shows the tag again, which shows that Cancel discarded the
        // deletion.
        WmView.getInstance()._detailsView._tagsLayout.performClick();
        WmHost.settle();
        assertNotNull(WmHost.findText(w._tagsView, "finance"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        WmHost.settle();
        assertEquals("finance", serverMeeting("Budget check").getJSONArray("tags").getJSONObject(0).getString("title"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)   // text has its real width
    public void tagsPastTheRowsEndScrollIntoViewAndATapOnThemOpensTheEditor() throws Exception {
        JSONObject m = schedule("Offsite", tomorrow10);
        openInAgenda(m);
        JSONArray tags = new JSONArray();
        for (String t : new String[]{"finance", "travel", "hiring", "planning", "budget", "quarterly", "review"})
            tags.put(new JSONObject().put("title", t));
        m.put("tags", tags);
        MeDetailsView details = WmView.getInstance()._detailsView;
        details.showMeetingTags();
        WmHost.idle();
        // Scrolling by the list's full width reaches its end, since scrollTo stops at the last
        // position.
        details._tagsScroll.scrollTo(details._tagsList.getWidth(), 0);
        WmHost.idle();
        // the last chip is shown whole, its text not squeezed out
        TextView last = (TextView) details._tagsList.getChildAt(6);
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(last.getGlobalVisibleRect(shown));
        last.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A visible width equal to the measured width means no part of the chip is clipped.
        assertEquals(last.getMeasuredWidth(), shown.width());
        int[] at = new int[2], row = new int[2];
        last.getLocationOnScreen(at);
        details._tagsLayout.getLocationOnScreen(row);
        long t = SystemClock.uptimeMillis();
        // The chip's screen position is made relative to _tagsLayout, then moved 5 px inside the
        // chip. For example, a chip at x 900 in a row starting at x 40 gives 865.
        float x = at[0] - row[0] + 5, y = at[1] - row[1] + 5;
        details._tagsLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        details._tagsLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        WmHost.settle();
        // A tap on a chip that is scrolled into view must still reach the layout and open the tags
        // dialog.
        assertTrue(MeWidgets.getInstance()._tagsDialog.isShowing());
    }

    @Test
    public void cancelPutsTheMeetingBackAsItWasOpened() throws Exception {
        JSONObject m = schedule("Budget check", tomorrow10);
        openInAgenda(m);
        MeDetailsView details = WmView.getInstance()._detailsView;
        touch(details._title);
        details._etitle.setText("Renamed");
        details._etitle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A change made straight on the object, not through the panel, must also be undone on
        // close.
        m.put("color", "#E67C73");
        closeButton().performClick();
        assertEquals("Budget check", m.getString("meeting_name"));
        assertFalse(m.has("color"));
        assertEquals(m, WmMeetings.getInstance().getMeeting(m));
    }

    @Test
    public void schedulingInsertsIntoThePhoneCalendarSendsScheduleAndLinksTheImportedUid() throws Exception {
        JSONObject m = schedule("Kick-off", tomorrow10, "sam@example.com");
        long id = m.getLong("event_id");
        assertEquals("Kick-off", phoneEvent(id, CalendarContract.Events.TITLE));
        // S7: the organizer has one row, not an ORGANIZER and an ATTENDEE row
        assertEquals(DANA + " 1 1\nsam@example.com 3 1\n", phoneAttendees(id));
        JSONObject stored = serverMeeting("Kick-off");
        // The uid the server returns is written back both to m and to the panel's clone.
        assertEquals(stored.getString("meeting_uid"), m.getString("meeting_uid"));
        assertEquals(m.getString("meeting_uid"), WmView.getInstance()._currentMeetingClone.getString("meeting_uid"));

        // the re-import links the server's meeting to the uid the calendar's sync gave the event
        WmCalendarMgr.getInstance().refreshMeetings();
        WmHost.settle();
        // SYNC_DATA1 holds the uid the phone event carries after the refresh, and the server's
        // record now carries the same uid.
        String syncUid = phoneEvent(id, CalendarContract.Events.SYNC_DATA1);
        assertEquals(syncUid, serverMeeting("Kick-off").getString("meeting_uid"));
        // The scheduled object is no longer in the list. The imported object that replaced it is
        // found next by event_id.
        assertFalse(WmMeetings.getInstance()._meetings.contains(m));
        JSONObject imported = WmMeetings.getInstance().getMeeting(new JSONObject().put("event_id", "" + id));
        assertEquals(syncUid, imported.getString("meeting_uid"));
        // so an edit of the re-imported copy reaches the server
        openInAgenda(imported);
        MeDetailsView details = WmView.getInstance()._detailsView;
        touch(details._title);
        details._etitle.setText("Kick-off v2");
        details._etitle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        WmView.getInstance()._saveView.performClick();
        WmHost.settle();
        assertEquals(syncUid, serverMeeting("Kick-off v2").getString("meeting_uid"));
    }

    @Test
    public void cancellingANewMeetingDropsIt() throws Exception {
        // This meeting is never saved, so it has no phone event. Closing must clear it as the
        // current meeting and leave nothing in the calendar.
        WmView.getInstance().addMeeting("Draft", tomorrow10, 30, DANA);
        WmView.getInstance().onSelectMeeting();
        closeButton().performClick();
        assertNull(WmMeetings.currentMeeting());
        assertEquals(-1, phoneEventId("Draft"));
    }

    @Test
    public void organiserDeletesFromTheWeekPanelAndTheServerCancels() throws Exception {
        JSONObject m = schedule("Retro", tomorrow10, "sam@example.com");
        openInWeek(m);
        // Delete reacts to touch and asks for confirmation. Its positive button is pressed next.
        touch(WmWeekView.getInstance()._deleteView);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        WmHost.settle();
        assertEquals(-1, phoneEventId("Retro"));
        assertNull(serverMeeting("Retro"));
        // The object itself is marked removed, so any reference still held sees the deletion.
        assertTrue(m.optBoolean("removed"));
        // the grid is redrawn without its block
        ViewGroup days = WmWeekView.getInstance()._calendarLayout;
        for (int c = 0; c < days.getChildCount(); c++)
            assertNull(days.getChildAt(c).findViewWithTag(m));
    }

    @Test
    public void inviteeDeletesAndTheServerGetsAReject() throws Exception {
        // Another user organises this meeting and the account is only an attendee, so a delete
        // must be sent as reject.
        JSONObject m = invitation("Lunch with Priya", "priya@example.com", "uid-lunch", tomorrow10, DANA);
        assertNotNull(serverMeeting("uid-lunch"));
        WmMeetings.getInstance().deleteMeeting(m);
        WmHost.settle();
        assertEquals(-1, phoneEventId("Lunch with Priya"));
        assertEquals("reject", m.getString("event_type"));
        assertNull(serverMeeting("uid-lunch"));
    }

    @Test
    public void peopleInviteFromContactsRemoveAndModerator() throws Exception {
        JSONObject m = schedule("Planning", tomorrow10, "lee@example.com");
        MePeopleView people = openPeople(m);
        // the phone's contacts, loaded at login, are offered
        android.widget.ListAdapter offered = people.addPersonView.getAdapter();
        java.util.List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < offered.getCount(); i++)
            items.add(offered.getItem(i));
        assertTrue(items.toString(), items.contains("Sam Ortiz sam@example.com") && items.contains("Lee Chen lee@example.com"));
        TextView pick = new TextView(people.getContext());
        pick.setText("Sam Ortiz sam@example.com");
        // The listener is called directly with a TextView holding the picked text, so the dropdown
        // never has to be shown.
        people.addPersonView.getOnItemClickListener().onItemClick(null, pick, 0, 0);
        // remove Lee: the row's Delete
        View lee = people.peopleView.findViewWithTag("lee@example.com");
        ((ViewGroup) lee.findViewById("removeView".hashCode())).getChildAt(0).performClick();
        // One Save carries both the added and the removed attendee to the phone calendar and the
        // server.
        WmView.getInstance()._saveView.performClick();
        WmHost.settle();
        long id = m.getLong("event_id");
        String rows = phoneAttendees(id);
        assertTrue(rows, rows.contains("sam@example.com") && !rows.contains("lee@example.com"));
        JSONObject stored = serverMeeting("Planning");
        assertTrue(stored.toString(), stored.getJSONArray("attendees").toString().contains("sam@example.com"));

        // The view is fetched again, so the touch below goes to the row present after Save.
        people = (MePeopleView) WmView.getInstance()._peopleView.getChildAt(1);
        touch(people.peopleView.findViewWithTag("sam@example.com"));
        // Touching the attendee's row opens its dialog. The moderator box checked here is
        // confirmed with the positive button.
        MeWidgets.getInstance()._isModerator.setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        WmHost.settle();
        assertEquals("sam@example.com", serverMeeting("Planning").getString("moderator_email"));
    }

    @Test
    public void typedAddressesAddADeletedAttendeeAgainAndOneWithoutAName() throws Exception {
        JSONObject m = schedule("Planning", tomorrow10, "lee@example.com");
        MePeopleView people = openPeople(m);
        ((ViewGroup) people.peopleView.findViewWithTag("lee@example.com").findViewById("removeView".hashCode())).getChildAt(0).performClick();
        // Both addresses go through Done: one removed a moment earlier, and one with nothing
        // before the @.
        for (String typed : new String[]{"lee@example.com", "@example.com"}) {
            people.addPersonView.setText(typed);
            people.addPersonView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        // Lee is back, and the address with no name before the @ has its whole row: letter to status
        assertNotNull(people.peopleView.findViewWithTag("lee@example.com"));
        // screenText gives the row's texts one per line: the letter, then name, status and type.
        assertEquals("@\nUnknown\nPending\nRequired\n", WmHost.screenText(people.peopleView.findViewWithTag("@example.com")));
        WmView.getInstance()._saveView.performClick();
        WmHost.settle();
        assertTrue(phoneAttendees(m.getLong("event_id")).contains("lee@example.com"));
    }

    @Test
    public void availabilityMarksThePeopleOfAKnownAndOfANewMeeting() throws Exception {
        schedule("Busy slot", tomorrow10, "sam@example.com");
        // This meeting runs from 10:30 to 11:30. The first attendee is also in the 10:00 to 11:00
        // slot, so it gets Conflict; the second is in no other meeting and gets Available.
        JSONObject m = schedule("Overlap", tomorrow10 + 1800, "sam@example.com", "lee@example.com");
        openInAgenda(m);
        WmView.getInstance().selectTab(WmView.PEOPLE_TAB);
        // Switching to the PEOPLE tab starts the availability request, and settle waits for its
        // answer.
        WmHost.settle();
        assertEquals("Conflict", m.getJSONArray("attendees").getJSONObject(0).getString("availability"));
        assertEquals("Available", m.getJSONArray("attendees").getJSONObject(1).getString("availability"));
        String people = WmHost.screenText(WmView.getInstance()._peopleView);
        assertTrue(people, people.contains("Conflict") && people.contains("Available"));

        // switching clears the marks; a new meeting asks by participants
        WmView.getInstance().hideData();
        WmView.getInstance().clearAvailability();
        assertFalse(m.getJSONArray("attendees").getJSONObject(0).has("availability"));
        // This meeting runs from 10:15 to 10:45. The organizer is in both earlier meetings, and
        // the second attendee of Overlap is busy from 10:30, so both get Conflict.
        JSONObject fresh = WmView.getInstance().addMeeting("Later", tomorrow10 + 900, 30, DANA);
        fresh.getJSONArray("attendees").put(new JSONObject().put("email", "lee@example.com").put("name", "lee").put("type", "required").put("status", "pending"));
        WmView.getInstance().onSelectMeeting();
        WmHost.settle();
        assertEquals("Conflict", fresh.getJSONObject("organizer").getString("availability"));
        assertEquals("Conflict", fresh.getJSONArray("attendees").getJSONObject(0).getString("availability"));
    }

    @Test
    public void answeringAnInvitationUpdatesMyRowTheServerAndTheCounter() throws Exception {
        JSONObject m = invitation("Lunch with Priya", "priya@example.com", "uid-lunch", tomorrow10, DANA);
        // The counter starts at 1 so the answer can be seen bringing it to 0.
        WmView.getInstance().setAgendaCounter(1);
        MePeopleView people = openPeople(m);
        ViewGroup going = (ViewGroup) ((TextView) WmHost.findText(people.peopleView, "Going?")).getParent();
        going.getChildAt(1).performClick();   // yes
        WmHost.settle();
        long id = phoneEventId("Lunch with Priya");
        // The answer reaches the account's phone row as ATTENDEE_STATUS_ACCEPTED, and the panel
        // then closes.
        assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED, phoneStatus(id, DANA));
        assertEquals(View.GONE, WmView.getInstance()._dataView.getVisibility());
        assertEquals(0, WmView.getInstance()._agendaCounter);
        assertEquals("accept", serverMeeting("uid-lunch").getJSONArray("attendees").getJSONObject(0).getString("status"));
        // the next reload draws its row without the red line
        MeAgendaView.getInstance().reloadMeetings();
        assertEquals("", m.optString("meeting_msg"));
    }

    // ---- rules and mended slips -------------------------------------------------------------

    @Test
    public void onChangeMeetingSendsRescheduleForFieldsUpdateForColourAndNothingWithoutAChange() throws Exception {
        JSONObject m = schedule("Sync", tomorrow10, "sam@example.com");
        JSONObject old = new JSONObject(m.toString());
        WmMeetings meetings = WmMeetings.getInstance();
        // event_type is removed so that each call's result shows alone. Against an unchanged old,
        // no type is set.
        m.remove("event_type");
        meetings.onChangeMeeting(m, old);
        assertFalse(m.has("event_type"));
        m.put("color", "#33B679");
        // A change to the colour alone is an update.
        meetings.onChangeMeeting(m, old);
        assertEquals("update", m.getString("event_type"));
        m.put("meeting_location", "Room 9");
        // A change to the location is a reschedule, and it is also written to the phone event's
        // EVENT_LOCATION.
        meetings.onChangeMeeting(m, old);
        assertEquals("reschedule", m.getString("event_type"));
        assertEquals("Room 9", phoneEvent(m.getLong("event_id"), CalendarContract.Events.EVENT_LOCATION));
        // attendee rules: a type change into non_participant removes, a new one adds
        old = new JSONObject(m.toString());
        m.getJSONArray("attendees").getJSONObject(0).put("type", "non_participant");
        m.getJSONArray("attendees").put(new JSONObject().put("email", "lee@example.com").put("name", "lee").put("type", "required").put("status", "pending"));
        meetings.onChangeMeeting(m, old);
        String rows = phoneAttendees(m.getLong("event_id"));
        assertTrue(rows, rows.contains("lee@example.com") && !rows.contains("sam@example.com"));
        // add_attendee is not left on the meeting once the change has been applied.
        assertFalse(m.has("add_attendee"));
        // no meeting_uid: the phone calendar only, no set_event
        JSONObject local = new JSONObject(m.toString()).put("meeting_uid", "");
        local.remove("event_type");
        // local is compared against m, so only the title differs. The phone event is renamed and
        // no event_type is set.
        meetings.onChangeMeeting(local.put("meeting_name", "Local"), m);
        assertFalse(local.has("event_type"));
        assertEquals("Local", phoneEvent(m.getLong("event_id"), CalendarContract.Events.TITLE));
    }

    @Test
    public void allDayFollowsTheBoxButOpeningALongMeetingIsNoEdit() throws Exception {
        JSONObject m = schedule("Offsite", tomorrow10);
        // A duration of 24 hours makes the panel open with all day checked.
        m.put("duration_minutes", 24 * 60).put("timestamp_end", tomorrow10 + 86400);
        // The clone is set to the long meeting itself, so opening it finds nothing changed and
        // Save stays hidden.
        WmView.getInstance()._currentMeetingClone = new JSONObject(m.toString());
        WmView.getInstance().onSelectMeeting();
        assertTrue(WmView.getInstance()._detailsView._allDay.isChecked());
        assertEquals(View.GONE, WmView.getInstance()._saveView.getVisibility());
        WmView.getInstance()._detailsView._allDay.setChecked(false);
        // Unchecking all day brings the duration back to 60 minutes and counts as an edit, so Save
        // shows.
        assertEquals(60, m.getInt("duration_minutes"));
        assertEquals(View.VISIBLE, WmView.getInstance()._saveView.getVisibility());
    }

    @Test
    public void sharedAttendeeIsWrittenToThePhoneCalendar() throws Exception {
        // F8: MeWidgets' "Shared" is non_participant, which the calendar write now knows
        JSONObject m = WmView.getInstance().addMeeting("Review", tomorrow10, 60, DANA);
        m.getJSONArray("attendees").put(new JSONObject().put("email", "sam@example.com").put("name", "sam").put("type", "non_participant").put("status", "pending"));
        // saveCurrent writes to the phone calendar without the panel. A non_participant attendee
        // must be written with TYPE_NONE and status 3.
        assertNotNull(WmMeetings.getInstance().saveCurrent());
        assertTrue(phoneAttendees(m.getLong("event_id")).contains("sam@example.com 3 " + CalendarContract.Attendees.TYPE_NONE));
    }

    @Test
    public void answeringASeriesAnswersItsPhoneEventOnce() throws Exception {
        // S12: the first matching occurrence carries the series id, wherever it sits in the list
        long id = phoneEventId("Weekly team sync");
        // The list is emptied so that only these invitations are in it. The unrelated one is added
        // first, so the series is not at index 0.
        WmMeetings.getInstance()._meetings.clear();
        invitation("Lunch with Priya", "priya@example.com", "", tomorrow10);
        for (int k = 1; k <= 2; k++)
            invitation("Weekly team sync", "priya@example.com", "", tomorrow10 + k * 7 * 86400, DANA).put("event_id", id + "____" + k);
        WmMeetings.getInstance().updateSeries("" + id, "maybe");
        // TENTATIVE shows that maybe was written once, to the series event.
        assertEquals(CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE, phoneStatus(id, DANA));
    }

    @Test
    public void answeringWithoutMyOwnEntryLeavesOthersRowsAlone() throws Exception {
        // S17: I am neither organizer nor attendee: Sam's row must not take my answer
        JSONObject m = invitation("Team offsite", "lee@example.com", "", tomorrow10, "sam@example.com");
        long id = m.getLong("event_id");
        int before = phoneStatus(id, "sam@example.com");
        // decline is sent for a meeting in which the account has no row of its own.
        WmMeetings.getInstance().updateAvailability(m, "" + id, "decline");
        assertEquals(before, phoneStatus(id, "sam@example.com"));
        assertEquals("pending", m.getJSONArray("attendees").getJSONObject(0).getString("status"));
    }

    @Test
    public void weekPanelTitleEditCanBeCancelledAndARenameReachesTheBlock() throws Exception {
        JSONObject m = schedule("Standup", tomorrow10);
        View block = openInWeek(m);
        WmWeekView week = WmWeekView.getInstance();
        touch(week._title);   // S1: no NullPointerException from _cancelEdit
        assertEquals(View.VISIBLE, week._cancelEdit.getVisibility());
        week._etitle.setText("Dropped");
        // Cancel restores the shown title and drops the typed text.
        week._cancelEdit.performClick();
        assertEquals("Standup", week._title.getText().toString());
        touch(week._title);
        week._etitle.setText("Daily standup");
        week._etitle.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // S21: the block carries the tagged title the panel updates
        assertEquals("Daily standup", ((TextView) block.findViewWithTag("meetingName")).getText().toString());
        // A rename is an edit, so Save becomes visible.
        assertEquals(View.VISIBLE, week._saveView.getVisibility());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void tagChipsKeepTheirHeightOnASmallScreen() throws Exception {
        // (int) WmView.scaleY * 70 was 0 px below scale 1
        assertTrue(WmView.scaleY < 1);
        JSONObject m = schedule("Chips", tomorrow10);
        m.put("tags", new JSONArray().put(new JSONObject().put("title", "ops")));
        WmView.getInstance()._detailsView.showMeetingTags();
        View chip = WmView.getInstance()._detailsView._tagsList.getChildAt(0);
        // The height equals (int) (scaleY * 70), which keeps the fraction until the cast. For
        // example, a scale of 0.75 gives 52 px.
        assertEquals((int) (WmView.scaleY * 70), chip.getLayoutParams().height);
        assertTrue(chip.getLayoutParams().height > 0);
    }
}
