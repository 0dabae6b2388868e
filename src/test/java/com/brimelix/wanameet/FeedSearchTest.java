/*
 * Robolectric tests of the feed, search and people views, each starting the app and logging a user
 * in against the backend. Helpers schedule meetings through the server's set_event method and put
 * the server's answer into WmMeetings, let a second user answer on the server, and reload the
 * feed. Touches are played as MotionEvents dispatched to lists and scroll views, with the main
 * looper moved on by 50 ms after each so layout can follow. The second user's token sits in the
 * static _sam, fetched the first time it is needed and cleared in setUp.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimelix.wanameet.http.WmServerMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FeedSearchTest {
    @Before
    public void setUp() throws Exception {
        // _sam is static and outlives a test, so it is cleared here and the first answer of each
        // test fetches the second user again.
        WmHost.startApp();
        WmHost.signupAndLogin("dana@example.com", "secret123");
        _sam = null;
    }

    @After
    public void tearDown() throws Exception {
        WmHost.stopBackend();
    }

    /**
     * Dana schedules a meeting with Sam through the server, tomorrow at 10, and the agenda holds it
     * as the server answered it.
     */
    static JSONObject danaSchedules(String name, int day) throws Exception {
        // Start of today plus day days plus 10 hours, in seconds, e.g. day 1 gives 10:00 tomorrow;
        // the meeting lasts 3600 s.
        long start = WmUtils.getDayTs(System.currentTimeMillis() / 1000) + day * 86400 + 10 * 3600;
        // The uid mixes the name's hash and the day, so "Budget review" on days 1 and 8 gets two
        // different uids.
        JSONObject m = new JSONObject().put("meeting_uid", "uid-" + name.hashCode() + "-" + day).put("meeting_name", name)
                .put("timestamp_start", start).put("timestamp_end", start + 3600).put("event_type", "schedule")
                .put("organizer", new JSONObject().put("email", "dana@example.com").put("name", "Dana"))
                .put("attendees", new JSONArray().put(new JSONObject().put("email", "sam@example.com").put("name", "Sam Ortiz").put("status", "invited")));
        // The server's answer is what gets inserted, so the local meeting has the fields the
        // server adds, such as meeting_hash, used later to answer or update it.
        JSONObject data = WmHost.call("set_event", m.put("token", WmLogin.getInstance().getToken())).getJSONObject("data");
        WmMeetings.getInstance().insertMeeting(data);
        WmView.getInstance().showMeetings();
        WmHost.idle();
        return data;
    }

    /** Sam, another user, answers dana's meeting; dana's feed is then reloaded. */
    static void samAnswers(JSONObject m, String answer) throws Exception {
        // The answer goes to the server first, then the feed is reloaded and settled so the row
        // shows up.
        samAnswersOnServer(m, answer);
        WmServerMgr.getInstance().methodGetFeedEvents(WmView.getInstance().getContext());
        WmHost.settle();
    }

    static void samAnswersOnServer(JSONObject m, String answer) throws Exception {
        if (_sam == null)
            _sam = WmHost.otherUser("sam@example.com");
        // The answer is matched by the meeting's hash, uid and start; event_type carries the
        // answer, e.g. "accept".
        WmHost.call("set_event", new JSONObject().put("token", _sam).put("meeting_hash", m.getString("meeting_hash"))
                .put("meeting_uid", m.optString("meeting_uid")).put("timestamp_start", m.optLong("timestamp_start"))
                .put("event_type", answer).put("calendar_email", "sam@example.com"));
    }

    static String _sam = null;

    /** The feed row that shows this text: [eventInfo [circle, ...], Delete]. */
    static ViewGroup feedRow(String text) {
        // A frame first, so the list's children are laid out; the first LinearLayout child whose
        // text contains the text is returned, or null when none does.
        frame();
        android.widget.ListView list = MeFeedView.getInstance().eventsList;
        for (int i = 0; i < list.getChildCount(); i++)
            if (WmHost.screenText(list.getChildAt(i)).contains(text) && list.getChildAt(i) instanceof android.widget.LinearLayout)
                return (ViewGroup) list.getChildAt(i);
        return null;
    }

    /** Lets the views lay out what changed. */
    static void frame() {
        // Moves the main looper on by 50 ms so posted work and layout run.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    static void touch(View target, int action, float x, float y) {
        // down time 0 and meta state 0; the event is recycled after dispatch and a frame follows
        // each touch.
        android.view.MotionEvent ev = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
        target.dispatchTouchEvent(ev);
        ev.recycle();
        frame();
    }

    static void tap(View list, View row) {
        // The row's middle in list coordinates, since getTop is relative to the list; down and up
        // at the same point make a tap at x 500.
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, android.view.MotionEvent.ACTION_DOWN, 500, y);
        touch(list, android.view.MotionEvent.ACTION_UP, 500, y);
    }

    static void open(JSONObject meeting) throws Exception {
        WmMeetings.setCurrent(WmMeetings.getInstance().getMeeting(meeting));
        WmView.getInstance()._currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
        WmView.getInstance().onSelectMeeting();
        WmHost.settle();
    }

    @Test
    public void feedListsEventsWithPhotosAndCounterF5() throws Exception {
        WmView.getInstance().selectMode(WmView.FEED_MODE);
        samAnswers(danaSchedules("Budget review", 1), "accept");
        // The feed tab shows its count in the label.
        assertTrue(WmHost.screenText(WmView.getInstance()).contains("FEED (1)"));
        ViewGroup row = feedRow("accepted Budget review");
        assertNotNull(row);
        // Sam's contact photo, loaded after the row was first drawn, is in the row's circle (F5)
        assertTrue(((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void theFeedLoadedAtTheStartShowsTheContactsPhoto() throws Exception {
        // The answer is given before the launch, so the feed loaded at start already holds it.
        samAnswersOnServer(danaSchedules("Budget review", 1), "accept");
        WmHost.launch();
        WmHost.settle();
        WmView.getInstance().selectMode(WmView.FEED_MODE);
        ViewGroup row = feedRow("accepted Budget review");
        assertTrue(((ViewGroup) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void swipeRevealsDeleteAndDeletesOnTheServer() throws Exception {
        WmView.getInstance().selectMode(WmView.FEED_MODE);
        samAnswers(danaSchedules("Budget review", 1), "accept");
        ViewGroup row = feedRow("accepted Budget review");
        View list = MeFeedView.getInstance().eventsList;
        float y = row.getTop() + row.getHeight() / 2f;
        // Before the swipe the Delete button lies past the list's right edge.
        assertTrue(row.getChildAt(1).getLeft() >= list.getWidth());
        // A leftward drag from x 900 to 600 in steps, as a finger would move.
        touch(list, android.view.MotionEvent.ACTION_DOWN, 900, y);
        touch(list, android.view.MotionEvent.ACTION_MOVE, 800, y);
        touch(list, android.view.MotionEvent.ACTION_MOVE, 650, y);
        touch(list, android.view.MotionEvent.ACTION_UP, 600, y);
        // The row is looked up again after the swipe, since the list may have rebuilt its
        // children.
        row = feedRow("accepted Budget review");
        View delete = row.getChildAt(1);
        assertTrue(delete.getLeft() < list.getWidth());
        delete.performClick();
        WmHost.settle();
        // The feed is reloaded from the server, so the missing row proves the delete reached it.
        WmServerMgr.getInstance().methodGetFeedEvents(WmView.getInstance().getContext());
        WmHost.settle();
        assertFalse(WmHost.screenText(WmView.getInstance()).contains("accepted Budget review"));
    }

    @Test
    public void tapGoesToTheMeetingWithTheServersTagsAndParticipants() throws Exception {
        JSONObject m = danaSchedules("Budget review", 1);
        // The owner adds a tag on the server with an "update" event; the local copy does not have
        // it yet.
        WmHost.call("set_event", new JSONObject().put("token", WmLogin.getInstance().getToken()).put("meeting_hash", m.getString("meeting_hash"))
                .put("event_type", "update").put("tags", new JSONArray().put(new JSONObject().put("title", "finance"))));
        WmView.getInstance().selectMode(WmView.FEED_MODE);
        samAnswers(m, "accept");
        tap(MeFeedView.getInstance().eventsList, feedRow("accepted Budget review"));
        WmHost.settle();
        assertEquals(View.VISIBLE, MeAgendaView.getInstance().getVisibility());
        assertEquals(View.GONE, MeFeedView.getInstance().getVisibility());
        JSONObject local = WmMeetings.getInstance().getMeeting(m.getString("meeting_hash"));
        android.widget.ListView list = MeAgendaView.getInstance().meetingsList;
        // The agenda's selected item is the local meeting object itself.
        assertSame(local, list.getItemAtPosition(list.getSelectedItemPosition()));
        assertEquals("finance", local.getJSONArray("tags").getJSONObject(0).getString("title"));
        assertTrue(local.getJSONArray("participants").toString().contains("accept"));
    }

    @Test
    public void tapOnAMeetingTheAgendaLacksOpensItFromTheServer() throws Exception {
        String sam = WmHost.otherUser("sam@example.com");
        // The second user schedules a meeting inviting the logged-in user, so the local agenda
        // does not hold it.
        WmHost.call("set_event", new JSONObject().put("token", sam).put("meeting_uid", "kickoff").put("meeting_name", "Kickoff")
                .put("timestamp_start", 1797588000L).put("timestamp_end", 1797591600L).put("event_type", "schedule")
                .put("attendees", new JSONArray().put(new JSONObject().put("email", "dana@example.com"))));
        WmView.getInstance().selectMode(WmView.FEED_MODE);
        WmServerMgr.getInstance().methodGetFeedEvents(WmView.getInstance().getContext());
        WmHost.settle();
        tap(MeFeedView.getInstance().eventsList, feedRow("invited you to Kickoff"));
        WmHost.settle();
        assertEquals(View.VISIBLE, WmView.getInstance()._dataView.getVisibility());
        assertEquals("Kickoff", WmView.getInstance()._dataTitle.getText().toString());
        assertEquals("Kickoff", WmMeetings.currentName());
    }

    @Test
    public void searchShowsResultsTappingOneOpensItAndLeavingHidesThem() throws Exception {
        danaSchedules("Budget review", 1);
        danaSchedules("Design sync", 2);
        WmView.getInstance()._searchView.setText("budget");
        // Typing alone does not search; the IME search action sends the query.
        WmView.getInstance()._searchView.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        WmHost.settle();
        MeSearchView search = MeSearchView.getInstance();
        assertEquals(View.VISIBLE, search.getVisibility());
        String text = WmHost.screenText(search);
        assertTrue(text.contains("Budget review"));
        assertFalse(text.contains("Design sync"));
        // A frame first, so the list has children to click.
        frame();
        android.widget.ListView list = search.meetingsList;
        for (int i = 0; i < list.getChildCount(); i++)
            if (WmHost.screenText(list.getChildAt(i)).contains("Budget review"))
                list.getChildAt(i).performClick();
        WmHost.settle();
        assertEquals(View.VISIBLE, WmView.getInstance()._dataView.getVisibility());
        assertEquals("Budget review", WmView.getInstance()._dataTitle.getText().toString());
        // Searching with empty text leaves the results.
        WmView.getInstance()._searchView.setText("");
        WmView.getInstance()._searchView.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        WmHost.idle();
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void theOpenMeetingsTitleListsSimilarMeetings() throws Exception {
        JSONObject m = danaSchedules("Budget review", 1);
        // A second "Budget review" on day 8 has its own uid, so the server keeps it apart.
        danaSchedules("Budget review", 8);
        danaSchedules("Design sync", 2);
        open(m);
        WmView.getInstance()._dataTitle.performClick();
        WmHost.settle();
        assertEquals(View.VISIBLE, MeSearchView.getInstance().getVisibility());
        // The server finds the other "Budget review" and "Design sync", with the same people
        String found = WmMeetings.getInstance().getSearchResults().toString();
        // The results leave out the open meeting's own hash and hold the two others.
        assertTrue(found.contains("Design sync") && !found.contains(m.getString("meeting_hash")));
        assertEquals(2, WmMeetings.getInstance().getSearchResults().length());
    }

    @Test
    public void thePeopleTitleOpensTheStatsPage() throws Exception {
        open(danaSchedules("Budget review", 1));
        WmView.getInstance().selectTab(WmView.PEOPLE_TAB);
        WmView.getInstance()._peopleTitle.performClick();
        WmHost.settle();
        // The stats page opens as an ACTION_VIEW intent; its URL is fetched and the whole body
        // read, since the "\\A" delimiter makes the first token the entire stream.
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, intent.getAction());
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(intent.getDataString()).openStream(), "UTF-8")) {
            assertTrue(in.useDelimiter("\\A").next().contains("sam@example.com"));
        }
    }

    @Test
    public void peopleSwipeRevealsDeleteAndASmallMoveStillTapsF7() throws Exception {
        open(danaSchedules("Budget review", 1));
        WmView.getInstance().selectTab(WmView.PEOPLE_TAB);
        WmHost.settle();
        ViewGroup people = WmView.getInstance()._peopleView;
        frame();
        View row = findRow(people, "Sam Ortiz");
        assertNotNull(row);
        View scroll = (View) people.getParent();
        // The row's vertical middle in the scroll view's own coordinates, from the gap between
        // their window positions plus half the row height.
        int[] at = new int[2], base = new int[2];
        row.getLocationInWindow(at);
        scroll.getLocationInWindow(base);
        float y = at[1] - base[1] + row.getHeight() / 2f;
        // A 200 px drag left across the row reveals its Delete.
        touch(scroll, android.view.MotionEvent.ACTION_DOWN, 800, y);
        touch(scroll, android.view.MotionEvent.ACTION_MOVE, 700, y);
        touch(scroll, android.view.MotionEvent.ACTION_MOVE, 600, y);
        touch(scroll, android.view.MotionEvent.ACTION_UP, 600, y);
        assertTrue(WmHost.screenText(row).contains("Delete"));
        // A move of only 3 px across and 2 px down still counts as a tap, so a dialog opens.
        touch(scroll, android.view.MotionEvent.ACTION_DOWN, 300, y);
        touch(scroll, android.view.MotionEvent.ACTION_MOVE, 303, y + 2);
        touch(scroll, android.view.MotionEvent.ACTION_UP, 303, y + 2);
        assertNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    /** The view under group that shows this text and takes touches itself: a people row. */
    static View findRow(ViewGroup group, String text) {
        // Depth-first: a child whose text contains the text is returned if it has its own touch
        // listener, or else searched through when it is a group; null when nothing matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (!WmHost.screenText(v).contains(text))
                continue;
            if (org.robolectric.Shadows.shadowOf(v).getOnTouchListener() != null)
                return v;
            if (v instanceof ViewGroup && findRow((ViewGroup) v, text) != null)
                return findRow((ViewGroup) v, text);
        }
        return null;
    }
}
