/*
 * Shows meetings in a ViewPager with one page per day, ten pages starting from today. init()
 * installs a FragmentStatePagerAdapter whose DayPage fragments work out their day from their
 * position, store it in the pager's _currentDay, and then call showCalendar. showCalendar walks
 * the WmMeetings list and adds a block from showMeeting for each timed meeting of that day. Each
 * block is placed by start time in quarter-hour units of WmView.baseUnit and sized by duration.
 * Overlapping meetings share the width side by side. Clicking a block makes that meeting current
 * in WmMeetings and WmView.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import timber.log.Timber;

public class MeDayView extends ViewPager {

    /**
     * Day value of the page being built. DayPage.onCreateView writes it just before showCalendar
     * reads it. The pager also builds neighbour pages, so it holds the last page created, not
     * necessarily the one on screen.
     */
    long    _currentDay = 0;

    /**
     * This and the two touch overrides below only log, then hand the event to ViewPager unchanged.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Timber.d("MeDayView onScrolled");
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        Timber.d("MeDayView onIntercept");
        return super.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        Timber.d("MeDayView onTouch " + event.getX());
        return super.onTouchEvent(event);
    }

    public MeDayView(Context context) {
        super(context);
        // The pager adapter adds page fragments to their container by its id, so the pager needs a
        // fixed id set before init() runs.
        setId("dayView".hashCode());
    }

    /**
     * Adds one block to meetingsView for each meeting in WmMeetings that is not removed, starts on
     * _currentDay and is not all-day. An exception ends the loop, but blocks already added stay.
     */
    public void showCalendar(RelativeLayout meetingsView) {
        try {
            Timber.d("showCalendar");
            for (int i = 0; i < WmMeetings.getInstance().count(); i++) {
                JSONObject m = WmMeetings.getInstance()._meetings.get(i);
                if (m.has("removed")) continue;
                long d = WmUtils.getDayTs(m.optLong("timestamp_start"));
                // Only meetings whose start falls on this page's day pass, as WmUtils.getDayTs
                // reduces both to a day value.
                if (d != _currentDay) continue;
                // Skip all_day meetings
                if (m.optLong("duration_minutes") >= 24*60-60)
                    m.put("all_day", true);
                // The check above marks anything of 1380 minutes (23 hours) or more as all-day. It
                // writes the flag into the shared meeting object, so later reads of that meeting
                // see it too.
                if (m.optBoolean("all_day")) continue;
                Timber.d("showCalendar => " + m.optString("meeting_name"));
                View meetingView = showMeeting(m);
                meetingsView.addView(meetingView);
            }
        } catch (Exception ex) {
            Timber.d("showMeetings ex => " + ex.toString());
        }
    }

    public void init() {
        FragmentActivity activity = (FragmentActivity) getContext();
        FragmentManager mngr = activity.getSupportFragmentManager();

        // Pages are created on demand by position. Each gets a new DayPage with its position in
        // the arguments bundle, so a recreated fragment can rebuild the same day.
        FragmentStatePagerAdapter pageAdapter = new FragmentStatePagerAdapter(mngr) {

            public Fragment getItem(int position) {
                Timber.d("getItem " + position);
                Fragment page = new DayPage();
                Bundle args = new Bundle();
                args.putInt("position", position);
                page.setArguments(args);
                return  page;
            }

            // Pages are built again when the meetings change (notifyDataSetChanged).
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }

            public int getCount() {
                // Fixed at ten days: position 0 is today and position 9 is nine days ahead.
                return 10;
            }
        };
        setAdapter(pageAdapter);
    }

    /**
     * One day page. The fragment manager only takes a public static Fragment class, so the page
     * reaches its MeDayView through the container it is added to.
     */
    public static class DayPage extends Fragment {
        /**
         * Background colours cycle by page position, for example position 7 gives 7 % 5 = 2, which
         * is BLUE.
         */
        static int[]    colors = new int[]{
                Color.RED, Color.GREEN,
                Color.BLUE, Color.YELLOW, Color.CYAN};

        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            // The container is the pager itself, so the page reaches its day and meetings through
            // it.
            MeDayView dayView = (MeDayView) container;
            if (dayView == null) {
                // A page the fragment manager restored with the activity (the app comes back after
                // its process ended). The pager is built again only after the login reply, with
                // pages of its own, so this one is dropped.
                getFragmentManager().beginTransaction().remove(this).commit();
                return null;
            }
            int position = getArguments().getInt("position");
            ScrollView meetingsScroll = new ScrollView(getContext());
            RelativeLayout meetingsView = new RelativeLayout(getContext());
            meetingsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
            meetingsView.setBackgroundColor(colors[position%5]);
            meetingsScroll.addView(meetingsView);

            // Current time in seconds, the same unit as the meetings' timestamp_start.
            long now = Calendar.getInstance().getTimeInMillis()/1000;
            long today = WmUtils.getDayTs(now);
            // Adds whole days of 86400 seconds, for example position 2 gives today's day value
            // plus 172800.
            dayView._currentDay = today + position * 24*60*60;

            dayView.showCalendar(meetingsView);
            return meetingsScroll;
        }
    }

    /**
     * Builds one coloured, rounded block for a meeting, tagged with its WmMeetings id, holding the
     * name, the location and an indicator row, and wires its click to meeting selection. Layout
     * params depend on whether the meeting is compact (all-day) or timed.
     */
    public RelativeLayout showMeeting(JSONObject meeting) {
        String meeting_id = meeting.optString("meeting_uid");
        Date meeting_date = new Date(meeting.optLong("timestamp_start")*1000);
        int duration = meeting.optInt("duration_minutes");

        Calendar.getInstance().setTime(meeting_date);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        hour = meeting_date.getHours();
        int minute = Calendar.getInstance().get(Calendar.MINUTE);
        minute = meeting_date.getMinutes();
        // Start time in quarter hours from midnight, rounded down, for example 9:40 gives 9*4 +
        // 40/15 = 38 units.
        int units = hour * 4 + minute / 15;

        int mcolor = WmUtils.getColor(meeting.optString("color"));

        RelativeLayout meetingView = new RelativeLayout(getContext());
        ShapeDrawable    shape = new ShapeDrawable(new RoundRectShape(new float[]{
                5,5, 5,5, 5,5, 5,5, 5
        },null,null));
        shape.getPaint().setColor(mcolor);
        meetingView.setBackground(shape);
        meetingView.setTag(WmMeetings.getMeetingId(meeting));
        // Top offset is the start units times baseUnit, plus a fixed 25 scaled pixels.
        int meeting_top = WmView.baseUnit * units + (int)(25*WmView.scaleY);

        int MEETINGS_VIEW_WIDTH = (int)(860*WmView.scaleX);
        int meeting_width;
        int meeting_height;
        int shift;
        int conflicts;

        // Duration is cut to whole quarter hours, for example 50 minutes gives 3 units, then 10
        // scaled pixels are taken off.
        meeting_height = (int)(WmView.baseUnit * (duration / 15) - 10*WmView.scaleY);

        boolean compactView = false;
        TextView textView = new TextView(getContext());
        textView.setTag("meetingName");
        textView.setId((meeting_id + "nameView").hashCode());
        TextView timeView = new TextView(getContext());
        timeView.setId("timeView".hashCode());
        TextView locationView = new TextView(getContext());
        locationView.setTag("meetingLocation");
        locationView.setId("meetingLocation".hashCode());
        // The compact form is used for all-day meetings or those of 23 hours or more.
        if (meeting.optBoolean("all_day") || duration >= 23*60) {
            compactView = true;
        }

        RelativeLayout meetingBody = new RelativeLayout(getContext());
        meetingBody.setId("meetingBodyView".hashCode());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.topMargin = (int)(20 * WmView.scaleX);
        meetingBody.setLayoutParams(rlp);
        meetingView.addView(meetingBody);

        if (compactView) {
            // A compact block is a fixed two-unit-high strip with a wide left margin, not placed
            // by time.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WmView.baseUnit*2);
            lp.leftMargin = (int)(200 * WmView.scaleX);
            lp.rightMargin = (int)(20 * WmView.scaleX);
            lp.bottomMargin = (int)(5 * WmView.scaleY);
            meetingView.setLayoutParams(lp);
        } else {
            // findMeetingConflicts fills the meeting's shift and conflicts fields, which are read
            // straight after it.
            WmMeetings.getInstance().findMeetingConflicts(meeting);
            shift = meeting.optInt("shift");
            conflicts = meeting.optInt("conflicts");

            // The width is shared by the meeting and its conflicts with a 5-pixel gap between
            // them. For example, at scaleX 1 with one conflict, (860 - 5) / 2 = 427.
            meeting_width = (int)(MEETINGS_VIEW_WIDTH - conflicts * WmView.scaleX * 5) / (conflicts + 1);

            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(meeting_width, meeting_height);
            rlp1.topMargin = meeting_top;
            if (shift > 0) {
                // Shifts the block right by whole columns, for example shift 1 with width 427
                // gives a left margin of 432.
                rlp1.leftMargin = (int)(shift * (meeting_width + WmView.scaleX * 5));
            }
            meetingView.setLayoutParams(rlp1);
        }

        String meetingName = meeting.optString("meeting_name");
        // An empty or missing name shows as "New meeting".
        textView.setText(meetingName.isEmpty() ? "New meeting" : meetingName);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
        textView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
        textView.setTextColor(Color.parseColor("#222222"));
        textView.setGravity(Gravity.LEFT);
        textView.setLines(1);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int)(10 * WmView.scaleX);
        rlp1.rightMargin = margin;
        rlp1.leftMargin = margin;
        textView.setLayoutParams(rlp1);
        // This later call wins, so the name is drawn in white.
        textView.setTextColor(Color.WHITE);
        meetingView.addView(textView);

        {
            String location = meeting.optString("meeting_location");
            // Multi-line locations are shown on one line, joined by ", ". An empty one hides the
            // view.
            locationView.setText(location.replace("\n", ", "));
            if (location.isEmpty()) locationView.setVisibility(View.GONE);

            margin = 5;
            LinearLayout meetingInd = new LinearLayout(getContext());
            meetingInd.setId("meetingInd".hashCode());
            meetingInd.setTag("meetingInd");
            RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rlp2.bottomMargin = (int) (margin * WmView.scaleY);
            rlp2.rightMargin = (int) (margin * WmView.scaleX);
            meetingInd.setLayoutParams(rlp2);
            meetingView.addView(meetingInd);

            // Meetings shorter than 45 minutes have no room for a second line, so the location
            // view is never added to them.
            if (meeting.optLong("duration_minutes") >= 45) {
                RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Placed under the name through the name view's id, which is built from the
                // meeting uid.
                rlp3.addRule(RelativeLayout.BELOW, textView.getId());
                margin = (int)(10 * WmView.scaleX);
                rlp3.rightMargin = margin;
                rlp3.leftMargin = margin;
                locationView.setTextColor(Color.WHITE);
                locationView.setLayoutParams(rlp3);
                meetingView.addView(locationView);
            }

            locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
            locationView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            locationView.setGravity(Gravity.LEFT);
            locationView.setLines(1);

            ImageView recInd = new ImageView(getContext());
            recInd.setTag("recInd");
            recInd.setImageBitmap(WmUtils.getInstance().getBitmap("recurring_w.png"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(30*WmView.scaleY),(int)(30*WmView.scaleY));
            lp.rightMargin = (int)(10*WmView.scaleX);
            recInd.setLayoutParams(lp);
            meetingInd.addView(recInd);

            if (meeting.optString("meeting_name").equals("300")) {
                Timber.d("meeting => " + meeting);
            }
            // The recurring icon shows only when the recurrence object exists and its use flag is
            // true.
            if (! (meeting.has("recurrence") && meeting.optJSONObject("recurrence").optBoolean("use")))
                recInd.setVisibility(View.GONE);

            ImageView notesInd = new ImageView(getContext());
            notesInd.setTag("notesInd");
            notesInd.setId("notesInd".hashCode());
            notesInd.setImageBitmap(WmUtils.getInstance().getBitmap("notes_ind.png"));
            lp = new LinearLayout.LayoutParams((int)(30*WmView.scaleY),(int)(30*WmView.scaleY));
            lp.rightMargin = (int)(10*WmView.scaleX);
            notesInd.setLayoutParams(lp);
            meetingInd.addView(notesInd);

            // A missing notes_total reads as 0, which also hides the notes icon.
            if (meeting.optInt("notes_total") == 0)
                notesInd.setVisibility(View.GONE);

            ImageView peopleInd = new ImageView(getContext());
            peopleInd.setTag("peopleInd");
            peopleInd.setImageBitmap(WmUtils.getInstance().getBitmap("people_ind.png"));
            lp = new LinearLayout.LayoutParams((int)(30*WmView.scaleY),(int)(30*WmView.scaleY));
            peopleInd.setLayoutParams(lp);
            meetingInd.addView(peopleInd);

            // The people icon is hidden when attendees is missing or empty.
            if (!meeting.has("attendees") || meeting.optJSONArray("attendees").length() == 0)
                peopleInd.setVisibility(View.GONE);

            meetingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while the current meeting is new or the save view is
                    // showing, so pending edits are not replaced.
                    if (WmMeetings.hasCurrent() &&
                            (WmMeetings.isNew() || WmView.getInstance()._saveView.getVisibility() == View.VISIBLE))
                        return;
                    // Passes the outgoing current meeting and the clone taken when it was
                    // selected.
                    WmMeetings.getInstance().onChangeMeeting(WmMeetings.currentMeeting(), WmView.getInstance()._currentMeetingClone);

                    // Looks up the stored meeting for the JSON object captured when this block was
                    // built.
                    WmMeetings.setCurrent(WmMeetings.getInstance().getMeeting(meeting));
                    if (WmMeetings.hasCurrent()) {
                        try {
                            // The clone is a deep copy made by a JSON text round trip, so later
                            // edits to the current meeting do not change it.
                            WmView.getInstance()._currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
                        } catch (Exception ex) {
                            Timber.d("clone exception => " + ex.toString());
                        }
                        WmView.getInstance()._currentMeetingView = view;
                        WmView.getInstance().onSelectMeeting();
                    }
                }
            });
        }
        return meetingView;
    }
}
