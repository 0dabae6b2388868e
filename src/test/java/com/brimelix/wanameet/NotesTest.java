/*
 * Tests the meeting notes feature end to end. Each test starts the app against the local test
 * backend with a seeded phone, then signs up and logs in. It then drives either the agenda details
 * panel or the week panel through their views. It checks what the cards show and, after a reopen
 * or refresh, what the server returns. Saves are answered asynchronously, so tests wait for a note
 * id to arrive before going on. Small helpers walk view trees to find buttons, images and meeting
 * blocks by text or tag.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
public class NotesTest {
    /**
     * The activity started in setUp; the photo test uses it for its files directory and to deliver
     * the gallery result.
     */
    WmActivity _activity;
    /**
     * Fetched only after login, once the main screen exists.
     */
    WmView _view;
    /**
     * The seeded "Design review" meeting that every test reads and writes notes on.
     */
    JSONObject _meeting;

    @Before
    public void setUp() throws Exception {
        // Order matters: startApp brings up the backend and phone before the launch, login needs
        // the launched login screen, and the meeting exists only after login.
        _activity = WmHost.startApp();
        WmHost.signupAndLogin("dana@example.com", "secret123");
        _view = WmView.getInstance();
        _meeting = seededMeeting("Design review");
    }

    @After
    public void tearDown() throws Exception {
        WmHost.stopBackend();
    }

    /** A meeting of Dana's with Sam and Lee from the phone calendar, imported at login. */
    static JSONObject seededMeeting(String name) {
        // Linear scan of the loaded meetings by meeting_name; with duplicate names the first one
        // wins.
        for (JSONObject m : WmMeetings.getInstance()._meetings)
            if (m.optString("meeting_name").equals(name))
                return m;
        // Fails setup outright instead of returning null, so a missing import is reported as such
        // rather than as a later NullPointerException.
        throw new AssertionError(name + " was not imported");
    }

    /** Opens the meeting's details panel on its NOTES tab, as an agenda row tap does. */
    void openNotes(JSONObject meeting) throws Exception {
        WmMeetings.setCurrent(meeting);
        _view._currentMeetingView = new View(_view.getContext());
        _view.onSelectMeeting();
        _view.selectTab(WmView.NOTES_TAB);
        // Lets the notes load finish, so _notes and _notesView hold the server's notes before the
        // test reads them.
        WmHost.settle();
    }

    ViewGroup compose() {
        // The compose row has an id equal to the hashCode of "notesCompose". The tests use its
        // children by position: 1 is the text field, 2 sends, 3 opens the long-note editor and 4
        // opens the list editor.
        return (ViewGroup) _view.findViewById("notesCompose".hashCode());
    }

    /**
     * The note just sent is the last in _notes. The assertTrue fails the test if the server gives
     * it no id within waitFor's 10 s.
     */
    WmNote writeChat(String text) throws Exception {
        ((EditText) compose().getChildAt(1)).setText(text);
        compose().getChildAt(2).performClick();
        WmNote note = _view._notes.get(_view._notes.size() - 1);
        assertTrue(WmHost.waitFor(() -> !note.getId().isEmpty()));
        WmHost.settle();
        return note;
    }

    /**
     * Visible text only, one view per line; an empty edit field shows as its hint in brackets.
     */
    String notesText() {
        return WmHost.screenText(_view._notesView);
    }

    /** The chat note of the compose box goes to the server, takes its id, and comes back on reopen. */
    @Test
    public void chatNoteIsSavedAndShowsAsACardOnReopen() throws Exception {
        openNotes(_meeting);
        WmNote note = writeChat("Bring the Q3 figures");
        // Ids the test backend gives to notes begin with "note-".
        assertTrue(note.getId().startsWith("note-"));
        openNotes(_meeting);
        // The reopen reloads from the server, so exactly one card shows the note was stored once.
        assertEquals(1, _view._notesView.getChildCount());
        assertEquals(note.getId(), _view._notes.get(0).getId());
        assertTrue(notesText().contains("Bring the Q3 figures"));
    }

    /** NOTE opens the long-note editor; its save sends title and text and shows the text in the card. */
    @Test
    public void longNoteIsWrittenInItsEditorAndSaved() throws Exception {
        openNotes(_meeting);
        compose().getChildAt(3).performClick();
        // Index 0 because the seeded meeting starts with no notes.
        WmNote note = _view._notes.get(0);
        // Having a parent means the editor is attached, so it is showing.
        assertNotNull(note._bigNoteView.getParent());
        note._bigTitleView.setText("Plan");
        note._bigNoteEdit.setText("First the budget, then hiring.");
        // The header's last child acts as the editor's save button.
        note._bigHeaderView.getChildAt(note._bigHeaderView.getChildCount() - 1).performClick();
        // Saving detaches the editor at once, before the server has replied.
        assertNull(note._bigNoteView.getParent());
        assertTrue(WmHost.waitFor(() -> !note.getId().isEmpty()));
        openNotes(_meeting);
        JSONObject saved = _view._notes.get(0).getInfo();
        assertEquals("big", saved.optString("note_type"));
        assertEquals("Plan", saved.optString("note_title"));
        assertTrue(notesText().contains("First the budget, then hiring."));
    }

    /** LIST opens the list editor; saving it draws a card with its items, and the reply gives them ids. */
    @Test
    public void listNoteDrawsItsItemsAndTakesTheirIds() throws Exception {
        openNotes(_meeting);
        compose().getChildAt(4).performClick();
        // The list editor is the MeAIView singleton, not a view owned by WmView.
        MeAIView ai = MeAIView.getInstance();
        ai.newAiView.setText("Send the minutes");
        ai.saveView.performClick();
        // The card draws its item right after save, before any reply.
        assertTrue(notesText().contains("Send the minutes"));
        WmNote note = _view._notes.get(_view._notes.size() - 1);
        assertTrue(WmHost.waitFor(() -> !note.getId().isEmpty()));
        // The id check waits for the reply, which writes an "ai-" id into the first item.
        assertTrue(note._actionItemList.get().optJSONObject(0).optString("item_id").startsWith("ai-"));
    }

    /** The owner's dialog changes title, privacy and tag on the server; its delete removes the note. */
    @Test
    public void ownerEditsTitlePrivacyAndTagThenDeletes() throws Exception {
        openNotes(_meeting);
        WmNote note = writeChat("Venue options");
        // Tapping the header of one's own card opens the shared note dialog.
        note._noteHeader.performClick();
        MeWidgets w = MeWidgets.getInstance();
        assertTrue(w._noteDialog.isShowing());
        w._titleView.setText("Venues");
        // Picker position 1 is the one saved as "private", as the asserts below check.
        w._accessView.setSelection(1);
        w._isSummary.setChecked(true);
        w._noteDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        WmHost.settle();
        openNotes(_meeting);
        JSONObject saved = _view._notes.get(0).getInfo();
        assertEquals("Venues", saved.optString("note_title"));
        assertEquals("private", saved.optString("privacy"));
        assertEquals("summary", saved.optString("note_tag"));

        _view._notes.get(0)._noteHeader.performClick();
        findButton((ViewGroup) w._titleView.getParent(), "Delete Note").performClick();
        // The card goes at once; the reopen below proves the server dropped the note too.
        assertEquals(0, _view._notesView.getChildCount());
        WmHost.settle();
        openNotes(_meeting);
        assertEquals(0, _view._notesView.getChildCount());
    }

    /**
     * Searches only the direct children of group, not nested groups; returns the first Button
     * whose text matches exactly, or null.
     */
    static View findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof android.widget.Button && ((android.widget.Button) group.getChildAt(i)).getText().toString().equals(text))
                return group.getChildAt(i);
        return null;
    }

    /**
     * A new note follows the privacy picker; only the owner's cards open the dialog and show their
     * privacy; a note without action_items still draws; the card's tag is the note id, or the
     * creation time while it has none.
     */
    @Test
    public void cardsFollowPrivacyOwnerAndTagRules() throws Exception {
        openNotes(_meeting);
        // Setting the picker before sending makes the new note private from the start.
        _view._accessView.setSelection(1);
        ((EditText) compose().getChildAt(1)).setText("Only for me");
        compose().getChildAt(2).performClick();
        WmNote mine = _view._notes.get(0);
        // Until the server replies, the card's tag is the note's creation time as a string.
        assertEquals(Long.toString(mine.timestamp()), mine._noteView.getTag());
        assertTrue(WmHost.waitFor(() -> !mine.getId().isEmpty()));
        assertEquals("private", mine.getInfo().optString("privacy"));

        // Owned by another user and with no action_items key, so it checks both the non-owner card
        // and drawing without items.
        JSONObject other = new JSONObject().put("note_id", "note-x").put("note_type", "chat").put("note_value", "From Sam")
                .put("owner_email", "sam@example.com").put("privacy", "public");
        // Shaped like a load reply: request_id is the meeting uid, and the first element of data
        // holds the notes array.
        JSONObject reply = new JSONObject().put("request_id", _meeting.optString("meeting_uid")).put("data", new JSONArray()
                .put(new JSONObject().put("notes", new JSONArray().put(mine.getInfo()).put(other))));
        _view.showNotes(reply);
        assertEquals(2, _view._notesView.getChildCount());
        WmNote own = _view._notes.get(0), sams = _view._notes.get(1);
        // Once a note has an id, its tag switches from the creation time to that id.
        assertEquals(own.getId(), own._noteView.getTag());
        assertTrue(own._noteHeader.hasOnClickListeners());
        assertTrue(notesText().contains("@private"));
        assertFalse(sams._noteHeader.hasOnClickListeners());
        // A non-owner's card gets no privacy view at all, not just a hidden one.
        assertNull(sams._accessView);
        assertTrue(notesText().contains("From Sam"));
    }

    /**
     * A set_note reply goes to the note whose creation time is its request_id, or, for a note that
     * has an id (loaded notes share creation time 0), to the note with that id.
     */
    @Test
    public void setNoteRepliesAreMatchedByRequestIdOrNoteId() throws Exception {
        openNotes(_meeting);
        ((EditText) compose().getChildAt(1)).setText("First");
        // The second send goes out before the first reply arrives, so each reply must find its
        // note by request_id or the texts below would swap.
        compose().getChildAt(2).performClick();
        ((EditText) compose().getChildAt(1)).setText("Second");
        compose().getChildAt(2).performClick();
        WmNote first = _view._notes.get(0), second = _view._notes.get(1);
        assertTrue(WmHost.waitFor(() -> !first.getId().isEmpty() && !second.getId().isEmpty()));
        assertEquals("First", noteText(first.getId()));
        assertEquals("Second", noteText(second.getId()));

        // After the reopen both notes are loaded ones with creation time 0, so b's save reply can
        // only be told from a's by note id.
        openNotes(_meeting);
        WmNote a = _view._notes.get(0), b = _view._notes.get(1);
        String aId = a.getId();
        b.setTitle("Renamed");
        b.save();
        WmHost.settle();
        // a's id is unchanged, so b's reply did not land on a.
        assertEquals(aId, a.getId());
        assertEquals("Renamed", b.getTitle());
        // Neither this request_id nor note-99 matches a loaded note, so no note may change.
        _view.onSetNoteResponse(new JSONObject().put("request_id", "12345").put("data", new JSONObject().put("note_id", "note-99")));
        assertEquals(aId, a.getId());
    }

    /**
     * note_value of the first note with this id, or null when none has it.
     */
    String noteText(String id) {
        for (WmNote n : _view._notes)
            if (n.getId().equals(id))
                return n.getInfo().optString("note_value");
        return null;
    }

    /** Opens the meeting from its block in the week grid, on the panel's NOTES tab. */
    WmWeekView openWeekNotes() throws Exception {
        _view.selectMode(WmView.WEEK_MODE);
        WmWeekView week = WmWeekView.getInstance();
        // Shows from 86400 seconds (one day) before the meeting's start to one day after its end,
        // so the meeting falls inside the grid.
        week.showMeetings(_meeting.optLong("timestamp_start") - 86400, _meeting.optLong("timestamp_end") + 86400);
        // Runs the main looper so the grid draws its blocks before the search.
        WmHost.idle();
        findMeetingBlock(week, _meeting.optString("meeting_uid")).performClick();
        WmHost.findText(week, "NOTES").performClick();
        WmHost.settle();
        // The visible notes header confirms that the NOTES tab is showing.
        assertEquals(View.VISIBLE, week._notesHeader.getVisibility());
        return week;
    }

    /** The week panel sends its chat note, toggles its privacy, and deletes it, on the server. */
    @Test
    public void weekPanelNotesAreSentEditedAndDeleted() throws Exception {
        WmWeekView week = openWeekNotes();
        week._chatView.setText("Book the room");
        week._sendBtn.performClick();
        View card = week._notesView.getChildAt(0);
        // The card's tag is the empty string until the server's id arrives.
        assertTrue(WmHost.waitFor(() -> !card.getTag().equals("")));
        // One tap turns the public note private, as the saved privacy shows.
        card.findViewById("accessView".hashCode()).performClick();
        WmHost.settle();
        week.refreshNotes();
        WmHost.settle();
        // After refreshNotes, the server's copy is read from the first entry of WmMeetings._notes,
        // under "notes".
        JSONObject saved = WmMeetings.getInstance()._notes.optJSONObject(0).optJSONArray("notes").optJSONObject(0);
        assertEquals("Book the room", saved.optString("note_value"));
        assertEquals("private", saved.optString("privacy"));

        View header = week._notesView.getChildAt(0).findViewById("noteHeader".hashCode());
        header.performClick();
        // The header's last child is the delete area, which tapping the header makes visible.
        View deleteArea = ((ViewGroup) header).getChildAt(((ViewGroup) header).getChildCount() - 1);
        assertEquals(View.VISIBLE, deleteArea.getVisibility());
        deleteArea.performClick();
        assertEquals(0, week._notesView.getChildCount());
        WmHost.settle();
        week.refreshNotes();
        WmHost.settle();
        // An empty notes array after the refresh shows the server deleted the note.
        assertEquals(0, WmMeetings.getInstance()._notes.optJSONObject(0).optJSONArray("notes").length());
    }

    /**
     * A gallery photo in the week panel is uploaded and saved as a note; reopened, both panels
     * download it into their cards, and the week panel's viewer shows it full size.
     */
    @Test
    public void photoNoteIsUploadedSavedAndDownloaded() throws Exception {
        WmWeekView week = openWeekNotes();
        java.io.File file = new java.io.File(_activity.getFilesDir(), "shot.png");
        // A 60 by 40 RGB PNG, written to the app's files directory.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(60, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "png", file);
        // Passed in as a successful SELECT_PHOTO result, as the gallery picker would return it.
        _activity.onActivityResult(WmUtils.SELECT_PHOTO, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(file)));
        View card = week._notesView.getChildAt(0);
        // The tag becomes non-empty only once the upload and the note save have both come back.
        assertTrue(WmHost.waitFor(() -> !card.getTag().equals("")));

        week.refreshNotes();
        WmHost.settle();
        android.widget.ImageView thumb = findImage(week._notesView);
        // The thumbnail's drawable appears once its download ends.
        assertTrue(WmHost.waitFor(() -> thumb.getDrawable() != null));
        thumb.performClick();
        // Tapping the thumbnail fills the full-size viewer.
        assertTrue(WmHost.waitFor(() -> week._notesViewerImg.getDrawable() != null));
        assertEquals(View.VISIBLE, week._notesViewer.getVisibility());

        _view.selectMode(WmView.AGENDA_MODE);
        openNotes(_meeting);
        // The agenda card shows the photo as the first child of its _gridView.
        android.widget.ImageView cardImage = (android.widget.ImageView) ((ViewGroup) _view._notes.get(0)._gridView).getChildAt(0);
        assertTrue(WmHost.waitFor(() -> cardImage.getDrawable() != null));
    }

    /**
     * Depth-first, parent before children. Returns the first ImageView that has a String tag and a
     * click listener, or null.
     */
    static android.widget.ImageView findImage(View v) {
        if (v instanceof android.widget.ImageView && v.getTag() instanceof String && v.hasOnClickListeners())
            return (android.widget.ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.ImageView f = findImage(((ViewGroup) v).getChildAt(i));
                if (f != null)
                    return f;
            }
        return null;
    }

    /**
     * Depth-first, parent before children. Returns the first clickable view whose tag is a meeting
     * JSONObject with this meeting_uid, or null.
     */
    static View findMeetingBlock(View v, String uid) {
        if (v.getTag() instanceof JSONObject && ((JSONObject) v.getTag()).optString("meeting_uid").equals(uid) && v.hasOnClickListeners())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findMeetingBlock(((ViewGroup) v).getChildAt(i), uid);
                if (f != null)
                    return f;
            }
        return null;
    }
}
