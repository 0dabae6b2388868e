/*
 * Robolectric tests that run the app against a backend started for each test, with a phone profile
 * and permissions set up first, and check how meetings from the phone calendar reach WmMeetings,
 * the server and the agenda, week grid and day pager. Each test logs in through the login helper,
 * which launches the app and waits for the main view, then reads or edits calendar rows through
 * the content resolver. Tests that edit the calendar then call refresh(), or hand over a change
 * broadcast, so the app imports again before the assertions run. Expected times are built from
 * day(d), counted from the start of the current locale week, and the server is asked for the four
 * weeks from day -7 to day 21.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimelix.wanameet.managers.WmCalendarMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;


/** Meetings from the phone calendar: import and sync, agenda, week grid, day pager, picking one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CalendarJobsTest {
    /**
     * One day in seconds (86400), used to move by whole weeks, e.g. 7 * DAY = 604800.
     */
    static final long DAY = 24 * 3600;
    /**
     * Content resolver of the Robolectric application, set in setUp and used to find, edit, insert
     * and delete calendar rows.
     */
    ContentResolver cr;

    /**
     * Order matters: the backend is started and the phone profile and permissions are in place
     * before the resolver is taken and any test launches the app.
     */
    @Before
    public void setUp() throws Exception {
        WmHost.startBackend();
        WmHost.installPhone(true);
        WmHost.grantPermissions();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Runs after every test, also a failing one, so the backend started in setUp is stopped each
     * time.
     */
    @After
    public void tearDown() throws Exception {
        WmHost.stopBackend();
    }

    /**
     * Launches, signs up and logs in, then waits for the main view; if that wait gives up, the
     * same credentials are typed into the login form once more and the wait is repeated before
     * settling.
     */
    private void login() throws Exception {
        WmHost.launch();
        WmHost.signupAndLogin("dana@example.com", "secret123");
        if (!WmHost.waitFor(() -> WmView.getInstance()._mainView != null)) {
            // the first request of a run can outlast settle's quiet time: log in once more
            WmLogin.getInstance().emailView.setText("dana@example.com");
            WmLogin.getInstance().passwordView.setText("secret123");
            WmLogin.getInstance().loginBtn.performClick();
            WmHost.waitFor(() -> WmView.getInstance()._mainView != null);
        }
        WmHost.settle();
    }

    /** Start of the seed's week (day 0), in seconds. */
    private static long weekStart() {
        // Today moved back to the locale's first day of the week (previousOrSame keeps today when
        // it already is that day), at local midnight, in epoch seconds.
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()))
                .atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /**
     * Same week start plus d calendar days; plusDays runs before atStartOfDay, so each result is a
     * local midnight even across a clock change, e.g. day(-7) is last week's start and day(8) the
     * second day of next week.
     */
    private static long day(int d) {
        return LocalDate.now().with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()))
                .plusDays(d).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Visible meetings of WmMeetings with that name. */
    private static List<JSONObject> meetings(String name) {
        // Keeps the JSONObjects held by WmMeetings themselves, not copies, so tests can compare
        // them with assertSame; entries with a "removed" key are left out.
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : WmMeetings.getInstance()._meetings)
            if (!m.has("removed") && m.optString("meeting_name").equals(name))
                out.add(m);
        return out;
    }

    private long eventId(String title) {
        // Takes the first row with that exact title; a test must only pass titles that exist,
        // since getLong on a cursor with no row fails.
        try (Cursor c = cr.query(Events.CONTENT_URI, new String[]{Events._ID}, Events.TITLE + " = ?", new String[]{title}, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    private void updateEvent(String title, ContentValues values) {
        // Only the columns put in values are changed on the row found by eventId.
        cr.update(ContentUris.withAppendedId(Events.CONTENT_URI, eventId(title)), values, null, null);
    }

    /** Calls the backend as the logged-in user and returns the reply's data. */
    private static JSONArray serverCall(String method, JSONObject body) throws Exception {
        // The token is put into the caller's body before the call, and the reply's "data" array is
        // returned, null when the reply has none.
        return WmHost.call(method, body.put("token", WmLogin.getInstance().getToken())).optJSONArray("data");
    }

    /** The server's meetings of the seed's two weeks: name and start. */
    private static List<String> serverMeetings() throws Exception {
        // The window runs from day(-7) to day(21), and each entry reads "name@start", e.g. "Design
        // review@" + (day(2) + 50400).
        JSONObject body = new JSONObject();
        body.put("from_timestamp", day(-7));
        body.put("till_timestamp", day(21));
        body.put("extra_fields", new JSONArray().put("meeting_name"));
        JSONArray data = serverCall("get_meetings_extras", body);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++)
            out.add(data.getJSONObject(i).optString("meeting_name") + "@" + data.getJSONObject(i).optLong("timestamp_start"));
        return out;
    }

    private void refresh() throws Exception {
        WmCalendarMgr.getInstance().refreshMeetings();
        WmHost.settle();
    }

    /** Views under root whose text is exactly that. */
    private static List<View> findText(View root, String text) {
        // Depth-first search that includes root itself and needs the whole text to match, so
        // "Booth" does not match "Booth 2".
        List<View> out = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(findText(((ViewGroup) root).getChildAt(i), text));
        return out;
    }

    private static void selectMode(int mode) {
        // Idling the looper after the switch lets the chosen view draw before the test reads it.
        WmView.getInstance().selectMode(mode);
        WmHost.idle();
    }

    /** Blocks titled name in the week grid's column of that day. */
    private static int weekBlocks(long daySec, String name) {
        WmWeekView week = WmWeekView.getInstance();
        // The column is found by the tag the grid gives each day; -1 means the day has no column,
        // which keeps it apart from a column with no block (0).
        View column = week._calendarLayout.findViewWithTag(week.getDayTag(daySec));
        return column == null ? -1 : findText(column, name).size();
    }

    // ---- jobs ---------------------------------------------------------------------------------

    @Test
    public void loginImportsThePhoneMeetingsAndUploadsThem() throws Exception {
        login();
        JSONObject review = meetings("Design review").get(0);
        assertEquals("b2d1e3f5-design-review", review.getString("meeting_uid"));
        // 14 * 3600 = 50400 s, so the meeting starts at 14:00 local time on day 2.
        assertEquals(day(2) + 14 * 3600, review.getLong("timestamp_start"));
        assertEquals(60, review.getInt("duration_minutes"));
        assertEquals("Studio", review.getString("meeting_location"));
        assertEquals("dana@example.com", review.getString("calendar_id"));
        assertEquals("dana@example.com", review.getJSONObject("organizer").getString("email"));
        assertEquals(2, review.getJSONArray("attendees").length());
        // uidToEventMap ties the meeting uid to the calendar event id stored on the meeting.
        assertEquals(review.getString("event_id"), WmShared.getInstance().getDict("uidToEventMap").getString("b2d1e3f5-design-review"));
        // each occurrence of the weekly series in the two weeks is its own meeting, on the server too
        assertEquals(2, meetings("Weekly team sync").size());
        List<String> server = serverMeetings();
        assertTrue(server.toString(), server.contains("Design review@" + (day(2) + 14 * 3600)));
        // 9 * 3600 + 1800 = 34200 s, the 09:30 start of the series on days 1 and 8.
        assertTrue(server.contains("Weekly team sync@" + (day(1) + 9 * 3600 + 1800)));
        assertTrue(server.contains("Weekly team sync@" + (day(8) + 9 * 3600 + 1800)));
        assertEquals(6, server.size());
        // the extras are asked after the upload, so the meetings come back with hashes and counts
        review = meetings("Design review").get(0);
        assertFalse(review.optString("meeting_hash").isEmpty());
        assertEquals(0, review.getInt("notes_total"));
        List<JSONObject> sync = meetings("Weekly team sync");
        // Two occurrences of one series get different hashes, so the server keeps them apart.
        assertFalse(sync.get(0).optString("meeting_hash").equals(sync.get(1).optString("meeting_hash")));
    }

    @Test
    public void aCalendarChangeBroadcastReimports() throws Exception {
        login();
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, "Design critique");
        updateEvent("Design review", v);
        // The provider-changed action with the calendar content uri.
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED, CalendarContract.CONTENT_URI);
        // Robolectric registers the manifest receiver without its <data> filter, so it would drop
        // this broadcast: it is handed to the receiver the manifest names
        new CatchChangesReceiver().onReceive(RuntimeEnvironment.getApplication(), changed);
        WmHost.settle();
        assertEquals(1, meetings("Design critique").size());
        // Only the title changed, so the renamed meeting keeps its start on the server.
        assertTrue(serverMeetings().contains("Design critique@" + (day(2) + 14 * 3600)));
    }

    @Test
    public void theAgendaShowsTheMeetingsAndCountsTheUnanswered() throws Exception {
        login();
        MeAgendaView agenda = MeAgendaView.getInstance();
        // the list opens at today: what lies above or below it is read after scrolling there
        agenda.meetingsList.setSelection(0);
        WmHost.idle();
        String text = WmHost.screenText(agenda);
        // Scrolling to the last row brings the later meetings on screen; the text of both ends is
        // joined before checking.
        agenda.meetingsList.setSelection(agenda.meetingsAdapter.getCount() - 1);
        WmHost.idle();
        text += WmHost.screenText(agenda);
        for (String name : new String[]{"Weekly team sync", "Design review", "Lunch with Priya", "Quarterly planning", "Team offsite"})
            assertTrue(name + " in\n" + text, text.contains(name));
        // Dana has not answered the lunch invitation
        assertTrue(text.contains("Waiting for your answer"));
        assertEquals(1, MeAgendaView.getInstance().getMessageCounter());
        // The counter is shown in the agenda tab's label as "AGENDA (n)".
        assertEquals("AGENDA (1)", WmView.getInstance()._modeTabs[WmView.AGENDA_MODE].getText().toString());
        // a past invitation can no longer be answered: it is not counted
        ContentValues v = new ContentValues();
        long today = WmUtils.getDayTs(System.currentTimeMillis() / 1000);
        // Calendar times are in milliseconds, so the day value in seconds is multiplied by 1000
        // and the event lasts 3600 s.
        v.put(Events.DTSTART, today * 1000);
        v.put(Events.DTEND, (today + 3600) * 1000);
        updateEvent("Lunch with Priya", v);
        refresh();
        assertFalse(WmHost.screenText(agenda).contains("Waiting for your answer"));
        // With nothing left to answer, the label drops the count.
        assertEquals("AGENDA", WmView.getInstance()._modeTabs[WmView.AGENDA_MODE].getText().toString());
    }

    @Test
    public void theWeekGridShowsTheMeetingsOnceEachAfterRedraws() throws Exception {
        login();
        selectMode(WmView.WEEK_MODE);
        assertTrue(WmView.getInstance().isCalMode());
        assertEquals(View.VISIBLE, WmWeekView.getInstance().getVisibility());
        assertEquals(1, weekBlocks(day(2), "Design review"));
        assertEquals(1, weekBlocks(day(8), "Weekly team sync"));
        WmWeekView week = WmWeekView.getInstance();
        // All-day cells carry the same day tags as the columns; day(11) falls in the second week.
        View offsiteCell = week.allDayLayout.findViewWithTag(week.getDayTag(day(11)));
        assertEquals(1, findText(offsiteCell, "Team offsite").size());
        // S2: a redraw replaces the blocks instead of stacking new ones on the old
        selectMode(WmView.AGENDA_MODE);
        selectMode(WmView.WEEK_MODE);
        assertEquals(1, weekBlocks(day(2), "Design review"));
        assertEquals(1, findText(offsiteCell, "Team offsite").size());
    }

    @Test
    public void pagingWeeksImportsTheirMeetingsAndKeepsTheAllDayRowAligned() throws Exception {
        login();
        selectMode(WmView.WEEK_MODE);
        WmWeekView week = WmWeekView.getInstance();
        // The progress bar is shown first so the test can see that loading the new week clears it.
        week.showProgressBar();
        week.addWeekAfter();
        WmHost.settle();
        // day(15) lies in the week just added after the grid.
        assertEquals(1, weekBlocks(day(15), "Weekly team sync"));
        assertNull(week._progressBar);
        week.addWeekBefore();
        WmHost.settle();
        // day(-6) lies in the week added before the grid.
        assertEquals(1, weekBlocks(day(-6), "Weekly team sync"));
        // S4: the all-day cells pair with the columns index for index
        assertEquals(week._calendarLayout.getChildCount(), week.allDayLayout.getChildCount());
        // Pairing is checked by tag, so an all-day cell under the wrong column fails even when the
        // counts agree.
        for (int i = 0; i < week._calendarLayout.getChildCount(); i++)
            assertEquals(week._calendarLayout.getChildAt(i).getTag(), week.allDayLayout.getChildAt(i).getTag());
    }

    @Test
    public void aMeetingOnADayWithoutAColumnDoesNotStopTheGrid() throws Exception {
        login();
        selectMode(WmView.WEEK_MODE);
        WmWeekView week = WmWeekView.getInstance();
        week.showProgressBar();
        // S3: the window starts a week before the grid; its first meeting (day -6) has no column
        WmCalendarMgr.getInstance().importUserMeetings((weekStart() - 7 * DAY) * 1000, (weekStart() + 14 * DAY) * 1000);
        WmHost.settle();
        assertEquals(1, weekBlocks(day(2), "Design review"));
        // The grid still finishes its work and drops the progress bar after skipping the meeting
        // with no column.
        assertNull(week._progressBar);
    }

    @Test
    public void theDayPagerShowsTodaysMeetingsAndPickingOneOpensIt() throws Exception {
        // Today's start plus 15 hours, in milliseconds.
        long start = (WmUtils.getDayTs(System.currentTimeMillis() / 1000) + 15 * 3600) * 1000;
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, 1);
        v.put(Events.TITLE, "Standup today");
        v.put(Events.EVENT_LOCATION, "Booth");
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, start + 3600 * 1000);
        v.put(Events.ORGANIZER, "dana@example.com");
        v.put(Events.SYNC_DATA1, "f6b5c7d9-standup");
        // parseId reads the new event's id from the returned uri, which the attendee row needs.
        long id = ContentUris.parseId(cr.insert(Events.CONTENT_URI, v));
        ContentValues a = new ContentValues();
        a.put(Attendees.EVENT_ID, id);
        a.put(Attendees.ATTENDEE_EMAIL, "sam@example.com");
        a.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
        cr.insert(Attendees.CONTENT_URI, a);
        // The event is inserted before logging in, so the first import already holds it.
        login();
        selectMode(WmView.DAY_MODE);
        MeDayView dayView = WmView.getInstance()._dayView;
        // The day pager is expected on its first page.
        assertEquals(0, dayView.getCurrentItem());
        List<View> names = findText(dayView, "Standup today");
        assertEquals(1, names.size());
        // S13: a named meeting's row has its location, and can be picked
        View row = (View) names.get(0).getParent();
        assertEquals(1, findText(row, "Booth").size());
        assertTrue(row.performClick());
        assertEquals("Standup today", WmMeetings.currentName());
        assertEquals("Standup today", WmView.getInstance()._currentMeetingClone.getString("meeting_name"));
        // The view kept as the current meeting is the very row clicked.
        assertSame(row, WmView.getInstance()._currentMeetingView);
        assertEquals(View.VISIBLE, WmView.getInstance()._dataView.getVisibility());
        // 4: a rotation keeps the screen; a restore after the process ended brings the pages back
        Configuration land = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        WmHost.controller.configurationChange(land);
        selectMode(WmView.DAY_MODE);
        assertEquals(1, findText(WmView.getInstance()._dayView, "Standup today").size());
        Bundle saved = new Bundle();
        // The state is saved and the activity torn down; singletons are reset so the new activity
        // can only build its pages from the saved bundle.
        WmHost.controller.saveInstanceState(saved).pause().stop().destroy();
        WmHost.resetSingletons();
        WmHost.controller = Robolectric.buildActivity(WmActivity.class).setup(saved);
        assertTrue(WmHost.waitFor(() -> WmView.getInstance()._mainView != null));
        WmHost.settle();
        selectMode(WmView.DAY_MODE);
        assertEquals(1, findText(WmView.getInstance()._dayView, "Standup today").size());
        for (android.support.v4.app.Fragment page : WmHost.controller.get().getSupportFragmentManager().getFragments())
            assertTrue(page == null || page.getView() != null);
    }

    @Test
    public void pickingAnAgendaRowOpensTheMeeting() throws Exception {
        login();
        View name = findText(MeAgendaView.getInstance(), "Quarterly planning").get(0);
        View row = name;
        // Walks up from the text to the first ancestor that has a click listener, the row itself.
        while (!row.hasOnClickListeners())
            row = (View) row.getParent();
        row.performClick();
        // The current meeting must be the very object held in WmMeetings.
        assertSame(meetings("Quarterly planning").get(0), WmMeetings.currentMeeting());
        assertEquals(View.VISIBLE, WmView.getInstance()._dataView.getVisibility());
        assertEquals("Quarterly planning", WmView.getInstance()._dataTitle.getText().toString());
    }

    // ---- import and sync rules ----------------------------------------------------------------

    @Test
    public void onlyChangedMeetingsAreUploadedAgain() throws Exception {
        login();
        int before = WmHost.server.requestCount();
        refresh();
        // unchanged: only the extras are asked for
        assertEquals(1, WmHost.server.requestCount() - before);
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, "Design review v2");
        updateEvent("Design review", v);
        before = WmHost.server.requestCount();
        refresh();
        assertEquals(2, WmHost.server.requestCount() - before);
        assertTrue(serverMeetings().contains("Design review v2@" + (day(2) + 14 * 3600)));
        assertEquals(1, meetings("Design review v2").size());
        assertEquals(0, meetings("Design review").size());
    }

    @Test
    public void aMeetingDeletedOnThePhoneLeavesTheServerAndIsNotUploadedAgain() throws Exception {
        login();
        // The event row is deleted directly through the resolver.
        cr.delete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId("Design review")), null, null);
        refresh();
        assertFalse(serverMeetings().contains("Design review@" + (day(2) + 14 * 3600)));
        // the records were saved: a refresh with nothing changed only asks for the extras
        int before = WmHost.server.requestCount();
        refresh();
        assertEquals(1, WmHost.server.requestCount() - before);
    }

    @Test
    public void occurrencesKeepTheSeriesColourAndAvailability() throws Exception {
        ContentValues v = new ContentValues();
        // Availability is changed before login, so the first import already sees it.
        v.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        updateEvent("Weekly team sync", v);
        login();
        // S15: each occurrence carries the series' colour (the calendar's) and "free"
        for (JSONObject m : meetings("Weekly team sync")) {
            assertEquals("#3f51b5", m.getString("color"));
            assertEquals("free", m.getString("availability"));
            assertTrue(m.getJSONObject("recurrence").getBoolean("use"));
        }
    }

    @Test
    public void movingASeriesReplacesEachOfItsOccurrences() throws Exception {
        login();
        ContentValues v = new ContentValues();
        // Moves the series start to day -5 at 09:30; repeating weekly, it falls on day 2 (-5 + 7)
        // and day 9 (2 + 7).
        v.put(Events.DTSTART, (day(-5) + 9 * 3600 + 1800) * 1000);
        updateEvent("Weekly team sync", v);
        refresh();
        // S16: the old occurrences (days 1 and 8) all go, the moved ones (2 and 9) come
        List<Long> starts = new ArrayList<>();
        for (JSONObject m : meetings("Weekly team sync"))
            starts.add(m.getLong("timestamp_start"));
        // List.of compares in order, so WmMeetings must hold the day-2 occurrence before the day-9
        // one.
        assertEquals(List.of(day(2) + 9 * 3600 + 1800, day(9) + 9 * 3600 + 1800), starts);
    }
}
