/*
 * Provides a single, full-screen white panel, hidden at first, that lists search results grouped
 * by day. showMeetings fills an ArrayAdapter with day-header objects and meeting objects, and the
 * adapter's getView draws each item through MeAgendaView.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class MeSearchView extends RelativeLayout {

    ProgressBar progressBar = null;
    RelativeLayout filterHeader = null;
    RelativeLayout filterView = null;
    ListView meetingsList = null;
    ArrayAdapter<JSONObject> meetingsAdapter = null;

    /**
     * Shared instance. The no-argument getInstance returns null until getInstance(context) has
     * created it.
     */
    private static MeSearchView    _instance = null;

    public static MeSearchView getInstance(Context context) {
        if (_instance == null)
            _instance = new MeSearchView(context);
        return _instance;
    }

    public static MeSearchView getInstance() {
        return _instance;
    }

    public MeSearchView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
        setBackgroundColor(Color.WHITE);

        meetingsList = new ListView(getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.leftMargin = rlp.rightMargin = (int)(20*WmView.scaleX);
        meetingsList.setLayoutParams(rlp);
        addView(meetingsList);

        // The resource id of 0 is never used, since getView builds every row itself. It makes a
        // new view on each call and ignores convertView. Objects with a day key become headers.
        meetingsAdapter = new ArrayAdapter<JSONObject>(getContext(),0) {
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject item = getItem(position);
                return item.has("day") ?
                        MeAgendaView.getInstance().showDay(item.optLong("day")):
                        MeAgendaView.getInstance().showMeeting(item);
            }
        };
        meetingsList.setAdapter(meetingsAdapter);
    }

    public void showMeetings(JSONArray meetings) {
        try {
            Timber.d("showSearchMeetings");

            meetingsAdapter.clear();
            // -1 matches no day value, so the first meeting that is kept always gets a header.
            long    day = -1;

            for (int i = 0; i < meetings.length(); i++) {
                JSONObject m = meetings.optJSONObject(i);
                long d = WmUtils.getDayTs(m.optLong("timestamp_start"));
                // Filtered meetings are skipped before the day check, so a day whose meetings are
                // all filtered gets no header.
                if (WmView.getInstance().filterCalendar(m)) continue;
                // A header is added for each run of same-day meetings. Input sorted by start gives
                // one header per day, while unsorted input can repeat a day.
                if (d != day) {
                    day = d;
                    JSONObject dayJson = new JSONObject();
                    dayJson.put("day", d);
                    meetingsAdapter.add(dayJson);
                }
                meetingsAdapter.add(m);
            }
        } catch (Exception ignore) {}
    }

    public void show() {
        // Empties the list before showing, so no results from an earlier search are displayed.
        clear();
        setVisibility(View.VISIBLE);
    }

    public void clear() {
        meetingsAdapter.clear();
    }

}
