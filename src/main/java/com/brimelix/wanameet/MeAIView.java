/*
 * Builds and drives a full-screen panel with two modes: a filterable list of meetings, their notes
 * and their action items, and a list of meetings, note lists, notes and decisions. refresh() asks
 * WmServerMgr for data, and onGetAIResponse and onGetNoteListResponse store the replies.
 * showMeetings then flattens the stored meetings through the isVisible* filters into aiAdapter,
 * whose rows are drawn by showMeetingHeader, showNoteHeader or WmNote.showActionItem. An overlay
 * editor (aiListView), opened by addAIList or editAIList, holds one row per action item, with
 * swipe gestures for indenting and deleting. Its save button writes those rows into a WmNote and
 * into either a given meeting or a newly created one, while currentMode picks which adapter the
 * list shows.
 */
package com.brimelix.wanameet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;
import com.bridadex.AIGraph;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Starts hidden (GONE); refresh() makes it visible. The single instance is held in _instance and
 * handed out by both getInstance methods.
 */
public class MeAIView extends RelativeLayout {

    static final int NO_MODE = -1;
    /**
     * Values of currentMode; changeMode cycles between ACTION_ITEMS_MODE and DECISIONS_MODE by
     * adding one modulo two.
     */
    static final int ACTION_ITEMS_MODE = 0;
    static final int DECISIONS_MODE = 1;

    /**
     * Set by the first getInstance(Context) call and returned unchanged afterwards.
     */
    private static MeAIView _instance = null;

    /**
     * Indexed by status_code / 10 + 1 when a status is shown, so code 0 gives Open and code 50
     * gives Closed. Index 0 is the blank "no filter" entry of statusSpinner, and isVisibleAI maps
     * spinner position p back to status_code (p - 1) * 10.
     */
    public static String[] STATUS_NAMES = {"", "Open", "In Progress", "On Hold", "Almost Done", "Done", "Closed"};
    /**
     * Same order and indexing as STATUS_NAMES, used by showDecision for lists whose list_language
     * is Heb.
     */
    public static String[] STATUS_NAMES_HEB = {"", "חדש", "בעבודה", "הופסק", "קרוב לסיום", "הסתיים", "סגור"};
    /**
     * Indexed by Calendar.MONTH (0 for the first month), used by showDecision to write Hebrew due
     * dates.
     */
    public static String[] MONTHES_HEB = {"ינואר", "פברואר", "מרץ", "אפריל", "מאי", "יוני", "יולי", "אוגוסט", "ספטמבר", "אוקטובר", "נובמבר", "דצמבר"};


    /**
     * Creates the view with the given context only on the first call; later calls return the same
     * object and ignore their context argument.
     */
    public static MeAIView getInstance(Context context) {

        if (_instance == null) {

            _instance = new MeAIView(context);
        }

        return _instance;
    }


    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static MeAIView getInstance() {

        return _instance;
    }


    ProgressBar progressBar = null;
    RelativeLayout filterHeader = null;
    ImageView refreshBtn = null;
    ImageView expandSearch = null;
    ImageView collapseSearch = null;
    RelativeLayout filterView = null;
    ListView meetingsList = null;
    ArrayAdapter<JSONObject> aiAdapter = null;
    ArrayAdapter<JSONObject> decisionsAdapter = null;
    ScrollView meetingsScroll = null;
    LinearLayout meetingsView = null;
    ImageView headerShadeView = null;
    ImageView filterShadeView = null;
    RadioButton allMeetings = null;
    /**
     * Profile objects keyed by email, rebuilt by onGetAIResponse and read for display names and
     * image URLs; it stays null until the first action-item response arrives.
     */
    JSONObject profiles = null;
    /**
     * Owner emails in the same order as the ownersSpinner entries: spinner position p maps to
     * owners[p - 1], because position 0 is the blank "any owner" entry.
     */
    JSONArray owners = null;
    /**
     * Assignee emails in assigneesSpinner order, with the same offset of one as owners.
     */
    JSONArray assignees = null;
    TextView filterText = null;
    TextView counterView = null;

    EditText searchText = null;
    Spinner dueSpinner = null;
    Spinner ownersSpinner = null;
    Spinner assigneesSpinner = null;
    Spinner statusSpinner = null;
    Spinner prioritySpinner = null;
    Spinner typeSpinner = null;
    CheckBox allFields = null;

    RelativeLayout aiListView = null;
    Spinner calendarSpinner = null;
    EditText newAiView = null;
    ImageView plusBtn = null;
    ScrollView aiViewScroll = null;
    LinearLayout aiView = null;
    EditText noteTitle = null;
    View saveView = null;
    ImageView saveImg = null;
    /**
     * Meeting the open editor adds its list to; when it is null, saving creates a new meeting
     * named from the list's rows.
     */
    JSONObject currentMeeting = null;
    /**
     * Note being edited. It is null while a new list is built, and that null also stops newAiEntry
     * from adding rows to a note.
     */
    WmNote currentNote = null;
    /**
     * Previous statusSpinner position, which statusListener compares with the new one to tell when
     * the Closed entry is entered or left.
     */
    int lastStatus = 0;
    /**
     * Editor row clicked last; onSaveActionItem stores the edited action item back on it as its
     * tag.
     */
    LinearLayout activeLayout = null;
    /**
     * Meetings from the last action-item response. insertMeeting keeps them in ascending start
     * order, and showMeetings reads them from the end, newest first.
     */
    MeJSONArray _meetings = null;
    /**
     * Selects which adapter meetingsList shows and which server request refresh() sends.
     */
    int currentMode = ACTION_ITEMS_MODE;

    @SuppressLint("ClickableViewAccessibility")
    public MeAIView(Context context) {

        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.WHITE);
        setVisibility(GONE);

        filterHeader = new RelativeLayout(getContext());
        // IDs come from String.hashCode so that the RelativeLayout BELOW rules further down can
        // refer to these views without XML resources.
        filterHeader.setId("filterHeader".hashCode());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filterHeader.setLayoutParams(lp);
        filterHeader.setBackgroundColor(Color.parseColor("#E1E1E1"));
        addView(filterHeader);

