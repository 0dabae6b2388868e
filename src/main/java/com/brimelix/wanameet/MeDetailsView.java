/*
 * Builds the vertical detail panel for the meeting returned by WmMeetings.currentMeeting(). It has
 * rows for subject, start date, time and duration, location, tags, description, availability,
 * calendar and color, each an icon plus value, with thin grey rules between rows. Subject,
 * location and description each pair a read-only TextView with a hidden editor. When
 * WmMeetings.isOrganizer() is true, touching the text swaps in the editor, and the matching
 * onClose method swaps back, writes the text into the meeting JSON and calls
 * WmView.getInstance().onFieldChange() only if the text changed. Time, availability, calendar and
 * color listeners write straight into the same JSON object. The public showMeeting and
 * showMeetingTags refresh the recurring icon, all-day box and tag chips, and this class never
 * calls them itself.
 */
package com.brimelix.wanameet;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimelix.wanameet.managers.WmCalendarMgr;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeDetailsView extends LinearLayout {

   /**
    * Display views and their editors come in pairs: _title/_etitle, _location/_elocation and
    * _description/_edescription. The handlers switch visibility so that one view of each pair
    * shows at a time, starting with the display view.
    */
   TextView _title;
   EditText _etitle;
   /**
    * Holds the clear icon beside the subject editor; the title touch handler and onCloseTitle show
    * and hide it together with _etitle.
    */
   RelativeLayout _cancelEdit;
   TextView _description;
   TextView _location;
   AutoCompleteTextView _elocation;
   EditText _edescription;
   LinearLayout _locationLayout;
   TextView _startDate;
   TextView _startTime = null;
   TextView _duration = null;
   ImageView _timeIcon;
   /**
    * showMeeting sets this to VISIBLE or INVISIBLE, never GONE, so the time row keeps the same
    * spacing either way.
    */
   ImageView _recurring = null;
   CheckBox _allDay = null;

   /**
    * Tags row: an icon, a "Tags" hint, and a horizontal scroller around _tagsList, which holds one
    * chip per tag. The hint is hidden while any chip exists.
    */
   LinearLayout _tagsLayout = null;
   HorizontalScrollView _tagsScroll = null;
   LinearLayout _tagsList = null;
   TextView _tagsHint = null;

   LinearLayout _timeLayout;
   RelativeLayout _titleLayout;

   /**
    * The spinner's position indexes both arrays below: _availableOptions supplies the shown labels
    * and _availableDbOptions the stored values. For example, position 2 shows "Flexible" and
    * stores "flexible", so the two arrays must keep the same length and order.
    */
   Spinner _availableSpinner = null;
   /**
    * Stays false until the first onItemSelected callback. Nothing here sets it back, so only the
    * first selection in this view's lifetime skips onFieldChange.
    */
   boolean _resetSpinner = false;
   String[] _availableOptions = new String[] { "Busy", "Available", "Flexible" };
   String[] _availableDbOptions = new String[] { "busy", "available", "flexible" };

   /**
    * Its rows come from WmCalendarMgr._calendarsAdapter, and its positions are read back as
    * indexes into WmCalendarMgr._myCalendars.
    */
   Spinner _calendarSpinner = null;
   TextView _calendarName = null;
   /**
    * The round swatch in the color row. Repainting _colorDrawable and invalidating _color is how a
    * picked color appears here.
    */
   View _color = null;
   ShapeDrawable _colorDrawable = null;

   /**
    * All child views are created here, once, through drawFields. Handlers written early in
    * drawFields refer to views built later in it, which works because they run only after
    * construction has finished.
    */
   MeDetailsView (Context context) {
      super(context);
      this.setOrientation(LinearLayout.VERTICAL);
      this.setBackgroundColor(Color.parseColor("#F1F1F1"));
      drawFields();
   }

   /**
    * Each this.addView call appends a row or rule below the previous one, so the order of the code
    * is the on-screen order. Views added to a row's own layout, even much later, only change that
    * row.
    */
   private void drawFields() {

      _titleLayout = new RelativeLayout(getContext());
      LinearLayout.LayoutParams tiLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Margins and sizes are pixel values multiplied by WmView.scaleX or scaleY; with scaleY 2.0,
      // this top margin becomes 40 px.
      tiLayout.topMargin = (int)(20 * WmView.scaleY);
      tiLayout.leftMargin = (int)(55 * WmView.scaleX);
      tiLayout.rightMargin = (int)(20 * WmView.scaleX);
      _titleLayout.setLayoutParams(tiLayout);
      this.addView(_titleLayout);

      ImageView starIcon = new ImageView(getContext());
      // RelativeLayout's RIGHT_OF rule needs a view id. The star icon gets one from the string's
      // hashCode, and both _title and _etitle anchor to it, so they occupy the same spot.
      starIcon.setId("starIcon".hashCode());
      starIcon.setImageBitmap(WmUtils.getInstance().getBitmap("new_meeting.png"));
      RelativeLayout.LayoutParams starIconLayout = new RelativeLayout.LayoutParams((int) (55 * WmView.scaleY), (int) (55 * WmView.scaleY));
      starIconLayout.addRule(RelativeLayout.CENTER_VERTICAL);
      starIconLayout.rightMargin = (int) (40 * WmView.scaleX);
      starIcon.setLayoutParams(starIconLayout);
      _titleLayout.addView(starIcon);

      _title = new TextView(getContext());
      _title.setHint("Subject");
      _title.setTextColor(Color.parseColor("#222222"));
      // Text sizes are set in raw pixels scaled by scaleY; for example, 44 * 1.5 gives 66 px.
      _title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      _title.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _title.setGravity(Gravity.LEFT);
      RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      titleParams.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
      titleParams.bottomMargin = 20;
      titleParams.topMargin = 20;
      _title.setLayoutParams(titleParams);
      _titleLayout.addView(_title);

      View titleLine = new View(getContext());
      LinearLayout.LayoutParams titleLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      titleLineLayout.topMargin = 20;
      titleLineLayout.bottomMargin = 20;
      // At scale 1.0 this 155 px margin equals the time row's 60 px margin, 55 px icon and 40 px
      // gap, so every rule starts under the text column rather than under the icons.
      titleLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      titleLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      titleLine.setLayoutParams(titleLineLayout);
      titleLine.setBackgroundColor(Color.LTGRAY);
      this.addView(titleLine);

      _etitle = new EditText(getContext());
      _etitle.setHint("Subject");
      RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      titleLayout.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
      titleLayout.rightMargin = (int)(45 * WmView.scaleX);
      _etitle.setLayoutParams(titleLayout);
      _etitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * WmView.scaleY);
      // The subject editor capitalizes sentences, shows no suggestions and offers a Done key. It
      // starts GONE and only appears through the title touch handler.
      _etitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      _etitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
      _etitle.setGravity(Gravity.LEFT);
      _titleLayout.addView(_etitle);
      _etitle.setVisibility(View.GONE);

      _cancelEdit = new RelativeLayout (getContext());
      RelativeLayout.LayoutParams ceLayout = new RelativeLayout.LayoutParams((int)(100 * WmView.scaleY), (int)(60 * WmView.scaleY));
      ceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      ceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
      _cancelEdit.setLayoutParams(ceLayout);
      _titleLayout.addView(_cancelEdit);
      _cancelEdit.setVisibility(View.GONE);

      ImageView cancelIcon = new ImageView(getContext());
      cancelIcon.setImageBitmap(WmUtils.getInstance().getBitmap("black_x.png"));
      RelativeLayout.LayoutParams cancelIconLayout = new RelativeLayout.LayoutParams((int) (40 * WmView.scaleY), (int) (40 * WmView.scaleY));
      cancelIconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      cancelIconLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
      cancelIconLayout.rightMargin = (int) (50 * WmView.scaleX);
      cancelIcon.setLayoutParams(cancelIconLayout);
      _cancelEdit.addView(cancelIcon);

      // Opens the subject editor for organizers. It first commits whichever other editor is open,
      // then copies the current subject into _etitle before showing it. Unlike the location
      // handler, it does not check the event's action.
      _title.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (WmMeetings.isOrganizer ()) {
               if (_elocation.getVisibility() == View.VISIBLE) {
                  onCloseLocation ();
               } else if (_edescription.getVisibility() == View.VISIBLE) {
                  onCloseDescription ();
               }
               _title.setVisibility(View.GONE);
               _etitle.setText(_title.getText());
               _etitle.setVisibility(View.VISIBLE);
               _cancelEdit.setVisibility(View.VISIBLE);
               WmUtils.showKeyboard(_etitle, getContext());
            }
            // Returning false leaves the touch unconsumed, so the TextView's normal handling still
            // runs.
            return false;
         }
      });
      // Losing focus commits the subject edit in the same way the Done key does.
      _etitle.setOnFocusChangeListener(new OnFocusChangeListener() {
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
               onCloseTitle ();
            }
         }
      });
      // Any editor action commits the subject, whatever its actionId. Returning false keeps the
      // default action handling.
      _etitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            onCloseTitle();
            return false;
         }
      });
      // Only empties the editor and stays in edit mode. If the editor then closes, onCloseTitle
      // sees a difference and stores an empty subject.
      _cancelEdit.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            _etitle.setText("");
         }
      });

      // Time row: icon, start date, start time, duration, recurring icon and all-day box, left to
      // right.
      _timeLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams tLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tLayout.leftMargin = (int)(60 * WmView.scaleX);
      tLayout.rightMargin = (int)(20 * WmView.scaleX);
      _timeLayout.setLayoutParams(tLayout);
      this.addView(_timeLayout);

      _timeIcon = new ImageView(getContext());
      _timeIcon.setImageBitmap(WmUtils.getInstance().getBitmap("event.png"));
      // Unlike most icons here, this size is a fixed 55 px that scaleY does not change.
      LinearLayout.LayoutParams timeIconLayout = new LinearLayout.LayoutParams (55, 55);
      timeIconLayout.rightMargin = (int)(40 * WmView.scaleX);
      timeIconLayout.gravity = Gravity.CENTER_VERTICAL;
      _timeIcon.setLayoutParams(timeIconLayout);
      _timeLayout.addView(_timeIcon);

      _startDate = new TextView(getContext());
      LinearLayout.LayoutParams startDateLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      _startDate.setLayoutParams(startDateLayout);
      _startDate.setTextColor(Color.parseColor("#222222"));
      _startDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
      _startDate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _timeLayout.addView(_startDate);

      // WmView supplies the date and duration click handlers; this class only attaches them.
      _startDate.setOnClickListener(WmView.getInstance().dateClickListener());

      _startTime = new TextView(getContext());
      _startTime.setTag(600);
      LinearLayout.LayoutParams startTimeLayout = new LinearLayout.LayoutParams((int) (180 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
      startTimeLayout.leftMargin = (int)(20 * WmView.scaleX);
      _startTime.setLayoutParams(startTimeLayout);
      _startTime.setTextColor(Color.parseColor("#222222"));
      _startTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
      _startTime.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _timeLayout.addView(_startTime);

      // Lets an organizer choose a new start time for the current meeting. The picker opens at the
      // hour and minute of the stored timestamp_start.
      _startTime.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (WmMeetings.isOrganizer ()) {
               Calendar mcurrentTime = Calendar.getInstance();
               // timestamp_start is held in seconds, so it is multiplied by 1000 to get the
               // milliseconds that Calendar expects.
               mcurrentTime.setTimeInMillis(1000L * WmMeetings.currentMeeting().optLong("timestamp_start"));
               TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnTimeSetListener() {
                  @Override
                  public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                     try {
                        // The new start is the WmView._currentDay value plus the picked time in
                        // seconds. For example, 14:30 adds 14*3600 + 30*60 = 52200.
                        WmMeetings.currentMeeting().put("timestamp_start", WmView.getInstance()._currentDay + (selectedHour * 60 * 60) + (selectedMinute * 60));
                        // The end must be computed after the start is written, because it reads
                        // the new timestamp_start back. With duration_minutes 45, the end is start
                        // + 2700.
                        WmMeetings.currentMeeting().put("timestamp_end", WmMeetings.currentMeeting().optLong("timestamp_start") + (WmMeetings.currentMeeting().optInt("duration_minutes") * 60));
                        WmView.getInstance().showMeetingTime();
                        // re-insert the meeting so it is placed at its new time
                        WmMeetings.getInstance().removeCurrent();
                        WmMeetings.getInstance().insertCurrent();
                        WmView.getInstance()._todo = "changeMeetingHour";
                        WmView.getInstance().showMeetings();
                        // onFieldChange comes last, after the stored times, the list position and
                        // the shown meetings have all been updated.
                        WmView.getInstance().onFieldChange ();
                     } catch (Exception ex) {
                     }
                  }
               }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), true);
               timePickerDialog.show();
            }
         }
      });

      _duration = new TextView(getContext());
      _duration.setTag(60);
      LinearLayout.LayoutParams durationLayout = new LinearLayout.LayoutParams((int) (160 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
      durationLayout.leftMargin = (int)(20 * WmView.scaleX);
      _duration.setLayoutParams(durationLayout);
      _duration.setTextColor(Color.parseColor("#222222"));
      _duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * WmView.scaleY);
      _duration.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _timeLayout.addView(_duration);

      _recurring = new ImageView(getContext());
      // The recurring icon is a fixed 40 px square, not scaled.
      LinearLayout.LayoutParams recurringIconLayout = new LinearLayout.LayoutParams (40, 40);
      recurringIconLayout.leftMargin = (int)(20 * WmView.scaleX);
      recurringIconLayout.gravity = Gravity.CENTER_VERTICAL;
      _recurring.setLayoutParams(recurringIconLayout);
      _recurring.setImageBitmap (WmUtils.getInstance().getBitmap("recurring.png"));
      _timeLayout.addView(_recurring);

      _duration.setOnClickListener(WmView.getInstance().durationClickListener());

      _allDay = new CheckBox(getContext());
      // The all-day listener is only attached further down, so this initial setChecked(false)
      // reaches no listener. The "all day" label is set as a hint rather than as text.
      _allDay.setChecked(false);
      _allDay.setHint("all day");
      LinearLayout.LayoutParams switchLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, 50);
      switchLayout.gravity = Gravity.CENTER_VERTICAL;
      switchLayout.leftMargin = (int)(20 * WmView.scaleX);
      _allDay.setLayoutParams(switchLayout);
      _timeLayout.addView(_allDay);

      // line

      View timeLine = new View(getContext());
      LinearLayout.LayoutParams timeLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      timeLineLayout.topMargin = 40;
      timeLineLayout.bottomMargin = 20;
      timeLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      timeLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      timeLine.setLayoutParams(timeLineLayout);
      timeLine.setBackgroundColor(Color.LTGRAY);
      this.addView(timeLine);

      // Location row. Its rule is added to this panel immediately after the row, and the row's
      // icon, text and editor are filled in afterwards.
      _locationLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams lLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lLayout.leftMargin = (int)(60 * WmView.scaleX);
      lLayout.rightMargin = (int)(20 * WmView.scaleX);
      _locationLayout.setLayoutParams(lLayout);
      this.addView(_locationLayout);

      View locationLine = new View(getContext());
      LinearLayout.LayoutParams locationLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      locationLineLayout.topMargin = (int)(40 * WmView.scaleY);
      locationLineLayout.bottomMargin = (int)(20 * WmView.scaleY);
      locationLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      locationLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      locationLine.setLayoutParams(locationLineLayout);
      locationLine.setBackgroundColor(Color.LTGRAY);
      this.addView(locationLine);

      ImageView locationIcon = new ImageView(getContext());
      locationIcon.setImageBitmap(WmUtils.getInstance().getBitmap("location.png"));
      LinearLayout.LayoutParams locationIconLayout = new LinearLayout.LayoutParams (55, 77);
      locationIconLayout.rightMargin = (int)(40 * WmView.scaleX);
      locationIconLayout.gravity = Gravity.CENTER_VERTICAL;
      locationIcon.setLayoutParams(locationIconLayout);
      _locationLayout.addView(locationIcon);

      _location = new TextView(getContext());
      _location.setHint("Location");
      _location.setTextColor(Color.parseColor("#222222"));
      _location.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      _location.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _location.setGravity(Gravity.LEFT);
      LinearLayout.LayoutParams lsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      lsLayout.gravity = Gravity.CENTER_VERTICAL;
      _location.setLayoutParams(lsLayout);
      _locationLayout.addView(_location);
      _location.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // Reacts only to ACTION_DOWN, and only for organizers. Any open description edit is
            // committed first.
            if (event.getAction() == MotionEvent.ACTION_DOWN && WmMeetings.isOrganizer ()) {
               if (_edescription.getVisibility() == View.VISIBLE) {
                  onCloseDescription ();
               }
               // The swap only happens while the display text is showing, so touches on it while
               // the editor is open do nothing.
               if (_location.getVisibility() == View.VISIBLE) {
                  // Hides the subject editor and restores _title directly, without going through
                  // onCloseTitle.
                  _etitle.setVisibility(View.GONE);
                  _elocation.setVisibility(View.VISIBLE);
                  _elocation.setText(_location.getText());
                  _location.setVisibility(View.GONE);
                  _title.setVisibility(View.VISIBLE);
                  WmUtils.showKeyboard(_elocation, getContext());
               }
            }
            return false;
         }
      });

      _elocation = new AutoCompleteTextView(getContext());
      _elocation.setHint("Location");
      // Threshold 1 lets the suggestion dropdown appear after one typed character.
      _elocation.setThreshold(1);
      // The editor has a fixed width of 800 * scaleX px, unlike the wrap-content display text it
      // replaces.
      LinearLayout.LayoutParams eLayout = new LinearLayout.LayoutParams((int) (800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
      eLayout.gravity = Gravity.CENTER_VERTICAL;
      _elocation.setLayoutParams(eLayout);
      _elocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * WmView.scaleY);
      _elocation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      _elocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
      _locationLayout.addView(_elocation);
      _elocation.setVisibility(View.GONE);
      // Any editor action on the location commits it through onCloseLocation.
      _elocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            onCloseLocation();
            return false;
         }
      });
      // Attached only now, after the checkbox is built. Later setChecked calls, such as the one in
      // showMeeting, reach this WmView listener whenever they change the state.
      _allDay.setOnCheckedChangeListener(WmView.getInstance().allDayListener());

      _tagsLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams tsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tsLayout.leftMargin = (int)(60 * WmView.scaleX);
      tsLayout.rightMargin = (int)(20 * WmView.scaleX);
      _tagsLayout.setLayoutParams(tsLayout);
      this.addView(_tagsLayout);

      ImageView tagsIcon = new ImageView(getContext());
      Bitmap bitmap = WmUtils.getInstance().getBitmap("tags.png");
      tagsIcon.setImageBitmap(bitmap);
      // The icon is sized from the bitmap's own dimensions, scaling both by scaleY to keep its
      // proportions. A 40x50 bitmap at scaleY 2.0 becomes 80x100 px.
      LinearLayout.LayoutParams tagsIconLayout = new LinearLayout.LayoutParams ((int) (bitmap.getWidth () * WmView.scaleY), (int) (bitmap.getHeight() * WmView.scaleY));
      tagsIconLayout.topMargin = (int) (5 * WmView.scaleY);
      tagsIconLayout.rightMargin = (int)(37 * WmView.scaleX);
      tagsIconLayout.gravity = Gravity.TOP;
      tagsIcon.setLayoutParams(tagsIconLayout);
      _tagsLayout.addView(tagsIcon);

      _tagsHint = new TextView(getContext());
      _tagsHint.setHint("Tags");
      _tagsHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      LinearLayout.LayoutParams tgLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      tgLayout.rightMargin = (int)(20 * WmView.scaleX);
      _tagsHint.setLayoutParams(tgLayout);
      _tagsLayout.addView(_tagsHint);

      _tagsScroll = new HorizontalScrollView(getContext());
      LinearLayout.LayoutParams scLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      scLayout.rightMargin = (int)(20 * WmView.scaleX);
      _tagsScroll.setLayoutParams(scLayout);

      _tagsList = new LinearLayout (getContext());
      LinearLayout.LayoutParams tlLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
      tlLayout.rightMargin = (int)(20 * WmView.scaleX);
      _tagsList.setLayoutParams(tlLayout);
      _tagsScroll.addView(_tagsList);
      _tagsLayout.addView(_tagsScroll);

      // A tap on the tags row opens the tag chooser through MeWidgets.
      _tagsLayout.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            MeWidgets.getInstance(getContext()).showTags ();
         }
      });
      // The scroller takes the touches on its part of the row: its chip list, stretched to the
      // scroller's width, passes a tap on to the row.
      _tagsScroll.setFillViewport(true);
      _tagsList.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // Forwards the chip list's tap to the row, so tapping the list has the same result as
            // tapping the row.
            _tagsLayout.performClick();
         }
      });

      View tagLine = new View(getContext());
      // This rule is a fixed 3 px high, whereas the other rules use 3 * scaleY.
      LinearLayout.LayoutParams tLine = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  3);
      tLine.topMargin = 40;
      tLine.bottomMargin = 20;
      tLine.leftMargin = (int) (155 * WmView.scaleX);
      tLine.rightMargin = (int)(50 * WmView.scaleX);
      tagLine.setLayoutParams(tLine);
      tagLine.setBackgroundColor(Color.LTGRAY);
      this.addView(tagLine);

      LinearLayout descLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams dLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      dLayout.leftMargin = (int)(60 * WmView.scaleX);
      descLayout.setLayoutParams(dLayout);
      this.addView(descLayout);

      ImageView descIcon = new ImageView(getContext());
      descIcon.setImageBitmap(WmUtils.getInstance().getBitmap("description.png"));
      LinearLayout.LayoutParams descIconLayout = new LinearLayout.LayoutParams ((int) (58 * WmView.scaleY), (int) (65 * WmView.scaleY));
      descIconLayout.rightMargin = (int)(37 * WmView.scaleX);
      descIconLayout.gravity = Gravity.CENTER_VERTICAL;
      descIcon.setLayoutParams(descIconLayout);
      descLayout.addView(descIcon);

      _description = new TextView(getContext());
      _description.setHint("Description");
      _description.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      _description.setTextColor(Color.parseColor("#222222"));
      LinearLayout.LayoutParams descriptionLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      descriptionLayout.rightMargin = (int)(20 * WmView.scaleX);
      _description.setLayoutParams(descriptionLayout);
      descLayout.addView(_description);
      // Opens the description editor for organizers, after committing an open location edit. Like
      // the title handler, it does not filter by touch action.
      _description.setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            if (WmMeetings.isOrganizer ()) {
               if (_elocation.getVisibility() == View.VISIBLE) {
                  onCloseLocation ();
               }
               _description.setVisibility(View.GONE);
               _edescription.setText(_description.getText());
               _edescription.setVisibility(View.VISIBLE);
               WmUtils.showKeyboard(_edescription, getContext());
            }
            return false;
         }
      });

      // onKeyPreIme receives the Back key before the soft keyboard consumes it, so dismissing the
      // keyboard with Back also commits the description.
      _edescription = new EditText(getContext()) {
         @Override
         public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
               onCloseDescription();
            }
            return super.dispatchKeyEvent(event);
         }
      };
      _edescription.setHint("Description");
      // The editor has a fixed width of 800 * scaleX px.
      LinearLayout.LayoutParams dtLayout = new LinearLayout.LayoutParams((int) (800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
      dtLayout.gravity = Gravity.CENTER_VERTICAL;
      _edescription.setLayoutParams(dtLayout);
      _edescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      descLayout.addView(_edescription);
      _edescription.setVisibility(View.GONE);

      // The check icon is always shown. Tapping it runs onCloseDescription, which writes only when
      // the editor's text differs from the shown text.
      ImageView saveDesc = new ImageView(getContext());
      saveDesc.setImageBitmap(WmUtils.getInstance().getBitmap("black_check.png"));
      LinearLayout.LayoutParams saveIconLayout = new LinearLayout.LayoutParams ((int) (50 * WmView.scaleY), (int) (50 * WmView.scaleY));
      saveIconLayout.leftMargin = (int)(20 * WmView.scaleX);
      saveIconLayout.gravity = Gravity.CENTER_VERTICAL;
      saveDesc.setLayoutParams(saveIconLayout);
      descLayout.addView(saveDesc);

      saveDesc.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            onCloseDescription();
         }
      });

      View descLine = new View(getContext());
      LinearLayout.LayoutParams descLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      descLineLayout.topMargin = (int)(40 * WmView.scaleY);
      descLineLayout.bottomMargin = (int)(20 * WmView.scaleY);
      descLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      descLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      descLine.setLayoutParams(descLineLayout);
      descLine.setBackgroundColor(Color.LTGRAY);
      this.addView(descLine);

      // Availability row: an icon, the "Availability: " label and the spinner.
      LinearLayout availabilityLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams avLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      avLayout.leftMargin = (int)(60 * WmView.scaleX);
      availabilityLayout.setLayoutParams(avLayout);
      this.addView(availabilityLayout);

      ImageView availabilityIcon = new ImageView(getContext());
      availabilityIcon.setImageBitmap(WmUtils.getInstance().getBitmap("availability.png"));
      LinearLayout.LayoutParams availabilityIconLayout = new LinearLayout.LayoutParams ((int) (58 * WmView.scaleY), (int) (65 * WmView.scaleY));
      availabilityIconLayout.rightMargin = (int)(37 * WmView.scaleX);
      availabilityIconLayout.gravity = Gravity.CENTER_VERTICAL;
      availabilityIcon.setLayoutParams(availabilityIconLayout);
      availabilityLayout.addView(availabilityIcon);

      TextView availableText = new TextView(getContext());
      availableText.setText("Availability: ");
      LinearLayout.LayoutParams availableLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      availableLayout.gravity = Gravity.CENTER_VERTICAL;
      availableLayout.rightMargin = (int)(50 * WmView.scaleX);
      availableText.setLayoutParams(availableLayout);
      availableText.setTextColor(Color.parseColor("#222222"));
      availableText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      availableText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      availabilityLayout.addView(availableText);

      // The dropdown item layout serves both the closed spinner and its open list.
      ArrayAdapter<String> availableAdapter = new ArrayAdapter<String> (getContext(), android.R.layout.simple_spinner_dropdown_item, _availableOptions);

      _availableSpinner = new Spinner (getContext());
      _availableSpinner.setAdapter(availableAdapter);
      LinearLayout.LayoutParams availableSpinnerLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      _availableSpinner.setLayoutParams(availableSpinnerLayout);
      availabilityLayout.addView(_availableSpinner);
      _availableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            try {
               // The value is written before the flag is checked, so the first callback still
               // stores the chosen option; only onFieldChange is skipped.
               WmMeetings.currentMeeting().put("availability", _availableDbOptions[position]);
               // the first selection comes from the initial setup and is not a user change
               if (_resetSpinner) {
                  WmView.getInstance().onFieldChange();
               } else {
                  _resetSpinner = true;
               }
            } catch (Exception ex) {
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });

      View avLine = new View(getContext());
      LinearLayout.LayoutParams avLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      avLineLayout.topMargin = (int)(40 * WmView.scaleY);
      avLineLayout.bottomMargin = (int)(20 * WmView.scaleY);
      avLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      avLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      avLine.setLayoutParams(avLineLayout);
      avLine.setBackgroundColor(Color.LTGRAY);
      this.addView(avLine);

      // Calendar row: its name view and spinner are created near the end of drawFields but added
      // to this layout, so they still sit after its icon.
      LinearLayout calendarLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams calLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      calLayout.leftMargin = (int)(60 * WmView.scaleX);
      calendarLayout.setLayoutParams(calLayout);
      this.addView(calendarLayout);

      ImageView calendarIcon = new ImageView(getContext());
      calendarIcon.setImageBitmap(WmUtils.getInstance().getBitmap("calendar.png"));
      LinearLayout.LayoutParams calIconLayout = new LinearLayout.LayoutParams ((int) (55 * WmView.scaleY), (int) (55 * WmView.scaleY));
      calIconLayout.rightMargin = (int)(40 * WmView.scaleX);
      calendarIcon.setLayoutParams(calIconLayout);
      calendarLayout.addView(calendarIcon);

      // line

      View calLine = new View(getContext());
      LinearLayout.LayoutParams calLineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  (int)(3 * WmView.scaleY));
      calLineLayout.topMargin = (int)(40 * WmView.scaleY);
      calLineLayout.bottomMargin = (int)(20 * WmView.scaleY);
      calLineLayout.leftMargin = (int) (155 * WmView.scaleX);
      calLineLayout.rightMargin = (int)(50 * WmView.scaleX);
      calLine.setLayoutParams(calLineLayout);
      calLine.setBackgroundColor(Color.LTGRAY);
      this.addView(calLine);

      // Color row: icon, current swatch and a hidden picker of swatches. Its 40 px bottom margin
      // closes the panel.
      LinearLayout colorLayout = new LinearLayout(getContext());
      LinearLayout.LayoutParams clLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      clLayout.topMargin = (int)(10 * WmView.scaleY);
      clLayout.bottomMargin = (int)(40 * WmView.scaleY);
      clLayout.leftMargin = (int)(60 * WmView.scaleX);
      colorLayout.setLayoutParams(clLayout);
      this.addView(colorLayout);

      ImageView colorIcon = new ImageView(getContext());
      colorIcon.setImageBitmap(WmUtils.getInstance().getBitmap("color.png"));
      LinearLayout.LayoutParams colorIconLayout = new LinearLayout.LayoutParams ((int) (55 * WmView.scaleY), (int) (55 * WmView.scaleY));
      colorIconLayout.rightMargin = (int)(40 * WmView.scaleX);
      colorIcon.setLayoutParams(colorIconLayout);
      colorLayout.addView(colorIcon);

      // One OvalShape is shared by every drawable here. Only each ShapeDrawable's paint color
      // differs.
      OvalShape circle = new OvalShape ();
      _color = new View(getContext());
      _colorDrawable = new ShapeDrawable (circle);
      _color.setBackground(_colorDrawable);
      LinearLayout.LayoutParams colorPieceLayout = new LinearLayout.LayoutParams ((int) (60 * WmView.scaleY), (int) (60 * WmView.scaleY));
      colorPieceLayout.gravity = Gravity.CENTER_VERTICAL;
      _color.setLayoutParams(colorPieceLayout);
      colorLayout.addView(_color);

      //color picker

      final LinearLayout colorPicker = new LinearLayout(getContext());
      LinearLayout.LayoutParams cpLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cpLayout.leftMargin = (int)(50 * WmView.scaleX);
      cpLayout.gravity = Gravity.CENTER_VERTICAL;
      colorPicker.setLayoutParams(cpLayout);

      // A single LayoutParams object is reused for every swatch in the picker.
      LinearLayout.LayoutParams swatchLayout = new LinearLayout.LayoutParams ((int) (60 * WmView.scaleY), (int) (60 * WmView.scaleY));
      swatchLayout.rightMargin = (int)(20 * WmView.scaleX);
      swatchLayout.leftMargin = (int)(20 * WmView.scaleX);

      // One clickable swatch is created for each entry in WmApplication.colors, in array order.
      for (int i = 0; i < WmApplication.colors.length; i++) {
         View c = new View(getContext());
         // Each swatch's listener captures its own final drawable and reads the color back from
         // that drawable's paint.
         final ShapeDrawable drawable = new ShapeDrawable (circle);
         drawable.getPaint().setColor(WmApplication.colors[i]);
         c.setBackground(drawable);
         c.setLayoutParams(swatchLayout);
         colorPicker.addView(c);

         OnClickListener colorClicked = new OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                  int mColor = drawable.getPaint().getColor();
                  // Masking with 0xFFFFFF drops the alpha byte before formatting. For example,
                  // 0xFF2196F3 is stored as "#2196F3".
                  String hex = String.format("#%06X", (0xFFFFFF & mColor));
                  WmMeetings.currentMeeting().put("color", hex);
                  _colorDrawable.getPaint().setColor(mColor);
                  _color.invalidate();
                  //main view
                  if (WmView.getInstance().isCalMode()) {
                     WmView.getInstance()._currentMeetingView.setBackgroundColor(mColor);
                  } else {
                     View vColor = WmView.getInstance()._currentMeetingView.findViewWithTag("circleView");
                     ((ShapeDrawable)vColor.getBackground()).getPaint().setColor(mColor);
                     vColor.invalidate();
                  }
                  // The picker closes and onFieldChange runs only if every step above succeeded.
                  // Any exception skips them both.
                  colorPicker.setVisibility(View.GONE);
                  WmView.getInstance().onFieldChange ();
               } catch (Exception ex) {
               }
            }
         };
         c.setOnClickListener(colorClicked);
      }
      colorLayout.addView(colorPicker);
      colorPicker.setVisibility(View.GONE);
      // Tapping the current swatch toggles the picker between GONE and VISIBLE.
      _color.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (colorPicker.getVisibility() == View.GONE) {
               colorPicker.setVisibility(View.VISIBLE);
            } else {
               colorPicker.setVisibility(View.GONE);
            }
         }
      });

      _calendarName = new TextView(getContext());
      LinearLayout.LayoutParams calendarTextLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      calendarTextLayout.gravity = Gravity.CENTER_VERTICAL;
      _calendarName.setLayoutParams(calendarTextLayout);
      _calendarName.setTextColor(Color.parseColor("#222222"));
      _calendarName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
      _calendarName.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _calendarName.setGravity(Gravity.LEFT);
      calendarLayout.addView(_calendarName);

      _calendarSpinner = new Spinner (getContext());
      LinearLayout.LayoutParams calendarSpinnerLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      calendarSpinnerLayout.gravity = Gravity.CENTER_VERTICAL;
      _calendarSpinner.setLayoutParams(calendarSpinnerLayout);
      calendarLayout.addView(_calendarSpinner);
      // Copies the chosen calendar's uid, name and account into the current meeting.
      _calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The spinner position is used directly as an index into _myCalendars, so that array
            // and _calendarsAdapter must list calendars in the same order.
            JSONObject calObj = WmCalendarMgr._myCalendars.optJSONObject(position);
            try {
               WmMeetings.currentMeeting().put("calendar_id", calObj.optString("uid"));
               WmMeetings.currentMeeting().put("calendar_name", calObj.optString("name"));
               // The account string fills both name and email. A fresh organizer object replaces
               // any organizer the meeting already had.
               JSONObject organizer = new JSONObject ();
               organizer.put("name", calObj.optString("account"));
               organizer.put("email", calObj.optString("account"));
               organizer.put("type", "required");
               organizer.put("status", "accept");
               WmMeetings.currentMeeting().put("organizer", organizer);
            } catch (Exception e) {
            }
         }

         @Override
         public void onNothingSelected(AdapterView<?> parent) {
         }
      });
      // The listener is attached before the adapter, so it is already in place for the spinner's
      // first selection.
      _calendarSpinner.setAdapter(WmCalendarMgr._calendarsAdapter);
   }

   /**
    * Returns from subject editing to the display text and hides the keyboard. Each open-close
    * cycle ends here, through focus loss or an editor action.
    */
   private void onCloseTitle () {
      WmUtils.hideKeyboard(_etitle, getContext());
      _etitle.setVisibility(View.GONE);
      _cancelEdit.setVisibility(View.GONE);
      _title.setVisibility(View.VISIBLE);
      // The comparison uses the untrimmed editor text, but the stored subject is trimmed. For
      // example, "Sync " against "Sync" counts as a change and stores "Sync".
      if (!_etitle.getText().toString().equals(_title.getText().toString())) {
         String eventTitle = _etitle.getText().toString().trim();
         _title.setText(eventTitle);
         // The new subject is also pushed to WmView's _peopleTitle and, outside calendar mode, to
         // showTitle.
         WmView.getInstance()._peopleTitle.setText(eventTitle);
         if (!WmView.getInstance().isCalMode()) {
            WmView.getInstance().showTitle(eventTitle);
         }
         try {
            WmMeetings.currentMeeting().put("meeting_name", eventTitle);
            // If the meeting view has no child tagged "meetingName", the exception is caught after
            // meeting_name is already stored, and onFieldChange still runs.
            TextView tMeetingName = (TextView) WmView.getInstance()._currentMeetingView.findViewWithTag("meetingName");
            tMeetingName.setText(eventTitle);
         } catch (Exception ex) {
         }
         WmView.getInstance().onFieldChange ();
      }
   }

   /**
    * Mirrors onCloseTitle for the location. It compares the untrimmed text, stores the trimmed
    * text, and updates the meeting view's child tagged "meetingLocation".
    */
   private void onCloseLocation () {
      WmUtils.hideKeyboard(_elocation, getContext());
      _elocation.setVisibility(View.GONE);
      _location.setVisibility(View.VISIBLE);
      if (!_elocation.getText().toString().equals(_location.getText().toString())) {
         String location = _elocation.getText().toString().trim();
         _location.setText(location);
         try {
            WmMeetings.currentMeeting().put("meeting_location", _location.getText());
            TextView tMeetingLocation = (TextView) WmView.getInstance()._currentMeetingView.findViewWithTag("meetingLocation");
            tMeetingLocation.setText(_location.getText());
         } catch (Exception ex) {
         }
         WmView.getInstance().onFieldChange ();
      }
   }

   /**
    * Unlike the subject and location, the description is copied without trimming. The only other
    * place updated is the meeting JSON.
    */
   private void onCloseDescription () {
      WmUtils.hideKeyboard(_edescription, getContext());
      _edescription.setVisibility(View.GONE);
      _description.setVisibility(View.VISIBLE);
      if (!_edescription.getText().toString().equals(_description.getText().toString())) {
         _description.setText(_edescription.getText().toString());
         try {
            WmMeetings.currentMeeting().put("meeting_description", _description.getText().toString());
         } catch (Exception ex) {
         }
         WmView.getInstance().onFieldChange ();
      }
   }

   /**
    * Does nothing when there is no current meeting. It removes any tag chips but does not redraw
    * them; that is left to showMeetingTags.
    */
   public void showMeeting () {
      JSONObject m = WmMeetings.currentMeeting();
      if (m != null) {
         clearTags();
         // The recurring icon shows only when a "recurrence" object has its "use" flag set.
         if (m.has("recurrence") && m.optJSONObject("recurrence").optBoolean("use")) {
            _recurring.setVisibility(View.VISIBLE);
         } else {
            _recurring.setVisibility(View.INVISIBLE);
         }
         // The box is ticked when "all_day" is set or the duration is at least 23 * 60 = 1380
         // minutes. A duration of 1400 ticks it; 1200 does not when "all_day" is false.
         _allDay.setChecked (m.optBoolean("all_day") || m.optInt("duration_minutes") >= 23 * 60);
      }
   }

   /**
    * Empties the chip list and shows the "Tags" hint again.
    */
   public void clearTags () {
      _tagsList.removeAllViews();
      _tagsHint.setVisibility(View.VISIBLE);
   }

   /**
    * Rebuilds the chips from the current meeting's "tags" array. A missing array leaves the list
    * empty with the hint showing, and the method returns true in every case that completes.
    */
   public boolean showMeetingTags () {
      clearTags();
      JSONArray tags = WmMeetings.currentMeeting().optJSONArray("tags");
      for (int i = 0; tags != null && i < tags.length(); i++) {
         JSONObject tag = tags.optJSONObject(i);
         // Tags flagged "is_team_tag" get no chip.
         if (!tag.optBoolean("is_team_tag")) {
            TextView tagTitle = new TextView(getContext());
            LinearLayout.LayoutParams tagTitleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (WmView.scaleY * 70));
            tagTitleLayout.rightMargin = (int) (20 * WmView.scaleX);
            tagTitle.setLayoutParams(tagTitleLayout);
            tagTitle.setBackgroundColor(Color.parseColor("#dedede"));
            tagTitle.setTextColor(Color.parseColor("#222222"));
            tagTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44 * WmView.scaleY);
            tagTitle.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
            tagTitle.setGravity(Gravity.CENTER);
            // The title is padded with a space on each side to pad the grey chip's edges.
            tagTitle.setText(" " + tag.optString("title") + " ");
            _tagsList.addView(tagTitle);
         }
      }
      // The hint shows only when no chip was added, which includes the case where every tag is a
      // team tag.
      _tagsHint.setVisibility(_tagsList.getChildCount () > 0 ? View.GONE : View.VISIBLE);
      return true;
   }

   public void saveDescription() {

   }
}
