/*
 * Robolectric tests that drive the app's action-items panel end to end against a local test
 * backend. Each test starts the app, signs in, puts a one-hour meeting and a three-item note on
 * the server through the app's own server calls, then clicks views and checks the panel's rows,
 * the item and list editors, the decision graph and the requests the server received. The helpers
 * read the app's singletons (WmView, MeAIView, WmNote, AIGraph) and WmHost.server, so state
 * carries from one step to the next. Any step that sends a request goes through call, which waits
 * for the reply to be handled before the next assertion.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridadex.AIGraph;
import com.brimelix.wanameet.http.WmServerMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The qualifiers fix the screen at 360 x 640 dp at xxhdpi, three pixels per dp, so it is 1080 px
 * wide; swipe's pixel arithmetic and the 1080 in the scroll test rely on this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ActionItemsTest {
    /**
     * Seconds now, cut down to the whole hour and moved two days ahead. For example, 7,250 s gives
     * 7250 / 3600 = 2, then 2 * 3600 = 7,200, plus 172,800 = 180,000: the seeded meeting always
     * starts on an hour boundary in the future.
     */
    static final long START = System.currentTimeMillis() / 1000 / 3600 * 3600 + 2 * 86400;
    /**
     * The activity returned by startApp; the back-button test presses back on it and builds its
     * graph with it.
     */
    WmActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = WmHost.startApp();
        WmLogin screen = WmLogin.getInstance();
        // The form is switched to signing in first, and the credentials are submitted once before
        // the real login below.
        screen.signinView.performClick();
        screen.emailView.setText("dana@example.com");
        screen.passwordView.setText("secret123");
        screen.loginBtn.performClick();
        // Blocks until the button reads "Login" again, so the second submit is made from that
        // state.
        WmHost.waitFor(() -> screen.loginBtn.getText().toString().equals("Login"));
        screen.emailView.setText("dana@example.com");
        screen.passwordView.setText("secret123");
        screen.loginBtn.performClick();
        // Seeding only starts once the main view exists and pending work has settled, so the
        // server manager is ready for the calls below.
        WmHost.waitFor(() -> WmView.getInstance()._mainView != null);
        WmHost.settle();
        // A meeting of Dana's on the server, with a list of three items on it.
        call(() -> WmServerMgr.getInstance().methodSetMeetingEvent(RuntimeEnvironment.getApplication(), meetingJson("uid-budget", "Budget review", START)));
        // Note l1 has an empty value, so its note_tag is ""; its items a1, a2 and a3 are the
        // descriptions the tests below look up by text.
        seedNote("uid-budget", START, "l1", "Follow-ups", "", item("a1", "Send the mockups"), item("a2", "Book the room"),
                item("a3", "Call the printer"));
    }

    @After
    public void tearDown() throws Exception {
        // Stops the backend that was started with the app, after every test.
        WmHost.stopBackend();
    }

    // ---- the app's own server calls, to put data on the server ---------------------------------

    static JSONObject meetingJson(String uid, String name, long start) throws Exception {
        // The end is always start + 3600, one hour later; the organizer and one attendee make up
        // the meeting's people, and meeting_name is what rows() shows after "M:".
        return new JSONObject().put("meeting_uid", uid).put("meeting_name", name).put("timestamp_start", start)
                .put("timestamp_end", start + 3600).put("event_type", "schedule")
                .put("organizer", new JSONObject().put("email", "dana@example.com").put("name", "Dana"))
                .put("attendees", new JSONArray().put(new JSONObject().put("email", "sam@example.com").put("name", "Sam")));
    }

    /**
     * Only id and description are set; tests chain further put calls for type, priority, status,
     * due time, assignee, parent and decision.
     */
    static JSONObject item(String id, String description) throws Exception {
        return new JSONObject().put("item_id", id).put("description", description);
    }

    /**
     * note_tag is "summary" only when the value is non-empty; seedDecisions relies on this to make
     * a note whose lines are decisions.
     */
    static void seedNote(String uid, long start, String noteId, String title, String value, JSONObject... items) throws Exception {
        JSONArray list = new JSONArray();
        // Items keep the order they are passed in, which is the order rows() later shows them.
        for (JSONObject it : items)
            list.put(it);
        JSONObject note = new JSONObject().put("meeting_uid", uid).put("timestamp_start", start).put("note_id", noteId)
                .put("note_title", title).put("note_value", value).put("note_tag", value.isEmpty() ? "" : "summary")
                .put("action_items", list);
        // Sent through call, so this returns only after the server has answered and the reply has
        // been handled.
        call(() -> WmServerMgr.getInstance().methodSetNote(note, RuntimeEnvironment.getApplication()));
    }

    /**
     * Like Runnable, but run may throw checked exceptions, so lambdas that build JSON or call the
     * server manager fit.
     */
    interface Step {
        void run() throws Exception;
    }

    /** Runs a step that sends one request and waits for the server's answer to be handled. */
    static void call(Step step) throws Exception {
        // The count before the step is the baseline; the wait below ends only once at least one
        // more request has been received.
        int before = WmHost.server.received().size();
        step.run();
        WmHost.waitFor(() -> WmHost.server.received().size() > before);
        // settle lets the reply's handling finish before the caller checks anything.
        WmHost.settle();
    }

    /** The server's items, as the panel gets them: "description|parent_id|decision_id|status" by description. */
    static JSONObject serverItems() throws Exception {
        // Opening the panel first means the adapter is filled from a fresh server load.
        openPanel();
        JSONObject out = new JSONObject();
        ArrayAdapter<JSONObject> a = MeAIView.getInstance().getAIAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            JSONObject o = a.getItem(i);
            // Meeting rows carry meeting_name and note rows note_title; every other entry is an
            // item, keyed by its description, so of two items with the same description only the
            // later one is kept, as put replaces.
            if (!o.has("meeting_name") && !o.has("note_title"))
                out.put(o.optString("description"), o);
        }
        return out;
    }

    static void openPanel() throws Exception {
        // The tab click is wrapped in call because it sends the panel's load request; the list is
        // read only after the progress bar is no longer visible.
        call(() -> WmView.getInstance()._modeTabs[WmView.AI_MODE].performClick());
        WmHost.waitFor(() -> MeAIView.getInstance().progressBar.getVisibility() != View.VISIBLE);
    }

    /** The panel's rows: "M:meeting", "N:note title", "I:item". */
    static String rows() {
        StringBuilder out = new StringBuilder();
        ArrayAdapter<JSONObject> a = MeAIView.getInstance().getAIAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            JSONObject o = a.getItem(i);
            // meeting_name is tested before note_title, so an entry with both counts as a meeting.
            // With setUp's data this gives "M:Budget review\nN:Follow-ups\nI:Send the
            // mockups\nI:Book the room\nI:Call the printer\n"; an empty adapter gives "".
            out.append(o.has("meeting_name") ? "M:" + o.optString("meeting_name")
                    : o.has("note_title") ? "N:" + o.optString("note_title") : "I:" + o.optString("description")).append('\n');
        }
        return out.toString();
    }

    /** The panel's row view for the item or note with this text. */
    static View row(String text) {
        ArrayAdapter<JSONObject> a = MeAIView.getInstance().getAIAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            JSONObject o = a.getItem(i);
            // The first entry whose description or note title equals the text wins; with no match
            // the method returns null and the caller's next call fails.
            if (o.optString("description").equals(text) || o.optString("note_title").equals(text))
                return a.getView(i, null, MeAIView.getInstance().meetingsList);
        }
        return null;
    }

    /**
     * Depth-first: the root is tested before its children, children in index order, and the first
     * match is returned, or null if none.
     */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), test);
                if (v != null)
                    return v;
            }
        return null;
    }

    static View withText(View root, String text) {
        // Only exact, whole-text matches count; EditText is a TextView, so editor fields are found
        // by their current text.
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The row's item box: the view whose click opens the editor. */
    static View itemBox(View row) {
        // Assumes the row view is a ViewGroup whose first child is the item box.
        return ((ViewGroup) row).getChildAt(0);
    }

    /** The ✓ of the item editor. */
    static View editorSave() {
        // A clickable view whose parent has the id "editHeader".hashCode() and whose layout rule
        // aligns it to the parent's right. As && short-circuits, the RelativeLayout.LayoutParams
        // cast is only reached for children of that header.
        return find(WmNote.editView, v -> v.hasOnClickListeners() && v.getParent() instanceof View
                && ((View) v.getParent()).getId() == "editHeader".hashCode()
                && ((android.widget.RelativeLayout.LayoutParams) v.getLayoutParams()).getRules()[android.widget.RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
    }

    static ViewGroup layers(AIGraph graph) {
        // The view with id "aiGraph".hashCode(); the tests treat its children as the graph's depth
        // layers, depth 0 first.
        return (ViewGroup) graph.findViewById("aiGraph".hashCode());
    }

    static boolean attached(View v) {
        // True only when the view's direct parent is the WmView singleton; null gives false, so a
        // kept reference can be checked after the app drops it.
        return v != null && v.getParent() == WmView.getInstance();
    }

    // ---- jobs -------------------------------------------------------------------------------------

    @Test
    public void panelListsTheItemsGroupedByMeetingAndNote() throws Exception {
        openPanel();
        // One meeting header, one note header, then the three items in the order they were seeded.
        assertEquals("M:Budget review\nN:Follow-ups\nI:Send the mockups\nI:Book the room\nI:Call the printer\n", rows());
        // The counter shows the number of item rows, three here.
        assertEquals("(3)", MeAIView.getInstance().counterView.getText().toString());
        assertEquals(View.VISIBLE, MeAIView.getInstance().getVisibility());
    }

    @Test
    public void filtersNarrowTheList() throws Exception {
        // Start of today in seconds; b1 falls due the day before (overdue) and b2 the day after
        // (this week). Only b1 has a status and an assignee.
        long today = WmUtils.getDayTs(System.currentTimeMillis() / 1000);
        seedNote("uid-budget", START, "l2", "Bugs", "",
                item("b1", "Fix the login crash").put("item_type", "bug").put("priority", 3).put("status_code", 10)
                        .put("timestamp_due", today - 86400).put("assignee_email", "sam@example.com"),
                item("b2", "Fix the footer").put("item_type", "bug").put("priority", 1).put("timestamp_due", today + 86400));
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        ai.typeSpinner.setSelection(3);          // Bug, whatever the case of item_type
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the login crash\nI:Fix the footer\n", rows());
        ai.prioritySpinner.setSelection(3);      // High
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the login crash\n", rows());
        // The chosen filters' labels, joined with ", ", in the order type then priority.
        assertEquals("Bug, High", ai.filterText.getText().toString());
        ai.prioritySpinner.setSelection(0);
        ai.statusSpinner.setSelection(2);        // position 2 is status 10
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the login crash\n", rows());
        ai.statusSpinner.setSelection(0);
        ai.dueSpinner.setSelection(3);           // over due
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the login crash\n", rows());
        ai.dueSpinner.setSelection(2);           // due this week
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the footer\n", rows());
        ai.dueSpinner.setSelection(1);           // no due date: none of the bugs
        ai.showMeetings();
        // Both bugs have due dates, so nothing matches, and no meeting or note header is shown
        // either.
        assertEquals("", rows());
        ai.dueSpinner.setSelection(0);
        // Type is reset to its first position so the assignee filter runs over all items; only b1
        // has an assignee.
        ai.typeSpinner.setSelection(0);
        ai.assigneesSpinner.setSelection(1);     // Sam, the only assignee
        ai.showMeetings();
        assertEquals("M:Budget review\nN:Bugs\nI:Fix the login crash\n", rows());
        ai.assigneesSpinner.setSelection(0);
        ai.searchText.setText("PRINTER");        // case-insensitive, on the description
        // The search is applied on the editor's DONE action, not on typing.
        ai.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("M:Budget review\nN:Follow-ups\nI:Call the printer\n", rows());
        assertEquals("(1)", ai.counterView.getText().toString());
    }

    @Test
    public void editorSavesAnItemAndLinksItToAParent() throws Exception {
        openPanel();
        // Clicking the row's item box opens WmNote.editView on top of WmView.
        itemBox(row("Book the room")).performClick();
        View editor = WmNote.editView;
        assertTrue(attached(editor));
        EditText description = (EditText) withText(editor, "Book the room");
        description.setText("Book the big room");
        // The parent picker: typing filters the panel's items; choosing one links it.
        EditText picker = (EditText) find(editor, v -> v instanceof EditText && ((EditText) v).getText().length() == 0
                && v.getParent() instanceof LinearLayout && ((LinearLayout) v.getParent()).getChildCount() == 2);
        // The picker is the empty EditText whose LinearLayout parent has exactly two children;
        // "Se" matches "Send the mockups".
        picker.setText("Se");
        ArrayAdapter<JSONObject> choices = WmNote.aiAdapter;
        // The filter takes the text as typed (it used to take the text before the change).
        assertTrue(WmHost.waitFor(() -> choices.getCount() > 0));
        View choice = null;
        // Scans all choices and keeps the view of the last one whose text matches; it is built
        // with no parent only so it can be clicked.
        for (int i = 0; i < choices.getCount(); i++)
            if (choices.getItem(i).optString("text").equals("Send the mockups"))
                choice = choices.getView(i, null, null);
        assertNotNull(choice);
        choice.performClick();
        // The save is wrapped in call, so the reply is handled before the editor and the server's
        // items are checked.
        call(() -> editorSave().performClick());
        assertFalse(attached(editor));
        JSONObject saved = serverItems().getJSONObject("Book the big room");
        // a1 is the id of "Send the mockups", the choice made in the picker.
        assertEquals("a1", saved.optString("parent_id"));
    }

    /** Picks a status in the popup of the item's row, and waits for the server's answer. */
    static void setStatus(String text, int status) throws Exception {
        // The popup is expected to be added as the last child of the item box once the status view
        // is clicked.
        ViewGroup box = (ViewGroup) itemBox(row(text));
        box.findViewById(WmNote.STATUS_VIEW).performClick();
        View popup = box.getChildAt(box.getChildCount() - 1);
        // The option must carry an Integer tag equal to the status; a tag of any other type never
        // matches. find runs when the method reference is made, before call takes its baseline,
        // and a null result fails right there.
        call(find(popup, v -> Integer.valueOf(status).equals(v.getTag()))::performClick);
    }

    @Test
    public void statusChangesFromTheRowReachTheServerAndOutlastAListSave() throws Exception {
        openPanel();
        // Two status changes in a row, the last to 40, which must survive the list save below.
        setStatus("Call the printer", 10);
        setStatus("Call the printer", 40);
        // The row stays the item its note holds (the first reply used to take its place, so the
        // list's save posted In Progress again).
        find(row("Follow-ups"), View::hasOnClickListeners).performClick();
        // Opening the note row's clickable view opens the list editor for Follow-ups; saving the
        // whole list with one new row must not reset the item's status.
        call(() -> typeListAndSave(null, "Email the agenda"));
        assertEquals(40, serverItems().getJSONObject("Call the printer").optInt("status_code"));
    }

    @Test
    public void swipeDeleteRemovesTheItem() throws Exception {
        openPanel();
        View row = row("Book the room");
        // The row's Delete view is clicked inside call; the item must leave both the panel and the
        // server while the others stay.
        call(() -> withText(row, "Delete").performClick());
        assertFalse(rows().contains("Book the room"));
        assertFalse(serverItems().has("Book the room"));
        assertTrue(serverItems().has("Send the mockups"));
    }

    /** Types rows into the open list editor and saves it. */
    static void typeListAndSave(String title, String... items) {
        MeAIView ai = MeAIView.getInstance();
        // A null title keeps the list's current title.
        if (title != null)
            ai.noteTitle.setText(title);
        for (String text : items) {
            ai.newAiView.setText(text);
            // Each row is added by setting the new-row field and sending DONE, once per text, in
            // order.
            ai.newAiView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        ai.saveView.performClick();
        // Only waits for the main looper to go idle, not for a server reply; callers wrap this in
        // call when a reply has to be handled first.
        WmHost.idle();
    }

    @Test
    public void newListForANewMeetingSavesTheMeetingAndPostsTheNote() throws Exception {
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        // A list on a known meeting first: + used to add the next list to that meeting.
        JSONObject known = ai._meetings.get().getJSONObject(0);
        WmMeetings.setCurrent(known);
        ai.addAIList(known);
        call(() -> typeListAndSave("Venue", "Check the menu"));
        // + opens the list editor again; this list must go to a new meeting, not to the one just
        // used.
        ai.plusBtn.performClick();
        assertTrue(attached(ai.aiListView));
        typeListAndSave("Launch prep", "Print the flyers", "Order the cake");
        // Saving a list with no meeting asks for participants first; this dialog must be the
        // latest one shown.
        AlertDialog people = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Set meeting participants", org.robolectric.Shadows.shadowOf(people).getTitle().toString());
        // Counts the set_note requests so far, so the wait below sees the new note's request.
        int notes = java.util.Collections.frequency(WmHost.server.received(), "set_note");
        people.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WmHost.idle();
        assertFalse(attached(ai.aiListView));
        // The meeting is saved first; its note is posted once the server has answered for it.
        WmHost.waitFor(() -> java.util.Collections.frequency(WmHost.server.received(), "set_note") > notes);
        openPanel();
        // rows() is passed as the message so a failure shows the panel's full content.
        assertTrue(rows(), rows().contains("M:Launch prep\nN:Launch prep\nI:Print the flyers\nI:Order the cake\n"));
        // The saved meeting is what the next change is compared with: opening another sends nothing.
        int events = java.util.Collections.frequency(WmHost.server.received(), "set_event");
        WmView.getInstance().selectMode(WmView.AGENDA_MODE);
        View agendaRow = withText(MeAgendaView.getInstance(), "Design review");
        // Climbs from the text view until a clickable ancestor is found, which is the agenda row
        // itself.
        while (!agendaRow.hasOnClickListeners())
            agendaRow = (View) agendaRow.getParent();
        agendaRow.performClick();
        WmHost.settle();
        // The set_event count must stay the same after opening another meeting.
        assertEquals(events, java.util.Collections.frequency(WmHost.server.received(), "set_event"));
    }

    @Test
    public void newListForAKnownMeetingShowsACardWhoseNewItemsSave() throws Exception {
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        JSONObject meeting = ai._meetings.get().getJSONObject(0);
        WmMeetings.setCurrent(meeting);
        // Starts a list on the first known meeting, saved with one row below.
        ai.addAIList(meeting);
        call(() -> typeListAndSave("Venue", "Check the menu"));
        // The note's card went into the notes list; its unsaved item opens the editor, whose save
        // posts it with the note (it used to crash on MeAIView's empty activeLayout).
        LinearLayout card = (LinearLayout) WmView.getInstance()._notesView;
        View text = withText(card, "Check the menu");
        assertNotNull(text);
        View box = text;
        // Climbs to the first clickable ancestor of the card's text, the view that opens the
        // editor.
        while (!box.hasOnClickListeners())
            box = (View) box.getParent();
        box.performClick();
        ((EditText) withText(WmNote.editView, "Check the menu")).setText("Check the whole menu");
        // The save is not wrapped in call; the test waits on the set_note count instead.
        int notes = java.util.Collections.frequency(WmHost.server.received(), "set_note");
        View editor = WmNote.editView;
        editorSave().performClick();
        WmHost.waitFor(() -> java.util.Collections.frequency(WmHost.server.received(), "set_note") > notes);
        assertFalse(attached(editor));
        // The card itself must show the edited text once the note has been posted.
        assertNotNull(withText(card, "Check the whole menu"));
        assertTrue(serverItems().has("Check the whole menu"));
    }

    @Test
    public void editingAListKeepsEachNewRowsText() throws Exception {
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        find(row("Follow-ups"), View::hasOnClickListeners).performClick();
        assertTrue(attached(ai.aiListView));
        // The editor's row container holds six children for the three seeded items.
        assertEquals(6, ai.aiView.getChildCount());
        call(() -> typeListAndSave(null, "Email the agenda", "Reserve parking"));
        // The save's reply reloads the panel, which used to stay on its spinner.
        assertTrue(WmHost.waitFor(() -> ai.counterView.getText().toString().equals("(5)")));
        assertEquals(View.GONE, ai.progressBar.getVisibility());
        JSONObject items = serverItems();
        assertTrue(items.toString(), items.has("Email the agenda"));
        assertTrue(items.has("Reserve parking"));
        assertTrue(items.has("Send the mockups"));
        // Exactly five, so no row was posted twice or lost.
        assertEquals(5, items.length());
    }

    /**
     * Swipes across the row of the list editor at this place on the screen: to the right for dx > 0.
     * The touch starts past the rows' right edge, where the list's own touch handler takes it.
     */
    static void swipe(int place, float dx) {
        MeAIView ai = MeAIView.getInstance();
        // Ten pixels past the rows' right edge, where the list's own touch handler takes the
        // gesture.
        float x = ai.aiView.getWidth() + 10;
        // Rows are 162 units high, and 80 puts the touch about the middle of one. For place 1 that
        // is 1 * 162 + 80 = 242 units, times scaleY, below the scroll view's top.
        float y = ai.aiViewScroll.getY() + (place * 162 + 80) * WmView.scaleY;
        long t = android.os.SystemClock.uptimeMillis();
        ai.aiView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 10 ms apart with no move events; dx is scaled by scaleX like the row height
        // by scaleY.
        ai.aiView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_UP, x + dx * WmView.scaleX, y, 0));
    }

    /**
     * Reopens the panel and the Follow-ups list editor, so each round starts from what the server
     * holds.
     */
    static void editFollowUps() throws Exception {
        openPanel();
        find(row("Follow-ups"), View::hasOnClickListeners).performClick();
    }

    @Test
    public void listEditorSwipesSetTheParentOfTheRowUnderTheFinger() throws Exception {
        // Note l1 again, now with five items a1 to a5.
        seedNote("uid-budget", START, "l1", "Follow-ups", "", item("a1", "Send the mockups"), item("a2", "Book the room"),
                item("a3", "Call the printer"), item("a4", "Pay the printer"), item("a5", "Pick up the prints"));
        MeAIView ai = MeAIView.getInstance();
        // Two rows deleted above it, a row moved in takes the row above as its parent (the rows'
        // ids no longer matched their places); the deleted items go (they used to stay).
        editFollowUps();
        // Each click takes the first Delete in search order; after two, rows a1 and a2 are gone.
        withText(ai.aiView, "Delete").performClick();
        withText(ai.aiView, "Delete").performClick();
        // After the deletes, place 0 is "Call the printer" (a3) and place 1 "Pay the printer"
        // (a4); a right swipe on place 1 makes a3 its parent.
        swipe(1, 400);
        call(() -> ai.saveView.performClick());
        JSONObject items = serverItems();
        assertEquals("a3", items.getJSONObject("Pay the printer").optString("parent_id"));
        assertFalse(items.has("Send the mockups"));
        assertFalse(items.has("Book the room"));
        // Moved out again, it has no parent (the parent used to stay).
        editFollowUps();
        // A left swipe on the same row clears its parent, which the server must show as "".
        swipe(1, -400);
        call(() -> ai.saveView.performClick());
        assertEquals("", serverItems().getJSONObject("Pay the printer").optString("parent_id"));
        // With the list scrolled down two rows, the swipe moves the row under the finger.
        editFollowUps();
        // One row's height in pixels; the scroll view is measured and laid out at 1080 x h, so
        // exactly one row fits.
        int h = (int) (162 * WmView.scaleY);
        ai.aiViewScroll.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        ai.aiViewScroll.layout(0, ai.aiViewScroll.getTop(), 1080, ai.aiViewScroll.getTop() + h);
        // Scrolled down two rows, place 0 on screen is the third row, "Pick up the prints", whose
        // row above is a4.
        ai.aiViewScroll.scrollTo(0, 2 * h);
        assertEquals(2 * h, ai.aiViewScroll.getScrollY());
        swipe(0, 400);
        call(() -> ai.saveView.performClick());
        assertEquals("a4", serverItems().getJSONObject("Pick up the prints").optString("parent_id"));
        assertEquals("", serverItems().getJSONObject("Pay the printer").optString("parent_id"));
    }

    /** Decisions: a summary note's lines; item a1 hangs on the first, and a4 under a1 on the second. */
    void seedDecisions() throws Exception {
        // Summary note s1; its non-empty value makes it a summary, and its two lines become
        // decisions s1-d1 and s1-d2.
        seedNote("uid-budget", START, "s1", "Summary", "Go with vendor A\nShip in May");
        // a1 hangs on the first decision; a4 is a child of a1 and hangs on the second.
        seedNote("uid-budget", START, "l1", "Follow-ups", "", item("a1", "Send the mockups").put("decision_id", "s1-d1"),
                item("a4", "Print the mockups").put("parent_id", "a1").put("decision_id", "s1-d2"));
    }

    @Test
    public void decisionsListAndTheirGraph() throws Exception {
        seedDecisions();
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        // Clicking the title switches the panel to decisions; it is wrapped in call as that sends
        // a load request.
        call(WmView.getInstance()._titleView::performClick);
        assertEquals("DECISIONS", WmView.getInstance()._titleView.getText().toString());
        WmHost.waitFor(() -> ai.meetingsList.getAdapter() == ai.getDecisionsAdapter());
        ArrayAdapter<JSONObject> d = ai.getDecisionsAdapter();
        List<String> titles = new ArrayList<>();
        int first = -1;
        // Only entries with a decision_id are decisions; their titles are collected in order and
        // the index of the first is kept for the graph below.
        for (int i = 0; i < d.getCount(); i++)
            if (d.getItem(i).has("decision_id")) {
                titles.add(d.getItem(i).optString("title"));
                first = first < 0 ? i : first;
            }
        assertEquals(List.of("Go with vendor A", "Ship in May"), titles);
        assertEquals("(2)", ai.counterView.getText().toString());
        openPanel();    // ACTIONS again: the decisions stay, and the title still says so
        assertEquals("DECISIONS", WmView.getInstance()._titleView.getText().toString());
        // The first decision's graph: it, its item, the item's child and that child's decision.
        View decision = d.getView(first, null, ai.meetingsList);
        // Clicks the first clickable view inside that decision's row, which opens the graph and
        // sends its request.
        call(() -> find(decision, View::hasOnClickListeners).performClick());
        AIGraph graph = AIGraph.getInstance();
        assertTrue(attached(graph));
        // Three layers: decisions, a1, then a4 under a1.
        assertEquals(3, layers(graph).getChildCount());
        // Only the decision tapped is the origin (its request_id used to be empty, marking all); a
        // decision's caption is its line.
        assertTrue(WmHost.screenText(layers(graph).findViewWithTag("s1-d1")).startsWith("* Go with vendor A"));
        View other = layers(graph).findViewWithTag("s1-d2");
        assertNotNull(other);
        // The other decision's caption must not start with the "*" that marks the origin.
        assertFalse(WmHost.screenText(other).startsWith("*"));
    }

    @Test
    public void graphFromAnItemPutsEachNodeInItsDepthsLayer() throws Exception {
        seedDecisions();
        // a3 is put on decision s1-d2 so one item hangs on each decision.
        seedNote("uid-budget", START, "l1", "Follow-ups", "", item("a3", "Call the printer").put("decision_id", "s1-d2"));
        openPanel();
        View row = row("Send the mockups");
        // The graph button is picked as a clickable, square view that is neither text nor an
        // image.
        call(() -> find(row, v -> v.hasOnClickListeners() && !(v instanceof TextView) && v.getLayoutParams() != null
                && v.getLayoutParams().width == v.getLayoutParams().height && !(v instanceof android.widget.ImageView)).performClick());
        AIGraph graph = AIGraph.getInstance();
        assertTrue(attached(graph));
        // Decisions s1-d1, s1-d2 at 0; a1 (under s1-d1) and a3 (under s1-d2) at 1; a4 (under a1) at 2.
        // The tree lists a3 after a4, and a3 used to be put into the last layer.
        assertEquals(3, layers(graph).getChildCount());
        assertNotNull(((ViewGroup) layers(graph).getChildAt(0)).findViewWithTag("s1-d2"));
        assertNotNull(((ViewGroup) layers(graph).getChildAt(1)).findViewWithTag("a1"));
        assertNotNull(((ViewGroup) layers(graph).getChildAt(1)).findViewWithTag("a3"));
        assertNotNull(((ViewGroup) layers(graph).getChildAt(2)).findViewWithTag("a4"));
    }

    @Test
    public void backClosesTheEditorThenTheGraphThenTheListEditor() throws Exception {
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        // A new, unsaved list with one row; its first child is the row whose click opens the item
        // editor.
        ai.plusBtn.performClick();
        ai.newAiView.setText("Buy stamps");
        ai.newAiView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The graph is added to WmView by hand, so it lies between the list editor and the item
        // editor.
        AIGraph graph = AIGraph.getInstance(activity);
        WmView.getInstance().addView(graph);
        ai.aiView.getChildAt(0).performClick();
        assertTrue(attached(WmNote.editView));
        activity.onBackPressed();
        // The first back closes the item editor and WmNote.editView becomes null, while the graph
        // stays.
        assertNull(WmNote.editView);
        assertTrue(attached(graph));
        activity.onBackPressed();
        assertFalse(attached(graph));
        assertTrue(attached(ai.aiListView));
        activity.onBackPressed();
        assertFalse(attached(ai.aiListView));
        // After three backs the activity must still be running: each press was taken by an open
        // view.
        assertFalse(activity.isFinishing());
    }

    // ---- rules the jobs rest on ----------------------------------------------------------------

    @Test
    public void insertMeetingPutsTheMeetingInPlaceKeepingTheOthers() throws Exception {
        openPanel();
        MeAIView ai = MeAIView.getInstance();
        JSONArray list = new JSONArray();
        for (long t : new long[]{100, 300})
            list.put(new JSONObject().put("meeting_name", "m" + t).put("timestamp_start", t));
        // The wrapper is built over the same array that is read below, so inserts must go into
        // that array in place.
        ai._meetings = new MeJSONArray(list);
        ai.insertMeeting(new JSONObject().put("meeting_name", "m200").put("timestamp_start", 200));
        // 200 goes between 100 and 300, and 400 at the end, so the list stays sorted by
        // timestamp_start.
        ai.insertMeeting(new JSONObject().put("meeting_name", "m400").put("timestamp_start", 400));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            names.add(list.getJSONObject(i).optString("meeting_name"));
        assertEquals(List.of("m100", "m200", "m300", "m400"), names);
    }

    @Test
    public void assigneesPutTheOrganizerFirstAndKeepEveryone() throws Exception {
        JSONObject meeting = new JSONObject().put("participants", new JSONArray()
                .put(new JSONObject().put("email", "a@example.com"))
                .put(new JSONObject().put("email", "b@example.com").put("is_organizer", true))
                .put(new JSONObject().put("email", "c@example.com")));
        // The signed-in account comes first, then the organizer, then the other participants in
        // their given order.
        JSONArray assignees = WmNote.getAssignees(meeting);
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < assignees.length(); i++)
            emails.add(assignees.getJSONObject(i).optString("email"));
        // Four addresses for three participants: the signed-in account is added, and nobody is
        // dropped.
        assertEquals(List.of("dana@example.com", "b@example.com", "a@example.com", "c@example.com"), emails);
    }
}
