/*
 * Builds a single shared feed screen that shows server feed events in a list, with a day header
 * before each run of same-day events, plus a collapsible filter panel and a separate panel for
 * entering an action-item list. onGetEvents parses a server result into _events through addEvent,
 * which also starts photo loads whose results come back through onLoaded. showEvents flattens
 * _events into eventsAdapter, and the adapter's getView builds each row with showEvent or showDay.
 * The filter controls, the delete button and onLoaded all end by rebuilding the rows. minutesView
 * is removed from WmView by onBackPressed, and isActive reports whether it is attached anywhere.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.IdRes;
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
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimelix.wanameet.http.WmServerMgr;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Full-screen, white layout that starts hidden (GONE); show() and hide() toggle it. The
 * constructor builds every child view once, and later calls only swap data and visibility.
 */
public class MeFeedView extends RelativeLayout {

    /**
     * Lazily created shared instance, set by the first getInstance(Context) call and never cleared
     * here.
     */
    private static MeFeedView _instance = null;

    /**
     * Creates the instance on the first call and ignores the context on later calls, so every view
     * inside keeps the first caller's context. The null check is not synchronized, so the first
     * call is expected on the UI thread.
     */
    public static MeFeedView getInstance(Context context) {
        if (_instance == null) {
            _instance = new MeFeedView(context);
        }
        return _instance;
    }

    /**
     * Returns null until getInstance(Context) has run once; callers such as server callbacks rely
     * on the screen having been created already.
     */
    public static MeFeedView getInstance() {
        return _instance;
    }

    /**
     * View references kept as fields so that the click listeners and showEvents can reach them
     * after the constructor returns.
     */
    RelativeLayout filterHeader = null;
    RelativeLayout filterView = null;
    ListView eventsList = null;
    ArrayAdapter<JSONObject> eventsAdapter = null;
    ScrollView eventsScroll = null;
    LinearLayout eventsView = null;
    ImageView headerShadeView = null;
    ImageView filterShadeView = null;
    RadioButton allMeetings = null;
    JSONObject profiles = null;
    JSONArray owners = null;
    JSONArray assignees = null;
    EditText searchText = null;
    Spinner ownersSpinner = null;
    Spinner assigneesSpinner = null;
    Spinner statusSpinner = null;
    Spinner prioritySpinner = null;
    CheckBox overDue = null;
    CheckBox allFields = null;

    RelativeLayout minutesView = null;
    ScrollView feedViewScroll = null;
    LinearLayout feedView = null;


    /**
     * Last position chosen in statusSpinner; statusListener compares the new position with it to
     * decide whether to refresh.
     */
    int lastStatus = 0;
    JSONArray actionItems = null;

    /**
     * Fixed id for each row's avatar circle. Every row has its own eventInfo layout, so the id
     * only has to be unique inside one row for the RIGHT_OF and ALIGN_TOP rules to resolve.
     */
    @IdRes
    int circleView_Id = 100;

