/*
 * Builds a full-screen Android view that lays out meetings, decisions and action items as a
 * layered graph, with a details panel for whichever icon is tapped. A caller gets the shared
 * instance, calls show() to reset it and start the spinner, then passes the server reply to
 * onGetTreeResponse. That method merges decisions and action items into sortedList, reorders the
 * list so parents come before children, gives each node a depth "d" and hands it to showNode.
 * showNode adds a meeting icon to the left column once per meeting and the node icon to the row
 * for its depth. On every redraw, drawLinks reads sortedList and the views' positions to draw each
 * node's links to its meeting and its parent.
 */
package com.bridadex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brimelix.wanameet.WmApplication;
import com.brimelix.wanameet.WmUtils;
import com.brimelix.wanameet.WmView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single shared instance holds the graph views, the node list and the current selection, and all
 * of them are rebuilt in place by clear() and onGetTreeResponse.
 */
public class AIGraph extends RelativeLayout {

    /**
     * Set by the first getInstance(Context) call and then reused, so the views and state survive
     * between uses of the screen.
     */
    private static AIGraph _instance = null;

    ProgressBar progressBar = null;
    ScrollView verticalScroll = null;
    RelativeLayout verticalLayout = null;
    HorizontalScrollView horizontalScroll = null;
    RelativeLayout horizontalLayout = null;
    /**
     * Left column of the graph: one icon per distinct meeting, stacked vertically and tagged with
     * its meeting_hash.
     */
    LinearLayout meetingsGraph = null;
    /**
     * Right part of the graph: one horizontal LinearLayout per depth, where child index d holds
     * the nodes of depth d.
     */
    LinearLayout aiGraph = null;

    /**
     * Decisions and action items from the last response, ordered parents first; drawLinks and the
     * parent lookups read it after it is filled.
     */
    List<JSONObject> sortedList = null;

    /**
     * Details panel for a tapped meeting; it sits in the same place as infoView, and the click
     * handlers show only one of the two at a time.
     */
    LinearLayout meetingInfoView = null;
    TextView meetingNameView = null;
    TextView participantsView = null;
    TextView timeView = null;

    /**
     * Details panel for a tapped decision or action item; its text views are reused for every node
     * and refilled on each tap.
     */
    LinearLayout infoView = null;
    TextView idView = null;
    TextView noteView = null;
    TextView descriptionView = null;
    TextView decisionHeader = null;
    TextView decisionView = null;
    TextView commentView = null;
    TextView dueView = null;
    TextView assigneeView = null;
    TextView statusView = null;

    /**
     * Highlight view of the icon tapped last, shared by meeting and node clicks so that only one
     * highlight is visible at a time.
     */
    RelativeLayout selected = null;

