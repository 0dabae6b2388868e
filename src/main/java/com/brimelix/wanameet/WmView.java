/*
 * Hosts the app's root view and acts as the controller that the other views and the server replies
 * call through the static getInstance(). When the account first arrives, onLogined builds a main
 * screen. That screen is a header of mode tabs and search over a stacked content area in which
 * selectMode shows one content view at a time. Opening a meeting fills a details panel from
 * WmMeetings.currentMeeting() and keeps a deep copy in _currentMeetingClone. Cancel restores the
 * meeting from that copy and Save compares with it. The notes tab, availability marks, search
 * results and the phone-calendar import all act on that shared current meeting and redraw the
 * lists through showMeetings.
 */
package com.brimelix.wanameet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;
import com.brimelix.wanameet.model.WmAttendee;
import com.brimelix.wanameet.model.WmGroupItem;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The root view and the controller the other views call: it hosts the login screen, builds the
 * main screen once the account is known (a header with the mode tabs and search, and below it the
 * agenda, week grid, day pager, feed and action items, one at a time), holds the open meeting's
 * details panel with its DETAILS / PEOPLE / NOTES tabs, and takes the server's replies that are
 * not routed elsewhere.
 */
public class WmView extends RelativeLayout {
    /**
     * Set by the constructor to the most recently built root. It stays null until then, and the
     * other views reach the root through getInstance.
     */
    private static WmView _instance = null;

    public static WmView getInstance() { return _instance; }

    /** Scale of the 1080 x 1920 design to the display; set by WmApplication. */
    public static float scaleX = 1;
    /**
     * Every pixel size below is written in design units and multiplied by one of these. For
     * example, the title text is 48 * scaleY. Widths and horizontal padding use scaleX, while
     * heights and text sizes use scaleY.
     */
    public static float scaleY = 1;
    /** Height in px of a quarter hour in the day pages. */
    public static int baseUnit = 25;

    /**
     * Mode numbers are indexes into MODE_NAMES and _modeTabs, so their order must match those
     * arrays.
     */
    public static final int AGENDA_MODE = 0;
    public static final int WEEK_MODE = 1;
    public static final int DAY_MODE = 2;
    public static final int FEED_MODE = 3;
    public static final int AI_MODE = 4;

    /**
     * Tab numbers index TAB_NAMES, _dataTabs and _tabViews, which buildDataView fills in this
     * order.
     */
    public static int DETAILS_TAB = 0;
    public static int PEOPLE_TAB = 1;
    public static int NOTES_TAB = 2;

    /**
     * Survives a new login, because onLogined selects _mode again instead of resetting it.
     */
    int _mode = AGENDA_MODE;
    /**
     * The panel reopens on the last tab chosen, because onSelectMeeting ends with
     * selectTab(_selectedTab).
     */
    int _selectedTab = DETAILS_TAB;

    /** The list row of the open meeting, in the agenda or a day page. */
    View _currentMeetingView = null;
    /** The open meeting as it was when opened: what Cancel restores and Save compares with. */
    JSONObject _currentMeetingClone = null;
    /** Visible while the open meeting has unsaved changes. */
    View _saveView = null;
    /**
     * The vertical list inside _notesScroll that holds the note cards; buildNotesTab creates both.
     */
    ViewGroup _notesView = null;
    ScrollView _notesScroll = null;
    /** Privacy of a new note: 0 public, 1 private. */
    Spinner _accessView = null;
    /** The phone's contacts, {name, email, photo}. */
    JSONArray _contacts = new JSONArray();
    /**
     * The DETAILS tab's content, whose fields onSelectMeeting and showMeetingTime write directly.
     */
    MeDetailsView _detailsView = null;
    /**
     * The first child of _peopleView; showCurrentAttendees keeps it and rebuilds everything after
     * it.
     */
    TextView _peopleTitle = null;
    /** Start of the open meeting's day, in seconds. */
    long _currentDay = 0;
    /** What the pending change of the open meeting is, for the views that ask. */
    String _todo = "";

    RelativeLayout _mainView = null;
    RelativeLayout _contentView = null;
    TextView _titleView = null;
    EditText _searchView = null;
    TextView[] _modeTabs = null;
    /**
     * Shown in the AGENDA and FEED tab labels by showCounters; a count of zero shows the bare
     * name.
     */
    int _agendaCounter = 0;
    int _feedCounter = 0;
    /**
     * Built once with the main screen, unlike the content views reached through getInstance.
     */
    MeDayView _dayView = null;

    RelativeLayout _dataView = null;
    TextView _dataTitle = null;
    TextView[] _dataTabs = null;
    View[] _tabViews = null;
    LinearLayout _peopleView = null;
    /**
     * The last blocked-times reply, replaced whole on each onGetBlockedTimes.
     */
    JSONObject _blockedTimes = null;

    /**
     * Labels in mode order, used for the tab texts and as the header title in selectMode.
     */
    static final String[] MODE_NAMES = {"AGENDA", "WEEK", "DAY", "FEED", "ACTIONS"};
    /**
     * Tab labels in the order of DETAILS_TAB, PEOPLE_TAB and NOTES_TAB.
     */
    static final String[] TAB_NAMES = {"DETAILS", "PEOPLE", "NOTES"};

    public WmView(Context context) {
        super(context);
        // getInstance returns this root from here on, so other views may call back into it as soon
        // as it exists.
        _instance = this;
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
    }

    // ---------------------------------------------------------------------------------------
    // Main screen and modes

    /**
     * Builds the main screen the first time the account details arrive; later calls (a new login)
     * only reload what it shows.
     */
    void onLogined() {
        // A null _mainView marks a main screen not built yet, and the methods that touch it return
        // early until then.
        if (_mainView == null)
            buildMainScreen();
        // Selecting the kept mode again sets the tab highlight, visibility and title for the
        // freshly built or reused screen.
        selectMode(_mode);
        // the meetings imported before the screen was there
        showMeetings();
    }