        filterView = new RelativeLayout(getContext());
        filterView.setId("filterView".hashCode());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, filterHeader.getId());
        filterView.setLayoutParams(lp);
        filterView.setBackgroundColor(Color.parseColor("#E1E1E1"));
        addView(filterView);
        filterView.setVisibility(GONE);

        meetingsList = new ListView(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, filterView.getId());
        meetingsList.setLayoutParams(lp);
        addView(meetingsList);

        /* ----------------------------------------------------------------------------------------
           List Adapters:
           ---------------------------------------------------------------------------------------- */


        aiAdapter = new ArrayAdapter<JSONObject>(getContext(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup container) {

                // Each entry gets a fresh view on every call, because convertView is not reused.
                // The kind of entry is told by its keys: a meeting has meeting_name, a note has
                // note_title, and anything else is drawn as an action item whose meeting_hash was
                // stamped on it by showMeetings.
                JSONObject n = getItem(position);

                // Tested before note_title, so an object that has both keys is drawn as a meeting
                // header.
                if (n.has("meeting_name"))

                    return showMeetingHeader(n);

                if (n.has("note_title"))

                    return showNoteHeader(n);

                // Assume it is ai

                return WmNote.showActionItem(WmMeetings.getInstance().getMeeting(n.optString("meeting_hash", "")), null, n, "aiView", null, this.getContext());
            }
        };

        meetingsList.setAdapter(aiAdapter);

        // Same key tests as aiAdapter plus list_title for note lists and decision_id for
        // decisions; onGetNoteListResponse fills it in the order meeting, list, note, decisions.
        decisionsAdapter = new ArrayAdapter<JSONObject>(getContext(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup container) {

                JSONObject n = getItem(position);

                // The tests run in this order, so an object that has several of these keys gets
                // the view of the first one that matches.
                if (n.has("meeting_name"))

                    return showMeetingHeader(n);

                if (n.has("note_title"))

                    return showNoteHeader(n);

                if (n.has("list_title"))

                    return showList(n);

                if (n.has("decision_id"))

                    return showDecision(n);

                // Assume it is ai

                return WmNote.showActionItem(WmMeetings.getInstance().getMeeting(n.optString("meeting_hash", "")), null, n, "aiView", null, this.getContext());

            }
        };


        /* ----------------------------------------------------------------------------------------
           Meetings View Area:
           ---------------------------------------------------------------------------------------- */

        meetingsScroll = new ScrollView(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, filterView.getId());
        meetingsScroll.setLayoutParams(lp);

        meetingsView = new LinearLayout(getContext());
        meetingsView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        meetingsView.setOrientation(LinearLayout.VERTICAL);
        meetingsScroll.addView(meetingsView);

        /* ----------------------------------------------------------------------------------------
           Header Area:
           ---------------------------------------------------------------------------------------- */


        RadioGroup searchMeetings = new RadioGroup(getContext());
        searchMeetings.setId("meetings".hashCode());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // All sizes and margins are design pixels multiplied by WmView.scaleX or WmView.scaleY, so
        // the layout scales with the screen.
        lp.topMargin = (int) (WmView.scaleY * 20.0f);
        lp.leftMargin = (int) (WmView.scaleX * 30.0f);
        searchMeetings.setLayoutParams(lp);
        searchMeetings.setOrientation(RadioGroup.HORIZONTAL);
        filterHeader.addView(searchMeetings);


        // The progress bar and refreshBtn sit in the same top-right corner; the code shows one and
        // hides the other while a request is pending.
        progressBar = new ProgressBar(getContext());
        lp = new LayoutParams((int) (WmView.scaleY * 80.0f), (int) (WmView.scaleY * 80.0f));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 20.0f);
        lp.rightMargin = (int) (WmView.scaleX * 20.0f);
        progressBar.setLayoutParams(lp);
        filterHeader.addView(progressBar);

        refreshBtn = new ImageView(getContext());
        refreshBtn.setImageBitmap(WmUtils.getInstance().getBitmap("refresh.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 60.0f), (int) (WmView.scaleY * 60.0f));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 30.0f);
        lp.rightMargin = (int) (WmView.scaleX * 30.0f);
        refreshBtn.setLayoutParams(lp);
        filterHeader.addView(refreshBtn);

        refreshBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reloads the data for whichever mode is current.
                refresh();

            }
        });

        counterView = new TextView(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 30.0f);
        // Right margins of 150 for the counter and 200 for the filter summary place these texts to
        // the left of the buttons, which sit at margins 30 and 90.
        lp.rightMargin = (int) (WmView.scaleX * 150.0f);
        counterView.setLayoutParams(lp);
        counterView.setTextColor(Color.DKGRAY);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40.0f);
        counterView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        filterHeader.addView(counterView);

        filterText = new TextView(getContext());
        // Fixed at 400 scaled px wide and ellipsized at the end, so a long summary from showFilter
        // is cut off instead of overlapping the counter.
        lp = new LayoutParams((int) (WmView.scaleX * 400.0f), LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 30.0f);
        lp.rightMargin = (int) (WmView.scaleX * 200.0f);
        filterText.setLayoutParams(lp);
        filterText.setTextColor(Color.DKGRAY);
        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);
        filterText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        filterText.setEllipsize(TextUtils.TruncateAt.END);
        filterText.setGravity(Gravity.RIGHT);
        filterHeader.addView(filterText);

        // expandSearch and collapseSearch share one position; the two listeners below swap which
        // of them is visible.
        expandSearch = new ImageView(getContext());
        expandSearch.setImageBitmap(WmUtils.getInstance().getBitmap("expand.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 60.0f), (int) (WmView.scaleY * 60.0f));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 30.0f);
        lp.rightMargin = (int) (WmView.scaleX * 90.0f);
        expandSearch.setLayoutParams(lp);
        filterHeader.addView(expandSearch);

        collapseSearch = new ImageView(getContext());
        collapseSearch.setImageBitmap(WmUtils.getInstance().getBitmap("collapse.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 60.0f), (int) (WmView.scaleY * 60.0f));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 30.0f);
        lp.rightMargin = (int) (WmView.scaleX * 90.0f);
        collapseSearch.setLayoutParams(lp);
        filterHeader.addView(collapseSearch);

        collapseSearch.setVisibility(GONE);

        expandSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the filter panel and swaps the shade strip under the header for the one
                // under the panel; collapsing reverses all five changes.
                expandSearch.setVisibility(GONE);
                collapseSearch.setVisibility(VISIBLE);
                filterView.setVisibility(VISIBLE);
                headerShadeView.setVisibility(GONE);
                filterShadeView.setVisibility(VISIBLE);
            }
        });

        collapseSearch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                expandSearch.setVisibility(VISIBLE);
                collapseSearch.setVisibility(GONE);
                filterView.setVisibility(GONE);
                headerShadeView.setVisibility(VISIBLE);
                filterShadeView.setVisibility(GONE);
            }
        });


        RadioButton myMeetings = new RadioButton(getContext());
        myMeetings.setHint("My meetings");
        searchMeetings.addView(myMeetings);
        // My meetings is the default; the server requests send allMeetings.isChecked() as the
        // scope.
        myMeetings.setChecked(true);

        allMeetings = new RadioButton(getContext());
        allMeetings.setHint("All meetings");
        searchMeetings.addView(allMeetings);

        /* ----------------------------------------------------------------------------------------
           Filter Area:
           ---------------------------------------------------------------------------------------- */

        searchText = new EditText(getContext());
        searchText.setId("searchText".hashCode());
        lp = new LayoutParams((int) (WmView.scaleX * 500), LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (WmView.scaleX * 50);
        lp.bottomMargin = (int) (WmView.scaleY * 20);
        searchText.setLayoutParams(lp);
        searchText.setHint("Search");
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50.0f);
        searchText.setInputType(InputType.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        filterView.addView(searchText);

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Pressing the IME action reapplies every filter with the new search text;
                // returning false leaves the editor's default handling in place.
                showMeetings();

                return false;
            }
        });

        LinearLayout statusLayout = new LinearLayout(getContext());
        statusLayout.setId("statusLayout".hashCode());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (WmView.scaleY * 80.0f));
        lp.addRule(BELOW, searchText.getId());
        lp.leftMargin = (int) (WmView.scaleX * 50);
        lp.bottomMargin = (int) (WmView.scaleY * 10);
        statusLayout.setLayoutParams(lp);
        filterView.addView(statusLayout);

        LinearLayout ownershipLayout = new LinearLayout(getContext());
        ownershipLayout.setId("ownership".hashCode());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (WmView.scaleY * 80.0f));
        lp.addRule(BELOW, statusLayout.getId());
        lp.leftMargin = (int) (WmView.scaleX * 50);
        ownershipLayout.setLayoutParams(lp);
        filterView.addView(ownershipLayout);

        TextView ownersLabel = new TextView(getContext());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        ownersLabel.setLayoutParams(p);
        ownersLabel.setText("Owner: ");
        ownershipLayout.addView(ownersLabel);

        // Shared by the owner, assignee and priority spinners: any new selection reruns the
        // filters.
        AdapterView.OnItemSelectedListener refreshMeetings = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                showMeetings();
            }
        };

        AdapterView.OnItemSelectedListener statusListener = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 6 is Closed in STATUS_NAMES. Choosing it or leaving it does not rerun
                // showMeetings, while any other change does. Example: Open (1) to Done (5)
                // refilters, Done (5) to Closed (6) does not, and Closed (6) back to Open (1) does
                // not either.
                int oldPosition = lastStatus;

                lastStatus = position;

                if (position != 6 && oldPosition != 6)
                    showMeetings();
            }
        };


        /* ----------------------------------------------------------------------------------------
           Owners:
           ---------------------------------------------------------------------------------------- */

        ownersSpinner = new Spinner(getContext());
        ownersSpinner.setId("owners".hashCode());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        ownersSpinner.setLayoutParams(p);
        ownershipLayout.addView(ownersSpinner);
        ownersSpinner.setOnItemSelectedListener(refreshMeetings);

        TextView assigneesLabel = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        assigneesLabel.setLayoutParams(p);
        assigneesLabel.setText("Assignee:");
        ownershipLayout.addView(assigneesLabel);

        /* ----------------------------------------------------------------------------------------
           Assignees:
           ---------------------------------------------------------------------------------------- */

        assigneesSpinner = new Spinner(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        assigneesSpinner.setLayoutParams(p);
        ownershipLayout.addView(assigneesSpinner);
        assigneesSpinner.setOnItemSelectedListener(refreshMeetings);

        TextView dueLabel = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        dueLabel.setLayoutParams(p);
        dueLabel.setText("Due:");
        ownershipLayout.addView(dueLabel);

        /* ----------------------------------------------------------------------------------------
           Due Dates:
           ----------------------------------------------------------------------------------------*/

        dueSpinner = new Spinner(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        dueSpinner.setLayoutParams(p);
        ownershipLayout.addView(dueSpinner);
        // Position 0 is blank and means no due filter; positions 1 to 3 are the three cases
        // handled in isVisibleAI.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"", "No Due", "Due week", "Over due"});
        dueSpinner.setAdapter(adapter);

        dueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                showMeetings();

            }
        });

        /* ----------------------------------------------------------------------------------------
           Types:
           ----------------------------------------------------------------------------------------*/

        TextView typeLabel = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        typeLabel.setLayoutParams(p);
        typeLabel.setText("Type: ");
        statusLayout.addView(typeLabel);

        typeSpinner = new Spinner(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        typeSpinner.setLayoutParams(p);
        statusLayout.addView(typeSpinner);
        // Entries are compared with item_type ignoring case, so Task matches task; position 0
        // means any type.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"", "Task", "Feature", "Bug"});
        typeSpinner.setAdapter(adapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> parent) {


            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Shows the chosen type at once; in action-items mode, showMeetings then rewrites
                // the whole summary through showFilter.
                filterText.setText((String) typeSpinner.getSelectedItem());

                showMeetings();
            }
        });


        /* ----------------------------------------------------------------------------------------
           Status:
           ---------------------------------------------------------------------------------------- */


        TextView statusLabel = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        statusLabel.setLayoutParams(p);
        statusLabel.setText("Status:");
        statusLayout.addView(statusLabel);


        statusSpinner = new Spinner(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        statusSpinner.setLayoutParams(p);
        statusLayout.addView(statusSpinner);
        // Uses STATUS_NAMES directly, so spinner position p filters for status_code (p - 1) * 10.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, STATUS_NAMES);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setOnItemSelectedListener(statusListener);


        /* ----------------------------------------------------------------------------------------
           Priority:
           ---------------------------------------------------------------------------------------- */

        TextView priorityLabel = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 100.0f), LayoutParams.WRAP_CONTENT);
        priorityLabel.setLayoutParams(p);
        priorityLabel.setText("Priority: ");
        statusLayout.addView(priorityLabel);

        prioritySpinner = new Spinner(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 200.0f), LayoutParams.WRAP_CONTENT);
        prioritySpinner.setLayoutParams(p);
        statusLayout.addView(prioritySpinner);
        // The position is compared directly with the item's priority value: Low is 1, Medium 2 and
        // High 3.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"", "Low", "Medium", "High"});
        prioritySpinner.setAdapter(adapter);
        prioritySpinner.setOnItemSelectedListener(refreshMeetings);

        allFields = new CheckBox(getContext());
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, ownershipLayout.getId());
        lp.leftMargin = (int) (WmView.scaleX * 30.0f);
        lp.bottomMargin = (int) (WmView.scaleY * 10.0f);
        allFields.setLayoutParams(lp);
        allFields.setHint("All fields");
        allFields.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);
        // Checked by default. Toggling it reruns the filters, and other code reads its state
        // through showFields().
        allFields.setChecked(true);

        allFields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                showMeetings();

            }
        });

        searchMeetings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // Switching between my meetings and all meetings reloads from the server, because
                // the scope is part of the request rather than a local filter.
                refresh();
            }
        });

        /* ----------------------------------------------------------------------------------------
           Shade Area:
           ---------------------------------------------------------------------------------------- */

        headerShadeView = new ImageView(getContext());
        headerShadeView.setImageBitmap(WmUtils.getInstance().getBitmap("shade.png"));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 30.0f));
        lp.topMargin = (int) (WmView.scaleY * 115.0f);
        headerShadeView.setLayoutParams(lp);

        filterShadeView = new ImageView(getContext());
        filterShadeView.setImageBitmap(WmUtils.getInstance().getBitmap("shade.png"));
        // Full display width, with a fixed top margin of 540 scaled px that places it under the
        // expanded filter panel.
        lp = new LayoutParams(WmApplication.displaySize.x, (int) (WmView.scaleY * 30.0f));
        lp.topMargin = (int) (WmView.scaleY * 540.0f);
        filterShadeView.setLayoutParams(lp);
        filterShadeView.setVisibility(GONE);


        /* ----------------------------------------------------------------------------------------
           New AI Button:
           ---------------------------------------------------------------------------------------- */

        plusBtn = new ImageView(getContext());
        plusBtn.setImageBitmap(WmUtils.getInstance().getBitmap("plus_ai.png"));
        // The 180 px button in the bottom-right corner opens addAIList(null), which starts a new
        // list that will create a new meeting.
        lp = new LayoutParams((int) (WmView.scaleY * 180.0f), (int) (WmView.scaleY * 180.0f));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.bottomMargin = (int) (WmView.scaleY * 50.0f);
        lp.rightMargin = (int) (WmView.scaleX * 50.0f);

        plusBtn.setLayoutParams(lp);
        addView(plusBtn);

        /* ----------------------------------------------------------------------------------------
         * New Action Item View:
         ---------------------------------------------------------------------------------------- */

        aiListView = new RelativeLayout(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        aiListView.setLayoutParams(lp);
        aiListView.setBackgroundColor(Color.WHITE);
        aiListView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Consuming every touch keeps taps on empty parts of the overlay from reaching the
                // views underneath it.
                return true;
            }
        });


        RelativeLayout aiListHeader = new RelativeLayout(getContext());
        aiListHeader.setId("minutesHeader".hashCode());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 162));
        aiListHeader.setLayoutParams(lp);
        aiListHeader.setBackgroundColor(WmApplication.HEADER_COLOR);
        aiListView.addView(aiListHeader);

        // Transparent 100 x 120 hit area over the white_x icon in the top-left corner; a click on
        // it discards the typed text and closes the editor.
        View cancelView = new RelativeLayout(context);
        lp = new LayoutParams((int) (WmView.scaleX * 100), (int) (WmView.scaleY * 120));
        cancelView.setLayoutParams(lp);
        aiListHeader.addView(cancelView);

        ImageView cancelImg = new ImageView(getContext());
        cancelImg.setImageBitmap(WmUtils.getInstance().getBitmap("white_x.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
        lp.topMargin = (int) (WmView.scaleY * 50);
        lp.leftMargin = (int) (WmView.scaleY * 50);
        cancelImg.setLayoutParams(lp);
        aiListHeader.addView(cancelImg);

        // Hit area over the check icon; both stay hidden until the list gets a row or an existing
        // note is opened.
        saveView = new RelativeLayout(context);
        lp = new LayoutParams((int) (WmView.scaleX * 200), (int) (WmView.scaleY * 120));
        lp.addRule(ALIGN_PARENT_RIGHT);
        saveView.setLayoutParams(lp);
        aiListHeader.addView(saveView);

        saveView.setVisibility(GONE);

        saveImg = new ImageView(getContext());
        saveImg.setImageBitmap(WmUtils.getInstance().getBitmap("check.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 80), (int) (WmView.scaleY * 80));
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 35);
        lp.rightMargin = (int) (WmView.scaleY * 35);
        saveImg.setLayoutParams(lp);
        aiListHeader.addView(saveImg);

        saveImg.setVisibility(GONE);

        final RelativeLayout newAiBox = new RelativeLayout(getContext());
        newAiBox.setId("newAiBox".hashCode());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 140.0f));
        lp.addRule(BELOW, aiListHeader.getId());
        lp.topMargin = (int) (WmView.scaleY * 54);
        lp.leftMargin = lp.rightMargin = (int) (WmView.scaleX * 50);
        newAiBox.setLayoutParams(lp);
        aiListView.addView(newAiBox);

        // Outer and inner radii with a 5 px inset draw a rounded outline in the header color
        // around the input rather than a filled box.
        float[] outerR = new float[]{10, 10, 10, 10, 10, 10, 10, 10, 10};
        float[] radius = new float[]{10, 10, 10, 10, 10, 10, 10, 10, 10};
        RectF inset = new RectF(5, 5, 5, 5);
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerR, inset, radius));
        shape.getPaint().setColor(WmApplication.HEADER_COLOR);
        newAiBox.setBackground(shape);

        newAiView = new EditText(getContext());
        newAiView.setHint("Add new action item");
        newAiView.setInputType(InputType.TYPE_CLASS_TEXT);
        newAiView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.leftMargin = (int) (WmView.scaleX * 50);
        lp.rightMargin = (int) (WmView.scaleX * 100);
        newAiView.setLayoutParams(lp);
        newAiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 60.0f);
        newAiView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        newAiView.setHintTextColor(Color.parseColor("#c4c4c4"));
        // Tints the EditText underline white so that it blends into the box.
        newAiView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        newAiBox.addView(newAiView);

        ImageView newAiBtn = new ImageView(getContext());
        newAiBtn.setImageBitmap(WmUtils.getInstance().getBitmap("blue_plus.png"));
        lp = new LayoutParams((int) (WmView.scaleY * 60), (int) (WmView.scaleY * 60));
        lp.addRule(CENTER_VERTICAL);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.rightMargin = (int) (WmView.scaleX * 20);
        newAiBtn.setLayoutParams(lp);
        newAiBox.addView(newAiBtn);

        newAiBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Empty text is ignored by newAiEntry, so tapping the button with an empty field
                // adds nothing but still clears the field and hides the keyboard.
                newAiEntry(newAiView.getText().toString(), null);
                newAiView.setText("");
                WmUtils.hideKeyboard(newAiView, getContext());
            }
        });

        calendarSpinner = new Spinner(getContext()) {

            @Override
            protected void onDraw(Canvas c) {

                // Resizes the text of the shown choice before every draw, so it uses the scaled 40
                // px size instead of the default size of the dropdown layout.
                if (getChildCount() > 0) {

                    TextView text = (TextView) getChildAt(0);

                    if (text != null)

                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
                }

                super.onDraw(c);
            }
        };

        calendarSpinner.setId("calendarSpinner".hashCode());
        // At scale 1, 50 + 690 px on the left and 290 + 50 px for the right-aligned privacy
        // spinner fill a 1080 px row.
        lp = new LayoutParams((int) (WmView.scaleX * 690), LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, newAiBox.getId());
        lp.topMargin = (int) (WmView.scaleY * 20);
        lp.leftMargin = (int) (WmView.scaleX * 50);
        calendarSpinner.setLayoutParams(lp);
        aiListView.addView(calendarSpinner);

        Spinner privacySpinner = new Spinner(getContext()) {

            @Override
            protected void onDraw(Canvas c) {

                if (getChildCount() > 0) {

                    TextView text = (TextView) getChildAt(0);

                    if (text != null)

                        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
                }

                super.onDraw(c);
            }
        };

        privacySpinner.setId("privacySpinner".hashCode());
        lp = new LayoutParams((int) (WmView.scaleX * 290), LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, newAiBox.getId());
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.topMargin = (int) (WmView.scaleY * 20);
        lp.rightMargin = (int) (WmView.scaleX * 50);
        privacySpinner.setLayoutParams(lp);
        aiListView.addView(privacySpinner);
        // Choices are public and private.
        privacySpinner.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, new String[]{"public", "private"}));


        /* ----------------------------------------------------------------------------------------
           Note Title:
           ---------------------------------------------------------------------------------------- */


        noteTitle = new EditText(getContext());
        noteTitle.setId("noteTitle".hashCode());
        noteTitle.setHint("Action item list");
        noteTitle.setInputType(InputType.TYPE_CLASS_TEXT);
        noteTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(BELOW, newAiBox.getId());
        lp.leftMargin = (int) (WmView.scaleX * 50);
        lp.rightMargin = (int) (WmView.scaleX * 150);
        // A top margin of 120 leaves room for the spinner row that sits directly under newAiBox.
        lp.topMargin = (int) (WmView.scaleY * 120);
        lp.bottomMargin = (int) (WmView.scaleY * 40);
        noteTitle.setLayoutParams(lp);
        noteTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 60.0f);
        noteTitle.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        noteTitle.setTextColor(WmApplication.HEADER_COLOR);
        noteTitle.setHintTextColor(WmApplication.HEADER_COLOR);
        aiListView.addView(noteTitle);

        View line = new View(getContext());
        line.setId("firstLine".hashCode());
        line.setBackgroundColor(Color.parseColor("#e9e9e9"));
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 2));
        lp.addRule(BELOW, noteTitle.getId());
        line.setLayoutParams(lp);
        aiListView.addView(line);

        /* ----------------------------------------------------------------------------------------
         * Action Item Area:
         *---------------------------------------------------------------------------------------- */

        aiViewScroll = new ScrollView(getContext());
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.addRule(BELOW, line.getId());
        aiViewScroll.setLayoutParams(lp);
        aiListView.addView(aiViewScroll);

        // Holds pairs of children: each even index is an item row from newAiEntry and the next odd
        // index is its separator line. The touch handler, setParentId and the save loop all step
        // by 2 on this layout.
        aiView = new LinearLayout(getContext());
        aiView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        aiView.setLayoutParams(p1);
        aiViewScroll.addView(aiView);

        aiView.setOnTouchListener(new OnTouchListener() {

            // Touch-down position, kept in the listener until the matching up or cancel event.
            float startX;
            int start;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {

                        // Row index under the finger, counted from the top of the scrolled list;
                        // each row plus its separator line is 162 scaled px high
                        start = (int) ((event.getRawY() - aiViewScroll.getY() + aiViewScroll.getScrollY()) / (WmView.scaleY * 162));
                        // Raw X at touch down; the horizontal travel measured at ACTION_UP picks
                        // the gesture.
                        startX = event.getRawX();

                        // Row i is child 2 * i; the row is tinted grey while it is pressed.
                        if (start >= 0 && start * 2 < aiView.getChildCount())
                            aiView.getChildAt(start * 2).setBackgroundColor(Color.LTGRAY);

                        break;
                    }

                    case MotionEvent.ACTION_UP: {

                        int end = (int) ((event.getRawY() - aiViewScroll.getY() + aiViewScroll.getScrollY()) / (WmView.scaleY * 162));
                        float endX = event.getRawX();

                        if (start >= 0 && start * 2 < aiView.getChildCount()) {

                            LinearLayout n = (LinearLayout) aiView.getChildAt(start * 2);
                            n.setBackgroundColor(Color.TRANSPARENT);

                            // A right swipe of more than 150 scaled px first closes an open Delete
                            // button and restores the text width to 980.
                            if (n.getChildAt(1).getVisibility() == View.VISIBLE && (endX - startX) > (WmView.scaleX * 150)) {

                                n.getChildAt(1).setVisibility(View.GONE);
                                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                p.width = (int) (WmView.scaleX * 980);
                                n.getChildAt(0).setLayoutParams(p);

                            } else if (start > 0 && start * 2 < aiView.getChildCount() &&
                                    (endX - startX) > (WmView.scaleX * 150)) {

                                // Move in

                                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                // A row is indented only if it is not already deeper than the row
                                // above, so any row is at most one 50 px step deeper than its
                                // predecessor. Example: above at 50 and this row at 50, it moves
                                // to 100; above at 50 and this row at 100, nothing changes. The
                                // first row (start 0) is never indented.
                                int margin = p.leftMargin;
                                n = (LinearLayout) aiView.getChildAt((start - 1) * 2);
                                p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                int aboveMargin = p.leftMargin;

                                if (margin <= aboveMargin) {

                                    n = (LinearLayout) aiView.getChildAt(start * 2);
                                    p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                    p.leftMargin += (WmView.scaleX * 50);
                                    n.getChildAt(0).setLayoutParams(p);
                                    // Re-derives parent_id from the new indent.
                                    setParentId(n);
                                }

                            } else if (start >= 0 && start * 2 < aiView.getChildCount() &&
                                    (startX - endX) > (WmView.scaleX * 150)) {

                                n = (LinearLayout) aiView.getChildAt(start * 2);

                                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                // A left swipe on an indented row (margin above the base of 50)
                                // moves it out one step; on a base-level row it reveals Delete
                                // instead.
                                int margin = p.leftMargin;

                                if (start > 0 && margin > (int) (WmView.scaleX * 50)) {

                                    // Move out

                                    n = (LinearLayout) aiView.getChildAt(start * 2);
                                    p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                    p.leftMargin -= (WmView.scaleX * 50);
                                    n.getChildAt(0).setLayoutParams(p);
                                    setParentId(n);

                                } else if (margin == (int) (WmView.scaleX * 50)) {

                                    // Reveal the delete button

                                    n = (LinearLayout) aiView.getChildAt(start * 2);
                                    p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
                                    // 980 - 300 = 680, which leaves room for the 300 px wide
                                    // Delete view beside the text.
                                    p.width = (int) (WmView.scaleX * 680);
                                    n.getChildAt(0).setLayoutParams(p);
                                    n.getChildAt(1).setVisibility(View.VISIBLE);
                                    setParentId(n);
                                }
                            }
                        }

                        break;
                    }

                    case MotionEvent.ACTION_CANCEL: {

                        Timber.d("MotionEvent ACTION_CANCEL");

                        // Clears the highlight when the system cancels the gesture.
                        if (start >= 0 && start * 2 < aiView.getChildCount())
                            aiView.getChildAt(start * 2).setBackgroundColor(Color.TRANSPARENT);
                    }
                }

                // Returning true for ACTION_DOWN is what makes the later ACTION_UP events reach
                // this listener.
                return true;
            }
        });


        /* ----------------------------------------------------------------------------------------
         * Events:
         ---------------------------------------------------------------------------------------- */

        newAiView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Adds the typed text as a row when the IME action is pressed; newAiEntry skips
                // empty text.
                newAiEntry(v.getText().toString(), null);
                newAiView.setText("");

                return false;
            }
        });

        saveView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                /* ---------------------------------------------------------------------------------
                        Saving New Action Items
                       -------------------------------------------------------------------------- */

                try {

                    String description;

                    // Any text still in the input box becomes a last row before the list is saved.
                    newAiEntry(newAiView.getText().toString(), null);

                    // currentNote is null for a list opened by addAIList and set for a note opened
                    // by editAIList, which is how this handler chooses between creating and
                    // updating.
                    if (currentNote == null) {

                        currentNote = new WmNote(getContext());
                        description = noteTitle.getText().toString();
                        currentNote.setTitle(description);
                        String meetingDescription = "";
                        String meetingName = description;

                        // Builds the meeting name and description from the title and the rows.
                        // Title "Sprint" with rows A, B, C gives the name "Sprint" and the
                        // description "A, B, C". An empty title with the same rows gives the name
                        // "A ..." and the same description, because case 2 sees that the name no
                        // longer equals the title.
                        for (int i = 0; i < aiView.getChildCount(); i += 2) {

                            JSONObject action_item;

                            // Each row's tag is its action-item object, which is passed to the
                            // note unchanged.
                            action_item = (JSONObject) aiView.getChildAt(i).getTag();

                            String text = action_item.optString("description");

                            switch (i) {

                                case 0:

                                    if (meetingName.isEmpty())

                                        meetingName = text;

                                    else

                                        meetingDescription = text;

                                    break;

                                case 2:

                                    if (meetingName.equals(description))

                                        meetingDescription += ", " + text;

                                    else {

                                        meetingDescription = meetingName + ", " + text;
                                        meetingName += " ...";
                                    }

                                    break;

                                default:

                                    meetingDescription += ", " + text;
                            }

                            // Rows go into the new note in screen order, so the indent-derived
                            // parent_id values point at items that were added earlier.
                            currentNote.addActionItem(action_item);
                        }

                        if (currentMeeting == null) {

                            // Creates the meeting, starting now in epoch seconds, under the
                            // account picked in calendarSpinner, and makes it WmMeetings' current
                            // meeting so that the dialog and saveCurrent work on it.
                            JSONObject meeting = WmView.getInstance().addMeeting(meetingName, Calendar.getInstance().getTimeInMillis() / 1000, 0, (String) calendarSpinner.getSelectedItem());
                            meeting.put("meeting_description", meetingDescription);
                            WmMeetings.setCurrent(meeting);
                        }

                        WmView.getInstance().onAccessContactsGranted();

                        // Snapshots organizer and attendees as JSON strings so that Cancel can
                        // restore the state from before the participants dialog.
                        final String organizer = WmMeetings.getCurrentOrganizer().toString();
                        final String attendees = WmMeetings.getCurrentAttendees().toString();

                        if (currentMeeting == null) {

                            AlertDialog peopleDialog = new AlertDialog.Builder(getContext())
                                    .setTitle("Set meeting participants")
                                    .setView(new MePeopleView(getContext(), false, true))
                                    .setPositiveButton("Done", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            try {

                                                // Done: the note is added, the meeting is saved, and
                                                // the event id returned by saveCurrent is attached
                                                // to the note. The new meeting is then merged into
                                                // the local list and the editor is closed.
                                                WmView.getInstance().addNote(currentNote);

                                                String event_id = WmMeetings.getInstance().saveCurrent();
                                                // Deep copy made through a string round trip.
                                                WmView.getInstance()._currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
                                                // Puts the new meeting into the local list in time
                                                // order and redraws the list.
                                                insertMeeting(WmMeetings.currentMeeting());

                                                currentNote.setEventId(event_id);

                                                JSONArray notes = new JSONArray();
                                                notes.put(currentNote.getInfo());
                                                // The current meeting's notes are replaced by an
                                                // array holding only this note's info.
                                                WmMeetings.currentMeeting().put("notes", notes);

                                                // The spinner stays until a later showMeetings or
                                                // response handler restores the refresh button.
                                                progressBar.setVisibility(VISIBLE);
                                                refreshBtn.setVisibility(GONE);
                                                onBackPressed();

                                            } catch (Exception e) {

                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {

                                            try {

                                                // Cancel only restores the snapshot; the note is not
                                                // added, and the editor stays open with its rows.
                                                WmMeetings.currentMeeting().put("organizer", new JSONObject(organizer));
                                                WmMeetings.currentMeeting().put("attendees", new JSONArray(attendees));

                                            } catch (Exception e) {

                                                Timber.d("Cancel exception => " + e.toString());
                                            }
                                        }
                                    })
                                    .show();

                        } else {

                            // Existing meeting: the note takes its event id and meeting hash from
                            // currentMeeting and is saved directly, without the participants
                            // dialog.
                            WmView.getInstance().addNote(currentNote);

                            String event_id = currentMeeting.optString("event_id");
                            currentNote.setEventId(event_id);
                            currentNote.setMeetingHash(currentMeeting.optString("meeting_hash"));
                            JSONArray notes_info = new JSONArray();
                            notes_info.put(currentNote.getInfo());
                            WmMeetings.currentMeeting().put("notes", notes_info);

                            currentNote.saveNote();
                            progressBar.setVisibility(VISIBLE);
                            refreshBtn.setVisibility(GONE);
                            onBackPressed();
                        }

                    } else {

                        // Editing an existing note: each row's shown text is written back under
                        // "text", and saved rows are passed to setActionItem. New rows are the
                        // note's own items already (newAiEntry). Indent changes are already in the
                        // tags through setParentId.
                        currentNote.setTitle(noteTitle.getText().toString());

                        for (int i = 0; i < aiView.getChildCount(); i += 2) {

                            LinearLayout n = (LinearLayout) aiView.getChildAt(i);
                            JSONObject action_item = (JSONObject) n.getTag();
                            TextView t = (TextView) n.getChildAt(0);

                            try {

                                action_item.put("text", t.getText().toString());

                            } catch (Exception e) {

                            }

                            if (!action_item.optString("item_id").isEmpty())
                                currentNote.setActionItem(action_item);
                        }

                        currentNote.saveNote();
                        progressBar.setVisibility(VISIBLE);
                        refreshBtn.setVisibility(GONE);
                        onBackPressed();
                    }

                    // Reached only when nothing above threw an exception; then both inputs are
                    // emptied for the next use of the editor.
                    newAiView.setText("");
                    noteTitle.setText("");

                } catch (Exception e) {

                }

            }
        });

        cancelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Discards the typed text and the title; the rows are cleared the next time the
                // editor opens.
                newAiView.setText("");
                noteTitle.setText("");
                onBackPressed();
            }
        });

        plusBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                addAIList(null);
            }
        });

    }


    /**
     * Does nothing while the editor is already showing, so a second tap on the plus button cannot
     * stack a second overlay.
     */
    public void addAIList(final JSONObject meeting) {

        if (aiListView.getParent() == null) {

            // For a given meeting the calendar choice is hidden, because the meeting exists
            // already; for null, the spinner lists the login's account emails so that the new
            // meeting can be created in one of them.
            if (meeting != null) {

                currentMeeting = meeting;
                calendarSpinner.setVisibility(GONE);

            } else {

                currentMeeting = null;
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, WmLogin.getInstance().getAccountEmails());
                calendarSpinner.setAdapter(adapter);
                calendarSpinner.setVisibility(VISIBLE);
            }

            // A null currentNote makes saving build a new note. Save stays hidden until newAiEntry
            // adds a first row.
            currentNote = null;
            saveView.setVisibility(GONE);
            saveImg.setVisibility(GONE);

            noteTitle.setText("");
            aiView.removeAllViews();
            WmView.getInstance().addView(aiListView);
            WmUtils.showKeyboard(newAiView, getContext());
        }
    }


    /**
     * Rebuilds every row from currentNote's action_items; currentNote must be set. Because
     * currentNote is set, newAiEntry also passes each rebuilt item to currentNote.addActionItem.
     */
    public void refreshList() {

        aiView.removeAllViews();

        JSONArray ai_list = currentNote.getInfo().optJSONArray("action_items");

        for (int i = 0; ai_list != null && i < ai_list.length(); i++) {

            JSONObject ai = ai_list.optJSONObject(i);
            newAiEntry(ai);
        }
    }


    /**
     * Opens the editor on an existing note, with Save visible at once; it does nothing while the
     * editor is already showing.
     */
    public void editAIList(final WmNote note) {

        if (aiListView.getParent() == null) {

            calendarSpinner.setVisibility(GONE);
            saveView.setVisibility(VISIBLE);
            saveImg.setVisibility(VISIBLE);

            noteTitle.setText(note.getTitle());
            aiView.removeAllViews();
            WmView.getInstance().addView(aiListView);

            // Cleared while the rows are built, so that newAiEntry does not add the note's own
            // items to it again, and set to the note afterwards.
            currentNote = null;

            final JSONArray ai_list = note.getInfo().optJSONArray("action_items");

            for (int i = 0; ai_list != null && i < ai_list.length(); i++)

                newAiEntry(ai_list.optJSONObject(i));

            currentNote = note;
        }
    }


    public void editAIList(JSONObject info) {

        // Used when a note header row is tapped, wrapping the list's JSON in a WmNote.
        editAIList(new WmNote(info, getContext(), false));
    }


    /**
     * Sets parent_id on the row's action item from the visual indent, looking at the rows above
     * the row's current place in aiView.
     */
    private void setParentId(LinearLayout n) {

        int id = aiView.indexOfChild(n);
        JSONObject action_item = (JSONObject) n.getTag();
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) n.getChildAt(0).getLayoutParams();
        int margin = p.leftMargin;

        try {

            // Walks upward from the row above, two children at a time; the first row with a
            // smaller left margin becomes the parent and decision_id is cleared. Example: margins
            // 50, 100, 100 give the third row the first row's item_id. When no row above is
            // shallower, parent_id is set to empty.
            for (int i = id - 2; i >= 0; i -= 2) {

                LinearLayout l = (LinearLayout) aiView.getChildAt(i);
                p = (LinearLayout.LayoutParams) l.getChildAt(0).getLayoutParams();

                if (p.leftMargin < margin) {

                    action_item.put("parent_id", ((JSONObject) l.getTag()).optString("item_id"));
                    action_item.put("decision_id", "");
                    n.setTag(action_item);

                    return;
                }
            }

            action_item.put("parent_id", "");
            n.setTag(action_item);

        } catch (Exception e) {
        }
    }


    public void onSaveActionItem(JSONObject action_item) {

        // Called after an item is edited: the row clicked last gets the new object as its tag, so
        // the save loop and setParentId read the edited values.
        activeLayout.setTag(action_item);

    }


    public TextView newAiEntry(final JSONObject action_item) {


        final String description = action_item.optString("description");
        final String item_id = action_item.optString("item_id");
        final String parent_id = action_item.optString("parent_id");


        // Any row makes the list savable.
        saveView.setVisibility(VISIBLE);
        saveImg.setVisibility(VISIBLE);

        final LinearLayout n = new LinearLayout(getContext());
        // The id is the row's child index at insertion time, which the parent search below starts
        // from. Later deletions do not renumber it.
        n.setId(aiView.getChildCount());
        n.setTag(action_item);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 160.0f));
        n.setLayoutParams(p);
        aiView.addView(n);

        TextView newAi = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 980.0f), LayoutParams.MATCH_PARENT);
        p.leftMargin = (int) (WmView.scaleX * 50);

        // A child item is indented one step deeper than its parent, searched for in the rows
        // above. If the parent is not above it, the row stays at the base margin of 50. Example:
        // parent at 100 puts this row at 150.
        if (parent_id != null && !parent_id.isEmpty())

            for (int i = n.getId() - 2; i >= 0; i -= 2) {

                LinearLayout l = (LinearLayout) aiView.getChildAt(i);
                TextView v = (TextView) l.getChildAt(0);
                String id = ((JSONObject) l.getTag()).optString("item_id");

                if (id.equals(parent_id)) {

                    p.leftMargin = ((LinearLayout.LayoutParams) v.getLayoutParams()).leftMargin + (int) (WmView.scaleX * 50);
                    break;
                }
            }

        p.rightMargin = (int) (WmView.scaleX * 50);
        newAi.setLayoutParams(p);
        // Two lines, ellipsized at the end, which fits the 160 px row height.
        newAi.setLines(2);
        newAi.setGravity(Gravity.CENTER_VERTICAL);
        newAi.setEllipsize(TextUtils.TruncateAt.END);
        newAi.setText(description);
        newAi.setTextColor(Color.DKGRAY);
        newAi.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50.0f);
        newAi.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        n.addView(newAi);

        n.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Remembers the row so that onSaveActionItem can replace its tag with the edited
                // item.
                activeLayout = n;

                WmNote.editActionItem(null, (JSONObject) n.getTag(), getContext());

            }
        });

        TextView delView = new TextView(getContext());
        p = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300.0f), LayoutParams.MATCH_PARENT);
        delView.setLayoutParams(p);
        delView.setBackgroundColor(Color.RED);
        delView.setTextColor(Color.WHITE);
        delView.setGravity(Gravity.CENTER);
        delView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50.0f);
        delView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        delView.setText("Delete");
        n.addView(delView);
        // INVISIBLE keeps its space at first; a left swipe makes it VISIBLE and shrinks the text
        // to make room, and a right swipe hides it again.
        delView.setVisibility(INVISIBLE);

        final View line = new View(getContext());
        line.setBackgroundColor(Color.parseColor("#e9e9e9"));
        p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 2));
        line.setLayoutParams(p);
        aiView.addView(line);

        if (item_id != null)

            delView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Removes both the row and its separator so the even/odd pairing is kept.
                    // The item is flagged deleted, so the note's save removes it on the server.
                    aiView.removeView(n);
                    aiView.removeView(line);
                    try {
                        ((JSONObject) n.getTag()).put("deleted", true);
                    } catch (Exception e) {
                    }
                }
            });


        // Only while an existing note is being edited; new lists get their items in the save loop
        // instead.
        if (currentNote != null)

            currentNote.addActionItem(action_item);

        // Returns the row's text view so that callers can change the shown text.
        return newAi;

    }


    public TextView newAiEntry(final String description, final String item_id, final String parent_id) {

        // Returns null for empty text without adding a row; item_id and parent_id are put only
        // when they are non-null.
        if (description.isEmpty())

            return null;

        JSONObject action_item = new JSONObject();

        try {

            action_item.put("description", description);

            if (item_id != null)

                action_item.put("item_id", item_id);

            if (parent_id != null)

                action_item.put("parent_id", parent_id);

        } catch (Exception e) {

        }

        return newAiEntry(action_item);
    }

    public TextView newAiEntry(final String description, final String item_id) {

        // New rows typed by the user have no item_id and no parent, so they start at the base
        // indent.
        return newAiEntry(description, item_id, null);
    }


    public boolean onBackPressed() {

        // Returns true while this panel is visible or the editor is open, telling the caller that
        // Back was handled; only the editor is removed, and the panel itself stays shown.
        if (this.getVisibility() == VISIBLE || aiListView.getParent() != null) {

            WmUtils.hideKeyboard(newAiView, getContext());

            if (aiListView.getParent() != null)
                ((ViewGroup) aiListView.getParent()).removeView(aiListView);

            return true;
        }

        return false;
    }


    /**
     * Keeps _meetings ordered by timestamp_start and then by duration_minutes for equal starts,
     * and redraws the list after inserting. Example: starts 100, 200, 300 and a new meeting at 200
     * lasting 30 min, where the existing one at 200 lasts 60, lands at index 1 before it.
     */
    public void insertMeeting(JSONObject newMeeting) {

        try {

            long newTime = newMeeting.optLong("timestamp_start");
            int newDuration = newMeeting.optInt("duration_minutes");

            for (int i = 0; i < _meetings.length(); i++) {

                JSONObject m = _meetings.get().optJSONObject(i);

                long time = m.optLong("timestamp_start");
                int duration = m.optInt("duration_minutes");

                if (newTime < time || (newTime == time && newDuration < duration)) {

                    // The meetings from i on move up one slot to make room.
                    for (int j = _meetings.length(); j > i; j--)
                        _meetings.get().put(j, _meetings.get().get(j - 1));
                    _meetings.get().put(i, newMeeting);
                    showMeetings();

                    return;
                }
            }

            // Later than every stored meeting, or the list is empty: appended at the end.
            _meetings.get().put(newMeeting);
            showMeetings();

        } catch (Exception e) {

            Timber.d("debug insertMeeting exception => " + e.toString());
        }
    }

    /**
     * Grey header with the meeting name on the left and its start time on the right; tapping it
     * jumps to that meeting in the agenda.
     */
    private View showMeetingHeader(final JSONObject m) {

        RelativeLayout n = new RelativeLayout(getContext());
        n.setBackgroundColor(Color.parseColor("#F1F1F1"));

        TextView v = new TextView(getContext());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.topMargin = p.bottomMargin = (int) (WmView.scaleY * 20);
        p.leftMargin = (int) (WmView.scaleX * 30);
        v.setLayoutParams(p);
        v.setText(m.optString("meeting_name"));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);
        v.setTextColor(Color.parseColor("#222222"));
        n.addView(v);

        v = new TextView(getContext());
        p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.rightMargin = (int) (WmView.scaleX * 30);
        p.addRule(ALIGN_PARENT_RIGHT);
        p.addRule(CENTER_VERTICAL);
        v.setLayoutParams(p);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(m.optLong("timestamp_start") * 1000);
        int minute = c.get(Calendar.MINUTE);

        // Whole hours drop the minutes: a 9:00 start shows as "... 9 AM" and a 9:30 start as "...
        // 9:30 AM" in the default locale's month format.
        if (minute == 0)

            v.setText(new SimpleDateFormat("MMM d, h a").format(c.getTime()));

        else

            v.setText(new SimpleDateFormat("MMM d, h:mm a").format(c.getTime()));

        n.addView(v);

        n.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Switches WmView to mode 0 only when the agenda found and scrolled to the
                // meeting.
                if (MeAgendaView.getInstance().scrollToMeeting(m.optString("meeting_hash")))

                    WmView.getInstance().selectMode(0);
            }
        });

        return n;
    }


    private View showNoteHeader(final JSONObject n) {

        RelativeLayout row = new RelativeLayout(getContext());

        String owner_email;
        String owner_name;

        // The owner comes either from an embedded owner object or from owner_email, whose display
        // name is looked up in profiles.
        if (n.has("owner")) {

            JSONObject owner = n.optJSONObject("owner");
            owner_email = owner.optString("email");
            owner_name = owner.optString("name");

        } else {

            owner_email = n.optString("owner_email");
            JSONObject profile = profiles.optJSONObject(owner_email);
            owner_name = profile != null ? profile.optString("name") : owner_email;
        }


        boolean is_me = WmMeetings.isMe(owner_email);
        // A note-list entry (it has list_id) is drawn as a bold title without the owner text or
        // the edit button.
        boolean is_decision = n.has("list_id");

        TextView v = new TextView(getContext());
        v.setId("ownerView".hashCode());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_RIGHT);
        p.topMargin = p.bottomMargin = (int) (WmView.scaleY * 20);
        p.rightMargin = (int) (WmView.scaleX * 30);
        v.setLayoutParams(p);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);

        // Notes owned by the signed-in user show "me"; others show the profile name, or the raw
        // email when there is no profile.
        if (is_me) {

            v.setText("me");

        } else {

            JSONObject person = profiles.optJSONObject(owner_email);

            if (person != null)

                v.setText(person.optString("name"));

            else

                v.setText(owner_email);
        }

        row.addView(v);

        // INVISIBLE keeps the owner view's space, so the LEFT_OF rule and the row height still use
        // it.
        if (is_decision)

            v.setVisibility(View.INVISIBLE);


        // Only the user's own action-item notes can be opened in the editor from the list.
        if (is_me && !is_decision) {

            ImageView editAiBtn = new ImageView(getContext());
            editAiBtn.setImageBitmap(WmUtils.getInstance().getBitmap("blue_plus.png"));
            p = new LayoutParams((int) (WmView.scaleY * 40.0f), (int) (WmView.scaleY * 40.0f));
            p.addRule(LEFT_OF, v.getId());
            p.addRule(CENTER_VERTICAL);
            p.rightMargin = (int) (WmView.scaleX * 40.0f);
            editAiBtn.setLayoutParams(p);
            row.addView(editAiBtn);

            row.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    editAIList(n);

                }
            });
        }


        if (!n.optString("note_title").isEmpty()) {

            v = new TextView(getContext());
            p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            p.addRule(CENTER_VERTICAL);

            // Hebrew titles are right-aligned; all other titles start from the left.
            if (n.has("heb")) {

                p.addRule(ALIGN_PARENT_RIGHT);
                p.rightMargin = (int) (WmView.scaleX * 30);

            } else

                p.leftMargin = (int) (WmView.scaleX * 30);

            v.setLayoutParams(p);

            if (!is_decision)

                v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);

            v.setTypeface(Typeface.create("Roboto", is_decision ? Typeface.BOLD : Typeface.NORMAL));
            v.setText(n.optString("note_title"));
            row.addView(v);
        }

        return row;
    }


    /**
     * Note-list header with the list title on the left and the owner's name, or their email when
     * the name is empty, on the right.
     */
    private View showList(final JSONObject nl) {

        RelativeLayout n = new RelativeLayout(getContext());

        TextView v = new TextView(getContext());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.topMargin = p.bottomMargin = (int) (WmView.scaleY * 20);
        p.leftMargin = (int) (WmView.scaleX * 30);
        v.setLayoutParams(p);
        v.setText(nl.optString("list_title"));
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);
        n.addView(v);

        v = new TextView(getContext());
        p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_RIGHT);
        p.topMargin = p.bottomMargin = (int) (WmView.scaleY * 20);
        p.rightMargin = (int) (WmView.scaleX * 30);
        v.setLayoutParams(p);

        String owner_name = nl.optString("owner_name");

        if (owner_name.isEmpty())

            owner_name = nl.optString("owner_email");

        v.setText(owner_name);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35.0f);
        n.addView(v);

        return n;
    }


    private View showDecision(final JSONObject n) {

        // The heb key is added by onGetNoteListResponse for lists whose list_language is Heb; it
        // switches labels to Hebrew and alignment to the right.
        boolean heb = n.has("heb");

        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout dbox = new RelativeLayout(getContext());
        LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p1.topMargin = (int) (WmView.scaleX * 20);
        p1.leftMargin = p1.rightMargin = (int) (WmView.scaleX * 30);
        dbox.setLayoutParams(p1);
        row.addView(dbox);

        TextView v1 = new TextView(getContext());
        int id = "descriptionLabel".hashCode();
        v1.setId(id);
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        v1.setLayoutParams(p);
        v1.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        v1.setText("Description:");

        if (heb) {

            v1.setText("תיאור:");
            v1.setGravity(Gravity.RIGHT);
        }

        dbox.addView(v1);

        v1 = new TextView(getContext());
        p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p.addRule(BELOW, id);
        v1.setLayoutParams(p);
        v1.setText(n.optString("description"));
        v1.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        if (heb)

            v1.setGravity(Gravity.RIGHT);

        dbox.addView(v1);

        TextView uv = new TextView(getContext());
        id = "decision_id".hashCode();
        uv.setId(id);
        p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_RIGHT);
        uv.setLayoutParams(p);
        uv.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30.0f);
        uv.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        uv.setTextColor(Color.parseColor("#6c6c6c"));
        dbox.addView(uv);

        uv.setText(n.optString("universal_id"));

        // Decisions linked to action items get a link icon, and tapping the box opens the
        // action-item graph for them.
        JSONArray ailist = n.optJSONArray("action_item_ids");

        if (ailist != null && ailist.length() > 0) {

            ImageView img = new ImageView(getContext());
            img.setImageBitmap(WmUtils.getInstance().getBitmap("link.png"));
            p = new LayoutParams((int) (WmView.scaleY * 35), (int) (WmView.scaleY * 35));
            p.addRule(ALIGN_PARENT_RIGHT);
            p.rightMargin = (int) (WmView.scaleY * 180);
            img.setLayoutParams(p);
            dbox.addView(img);

            dbox.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    AIGraph aiGraph = AIGraph.getInstance(getContext());
                    aiGraph.show();
                    WmView.getInstance().addView(aiGraph);

                    // Requests the tree for this decision within the meeting given by the
                    // decision's embedded meeting object.
                    WmServerMgr.getInstance().methodGetTree(n.optJSONObject("meeting").optString("meeting_hash"), n.optString("decision_id"), "", getContext());
                }
            });
        }

        v1 = new TextView(getContext());
        id = "decision".hashCode();
        v1.setId(id);
        p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p1.leftMargin = p1.rightMargin = (int) (WmView.scaleX * 30);
        v1.setLayoutParams(p1);
        v1.setText("Decision:");
        v1.setTypeface(Typeface.create("Roboto", Typeface.BOLD));

        if (heb) {

            v1.setText("החלטה:");
            v1.setGravity(Gravity.RIGHT);
        }

        row.addView(v1);

        v1 = new TextView(getContext());
        p1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p1.leftMargin = p1.rightMargin = (int) (WmView.scaleX * 30);
        v1.setLayoutParams(p1);
        v1.setText(n.optString("title"));
        v1.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        if (heb)

            v1.setGravity(Gravity.RIGHT);

        row.addView(v1);

        if (!n.optString("comment").isEmpty()) {

            v1 = new TextView(getContext());
            // The comment label and text reuse the title's layout params object.
            v1.setLayoutParams(p1);
            v1.setText("Comments:");
            v1.setTypeface(Typeface.create("Roboto", Typeface.BOLD));

            if (n.has("heb")) {

                v1.setText("הערות:");
                v1.setGravity(Gravity.RIGHT);
            }

            row.addView(v1);

            v1 = new TextView(getContext());
            v1.setLayoutParams(p1);
            v1.setText(n.optString("comment"));
            v1.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

            if (n.has("heb"))

                v1.setGravity(Gravity.RIGHT);

            row.addView(v1);
        }

        TextView assigneeLabel = new TextView(getContext());
        TextView assigneeView = new TextView(getContext());
        LinearLayout l = new LinearLayout(getContext());
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.leftMargin = p2.rightMargin = (int) (WmView.scaleX * 30);

        // For Hebrew, the value is added before the label and the pair is pushed to the right, so
        // the pair reads from right to left.
        if (heb) {

            l.addView(assigneeView);
            l.addView(assigneeLabel);
            p2.gravity = Gravity.RIGHT;

        } else {

            l.addView(assigneeLabel);
            l.addView(assigneeView);
        }

        l.setLayoutParams(p2);
        row.addView(l);

        assigneeLabel.setText("Owner: ");
        assigneeLabel.setTypeface(Typeface.create("Roboto", Typeface.BOLD));

        if (heb)

            assigneeLabel.setText("אחראי: ");

        assigneeView.setText(n.optString("assignee"));
        assigneeView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        TextView dateView = new TextView(getContext());
        TextView dueLabel = new TextView(getContext());
        l = new LinearLayout(getContext());
        l.setLayoutParams(p2);

        if (heb) {

            l.addView(dateView);
            l.addView(dueLabel);

        } else {

            l.addView(dueLabel);
            l.addView(dateView);
        }

        row.addView(l);

        dueLabel.setText("Due: ");
        dueLabel.setTypeface(Typeface.create("Roboto", Typeface.BOLD));

        if (n.has("heb"))

            dueLabel.setText("תאריך: ");

        // Due time in epoch seconds; 0 or missing leaves the date text blank.
        long due = n.optLong("timestamp_due");

        if (due > 0) {

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(due * 1000);

            int month = c.get(Calendar.MONTH);

            // Hebrew dates are written as the day number, the prefixed month name from
            // MONTHES_HEB, and the year; other languages use the short month and day.
            if (heb)

                dateView.setText(Integer.valueOf(c.get(Calendar.DAY_OF_MONTH)).toString() + " ב" + MONTHES_HEB[month] + ", " + Integer.valueOf(c.get(Calendar.YEAR)).toString());

            else

                dateView.setText(new SimpleDateFormat("MMM d").format(due * 1000));

            dateView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        }

        TextView statusLabel = new TextView(getContext());
        TextView statusView = new TextView(getContext());
        l = new LinearLayout(getContext());
        p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.leftMargin = p2.rightMargin = (int) (WmView.scaleX * 30);
        p2.bottomMargin = (int) (WmView.scaleY * 20);
        l.setLayoutParams(p2);
        row.addView(l);

        if (heb) {

            l.addView(statusView);
            l.addView(statusLabel);

        } else {

            l.addView(statusLabel);
            l.addView(statusView);
        }

        statusLabel.setText("Status: ");
        statusLabel.setTypeface(Typeface.create("Roboto", Typeface.BOLD));

        if (heb)

            statusLabel.setText("סטטוס: ");

        // status_code steps by 10, so st / 10 + 1 picks the label: 0 gives Open, 20 gives On Hold
        // and 50 gives Closed.
        int st = n.optInt("status_code");

        statusView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        if (heb)

            statusView.setText(STATUS_NAMES_HEB[st / 10 + 1]);

        else

            statusView.setText(STATUS_NAMES[st / 10 + 1]);

        return row;
    }

    /*--------------------------------------------------------------------------------------------
    Filtering Meetings:
    --------------------------------------------------------------------------------------------*/
    private boolean isVisibleMeeting(JSONObject m) {

        // A meeting is listed only if at least one of its notes passes the filters; a meeting with
        // no notes is never listed.
        JSONArray notes = m.optJSONArray("notes");

        for (int i = 0; notes != null && i < notes.length(); i++)

            if (isVisibleNote(notes.optJSONObject(i)))

                return true;

        return false;
    }


    private boolean isVisibleNote(JSONObject n) {

        int sel, i;

        // The owner filter applies to the whole note. Example: owners [a, b] with position 2
        // selected keeps only notes whose owner_email is b.
        sel = ownersSpinner.getSelectedItemPosition();
        String owner_email = owners.optString(sel - 1);

        if (sel > 0 && !n.optString("owner_email").equals(owner_email))

            return false;

        // A note is listed only if at least one of its action items passes the item filters.
        JSONArray items = n.optJSONArray("action_items");

        for (i = 0; items != null && i < items.length(); i++)

            if (isVisibleAI(items.optJSONObject(i)))

                return true;

        return false;
    }


    private boolean isVisibleAI(JSONObject item) {

        int sel;

        /* -------------------------------------------------------------------
         * Type is selected:
         -------------------------------------------------------------------*/
        String type = (String) typeSpinner.getSelectedItem();

        // A blank type passes every item; otherwise the item type must match ignoring case, so Bug
        // matches bug.
        if (!type.isEmpty() && !item.optString("item_type").equalsIgnoreCase(type))

            return false;

        /* -------------------------------------------------------------------
         * Assignee is selected:
         -------------------------------------------------------------------*/

        sel = assigneesSpinner.getSelectedItemPosition();

        // Same offset of one as the owner filter, applied to each item's assignee_email.
        if (sel > 0 && !item.optString("assignee_email").equals(assignees.optString(sel - 1)))

            return false;

        /* -------------------------------------------------------------------
         * Status is selected:
         -------------------------------------------------------------------*/
        sel = statusSpinner.getSelectedItemPosition();

        // Example: position 3 (On Hold) keeps only items with status_code 20.
        if (sel > 0 && item.optInt("status_code") != ((sel - 1) * 10))

            return false;

        /* -------------------------------------------------------------------
         * Priority is selected:
         -------------------------------------------------------------------*/
        sel = prioritySpinner.getSelectedItemPosition();

        // Items without a priority read as 0, so they fail any priority filter.
        if (sel > 0 && item.optInt("priority") != sel)

            return false;

        /* -------------------------------------------------------------------
         * Due date is selected:
         -------------------------------------------------------------------*/

        sel = dueSpinner.getSelectedItemPosition();

        if (sel > 0) {

            // Items with no due time read as 0; today is WmUtils.getDayTs of the current time in
            // seconds.
            Long due = item.optLong("timestamp_due", 0);
            Calendar c = Calendar.getInstance();
            Long ts = c.getTimeInMillis() / 1000;
            Long today = WmUtils.getDayTs(ts);

            switch (sel) {

                case 1:

                    if (due > 0) return false;
                    break;

                case 2:

                    // Due this week means from today up to 7 days later (604800 seconds), both
                    // ends included.
                    if (due < today || due > today + (60 * 60 * 24 * 7)) return false;
                    break;

                case 3:

                    // Overdue means a due time is set and lies before today; items with no due
                    // time never count as overdue.
                    if (due == 0 || due >= today) return false;
                    break;
            }
        }

        /* -------------------------------------------------------------------
         * Text filtering:
         -------------------------------------------------------------------*/

        String search = searchText.getText().toString().toLowerCase();

        // The search text is a case-insensitive substring test on the description only.
        if (!search.isEmpty() &&
                !item.optString("description").toLowerCase().contains(search))

            return false;

        return true;

    }

    private void showFilter() {

        // Joins the active filters with commas in the order type, status, priority, owner,
        // assignee, due and search text. Example: "Bug, Open, High, to " followed by the
        // assignee's name. Blank positions add nothing, so an empty string means no filter is set.
        String filter = "";

        if (typeSpinner.getSelectedItemPosition() > 0)

            filter += ((String) typeSpinner.getSelectedItem());

        if (statusSpinner.getSelectedItemPosition() > 0) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += ((String) statusSpinner.getSelectedItem());
        }

        if (prioritySpinner.getSelectedItemPosition() > 0) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += ((String) prioritySpinner.getSelectedItem());
        }

        if (ownersSpinner.getSelectedItemPosition() > 0) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += "by " + ((String) ownersSpinner.getSelectedItem());
        }

        if (assigneesSpinner.getSelectedItemPosition() > 0) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += "to " + ((String) assigneesSpinner.getSelectedItem());
        }

        if (dueSpinner.getSelectedItemPosition() > 0) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += ((String) dueSpinner.getSelectedItem());
        }

        if (!searchText.getText().toString().isEmpty()) {

            if (!filter.isEmpty())

                filter += ", ";

            filter += searchText.getText().toString();
        }

        filterText.setText(filter);
    }

    public ArrayAdapter<JSONObject> getAIAdapter() {

        return aiAdapter;
    }

    public ArrayAdapter<JSONObject> getDecisionsAdapter() {

        return decisionsAdapter;
    }


    public void showMeetings() {

        // Rebuilds aiAdapter from _meetings on every call, so any filter change costs one full
        // pass over the stored meetings.
        meetingsView.removeAllViews();

        int counter = 0, i, j, k;

        aiAdapter.clear();

        try {

            for (i = 0; _meetings != null && i < _meetings.length(); i++) {

                // _meetings is in ascending time order, so reading from the last index lists the
                // newest meeting first; with three meetings, i = 0 reads index 2.
                JSONObject m = _meetings.get().optJSONObject((_meetings.length() - 1) - i);

                // Merges device-calendar data into each meeting matched by name, start and end;
                // organizer and attendees are filled only when the meeting does not already have
                // them.
                JSONObject w_event = WmCalendarMgr.getInstance().getMeetingInfo(getContext(), m.optString("meeting_name"), m.optLong("timestamp_start"), m.optLong("timestamp_end"));

                if (w_event.has("event_id")) {

                    m.put("event_id", w_event.optString("event_id"));
                    m.put("all_day", w_event.optBoolean("all_day"));
                    m.put("recurrence", w_event.optJSONObject("recurrence"));
                    m.put("meeting_location", w_event.optString("meeting_location"));

                    if (!m.has("organizer"))

                        m.put("organizer", WmMeetings.getMeetingOrganizer(m));

                    if (!m.has("attendees"))

                        m.put("attendees", WmMeetings.getMeetingAttendees(m));
                }

                // Every meeting is handed to WmMeetings, including those that the filters then
                // hide.
                WmMeetings.getInstance().insertMeeting(m);

                if (!isVisibleMeeting(m))

                    continue;

                // The flattened order (meeting, then its visible notes, each followed by its
                // visible items) is what the adapter's getView relies on for the headers.
                aiAdapter.add(m);

                JSONArray notes = m.optJSONArray("notes");

                for (j = 0; notes != null && j < notes.length(); j++) {

                    JSONObject n = notes.optJSONObject(j);

                    if (!isVisibleNote(n))

                        continue;

                    aiAdapter.add(n);

                    JSONArray items = n.optJSONArray("action_items");

                    for (k = 0; items != null && k < items.length(); k++) {

                        JSONObject ai = items.optJSONObject(k);

                        if (!isVisibleAI(ai))

                            continue;

                        // Stamped on each listed item so that the adapter can look up the item's
                        // meeting when it draws the row.
                        ai.put("meeting_hash", m.optString("meeting_hash"));
                        aiAdapter.add(ai);
                        // The counter shown in the header counts listed action items only, not
                        // meetings or notes.
                        counter++;
                    }
                }
            }

        } catch (Exception e) {

            // An exception stops the loop, so the adapter keeps only the entries added before it.
            Timber.d("showMeetings exception => " + e.toString());
        }

        // The adapter is always refilled, but it is attached and the header updated only in
        // action-items mode.
        if (currentMode == ACTION_ITEMS_MODE) {

            progressBar.setVisibility(GONE);
            refreshBtn.setVisibility(VISIBLE);
            meetingsList.setAdapter(aiAdapter);
            counterView.setText("(" + Integer.valueOf(counter).toString() + ")");
            showFilter();
        }
    }


    public void removeActionItem(JSONObject action_item) {

        // Searches the meetings from the newest down and stops at the first item with the same
        // item_id. If that item's note then has no items left, the whole meeting at that index is
        // removed; the list is redrawn either way.
        String item_id = action_item.optString("item_id");

        for (int i = 0; _meetings != null && i < _meetings.length(); i++) {

            int top_i = (_meetings.length() - 1) - i;
            JSONArray ja = _meetings.get().optJSONObject(top_i).optJSONArray("notes");

            for (int j = 0; ja != null && j < ja.length(); j++) {

                JSONArray ai_list = ja.optJSONObject(j).optJSONArray("action_items");

                for (int k = 0; ai_list != null && k < ai_list.length(); k++)

                    if (ai_list.optJSONObject(k).optString("item_id").equals(item_id)) {

                        ai_list.remove(k);

                        if (ai_list.length() == 0)

                            _meetings.remove(top_i);

                        showMeetings();

                        return;
                    }
            }
        }
    }


    public void updateMeeting(JSONObject action_item)
    {
        // Replaces the first adapter entry with the same item_id in place, keeping its position,
        // without rerunning the filters.
        for (int i = 0; i < aiAdapter.getCount(); i++)

            if (aiAdapter.getItem(i).optString("item_id").equals(action_item.optString("item_id"))) {

                aiAdapter.remove(aiAdapter.getItem(i));
                aiAdapter.insert(action_item, i);
                break;
            }
    }


    public void onGetNoteListResponse(JSONObject response) {

        // Expects data as an array of meetings, each with note_lists, each list with notes and
        // each note with decisions. A missing level throws, and the adapter keeps what was added
        // before the failure.
        int counter = 0;

        decisionsAdapter.clear();

        try {

            JSONArray ja_meetings = response.optJSONArray("data");

            for (int i = 0; i < ja_meetings.length(); i++) {

                JSONObject m = ja_meetings.optJSONObject(i);

                decisionsAdapter.add(m);

                JSONArray ja_note_lists = m.optJSONArray("note_lists");

                for (int j = 0; j < ja_note_lists.length(); j++) {

                    JSONObject nl = ja_note_lists.optJSONObject(j);
                    decisionsAdapter.add(nl);

                    String language = nl.optString("list_language");
                    // Only lists whose language is exactly Heb mark their notes and decisions with
                    // heb for right-to-left drawing.
                    boolean heb = language.equals("Heb");

                    JSONArray notes = nl.optJSONArray("notes");

                    for (int k = 0; k < notes.length(); k++) {

                        JSONObject n = notes.optJSONObject(k);

                        if (heb)

                            n.put("heb", true);

                        decisionsAdapter.add(n);

                        JSONArray decisions = n.optJSONArray("decisions");

                        for (int l = 0; l < decisions.length(); l++) {

                            JSONObject d = decisions.optJSONObject(l);

                            if (heb)

                                d.put("heb", true);

                            decisionsAdapter.add(d);

                            String title = d.optString("title");

                            // The header counter counts only decisions with a non-empty title.
                            if (!title.isEmpty())

                                counter++;
                        }
                    }
                }
            }

        } catch (Exception e) {

        }

        // Shown only in decisions mode, which also hides the plus button, since new lists are
        // action items only.
        if (currentMode == DECISIONS_MODE) {

            progressBar.setVisibility(GONE);
            refreshBtn.setVisibility(VISIBLE);
            meetingsList.setAdapter(decisionsAdapter);
            plusBtn.setVisibility(GONE);

            counterView.setText("(" + Integer.valueOf(counter).toString() + ")");
            showFilter();
        }

    }


    public String getProfileUrl(String email) {

        // Returns null for an email without a profile; it expects profiles to have been loaded by
        // onGetAIResponse.
        if (profiles.has(email)) {

            JSONObject profile = profiles.optJSONObject(email);
            return profile.optString("image_url");
        }

        return null;
    }


    public void onGetAIResponse(JSONObject response) {

        String[] options;
        int i;

        try {

            // Asks WmView to load contacts when they are not loaded yet.
            if (WmView.getInstance().getContacts() == null) {

                WmView.getInstance().onAccessContactsGranted();
            }

            JSONObject data = response.optJSONObject("data");
            JSONArray user_profiles = data.optJSONArray("user_profiles");

            // Rebuilt from scratch on each response, keyed by email, so owner and assignee names
            // come from the latest reply.
            profiles = new JSONObject();

            for (i = 0; i < user_profiles.length(); i++) {

                JSONObject person = user_profiles.optJSONObject(i);
                profiles.put(person.optString("email"), person);
            }

            owners = data.optJSONArray("owner_emails");
            assignees = data.optJSONArray("assignee_emails");
            JSONArray meetings = data.optJSONArray("meetings");

            // Replaces the stored meetings before showMeetings runs, so the list reflects only
            // this response.
            _meetings = new MeJSONArray(meetings);

            showMeetings();

            // Spinner entry 0 is blank, and entry i + 1 is owner i's profile name or raw email,
            // matching the offset used in isVisibleNote.
            options = new String[owners.length() + 1];
            options[0] = "";

            for (i = 0; i < owners.length(); i++) {

                JSONObject owner = profiles.optJSONObject(owners.optString(i));
                options[i + 1] = owner != null ? owner.optString("name") : owners.optString(i);
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, options);
            ownersSpinner.setAdapter(adapter);

            options = new String[assignees.length() + 1];
            options[0] = "";

            for (i = 0; i < assignees.length(); i++) {

                JSONObject assignee = profiles.optJSONObject(assignees.optString(i));
                options[i + 1] = assignee != null ? assignee.optString("name") : assignees.optString(i);
            }

            adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, options);
            assigneesSpinner.setAdapter(adapter);

        } catch (Exception e) {

        }

        // Runs even when parsing failed: the refresh button comes back, the action-item list is
        // attached and the plus button is shown.
        progressBar.setVisibility(GONE);
        refreshBtn.setVisibility(VISIBLE);
        meetingsList.setAdapter(aiAdapter);
        plusBtn.setVisibility(VISIBLE);

    }

    public void hide() {

        this.setVisibility(View.GONE);
    }


    /**
     * Shows the panel with the progress spinner and sends the request for the current mode;
     * showMeetings, onGetNoteListResponse or onGetAIResponse bring the refresh button back.
     */
    public void refresh() {

        this.setVisibility(View.VISIBLE);
        progressBar.setVisibility(VISIBLE);
        refreshBtn.setVisibility(GONE);

        switch (currentMode) {

            case ACTION_ITEMS_MODE:

                refreshActionItems();
                break;

            case DECISIONS_MODE:

                showDecisions();
                break;
        }
    }


    public String changeMode() {

        String newMode = "";

        // Only switches currentMode between 0 and 1 and returns its label; the data for the new
        // mode is loaded by refresh().
        currentMode = (currentMode + 1) % 2;

        switch (currentMode) {

            case ACTION_ITEMS_MODE:

                newMode = "ACTION ITEMS";
                break;

            case DECISIONS_MODE:

                newMode = "DECISIONS";
                break;
        }

        return newMode;
    }


    public void refreshActionItems() {

        // Resets the header to its collapsed state with the filter controls available, clears the
        // decisions list and asks for action items in the chosen scope.
        filterHeader.setVisibility(View.VISIBLE);
        headerShadeView.setVisibility(View.VISIBLE);
        filterShadeView.setVisibility(View.GONE);
        filterView.setVisibility(GONE);
        expandSearch.setVisibility(VISIBLE);
        collapseSearch.setVisibility(GONE);
        filterText.setVisibility(View.VISIBLE);

        decisionsAdapter.clear();

        WmServerMgr.getInstance().methodGetActionItems(allMeetings.isChecked(), false, getContext());
    }


    public void showDecisions() {

        // Hides the filter controls and the summary, which apply only to action items, clears the
        // action-item list and asks for note lists in the chosen scope.
        filterHeader.setVisibility(View.VISIBLE);
        headerShadeView.setVisibility(View.VISIBLE);
        filterShadeView.setVisibility(View.GONE);
        filterView.setVisibility(GONE);
        expandSearch.setVisibility(GONE);
        collapseSearch.setVisibility(GONE);
        filterText.setVisibility(View.GONE);


        aiAdapter.clear();

        WmServerMgr.getInstance().methodGetNoteLists(allMeetings.isChecked(), "", getContext());
    }

    public Boolean showFields() {

        // False when the checkbox has not been created yet or is unchecked.
        return allFields != null && allFields.isChecked();
    }

}