    /**
     * Creates the view with the given context on the first call only; later calls ignore the
     * context and return the existing instance.
     */
    public static AIGraph getInstance(Context context) {
        if (_instance == null) {
            _instance = new AIGraph(context);
        }

        return _instance;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static AIGraph getInstance() {
        return _instance;
    }

    /**
     * Builds the fixed view tree once: a header with back button and title, a white graph frame
     * with nested vertical and horizontal scrolling, a centred spinner, and the two hidden detail
     * panels below the frame.
     */
    AIGraph(Context context) {
        super(context);

        setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.parseColor("#F1F1F1"));

        sortedList = new ArrayList<>();

        RelativeLayout header = new RelativeLayout(getContext());
        // Ids come from string hash codes so that RelativeLayout rules such as BELOW and RIGHT_OF
        // can refer to these siblings.
        header.setId("header".hashCode());
        // Sizes are design pixels multiplied by the screen scale factors, so a 162-pixel header
        // becomes 324 pixels when scaleY is 2.
        header.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (162 * WmView.scaleY)));
        header.setBackgroundColor(WmApplication.HEADER_COLOR);
        addView(header);

        ImageView backImg = new ImageView(getContext());
        backImg.setImageBitmap(WmUtils.getInstance().getBitmap("back.png"));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (40 * WmView.scaleY), (int) (64 * WmView.scaleY));
        rlp.topMargin = (int) (40 * WmView.scaleY);
        rlp.leftMargin = (int) (40 * WmView.scaleX);
        backImg.setLayoutParams(rlp);
        addView(backImg);
        backImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back only detaches the view; the instance and its contents stay in place
                // for the next getInstance call.
                WmView.getInstance().removeView(_instance);
            }
        });

        TextView title = new TextView(getContext());
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp2.topMargin = (int) (30 * WmView.scaleY);
        title.setLayoutParams(rlp2);
        title.setText("Decision Tracking View");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 42 * WmView.scaleY);
        addView(title);

        RelativeLayout graphFrame = new RelativeLayout(getContext());
        graphFrame.setId("graph".hashCode());
        // The frame takes two thirds of the height left under the header; with a display height of
        // 1920 and scale 1 that is 0.66 × (1920 − 162) ≈ 1160 pixels.
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (0.66 * (WmApplication.displaySize.y - 162 * WmApplication.scaleY)));
        rlp3.addRule(RelativeLayout.BELOW, header.getId());
        graphFrame.setLayoutParams(rlp3);
        graphFrame.setBackgroundColor(Color.WHITE);
        addView(graphFrame);

        // The vertical ScrollView wraps a horizontal one so that a graph that is both tall and
        // wide can be scrolled in both directions.
        verticalScroll = new ScrollView(getContext());
        verticalScroll.setId("scroll".hashCode());
        RelativeLayout.LayoutParams rlp15 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp15.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp15.leftMargin = rlp15.rightMargin = (int) (20 * WmView.scaleX);
        verticalScroll.setLayoutParams(rlp15);
        graphFrame.addView(verticalScroll);

        verticalLayout = new RelativeLayout(getContext());
        verticalScroll.addView(verticalLayout);

        horizontalScroll = new HorizontalScrollView(getContext());
        horizontalScroll.setId("graphscroll".hashCode());
        RelativeLayout.LayoutParams rlp16 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp16.addRule(RelativeLayout.CENTER_VERTICAL);
        horizontalScroll.setLayoutParams(rlp16);
        verticalLayout.addView(horizontalScroll);

        // Links between nodes are drawn beneath the node views
        horizontalLayout = new RelativeLayout(getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas)
            {
                drawLinks(canvas);
                super.dispatchDraw(canvas);
            }
        };
        horizontalScroll.addView(horizontalLayout);

        // Meetings are placed first so that aiGraph can be positioned to their right with a
        // 100-pixel gap.
        meetingsGraph = new LinearLayout(getContext());
        meetingsGraph.setId("meetingsGraph".hashCode());
        meetingsGraph.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        meetingsGraph.setLayoutParams(rlp9);
        horizontalLayout.addView(meetingsGraph);

        aiGraph = new LinearLayout(getContext());
        aiGraph.setId("aiGraph".hashCode());
        aiGraph.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp4.addRule(RelativeLayout.RIGHT_OF, meetingsGraph.getId());
        rlp4.leftMargin = (int) (100 * WmApplication.scaleX);
        aiGraph.setLayoutParams(rlp4);
        horizontalLayout.addView(aiGraph);

        // Added after the graph frame so that it draws on top of it, centred on the whole screen
        // while a request is pending.
        progressBar = new ProgressBar(getContext());
        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams((int) (100 * WmView.scaleY), (int) (100 * WmView.scaleY));
        rlp5.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(rlp5);
        addView(progressBar);

        // Swallow clicks so they don't reach the views underneath
        setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        meetingInfoView = new LinearLayout(getContext());
        meetingInfoView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp10 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp10.addRule(RelativeLayout.BELOW, graphFrame.getId());
        rlp10.topMargin = (int) (20 * WmView.scaleY);
        rlp10.leftMargin = rlp10.rightMargin = (int) (50 * WmView.scaleX);
        meetingInfoView.setLayoutParams(rlp10);
        addView(meetingInfoView);
        // Both detail panels start hidden and appear only after a meeting or node icon is tapped.
        meetingInfoView.setVisibility(GONE);

        meetingNameView = new TextView(getContext());
        meetingNameView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        meetingInfoView.addView(meetingNameView);

        timeView = new TextView(getContext());
        meetingInfoView.addView(timeView);

        participantsView = new TextView(getContext());
        meetingInfoView.addView(participantsView);

        infoView = new LinearLayout(getContext());
        infoView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlp6.addRule(RelativeLayout.BELOW, graphFrame.getId());
        rlp6.topMargin = (int) (20 * WmView.scaleY);
        rlp6.leftMargin = rlp6.rightMargin = (int) (50 * WmView.scaleX);
        infoView.setLayoutParams(rlp6);
        addView(infoView);
        infoView.setVisibility(GONE);

        idView = new TextView(getContext());
        infoView.addView(idView);

        noteView = new TextView(getContext());
        infoView.addView(noteView);

        descriptionView = new TextView(getContext());
        descriptionView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        infoView.addView(descriptionView);

        decisionHeader = new TextView(getContext());
        decisionHeader.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        decisionHeader.setText("Decision:");
        infoView.addView(decisionHeader);

        decisionView = new TextView(getContext());
        decisionView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        infoView.addView(decisionView);

        commentView = new TextView(getContext());
        infoView.addView(commentView);

        dueView = new TextView(getContext());
        infoView.addView(dueView);

        assigneeView = new TextView(getContext());
        infoView.addView(assigneeView);

        statusView = new TextView(getContext());
        infoView.addView(statusView);
    }

    /**
     * Empties the node list and both graph columns and hides the detail panels; emptying
     * sortedList also leaves drawLinks nothing to draw.
     */
    public void clear() {
        sortedList.clear();

        meetingsGraph.removeAllViews();
        aiGraph.removeAllViews();

        infoView.setVisibility(GONE);
        meetingInfoView.setVisibility(GONE);
    }

    /**
     * Must run before onGetTreeResponse, since that method appends to sortedList and adds views
     * without clearing anything first.
     */
    public void show() {
        clear();

        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Returns the photo URL for an email by looking at the meeting's organizer first and then its
     * attendees in order; the first entry whose email matches and whose image_url is non-empty
     * wins, and the result is null when none does.
     */
    public String getImageUrl(JSONObject meeting, String email) {
        String url = null;
        final JSONObject organizer = meeting.optJSONObject("organizer");
        // An organizer with a matching email but no image_url does not end the search; the
        // attendees are checked next.
        if (organizer.optString("email").equals(email) && !organizer.optString("image_url").isEmpty()) {
            url = organizer.optString("image_url");
        } else {
            final JSONArray attendees = meeting.optJSONArray("attendees");
            if (attendees != null) {
                for (int i = 0; i < attendees.length(); i++) {
                    final JSONObject attendee = attendees.optJSONObject(i);
                    if (attendee.optString("email").equals(email) && !attendee.optString("image_url").isEmpty()) {
                        url = attendee.optString("image_url");
                        break;
                    }
                }
            }
        }

        return url;
    }


    /**
     * Draws one decision or action item into layer d of aiGraph and, the first time its meeting is
     * seen, a meeting icon in the left column; origin marks the node the request was made for with
     * a leading "*". Both icons get click handlers that fill the detail panels from the JSON
     * captured here.
     */
    public void showNode(final JSONObject obj, int d, boolean origin) {
        // Layers are added until layer d exists, and the node goes into layer d.
        while (d > aiGraph.getChildCount() - 1) {
            LinearLayout aiLayer = new LinearLayout(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = lp.bottomMargin = (int) (50 * WmView.scaleY);
            aiLayer.setLayoutParams(lp);
            aiGraph.addView(aiLayer);
        }

        // The meeting's hash doubles as the meeting icon's tag, so drawLinks can find the icon
        // again from any node of that meeting.
        final JSONObject meeting = obj.optJSONObject("meeting");
        String meeting_hash = meeting.optString("meeting_hash");
        // Several nodes can share a meeting; this lookup keeps the left column to one icon per
        // meeting_hash.
        if (meetingsGraph.findViewWithTag(meeting_hash) == null) {
            RelativeLayout meetingsIcon = new RelativeLayout(getContext());
            meetingsIcon.setTag(meeting_hash);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * WmView.scaleY), LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = lp.bottomMargin = (int) (50 * WmView.scaleX);
            meetingsIcon.setLayoutParams(lp);
            meetingsGraph.addView(meetingsIcon);

            final Calendar cal = Calendar.getInstance();
            // The start time is stored in seconds and Calendar needs milliseconds, hence the
            // factor of 1000.
            cal.setTimeInMillis(1000 * meeting.optLong("timestamp_start"));

            // Dark rounded square behind the organizer photo, hidden until the icon is tapped; the
            // click handler below makes it the current selection.
            final RelativeLayout selView = new RelativeLayout(getContext());
            selView.setId("selView".hashCode());
            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (200 * WmView.scaleY), (int) (200 * WmView.scaleY));
            selView.setLayoutParams(rlp1);
            meetingsIcon.addView(selView);
            // INVISIBLE rather than GONE keeps the square's 200-pixel space, which the name label
            // is placed below.
            selView.setVisibility(INVISIBLE);

            final float cornerRadius = 15.0f;
            ShapeDrawable selRect = new ShapeDrawable(new RoundRectShape(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
            selRect.getPaint().setColor(Color.parseColor("#3a3a3a"));
            selView.setBackground(selRect);

            final RelativeLayout orgView = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams((int) (180 * WmView.scaleY), (int) (180 * WmView.scaleY));
            rlp9.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlp9.topMargin = (int) (10 * WmView.scaleY);
            orgView.setLayoutParams(rlp9);
            meetingsIcon.addView(orgView);

            ShapeDrawable orgRect = new ShapeDrawable(new RoundRectShape(
                    new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null));
            orgRect.getPaint().setColor(WmApplication.HEADER_COLOR);
            orgView.setBackground(orgRect);

            TextView meetingName = new TextView(getContext());
            meetingName.setId("meetingName".hashCode());
            RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp7.addRule(RelativeLayout.BELOW, selView.getId());
            rlp7.addRule(RelativeLayout.CENTER_HORIZONTAL);
            meetingName.setLayoutParams(rlp7);
            meetingName.setLines(1);
            meetingName.setEllipsize(TextUtils.TruncateAt.END);
            meetingName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * WmView.scaleY);
            meetingName.setText(meeting.optString("meeting_name"));
            meetingsIcon.addView(meetingName);

            TextView meetingDue = new TextView(getContext());
            RelativeLayout.LayoutParams rlp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rlp8.addRule(RelativeLayout.BELOW, meetingName.getId());
            rlp8.addRule(RelativeLayout.CENTER_HORIZONTAL);
            meetingDue.setLayoutParams(rlp8);
            meetingDue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * WmView.scaleY);
            meetingDue.setText(new SimpleDateFormat("MMM d").format(cal.getTime()));
            meetingsIcon.addView(meetingDue);

            // The organizer photo goes into orgView only when an email is present; otherwise the
            // square keeps the header colour.
            JSONObject organizer = meeting.optJSONObject("organizer");
            String organizer_email = organizer.optString("email");
            if (!organizer_email.isEmpty()) {
                WmUtils.loadPhoto(organizer_email, organizer.optString("image_url"), orgView);
            }

            // A tap moves the highlight to this meeting and swaps the meeting panel in for the
            // node panel.
            meetingsIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected != null) {
                        selected.setVisibility(INVISIBLE);
                    }

                    selected = selView;
                    selected.setVisibility(VISIBLE);

                    meetingInfoView.setVisibility(VISIBLE);
                    infoView.setVisibility(GONE);

                    meetingNameView.setText(meeting.optString("meeting_name"));
                    timeView.setText(new SimpleDateFormat("MMM d, y h:mm a").format(cal.getTime()));
                    // The organizer is marked with "*" and attendees follow, separated by commas,
                    // for example "Ann*,Bob,Cy"; a meeting without an attendees array shows only
                    // its organizer, as getImageUrl reads it.
                    String participants = meeting.optJSONObject("organizer").optString("name") + "*";
                    final JSONArray attendees = meeting.optJSONArray("attendees");
                    for (int i = 0; attendees != null && i < attendees.length(); i++) {
                        participants += "," + attendees.optJSONObject(i).optString("name");
                    }
                    participantsView.setText(participants);
                }
            });
        }

        final String item_id = obj.optString("item_id");
        final String decision_id = obj.optString("decision_id");
        // Action items are identified by item_id and decisions by decision_id, so a non-empty
        // item_id makes the node an action item; the chosen id becomes the icon's tag for later
        // lookups.
        final String node_id = (item_id.isEmpty()) ? decision_id : item_id;
        boolean is_ai = !item_id.isEmpty();
        RelativeLayout aiIcon = new RelativeLayout(getContext());
        aiIcon.setTag(node_id);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = (int) (30 * WmView.scaleX);
        aiIcon.setLayoutParams(lp);
        // This cast depends on the loop at the top having created layers up to index d.
        final LinearLayout aiLayer = (LinearLayout) aiGraph.getChildAt(d);
        aiLayer.addView(aiIcon);

        final RelativeLayout aiShape = new RelativeLayout(getContext());
        aiShape.setId("nodeShape".hashCode());
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (200 * WmView.scaleY), (int) (200 * WmView.scaleY));
        aiShape.setLayoutParams(rlp1);
        aiIcon.addView(aiShape);

        final RelativeLayout selView = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams((int) (200 * WmView.scaleY), (int) (200 * WmView.scaleY));
        rlp5.addRule(RelativeLayout.CENTER_IN_PARENT);
        selView.setLayoutParams(rlp5);
        ShapeDrawable selShape = new ShapeDrawable(new OvalShape());
        selShape.getPaint().setColor(Color.parseColor("#3a3a3a"));
        selView.setBackground(selShape);
        aiShape.addView(selView);
        selView.setVisibility(INVISIBLE);

        // The status image is picked by priority: a code of 40 or more shows the check mark even
        // if the due time has passed; otherwise a past due time shows overdue, then code 20 shows
        // pause, and anything else shows play.
        final int statusCode = obj.optInt("status_code");
        String statusImage = null;
        // Current time in seconds, the same unit as timestamp_due; a due value of 0 or less counts
        // as no due date.
        final long now = Calendar.getInstance().getTimeInMillis() / 1000;
        final long due = obj.optLong("timestamp_due");
        if (statusCode >= 40) {
            statusImage = "g_check.png";
        } else if (due > 0 && due < now) {
            statusImage = "g_overdue.png";
        } else if (statusCode == 20) {
            statusImage = "g_pause.png";
        } else {
            statusImage = "g_play.png";
        }
        ImageView stImg = new ImageView(getContext());
        stImg.setImageBitmap(WmUtils.getInstance().getBitmap(statusImage));
        // The status and type badges are 75 pixels wide at left offsets 100 and 175, both aligned
        // to the bottom of the 200-pixel shape, so they sit side by side over its lower right
        // part.
        RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int) (75 * WmView.scaleY), (int) (75 * WmView.scaleY));
        rlp2.leftMargin = (int) (100 * WmView.scaleY);
        rlp2.addRule(RelativeLayout.ALIGN_BOTTOM, aiShape.getId());
        stImg.setLayoutParams(rlp2);
        aiIcon.addView(stImg);

        String type = null;
        // Action items without an item_type default to "task" and decisions always use "decision";
        // the badge file name is built from it, for example "g_task.png".
        if (is_ai) {
            type = obj.optString("item_type");
            if (type.isEmpty())
                type = "task";
        } else {
            type = "decision";
        }
        ImageView typeImg = new ImageView(getContext());
        typeImg.setImageBitmap(WmUtils.getInstance().getBitmap("g_" + type + ".png"));
        RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams((int) (75 * WmView.scaleY), (int) (75 * WmView.scaleY));
        rlp3.leftMargin = (int) (175 * WmView.scaleY);
        rlp3.addRule(RelativeLayout.ALIGN_BOTTOM, aiShape.getId());
        typeImg.setLayoutParams(rlp3);
        aiIcon.addView(typeImg);

        final String assignee_email = obj.optString("assignee_email");
        final RelativeLayout faceView = new RelativeLayout(getContext());
        OvalShape ovalShape = new OvalShape();
        ShapeDrawable ovalDrawable = new ShapeDrawable(ovalShape);
        RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams((int) (180 * WmView.scaleY), (int) (180 * WmView.scaleY));
        rlp9.addRule(RelativeLayout.CENTER_IN_PARENT);
        faceView.setLayoutParams(rlp9);
        faceView.setBackground(ovalDrawable);
        aiShape.addView(faceView);

        // Without an assignee the circle is filled with the header colour; otherwise the photo is
        // loaded into it using the URL found among the meeting's participants, which may be null.
        if (assignee_email.isEmpty()) {
            ovalDrawable.getPaint().setColor(WmApplication.HEADER_COLOR);
        } else {
            String url = getImageUrl(meeting, assignee_email);
            WmUtils.loadPhoto(assignee_email, url, faceView);
        }

        TextView nodeInfo = new TextView(getContext());
        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int) (210 * WmView.scaleY), LayoutParams.WRAP_CONTENT);
        rlp7.addRule(RelativeLayout.BELOW, aiShape.getId());
        nodeInfo.setLayoutParams(rlp7);
        nodeInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        nodeInfo.setLines(1);
        nodeInfo.setEllipsize(TextUtils.TruncateAt.END);
        nodeInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * WmView.scaleY);
        // The id shown in the detail panel is universal_id, or else the last eight characters of
        // item_id; for item_id "abcd1234efgh5678" that gives "efgh5678".
        String info = obj.optString("universal_id");
        if (info.isEmpty() && !item_id.isEmpty()) {
            info = item_id.substring(item_id.length() - 8, item_id.length());
        }
        final String nodeId = info;
        if (origin)
            info += "*";

        // The label is picked by integer division of the code by ten: 0 to 9 give "Open", 30 gives
        // "Almost done" and 45 gives "Done".
        final String[] statuses = {"Open", "In progress", "On hold", "Almost done", "Done", "Closed"};
        info += "\n" + statuses[statusCode / 10];

        nodeInfo.setText(info);
        if (origin) {
            nodeInfo.setText("* " + obj.optString("description"));
        } else {
            nodeInfo.setText(obj.optString("description"));
        }
        aiIcon.addView(nodeInfo);

        // A tap moves the highlight to this node and fills the shared node panel from obj.
        aiIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selected != null) {
                    selected.setVisibility(INVISIBLE);
                }

                selected = selView;
                selected.setVisibility(VISIBLE);
                infoView.setVisibility(VISIBLE);
                meetingInfoView.setVisibility(GONE);

                idView.setText(nodeId);

                // Each optional field is hidden when empty, because the shared views would
                // otherwise still show text from the node tapped before.
                final JSONObject note = obj.optJSONObject("note");
                String noteTitle = note.optString("note_title");
                if (noteTitle.isEmpty()) {
                    noteView.setVisibility(GONE);
                } else {
                    noteView.setText("List title: " + noteTitle);
                    noteView.setVisibility(VISIBLE);
                }
                descriptionView.setText(obj.optString("description"));

                if (obj.optString("title").isEmpty()) {
                    decisionHeader.setVisibility(GONE);
                    decisionView.setVisibility(GONE);
                } else {
                    decisionView.setText(obj.optString("title"));
                    decisionHeader.setVisibility(VISIBLE);
                    decisionView.setVisibility(VISIBLE);
                }
                commentView.setText(obj.optString("comment"));
                if (commentView.getText().toString().isEmpty()) {
                    commentView.setVisibility(GONE);
                } else {
                    commentView.setVisibility(VISIBLE);
                }

                // As at creation, timestamp_due is in seconds; 0 or a missing value hides the due
                // line.
                long due = obj.optLong("timestamp_due");
                if (due > 0) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(1000 * due);
                    dueView.setText("Due: " + new SimpleDateFormat("MMM d").format(cal.getTime()));
                    dueView.setVisibility(VISIBLE);
                } else {
                    dueView.setVisibility(GONE);
                }

                String assignee = obj.optString("assignee_email");
                if (assignee.isEmpty()) {
                    assigneeView.setVisibility(GONE);
                } else {
                    assigneeView.setText("Assignee: " + assignee);
                    assigneeView.setVisibility(VISIBLE);
                }
                statusView.setText("Status: " + statuses[statusCode / 10]);
                infoView.setVisibility(VISIBLE);
            }
        });
    }

    /**
     * Linear search by item_id that returns the first matching index, or -1 when there is none.
     */
    public int getIndexOf(String itemId) {
        for (int i = 0; i < sortedList.size(); i++) {
            final JSONObject currItem = sortedList.get(i);
            if (currItem.optString("item_id").equals(itemId))
                return i;
        }

        return -1;
    }

    /**
     * Matches only entries with an empty item_id, so an action item that carries the same
     * decision_id is never taken for the decision itself.
     */
    public int getIndexOfDecision(String decisionId) {
        for (int i = 0; i < sortedList.size(); i++) {
            final JSONObject currItem = sortedList.get(i);
            if (currItem.optString("item_id").isEmpty() && currItem.optString("decision_id").equals(decisionId))
                return i;
        }

        return -1;
    }

    /**
     * Fills the graph from the tree response: hides the spinner, collects decisions and then
     * action items into sortedList, reorders it parents first, then gives each entry a depth and
     * draws it.
     */
    public void onGetTreeResponse(JSONObject response) {
        progressBar.setVisibility(GONE);

        // Node whose item_id or decision_id equals this request_id is drawn as the origin.
        final String request_id = response.optString("request_id");
        final JSONObject data = response.optJSONObject("data");
        final JSONArray actionItems = data.optJSONArray("action_items");
        final JSONArray decisions = data.optJSONArray("decisions");

        for (int i = 0; i < decisions.length(); i++) {
            sortedList.add(decisions.optJSONObject(i));
        }
        for (int i = 0; i < actionItems.length(); i++) {
            sortedList.add(actionItems.optJSONObject(i));
        }

        // Reorder so that every parent comes before its children
        boolean sorted = false;
        // Each pass scans from the start until it meets a node whose parent sits later in the
        // list; both are moved to the end, parent then child, and the scan starts again. Example:
        // [C, P] with P the parent of C becomes [P, C].
        while (!sorted) {
            sorted = true;
            for (int i = 0; sorted && i < sortedList.size(); i++) {
                final JSONObject obj = sortedList.get(i);
                final String item_id = obj.optString("item_id");
                final String decision_id = obj.optString("decision_id");
                final String parent_id = obj.optString("parent_id");
                boolean is_ai = !item_id.isEmpty();
                boolean has_parent = !parent_id.isEmpty() || (is_ai && !decision_id.isEmpty());
                if (has_parent) {
                    // For an action item the parent is looked up by parent_id among items;
                    // otherwise it is looked up by decision_id among decisions.
                    int parentIndex = (is_ai) ? getIndexOf(parent_id) : getIndexOfDecision(decision_id);
                    if (parentIndex > i) {
                        final JSONObject parent = sortedList.get(parentIndex);
                        // The parent is removed first because its index is the higher one;
                        // removing index i first would shift the parent one place down.
                        sortedList.remove(parentIndex);
                        sortedList.remove(i);
                        sortedList.add(parent);
                        sortedList.add(obj);
                        sorted = false;
                        break;
                    }
                }
            }
        }

        // Since parents come first, each parent already has its "d" when its children are reached.
        // Example: a decision gets 0, an item tied to it gets 1, and an item whose parent_id names
        // that item gets 2.
        for (int i = 0; i < sortedList.size(); i++) {
            JSONObject obj = sortedList.get(i);
            final String item_id = obj.optString("item_id");
            final String decision_id = obj.optString("decision_id");
            final String parent_id = obj.optString("parent_id");
            final boolean is_ai = !item_id.isEmpty();

            // Depth of the node: one below its parent
            int d = 0;
            int parentIndex = -1;
            if (is_ai && !parent_id.isEmpty()) parentIndex = getIndexOf(parent_id);
            else if (is_ai && !decision_id.isEmpty()) parentIndex = getIndexOfDecision(decision_id);

            // Decisions and items whose parent is not in the list stay at depth 0.
            if (parentIndex >= 0) {
                JSONObject parent = sortedList.get(parentIndex);
                d = parent.optInt("d") + 1;
            }

            // The depth is written back into the JSON because children read it from their parent
            // and drawLinks reads it to find the layer; JSONObject.put declares a checked
            // exception, which is why the try block is there.
            try {
                obj.put("d", d);
            } catch (Exception e) {}

            showNode(obj, d, item_id.equals(request_id) || decision_id.equals(request_id));
        }
    }

    /**
     * Called from horizontalLayout.dispatchDraw, so coordinates are in that layout's space. Nodes
     * are looked up by tag within layer d, where showNode placed them.
     */
    public void drawLinks(Canvas canvas) {
        // Draws at most two lines per node, each from the centre of the node's 200-pixel shape: a
        // thin dashed line to its meeting icon and a thick solid line to its parent in the layer
        // above.
        for (int i = 0; i < sortedList.size(); i++) {
            JSONObject obj = sortedList.get(i);
            final String item_id = obj.optString("item_id");
            final String decision_id = obj.optString("decision_id");
            final String node_id = (item_id.isEmpty()) ? decision_id : item_id;
            final int d = obj.optInt("d");

            // ViewGroup.getChildAt returns null for an index outside the children, so a node whose
            // depth has no layer yet is skipped.
            final LinearLayout itemLayout = (LinearLayout) aiGraph.getChildAt(d);
            if (itemLayout != null) {
                final View itemView = itemLayout.findViewWithTag(node_id);
                final View meetingView = meetingsGraph.findViewWithTag(obj.optJSONObject("meeting").optString("meeting_hash"));
                if (itemView != null && meetingView != null) {
                    Paint p = new Paint();
                    p.setColor(Color.BLACK);
                    p.setStrokeWidth(2);
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                    p.setPathEffect(new DashPathEffect(new float[]{2, 4}, 0));
                    // A view's getX and getY are relative to its parent, so the offsets of
                    // aiGraph, the layer and the icon are added up; the extra 100 × scaleY reaches
                    // the centre of the 200 × scaleY shape.
                    canvas.drawLine(aiGraph.getX() + itemLayout.getX() + itemView.getX() + 100 * WmView.scaleY,
                            aiGraph.getY() + itemLayout.getY() + itemView.getY() + 100 * WmView.scaleY,
                            meetingsGraph.getX() + meetingView.getX() + 100 * WmView.scaleY,
                            meetingsGraph.getY() + meetingView.getY() + 100 * WmView.scaleY, p);
                }

                final String parent_id = obj.optString("parent_id");
                final boolean is_ai = !item_id.isEmpty();
                final boolean has_parent = !parent_id.isEmpty() || (is_ai && !decision_id.isEmpty());
                if (has_parent) {
                    // The parent is named by parent_id when set, or else by the decision_id, which
                    // is the tag of the decision node.
                    final String parentNodeId = (parent_id.isEmpty()) ? decision_id : parent_id;

                    // Parents are looked for only in the layer directly above; at depth 0 the
                    // index is -1, getChildAt returns null and no parent line is drawn.
                    final LinearLayout parentLayout = (LinearLayout) aiGraph.getChildAt(d - 1);
                    if (parentLayout != null) {
                        final View parentView = parentLayout.findViewWithTag(parentNodeId);
                        if (itemView != null && parentView != null) {
                            Paint p = new Paint();
                            p.setColor(Color.BLACK);
                            p.setStrokeWidth(5);
                            canvas.drawLine(aiGraph.getX() + itemLayout.getX() + itemView.getX() + 100 * WmView.scaleY,
                                    aiGraph.getY() + itemLayout.getY() + itemView.getY() + 100 * WmView.scaleY,
                                    aiGraph.getX() + parentLayout.getX() + parentView.getX() + 100 * WmView.scaleY,
                                    aiGraph.getY() + parentLayout.getY() + parentView.getY() + 100 * WmView.scaleY, p);
                        }
                    }
                }
            }
        }
    }
}