    private void buildMainScreen() {
        Context context = getContext();
        _mainView = new RelativeLayout(context);
        _mainView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Index 0 puts the main screen behind any view already added to this root.
        addView(_mainView, 0);

        LinearLayout header = new LinearLayout(context);
        // RelativeLayout rules refer to ids, so the string's hash gives the header a fixed id for
        // the BELOW rule on the content area.
        header.setId("mainHeader".hashCode());
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(WmApplication.HEADER_COLOR);
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _mainView.addView(header);

        LinearLayout titleRow = new LinearLayout(context);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding((int) (30 * scaleX), (int) (20 * scaleY), (int) (30 * scaleX), (int) (10 * scaleY));
        header.addView(titleRow);

        _titleView = new TextView(context);
        _titleView.setTextColor(Color.WHITE);
        _titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48 * scaleY);
        // Width 0 with weight 1 lets the title take what is left of the row after the fixed
        // 450-unit search box.
        _titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(_titleView);
        // On the action items, the title switches between the items and the decisions.
        _titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_mode != AI_MODE)
                    return;
                // changeMode switches the action-item view's list and returns the title to show,
                // then refresh redraws it.
                showTitle(MeAIView.getInstance().changeMode());
                MeAIView.getInstance().refresh();
            }
        });

        _searchView = new EditText(context);
        _searchView.setHint("Search");
        _searchView.setSingleLine(true);
        _searchView.setInputType(InputType.TYPE_CLASS_TEXT);
        _searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _searchView.setBackgroundColor(Color.WHITE);
        _searchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
        _searchView.setLayoutParams(new LinearLayout.LayoutParams((int) (450 * scaleX), LinearLayout.LayoutParams.WRAP_CONTENT));
        // Any editor action runs the search, not only the search key. Returning true consumes the
        // event so the field keeps focus handling to itself.
        _searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        titleRow.addView(_searchView);

        LinearLayout tabsRow = new LinearLayout(context);
        header.addView(tabsRow);
        _modeTabs = new TextView[MODE_NAMES.length];
        for (int i = 0; i < MODE_NAMES.length; i++) {
            // The listener captures this final copy, since the loop variable i changes after the
            // listener is made.
            final int mode = i;
            TextView tab = new TextView(context);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * scaleY);
            tab.setPadding(0, (int) (25 * scaleY), 0, (int) (25 * scaleY));
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMode(mode);
                }
            });
            _modeTabs[i] = tab;
            tabsRow.addView(tab);
        }

        _contentView = new RelativeLayout(context);
        LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The content area starts under the header's measured bottom, whatever height the two
        // header rows take.
        rlp.addRule(RelativeLayout.BELOW, header.getId());
        _contentView.setLayoutParams(rlp);
        _mainView.addView(_contentView);

        // All content views are stacked in the same RelativeLayout, each filling it, and only
        // their visibility decides which one shows. Views added later draw above the earlier ones.
        _contentView.addView(MeAgendaView.getInstance(context));
        WmWeekView week = WmWeekView.getInstance(context);
        week.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _contentView.addView(week);
        // init runs after the grid is attached and sized. The grid is then hidden so that only the
        // agenda shows until a mode is chosen.
        week.init();
        week.setVisibility(GONE);
        _dayView = new MeDayView(context);
        _dayView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _contentView.addView(_dayView);
        _dayView.init();
        _dayView.setVisibility(GONE);
        _contentView.addView(MeFeedView.getInstance(context));
        MeAIView ai = MeAIView.getInstance(context);
        _contentView.addView(ai);
        ai.hide();
        MeSearchView search = MeSearchView.getInstance(context);
        search.setVisibility(GONE);
        _contentView.addView(search);
        // Called for its effect of creating the widgets instance, which onFrequentValues later
        // reaches through the no-argument getInstance.
        MeWidgets.getInstance(context);

        // buildDataView adds the panel into _contentView, so it must come after it. showCounters
        // gives the mode tabs their first labels, since the loop above sets no text.
        buildDataView();
        showCounters();
    }

    /**
     * 0 agenda, 1 week grid, 2 day pages, 3 feed, 4 action items. Leaving a mode closes the open
     * meeting and the search results.
     */
    void selectMode(int mode) {
        // Before login there are no tabs or content views to switch.
        if (_mainView == null)
            return;
        _mode = mode;
        // Changing mode closes the details panel and any search results, so the chosen view is
        // what shows.
        hideData();
        MeSearchView.getInstance().setVisibility(GONE);
        for (int i = 0; i < _modeTabs.length; i++)
            _modeTabs[i].setBackgroundColor(i == mode ? Color.parseColor("#283593") : Color.TRANSPARENT);
        MeAgendaView.getInstance().setVisibility(mode == AGENDA_MODE ? VISIBLE : GONE);
        WmWeekView.getInstance().setVisibility(mode == WEEK_MODE ? VISIBLE : GONE);
        _dayView.setVisibility(mode == DAY_MODE ? VISIBLE : GONE);
        if (mode == FEED_MODE)
            MeFeedView.getInstance().show();
        else
            MeFeedView.getInstance().hide();
        if (mode == AI_MODE)
            MeAIView.getInstance().refresh();
        else
            MeAIView.getInstance().hide();
        // In the action items the title depends on which of its two lists is showing, so it is
        // DECISIONS there rather than ACTIONS.
        showTitle(mode == AI_MODE && MeAIView.getInstance().currentMode == MeAIView.DECISIONS_MODE ? "DECISIONS" : MODE_NAMES[mode]);
        // The agenda keeps its place (a feed tap has just scrolled it to a meeting); the day
        // pages are drawn anew.
        if (mode == DAY_MODE && _dayView.getAdapter() != null)
            _dayView.getAdapter().notifyDataSetChanged();
        if (mode == WEEK_MODE) {
            // the whole grid, from its first column to the end of its last
            WmWeekView week = WmWeekView.getInstance();
            LinearLayout days = week._calendarLayout;
            // Each grid column's tag is a day string that getDayTs turns into the day's first
            // second. Adding 24 * 60 * 60 - 1 reaches the last second of the last column. For
            // example, a last column starting at T ends the range at T + 86399.
            week.showMeetings(week.getDayTs((String) days.getChildAt(0).getTag()),
                    week.getDayTs((String) days.getChildAt(days.getChildCount() - 1).getTag()) + 24 * 60 * 60 - 1);
        }
    }

    /**
     * True only in the week grid.
     */
    boolean isCalMode() { return _mode == WEEK_MODE; }

    /** The header's title, or the open meeting's title while its panel shows. */
    void showTitle(String title) {
        // While the panel is visible it covers the header, so the title goes to the panel's own
        // header instead.
        if (_dataView != null && _dataView.getVisibility() == VISIBLE)
            _dataTitle.setText(title);
        else if (_titleView != null)
            _titleView.setText(title);
    }

    void setFeedCounter(int count) {
        _feedCounter = count;
        showCounters();
    }

    void setAgendaCounter(int count) {
        _agendaCounter = count;
        showCounters();
    }

    void incAgendaCounter(int delta) {
        // Clamps at zero. A counter of 1 with delta -3 becomes 0, not -2.
        setAgendaCounter(Math.max(0, _agendaCounter + delta));
    }

    private void showCounters() {
        if (_modeTabs == null)
            return;
        // For example, _agendaCounter 3 gives "AGENDA (3)" and 0 gives "AGENDA". The feed tab
        // works the same way.
        _modeTabs[AGENDA_MODE].setText(MODE_NAMES[AGENDA_MODE] + (_agendaCounter > 0 ? " (" + _agendaCounter + ")" : ""));
        _modeTabs[WEEK_MODE].setText(MODE_NAMES[WEEK_MODE]);
        _modeTabs[DAY_MODE].setText(MODE_NAMES[DAY_MODE]);
        _modeTabs[FEED_MODE].setText(MODE_NAMES[FEED_MODE] + (_feedCounter > 0 ? " (" + _feedCounter + ")" : ""));
        _modeTabs[AI_MODE].setText(MODE_NAMES[AI_MODE]);
    }

    /** Lists the meetings again after the meeting list changed. */
    void showMeetings() {
        if (_mainView == null)
            return;
        // Redraws the agenda and the day pages from WmMeetings. The week grid is redrawn by
        // selectMode and importLocalMeetings with an explicit time range.
        MeAgendaView.getInstance().reloadMeetings();
        if (_dayView.getAdapter() != null)
            _dayView.getAdapter().notifyDataSetChanged();
    }

    void onShowCalendarDone() {
        // Only logs; nothing else reacts to this callback.
        Timber.d("onShowCalendarDone");
    }

    /**
     * True hides the meeting: its calendar is switched off in the calendar list ("CALENDARS"
     * preference, [{uid, show}]).
     */
    boolean filterCalendar(JSONObject meeting) {
        try {
            // No preference stored means no calendar was switched off, so nothing is hidden.
            String calendars = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("CALENDARS", null);
            if (calendars == null)
                return false;
            JSONArray list = new JSONArray(calendars);
            // the list keeps calendars by owner account, as calendar_id does
            String calendar = meeting.optString("calendar_id");
            for (int i = 0; i < list.length(); i++) {
                JSONObject c = list.optJSONObject(i);
                // The first entry with the meeting's calendar_id decides. A missing "show" counts
                // as true, and a calendar not in the list is shown. A parse failure or a null
                // entry is logged and the meeting is shown.
                if (c.optString("uid").equals(calendar))
                    return !c.optBoolean("show", true);
            }
        } catch (Exception ex) {
            Timber.d("filterCalendar exception => " + ex.toString());
        }
        return false;
    }

    /** The red line of an agenda row: an invitation to a meeting to come that still waits for my answer. */
    String getMessage(JSONObject meeting) {
        if (WmMeetings.isOrganizer(meeting) || !WmMeetings.isFutureMeeting(meeting))
            return "";
        JSONArray attendees = WmMeetings.getMeetingAttendees(meeting);
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject att = attendees.optJSONObject(i);
            if (att != null && WmMeetings.isMe(att.optString("email"))) {
                String status = att.optString("status");
                // An empty status counts as unanswered, along with the three named ones. Any other
                // status gives no line.
                if (status.isEmpty() || status.equals("needs-action") || status.equals("pending") || status.equals("invited"))
                    return "Waiting for your answer";
            }
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------
    // The open meeting's details panel

    private void buildDataView() {
        Context context = getContext();
        _dataView = new RelativeLayout(context);
        _dataView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _dataView.setBackgroundColor(Color.parseColor("#F1F1F1"));
        _dataView.setVisibility(GONE);
        _dataView.setClickable(true);
        _contentView.addView(_dataView);

        RelativeLayout header = new RelativeLayout(context);
        header.setId("dataHeader".hashCode());
        header.setBackgroundColor(WmApplication.HEADER_COLOR);
        // Fixed 120-unit header holding the close button, title and Save.
        header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, (int) (120 * scaleY)));
        _dataView.addView(header);

        ImageView close = new ImageView(context);
        close.setImageBitmap(WmUtils.getInstance().getBitmap("white_x.png"));
        LayoutParams rlp = new LayoutParams((int) (70 * scaleY), (int) (70 * scaleY));
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.leftMargin = (int) (30 * scaleX);
        close.setLayoutParams(rlp);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards unsaved edits first, restoring the meeting from its clone or
                // dropping a new meeting, and then hides the panel.
                cancelChanges();
                hideData();
            }
        });
        header.addView(close);

        _dataTitle = new TextView(context);
        _dataTitle.setTextColor(Color.WHITE);
        _dataTitle.setSingleLine(true);
        _dataTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42 * scaleY);
        rlp = new LayoutParams((int) (700 * scaleX), LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        _dataTitle.setLayoutParams(rlp);
        _dataTitle.setGravity(Gravity.CENTER);
        header.addView(_dataTitle);
        // The open meeting's title lists the meetings like it (showSimilar).
        _dataTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject meeting = WmMeetings.currentMeeting();
                // A new meeting has no server uid to look for similar meetings with.
                if (meeting != null && !WmMeetings.isNew())
                    WmServerMgr.getInstance().methodFindSimilar(meeting.optString("meeting_uid"), meeting.optLong("timestamp_start"), getContext());
            }
        });

        TextView save = new TextView(context);
        save.setText("Save");
        save.setTextColor(Color.WHITE);
        save.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
        rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.rightMargin = (int) (30 * scaleX);
        save.setLayoutParams(rlp);
        // Hidden until onFieldChange reports an edit; saveChanges and hideData hide it again.
        save.setVisibility(GONE);
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });
        header.addView(save);
        _saveView = save;

        LinearLayout tabs = new LinearLayout(context);
        tabs.setId("dataTabs".hashCode());
        tabs.setBackgroundColor(Color.WHITE);
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (100 * scaleY));
        rlp.addRule(RelativeLayout.BELOW, header.getId());
        tabs.setLayoutParams(rlp);
        _dataView.addView(tabs);
        // One label per tab, colored by selectTab to show the chosen one.
        _dataTabs = new TextView[TAB_NAMES.length];
        for (int i = 0; i < TAB_NAMES.length; i++) {
            final int tabIndex = i;
            TextView tab = new TextView(context);
            tab.setText(TAB_NAMES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 36 * scaleY);
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(tabIndex);
                }
            });
            _dataTabs[i] = tab;
            tabs.addView(tab);
        }

        RelativeLayout body = new RelativeLayout(context);
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The three tab views are stacked in this body under the tab row, and selectTab makes one
        // of them visible.
        rlp.addRule(RelativeLayout.BELOW, tabs.getId());
        body.setLayoutParams(rlp);
        _dataView.addView(body);

        ScrollView detailsScroll = new ScrollView(context);
        detailsScroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _detailsView = new MeDetailsView(context);
        detailsScroll.addView(_detailsView);
        body.addView(detailsScroll);

        ScrollView peopleScroll = new ScrollView(context);
        peopleScroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _peopleView = new LinearLayout(context);
        _peopleView.setOrientation(LinearLayout.VERTICAL);
        _peopleTitle = new TextView(context);
        _peopleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
        _peopleTitle.setPadding((int) (30 * scaleX), (int) (20 * scaleY), 0, (int) (20 * scaleY));
        _peopleView.addView(_peopleTitle);
        // The people tab's title opens the page of how often one meets them (onGetStatsUrl).
        _peopleTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray attendees = WmMeetings.getCurrentAttendees();
                JSONArray emails = new JSONArray();
                // Only the attendees' emails are sent. An attendee with no email adds an empty
                // string.
                for (int i = 0; attendees != null && i < attendees.length(); i++)
                    emails.put(attendees.optJSONObject(i).optString("email"));
                WmServerMgr.getInstance().methodGetStatsUrl(emails, getContext());
            }
        });
        peopleScroll.addView(_peopleView);
        body.addView(peopleScroll);

        RelativeLayout notesTab = new RelativeLayout(context);
        notesTab.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        body.addView(notesTab);
        buildNotesTab(notesTab);

        // This order must match DETAILS_TAB, PEOPLE_TAB and NOTES_TAB, since selectTab indexes
        // this array with them.
        _tabViews = new View[]{detailsScroll, peopleScroll, notesTab};
    }

    void selectTab(int tab) {
        _selectedTab = tab;
        for (int i = 0; i < _tabViews.length; i++) {
            // Exactly one tab view is visible, and its label takes the header color while the
            // others turn gray.
            _tabViews[i].setVisibility(i == tab ? VISIBLE : GONE);
            _dataTabs[i].setTextColor(i == tab ? WmApplication.HEADER_COLOR : Color.GRAY);
        }
        if (tab == PEOPLE_TAB) {
            // Each visit to PEOPLE rebuilds the list and asks the server again for availability.
            // Each visit to NOTES fetches the notes again.
            showCurrentAttendees();
            getAvailability();
        } else if (tab == NOTES_TAB)
            refreshNotes();
    }

    /** Opens the panel for WmMeetings.currentMeeting(), as the agenda and day pages pick it. */
    void onSelectMeeting() {
        JSONObject meeting = WmMeetings.currentMeeting();
        if (meeting == null || _dataView == null)
            return;
        // The start of the meeting's day, in seconds, from getDayTs of its start time.
        _currentDay = WmUtils.getDayTs(meeting.optLong("timestamp_start"));
        // A freshly opened meeting has no pending change.
        _todo = "";
        _dataTitle.setText(meeting.optString("meeting_name"));
        _peopleTitle.setText(meeting.optString("meeting_name"));
        _saveView.setVisibility(GONE);
        _detailsView._title.setText(meeting.optString("meeting_name"));
        _detailsView._location.setText(meeting.optString("meeting_location"));
        _detailsView._description.setText(meeting.optString("meeting_description"));
        // Maps the stored availability (default "busy", lowercased) to its position among the
        // details view's options. A value not among them gives -1 and leaves the spinner as it is.
        int available = java.util.Arrays.asList(_detailsView._availableDbOptions).indexOf(meeting.optString("availability", "busy").toLowerCase());
        if (available >= 0 && available != _detailsView._availableSpinner.getSelectedItemPosition()) {
            // the spinner reports the programmatic selection once: not a user change
            _detailsView._resetSpinner = false;
            _detailsView._availableSpinner.setSelection(available);
        }
        boolean isNew = WmMeetings.isNew();
        // The calendar picker gets its adapter once, the first time a new meeting opens after the
        // calendar manager has loaded its list.
        if (isNew && _detailsView._calendarSpinner.getAdapter() == null && WmCalendarMgr._calendarsAdapter != null)
            _detailsView._calendarSpinner.setAdapter(WmCalendarMgr._calendarsAdapter);
        // Only a new meeting lets the user pick its calendar. An existing one shows its calendar's
        // name.
        _detailsView._calendarSpinner.setVisibility(isNew ? VISIBLE : GONE);
        _detailsView._calendarName.setVisibility(isNew ? GONE : VISIBLE);
        JSONObject calendar = WmMeetings.getInstance().getMeetingCalendar(meeting);
        // Prefers the name from the calendar record and falls back to the name stored on the
        // meeting.
        _detailsView._calendarName.setText(calendar != null ? calendar.optString("name") : meeting.optString("calendar_name"));
        // A meeting with no color shows light gray. Invalidating the swatch redraws it with the
        // new paint color.
        _detailsView._colorDrawable.getPaint().setColor(meeting.optString("color").isEmpty() ? Color.LTGRAY : WmUtils.getColor(meeting.optString("color")));
        _detailsView._color.invalidate();
        _detailsView.showMeeting();
        _detailsView.showMeetingTags();
        showMeetingTime();
        _dataView.setVisibility(VISIBLE);
        // Brings the panel above the other stacked content, such as search results.
        _dataView.bringToFront();
        // Reapplying the last tab also loads that tab's people or notes for the new meeting.
        selectTab(_selectedTab);
    }

    /** Closes the details panel. */
    void hideData() {
        if (_dataView == null)
            return;
        // The keyboard is dismissed before the panel disappears, so it does not stay up over the
        // lists.
        WmUtils.hideKeyboard(_dataView, getContext());
        _dataView.setVisibility(GONE);
        if (_saveView != null)
            _saveView.setVisibility(GONE);
    }

    /** A field of the open meeting changed: offer to save it. */
    void onFieldChange() {
        if (_saveView != null)
            _saveView.setVisibility(VISIBLE);
    }

    /** Writes the open meeting's date, start time and duration into the details panel. */
    void showMeetingTime() {
        JSONObject meeting = WmMeetings.currentMeeting();
        if (_detailsView == null || meeting == null)
            return;
        // Meeting timestamps are seconds, while Date takes milliseconds.
        java.util.Date start = new java.util.Date(meeting.optLong("timestamp_start") * 1000);
        _detailsView._startDate.setText(new java.text.SimpleDateFormat("EEE, MMM d, yyyy").format(start));
        _detailsView._startTime.setText(new java.text.SimpleDateFormat("h:mm a").format(start));
        int minutes = WmMeetings.getDurationMinutes(meeting);
        // Examples: 45 gives "45 min", 90 gives "1 h 30 min" and 120 gives "2 h".
        _detailsView._duration.setText(minutes < 60 ? minutes + " min" : minutes / 60 + " h" + (minutes % 60 > 0 ? " " + minutes % 60 + " min" : ""));
    }

    void showCurrentAttendees() {
        if (_peopleView == null || WmMeetings.currentMeeting() == null)
            return;
        // Removes every child after the title at index 0, so repeated calls do not pile up lists.
        while (_peopleView.getChildCount() > 1)
            _peopleView.removeViewAt(1);
        _peopleView.addView(new MePeopleView(getContext(), true, WmMeetings.isOrganizer()));
    }

    /** Saves the open meeting's changes against the clone taken when it was opened. */
    private void saveChanges() {
        WmUtils.hideKeyboard(_dataView, getContext());
        // The description field's text is written into the meeting before it is saved.
        _detailsView.saveDescription();
        if (WmMeetings.isNew()) {
            // the reply to set_event finds the meeting in the list by its new event id
            if (WmMeetings.getInstance().saveCurrent() == null) {
                Toast.makeText(getContext(), "The meeting could not be saved", Toast.LENGTH_SHORT).show();
                return;
            }
            WmMeetings.getInstance().insertCurrent();
        } else
            WmMeetings.getInstance().onChangeMeeting(WmMeetings.currentMeeting(), _currentMeetingClone);
        try {
            // the saved state is what the next change is compared with
            _currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
        } catch (Exception ex) {
            Timber.d("saveChanges exception => " + ex.toString());
        }
        _saveView.setVisibility(GONE);
        _todo = "";
        // Redraws the panel from the saved meeting, which also hides Save, and then redraws the
        // lists.
        onSelectMeeting();
        showMeetings();
    }

    /** Puts the open meeting back as it was when opened. */
    private void cancelChanges() {
        if (WmMeetings.isNew()) {
            // a meeting never saved is dropped
            WmMeetings.getInstance().removeCurrent();
            WmMeetings.setCurrent(null);
            _currentMeetingClone = null;
        }
        // Nothing to restore when there is no unsaved change or no saved state. A new meeting
        // dropped above ends here, because its clone is now null.
        if (_saveView == null || _saveView.getVisibility() != VISIBLE || _currentMeetingClone == null)
            return;
        try {
            JSONObject meeting = WmMeetings.currentMeeting();
            JSONObject clone = new JSONObject(_currentMeetingClone.toString());
            // Restores the fields in place. Every key is removed, then copied back from a fresh
            // copy of the clone, so the same object that the list holds gets the old values while
            // the clone stays intact for a later cancel.
            JSONArray names = meeting.names();
            for (int i = 0; names != null && i < names.length(); i++)
                meeting.remove(names.getString(i));
            names = clone.names();
            for (int i = 0; names != null && i < names.length(); i++)
                meeting.put(names.getString(i), clone.get(names.getString(i)));
            // back to its place in the list, which a time change moved
            WmMeetings.getInstance().removeCurrent();
            WmMeetings.getInstance().insertCurrent();
        } catch (Exception ex) {
            Timber.d("cancelChanges exception => " + ex.toString());
        }
        _todo = "";
        showMeetings();
    }

    View.OnClickListener dateClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject meeting = WmMeetings.currentMeeting();
                // Only the organizer can change the date, and the dialog opens on the meeting's
                // current day.
                if (meeting == null || !WmMeetings.isOrganizer())
                    return;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(meeting.optLong("timestamp_start") * 1000);
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        try {
                            long start = meeting.optLong("timestamp_start");
                            Calendar c = Calendar.getInstance();
                            c.setTimeInMillis(start * 1000);
                            // set(year, month, day) keeps the time of day. A 10:00 start moved two
                            // days later starts at 10:00 on the new day.
                            c.set(year, month, day);
                            long newStart = c.getTimeInMillis() / 1000;
                            meeting.put("timestamp_start", newStart);
                            // The end moves by the same number of seconds as the start, so the
                            // duration is unchanged.
                            meeting.put("timestamp_end", meeting.optLong("timestamp_end") + newStart - start);
                            _currentDay = WmUtils.getDayTs(newStart);
                            // re-insert the meeting so it is placed at its new time
                            WmMeetings.getInstance().removeCurrent();
                            WmMeetings.getInstance().insertCurrent();
                            // Records what kind of change is pending, for the views that read
                            // _todo.
                            _todo = "changeMeetingDay";
                            showMeetingTime();
                            showMeetings();
                            onFieldChange();
                        } catch (Exception ex) {
                            Timber.d("onDateSet exception => " + ex.toString());
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            }
        };
    }

    /**
     * Durations offered in the dialog, in minutes.
     */
    static final int[] DURATIONS = {15, 30, 45, 60, 90, 120, 180, 240};

    View.OnClickListener durationClickListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                final JSONObject meeting = WmMeetings.currentMeeting();
                if (meeting == null || !WmMeetings.isOrganizer())
                    return;
                String[] labels = new String[DURATIONS.length];
                for (int i = 0; i < DURATIONS.length; i++)
                    labels[i] = DURATIONS[i] < 60 ? DURATIONS[i] + " min" : (DURATIONS[i] / 60.0f + " h").replace(".0 ", " ");
                new AlertDialog.Builder(getContext()).setTitle("Duration").setItems(labels, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        try {
                            meeting.put("duration_minutes", DURATIONS[which]);
                            // The end is recomputed from the start. For example, picking 45 sets
                            // it to start + 2700.
                            meeting.put("timestamp_end", meeting.optLong("timestamp_start") + DURATIONS[which] * 60);
                            // Removing and inserting again places the meeting anew in the list
                            // after its end time changed.
                            WmMeetings.getInstance().removeCurrent();
                            WmMeetings.getInstance().insertCurrent();
                            _todo = "changeMeetingDuration";
                            showMeetingTime();
                            showMeetings();
                            onFieldChange();
                        } catch (Exception ex) {
                            Timber.d("duration exception => " + ex.toString());
                        }
                    }
                }).show();
            }
        };
    }

    CompoundButton.OnCheckedChangeListener allDayListener() {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject meeting = WmMeetings.currentMeeting();
                // the same rule as MeDetailsView.showMeeting, whose setChecked lands here too
                if (meeting == null || (meeting.optBoolean("all_day") || meeting.optInt("duration_minutes") >= 23 * 60) == isChecked)
                    return;
                // A non-organizer's switch is put back. That re-entering call sees a state equal
                // to its isChecked and returns at once.
                if (!WmMeetings.isOrganizer()) {
                    buttonView.setChecked(!isChecked);
                    return;
                }
                try {
                    meeting.put("all_day", isChecked);
                    if (isChecked) {
                        // Checking the box moves the start to the day's first second and makes the
                        // meeting span 24 hours.
                        long day = WmUtils.getDayTs(meeting.optLong("timestamp_start"));
                        meeting.put("timestamp_start", day);
                        meeting.put("timestamp_end", day + 24 * 60 * 60);
                        meeting.put("duration_minutes", 24 * 60);
                    } else {
                        // an hour from the same start
                        meeting.put("timestamp_end", meeting.optLong("timestamp_start") + 60 * 60);
                        meeting.put("duration_minutes", 60);
                    }
                    showMeetingTime();
                    onFieldChange();
                } catch (Exception ex) {
                    Timber.d("allDay exception => " + ex.toString());
                }
            }
        };
    }

    /**
     * A new meeting of minutes length at startSec in the given calendar, made the current one;
     * saving it puts it into the phone calendar and on the server.
     */
    JSONObject addMeeting(String name, long startSec, int duration, String calendar) {
        JSONObject meeting = new JSONObject();
        try {
            // the calendar as named in the calendar picker, or its account; else my first calendar
            JSONObject cal = WmCalendarMgr._myCalendars.optJSONObject(0);
            for (int i = 0; i < WmCalendarMgr._myCalendars.length(); i++) {
                JSONObject c = WmCalendarMgr._myCalendars.optJSONObject(i);
                if (c.optString("name").equals(calendar) || c.optString("uid").equals(calendar) || c.optString("account").equals(calendar))
                    cal = c;
            }
            // The organizer is the chosen calendar's account, or the login email when no calendar
            // was found.
            String email = cal != null ? cal.optString("account") : WmLogin.getInstance().getEmail();
            // An empty meeting_uid marks a meeting the server has not assigned. getAvailability
            // and refreshNotes rely on that.
            meeting.put("meeting_uid", "");
            meeting.put("event_id", "");
            meeting.put("meeting_name", name);
            meeting.put("timestamp_start", startSec);
            meeting.put("timestamp_end", startSec + duration * 60);
            meeting.put("duration_minutes", duration);
            meeting.put("all_day", false);
            meeting.put("meeting_location", "");
            meeting.put("meeting_description", "");
            meeting.put("availability", "busy");
            meeting.put("calendar_id", cal != null ? cal.optString("uid") : calendar);
            meeting.put("calendar_name", cal != null ? cal.optString("name") : calendar);
            JSONObject recurrence = new JSONObject();
            recurrence.put("use", false);
            recurrence.put("rule", "");
            meeting.put("recurrence", recurrence);
            JSONObject organizer = new JSONObject();
            organizer.put("name", email);
            organizer.put("email", email);
            organizer.put("type", "required");
            organizer.put("status", "accept");
            meeting.put("organizer", organizer);
            meeting.put("attendees", new JSONArray());
            WmMeetings.setCurrent(meeting);
            // The starting state that Cancel and Save work against, taken before any edit.
            _currentMeetingClone = new JSONObject(meeting.toString());
        } catch (Exception ex) {
            Timber.d("addMeeting exception => " + ex.toString());
        }
        return meeting;
    }

    /** Takes the availability marks off the open meeting's people, before another is opened. */
    void clearAvailability() {
        // Marks left on the previous meeting's people would otherwise show on its next opening
        // before new replies arrive.
        JSONArray attendees = WmMeetings.hasCurrent() ? WmMeetings.getCurrentAttendees() : null;
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            JSONObject att = attendees.optJSONObject(i);
            if (att != null)
                att.remove("availability");
        }
        if (WmMeetings.hasCurrent() && WmMeetings.getCurrentOrganizer() != null)
            WmMeetings.getCurrentOrganizer().remove("availability");
    }

    /**
     * Asks the server how free the open meeting's people are: a meeting it knows by its conflicts,
     * a new one by the participants' days around it.
     */
    private void getAvailability() {
        JSONObject meeting = WmMeetings.currentMeeting();
        if (meeting == null)
            return;
        // A meeting the server knows is asked about by its own conflicts, and the reply comes to
        // onGetMeetingConflicts.
        if (!meeting.optString("meeting_uid").isEmpty()) {
            WmServerMgr.getInstance().methodGetMeetingConflicts(getContext(), meeting, "WmView");
            return;
        }
        try {
            JSONArray participants = new JSONArray();
            // The organizer comes first, then each attendee, as the participants of a meeting the
            // server does not know yet.
            participants.put(WmMeetings.getMeetingOrganizer(meeting));
            JSONArray attendees = WmMeetings.getMeetingAttendees(meeting);
            for (int i = 0; i < attendees.length(); i++)
                participants.put(attendees.optJSONObject(i));
            long day = WmUtils.getDayTs(meeting.optLong("timestamp_start"));
            JSONObject request = new JSONObject();
            request.put("participants", participants);
            // A three-day window around the meeting's day D, from D - 86400 to D + 172800: the day
            // before through the end of the day after.
            request.put("timestamp_start", day - 24 * 60 * 60);
            request.put("timestamp_end", day + 2 * 24 * 60 * 60);
            request.put("duration_minutes", WmMeetings.getDurationMinutes(meeting));
            request.put("exclude_meeting_uid", "");
            WmServerMgr.getInstance().methodGetParticipantConflicts(getContext(), request, "WmView");
        } catch (Exception ex) {
            Timber.d("getAvailability exception => " + ex.toString());
        }
    }

    public void onGetMeetingConflicts(JSONObject data, String meetingUid) {
        JSONObject meeting = WmMeetings.currentMeeting();
        // A reply for a meeting other than the one now open is dropped.
        if (meeting == null || data == null || !meeting.optString("meeting_uid").equals(meetingUid))
            return;
        setAvailability(data);
    }

    /**
     * Marks the organizer and each attendee of the open meeting with the availability the server
     * found for them (normalized email: code); one it did not name is "Unknown".
     */
    private void setAvailability(JSONObject codes) {
        try {
            JSONArray attendees = WmMeetings.getCurrentAttendees();
            // The loop runs one step past the attendees, and the last step marks the organizer.
            // With two attendees, i = 0 and 1 mark them and i = 2 marks the organizer.
            for (int i = 0; i <= attendees.length(); i++) {
                JSONObject att = i < attendees.length() ? attendees.optJSONObject(i) : WmMeetings.getCurrentOrganizer();
                if (att != null)
                    att.put("availability", availabilityText(codes.optInt(WmMeetings.normalizeEmail(att.optString("email")), -1)));
            }
            // The list is redrawn only when it is showing; otherwise the next selectTab draws the
            // marks.
            if (_selectedTab == PEOPLE_TAB)
                showCurrentAttendees();
        } catch (Exception ex) {
            Timber.d("setAvailability exception => " + ex.toString());
        }
    }

    /** The server's codes: 0 available, 1 flexible, 2 conflict, 3 blocked. */
    static String availabilityText(int code) {
        switch (code) {
            case 0: return "Available";
            case 1: return "Flexible";
            case 2: return "Conflict";
            case 3: return "Blocked";
            default: return "Unknown";
        }
    }

    /** The worst code of each email over the open meeting's time, from the daily matrixes. */
    public void onGetParticipantConflicts(JSONObject data) {
        JSONObject meeting = WmMeetings.currentMeeting();
        if (meeting == null || data == null)
            return;
        try {
            JSONObject codes = new JSONObject();
            JSONArray days = data.optJSONArray("daily_data");
            long start = meeting.optLong("timestamp_start"), end = meeting.optLong("timestamp_end");
            for (int d = 0; days != null && d < days.length(); d++) {
                JSONObject day = days.optJSONObject(d);
                JSONObject matrixes = day.optJSONObject("availability_matrixes");
                JSONArray emails = matrixes == null ? null : matrixes.names();
                for (int e = 0; emails != null && e < emails.length(); e++) {
                    String email = emails.getString(e);
                    // Starts from the code already found on earlier days, so an email's worst code
                    // builds up across all the days of the reply.
                    int slot = 0, worst = codes.optInt(WmMeetings.normalizeEmail(email), 0);
                    // Each matrix is a string of "code:count" runs of quarter hours from
                    // day_start. For example, with "0:32,2:4,0:60" and a meeting from 8:00 to
                    // 9:00, the first run ends exactly at 8:00 and does not overlap. The "2:4" run
                    // covers 8:00 to 9:00 and makes the worst code 2.
                    for (String run : matrixes.optString(email).split(",")) {
                        String[] parts = run.split(":");
                        // A run without a colon is skipped without advancing the slot count.
                        if (parts.length < 2)
                            continue;
                        int code = Integer.parseInt(parts[0].trim()), count = Integer.parseInt(parts[1].trim());
                        long runStart = day.optLong("day_start") + slot * 15 * 60, runEnd = runStart + count * 15 * 60;
                        // Half-open ranges: a run that ends exactly at the meeting's start, or
                        // starts at its end, does not count.
                        if (runStart < end && runEnd > start)
                            worst = Math.max(worst, code);
                        slot += count;
                    }
                    codes.put(WmMeetings.normalizeEmail(email), worst);
                }
            }
            setAvailability(codes);
        } catch (Exception ex) {
            Timber.d("onGetParticipantConflicts exception => " + ex.toString());
        }
    }

    /** A set_event reply; a new meeting's server uid and hash also go into its saved state. */
    public void onSaveMeetingResponse(JSONObject result) {
        // A pending note is posted even before the main screen exists, since it depends only on
        // the reply.
        postPendingNote(result);
        if (_mainView == null)
            return;
        JSONObject meeting = WmMeetings.currentMeeting();
        try {
            // The reply's request_id is the event id of the saved meeting. Only a reply for the
            // open meeting updates the saved state, so the uid and hash the save produced are not
            // seen as a change later.
            if (meeting != null && _currentMeetingClone != null && !result.optString("request_id").isEmpty()
                    && result.optString("request_id").equals(meeting.optString("event_id"))) {
                _currentMeetingClone.put("meeting_uid", meeting.optString("meeting_uid"));
                _currentMeetingClone.put("meeting_hash", meeting.optString("meeting_hash"));
            }
        } catch (Exception ex) {
            Timber.d("onSaveMeetingResponse exception => " + ex.toString());
        }
        // The week grid shows a spinner while a save is in flight, and this reply ends it.
        if (WmWeekView.getInstance() != null)
            WmWeekView.getInstance().hideProgressBar();
        showMeetings();
    }

    public void onFrequentValues(String requestId, JSONArray data) {
        // Only the "tags" request is handled; the widgets reload their tag choices from it.
        if (requestId.equals("tags") && MeWidgets.getInstance() != null)
            MeWidgets.getInstance().refreshTags(data);
    }

    // ---------------------------------------------------------------------------------------
    // Notes of the open meeting

    /** The open meeting's note cards, for matching the server's replies to them. */
    java.util.ArrayList<WmNote> _notes = new java.util.ArrayList<>();

    private void buildNotesTab(RelativeLayout notesTab) {
        Context context = getContext();
        LinearLayout compose = new LinearLayout(context);
        compose.setId("notesCompose".hashCode());
        compose.setGravity(Gravity.CENTER_VERTICAL);
        compose.setBackgroundColor(Color.WHITE);
        LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The compose row is pinned to the bottom, and the note list is laid out above it through
        // its ABOVE rule.
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        compose.setLayoutParams(rlp);
        notesTab.addView(compose);

        _accessView = new Spinner(context);
        // Position 0 is public and 1 is private, matching _accessView.
        ArrayAdapter<String> access = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{"Public", "Private"});
        _accessView.setAdapter(access);
        compose.addView(_accessView);

        final EditText noteText = new EditText(context);
        noteText.setHint("Write a note");
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 38 * scaleY);
        noteText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        compose.addView(noteText);

        ImageView send = new ImageView(context);
        send.setImageBitmap(WmUtils.getInstance().getBitmap("send.png"));
        send.setLayoutParams(new LinearLayout.LayoutParams((int) (90 * scaleY), (int) (90 * scaleY)));
        send.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = noteText.getText().toString().trim();
                // A blank or whitespace-only note is not sent.
                if (text.isEmpty())
                    return;
                WmUtils.hideKeyboard(noteText, getContext());
                // The field is cleared before the note is made, so a second tap cannot send the
                // same text again.
                noteText.setText("");
                sendChatNote(text);
            }
        });
        compose.addView(send);

        // A long note opens its own editor; a list opens the action-item list editor for the
        // open meeting.
        compose.addView(composeButton("NOTE", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WmMeetings.currentMeeting() != null)
                    _notes.add(new WmNote("big", "", getContext()));
            }
        }));
        compose.addView(composeButton("LIST", new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WmMeetings.currentMeeting() != null)
                    MeAIView.getInstance().addAIList(WmMeetings.currentMeeting());
            }
        }));

        _notesScroll = new ScrollView(context);
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.ABOVE, compose.getId());
        _notesScroll.setLayoutParams(rlp);
        notesTab.addView(_notesScroll);
        LinearLayout notes = new LinearLayout(context);
        notes.setOrientation(LinearLayout.VERTICAL);
        _notesScroll.addView(notes);
        _notesView = notes;
    }

    private TextView composeButton(String text, OnClickListener listener) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextColor(WmApplication.HEADER_COLOR);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34 * scaleY);
        button.setPadding((int) (15 * scaleX), 0, (int) (15 * scaleX), 0);
        button.setOnClickListener(listener);
        return button;
    }

    /** Asks the server for the open meeting's notes; showNotes draws them. */
    void refreshNotes() {
        JSONObject meeting = WmMeetings.currentMeeting();
        // A meeting not saved yet has no notes on the server.
        if (meeting == null || WmMeetings.isNew())
            return;
        WmServerMgr.getInstance().methodGetNotes(meeting, meeting.optLong("timestamp_start"), meeting.optLong("timestamp_end"), getContext());
    }

    private void sendChatNote(String text) {
        JSONObject meeting = WmMeetings.currentMeeting();
        if (meeting == null)
            return;
        // The note goes into _notes so that the server's reply can be matched to it in
        // onSetNoteResponse.
        _notes.add(new WmNote("chat", text, getContext()));
    }

    /** Draws the notes of the get_notes reply for the open meeting. */
    public void showNotes(JSONObject result) {
        if (_notesView == null)
            return;
        JSONObject meeting = WmMeetings.currentMeeting();
        // The reply's request_id is the uid of the meeting asked about, so a reply for a meeting
        // no longer open is ignored.
        if (meeting == null || !result.optString("request_id").equals(meeting.optString("meeting_uid")))
            return;
        // The view and the list are both cleared before rebuilding, so cards are not doubled.
        _notesView.removeAllViews();
        _notes.clear();
        JSONArray data = result.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            // The reply holds a list of groups, each with its own "notes" array. A WmNote is built
            // for each note.
            JSONArray notes = data.optJSONObject(i).optJSONArray("notes");
            for (int j = 0; notes != null && j < notes.length(); j++)
                _notes.add(new WmNote(notes.optJSONObject(j), getContext()));
        }
    }

    /** A note of a meeting not saved yet (MeAIView's new list): posted once the server has the meeting. */
    WmNote _pendingNote = null;

    /**
     * Adds a note card to the open meeting's notes (a new one at the top, where WmNote puts it) and
     * scrolls to it. A note built by MeAIView gets its owner and items filled first; if its meeting
     * is new, it is posted when the meeting is saved.
     */
    void addNote(WmNote note) {
        // getInfo gives a note built without a view its owner, which its card's header needs.
        note.getInfo();
        // While the open meeting is new, the note waits in _pendingNote for the set_event reply.
        if (WmMeetings.isNew())
            _pendingNote = note;
        if (_notesView == null)
            return;
        // A note built without a card gets one here, before it is scrolled to.
        if (!note.hasView())
            note.createNote(false);
        // The same note is never listed twice, so a reply matches one card.
        if (!_notes.contains(note))
            _notes.add(note);
        // Posted so the scroll happens after layout, when the card's top has its real value.
        _notesScroll.post(new Runnable() {
            @Override
            public void run() {
                _notesScroll.smoothScrollTo(0, note._noteView.getTop());
            }
        });
    }

    /** The set_event reply for the meeting of the kept note: the note is posted with its meeting_hash. */
    private void postPendingNote(JSONObject result) {
        // Only the set_event reply whose request_id equals the pending note's event id posts it.
        if (_pendingNote == null || !result.optString("request_id").equals(_pendingNote.getEventId()))
            return;
        // The note is saved with the hash the server gave the new meeting, and is then forgotten.
        _pendingNote.setMeetingHash(result.optJSONObject("data").optString("meeting_hash"));
        _pendingNote.saveNote();
        _pendingNote = null;
    }

    /** The server's answer to a note saved: the note that sent it takes its new id. */
    public void onSetNoteResponse(JSONObject result) {
        String requestId = result.optString("request_id");
        JSONObject data = result.optJSONObject("data");
        Timber.d("onSetNoteResponse " + requestId);
        // A list saved from the action items panel: the panel's spinner waits for this reload.
        if (_mode == AI_MODE && MeAIView.getInstance().progressBar.getVisibility() == VISIBLE)
            MeAIView.getInstance().refresh();
        // Without data there is no note id to hand out.
        if (data == null)
            return;
        String noteId = data.optString("note_id");
        // A note with an id is matched on it; a new one on its creation time, sent as request_id.
        for (WmNote note : _notes) {
            if (note.getId().isEmpty() ? requestId.equals(Long.toString(note.timestamp())) : note.getId().equals(noteId)) {
                note.setId(noteId);
                if (data.optJSONArray("action_items") != null)
                    note.setItemsIds(data);
                return;
            }
        }
        // Otherwise a note of the week grid's panel: its card's view id is the request id.
        WmWeekView week = WmWeekView.getInstance();
        // Only an all-digit request id is taken as a card's view id. A card found with it keeps
        // the note id in its tag.
        if (week != null && week._notesView != null && requestId.matches("\\d+")) {
            View card = week._notesView.findViewById(Integer.valueOf(requestId));
            if (card != null)
                card.setTag(noteId);
        }
    }

    /**
     * The server's copy of an action item saved: its fields go into the panel's row, which stays the
     * item its note holds; a deleted one is already gone.
     */
    public void onSetActionItemResponse(JSONObject data) {
        // A deleted item, or a reply with no action-item panel, needs no row update.
        if (data == null || data.optBoolean("deleted") || MeAIView.getInstance() == null)
            return;
        ArrayAdapter<JSONObject> rows = MeAIView.getInstance().getAIAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).optString("item_id").equals(data.optString("item_id"))) {
                // The row is replaced with the merge of its current fields and the server's copy,
                // and the search stops at the first row with the same item_id.
                MeAIView.getInstance().updateMeeting(WmNote.merge(rows.getItem(i), data));
                return;
            }
        }
    }

    /** A photo was uploaded: the note of the request carries it as its attachment. */
    void onUploadDone(JSONObject request, JSONObject response) {
        if (response == null) {
            // A failed upload only shows a toast, and no note is changed.
            Toast.makeText(getContext(), "The photo could not be uploaded", Toast.LENGTH_SHORT).show();
            return;
        }
        String requestId = request.optString("request_id");
        Timber.d("onUploadDone " + requestId);
        for (WmNote note : _notes) {
            // A photo sent from a note carries that note's creation time as its request id.
            if (requestId.equals(Long.toString(note.timestamp()))) {
                note.saveAttachment(response);
                return;
            }
        }
        // A photo of the week grid's panel: an attachment note, as saveAttachment makes, whose
        // value is the photo's address, which that panel draws from.
        try {
            JSONObject note = new JSONObject();
            // Only the keys the request actually has are copied into the note.
            String[] keys = {"request_id", "meeting_uid", "timestamp_start", "privacy", "owner_email", "owner_name"};
            for (String key : keys)
                if (request.has(key))
                    note.put(key, request.get(key));
            note.put("note_type", "");
            // The secure address is preferred, and the plain url is used when it is missing.
            note.put("note_value", response.optString("secure_url", response.optString("url")));
            JSONObject attachments = new JSONObject();
            attachments.put("cloudinary", new JSONArray().put(response));
            note.put("attachment_objects", attachments);
            WmServerMgr.getInstance().methodSetNote(note, getContext());
            if (WmWeekView.getInstance() != null)
                WmWeekView.getInstance().addNote("photo", note.optString("note_value"), requestId);
        } catch (Exception ex) {
            Timber.d("onUploadDone exception => " + ex.toString());
        }
    }

    /** A photo was downloaded: it goes into the view the request names. */
    void onImageDownload(JSONObject request, JSONObject response) {
        // The request carries the target view object itself, compared here by identity.
        Object view = request.opt("imageView");
        // The week grid's photo viewer waits under a spinner.
        if (WmWeekView.getInstance() != null && view == WmWeekView.getInstance()._notesViewerImg)
            WmWeekView.getInstance().hideProgressBar();
        if (response == null || !response.has("bitmap"))
            return;
        // The photo is set only when the target is an ImageView and the reply holds a bitmap.
        if (view instanceof ImageView)
            ((ImageView) view).setImageBitmap((Bitmap) response.opt("bitmap"));
    }

    // ---------------------------------------------------------------------------------------
    // Meetings from the phone calendar

    /**
     * The phone calendar's meetings between startSec and endSec: they replace the ones of that
     * window in WmMeetings, and the views show them. May be called off the main thread.
     */
    public void importLocalMeetings(final List<WmGroupItem> meetings, final long startSec, final long endSec) {
        final JSONArray list = new JSONArray();
        // Maps a meeting uid to its phone-calendar event id. It is kept in WmShared and written
        // back after the loop.
        JSONObject uidToEventMap = WmShared.getInstance().getDict("uidToEventMap");
        if (uidToEventMap == null)
            uidToEventMap = new JSONObject();
        JSONObject calMap = WmShared.getInstance().getDict("localCalIdMap");
        for (WmGroupItem gi : meetings) {
            try {
                JSONObject m = new JSONObject();
                // A meeting id of null becomes "", which also keeps it out of uidToEventMap.
                String uid = gi.getGroupItemSample().getMeetingId() == null ? "" : gi.getGroupItemSample().getMeetingId();
                boolean recurring = gi.getRrule() != null && !gi.getRrule().isEmpty();
                // The calendar gives milliseconds; the meeting JSON keeps seconds.
                long start = gi.getStartDate() / 1000;
                m.put("meeting_uid", uid);
                m.put("event_id", gi.getGroupId());
                m.put("meeting_name", gi.getTitle());
                m.put("timestamp_start", start);
                m.put("timestamp_end", start + gi.getDuration() / 1000);
                // Milliseconds to whole minutes, rounded down.
                m.put("duration_minutes", (int) (gi.getDuration() / 60000));
                m.put("all_day", gi.getAllDay());
                m.put("color", gi.getColorName());
                m.put("meeting_location", gi.getLocation() == null ? "" : gi.getLocation());
                m.put("meeting_description", gi.getGroupItemSample().getDescription() == null ? "" : gi.getGroupItemSample().getDescription());
                JSONObject recurrence = new JSONObject();
                recurrence.put("use", recurring);
                recurrence.put("rule", recurring ? gi.getRrule() : "");
                m.put("recurrence", recurrence);
                m.put("organizer", attendeeJson(gi.getOrganizerAttendee()));
                JSONArray attendees = new JSONArray();
                for (WmAttendee att : gi.getAttendees())
                    attendees.put(attendeeJson(att));
                m.put("attendees", attendees);
                // Only the calendar's free availability maps to "free"; anything else is "busy".
                m.put("availability", gi.getAvailability() == CalendarContract.Events.AVAILABILITY_FREE ? "free" : "busy");
                // localCalIdMap turns the phone calendar id into a record holding the server's
                // calendar uid. An unmapped calendar gets an empty calendar_id.
                JSONObject cal = calMap == null ? null : calMap.optJSONObject(gi.getCalenderId());
                m.put("calendar_id", cal == null ? "" : cal.optString("uid"));
                m.put("calendar_local_id", gi.getCalenderId());
                m.put("calendar_name", gi.getCalenderName());
                // occurrences share the uid: only a single event maps to its calendar row
                if (!uid.isEmpty() && !recurring)
                    uidToEventMap.put(uid, gi.getGroupId());
                list.put(m);
            } catch (Exception ex) {
                Timber.d("importLocalMeetings exception => " + ex.toString());
            }
        }
        WmShared.getInstance().setDict("uidToEventMap", uidToEventMap);
        // WmMeetings and the views are changed on the main thread through post, whatever thread
        // built the list.
        post(new Runnable() {
            @Override
            public void run() {
                Timber.d("importLocalMeetings " + list.length());
                WmMeetings wm = WmMeetings.getInstance();
                // Replaces the meetings of the window [startSec, endSec] in WmMeetings with this
                // list, passing the open meeting along.
                wm.importUserMeetings(list, startSec, endSec, WmMeetings.currentMeeting());
                // a meeting saved from the app waits for its calendar copy to link the two uids
                for (int i = 0; i < list.length(); i++) {
                    wm.importMeeting(list.optJSONObject(i));
                    wm.insertMeeting(list.optJSONObject(i));
                }
                showMeetings();
                if (WmWeekView.getInstance() != null)
                    WmWeekView.getInstance().showMeetings(startSec, endSec);
            }
        });
    }

    /** An attendee as the meeting JSON holds it: {name, email, type, status}. */
    private static JSONObject attendeeJson(WmAttendee att) throws Exception {
        JSONObject json = new JSONObject();
        json.put("name", att.getName());
        json.put("email", att.getEmail());
        json.put("type", att.getType());
        json.put("status", att.getNamedStatus());
        return json;
    }

    /** Hashes and note counts of the meetings of a window, from get_meetings_extras. */
    public void showExtras(JSONArray data) {
        try {
            for (int i = 0; data != null && i < data.length(); i++) {
                JSONObject extra = data.optJSONObject(i);
                // Matched by uid and start time, since the occurrences of a recurring meeting
                // share a uid. An extra whose meeting is not in the list is skipped.
                JSONObject meeting = WmMeetings.getInstance().getMeeting(extra.optString("meeting_uid"), extra.optLong("timestamp_start"));
                if (meeting == null)
                    continue;
                // Only these four keys are copied, and only when the reply has them.
                for (String key : new String[]{"meeting_hash", "notes_total", "has_note_agenda", "has_note_summary"}) {
                    if (extra.has(key))
                        meeting.put(key, extra.get(key));
                }
            }
            showMeetings();
        } catch (Exception ex) {
            Timber.d("showExtras exception => " + ex.toString());
        }
    }

    public void onGetMeetingInfo(JSONObject info) {
        if (info == null)
            return;
        try {
            // Accepts either key spelling, "uid"/"start" or "meeting_uid"/"timestamp_start".
            JSONObject meeting = WmMeetings.getInstance().getMeeting(info.optString("uid", info.optString("meeting_uid")), info.optLong("start", info.optLong("timestamp_start")));
            if (meeting == null)
                return;
            JSONArray names = info.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                // Only tags, participants and the hash are taken from the info.
                if (key.equals("tags") || key.equals("participants") || key.equals("meeting_hash"))
                    meeting.put(key, info.get(key));
            }
            // The tags are redrawn when the updated meeting is the one open.
            if (meeting == WmMeetings.currentMeeting() && _detailsView != null)
                _detailsView.showMeetingTags();
        } catch (Exception ex) {
            Timber.d("onGetMeetingInfo exception => " + ex.toString());
        }
    }

    public void onGetMeetingDetails(JSONObject data, String requestId) {
        if (data == null)
            return;
        // Accepts the meeting either wrapped under "meeting" or as the data itself.
        JSONObject meeting = data.optJSONObject("meeting") != null ? data.optJSONObject("meeting") : data;
        JSONObject known = WmMeetings.getInstance().getMeeting(meeting.optString("meeting_hash"));
        // The list's own object, found by hash, is preferred, so edits made in the panel change
        // the entry the lists show.
        WmMeetings.setCurrent(known != null ? known : meeting);
        try {
            // The saved state taken here is what Cancel restores and Save compares with.
            _currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
        } catch (Exception ignore) {}
        onSelectMeeting();
    }

    // ---------------------------------------------------------------------------------------
    // Search

    /** Searches the server; an organisation member searches the organisation's meetings. */
    void search(String keyword) {
        WmUtils.hideKeyboard(_searchView, getContext());
        // A blank search closes the results and selects the current mode again, which restores its
        // title.
        if (keyword.trim().isEmpty()) {
            MeSearchView.getInstance().setVisibility(GONE);
            selectMode(_mode);
            return;
        }
        // An account with at least one organisation searches across it; any other account searches
        // only its own meetings.
        if (WmLogin.getInstance().getOrganizations() != null && WmLogin.getInstance().getOrganizationCounter() > 0)
            WmServerMgr.getInstance().methodGroupSearch(keyword, getContext());
        else
            WmServerMgr.getInstance().methodSearch(keyword, getContext());
    }

    public void showSearchResults(JSONObject data) {
        if (_mainView == null || data == null)
            return;
        JSONArray meetings = data.optJSONArray("meetings");
        if (meetings == null)
            meetings = new JSONArray();
        WmMeetings.getInstance().setSearchResults(meetings);
        // The panel is closed so the results show above the content.
        hideData();
        MeSearchView search = MeSearchView.getInstance();
        search.show();
        search.showMeetings(meetings);
        search.bringToFront();
        showTitle("Found " + meetings.length());
    }

    public void showSimilar(JSONObject result) {
        JSONArray meetings = result.optJSONArray("data");
        // The reply's data may be the meeting array itself or an object holding "meetings". Both
        // shapes end up in showSearchResults.
        if (meetings == null && result.optJSONObject("data") != null)
            meetings = result.optJSONObject("data").optJSONArray("meetings");
        if (meetings == null)
            meetings = new JSONArray();
        try {
            JSONObject data = new JSONObject();
            data.put("meetings", meetings);
            showSearchResults(data);
        } catch (Exception ignore) {}
    }

    public void onGetStatsUrl(String url) {
        if (url == null || url.isEmpty())
            return;
        // Opens the address with ACTION_VIEW, so the system picks the app that shows it.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    // ---------------------------------------------------------------------------------------
    // Account, contacts, profiles

    /**
     * The lists the main screen draws from: the profiles (name, photo) of the people of the
     * meetings, once the calendar import that runs beside it has merged them.
     */
    void loadLists() {
        post(new Runnable() {
            @Override
            public void run() {
                // A JSONObject used as a set, keyed by normalized email, so each person is asked
                // for once.
                JSONObject emails = new JSONObject();
                try {
                    for (int i = 0; i < WmMeetings.getInstance().count(); i++) {
                        JSONObject m = WmMeetings.getInstance()._meetings.get(i);
                        JSONArray people = WmMeetings.getMeetingAttendees(m);
                        for (int j = 0; people != null && j < people.length(); j++)
                            emails.put(WmMeetings.normalizeEmail(people.optJSONObject(j).optString("email")), true);
                        // The organizer of each meeting is added too, not only the attendees.
                        emails.put(WmMeetings.normalizeEmail(WmMeetings.getMeetingOrganizer(m).optString("email")), true);
                    }
                    // Drops the empty key that people without an email produced.
                    emails.remove("");
                } catch (Exception ex) {
                    Timber.d("loadLists exception => " + ex.toString());
                }
                WmServerMgr.getInstance().methodGetProfiles(getContext(), emails);
            }
        });
    }

    public void onGetBlockedTimes(JSONObject data) {
        _blockedTimes = data;
    }

    public void onProfileList(JSONArray userProfiles) {
        for (int i = 0; userProfiles != null && i < userProfiles.length(); i++) {
            JSONObject profile = userProfiles.optJSONObject(i);
            String email = profile.optString("email");
            // Each profile is kept in WmShared under its normalized email. A profile without an
            // email is skipped.
            if (!email.isEmpty())
                WmShared.getInstance().setDict(WmMeetings.normalizeEmail(email), profile);
        }
    }

    void setContacts(JSONArray contacts) {
        _contacts = contacts;
    }

    JSONArray getContactsInfo() { return _contacts; }

    /** The contacts as offered when inviting: "name email", or the email alone when unnamed. */
    String[] getContacts() {
        if (_contacts == null)
            return null;
        String[] list = new String[_contacts.length()];
        for (int i = 0; i < _contacts.length(); i++) {
            JSONObject c = _contacts.optJSONObject(i);
            String name = c.optString("name"), email = c.optString("email");
            // A contact whose name equals its email shows once. For example, "Ann" with "ann@x"
            // gives "Ann ann@x", while an unnamed contact stored as its email shows just the
            // email.
            list[i] = name.equals(email) ? name : name + " " + email;
        }
        return list;
    }

    void onAccessContactsGranted() {
        // Loads the contacts in the background and asks the server for the feed events.
        new WmAsync(getContext()).execute("getContacts");
        WmServerMgr.getInstance().methodGetFeedEvents(getContext());
    }

    // ---------------------------------------------------------------------------------------
    // Errors

    public void onCommunicationError() {
        // A failure during login leaves the login spinner up unless it is hidden here.
        if (WmLogin.getInstance() != null)
            WmLogin.getInstance().progressBar.setVisibility(GONE);
        Toast.makeText(getContext(), "The server can't be reached", Toast.LENGTH_SHORT).show();
    }

    public void onRequestError() {
        Toast.makeText(getContext(), "The server could not do that", Toast.LENGTH_SHORT).show();
    }
}
