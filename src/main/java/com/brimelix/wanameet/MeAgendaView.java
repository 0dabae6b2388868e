/*
 * Shows the user's meetings as a scrolling agenda, with a date header above each run of meetings
 * that start on the same day. One shared instance holds a ListView whose adapter mixes two kinds
 * of JSON items: day headers that carry only a "day" key, and meeting objects taken from
 * WmMeetings. reloadMeetings rebuilds that item list from WmMeetings, applies WmView's calendar
 * filter, attaches per-meeting messages and scrolls to today's header. For each row, getView
 * builds either a date header or a meeting row, and a meeting row's click handler makes that
 * meeting the current one in WmMeetings and WmView.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import timber.log.Timber;

public class MeAgendaView extends RelativeLayout
{
  /**
   * Shared instance read by both getInstance overloads; only the Context overload creates it.
   */
  private static MeAgendaView _instance = null;

  ProgressBar progressBar = null;
  RelativeLayout filterHeader = null;
  RelativeLayout filterView = null;

  ListView meetingsList = null;
  /**
   * Items are either day headers whose only key is "day" or meeting objects; getView tells them
   * apart by that key.
   */
  ArrayAdapter<JSONObject> meetingsAdapter = null;
  /**
   * Number of meetings that received a non-empty message during the last reloadMeetings; reset at
   * the start of each reload.
   */
  int msgCounter = 0;

  /**
   * The first call creates the view with the given context; later calls ignore the context and
   * return that same view.
   */
  public static MeAgendaView getInstance(Context context)
  {
    if (_instance == null)
    {
      _instance = new MeAgendaView(context);
    }
    return _instance;
  }

  /**
   * Returns null until the Context overload has run once.
   */
  public static MeAgendaView getInstance()
  {
    return _instance;
  }

  public MeAgendaView(Context context)
  {
    super(context);

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    setBackgroundColor(Color.WHITE);
    // Starts hidden; nothing in this class makes it visible.
    setVisibility(GONE);

    meetingsList = new ListView(getContext());
    LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    // The list fills the view, less a side margin of 20 units scaled by WmView.scaleX.
    rlp.leftMargin = rlp.rightMargin = (int)(WmView.scaleX*20);
    meetingsList.setLayoutParams(rlp);
    addView(meetingsList);

    // The layout resource is 0 because getView builds every row in code instead of inflating one.
    meetingsAdapter =
        new ArrayAdapter<JSONObject>(getContext(), 0)
        {
          @Override
          public View getView(int position, View convertView, ViewGroup parent)
          {
            // convertView is never reused, so each call builds a fresh row; this placeholder is
            // returned if the builder returns null or throws.
            TextView placeholder = new TextView(getContext());
            placeholder.setText("placeholder");

            View meetingView = null;
            try {
              JSONObject item = getItem(position);
              if (item.has("day"))
              {
                meetingView = showDay(item.optLong("day"));
                if (meetingView != null)
                  return meetingView;
              }
              else
              {
                meetingView = showMeeting(item);
                if (meetingView != null)
                  return meetingView;

              }
            }
            catch (Exception ex)
            {
              // The exception is logged and swallowed so one bad item shows the placeholder
              // instead of breaking the list.
              Timber.d("getView exception => " + ex.toString());
            }

            return placeholder;
          }
        };

    meetingsList.setAdapter(meetingsAdapter);
  }

  public boolean scrollToMeeting(String meetingHash)
  {
    // Linear scan by "meeting_hash"; selects the first match and returns true, or returns false
    // without moving the list.
    for (int i = 0; i < meetingsAdapter.getCount(); ++i)
    {
      JSONObject item = meetingsAdapter.getItem(i);
      if (item.optString("meeting_hash").equals(meetingHash))
      {
        meetingsList.setSelection(i);
        return true;
      }
    }
    return false;
  }

  // meetings
  public void reloadMeetings()
  {
    try
    {
      Timber.d("reloadMeetings");

      // The list is rebuilt from scratch, so the counter is reset with it.
      meetingsAdapter.clear();
      msgCounter = 0;

      long day = 0;
      // Today's day value, worked out from the current time in seconds, is compared with each
      // meeting's day to find which header to scroll to.
      long today = WmUtils.getDayTs(Calendar.getInstance().getTimeInMillis() / 1000);

      // set the selected item at the current day
      int top = 0;

      // The count is read again on each pass because removed entries are deleted from the same
      // list during the loop.
      for (int j = 0; j < WmMeetings.getInstance().count(); ++j)
      {
        JSONObject m = WmMeetings.getInstance()._meetings.get(j);

        // Meetings flagged "removed" are deleted from the shared WmMeetings list right here, not
        // only left out of the agenda.
        if (m.has("removed"))
        {
          WmMeetings.getInstance()._meetings.remove(m);
          // the next meeting now sits at the same index
          --j;
          continue;
        }

        // day of the meeting start
        long d = WmUtils.getDayTs(m.optLong("timestamp_start"));
        // Filtered meetings are skipped before any header is added, so a day whose meetings are
        // all filtered out gets no header.
        if (WmView.getInstance().filterCalendar(m))
          continue;
        // A header is added whenever a kept meeting's day differs from the previous kept meeting's
        // day; kept meetings on days A, A, B give header A, m1, m2, header B, m3.
        if (d != day)
        {
          // The header's index is recorded before it is added; with 3 items already in the list,
          // today's header lands at index 3.
          if (d == today)
            top = meetingsAdapter.getCount();

          day = d;
          JSONObject dayJson = new JSONObject();
          dayJson.put("day", day);

          meetingsAdapter.add(dayJson);
        }

        meetingsAdapter.add(m);

        // The message is stored on the meeting itself as "meeting_msg" for showMeeting to read;
        // otherwise the key is removed so a row does not show an earlier message.
        String msg = WmView.getInstance().getMessage(m);
        if (!msg.isEmpty())
        {
          m.put("meeting_msg", msg);
          ++msgCounter;
        }
        else
          m.remove("meeting_msg");
      }

      // Called only after the list and message count are complete, so WmView receives the final
      // counter.
      WmView.getInstance().onShowCalendarDone();

      WmView.getInstance().setAgendaCounter(msgCounter);

      meetingsList.setSelection(top);
    }
    catch (Exception ex)
    {
      Timber.d("reloadMeetings exception => " + ex.toString());
    }
  }

  /**
   * Builds a header row with a bold weekday followed by the full date; dayTs is in seconds, hence
   * the factor of 1000, and both formats use the default locale and time zone.
   */
  public View showDay(long dayTs)
  {
    LinearLayout dateLayout = new LinearLayout(getContext());

    // weekDay header
    TextView weekDay = new TextView(getContext());
    weekDay.setText(new SimpleDateFormat("EEE, ").format(new Date(1000 * dayTs)));
    weekDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
    weekDay.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    weekDay.setTextColor(Color.BLACK);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp.leftMargin = (int) (40 * WmView.scaleY);
    lp.topMargin = lp.bottomMargin = (int) (20 * WmView.scaleY);
    weekDay.setLayoutParams(lp);

    dateLayout.addView(weekDay);

    // date + mon + year
    TextView mDate = new TextView(getContext());
    mDate.setText(new SimpleDateFormat("MMM d yyyy").format(new Date(1000 * dayTs)));
    mDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
    mDate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    mDate.setTextColor(Color.BLACK);

    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    lp1.topMargin = lp1.bottomMargin = (int) (20 * WmView.scaleY);
    mDate.setLayoutParams(lp1);

    dateLayout.addView(mDate);

    return dateLayout;
  }

  /**
   * Builds a meeting row: a body holding a colored circle with the organizer's initial or photo, a
   * details column to its right, and an indicator strip below, aligned right. Most ids come from
   * hashCode of fixed strings and repeat across rows, which works because the RIGHT_OF and BELOW
   * rules resolve inside each row's own RelativeLayout.
   */
  public RelativeLayout showMeeting(JSONObject meeting)
  {
    String meeting_id = meeting.optString("meeting_uid");
    Date meeting_date = new Date(meeting.optLong("timestamp_start") * 1000);

    int duration = WmMeetings.getDurationMinutes(meeting);

    Calendar.getInstance().setTime(meeting_date);
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    hour = meeting_date.getHours();
    int minutes  = Calendar.getInstance().get(Calendar.MINUTE);
    minutes = meeting_date.getMinutes();
    int i = hour * 4 + minutes / 15;

    int mcolor = WmUtils.getColor(meeting.optString("color"));

    final RelativeLayout meetingView = new RelativeLayout(getContext());
    meetingView.setTag(WmMeetings.getMeetingId(meeting));

    RelativeLayout circleView = new RelativeLayout(getContext());

    // meeting name View
    TextView textView = new TextView(getContext());
    textView.setTag("meetingName");
    // Unlike the other ids, this one includes meeting_uid, so it differs per meeting.
    textView.setId((meeting_id + "nameView").hashCode());

    // timeView
    TextView timeView = new TextView(getContext());
    timeView.setId("timeView".hashCode());

    // locationView
    TextView locationView = new TextView(getContext());
    locationView.setTag("meetingLocation");
    locationView.setId("meetingLocation".hashCode());

    boolean allDay = false;
    // A meeting counts as all-day when flagged or when it lasts at least 1440 minutes (24 hours);
    // all-day rows get no time line.
    if (meeting.optBoolean("all_day") || duration >= 1440)
    {
      allDay = true;
    }

    RelativeLayout meetingBody = new RelativeLayout(getContext());
    meetingBody.setId("meetingBodyView".hashCode());
    LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rlp.topMargin = (int)(20*WmView.scaleY);
    meetingBody.setLayoutParams(rlp);
    meetingView.addView(meetingBody);

    LinearLayout detailsView = new LinearLayout(getContext());

    String organizerEmail = WmMeetings.getMeetingOrganizer(meeting).optString("email");

    {
      OvalShape circle = new OvalShape();
      circleView.setId("circleView".hashCode());
      circleView.setTag("circleView");
      ShapeDrawable sd = new ShapeDrawable(circle);
      sd.getPaint().setColor(mcolor);
      circleView.setBackground(sd);
      // Width and height both use scaleY so the circle stays round.
      LayoutParams rlp1 = new LayoutParams((int)(WmView.scaleY * 180), (int)(WmView.scaleY * 180));

      rlp1.leftMargin = (int)(20 * WmView.scaleX);
      rlp1.rightMargin = (int)(40 * WmView.scaleX);
      circleView.setLayoutParams(rlp1);
      meetingBody.addView(circleView);

      // The avatar is built only when the organizer has an email: first the initial letter, then a
      // photo laid over it if one is found.
      if (!organizerEmail.isEmpty())
      {
        {
          TextView letter = new TextView(getContext());
          LayoutParams rlp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          rlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
          letter.setLayoutParams(rlp2);
          letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 80*WmView.scaleY);
          letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          letter.setTextColor(Color.WHITE);
          // The first character, upper-cased: an email starting with "k" shows "K".
          letter.setText(organizerEmail.substring(0,1).toUpperCase());
          circleView.addView(letter);
        }

        // If WmUtils.loadPhoto returns false, the code falls back to a base64 image stored in the
        // WmShared profile for that email.
        if (!WmUtils.loadPhoto(organizerEmail, null, circleView))
        {
          JSONObject profile = WmShared.getInstance().getDict(organizerEmail);
          if (profile != null)
          {
            String imageStr = profile.optString("image_base64");
            if (!imageStr.equals("none"))
            {
              // A data URI prefix is cut off up to and including the first comma, so only the
              // base64 payload is decoded.
              if (imageStr.startsWith("data:"))
              {
                imageStr = imageStr.substring(imageStr.indexOf(',') + 1);
              }

              byte[] decodedString = Base64.decode(imageStr, Base64.DEFAULT);
              Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

              // decodeByteArray returns null for bytes it cannot decode; the initial letter then
              // stays visible.
              if (bitmap != null)
              {
                bitmap = WmUtils.getCircledBitmap(bitmap);

                ImageView orgImage = new ImageView(getContext());
                LayoutParams rlp3 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                orgImage.setLayoutParams(rlp3);
                orgImage.setImageBitmap(bitmap);
                // Added after the letter, so the photo is drawn on top of it.
                circleView.addView(orgImage);
              }
            }
          }
        }
      }
    }

    detailsView.setId("detailsView".hashCode());
    LayoutParams rlp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rlp2.rightMargin = (int)(50 * WmView.scaleX);
    rlp2.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
    detailsView.setLayoutParams(rlp2);
    detailsView.setOrientation(LinearLayout.VERTICAL);
    meetingBody.addView(detailsView);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    textView.setLayoutParams(lp);
    detailsView.addView(textView);

    if (!allDay)
    {
      // The start time has no AM/PM marker but the end time does: 9:30 to 10:15 in the morning
      // gives "09:30 - 10:15 AM". When duration is 0 or less, only the end time is shown.
      String start = new SimpleDateFormat("hh:mm").format(new Date(1000 * meeting.optLong("timestamp_start")));
      String end = new SimpleDateFormat("hh:mm a").format(new Date(1000 * meeting.optLong("timestamp_end")));
      String timeText = end;
      if (duration > 0)
      {
        timeText = start + " - " + end;
      }

      timeView.setText(timeText);
      timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
      timeView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      timeView.setTextColor(Color.parseColor("#222222"));

      LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      timeView.setLayoutParams(lp1);
      detailsView.addView(timeView);
    }

    // These params are shared by the location view and the message view.
    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    lp1.rightMargin = (int)(50 * WmView.scaleX);
    locationView.setLayoutParams(lp1);
    detailsView.addView(locationView);

    // The "meeting_msg" value is set by reloadMeetings; a row only shows it when it is non-empty.
    String msg = meeting.optString("meeting_msg", "");
    if (!msg.isEmpty())
    {
      TextView msgView = new TextView(getContext());
      msgView.setTag("msgView");
      msgView.setLayoutParams(lp1);
      msgView.setTextColor(Color.RED);
      msgView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
      msgView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
      msgView.setGravity(Gravity.LEFT);
      msgView.setText(msg);
      detailsView.addView(msgView);
    }

    String meetingName = meeting.optString("meeting_name");
    if (meetingName.isEmpty())
    {
      meetingName = "New meeting";
    }
    textView.setText(meetingName);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
    textView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    textView.setTextColor(Color.parseColor("#222222"));
    textView.setGravity(Gravity.LEFT);
    textView.setLines(1);

    String location = meeting.optString("meeting_location");
    // A multi-line location is joined onto one line, so "Room 4\nFloor 2" becomes "Room 4, Floor
    // 2"; setLines(1) below then keeps it to a single line.
    locationView.setText(location.replace("\n", ", "));
    if (location.isEmpty())
    {
      locationView.setVisibility(GONE);
    }

    /// indicators block
    int margin = 20;
    LinearLayout meetingInd = new LinearLayout(getContext());
    meetingInd.setId("meetingInd".hashCode());
    meetingInd.setTag("meetingInd");
    LayoutParams rlp3 =
        new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // The indicator strip sits under the body at the right edge, outside meetingBody.
    rlp3.addRule(RelativeLayout.BELOW, meetingBody.getId());
    rlp3.bottomMargin = (int)(20 * WmView.scaleY);
    rlp3.rightMargin = (int)(margin * WmView.scaleX);
    meetingInd.setLayoutParams(rlp3);
    meetingView.addView(meetingInd);

    locationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
    locationView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    locationView.setGravity(Gravity.LEFT);
    locationView.setLines(1);

	  // recurring
    ImageView recInd = new ImageView(getContext());
    recInd.setTag("recInd");
	  recInd.setImageBitmap(WmUtils.getInstance().getBitmap("recurring.png"));
    LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int) (30 * WmView.scaleY), (int) (30 * WmView.scaleY));
    lp2.rightMargin = (int) (10 * WmView.scaleX);
    recInd.setLayoutParams(lp2);
    meetingInd.addView(recInd);

    String name = meeting.optString("meeting_name");
    if (name.equals("300"))
      Timber.d("meeting => " + meeting);

    // The recurring icon stays only when a "recurrence" object has "use" set to true.
    if (!meeting.has("recurrence") || !meeting.optJSONObject("recurrence").optBoolean("use"))
    {
	    recInd.setVisibility(GONE);
    }

    // notes
    ImageView notesInd = new ImageView(getContext());
    notesInd.setTag("notesInd");
    notesInd.setId("notesInd".hashCode());
    notesInd.setImageBitmap(WmUtils.getInstance().getBitmap("notes_ind_b.png"));
    LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams((int) (30 * WmView.scaleY), (int) (30 * WmView.scaleY));
    lp3.rightMargin = (int) (10 * WmView.scaleY);
    notesInd.setLayoutParams(lp3);
    meetingInd.addView(notesInd);
    // A missing notes_total reads as 0, which hides the notes icon.
    if (meeting.optInt("notes_total") == 0)
    {
      notesInd.setVisibility(GONE);
    }

    // people
    ImageView peopleInd = new ImageView(getContext());
    peopleInd.setTag("peopleInd");
    peopleInd.setImageBitmap(WmUtils.getInstance().getBitmap("people_ind_b.png"));
    LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams((int) (30 * WmView.scaleY), (int) (30 * WmView.scaleY));
    peopleInd.setLayoutParams(lp4);
    meetingInd.addView(peopleInd);
    // The people icon shows only when the attendees array has at least one entry.
    if (!meeting.has("attendees") || meeting.optJSONArray("attendees").length() == 0)
    {
      peopleInd.setVisibility(GONE);
    }

    meetingView.setOnClickListener(new OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Switching is allowed when no meeting is current, or when the current one is not new and
        // the save view is hidden.
        if (!WmMeetings.hasCurrent() || (!WmMeetings.isNew() && WmView.getInstance()._saveView.getVisibility() != VISIBLE))
        {
          WmView.getInstance().clearAvailability();

          // The outgoing meeting and its clone go to onChangeMeeting before setCurrent replaces
          // the current meeting, so this order matters.
          WmMeetings.getInstance().onChangeMeeting(WmMeetings.currentMeeting(), WmView.getInstance()._currentMeetingClone);
          // The current meeting is looked up through getMeeting rather than taken as this row's
          // object directly.
          WmMeetings.setCurrent(WmMeetings.getInstance().getMeeting(meeting));

          if (WmMeetings.hasCurrent())
          {
            try
            {
              // A deep copy made by printing to a JSON string and parsing it back, so later edits
              // to the current meeting leave the clone unchanged.
              WmView.getInstance()._currentMeetingClone = new JSONObject(WmMeetings.currentMeeting().toString());
            }
            catch (Exception ex)
            {
              Timber.d("TEST clone exception => " + ex.toString());
            }
            WmView.getInstance()._currentMeetingView = meetingView;
            WmView.getInstance().onSelectMeeting();

            // Notes are refreshed only when the notes tab is the selected one.
            if (WmView.getInstance()._selectedTab == WmView.NOTES_TAB)
            {
              WmView.getInstance().refreshNotes();
            }

          }
        }
      }
    });

    return meetingView;
  }

  // remove the meeting from the list
  public void removeMeeting(String meetingId)
  {
    // Removes the first item whose meeting_uid matches; day headers lack that key and are skipped.
    // Only the adapter changes: the WmMeetings list and msgCounter stay as they are, and a header
    // can remain with no meetings under it.
    for (int i = 0; i < meetingsAdapter.getCount(); ++i)
    {
      JSONObject item = meetingsAdapter.getItem(i);
      if (item.has("meeting_uid") && item.optString("meeting_uid").equals(meetingId))
      {
        meetingsAdapter.remove(item);
        break;
      }
    }
  }

  /**
   * Returns the count from the last reloadMeetings.
   */
  public int getMessageCounter()
  {
    return msgCounter;
  }
}