    /**
     * Builds both the feed UI and the action-item panel in one pass. Sizes are design pixels
     * multiplied by WmView.scaleX or scaleY; for example, 60 design pixels at scaleY 1.5 gives a
     * 90-pixel icon.
     */
    public MeFeedView(Context context) {
        super(context);

        ViewGroup.LayoutParams lp = generateDefaultLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;

        setLayoutParams(lp);
        setBackgroundColor(Color.WHITE);
        // The screen stays invisible until show() is called, which also fills the list first.
        setVisibility(GONE);

        filterHeader = new RelativeLayout(getContext());
        // Ids come from string hash codes so that the RelativeLayout BELOW rules further down can
        // refer to these views by a stable integer.
        filterHeader.setId("filterHeader".hashCode());
        LayoutParams fhParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filterHeader.setLayoutParams(fhParams);
        filterHeader.setBackgroundColor(Color.parseColor("#F1F1F1"));

        filterView = new RelativeLayout(getContext());
        filterView.setId("filterView".hashCode());
        LayoutParams stParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The filter panel sits under the header, and the event list sits under the filter panel,
        // so expanding the filter pushes the list down.
        stParams.addRule(BELOW, filterHeader.getId());
        filterView.setLayoutParams(stParams);
        filterView.setBackgroundColor(Color.parseColor("#F1F1F1"));
        filterView.setVisibility(GONE);

        eventsList = new ListView(getContext());
        LayoutParams elset = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        elset.addRule(BELOW, filterView.getId());
        eventsList.setLayoutParams(elset);
        addView(eventsList);
        // Items with a message are feed events, the others are day headers
        eventsAdapter = new ArrayAdapter<JSONObject>(getContext(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call builds a new row and ignores convertView, so scrolling recreates rows
                // from the JSON item each time. Header items from showEvents hold only a
                // timestamp, while events built by onGetEvents always carry a message string,
                // which is how the two kinds are told apart.
                JSONObject event = getItem(position);
                if (event.has("message")) {
                    return showEvent(event);
                } else {
                    return showDay(event.optLong("timestamp"));
                }
            }
        };
        // The list gets its items only through showEvents, which clears and refills this adapter.
        eventsList.setAdapter(eventsAdapter);

        eventsScroll = new ScrollView(getContext());
        LayoutParams esparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        esparams.addRule(BELOW, filterView.getId());
        eventsScroll.setLayoutParams(esparams);

        eventsView = new LinearLayout(getContext());
        eventsView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        eventsView.setOrientation(LinearLayout.VERTICAL);
        eventsScroll.addView(eventsView);

        // The expand and collapse icons share the same size and position in the header, and
        // exactly one of them is visible at a time.
        final ImageView expandSearch = new ImageView(getContext());
        expandSearch.setImageBitmap(WmUtils.getInstance().getBitmap("expand.png"));
        RelativeLayout.LayoutParams ebplp = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 60), (int) (WmView.scaleY * 60));
        ebplp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ebplp.topMargin = (int) (WmView.scaleY * 40);
        ebplp.rightMargin = (int) (WmView.scaleX * 30);
        expandSearch.setLayoutParams(ebplp);
        filterHeader.addView(expandSearch);


        final ImageView collapseSearch = new ImageView(getContext());
        collapseSearch.setImageBitmap(WmUtils.getInstance().getBitmap("collapse.png"));
        RelativeLayout.LayoutParams ics = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 60), (int) (WmView.scaleY * 60));
        ics.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        ics.topMargin = (int) (WmView.scaleY * 40);
        ics.rightMargin = (int) (WmView.scaleX * 30);
        collapseSearch.setLayoutParams(ics);
        filterHeader.addView(collapseSearch);
        collapseSearch.setVisibility(GONE);


        // Expanding shows the filter panel and moves the shadow from under the header to under the
        // filter panel. headerShadeView and filterShadeView are assigned later in this
        // constructor; that works because clicks arrive only after construction has finished.
        expandSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expandSearch.setVisibility(GONE);
                collapseSearch.setVisibility(VISIBLE);

                filterView.setVisibility(VISIBLE);
                headerShadeView.setVisibility(GONE);
                filterShadeView.setVisibility(VISIBLE);
            }
        });

        // Reverses the expand listener exactly, so the icons and shadows return to their first
        // state.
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

        searchText = new EditText(getContext());
        searchText.setId("searchText".hashCode());
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        int margin = (int) (WmView.scaleX * 40);
        lparams.rightMargin = margin;
        lparams.leftMargin = margin;
        lparams.bottomMargin = (int) (WmView.scaleY * 20);

        searchText.setLayoutParams(lparams);
        searchText.setHint("Search");
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
        searchText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        filterView.addView(searchText);
        // Pressing the keyboard's Done key rebuilds the list. Returning false leaves the action
        // unconsumed, so the editor's default Done handling still runs.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                showEvents();
                return false;
            }
        });

        LinearLayout ownership = new LinearLayout(getContext());
        ownership.setId("ownership".hashCode());
        RelativeLayout.LayoutParams llparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (WmView.scaleY * 80));
        llparams.addRule(RelativeLayout.BELOW, searchText.getId());
        llparams.leftMargin = (int) (WmView.scaleX * 50);
        ownership.setLayoutParams(llparams);
        filterView.addView(ownership);

        TextView owners_hint = new TextView(getContext());
        owners_hint.setText("Owner: ");
        ownership.addView(owners_hint);

        // Shared by the owner, assignee and priority spinners; any new selection rebuilds the
        // event rows.
        AdapterView.OnItemSelectedListener refreshMeetingListener =
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                            showEvents();
                    }
                    public void onNothingSelected(AdapterView<?> parent) { }
                };
        // Position 6 is "Closed" in the status items below. A refresh is skipped both when
        // "Closed" is chosen and when the selection leaves it. For example, going from 2 to 6 sets
        // lastStatus to 6 without refreshing, and then going from 6 to 1 sees last == 6 and also
        // skips the refresh.
        AdapterView.OnItemSelectedListener statusListener =
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // The old value must be read before lastStatus is overwritten; otherwise
                        // the check against 6 would compare the new position with itself.
                        int last = lastStatus;
                        lastStatus = pos;
                        if (pos != 6 && last != 6)
                            showEvents();
                    }
                    public void onNothingSelected(AdapterView<?> parent) { }
                };

        // The owner and assignee spinners get no adapter in this constructor, so they show nothing
        // to choose until one is set.
        ownersSpinner = new Spinner(getContext());
        ownersSpinner.setId("owners".hashCode());
        LinearLayout.LayoutParams olparams = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), LayoutParams.WRAP_CONTENT);
        olparams.rightMargin = olparams.leftMargin = (int) (WmView.scaleX * 20);
        ownersSpinner.setLayoutParams(olparams);
        ownership.addView(ownersSpinner);
        ownersSpinner.setOnItemSelectedListener(refreshMeetingListener);

        TextView assignees_hint = new TextView(getContext());
        assignees_hint.setText("Assignee:");
        ownership.addView(assignees_hint);

        assigneesSpinner = new Spinner(getContext());
        LinearLayout.LayoutParams alparams = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), LayoutParams.WRAP_CONTENT);
        alparams.rightMargin = alparams.leftMargin = (int) (WmView.scaleX * 20);
        assigneesSpinner.setLayoutParams(alparams);
        ownership.addView(assigneesSpinner);
        assigneesSpinner.setOnItemSelectedListener(refreshMeetingListener);


        LinearLayout statusLayout = new LinearLayout(getContext());
        statusLayout.setId("statusLayout".hashCode());
        RelativeLayout.LayoutParams slparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (WmView.scaleY * 80));
        slparams.addRule(RelativeLayout.BELOW, ownership.getId());
        slparams.leftMargin = (int) (WmView.scaleX * 50);
        slparams.bottomMargin = (int) (WmView.scaleY * 10);
        statusLayout.setLayoutParams(slparams);
        filterView.addView(statusLayout);

        TextView status_hint = new TextView(getContext());
        status_hint.setText("Status:");
        statusLayout.addView(status_hint);

        statusSpinner = new Spinner(getContext());
        LinearLayout.LayoutParams stlparams = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), LayoutParams.WRAP_CONTENT);
        stlparams.rightMargin = stlparams.leftMargin = (int) (WmView.scaleX * 20);
        statusSpinner.setLayoutParams(stlparams);
        statusLayout.addView(statusSpinner);
        // The order of these labels fixes the positions that statusListener tests; the "Closed"
        // label has to stay at index 6 for that check to keep its meaning.
        String[] items = new String[]{ "*", "Open", "In Progress", "On Hold", "Almost Done", "Done", "Closed" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, items);
        statusSpinner.setAdapter(adapter);
        statusSpinner.setOnItemSelectedListener(statusListener);

        TextView priority_hint = new TextView(getContext());
        priority_hint.setText("Priority: ");
        statusLayout.addView(priority_hint);

        prioritySpinner = new Spinner(getContext());
        LinearLayout.LayoutParams plparams = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), LayoutParams.WRAP_CONTENT);
        plparams.rightMargin = plparams.leftMargin = (int) (WmView.scaleX * 20);
        prioritySpinner.setLayoutParams(plparams);
        statusLayout.addView(prioritySpinner);
        String[] pitems = new String[]{ "*", "Low", "Medium", "High" };
        ArrayAdapter<String> padapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, pitems);
        prioritySpinner.setAdapter(padapter);
        prioritySpinner.setOnItemSelectedListener(refreshMeetingListener);

        // "All fields" starts checked and "Over due" starts unchecked. A change to either one
        // rebuilds the list the same way the spinners do.
        allFields = new CheckBox(getContext());
        RelativeLayout.LayoutParams aflparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        aflparams.addRule(RelativeLayout.BELOW, statusLayout.getId());
        aflparams.leftMargin = (int) (WmView.scaleX * 30);
        aflparams.bottomMargin = (int) (WmView.scaleY * 10);
        allFields.setLayoutParams(aflparams);
        filterView.addView(allFields);
        allFields.setHint("All fields");
        allFields.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
        allFields.setChecked(true);
        allFields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showEvents();
            }
        });


        // Shares the row under statusLayout with allFields but is pinned to the right edge, so the
        // two checkboxes sit side by side.
        overDue = new CheckBox(getContext());
        RelativeLayout.LayoutParams odlparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        odlparams.addRule(RelativeLayout.BELOW, statusLayout.getId());
        odlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        odlparams.rightMargin = (int) (WmView.scaleX * 50);
        odlparams.bottomMargin = (int) (WmView.scaleY * 10);
        overDue.setLayoutParams(odlparams);
        filterView.addView(overDue);
        overDue.setHint("Over due");
        overDue.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
        overDue.setChecked(false);
        overDue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showEvents();
            }
        });

        // Two copies of the same shadow bitmap. One sits just under the collapsed header (top 115)
        // and one under the expanded filter panel (top 540); the expand and collapse listeners
        // show exactly one of them.
        headerShadeView = new ImageView(getContext());
        headerShadeView.setImageBitmap(WmUtils.getInstance().getBitmap("shade.png"));
        RelativeLayout.LayoutParams hdlparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 30));
        hdlparams.topMargin = (int) (WmView.scaleY * 115);
        headerShadeView.setLayoutParams(hdlparams);

        filterShadeView = new ImageView(getContext());
        filterShadeView.setImageBitmap(WmUtils.getInstance().getBitmap("shade.png"));
        RelativeLayout.LayoutParams fslparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 30));
        fslparams.topMargin = (int) (WmView.scaleY * 540);
        filterShadeView.setLayoutParams(fslparams);
        filterShadeView.setVisibility(GONE);

        // Action-item panel, built once and kept for reuse. isActive treats it as open whenever it
        // has a parent, and onBackPressed removes it from WmView.
        minutesView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams mvlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        minutesView.setLayoutParams(mvlp);
        minutesView.setBackgroundColor(Color.WHITE);
        // Returns false, so the listener never claims a touch, and the panel's own touch handling
        // decides what happens.
        minutesView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        RelativeLayout minutesHeader = new RelativeLayout(getContext());
        minutesHeader.setId("minutesHeader".hashCode());
        RelativeLayout.LayoutParams mflp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(WmView.scaleY * 162));
        minutesHeader.setLayoutParams(mflp);
        minutesHeader.setBackgroundColor(WmApplication.HEADER_COLOR);

        minutesView.addView(minutesHeader);

        ImageView cancelImg = new ImageView(getContext());
        cancelImg.setImageBitmap(WmUtils.getInstance().getBitmap("white_x.png"));
        RelativeLayout.LayoutParams cancelilp = new RelativeLayout.LayoutParams((int)(WmView.scaleY * 50), (int)(WmView.scaleY * 50));
        cancelilp.topMargin = (int)(WmView.scaleY * 50);
        cancelilp.leftMargin = (int)(WmView.scaleY * 50);
        cancelImg.setLayoutParams(cancelilp);
        minutesHeader.addView(cancelImg);

        // The white X closes the panel through the same path as the system back key.
        cancelImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        ImageView saveImg = new ImageView(getContext());
        saveImg.setImageBitmap(WmUtils.getInstance().getBitmap("check.png"));
        RelativeLayout.LayoutParams saveilp = new RelativeLayout.LayoutParams((int)(WmView.scaleY * 80), (int)(WmView.scaleY * 80));
        saveilp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        saveilp.topMargin = (int)(WmView.scaleY * 35);
        saveilp.rightMargin = (int)(WmView.scaleY * 35);
        saveImg.setLayoutParams(saveilp);
        minutesHeader.addView(saveImg);


        // Rounded input box holding the new-action-item field and its plus button, placed 54
        // design pixels under the panel header.
        RelativeLayout newAiBox = new RelativeLayout(getContext());
        newAiBox.setId("newAiBox".hashCode());
        RelativeLayout.LayoutParams naibox = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(WmView.scaleY * 140));
        naibox.addRule(RelativeLayout.BELOW, minutesHeader.getId());
        naibox.topMargin = (int)(WmView.scaleY * 54);
        naibox.rightMargin = naibox.leftMargin = (int)(WmView.scaleX * 50);
        newAiBox.setLayoutParams(naibox);

        minutesView.addView(newAiBox);

        // RoundRectShape with a non-null inset draws a frame: the 5-pixel inset on each side
        // leaves a hollow centre, so the box shows as an outline in HEADER_COLOR.
        float[] outerRadii = new float[] {10, 10, 10, 10, 10, 10, 10, 10, 10};
        RectF   inset = new RectF(5, 5, 5, 5);
        float[] innerRadii = new float[] {10, 10, 10, 10, 10, 10, 10, 10, 10};

        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(outerRadii, inset, innerRadii));
        shape.getPaint().setColor(WmApplication.HEADER_COLOR);
        newAiBox.setBackground(shape);

        final EditText newAi = new EditText(getContext());
        newAi.setHint("Add new action item");
        newAi.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        newAi.setImeOptions(EditorInfo.IME_ACTION_DONE);
        RelativeLayout.LayoutParams edislp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        edislp.addRule(RelativeLayout.CENTER_VERTICAL);
        edislp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        edislp.leftMargin = (int) (WmView.scaleX * 50);
        edislp.rightMargin = (int) (WmView.scaleX * 100);
        newAi.setLayoutParams(edislp);
        newAi.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 60);
        newAi.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        newAi.setHintTextColor(Color.parseColor("#c4c4c4"));
        // Tints the EditText's default underline white, so only the rounded frame around the field
        // stays visible.
        newAi.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        newAiBox.addView(newAi);


        ImageView newAiBtn = new ImageView(getContext());
        newAiBtn.setImageBitmap(WmUtils.getInstance().getBitmap("blue_plus.png"));
        RelativeLayout.LayoutParams addilp = new RelativeLayout.LayoutParams((int)(WmView.scaleY * 60), (int)(WmView.scaleY * 60));
        addilp.addRule(RelativeLayout.CENTER_VERTICAL);
        addilp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        addilp.rightMargin = (int)(WmView.scaleX * 20);
        newAiBtn.setLayoutParams(addilp);
        newAiBox.addView(newAiBtn);

        // The plus button adds the typed text as an entry, then clears the field and hides the
        // keyboard. Empty text is dropped by newAiEntry, but the field is still cleared.
        newAiBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                newAiEntry(newAi.getText().toString());

                newAi.setText("");
                WmUtils.getInstance().hideKeyboard(newAi, getContext());
            }
        });

        // Child 0 is the view showing the current selection. Its text size is reset on each draw
        // so it follows scaleY; without an adapter there is no child 0.
        final Spinner calendarSpinner = new Spinner(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                TextView tv = (TextView) getChildAt(0);
                if (tv != null)
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
            }
        };
        calendarSpinner.setId("calendarSpinner".hashCode());
        RelativeLayout.LayoutParams csparams = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 690), RelativeLayout.LayoutParams.WRAP_CONTENT);
        csparams.addRule(RelativeLayout.BELOW, newAiBox.getId());
        csparams.topMargin = (int) (WmView.scaleY * 20);
        csparams.leftMargin = (int)(WmView.scaleX * 50);
        calendarSpinner.setLayoutParams(csparams);
        minutesView.addView(calendarSpinner);

        // This override reads child 0 with no null check. It relies on the two-item adapter set
        // just below, which gives the spinner a selection view to draw.
        final Spinner privacySpinner = new Spinner(getContext()) {
            @Override
            public void onDraw(Canvas canvas) {
                TextView tv = (TextView) getChildAt(0);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
            }
        };
        privacySpinner.setId("privacySpinner".hashCode());
        RelativeLayout.LayoutParams psparams = new RelativeLayout.LayoutParams((int) (WmView.scaleX *290), RelativeLayout.LayoutParams.WRAP_CONTENT);
        psparams.addRule(RelativeLayout.BELOW, newAiBox.getId());
        psparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        psparams.topMargin = (int) (WmView.scaleY * 20);
        psparams.rightMargin = (int) (WmView.scaleX * 50);
        privacySpinner.setLayoutParams(psparams);
        minutesView.addView(privacySpinner);
        ArrayAdapter<String> privacyAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                new String[]{"public", "private"});
        privacySpinner.setAdapter(privacyAdapter);


        // Starts with the same text as its hint, so the title reads "Action item list" whether or
        // not the user edits it.
        EditText noteTitle = new EditText(getContext());
        noteTitle.setId("noteTitle".hashCode());
        noteTitle.setHint("Action item list");
        noteTitle.setText("Action item list");
        noteTitle.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        noteTitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
        RelativeLayout.LayoutParams nelp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        nelp.addRule(RelativeLayout.BELOW, newAiBox.getId());
        nelp.leftMargin = (int) (WmView.scaleX * 50);
        nelp.rightMargin = (int) (WmView.scaleX * 150);
        nelp.topMargin = (int) (WmView.scaleY * 75);
        nelp.bottomMargin = (int) (WmView.scaleY * 40);
        noteTitle.setLayoutParams(nelp);
        noteTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 60);
        noteTitle.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        noteTitle.setTextColor(WmApplication.HEADER_COLOR);
        noteTitle.setHintTextColor(WmApplication.HEADER_COLOR);
        minutesView.addView(noteTitle);

        // Thin divider with its own id; feedViewScroll is anchored BELOW it, so the entries start
        // under the title line.
        View line = new View(getContext());
        line.setId("firstLine".hashCode());
        line.setBackgroundColor(Color.parseColor("#e9e9e9"));
        RelativeLayout.LayoutParams lhlplp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(WmView.scaleY * 2));
        lhlplp.addRule(RelativeLayout.BELOW, noteTitle.getId());
        lhlplp.bottomMargin = (int)(WmView.scaleY * 20);
        lhlplp.rightMargin = lhlplp.leftMargin = (int)(WmView.scaleY * 20);
        line.setLayoutParams(lhlplp);
        minutesView.addView(line);

        // Scrollable area that holds the entries added by newAiEntry, stacked vertically in
        // feedView.
        feedViewScroll = new ScrollView(getContext());
        RelativeLayout.LayoutParams fvslp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fvslp.addRule(RelativeLayout.BELOW, line.getId());
        feedViewScroll.setLayoutParams(fvslp);
        feedViewScroll.setBackgroundColor(Color.GREEN);
        minutesView.addView(feedViewScroll);

        feedView = new LinearLayout(getContext());
        feedView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams fvlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        feedView.setLayoutParams(fvlp);
        feedViewScroll.addView(feedView);

        // Done on the keyboard adds the entry and clears the field like the plus button, but hides
        // no keyboard itself. Returning false lets the editor's default Done handling run.
        newAi.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                newAiEntry(view.getText().toString());

                newAi.setText("");
                return false;
            }
        });
    }

    /**
     * Adds one entry to the action-item panel: a dark-gray text line followed by a light divider.
     * The entries are kept only as views added to feedView here.
     */
    public void newAiEntry(String msg) {
        // Empty input adds nothing, so pressing Done on an empty field leaves the list unchanged.
        if (!msg.isEmpty()) {
            TextView ai = new TextView(getContext());
            ai.setText(msg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = (int)(WmView.scaleX * 50);
            ai.setLayoutParams(lp);
            ai.setTextColor(Color.DKGRAY);
            ai.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
            ai.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            feedView.addView(ai);

            // Each entry gets its own divider below it, with 20 scaled pixels of margin on every
            // side.
            View line = new View(getContext());
            line.setBackgroundColor(Color.parseColor("#e9e9e9"));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(WmView.scaleY * 2));
            llp.leftMargin = llp.rightMargin = (int)(WmView.scaleY * 20);
            llp.topMargin = llp.bottomMargin = (int)(WmView.scaleY * 20);
            line.setLayoutParams(llp);
            feedView.addView(line);
        }
    }

    /**
     * Reports whether the action-item panel is open, judged only by whether minutesView is
     * attached to a parent.
     */
    public boolean isActive() {
        return minutesView.getParent() != null;
    }


    /**
     * Closes the action-item panel if it is open. Returns true only when it removed the panel, so
     * a caller can fall back to its own back handling on false.
     */
    public boolean onBackPressed() {
        boolean rc = false;
        if (isActive()) {
            WmView.getInstance().removeView(minutesView);
            rc = true;
        }
        return rc;
    }

    /**
     * Builds a header row such as "Mon, " followed by "Mar 4 2024". The timestamp is in seconds
     * and is multiplied by 1000 because the formatter reads a Number as milliseconds; 86400
     * seconds becomes 86,400,000 ms. Both parts use the default locale and time zone.
     */
    private View showDay(long timestamp) {
        LinearLayout dateLayout = new LinearLayout(getContext());
        TextView wday = new TextView(getContext());
        wday.setText(new SimpleDateFormat("EEE, ").format(timestamp * 1000));
        wday.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
        wday.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        wday.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams menp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        menp.leftMargin = (int) (WmView.scaleX * 40);
        menp.topMargin = menp.bottomMargin = (int) (WmView.scaleY * 20);
        wday.setLayoutParams(menp);

        dateLayout.addView(wday);

        TextView mdate = new TextView(getContext());
        mdate.setText(new SimpleDateFormat("MMM d yyyy").format(timestamp * 1000));
        mdate.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
        mdate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        mdate.setTextColor(Color.BLACK);

        LinearLayout.LayoutParams mdnp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mdnp.topMargin = mdnp.bottomMargin = (int) (WmView.scaleY * 20);
        mdate.setLayoutParams(mdnp);

        dateLayout.addView(mdate);

        return dateLayout;
    }

    /**
     * Builds one feed row as a horizontal layout. The left part shows the avatar, name, time,
     * message, note, meeting and attendees, and a red Delete button sits to its right. At rest the
     * left part is 980 scaled pixels wide, so the button stays off screen until a left swipe
     * narrows it to 680.
     */
    private View showEvent(JSONObject e) {
        LinearLayout eventView = new LinearLayout(getContext());

        RelativeLayout eventInfo = new RelativeLayout(getContext());

        eventView.addView(eventInfo);

        // 980 plus the 50 and 50 margins fills a 1080-wide design row, which is why the Delete
        // button starts outside the visible area.
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams((int)(WmView.scaleX * 980), LayoutParams.WRAP_CONTENT);
        elp.leftMargin = (int)(WmView.scaleX * 50);
        elp.rightMargin = (int)(WmView.scaleX * 50);
        eventInfo.setLayoutParams(elp);

        OvalShape oval = new OvalShape();

        // Avatar circle: an oval drawable in a 180-pixel square that holds either the loaded photo
        // or an initial letter.
        RelativeLayout circleView = new RelativeLayout(getContext());
        circleView.setId(circleView_Id);
        ShapeDrawable circle = new ShapeDrawable(oval);
        circleView.setBackground(circle);
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams((int)(WmView.scaleY * 180), (int)(WmView.scaleY * 180));
        clp.topMargin = (int)(WmView.scaleY * 40);
        circleView.setLayoutParams(clp);
        eventInfo.addView(circleView);

        TextView name = new TextView(getContext());
        name.setId("name".hashCode());
        RelativeLayout.LayoutParams lnp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lnp.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
        lnp.addRule(RelativeLayout.ALIGN_TOP, circleView.getId());
        lnp.leftMargin = (int)(WmView.scaleY * 33);
        name.setLayoutParams(lnp);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);

        name.setTextColor(Color.BLACK);
        name.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        // The event must have a "user" object; the name falls back to "Name" only when that object
        // has no name key.
        name.setText(e.optJSONObject("user").optString("name", "Name"));

        eventInfo.addView(name);

        // A bitmap attached by addEvent or onLoaded fills the circle. Its own shape comes from the
        // bitmap, since onLoaded circles photos before storing them.
        if (e.has("bitmap")) {
            ImageView userImage = new ImageView(getContext());
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            userImage.setLayoutParams(llp);
            userImage.setImageBitmap((Bitmap)e.opt("bitmap"));
            circleView.addView(userImage);
        } else {
            // No photo: show the first letter of the name on a colored circle
            circle.getPaint().setColor(Color.parseColor(e.optString("color")));

            // The letter is the first character of the shown name, upper-cased and centred;
            // "alice" gives "A".
            TextView letter = new TextView(getContext());
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
            letter.setLayoutParams(rlp);
            letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 80);
            letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            letter.setTextColor(Color.WHITE);
            // Reads the name back from the TextView, so a missing name gives "N" from the "Name"
            // fallback.
            letter.setText(name.getText().toString().substring(0, 1).toUpperCase());

            circleView.addView(letter);
        }

        TextView time = new TextView(getContext());
        time.setId("time".hashCode());
        RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.ALIGN_BOTTOM, name.getId());
        tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        time.setLayoutParams(tlp);

        // Time of day in 12-hour form from a timestamp in seconds; 14:05 local time shows as "2:05
        // PM". It is aligned with the bottom of the name, on the right edge.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(e.optLong("timestamp") * 1000);
        time.setText(new SimpleDateFormat("h:mm a").format(cal.getTime()));
        time.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 28);
        time.setTextColor(Color.parseColor("#898989"));
        time.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        eventInfo.addView(time);

        TextView message = new TextView(getContext());
        message.setId("message".hashCode());

        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, name.getId());
        rlp.addRule(RelativeLayout.ALIGN_LEFT, name.getId());
        rlp.topMargin = (int)(WmView.scaleY * 10);
        message.setLayoutParams(rlp);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
        message.setTextColor(Color.parseColor("#7d7d7d"));

        message.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        message.setText(e.optString("message", ""));

        eventInfo.addView(message);

        TextView meeting = new TextView(getContext());
        meeting.setId("meeting".hashCode());

        // The meeting line's vertical anchor depends on whether a note exists, so its layout
        // params are finished inside the branch below.
        rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_LEFT, name.getId());

        // With a note, the order is message, note (18 px gap) and meeting (10 px gap). Without
        // one, the meeting line goes directly under the message with an 18 px gap.
        if (!e.optString("note").isEmpty()) {
            TextView note = new TextView(getContext());
            note.setId("note".hashCode());

            // The rule can refer to the note's id before the note is added, because RelativeLayout
            // resolves ids only at layout time.
            rlp.addRule(RelativeLayout.BELOW, note.getId());
            rlp.topMargin = (int)(WmView.scaleY * 10);
            meeting.setLayoutParams(rlp);

            RelativeLayout.LayoutParams trlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            trlp.addRule(RelativeLayout.BELOW, message.getId());
            trlp.addRule(RelativeLayout.ALIGN_LEFT, name.getId());

            trlp.topMargin = (int)(WmView.scaleY * 18);
            note.setLayoutParams(trlp);
            note.setText(e.optString("note"));
            note.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
            note.setTextColor(Color.parseColor("#257ec3"));

            eventInfo.addView(note);
        } else {
            rlp.addRule(RelativeLayout.BELOW, message.getId());
            rlp.topMargin = (int)(WmView.scaleY * 18);
            meeting.setLayoutParams(rlp);
        }

        meeting.setText(e.optString("meeting", ""));
        meeting.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
        meeting.setTextColor(Color.parseColor("#257ec3"));
        meeting.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        eventInfo.addView(meeting);

        TextView meetingAttendees = new TextView(getContext());

        tlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.addRule(RelativeLayout.BELOW, meeting.getId());
        tlp.addRule(RelativeLayout.ALIGN_LEFT, meeting.getId());
        tlp.bottomMargin = (int)(WmView.scaleY * 40);
        meetingAttendees.setLayoutParams(tlp);
        meetingAttendees.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
        meetingAttendees.setTextColor(Color.parseColor("#257ec3"));
        meetingAttendees.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));

        eventInfo.addView(meetingAttendees);

        // When the event has no attendees or an empty list, the attendees line stays empty but
        // keeps its 40-pixel bottom margin, which pads the row.
        JSONArray users = e.optJSONArray("attendees");

        // Up to five attendees, the first one marked with "*"
        if (users != null && users.length() > 0) {
            String att = "";
            for (int i = 0; i < users.length(); i++) {
                // Stops after five names and appends "..." with no comma. Seven attendees a to g
                // give "a*,b,c,d,e...", and two give "a*,b".
                if (i == 5) {
                    att += "...";
                    break;
                }
                String mail = users.optString(i);
                if (att.length() > 0) att += ",";

                att += mail;
                // Only the first listed attendee gets the "*" mark.
                if (i == 0) att += "*";

            }
            if (att.length() > 0)
                meetingAttendees.setText(att);
        }

        // Delete button, 300 scaled pixels wide, placed to the right of eventInfo in the same
        // horizontal row. Its height is set to the row's height when a swipe reveals it.
        final TextView delete = new TextView(getContext());
        LinearLayout.LayoutParams delp = new LinearLayout.LayoutParams((int)(WmView.scaleX * 300), LayoutParams.MATCH_PARENT);
        delete.setLayoutParams(delp);
        delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
        delete.setText("Delete");
        delete.setTextColor(Color.WHITE);
        delete.setBackgroundColor(Color.RED);
        delete.setGravity(Gravity.CENTER);
        eventView.addView(delete);

        // Swiping left shrinks the event to reveal the delete button; a tap opens the meeting
        eventInfo.setOnTouchListener(new OnTouchListener() {
            // Per-row gesture state: the raw screen position at touch-down and whether the finger
            // has passed the horizontal (mx) or vertical (my) movement threshold. A new listener
            // is made for each row, so rows do not share this state.
            float sx, sy;
            boolean mx, my;

            public boolean onTouch(View v, MotionEvent event) {
                Timber.d("onTouch " + event.getAction() + " " + event.getRawX());

                // Fetched on every event so that ACTION_MOVE can change the current width in
                // place.
                LinearLayout.LayoutParams elp = (LinearLayout.LayoutParams)eventInfo.getLayoutParams();
                switch (event.getAction()) {

                    // Touch-down stops the parent list from taking the gesture and resets the
                    // start point and both movement flags.
                    case MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        sx = event.getRawX();
                        sy = event.getRawY();
                        mx = false;
                        my = false;
                        break;
                    // On release, the row snaps. A leftward drag of more than 150 scaled pixels
                    // leaves it open at 680 so the Delete button shows; anything less, including a
                    // tap, restores 980. With scaleX 1, a drag from x=900 to x=700 is 200 and the
                    // row opens, while a drag to x=800 is 100 and the row closes.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        // A gesture counts as a tap only when neither threshold was crossed.
                        // CANCEL is treated like UP, so a cancelled gesture with no movement also
                        // opens the meeting. The mode switches only if the agenda found the
                        // meeting hash; the agenda's copy then takes the server's tags and
                        // participants, and a meeting the agenda lacks opens from the server.
                        if (!mx && !my) {
                            MeAgendaView agendaView = MeAgendaView.getInstance();
                            if (agendaView.scrollToMeeting(e.optString("meeting_hash"))) {
                                WmView.getInstance().selectMode(0);
                                WmServerMgr.getInstance().methodGetMeetingInfo(WmMeetings.getInstance().getMeeting(e.optString("meeting_hash")), getContext());
                            } else {
                                WmServerMgr.getInstance().methodGetMeetingDetails(e.optString("meeting_hash"), "MeFeedView", getContext());
                            }
                        }

                        LinearLayout.LayoutParams flp;
                        if (sx - event.getRawX() > WmView.scaleX * 150) {
                            flp = (LinearLayout.LayoutParams)delete.getLayoutParams();
                            // The Delete button copies the row's measured height so the red area
                            // matches the event block next to it.
                            flp.height = eventView.getHeight();
                            delete.setLayoutParams(flp);

                            flp = (LinearLayout.LayoutParams)eventInfo.getLayoutParams();
                            flp.width = (int)(WmView.scaleX * 680);
                        } else {
                            flp = (LinearLayout.LayoutParams)eventInfo.getLayoutParams();
                            flp.width = (int)(WmView.scaleX * 980);
                        }
                        eventInfo.setLayoutParams(flp);
                        break;
                    // Movement thresholds: more than 10 px horizontally marks the gesture as a
                    // swipe. Only when that test fails can more than 20 px vertically mark it as
                    // vertical. Either flag blocks the tap action on release.
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(sx - event.getRawX()) > WmView.scaleX * 10) {
                            mx = true;
                        } else if (Math.abs(sy - event.getRawY()) > WmView.scaleY * 20) {
                            my = true;
                        }

                        // The row starts following the finger only after a 50-pixel leftward drag,
                        // and its width is the rest width minus the distance dragged.
                        if (sx - event.getRawX() > WmView.scaleX * 50) {
                            // Example with scaleX 1: dragging 120 px left gives 980 - 120 = 860.
                            // Dragging 350 px left gives 630, which fails the check below, so the
                            // width stays at its last value above 680.
                            double w = WmView.scaleX * 980 - (sx - event.getRawX());

                            if (w > WmView.scaleX * 680) {
                                elp.width = (int)w;
                                eventInfo.setLayoutParams(elp);
                            }
                        }
                        else if (Math.abs(sy - event.getRawY()) > WmView.scaleY * 50) {
                            // Vertical drag: let the list scroll
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            // Hands the gesture back to the list once the finger has moved more
                            // than 50 px vertically without a leftward swipe, and returns false so
                            // this row no longer consumes it.
                            return false;
                        }
                        break;
                }
                return true;
            }
        });

        // Delete asks the server to remove the event and then drops it from the local list
        // straight away, without waiting for the server's reply.
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the row's own JSON object captured when the row was built, so the id
                // matches the row that was swiped.
                String eventId = e.optString("eventId");
                WmServerMgr.getInstance().methodDeleteFeedEvent(eventId, getContext());
                removeEvent(eventId);
            }
        });

        return eventView;
    }

    /**
     * Removes the first event whose eventId matches, then rebuilds the rows. An id that matches
     * nothing leaves the list and the screen unchanged.
     */
    private void removeEvent(String eventId) {
        for (int i = 0; i < _events.length(); i++) {
            String id = _events.get().optJSONObject(i).optString("eventId");
            if (eventId.equals(id)) {
                _events.remove(i);
                showEvents();
                break;
            }
        }
    }

    /**
     * Attaches a loaded photo, circled, to the first event with the same eventId and saves it
     * under the user's email. Results without a bitmap are ignored, and any exception is
     * swallowed. The rows are then built again, so the photo shows at once.
     */
    public void onLoaded(JSONObject result) {
        // The eventId in the result is the one addEvent passed to WmAsync, which is how a finished
        // load finds the row that asked for it.
        if (result.has("bitmap")) {
            String eventId = result.optString("eventId");
            Bitmap bitmap = (Bitmap)result.opt("bitmap");
            // The photo is circled before it is stored and saved, so later rows and getContact
            // lookups both receive the circled version.
            bitmap = WmUtils.getCircledBitmap(bitmap);
            try {
                for (int i = 0; i < _events.length(); i++) {
                    JSONObject event = _events.get().optJSONObject(i);
                    String id = event.optString("eventId");
                    if (id.equals(eventId)) {
                        event.put("bitmap", bitmap);
                        JSONObject user = event.optJSONObject("user");
                        WmUtils.savePhoto(user.optString("email"), bitmap);
                        eventsAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Current feed events, in the order the server returned them. onGetEvents replaces it as a
     * whole, and removeEvent and onLoaded change it in place.
     */
    MeJSONArray _events = new MeJSONArray();

    /**
     * Replaces the whole feed with the server's "data" array and rebuilds the list once after
     * every event is added.
     */
    public void onGetEvents(JSONObject result) {
        // A fresh array is made first, so events from an earlier load never mix with the new ones.
        _events = new MeJSONArray();

        // Each server event needs an "extra" object, which holds the time, meeting, note, user and
        // attendees; only the message and event_id are read from the top level.
        JSONArray events = result.optJSONArray("data");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            JSONObject extra = event.optJSONObject("extra");
            long timestamp = extra.optLong("event_time");
            String meeting = extra.optString("meeting");
            String meetingHash = extra.optString("meeting_hash");
            String note = extra.optString("note");
            String message = event.optString("message");

            JSONObject user = extra.optJSONObject("user");
            JSONArray attendees = extra.optJSONArray("attendees");

            // The server's event_id is stored under the key eventId, which removeEvent, onLoaded
            // and the Delete button all read.
            String eventId = event.optString("event_id");
            addEvent(user, timestamp, message, meeting, note, attendees, eventId, meetingHash);
        }

        showEvents();
    }

    /**
     * Wraps one event's fields in a JSON item and appends it to _events. A photo is attached at
     * once when the contact already has one; otherwise a load is started that reports back through
     * onLoaded. The item is appended as the last step, so any exception before then leaves the
     * event out entirely and only logs it.
     */
    public void addEvent(JSONObject user, long timestamp, String msg, String meeting, String note, JSONArray attendees, String eventId, String meetingHash) {
        try {
            JSONObject item = new JSONObject();
            item.put("user", user);
            item.put("timestamp", timestamp);
            item.put("message", msg);
            item.put("meeting", meeting);
            item.put("meeting_hash", meetingHash);
            item.put("attendees", attendees);
            item.put("note", note);
            item.put("eventId", eventId);

            // The user object must be present, since its email is the key for the contact lookup.
            String mail = user.optString("email");

            JSONObject contact = WmUtils.getContact(mail);
            Timber.d("addEvent " + contact);

            // A cached contact bitmap is used directly, and no load is started for it.
            if (contact != null && contact.has("bitmap")) {
                item.put("bitmap", contact.opt("bitmap"));
            } else {
                // Load the photo asynchronously; onLoaded attaches it to the event
                String uri = user.optString("image_uri");
                // The literal "none" means the user has no image URI, so the contact's local photo
                // is loaded when there is one. Otherwise the URI is downloaded. Both paths pass
                // eventId so that the result can be matched.
                if (uri.equals("none")) {
                    if (contact != null && contact.has("photo")) {
                        new WmAsync(getContext()).execute("getBitmap", contact.optString("photo"), eventId);
                    }
                } else {
                    new WmAsync().execute("getBitmapFromURL", uri, eventId);
                }
            }

            // Each event gets its own random color, kept in the item. Rebuilding the rows
            // therefore keeps a row's color, while two events from the same user can still differ.
            item.put("color", WmUtils.randColorHex());

            _events.get().put(item);
        } catch (Exception ex) {
            Timber.d("addEvent exception => " + ex.toString());
        }
    }

    /**
     * Rebuilds the adapter from _events, putting a day header item before each event whose
     * calendar day differs from the previous event's. Headers depend on order, so non-adjacent
     * events from the same day each get their own header.
     */
    public void showEvents() {
        // eventsView is cleared on each rebuild as well.
        eventsView.removeAllViews();
        eventsAdapter.clear();

        // The starting values of -1 match no real year or day, so the first event always gets a
        // header.
        long lastYear = -1, lastDay = -1;
        try {
            // Three events, two on one Monday and one on the next day, give five adapter items:
            // header, event, event, header, event.
            for (int i = 0; _events != null && i < _events.length(); i++) {
                JSONObject event = _events.get().optJSONObject(i);

                // Timestamps are seconds and are converted to milliseconds for Calendar. Year and
                // day-of-year come from the default time zone, so the grouping follows the
                // device's local day.
                long timestamp = event.optLong("timestamp");

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timestamp * 1000);
                int year = cal.get(Calendar.YEAR);
                int day = cal.get(Calendar.DAY_OF_YEAR);
                // Insert a day header whenever the day changes
                if (year != lastYear || day != lastDay) {
                    lastYear = year;
                    lastDay = day;

                    // Header items carry only the timestamp, and the adapter's getView uses the
                    // missing message key to draw them with showDay.
                    JSONObject dayEvent = new JSONObject();
                    dayEvent.put("timestamp", timestamp);
                    eventsAdapter.add(dayEvent);
                }
                eventsAdapter.add(event);
            }

            // The counter receives the number of events, not adapter items, so headers are not
            // counted; the example above reports 3.
            WmView.getInstance().setFeedCounter(_events.length());
        } catch (Exception ex) {
            Timber.d("showEvents exception => " + ex.toString());
        }
    }

    /**
     * Hides the screen without clearing its data, so the next show() starts from the same events.
     */
    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Rebuilds the rows before making the screen visible, so it never appears with stale rows.
     */
    public void show() {
        showEvents();
        setVisibility(VISIBLE);
    }
}
