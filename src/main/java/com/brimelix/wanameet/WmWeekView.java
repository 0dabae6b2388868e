/*
 * Builds and runs a week calendar that scrolls sideways, with a side panel for one selected
 * meeting. init lays out the hour column, the day headers, the all-day row and the timed grid, and
 * seeds two weeks that begin on the locale's first weekday. It then calls initData, which builds
 * the INFO, PEOPLE and NOTES pages of the panel. showMeetings redraws the meeting blocks from
 * WmMeetings for a range of days, matching each meeting to its column through the yyyyMMdd day
 * tag. Tapping a block makes it _currentMeeting, keeps a JSON clone of it and fills the panel
 * through onSelectMeeting; edits then change _currentMeeting in place, and onFieldChange swaps the
 * header to cancel and save. Swipes on the grid animate three horizontal scrollers together and
 * add whole weeks at either end, while public callbacks such as showNotes,
 * onGetParticipantConflicts and onGetMeetingConflicts draw the results that come back for the open
 * meeting.
 */
package com.brimelix.wanameet;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class WmWeekView extends RelativeLayout {
	/**
	 * The one shared instance. getInstance(Context) creates it on the first call, and every later
	 * call returns that same object whatever context is passed.
	 */
	static WmWeekView _instance = null;
	String _todo;
	int meetingsCount;
	/**
	 * dayWidth is the pixel width of one day column. Each column also has a left margin of
	 * 3*scaleY, so the step from one column to the next is dayWidth + 3*scaleY, and every scroll
	 * calculation below multiplies or divides by that step. dataWidth is the width of the meeting
	 * panel docked on the right.
	 */
	int dayWidth, dataWidth;
	int realized;
	/**
	 * Filled in by init from WmApplication. Every pixel size in this view is a design value
	 * multiplied by one of these factors, so they must be set before any layout code runs.
	 */
	Point displaySize;
	float scaleX, scaleY, scale;
	
	/**
	 * Buttons in the panel header. Back and delete are shown while an open meeting is unchanged;
	 * onFieldChange hides them and shows cancel and save as soon as any field is edited.
	 */
	RelativeLayout _backView = null, _cancelView = null, _saveView = null, _deleteView = null;
	ScrollView _weekScroll = null;
	RelativeLayout _dataViewLayout = null;
	/**
	 * Vertical stack that holds the three tab pages: the details scroll, the people header and
	 * list, and the notes header and list. The tab handlers in init show one group and hide the
	 * others.
	 */
	LinearLayout _dataView = null;
	/**
	 * Holds one RelativeLayout per day, left to right, each tagged with its yyyyMMdd string.
	 * headerLayout and allDayLayout keep the matching header and all-day column at the same child
	 * index, and showMeetings depends on the three lists staying in that order, which is why
	 * addWeekBefore inserts at 0 in all of them.
	 */
	LinearLayout _calendarLayout = null;
	LinearLayout headerLayout = null;
	HorizontalScrollView headerScroll = null;
	LinearLayout allDayLayout = null;
	HorizontalScrollView allDayScroll = null;
	HorizontalScrollView calendarScroll = null;
	/**
	 * Index of the day column at the left edge after the last swipe: the scroll target divided by
	 * the column step.
	 */
	int _calendarDay = 0;
	
	ScrollView _detailsScroll = null;
	LinearLayout _detailsView = null;
	RelativeLayout _detailsButtons = null;
	ImageView _inviteBtn = null, _notesBtn = null;

	ScrollView _peopleScroll = null;
	LinearLayout _peopleView = null;
	RelativeLayout _peopleHeader = null;
	LinearLayout _peopleActions = null;
	ImageView _checkAvBtn = null;
	ProgressBar _checkAvProgress = null;
	LinearLayout _organizerView = null;
	AutoCompleteTextView _newAttendee = null;
	ImageView _addAttBtn = null;
	boolean _attSwipeLock = false;
	
	RelativeLayout _titleLayout = null, _peopleTitleLayout = null, _notesTitleLayout = null;
	TextView _title = null, _peopleTitle = null, _notesTitle = null;
	EditText _etitle = null;
	RelativeLayout _cancelEdit = null;
	/**
	 * Set by the X beside the title editor. Hiding the editor makes it lose focus, and this flag
	 * stops the focus listener from saving the text that was just thrown away.
	 */
	Boolean _cancelled = false; 
	TextView _startDate = null, _startTime = null, _duration = null;
	CheckBox _allDay = null;
	TextView _peopleStartDate = null, _peopleStartTime = null, _peopleDuration = null;
	CheckBox _peopleAllDay = null;	
	LinearLayout _timeLayout = null, _peopleTimeLayout = null;
	ImageView _timeIcon = null;
	LinearLayout _locationLayout = null;
	TextView _location = null;
	AutoCompleteTextView _elocation = null;
	ArrayAdapter<String> _locationAdapter = null;
	Spinner _availableSpinner = null;
	/**
	 * Labels offered by the availability spinner. The selected label itself is stored in the
	 * meeting's availability field, so the order here maps spinner positions to those values.
	 */
	String _availableOptions[] = null;
	/**
	 * Starts false, so the first selection callback of the availability spinner, which Android's
	 * Spinner sends for its initial selection, is not counted as an edit. After that the flag
	 * stays true, and each later selection calls onFieldChange.
	 */
	boolean _resetSpinner = false;
	Spinner _calendarSpinner = null;
	TextView _calendarName = null;
	View _color = null;
	ShapeDrawable _colorDrawable = null;
	/**
	 * _currentMeeting is the meeting open in the panel, and edits change it in place.
	 * _currentMeetingClone is a deep copy made when the meeting was opened: cancel puts it back in
	 * WmMeetings, and save passes both objects to onChangeMeeting.
	 */
	JSONObject _currentMeeting = null, _currentMeetingClone = null;
	/**
	 * The grid block of the open meeting. Panel edits update its meetingName label, its background
	 * colour and its notesInd marker directly, so the grid matches the panel without a full
	 * redraw.
	 */
	RelativeLayout _currentMeetingView = null;
	/**
	 * Per-email slot arrays decoded by onGetParticipantConflicts. The object is rebuilt for each
	 * day in the reply, so after the loop it holds only the last day's matrices.
	 */
	JSONObject _availabilitySlots = null;
	
	View _underline = null;
	
	TextView monthView = null;
	TextView allDayLabel = null;
	/**
	 * Largest number of all-day meetings found in any one day column. It sizes the all-day row and
	 * the placeholders of columns appended later, and the code here only ever raises it.
	 */
	int dayMax = 0;
	
	RelativeLayout _notesHeader = null;
	RelativeLayout _notesViewer = null;
	ScrollView _notesScroll = null;
	LinearLayout _notesView = null;
	ImageView _notesViewerImg = null;
	ImageView _shadeView = null;
	EditText _chatView = null;
	ImageView _sendBtn = null;
	TextView _accessView = null;

	/**
	 * The note whose delete X is showing, and the single chat note in edit mode with its four
	 * views. Opening another note first closes these, so only one delete X and one editor are open
	 * at a time.
	 */
	View _lastDelete = null;
	TextView _lastValue = null;
	EditText _lastEdit = null;
	ImageView _lastSend = null;
	TextView _lastCancel = null;
	RelativeLayout _selectedNoteView = null;
	
	/**
	 * File path returned by WmUtils.dispatchTakePictureIntent when the camera button is tapped;
	 * onActivityResult reads it back for a TAKE_PHOTO result.
	 */
	String _cameraImagePath = null;
	
	/**
	 * Vertical positions in design units. setShadeView multiplies the one it is given by scaleY
	 * and uses the result as the top margin of _shadeView.
	 */
	int DETAILS_SCROLL = 525;
	int PEOPLE_SCROLL = 310;
	int HEADER_SHADE = 230;
	int DETAILS_SHADE = 915;
	int PEOPLE_SHADE = 515;
	int PEOPLE_ORG_SHADE = 640;
	int ATT_SHADE = 820;
	int ATT_ORG_SHADE = 950;
	int NOTES_SHADE = 630;
	
	/**
	 * Spinner that refreshNotes places in the notes list while it waits. showNotes clears the list
	 * with removeAllViews, which removes the spinner too.
	 */
	ProgressBar refreshNotesProgress = null;
	
	public static WmWeekView getInstance(Context ctx) {
		if (_instance == null)
			_instance = new WmWeekView(ctx);
		return _instance;
	}
	
	/**
	 * Returns null until getInstance(Context) has created the view.
	 */
	public static WmWeekView getInstance() {
		return _instance;
	}
	
	/**
	 * Only sets a full-size, light-gray frame and hides it. The content is built by init, which
	 * must run before any other method, because nearly every field is created there or in
	 * initData.
	 */
	public WmWeekView(Context context) {
		super(context);
		
	    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    setBackgroundColor(Color.LTGRAY);
	    setVisibility(View.GONE);
	}
	
	/**
	 * Builds the whole screen. It reads the display size and scale, builds the panel header with
	 * its tabs, builds the fixed columns and scrollers, creates 14 day columns and finally calls
	 * initData. The tab handlers made here use the pages that initData creates, so init must reach
	 * its end before any tab can be tapped.
	 */
	public void init() {
		displaySize = WmApplication.getInstance().getDisplaySize();
		scaleX = WmApplication.getInstance().getScaleX();
		scaleY = WmApplication.getInstance().getScaleX();
		scale = WmApplication.getInstance().getScaleX();
		
		// Seven day columns share the display's y size minus 187 design units. For example, with y
		// = 1920 and scaleY = 1.0: (1920 - 187) / 7 = 247.57, cast to 247.
		dayWidth = (int)((displaySize.y - 187 * scaleY) / 7);
		// The panel is four column steps wide. In the same example, 4 * (247 + 3) = 1000 pixels.
		dataWidth =	(int)(4.0F * (dayWidth + 3 * scaleY));
		
		_dataViewLayout = new RelativeLayout(getContext());
		// Ids come from the hash of a string, so RelativeLayout rules such as BELOW, LEFT_OF and
		// ALIGN_BOTTOM can refer to them. The same string always gives the same id, which is how
		// starIcon and titleLine are reused in separate parent layouts.
		_dataViewLayout.setId("dataViewLayout".hashCode());
		RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(dataWidth, LayoutParams.MATCH_PARENT);
		rlp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		_dataViewLayout.setLayoutParams(rlp0);
		_dataViewLayout.setBackgroundColor(Color.parseColor("#F1F1F1"));
		addView(_dataViewLayout);
		// The panel is hidden until a meeting is selected. onSelectMeeting shows it and
		// closeMeeting hides it again.
		_dataViewLayout.setVisibility(View.GONE);
		
		RelativeLayout dataHeader = new RelativeLayout(getContext());
		dataHeader.setId("dataHeader".hashCode());
		dataHeader.setBackgroundColor(WmApplication.HEADER_COLOR);
		dataHeader.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(120 * scaleX)));
		_dataViewLayout.addView(dataHeader);
		
        // Save and delete sit in the same right-hand slot, 80 units wide. onFieldChange hides
        // delete when it shows save, and onSelectMeeting shows delete only while save is hidden.
        _saveView = new RelativeLayout(getContext());           
        RelativeLayout.LayoutParams saveViewRlp = new RelativeLayout.LayoutParams((int)(80 * scaleY), LayoutParams.MATCH_PARENT);
        saveViewRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       	_saveView.setLayoutParams(saveViewRlp);
       	dataHeader.addView(_saveView);
       	_saveView.setVisibility(View.GONE);
       	
       	ImageView saveImg = new ImageView(getContext());
       	saveImg.setImageBitmap(WmUtils.getInstance().getBitmap("check.png"));
       	RelativeLayout.LayoutParams checkImgRlp = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(50 * scale));
       	checkImgRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
       	saveImg.setLayoutParams(checkImgRlp);  
       	_saveView.addView(saveImg);
       	
       	_saveView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			// Saving means closeMeeting(true), which passes the edited meeting and its clone
    			// to WmMeetings.onChangeMeeting before it hides the panel.
    			closeMeeting(true);
    		}
    	});
		
        _deleteView = new RelativeLayout(getContext());           
        RelativeLayout.LayoutParams deleteViewRlp = new RelativeLayout.LayoutParams((int)(80 * scaleY), LayoutParams.MATCH_PARENT);
        deleteViewRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
       	_deleteView.setLayoutParams(deleteViewRlp);
       	dataHeader.addView(_deleteView);
       	_deleteView.setVisibility(View.GONE);
       	
       	ImageView deleteImg = new ImageView(getContext());
       	deleteImg.setImageBitmap(WmUtils.getInstance().getBitmap("ic_delete.png"));
       	RelativeLayout.LayoutParams deleteImgRlp = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(50 * scale));
       	deleteImgRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
       	deleteImg.setLayoutParams(deleteImgRlp);  
       	_deleteView.addView(deleteImg);
       	
       	// A touch listener rather than a click listener: the confirm dialog opens on ACTION_DOWN,
       	// and returning false lets the touch pass on.
       	_deleteView.setOnTouchListener(new View.OnTouchListener() {
       		@Override
    	    public boolean onTouch(View v, MotionEvent event) {
       			if (event.getAction() == MotionEvent.ACTION_DOWN) {
					new AlertDialog.Builder(getContext())
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    		    @Override
		    		    public void onClick(DialogInterface dialog, int which) {
	    		        	// After the meeting is deleted, the panel closes without saving, and
	    		        	// refreshView redraws the whole loaded range so the deleted block
	    		        	// disappears from the grid.
	    		        	WmMeetings.getInstance().deleteMeeting(_currentMeeting);
	    		        	closeMeeting(false);
	    		        	refreshView();
		    		    }})
		    		.setNegativeButton("No", null)
		    		.setTitle("Delete " + _currentMeeting.optString("meeting_name") + " ? ")
		    		.show();
	    		}
       			return false;
   			}
       	});
       	
        _cancelView = new RelativeLayout(getContext());           
       	_cancelView.setLayoutParams(new RelativeLayout.LayoutParams((int)(80 * scaleY), LayoutParams.MATCH_PARENT));
       	dataHeader.addView(_cancelView);
       	_cancelView.setVisibility(View.GONE);
       	
       	ImageView cancelImg = new ImageView(getContext());
       	cancelImg.setImageBitmap(WmUtils.getInstance().getBitmap("white_x.png"));
       	RelativeLayout.LayoutParams xImgRlp = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(50 * scale));
       	xImgRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
       	cancelImg.setLayoutParams(xImgRlp);  
       	_cancelView.addView(cancelImg);
       	       	
       	_cancelView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			_cancelView.setVisibility(View.GONE);
    			_saveView.setVisibility(View.GONE);
    			// A new meeting exists only in WmMeetings and is simply removed. An existing one
    			// is removed and replaced by the clone taken when it was opened, which undoes
    			// every edit made in place since then.
    			if (WmMeetings.isNew(_currentMeeting)) {
					WmMeetings.getInstance().remove(_currentMeeting);
    			}
    			else {
					WmMeetings.getInstance().remove(_currentMeeting);
    				WmMeetings.getInstance().insertMeeting(_currentMeetingClone);
    			}
    			
    			_currentMeeting = null;
    			_currentMeetingView = null;
    			closeMeeting(false);
    			// Redrawing the loaded range replaces the edited block with one built from the
    			// restored data, or with no block at all for a new meeting that was dropped.
    			refreshView();
    		}
    	});
               
        _backView = new RelativeLayout(getContext());           
        RelativeLayout.LayoutParams backViewRlp = new RelativeLayout.LayoutParams((int)(80 * scaleY), LayoutParams.MATCH_PARENT);
       	_backView.setLayoutParams(backViewRlp);
       	dataHeader.addView(_backView);
       	_backView.setVisibility(View.GONE);
       	
       	ImageView backImg = new ImageView(getContext());
       	backImg.setImageBitmap(WmUtils.getInstance().getBitmap("back.png"));
       	RelativeLayout.LayoutParams backImgRlp = new RelativeLayout.LayoutParams((int)(30 * scaleY), (int)(48 * scaleY));
       	backImgRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
       	backImg.setLayoutParams(backImgRlp);  
       	_backView.addView(backImg);
       	
       	// Back on an unchanged meeting saves as well, so any change still waiting is passed to
       	// onChangeMeeting before the panel closes.
       	_backView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			closeMeeting(true);
    		}
    	});
               
		_dataView = new LinearLayout(getContext());
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp1.addRule(RelativeLayout.BELOW, dataHeader.getId());
		_dataView.setLayoutParams(rlp1);
		_dataView.setOrientation(LinearLayout.VERTICAL);
		_dataViewLayout.addView(_dataView);
		
		// Three equal tabs fit between the 80-unit buttons at each end. With dataWidth 1000 and
		// scaleY 1.0: (1000 - 160) / 3 = 280 each.
		int tabWidth = (int)((dataWidth - (160 * scaleY)) / 3);
		TextView info = new TextView(getContext());
		info.setId("infoTab".hashCode());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);
		rlp.leftMargin = (int)(80 * scaleY);
		info.setLayoutParams(rlp);
		info.setGravity(Gravity.CENTER);
		info.setText("INFO");
		info.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 + 2) * scaleY);
		info.setTextColor(Color.WHITE);
		dataHeader.addView(info);
		
		// INFO shows only the details page. Removing both alignment rules puts the underline back
		// at its default left position, where its 80-unit left margin places it under this tab.
		info.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			_detailsScroll.setVisibility(View.VISIBLE);
    			_peopleHeader.setVisibility(View.GONE);
    			_peopleScroll.setVisibility(View.GONE);
    			_notesHeader.setVisibility(View.GONE);
    			_notesScroll.setVisibility(View.GONE);
    			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_underline.getLayoutParams(); 
    			rlp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
    			rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			_underline.setLayoutParams(rlp);
    		}
    	});
		
		TextView people = new TextView(getContext());
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);
		rlp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
		people.setLayoutParams(rlp2);
		people.setGravity(Gravity.CENTER);
		people.setText("PEOPLE");
		people.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 + 2) * scaleY);
		people.setTextColor(Color.WHITE);
		dataHeader.addView(people);

		// PEOPLE shows the people header and list and centres the underline.
		people.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			_detailsScroll.setVisibility(View.GONE);
    			_peopleHeader.setVisibility(View.VISIBLE);
    			_peopleScroll.setVisibility(View.VISIBLE);
    			_notesHeader.setVisibility(View.GONE);
    			_notesScroll.setVisibility(View.GONE);
    			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_underline.getLayoutParams(); 
    			rlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    			_underline.setLayoutParams(rlp);
    			// A conflicts request is made each time the tab opens. onGetMeetingConflicts
    			// applies a result only when the uid it is given matches the open meeting.
    			WmServerMgr.getInstance().methodGetMeetingConflicts(getContext(), _currentMeeting, "WmWeekView");
    		}
    	});
		
		TextView notes = new TextView(getContext());
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(tabWidth, LayoutParams.MATCH_PARENT);
		rlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp3.rightMargin = (int)(80 * scaleY);
		notes.setLayoutParams(rlp3);
		notes.setText("NOTES");
		notes.setAlpha(0.5F);
		notes.setGravity(Gravity.CENTER);
		notes.setTextSize(TypedValue.COMPLEX_UNIT_PX, (40 + 2) * scaleY);
		notes.setTextColor(Color.WHITE);
		dataHeader.addView(notes);
		
		// NOTES shows the notes header and list and moves the underline to the right edge, where
		// its 80-unit right margin sets it under this tab.
		notes.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			_detailsScroll.setVisibility(View.GONE);
    			_peopleHeader.setVisibility(View.GONE);
    			_peopleScroll.setVisibility(View.GONE);
    			_notesHeader.setVisibility(View.VISIBLE);
    			_notesScroll.setVisibility(View.VISIBLE);
    			RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)_underline.getLayoutParams(); 
    			rlp.removeRule(RelativeLayout.CENTER_HORIZONTAL);
    			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    			_underline.setLayoutParams(rlp);
    		}
    	});
		
		// A 10-unit bar aligned to the bottom edge of the INFO tab. Its horizontal place depends
		// only on the rules the tab handlers add or remove, and the 80-unit margins on both sides
		// line it up with each tab.
		_underline = new View(getContext());
		_underline.setBackgroundColor(Color.YELLOW);
		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(tabWidth, (int)(10 * scaleY));
    	rlp4.addRule(RelativeLayout.ALIGN_BOTTOM, info.getId());
    	rlp4.leftMargin = (int)(80 * scaleY);
    	rlp4.rightMargin = (int)(80 * scaleY);
		_underline.setLayoutParams(rlp4);
		dataHeader.addView(_underline);
		
		// Top-left corner cell, 180 wide, showing the current month in short form. Each swipe
		// updates it from the day tag of the column it lands on.
		monthView = new TextView(getContext());
		monthView.setId("monthView".hashCode());
		RelativeLayout.LayoutParams rlpMonth = new RelativeLayout.LayoutParams((int)(180 * scaleY), (int)(80 * scaleX));
		rlpMonth.bottomMargin = (int)(3 * scaleX);
		monthView.setLayoutParams(rlpMonth);
		SimpleDateFormat sdf = new SimpleDateFormat("MMM");
		monthView.setText(sdf.format(Calendar.getInstance().getTime()));
		monthView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
		monthView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
		monthView.setGravity(Gravity.CENTER);
		monthView.setBackgroundColor(Color.WHITE);
		addView(monthView);
		
		// Sits under the month cell; the top margin of 83 is the month cell's height of 80 plus
		// its gap of 3. showMeetings later resizes its height to match the tallest all-day column.
		allDayLabel = new TextView(getContext());
		allDayLabel.setId("allDayLabel".hashCode());
		RelativeLayout.LayoutParams rlpDay = new RelativeLayout.LayoutParams((int)(180 * scaleY), (int)(80 * scaleX));
		rlpDay.topMargin = (int)(83 * scaleX);
		rlpDay.bottomMargin = (int)(3 * scaleX);
		allDayLabel.setLayoutParams(rlpDay);
		allDayLabel.setText("All day");
		allDayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
		allDayLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		allDayLabel.setGravity(Gravity.CENTER_HORIZONTAL);
		allDayLabel.setBackgroundColor(Color.WHITE);
		addView(allDayLabel);
		
		// The left margin of 183 is the hour column's width of 180 plus the column gap of 3, so
		// the header days line up with the grid below.
		headerScroll = new HorizontalScrollView(getContext());
		headerScroll.setId("headerScroll".hashCode());
		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int)(183 * scaleY);
		lp.bottomMargin = (int)(3 * scaleX);
		lp.addRule(LEFT_OF, _dataViewLayout.getId());
		headerScroll.setLayoutParams(lp);	
		addView(headerScroll);
		// Every touch is consumed, so the headers cannot be scrolled by hand. They move only
		// through scrollCalendar, which keeps them lined up with the grid.
		headerScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		allDayScroll = new HorizontalScrollView(getContext());
		allDayScroll.setId("allDayScroll".hashCode());
		RelativeLayout.LayoutParams adlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adlp.leftMargin = (int)(183 * scaleY);
		adlp.addRule(LEFT_OF, _dataViewLayout.getId());
		adlp.addRule(BELOW, headerScroll.getId());
		allDayScroll.setLayoutParams(adlp);
		addView(allDayScroll);
		// Same as the header row: the all-day strip moves only when scrollCalendar animates it
		// together with the grid.
		allDayScroll.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		headerLayout = new LinearLayout(getContext());
		headerScroll.addView(headerLayout);
		allDayLayout = new LinearLayout(getContext());
		allDayScroll.addView(allDayLayout);
		
		// One vertical scroller holds both the hour labels and the day columns, so the hours stay
		// level with the grid lines when scrolling up and down.
		_weekScroll = new ScrollView(getContext());
		RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rlp6.addRule(RelativeLayout.BELOW, allDayScroll.getId());
		rlp6.addRule(RelativeLayout.LEFT_OF, _dataViewLayout.getId());
		rlp6.topMargin = (int)(5 * scaleX);
		_weekScroll.setLayoutParams(rlp6);
		addView(_weekScroll);
		
	 	RelativeLayout weekView = new RelativeLayout(getContext());
	    weekView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    _weekScroll.addView(weekView);
	    
	    LinearLayout hoursLayout = new LinearLayout(getContext());
	    hoursLayout.setId("hoursLayout".hashCode());
		hoursLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams rlHoursLayout = new RelativeLayout.LayoutParams((int)(180 * scaleY), LayoutParams.WRAP_CONTENT);
		hoursLayout.setLayoutParams(rlHoursLayout);
		weekView.addView(hoursLayout);
	    
	    // Horizontal scroller for the day columns, placed 183 units from the left so it starts
	    // beside the hour labels.
	    calendarScroll = new HorizontalScrollView(getContext()); 
	    // Turns free scrolling into whole jumps. The listener consumes every event; once the
	    // finger has moved more than 100*scaleY pixels from where it went down, it fires one
	    // animated jump and then locks until the next ACTION_DOWN.
	    calendarScroll.setOnTouchListener(new OnTouchListener() {
	    	boolean lock = false;
	    	float start = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					start = event.getRawX();
					lock = false;
				}
				
				if (!lock) {
					int dx = 0;
					// A finger moving left (start greater than the current x) moves forward in
					// time. In the running example one week is 7 * (247 + 3) = 1750 pixels.
					if (start - event.getRawX() > 100 * scaleY) {
						dx = (int)(7 * (dayWidth + 3 * scaleY));
					}
					else if (event.getRawX() - start > 100 * scaleY) {
						dx = (int)(-7 * (dayWidth + 3 * scaleY));
					}
					else
						return true;
					
					lock = true;
	    			int animationTime = 800;
					if (_currentMeeting != null) {
						// With the panel open the grid is narrower, so the jump is three sevenths
						// of a week (1750 * 3 / 7 = 750) and runs in 400 ms instead of 800.
						dx = dx * 3 / 7;
		    			animationTime = 400;
					}
					
	    			int scrollTo = calendarScroll.getScrollX() + dx;
	    	
	    			// Appends seven columns when the target plus one more jump would go past the
	    			// grid's laid-out width. With 14 columns of 250 pixels (width 3500): from 0
	    			// the target is 1750, and 1750 + 1750 is not more than 3500, so nothing is
	    			// added; from 1750 the target is 3500, which triggers addWeekAfter.
	    			if (scrollTo + dx > _calendarLayout.getWidth()) {
        				showProgressBar();
	    				addWeekAfter();
	    			}
	    			else if (scrollTo < 0) {
        				showProgressBar();
	    				addWeekBefore();
	    				// Prepending seven columns pushes the existing content one week to the
	    				// right, so the target is recomputed against the new columns: 1750 +
	    				// (-1750) = 0 shows the added week, and with the panel open 1750 - 750 =
	    				// 1000.
	    				scrollTo = (int)(7 * (dayWidth + 3 * scaleY) + dx);
	    			}
	    			
	    			String monthes[] = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	    			
	    			// Column index at the new left edge. For example, 3500 / 250 = 14.
	    			_calendarDay = (int)(scrollTo / (dayWidth + 3 * scaleY));	    			
	    			View dayLayout = _calendarLayout.getChildAt(_calendarDay);
	    			// The null check covers an index with no column. Otherwise characters 4 and 5
	    			// of its yyyyMMdd tag give the month number, 1 to 12, used as index month - 1
	    			// into the table above.
	    			if (dayLayout != null) {
		    			String dayTag = (String)dayLayout.getTag();
		    			int month = Integer.valueOf(dayTag.substring(4, 6));
		    			monthView.setText(monthes[month - 1]);
	    			}
	    			
	    			scrollCalendar(scrollTo, animationTime); 
				}
				
				return true;
			}
		});		
	    RelativeLayout.LayoutParams rlCalendarScroll = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    rlCalendarScroll.topMargin = (int)(5 * scaleX); 
	    rlCalendarScroll.leftMargin = (int)(183 * scaleY);
	    calendarScroll.setLayoutParams(rlCalendarScroll);
	    weekView.addView(calendarScroll);
	       
	    _calendarLayout = new LinearLayout(getContext());	    
	    _calendarLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    calendarScroll.addView(_calendarLayout);

    	// Twenty-four 120-unit labels on a 12-hour clock: h % 12 turns 0 and 12 into 0, which is
    	// shown as 12, so 0 gives "12 AM", 12 gives "12 PM" and 13 gives "1 PM".
    	for (int h = 0; h < 24; h++) {
    		TextView hourView = new TextView(getContext());
    		hourView.setLayoutParams(new RelativeLayout.LayoutParams((int)(180 * scaleY), (int)(120 * scaleX)));
    		int hour = h % 12; 
    		if (hour == 0) hour = 12;
    		hourView.setText(String.format("%d %s", hour, h < 12 ? "AM" : "PM"));
    		hourView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
    		hourView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    		hourView.setGravity(Gravity.CENTER_HORIZONTAL);
    		hourView.setBackgroundColor(Color.WHITE);
    		hoursLayout.addView(hourView);
    	}
	    
		Calendar cal = Calendar.getInstance();
		int dOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int firstDayOfWeek = cal.getFirstDayOfWeek();
		// Days since the locale's first weekday. Wednesday is 4 in Calendar; with Sunday (1)
		// first, (4 + 7 - 1) % 7 = 3; with Monday (2) first, (4 + 7 - 2) % 7 = 2. Adding 7 keeps
		// the value from going negative.
		int daysSinceWeekStart = (dOfWeek + 7 - firstDayOfWeek) % 7;
		// Start of the first column: today's day timestamp, as returned by WmUtils.getDayTs, minus
		// that many whole days.
		long start = WmUtils.getDayTs(cal.getTimeInMillis() / 1000) - daysSinceWeekStart * 24 * 3600;
		long today = WmUtils.getDayTs(cal.getTimeInMillis() / 1000);
	    // Fourteen columns: the current week and the next one.
	    for (int d = 0; d < 14; d++) {	    	
	    	long ts = start + d * 24 * 3600;
	    	
	    	// Adding whole days of 86400 seconds drifts by an hour across a daylight-saving
	    	// change. daySavingAdj moves the time back to midnight so the tag, the header text and
	    	// the comparison with today below stay on the right day.
	    	ts = daySavingAdj(ts);
	    	
	    	cal.setTimeInMillis(ts * 1000);
			TextView dayHeader = new TextView(getContext());
			LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
    		lpDay.leftMargin = (int)(3 * scaleY);
			dayHeader.setLayoutParams(lpDay);
    		dayHeader.setText(new SimpleDateFormat("EEE d").format(cal.getTime()));
    		dayHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
    		dayHeader.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    		dayHeader.setGravity(Gravity.CENTER);
    		headerLayout.addView(dayHeader);
    		
    		RelativeLayout dayLayout = new RelativeLayout(getContext());
       		// Column height is 24 hours of 120 units, 2880 in all, the same as the hour labels
       		// beside it.
       		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dayWidth, (int)(120 * 24 *scaleX));
    		lp2.leftMargin = (int)(3 * scaleY);
       		dayLayout.setLayoutParams(lp2);
       		_calendarLayout.addView(dayLayout);
    		// The same yyyyMMdd tag goes on the grid column and on its all-day container. Each
    		// sits in a different parent, so findViewWithTag on _calendarLayout or allDayLayout
    		// finds the right one.
    		String dayTag = getDayTag(cal.getTimeInMillis() / 1000);
       		dayLayout.setTag(dayTag);
       		
       		LinearLayout dayMeetings = new LinearLayout(getContext());
       		dayMeetings.setTag(dayTag); 
       		dayMeetings.setOrientation(LinearLayout.VERTICAL);
       		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		lp4.leftMargin = (int)(3 * scaleY);
    		dayMeetings.setLayoutParams(lp4);
    		allDayLayout.addView(dayMeetings);

    		// The last child of every all-day column is this placeholder. Meetings are inserted in
    		// front of it at index 0, and showMeetings resizes it so all columns reach the same
    		// height.
    		View placeHolder = new View(getContext());
    		placeHolder.setTag("placeholder");
    		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
    		placeHolder.setLayoutParams(lp6);
    		placeHolder.setBackgroundColor(Color.WHITE);				    		
    		dayMeetings.addView(placeHolder);
    					    		
    		LinearLayout dayGrid = new LinearLayout(getContext());
       		dayGrid.setOrientation(LinearLayout.VERTICAL);
    		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		dayGrid.setLayoutParams(rl);
       		dayLayout.addView(dayGrid);
       		
    		// The first line is 138 units down and each later one is 120 below the last (118 of
    		// margin plus 2 of line). Line k therefore ends at 120(k+1) + 20, the exact top that
    		// showMeetings gives a meeting starting at hour k+1, so each block starts right under
    		// its hour line.
    		for (int h = 0; h < 24; h++) {	    			
	    		View lineView = new View(getContext());
	    		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(2 * scaleX));
	    		lp3.topMargin = h == 0 ? (int)(138 * scaleX) : (int)(118 * scaleX);
	    		lineView.setLayoutParams(lp3);
	    		lineView.setBackgroundColor(Color.LTGRAY);				    		
	    		dayGrid.addView(lineView);
    		}
    		
    		// Only the column whose adjusted timestamp equals today's value gets the light gray
    		// fill, on its header, its all-day placeholder and its grid.
    		if (cal.getTimeInMillis() / 1000 == today) {
	    		dayHeader.setBackgroundColor(Color.parseColor("#F1F1F1"));
	    		placeHolder.setBackgroundColor(Color.parseColor("#F1F1F1"));
	    		dayLayout.setBackgroundColor(Color.parseColor("#F1F1F1"));
    		}
			else {
	    		dayHeader.setBackgroundColor(Color.WHITE);
			    placeHolder.setBackgroundColor(Color.WHITE);					    		
			    dayLayout.setBackgroundColor(Color.WHITE);
			}
	    }
	    
	    initData();
	}
	
	/**
	 * Stores the response's data array on WmMeetings first, then rebuilds the list on the UI
	 * thread. The list is always cleared, including the refresh spinner, but it is filled again
	 * only when request_id equals the open meeting's uid, so a reply that arrives after another
	 * meeting was opened leaves the list empty.
	 */
	public void showNotes(final JSONObject response) {
		WmMeetings.getInstance()._notes = response.optJSONArray("data");

		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				_notesView.removeAllViews();

				if (_currentMeeting != null && _currentMeeting.optString("meeting_uid").equals(response.optString("request_id"))) {						
					// Each data element holds its own notes array; every note is drawn by showNote
					// in order, and showNote places it by whether its note_id is empty.
					for (int j = 0; j < WmMeetings.getInstance()._notes.length(); j++) {
						JSONObject noteList = WmMeetings.getInstance()._notes.optJSONObject(j);
						JSONArray notes = noteList.optJSONArray("notes");
										
						for (int k = 0; k < notes.length(); k++) {
							JSONObject note = notes.optJSONObject(k);
							showNote(note);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Does nothing for a meeting without a meeting_uid. Otherwise it shows a spinner, clears the
	 * cached notes and asks for the notes in a window 15 days (1,296,000 seconds) either side of
	 * the meeting's start.
	 */
	public void refreshNotes() {
		if (!_currentMeeting.optString("meeting_uid").isEmpty()) {
			refreshNotesProgress = new ProgressBar(getContext());
	       	LinearLayout.LayoutParams progressRlp = new LinearLayout.LayoutParams((int)(120 * scale), (int)(120 * scale));
	       	progressRlp.gravity = Gravity.CENTER_HORIZONTAL;
	       	progressRlp.topMargin = (int)(100 * scaleX);
			refreshNotesProgress.setLayoutParams(progressRlp);
			_notesView.addView(refreshNotesProgress);
			
			WmMeetings.getInstance()._notes = null;
			
			Long start = _currentMeeting.optLong("timestamp_start") - 15 * 24 * 60 * 60;
			Long end = _currentMeeting.optLong("timestamp_start") + 15 * 24 * 60 *60;
			
			WmServerMgr.getInstance().methodGetNotes(_currentMeeting, start, end, getContext());
		}
	}
	
	/**
	 * Animates the scrollX of the header, all-day and grid scrollers to the same target over the
	 * same time, which keeps day headers, all-day meetings and columns lined up. Because the
	 * headers refuse touches, this is the only thing that moves them.
	 */
	private void scrollCalendar(int scrollTo, int time) {
		ObjectAnimator headerAnim = ObjectAnimator.ofInt(headerScroll, "scrollX", scrollTo);
		ObjectAnimator allDayAnim = ObjectAnimator.ofInt(allDayScroll, "scrollX", scrollTo);
		ObjectAnimator calendarAnim = ObjectAnimator.ofInt(calendarScroll, "scrollX", scrollTo);

		ArrayList<ObjectAnimator> arrayList = new ArrayList<ObjectAnimator>();
		arrayList.add(headerAnim);
		arrayList.add(allDayAnim);
		arrayList.add(calendarAnim);
		
		ObjectAnimator[] objectAnimatorsArray = arrayList.toArray(new ObjectAnimator[arrayList.size()]);
		
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(objectAnimatorsArray);
		animatorSet.setDuration(time); 
		animatorSet.start();
	}

	/**
	 * Builds the INFO page as a vertical list: title with its editor, date and time row, location,
	 * availability spinner, calendar name or chooser, and colour picker, with thin gray rules
	 * between the rows.
	 */
	public void initInfo() {
		_detailsScroll = new ScrollView(getContext());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	_detailsScroll.setLayoutParams(rlp);
		_dataView.addView(_detailsScroll);
		
		_detailsView = new LinearLayout(getContext());
		_detailsView.setOrientation(LinearLayout.VERTICAL);
		_detailsView.setBackgroundColor(Color.parseColor("#F1F1F1"));
		_detailsScroll.addView(_detailsView);
		
	    _titleLayout = new RelativeLayout(getContext());
		LinearLayout.LayoutParams rlp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp1.topMargin = (int)(20 * scaleX);
		rlp1.leftMargin = (int)(30 * scaleY);
	    _titleLayout.setLayoutParams(rlp1);
	    _detailsView.addView(_titleLayout);
		
		ImageView starIcon = new ImageView(getContext());
		starIcon.setId("starIcon".hashCode());
		starIcon.setImageBitmap(WmUtils.getInstance().getBitmap("new_meeting.png"));
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int)(55 * scaleY), (int)(55 * scaleY));
		rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp2.rightMargin = (int)(40 * scaleY);
		starIcon.setLayoutParams(rlp2);
		_titleLayout.addView(starIcon);

		_title = new TextView(getContext());
		_title.setHint("Subject");
		_title.setTextColor(Color.parseColor("#222222"));
		_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scaleY);
		_title.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_title.setGravity(Gravity.LEFT);
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp3.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
		rlp3.topMargin = rlp3.bottomMargin = (int)(20 * scaleY);
		rlp3.rightMargin = (int)(20 * scaleY);
    	_title.setLayoutParams(rlp3);
    	_titleLayout.addView(_title);

		// The editor overlays the same place as _title; only one of the two is visible at a time.
		_etitle = new EditText(getContext());
		_etitle.setHint("Subject");
		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp4.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
		rlp4.rightMargin = (int)(45 * scaleX);
		_etitle.setLayoutParams(rlp4);
		_etitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scaleY);
		_etitle.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		_etitle.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_etitle.setGravity(Gravity.LEFT);
		_titleLayout.addView(_etitle);
		_etitle.setVisibility(View.GONE);

		// The X beside the title editor drops the edit and keeps the old title.
		_cancelEdit = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams ceLayout = new RelativeLayout.LayoutParams((int)(100 * scaleY), (int)(60 * scaleY));
		ceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		_cancelEdit.setLayoutParams(ceLayout);
		_titleLayout.addView(_cancelEdit);
		_cancelEdit.setVisibility(View.GONE);
		ImageView cancelIcon = new ImageView(getContext());
		cancelIcon.setImageBitmap(WmUtils.getInstance().getBitmap("black_x.png"));
		RelativeLayout.LayoutParams ciLayout = new RelativeLayout.LayoutParams((int)(40 * scaleY), (int)(40 * scaleY));
		ciLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		cancelIcon.setLayoutParams(ciLayout);
		_cancelEdit.addView(cancelIcon);
		_cancelEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_cancelled = true;
				WmUtils.hideKeyboard(_etitle, getContext());
				_etitle.setVisibility(View.GONE);
				_cancelEdit.setVisibility(View.GONE);
				_title.setVisibility(View.VISIBLE);
			}
		});
		// Only the organizer can rename. A touch closes any location edit, swaps the title text
		// for the editor, preloads it with the current title and shows the keyboard. Returning
		// false lets the touch go on as usual.
		_title.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    	    public boolean onTouch(View v, MotionEvent event) {
    			if (WmMeetings.isOrganizer(_currentMeeting)) {  
    				_location.setVisibility(View.VISIBLE);
    				_elocation.setVisibility(View.GONE);
    		        _title.setVisibility(View.GONE);  
    		        _etitle.setText(_title.getText());
    		        _etitle.setVisibility(View.VISIBLE);
    		        _cancelEdit.setVisibility(View.VISIBLE);
    		        WmUtils.showKeyboard(_etitle, getContext());
    			}
    			return false;
			}
		});
		
		// Gaining focus clears the cancel flag. Losing focus saves the text unless the X set the
		// flag first.
		_etitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		@Override
    	    public void onFocusChange(View v, boolean hasFocus) {
    			if (hasFocus) {
    				_cancelled = false;
    			}
    			else if (!_cancelled) {
    				WmUtils.hideKeyboard(v, getContext());
    		        _etitle.setVisibility(View.GONE);
    		        _cancelEdit.setVisibility(View.GONE);
    		        _title.setVisibility(View.VISIBLE);
    		        
    		        // Blank or whitespace-only input keeps the old title. Otherwise the trimmed
    		        // text goes to the three panel headers, to meeting_name and to the grid
    		        // block's meetingName label. An exception from a missing block is ignored
    		        // after meeting_name has already been written.
    		        String val = _etitle.getText().toString().trim();
    		        if (val.length() > 0) {
    		        	_title.setText(val);
    		        	_peopleTitle.setText(val);
    		        	_notesTitle.setText(val);
	    		        try {
	    		        	_currentMeeting.put("meeting_name", _title.getText());
	    		        	TextView meetingName = (TextView)_currentMeetingView.findViewWithTag("meetingName");
	    		        	meetingName.setText(_title.getText());
	    		        }
	    		        catch(Exception e) {		        	
	    		        }
    		        	onFieldChange();
    		        }
    			}
			}
		});
		
		// The Done key saves the same way as losing focus, but it does not check _cancelled.
		// Returning false lets the editor carry on with its own handling of the action.
		_etitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				WmUtils.hideKeyboard(v, getContext());
		        _etitle.setVisibility(View.GONE);
		        _cancelEdit.setVisibility(View.GONE);
		        _title.setVisibility(View.VISIBLE);
		        
		        String val = _etitle.getText().toString().trim();
		        if (val.length() > 0) {
		        	_title.setText(val);
		        	_peopleTitle.setText(val);
		        	_notesTitle.setText(val);
    		        try {
    		        	_currentMeeting.put("meeting_name", _title.getText());
    		        	TextView meetingName = (TextView)_currentMeetingView.findViewWithTag("meetingName");
    		        	meetingName.setText(_title.getText());
    		        }
    		        catch(Exception e) {		        	
    		        }
		        	onFieldChange();
		        }
		        return false;
			}
		});

		View titleLine = new View(getContext());
    	LinearLayout.LayoutParams rl2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rl2.topMargin = (int)(20 * scaleY);
    	rl2.bottomMargin = (int)(20 * scaleY);
    	rl2.leftMargin = (int)(130 * scaleX);
    	rl2.rightMargin = (int)(50 * scaleX);
		titleLine.setLayoutParams(rl2);
		titleLine.setBackgroundColor(Color.LTGRAY);
		_detailsView.addView(titleLine);
		
		_timeLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams rlp5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp5.leftMargin = (int)(25 * scaleY);
		rlp5.rightMargin = (int)(20 * scaleY);
		_timeLayout.setLayoutParams(rlp5);
		_detailsView.addView(_timeLayout);
		
		View timeLine = new View(getContext());
    	LinearLayout.LayoutParams rl3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rl3.topMargin = (int)(40 * scaleY);
    	rl3.bottomMargin =(int)(20 * scaleY);
    	rl3.leftMargin = (int)(155 * scaleX);
    	rl3.rightMargin = (int)(50 * scaleX);
		timeLine.setLayoutParams(rl3);
		timeLine.setBackgroundColor(Color.LTGRAY);
		_detailsView.addView(timeLine);
		
		// Design sizes shared by the time row: the checkbox height and the text size, each scaled
		// below.
		int textHeight = 50, textSize = 38;
    	
		_timeIcon = new ImageView(getContext());
		_timeIcon.setImageBitmap(WmUtils.getInstance().getBitmap("event.png"));
		LinearLayout.LayoutParams lllp0 = new LinearLayout.LayoutParams((int)(55 * scale), (int)(55 * scale));
		lllp0.rightMargin = (int)(40 * scaleY);
		lllp0.gravity = Gravity.CENTER_VERTICAL;
		_timeIcon.setLayoutParams(lllp0);
		_timeLayout.addView(_timeIcon);

		_startDate = new TextView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_startDate.setLayoutParams(lp);
		_startDate.setTextColor(Color.parseColor("#222222"));
		_startDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_startDate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_timeLayout.addView(_startDate);
		_startDate.setText("startDate");
		
		_startTime = new TextView(getContext());
		_startTime.setTag(600);
		LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams((int)(200 * scaleX), LayoutParams.WRAP_CONTENT);
		lllp2.leftMargin = (int)(20 * scaleX);
		_startTime.setLayoutParams(lllp2);
		_startTime.setTextColor(Color.parseColor("#222222"));
		_startTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_startTime.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_timeLayout.addView(_startTime);
		_startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Only the organizer may change the start, and only for a meeting that
				// isFutureMeeting accepts. The picker opens on the meeting's current local hour
				// and minute in 24-hour mode.
				if (WmMeetings.isOrganizer(_currentMeeting) && WmMeetings.isFutureMeeting(_currentMeeting)) {
		 			Calendar cal = Calendar.getInstance();
		 			cal.setTimeInMillis(_currentMeeting.optLong("timestamp_start") * 1000); 			
		        	new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnTimeSetListener() {
		        	    @Override
		        	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        	    	try {
		        	    		// The new start keeps the day and replaces the time of day: for
		        	    		// 14:30, the day's timestamp + 14*3600 + 30*60 = day + 52200. The
		        	    		// end is then recomputed from duration_minutes, so a 60-minute
		        	    		// meeting ends 3600 seconds later.
		        	    		long day = WmUtils.getDayTs(_currentMeeting.optLong("timestamp_start"));
		        	    		_currentMeeting.put("timestamp_start", day + hourOfDay * 3600 + minute * 60);
		        	    		_currentMeeting.put("timestamp_end", _currentMeeting.optLong("timestamp_start") + _currentMeeting.optInt("duration_minutes") * 60);
		        	    		showMeetingTime();
						 		// The edited object is removed from WmMeetings and inserted again,
						 		// then the grid is redrawn so the block moves to its new hour, and
						 		// onFieldChange marks the meeting as changed.
						 		WmMeetings.getInstance().remove(_currentMeeting);
						 		WmMeetings.getInstance().insertMeeting(_currentMeeting);
		        				_todo = "changeMeetingHour";
		        				
		        				refreshView();
		        				onFieldChange();
		        	    	}
		        	    	catch (Exception e) {
		        	    	}
		        	    }
		        	    
		        	}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
				}
			}
		});
		
		_duration = new TextView(getContext());
		_duration.setTag(60);
		LinearLayout.LayoutParams lllp3 = new LinearLayout.LayoutParams((int)(130 * scaleY), LayoutParams.WRAP_CONTENT);
		lllp3.leftMargin = (int)(20 * scaleY);
		_duration.setLayoutParams(lllp3);
		_duration.setTextColor(Color.parseColor("#222222"));
		_duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_duration.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_timeLayout.addView(_duration);

		// Checked and enabled by showMeetingTime (enabled only for the organizer). There is no
		// change listener here, so ticking it does not change the meeting.
		_allDay = new CheckBox(getContext());
		_allDay.setChecked(false);
		_allDay.setHint("day");
		_allDay.setTextColor(Color.parseColor("#222222"));
		_allDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize - 3) * scaleY);
		_allDay.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		LinearLayout.LayoutParams lllp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(textHeight * scaleX));
		lllp4.leftMargin = (int)(20 * scaleY);
		lllp4.rightMargin = (int)(5 * scaleY);
		_allDay.setLayoutParams(lllp4);
		_timeLayout.addView(_allDay);
		
		_locationLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lllp5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lllp5.leftMargin = (int)(30 * scaleY);
		lllp5.rightMargin = (int)(50 * scaleY);
		_locationLayout.setLayoutParams(lllp5);
		_detailsView.addView(_locationLayout);

		View locationLine = new View(getContext());
    	LinearLayout.LayoutParams rl4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rl4.topMargin = (int)(40 * scaleY);
    	rl4.bottomMargin =(int)(20 * scaleY);
    	rl4.leftMargin = (int)(130 * scaleX);
    	rl4.rightMargin = (int)(50 * scaleX);
		locationLine.setLayoutParams(rl4);
		locationLine.setBackgroundColor(Color.LTGRAY);
		_detailsView.addView(locationLine);
		
		ImageView locationIcon = new ImageView(getContext());
		locationIcon.setImageBitmap(WmUtils.getInstance().getBitmap("location.png"));
		LinearLayout.LayoutParams lllp6 = new LinearLayout.LayoutParams((int)(55 * scaleY), (int)(77 * scaleY));
		lllp6.rightMargin = (int)(40 * scaleX);
		lllp6.gravity = Gravity.CENTER_VERTICAL;
		locationIcon.setLayoutParams(lllp6);
		_locationLayout.addView(locationIcon);
				
		_location = new TextView(getContext());
		_location.setHint("Location");
		_location.setHintTextColor(Color.parseColor("#222222"));
		_location.setTextColor(Color.parseColor("#222222"));
		_location.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scaleY);
		_location.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_location.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams lllp7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lllp7.gravity = Gravity.CENTER_VERTICAL;
    	_location.setLayoutParams(lllp7);
    	_locationLayout.addView(_location);
    	// Acts on ACTION_DOWN only while the text is visible, and only for the organizer. It also
    	// makes sure the title shows as text rather than the editor, and it returns false so the
    	// touch carries on.
    	_location.setOnTouchListener(new View.OnTouchListener() {
    		@Override
    	    public boolean onTouch(View v, MotionEvent event) {
    			if (event.getAction() == MotionEvent.ACTION_DOWN && _location.getVisibility() == View.VISIBLE
    					&& WmMeetings.isOrganizer(_currentMeeting)) {
        	        _etitle.setVisibility(View.GONE);
    				_elocation.setVisibility(View.VISIBLE);
    				_elocation.setText(_location.getText());
        	        _location.setVisibility(View.GONE);
    		        _title.setVisibility(View.VISIBLE);
    		        WmUtils.showKeyboard(_elocation, getContext());
	    		}
    			return false;
			}
    	});
    	
    	_elocation = new AutoCompleteTextView(getContext());
    	_elocation.setHint("Location");
		LinearLayout.LayoutParams lllp8 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lllp8.gravity = Gravity.CENTER_VERTICAL;
    	_elocation.setLayoutParams(lllp8);
    	_elocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scale);
    	_elocation.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_FLAG_CAP_SENTENCES);
		_elocation.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	_locationLayout.addView(_elocation);
    	_elocation.setVisibility(View.GONE);

		// Unlike the title, an empty location is accepted and saved. The text goes to
		// meeting_location and to the block's meetingLocation view if there is one; any exception
		// from a missing view is ignored.
		_elocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				WmUtils.hideKeyboard(v, getContext());
				String value = _elocation.getText().toString().trim();
				_location.setText(value);
		        try {
		        	_currentMeeting.put("meeting_location", _location.getText());
		        	TextView location = (TextView)_currentMeetingView.findViewWithTag("meetingLocation");
		        	location.setText(_location.getText());			        	
		        }
		        catch(Exception e) {		        	
		        }
		        _location.setVisibility(View.VISIBLE);
		        _elocation.setVisibility(View.GONE);
		        onFieldChange();
				return false;
			}
		});
    				
		LinearLayout availabilityLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = (int)(30 * scaleY);
		availabilityLayout.setLayoutParams(lp1);
		_detailsView.addView(availabilityLayout);
		
		ImageView avIcon = new ImageView(getContext());
		avIcon.setImageBitmap(WmUtils.getInstance().getBitmap("availability.png"));
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams((int)(58 * scale), (int)(65 * scale));
		lp2.rightMargin = (int)(37 * scale);
		lp2.gravity = Gravity.CENTER_VERTICAL;
		avIcon.setLayoutParams(lp2);
		availabilityLayout.addView(avIcon);

		TextView avLabel = new TextView(getContext());
		avLabel.setText("Availability: ");
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.gravity = Gravity.CENTER_VERTICAL;
		lp3.rightMargin = (int)(50 * scale);
		avLabel.setLayoutParams(lp3);
		avLabel.setTextColor(Color.parseColor("#222222"));
		avLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scale);
		avLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		availabilityLayout.addView(avLabel);
		
		// The chosen string itself, not its index, is written to the meeting's availability field.
		_availableOptions = new String[] { "Busy", "Available", "Flexible" };
		ArrayAdapter<String> availableAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, _availableOptions);
		
		_availableSpinner = new Spinner(getContext());
		_availableSpinner.setAdapter(availableAdapter);
		
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_availableSpinner.setLayoutParams(lp4);
		availabilityLayout.addView(_availableSpinner);
		_availableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	try {
		    		// The value is written even on the first callback; _resetSpinner only decides
		    		// whether that callback counts as an edit.
		    		_currentMeeting.put("availability", _availableOptions[position]);
		    		if (_resetSpinner)
		    			onFieldChange();
		    		else
		    			_resetSpinner = true;
		    	}
		    	catch(Exception e) {
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) { }
		});

		View avLine = new View(getContext());
    	LinearLayout.LayoutParams rlp6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scale));
    	rlp6.topMargin = (int)(40 * scale);
    	rlp6.bottomMargin =(int)(20 * scale);
    	rlp6.leftMargin = (int)(125 * scaleY);
    	rlp6.rightMargin = (int)(50 * scale);
		avLine.setLayoutParams(rlp6);
		avLine.setBackgroundColor(Color.LTGRAY);
		_detailsView.addView(avLine);
				
		LinearLayout calendarLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp6.leftMargin = (int)(30 * scaleY);
		calendarLayout.setLayoutParams(lp6);
		_detailsView.addView(calendarLayout);
		
		ImageView calendarIcon = new ImageView(getContext());
		calendarIcon.setImageBitmap(WmUtils.getInstance().getBitmap("calendar.png"));
		LinearLayout.LayoutParams lllp9 = new LinearLayout.LayoutParams((int)(55 * scale), (int)(55 * scale));
		lllp9.rightMargin = (int)(40 * scale);
		calendarIcon.setLayoutParams(lllp9);
		calendarLayout.addView(calendarIcon);
				
		_calendarName = new TextView(getContext());
		LinearLayout.LayoutParams lllp10 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lllp10.gravity = Gravity.CENTER_VERTICAL;
    	_calendarName.setLayoutParams(lllp10);
		_calendarName.setTextColor(Color.parseColor("#222222"));
		_calendarName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scale);
		_calendarName.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_calendarName.setGravity(Gravity.LEFT);
    	calendarLayout.addView(_calendarName);
		_calendarName.setText("calendarName");
		
		_calendarSpinner = new Spinner(getContext());
		LinearLayout.LayoutParams lllp11 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lllp11.gravity = Gravity.CENTER_VERTICAL;
		_calendarSpinner.setLayoutParams(lllp11);
		calendarLayout.addView(_calendarSpinner);
		_calendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	// The spinner position is used as an index into WmCalendarMgr._myCalendars, so the
		    	// adapter set below must list the calendars in that same order.
		    	JSONObject calObj = WmCalendarMgr._myCalendars.optJSONObject(position);
		    	try {
			    	_currentMeeting.put("calendar_id", calObj.optString("uid"));
			    	_currentMeeting.put("calendar_name", calObj.optString("name"));
			    	
			    	// Choosing a calendar also makes its account the organizer, with the account
			    	// string as both name and email, type required and status accept.
			    	JSONObject organizer = new JSONObject();
			    	organizer.put("name", calObj.optString("account"));
			    	organizer.put("email", calObj.optString("account"));
			    	organizer.put("type", "required");
			    	organizer.put("status", "accept");
					_currentMeeting.put("organizer", organizer);
		    	}
		    	catch (Exception e) {
		    	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) { }
		});
		// The listener is in place before the adapter is set, so the selection made while the
		// adapter is attached already writes calendar and organizer into the meeting.
		_calendarSpinner.setAdapter(WmCalendarMgr._calendarsAdapter);
		
		View calLine = new View(getContext());
    	LinearLayout.LayoutParams rlp7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scale));
    	rlp7.topMargin = (int)(40 * scale);
    	rlp7.bottomMargin =(int)(20 * scale);
    	rlp7.leftMargin = (int)(155 * scale);
    	rlp7.rightMargin = (int)(50 * scale);
		calLine.setLayoutParams(rlp7);
		calLine.setBackgroundColor(Color.LTGRAY);
		_detailsView.addView(calLine);
		
		LinearLayout colorLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams lp8 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp8.topMargin = (int)(10 * scaleX);
		lp8.bottomMargin = (int)(40 * scaleX);
		lp8.leftMargin = (int)(30 * scaleY);
		colorLayout.setLayoutParams(lp8);
		_detailsView.addView(colorLayout);
		
		ImageView colorIcon = new ImageView(getContext());
		colorIcon.setImageBitmap(WmUtils.getInstance().getBitmap("color.png"));
		LinearLayout.LayoutParams colorIconLlp = new LinearLayout.LayoutParams((int)(55 * scale), (int)(55 * scale));
		colorIconLlp.rightMargin = (int)(40 * scale);
		colorIcon.setLayoutParams(colorIconLlp);
		colorLayout.addView(colorIcon);
		
		// One OvalShape is shared by the current-colour dot and every swatch; each has its own
		// ShapeDrawable, so its paint colour is its own.
		OvalShape circle = new OvalShape();
		_color = new View(getContext());
		_colorDrawable = new ShapeDrawable(circle);
		_color.setBackground(_colorDrawable);
        LinearLayout.LayoutParams colorLlp = new LinearLayout.LayoutParams((int)(60 * scale), (int)(60 * scale));
        colorLlp.gravity = Gravity.CENTER_VERTICAL;
        _color.setLayoutParams(colorLlp);
		colorLayout.addView(_color);
		
		final LinearLayout colorPicker = new LinearLayout(getContext());
		LinearLayout.LayoutParams llcp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llcp.leftMargin =  (int)(50 * scale);
		llcp.gravity = Gravity.CENTER_VERTICAL;
		colorPicker.setLayoutParams(llcp);
		
		LinearLayout.LayoutParams swatchLlp = new LinearLayout.LayoutParams((int)(60 * scale), (int)(60 * scale));
		swatchLlp.leftMargin = swatchLlp.rightMargin = (int)(20 * scaleX);
		for (int c = 0; c < WmApplication.colors.length; c++) {
			View color = new View(getContext());
			final ShapeDrawable drawable = new ShapeDrawable(circle);
			drawable.getPaint().setColor(WmApplication.colors[c]);
			color.setBackground(drawable);
			color.setLayoutParams(swatchLlp);
			colorPicker.addView(color);
			
			color.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						int c = drawable.getPaint().getColor();
				        // Only the low 24 bits go into the hex string, so the alpha is dropped:
				        // 0xFF3366CC becomes "#3366CC".
				        String hexColor = String.format("#%06X", (0xFFFFFF & c));

				        _currentMeeting.put("color", hexColor);

				    	_colorDrawable.getPaint().setColor(c);
				    	_color.invalidate();
				    	
				    	// The grid block is recoloured straight away, and onSelectMeeting later
				    	// reads this background back as the panel's current colour.
				    	_currentMeetingView.setBackgroundColor(c);
				    	colorPicker.setVisibility(View.GONE);
						onFieldChange();
					}
					catch (Exception e) {
					}
				}
			});
		}						
		
		colorLayout.addView(colorPicker);
		colorPicker.setVisibility(View.GONE);
		// Tapping the current-colour dot shows or hides the swatch row; choosing a swatch also
		// hides it.
		_color.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (colorPicker.getVisibility() == View.GONE)
					colorPicker.setVisibility(View.VISIBLE);
				else
					colorPicker.setVisibility(View.GONE);
			}
		});
	}
		
	/**
	 * Builds the PEOPLE page: a fixed header with title, a copy of the time row and the action
	 * buttons, plus a scroll list that showAttendees fills with one row per person.
	 */
	public void initPeople() {
		_peopleHeader = new RelativeLayout(getContext());
		_peopleHeader.setTag("peopleHeader");
		_peopleHeader.setId("peopleHeader".hashCode());
		_peopleHeader.setBackgroundColor(Color.parseColor("#F1F1F1"));
		_peopleHeader.setVisibility(View.GONE);
		_dataView.addView(_peopleHeader);
		
	    _peopleTitleLayout = new RelativeLayout(getContext());
	    _peopleTitleLayout.setId("peopleTitleLayout".hashCode());
	    RelativeLayout.LayoutParams titleLayoutRlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    titleLayoutRlp.topMargin = (int)(20 * scaleX);
	    titleLayoutRlp.leftMargin = (int)(25 * scaleY);
	    _peopleTitleLayout.setLayoutParams(titleLayoutRlp);
	    _peopleHeader.addView(_peopleTitleLayout);
		
		ImageView starIcon = new ImageView(getContext());
		starIcon.setId("starIcon".hashCode());
		starIcon.setImageBitmap(WmUtils.getInstance().getBitmap("new_meeting.png"));
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(55 * scaleY), (int)(55 * scaleY));
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.rightMargin = (int)(40 * scaleY);
		starIcon.setLayoutParams(rlp);
		_peopleTitleLayout.addView(starIcon);

		_peopleTitle = new TextView(getContext());
		_peopleTitle.setHint("Subject");
		_peopleTitle.setTextColor(Color.parseColor("#222222"));
		_peopleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scaleY);
		_peopleTitle.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_peopleTitle.setGravity(Gravity.LEFT);
		_peopleTitle.setLines(1);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
		rlp2.topMargin = rlp2.bottomMargin = (int)(20 * scaleY);
		rlp2.rightMargin = (int)(20 * scaleY);
		_peopleTitle.setLayoutParams(rlp2);
		_peopleTitleLayout.addView(_peopleTitle);
		
		View peopleTitleLine = new View(getContext());
		peopleTitleLine.setId("titleLine".hashCode());
    	RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rlp3.topMargin = (int)(20 * scaleY);
    	rlp3.bottomMargin =(int)(20 * scaleY);
    	rlp3.leftMargin = (int)(155 * scaleX);
    	rlp3.rightMargin = (int)(50 * scaleX);
    	rlp3.addRule(RelativeLayout.BELOW, _peopleTitleLayout.getId());
		peopleTitleLine.setLayoutParams(rlp3);
		peopleTitleLine.setBackgroundColor(Color.LTGRAY);
		_peopleHeader.addView(peopleTitleLine);
		
		_peopleScroll = new ScrollView(getContext());
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	_peopleScroll.setLayoutParams(lllp);
    	_peopleScroll.setBackgroundColor(Color.parseColor("#F1F1F1"));
		_dataView.addView(_peopleScroll);
		_peopleScroll.setVisibility(View.GONE);
		
		_peopleView = new LinearLayout(getContext());
		_peopleView.setOrientation(LinearLayout.VERTICAL);
    	LinearLayout.LayoutParams peopleViewLlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_peopleView.setLayoutParams(peopleViewLlp);
		_peopleScroll.addView(_peopleView);
		
		_peopleTimeLayout = new LinearLayout(getContext());
		_peopleTimeLayout.setId("peopleTimeLayout".hashCode());
		RelativeLayout.LayoutParams timeLayoutRlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		timeLayoutRlp.leftMargin = (int)(20 * scaleY);
		timeLayoutRlp.rightMargin = (int)(20 * scaleY);
		timeLayoutRlp.addRule(RelativeLayout.BELOW, peopleTitleLine.getId());
		_peopleTimeLayout.setLayoutParams(timeLayoutRlp);
		_peopleHeader.addView(_peopleTimeLayout);
		
		View peopleTimeLine = new View(getContext());
    	peopleTimeLine.setId("peopleTimeLine".hashCode());
    	RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rlp4.addRule(RelativeLayout.BELOW, _peopleTimeLayout.getId());
    	rlp4.topMargin = (int)(40 * scaleY);
    	rlp4.bottomMargin =(int)(20 * scaleY);
    	rlp4.leftMargin = (int)(130 * scaleX);
    	rlp4.rightMargin = (int)(50 * scaleX);
		peopleTimeLine.setLayoutParams(rlp4);
		peopleTimeLine.setBackgroundColor(Color.LTGRAY);
		_peopleHeader.addView(peopleTimeLine);
				
		ImageView peopleTimeIcon = new ImageView(getContext());
		peopleTimeIcon.setImageBitmap(WmUtils.getInstance().getBitmap("event.png"));
		LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams((int)(55 * scaleY), (int)(55 * scaleY));
		lllp2.rightMargin = (int)(40 * scaleY);
		lllp2.gravity = Gravity.CENTER_VERTICAL;
		peopleTimeIcon.setLayoutParams(lllp2);
		_peopleTimeLayout.addView(peopleTimeIcon);
		
		int textHeight = 50, textSize = 38;
		_peopleStartDate = new TextView(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_peopleStartDate.setLayoutParams(lp);
		_peopleStartDate.setTextColor(Color.parseColor("#222222"));
		_peopleStartDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_peopleStartDate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_peopleTimeLayout.addView(_peopleStartDate);
		
		_peopleStartTime = new TextView(getContext());
		_peopleStartTime.setTag(600);
		LinearLayout.LayoutParams lllp3 = new LinearLayout.LayoutParams((int)(200 * scaleX), LayoutParams.WRAP_CONTENT);
		lllp3.leftMargin = (int)(20 * scaleX);
		_peopleStartTime.setLayoutParams(lllp3);
		_peopleStartTime.setTextColor(Color.parseColor("#222222"));
		_peopleStartTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_peopleStartTime.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_peopleTimeLayout.addView(_peopleStartTime);
		// Same start-time change as on the INFO page, but here only the organizer check applies;
		// there is no isFutureMeeting test.
		_peopleStartTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (WmMeetings.isOrganizer(_currentMeeting)) {
		 			Calendar cal = Calendar.getInstance();
		 			cal.setTimeInMillis(_currentMeeting.optLong("timestamp_start") * 1000); 			
		        	new TimePickerDialog(getContext(), 0, new TimePickerDialog.OnTimeSetListener() {
		        	    @Override
		        	    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		        	    	try {
		        	    		long day = WmUtils.getDayTs(_currentMeeting.optLong("timestamp_start"));
		        	    		// As on INFO: the day's timestamp + hour*3600 + minute*60, with
		        	    		// the end set from duration_minutes.
		        	    		_currentMeeting.put("timestamp_start", day + hourOfDay * 3600 + minute * 60);
		        	    		_currentMeeting.put("timestamp_end", _currentMeeting.optLong("timestamp_start") + _currentMeeting.optInt("duration_minutes") * 60);
						 		showMeetingTime();
						 		WmMeetings.getInstance().remove(_currentMeeting);
						 		WmMeetings.getInstance().insertMeeting(_currentMeeting);
		        				_todo = "changeMeetingHour";
		        				
		        				refreshView();
		        				onFieldChange();
		        	    	}
		        	    	catch (Exception e) {
		        	    	}
		        	    }
		        	    
		        	}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
				}
			}
		});
		
		_peopleDuration = new TextView(getContext());
		_peopleDuration.setTag(60);
		LinearLayout.LayoutParams lllp4 = new LinearLayout.LayoutParams((int)(130 * scaleY), LayoutParams.WRAP_CONTENT);
		lllp4.leftMargin = (int)(20 * scaleY);
		_peopleDuration.setLayoutParams(lllp4);
		_peopleDuration.setTextColor(Color.parseColor("#222222"));
		_peopleDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize) * scaleY);
		_peopleDuration.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_peopleTimeLayout.addView(_peopleDuration);

		_peopleAllDay = new CheckBox(getContext());
		_peopleAllDay.setChecked(false);
		_peopleAllDay.setHint("day");
		_peopleAllDay.setTextColor(Color.parseColor("#222222"));
		_peopleAllDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize - 3) * scaleY);
		_peopleAllDay.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		LinearLayout.LayoutParams lllp5 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(textHeight * scaleX));
		lllp5.leftMargin = (int)(20 * scaleY);
		lllp5.rightMargin = (int)(5 * scaleY);
		_peopleAllDay.setLayoutParams(lllp5);
		_peopleTimeLayout.addView(_peopleAllDay);
		
		_peopleActions = new LinearLayout(getContext());
    	RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp5.bottomMargin = (int)(10 * scaleY);
    	rlp5.addRule(RelativeLayout.CENTER_HORIZONTAL);
    	rlp5.addRule(RelativeLayout.BELOW, peopleTimeLine.getId());
		_peopleActions.setLayoutParams(rlp5);
		_peopleHeader.addView(_peopleActions);
		
		// Free-text invite field that suggests from one typed character. Its suggestions are
		// matched back to contacts by their display label.
		_newAttendee = new AutoCompleteTextView(getContext());
		_newAttendee.setHint("Invite people");
		LinearLayout.LayoutParams rlAtt = new LinearLayout.LayoutParams((int)(760 * scaleX), (int)(120 * scaleY));
		rlAtt.leftMargin = (int)(140 * scaleX);
		_newAttendee.setLayoutParams(rlAtt);
		_newAttendee.setTextColor(Color.parseColor("#616161"));
		_newAttendee.setTextSize(TypedValue.COMPLEX_UNIT_PX, (37 + 2) * scaleY);
		_newAttendee.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_newAttendee.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		_newAttendee.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_peopleActions.addView(_newAttendee);
		_newAttendee.setVisibility(View.GONE);
		_newAttendee.setThreshold(1);
		// The tapped suggestion is matched to a contact by its label, which is the name alone when
		// name and email are the same, and otherwise "name email". A suggestion that matches no
		// contact adds nobody.
		_newAttendee.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_newAttendee.setText("");
		        _newAttendee.setVisibility(View.GONE);
		        _addAttBtn.setVisibility(View.GONE);
				WmUtils.hideKeyboard(_newAttendee, getContext());
				String value = ((TextView)view).getText().toString();

				for (int i = 0; i < WmView.getInstance()._contacts.length(); i++) {
					JSONObject contact = WmView.getInstance()._contacts.optJSONObject(i);
					String name = contact.optString("name"), email = contact.optString("email");
					String label = name.equals(email) ? name : name + " " + email;
					if (value.equals(label)) {
						JSONArray attendees = _currentMeeting.optJSONArray("attendees");
						// The same email already on the list is not added a second time, unless
						// it was removed ("reject").
						for (int j = 0; j < attendees.length(); j++) {
							if (attendees.optJSONObject(j).optString("email").equals(email) && !attendees.optJSONObject(j).optString("status").equals("reject")) {
								return; // attendee already added
							}
						}

						// onFieldChange runs only when addAttendee returns an object, that is,
						// when the JSON update did not throw.
						JSONObject attendee = addAttendee(name, email);
						if (attendee != null)
							onFieldChange();
						return;
					}									
				}
			}
		});
		
		// Done on a typed address: anything shorter than 3 characters or without '@' is thrown
		// away quietly. The field is cleared and hidden either way, and the address is used as
		// both name and email.
		_newAttendee.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        _newAttendee.setVisibility(View.GONE);
		        _addAttBtn.setVisibility(View.GONE);
				WmUtils.hideKeyboard(v, getContext());
				String attendeeEmail = _newAttendee.getText().toString().trim();
				_newAttendee.setText("");
				if (attendeeEmail.length() < 3 || !attendeeEmail.contains("@"))
					return false;
				
				JSONArray attendees = _currentMeeting.optJSONArray("attendees");
				for (int j = 0; j < attendees.length(); j++) {
					if (attendees.optJSONObject(j).optString("email").equals(attendeeEmail) && !attendees.optJSONObject(j).optString("status").equals("reject")) {
						return false; // attendee already added
					}
				}
				
				JSONObject attendee = addAttendee(attendeeEmail, attendeeEmail);
				if (attendee != null)
					onFieldChange();
				return false;
			}
		});

		_addAttBtn = new ImageView(getContext());
		_addAttBtn.setImageBitmap(WmUtils.getInstance().getBitmap("add.png"));
		LinearLayout.LayoutParams addLlp = new LinearLayout.LayoutParams((int)(100 * scaleX), (int)(100 * scaleX));
		addLlp.leftMargin = (int)(40 * scaleX);
		addLlp.rightMargin = (int)(40 * scaleX);
		_addAttBtn.setLayoutParams(addLlp);
		_peopleActions.addView(_addAttBtn);
		_addAttBtn.setVisibility(View.GONE);
		// Same checks as the Done key, except that a missing attendees array here means the
		// duplicate loop is skipped.
		_addAttBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _newAttendee.setVisibility(View.GONE);
		        _addAttBtn.setVisibility(View.GONE);
				WmUtils.hideKeyboard(_newAttendee, getContext());
				String attendeeEmail = _newAttendee.getText().toString().trim();
				_newAttendee.setText("");
				if (attendeeEmail.length() < 3 || !attendeeEmail.contains("@"))
					return;
				
				JSONArray attendees = _currentMeeting.optJSONArray("attendees");
				for (int j = 0; attendees != null && j < attendees.length(); j++) {
					if (attendees.optJSONObject(j).optString("email").equals(attendeeEmail) && !attendees.optJSONObject(j).optString("status").equals("reject")) {
						return; // attendee already added
					}
				}
				
				JSONObject attendee = addAttendee(attendeeEmail, attendeeEmail);
				if (attendee != null)
					onFieldChange();
			}
		});
		
		ImageView peopleInviteBtn = new ImageView(getContext());
		peopleInviteBtn.setImageBitmap(WmUtils.getInstance().getBitmap("invite_button.png"));
		LinearLayout.LayoutParams rlp6 = new LinearLayout.LayoutParams((int)(120 * scale), (int)(120 * scale));
		rlp6.rightMargin = (int)(100 * scaleX);
		peopleInviteBtn.setLayoutParams(rlp6);
		_peopleActions.addView(peopleInviteBtn);
		// Shows the invite field and the add button and opens the keyboard; both are hidden again
		// after each add attempt.
		peopleInviteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        _newAttendee.setVisibility(View.VISIBLE);
		        _addAttBtn.setVisibility(View.VISIBLE);
				WmUtils.showKeyboard(_newAttendee, getContext());
			}
		});
		
		_checkAvBtn = new ImageView(getContext());
		_checkAvBtn.setTag(false);
		_checkAvBtn.setImageBitmap(WmUtils.getInstance().getBitmap("check_av.png"));
		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams((int)(120 * scaleY), (int)(120 * scaleY));
		_checkAvBtn.setLayoutParams(lp6);
		_peopleActions.addView(_checkAvBtn);
		// Swaps the button for a spinner until onGetParticipantConflicts removes the spinner and
		// shows the button again; closeMeeting also restores the button.
		_checkAvBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_checkAvBtn.setVisibility(View.GONE);
				_checkAvProgress = new ProgressBar(getContext());
		       	LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams((int)(120 * scaleY), (int)(120 * scaleY));
				_checkAvProgress.setLayoutParams(lp7);
				_peopleActions.addView(_checkAvProgress);
				
				getAvailability();
			}
		});
	}
	
	/**
	 * Builds the NOTES page: header with title, message input, camera and gallery buttons, privacy
	 * toggle and send button, a scroll list of notes below, and a full-screen photo viewer added
	 * to this view itself.
	 */
	public void initNotes() {
		_notesHeader = new RelativeLayout(getContext());
		_notesHeader.setTag("notesHeader");
		_notesHeader.setId("notesHeader".hashCode());
    	LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_notesHeader.setLayoutParams(lllp);
		_notesHeader.setBackgroundColor(Color.parseColor("#F1F1F1"));
		_notesHeader.setVisibility(View.GONE);
		_dataView.addView(_notesHeader);
		
	    _notesTitleLayout = new RelativeLayout(getContext());
	    _notesTitleLayout.setId("notesTitleLayout".hashCode());
	    RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    rlp0.topMargin = (int)(20 * scaleY);
	    rlp0.leftMargin = (int)(55 * scaleX);
	    _notesTitleLayout.setLayoutParams(rlp0);
	    _notesHeader.addView(_notesTitleLayout);
		
		ImageView starIcon = new ImageView(getContext());
		starIcon.setId("starIcon".hashCode());
		starIcon.setImageBitmap(WmUtils.getInstance().getBitmap("new_meeting.png"));
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(55 * scaleY), (int)(55 * scaleY));
		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
		rlp.rightMargin = (int)(40 * scaleX);
		starIcon.setLayoutParams(rlp);
		_notesTitleLayout.addView(starIcon);

		_notesTitle = new TextView(getContext());
		_notesTitle.setText("notesTitle");
		_notesTitle.setHint("Subject");
		_notesTitle.setTextColor(Color.parseColor("#222222"));
		_notesTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (42 + 2) * scaleY);
		_notesTitle.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_notesTitle.setGravity(Gravity.LEFT);
		_notesTitle.setLines(1);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.RIGHT_OF, starIcon.getId());
		rlp2.topMargin = rlp2.bottomMargin = (int)(20 * scaleY);
		rlp2.rightMargin = (int)(20 * scaleY);
    	_notesTitle.setLayoutParams(rlp2);
    	_notesTitleLayout.addView(_notesTitle);
		
		View notesTitleLine = new View(getContext());
		notesTitleLine.setId("titleLine".hashCode());
    	RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
    	rlp3.topMargin = (int)(20 * scaleY);
    	rlp3.bottomMargin =(int)(20 * scaleY);
    	rlp3.leftMargin = (int)(155 * scaleX);
    	rlp3.rightMargin = (int)(200 * scaleX);
    	rlp3.addRule(RelativeLayout.BELOW, _notesTitleLayout.getId());
		notesTitleLine.setLayoutParams(rlp3);
		notesTitleLine.setBackgroundColor(Color.LTGRAY);
		_notesHeader.addView(notesTitleLine);
		
    	_chatView = new EditText(getContext());
    	_chatView.setId("chatView".hashCode());
    	_chatView.setHint("Type message");
    	RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(104 * scaleY));
    	rlp4.addRule(RelativeLayout.BELOW, notesTitleLine.getId());
    	rlp4.bottomMargin = (int)(30 * scaleY);
    	rlp4.leftMargin = (int)(140 * scaleX);
    	rlp4.rightMargin = (int)(200 * scaleX);
		_chatView.setLayoutParams(rlp4);
		_chatView.setTextColor(Color.parseColor("#616161"));
		_chatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (37 + 2) * scaleY);
		_chatView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		_chatView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
    	_chatView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		_notesHeader.addView(_chatView);
		_chatView.addTextChangedListener(new TextWatcher() {		
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start, int count,
		            int after) {
		    	// A new key press shows the cursor again before the text changes.
		    	_chatView.setCursorVisible(true);
		    }
		    public void onTextChanged(CharSequence s, int start, int before,
		            int count) {}
		});
		
		// Done sends the text as a chat note unless it is empty, then clears the field. The text
		// is not trimmed, so a message of spaces is sent.
		_chatView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String value = _chatView.getText().toString();
				if (!value.isEmpty())
					addNote("chat", value);
				
				_chatView.setText("");
				WmUtils.hideKeyboard(v, getContext());
				
				return false;
			}
		});
		
		LinearLayout controls = new LinearLayout(getContext());
		controls.setId("controls".hashCode());
    	RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp5.topMargin = (int)(20 * scaleY);
    	rlp5.rightMargin = (int)(200 * scaleX); 
    	rlp5.addRule(RelativeLayout.BELOW, _chatView.getId());
    	rlp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		controls.setLayoutParams(rlp5);
		_notesHeader.addView(controls);

		_notesScroll = new ScrollView(getContext());
		LinearLayout.LayoutParams lllp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_notesScroll.setLayoutParams(lllp2);
		_notesScroll.setBackgroundColor(Color.parseColor("#F1F1F1"));
		_dataView.addView(_notesScroll);
		_notesScroll.setVisibility(View.GONE);
		
		_notesView = new LinearLayout(getContext());
		_notesView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp2.topMargin = (int)(50 * scaleY);
		lp2.bottomMargin = (int)(100 * scaleY);
		_notesView.setLayoutParams(lp2);
		_notesScroll.addView(_notesView);

		// The full-size photo viewer, over the panel until tapped.
		_notesViewer = new RelativeLayout(getContext());
		_notesViewer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_notesViewer.setBackgroundColor(Color.WHITE);
		_notesViewer.setVisibility(View.GONE);
		addView(_notesViewer);
		_notesViewerImg = new ImageView(getContext());
		RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		_notesViewerImg.setLayoutParams(vlp);
		_notesViewer.addView(_notesViewerImg);
		_notesViewer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_notesViewer.setVisibility(View.GONE);
			}
		});

		// Toggles between "@public" and "@private". Code elsewhere takes this text without its
		// first character as the privacy of new notes, so the two labels must keep the '@' prefix.
		_accessView = new TextView(getContext());
		_accessView.setText("@public");
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams((int)(180 * scaleX), LayoutParams.WRAP_CONTENT);
		_accessView.setLayoutParams(lp3);
		_accessView.setTextColor(Color.parseColor("#454545"));
		_accessView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (37 + 2) * scaleY);
		_accessView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		controls.addView(_accessView);
		_accessView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_accessView.getText().toString().equals("@public"))
					_accessView.setText("@private");
				else
					_accessView.setText("@public");
			}
		});
		
		ImageView downBtn = new ImageView(getContext());
		downBtn.setImageBitmap(WmUtils.getInstance().getBitmap("down.png"));
		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams((int)(40 * scaleY), (int)(40 * scaleY));
		lp4.leftMargin = (int)(10 * scaleY);
		lp4.gravity = Gravity.CENTER;
		downBtn.setLayoutParams(lp4);
		controls.addView(downBtn);
		
		LinearLayout notesOptions = new LinearLayout(getContext());
		notesOptions.setId("options".hashCode());
    	RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp6.addRule(RelativeLayout.BELOW, _chatView.getId());
		rlp6.leftMargin = (int)(140 * scaleX);
		rlp6.bottomMargin = (int)(20 * scaleY);
		notesOptions.setLayoutParams(rlp6);
		_notesHeader.addView(notesOptions);
		
		// The camera result arrives later through onActivityResult, which needs the path saved
		// here.
		ImageView camera = new ImageView(getContext());
		camera.setImageBitmap(WmUtils.getInstance().getBitmap("camera.png"));
		LinearLayout.LayoutParams cameraLlp = new LinearLayout.LayoutParams((int)(80 * scaleY), (int)(80 * scaleY));
		camera.setLayoutParams(cameraLlp);
		notesOptions.addView(camera);
		camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				_cameraImagePath = WmUtils.dispatchTakePictureIntent(getContext());
			}
		});
		
		ImageView gallery = new ImageView(getContext());
		gallery.setImageBitmap(WmUtils.getInstance().getBitmap("gallery.png"));
		LinearLayout.LayoutParams galleryLlp = new LinearLayout.LayoutParams((int)(80 * scaleY), (int)(80 * scaleY));
		galleryLlp.leftMargin = (int)(20 * scaleX);
		gallery.setLayoutParams(galleryLlp);
		notesOptions.addView(gallery);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				WmUtils.dispatchGalleryIntent(getContext());
			}
		});
		
		_sendBtn = new ImageView(getContext());
		_sendBtn.setImageBitmap(WmUtils.getInstance().getBitmap("send.png"));
		RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int)(100 * scaleY), (int)(100 * scaleY));
		rlp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp7.addRule(RelativeLayout.BELOW, notesTitleLine.getId());
		rlp7.rightMargin = (int)(40 * scaleX);
		_sendBtn.setLayoutParams(rlp7);
		_notesHeader.addView(_sendBtn);
		// Same as Done in the input: any non-empty text becomes a chat note, and the field is
		// cleared and the keyboard hidden.
		_sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				String value = _chatView.getText().toString();
				if (value.length() > 0)
					addNote("chat", value);
				
				_chatView.setText("");
				WmUtils.hideKeyboard(v, getContext());
			}
		});		
	}
	
	/**
	 * Handles a camera or gallery result for the open meeting. It builds a photo note, registers
	 * it with WmShared to get a request id, draws it at the top of the list and hands it to
	 * WmUpload. Any failure is logged and nothing is shown.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {		
			if (_currentMeeting != null && resultCode == Activity.RESULT_OK) {
		        JSONObject newNote = new JSONObject();
		        // The id WmShared returns is later parsed with Integer.valueOf to become the view
		        // id, so it must be a decimal number or the catch below ends the whole step.
		        String request_id = WmShared.getInstance().addDict(newNote);
		        newNote.put("request_id", request_id);
		        newNote.put("meeting_uid", _currentMeeting.optString("meeting_uid"));
		        newNote.put("timestamp_start", _currentMeeting.optLong("timestamp_start"));
				newNote.put("note_type", "photo");
				// "@public" becomes "public", "@private" becomes "private".
				newNote.put("privacy", _accessView.getText().toString().substring(1));
				newNote.put("owner_email", WmMeetings.getInstance().defaultEmail());
				newNote.put("owner_name",  WmMeetings.getInstance().defaultEmail());
				newNote.put("updated", new Date().getTime() / 1000);
				
			    // A camera photo is found by the file path saved when the camera opened; a gallery
			    // photo by the content Uri in the result. showNote uses whichever one is present.
			    if (requestCode == WmUtils.TAKE_PHOTO) {
			    	newNote.put("path", _cameraImagePath);
			    } 
			    else if (requestCode == WmUtils.SELECT_PHOTO) {
			        Uri selectedImage = data.getData();
				    newNote.put("uri", selectedImage);			        
			    }
			    
				// The note has no note_id yet, so showNote inserts it at the top, and the view
				// takes the request id as its id.
				View note = showNote(newNote);
				note.setId(Integer.valueOf(request_id));
				
				_notesScroll.setVisibility(View.VISIBLE);
				
				WmUpload upload = new WmUpload(getContext());
				upload.execute(newNote);
			}
		}
		catch (Exception ex){
			Timber.d("onActivityResult exception => " + ex.toString());
		}
	}
	
	/**
	 * Order matters: each page adds its views to _dataView in turn, so INFO comes first, then the
	 * people header and list, then the notes header and list.
	 */
	public void initData() {
		initInfo();
		initPeople();
		initNotes();
	}

	/**
	 * Removes the centre spinner if there is one; calling it when none is showing does nothing.
	 */
	public void hideProgressBar() {		
		if (_progressBar != null) { 
			removeView(_progressBar);
			_progressBar = null;
		}
	}
	
	ProgressBar _progressBar = null;
	/**
	 * Adds one spinner in the centre; repeated calls while it shows do not add a second one.
	 */
	public void showProgressBar() {
		if (_progressBar == null) {
			_progressBar = new ProgressBar(getContext());
	       	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(120 * scale), (int)(120 * scale));
	       	rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
	       	_progressBar.setLayoutParams(rlp);        	
			addView(_progressBar);
		}
	}
	
	/**
	 * Does nothing until _shadeView exists. The new margin is written into the existing layout
	 * params without setLayoutParams, so it takes effect on the next layout pass.
	 */
	private void setShadeView(int pos) {
		if (_shadeView == null)
			return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)_shadeView.getLayoutParams();
		lp.topMargin = (int)(pos * scaleY);
	}
	
	/**
	 * Appends a pending, required attendee to the current meeting, in place of a removed entry with
	 * the same email, and redraws the list. Returns null if the JSON update fails.
	 */
	private JSONObject addAttendee(String name, String email) {
		// Builds a pending, required attendee. The name is the part before '@' when the given name
		// is an address.
		JSONArray attendees = _currentMeeting.optJSONArray("attendees");
		JSONObject attendee = new JSONObject();
		try {
			attendee.put("email", email);
			attendee.put("name", name.contains("@") ? name.substring(0, name.indexOf('@')) : name);
			attendee.put("status", "pending");
			attendee.put("type", "required");
			// A removed ("reject") entry with this email is replaced, so the email stays listed once.
			int at = attendees.length();
			for (int i = 0; i < attendees.length(); i++)
				if (attendees.optJSONObject(i).optString("email").equals(email))
					at = i;
			attendees.put(at, attendee);
			_currentMeeting.put("attendees", attendees);
	
			// The whole list is redrawn through showAttendees, and the people list, actions and
			// availability button are made visible.
			if (attendees.length() > 0) {
				_peopleScroll.setVisibility(View.VISIBLE);
				_peopleActions.setVisibility(View.VISIBLE);
				_checkAvBtn.setVisibility(View.VISIBLE);
				showAttendees(_currentMeeting.optJSONObject("organizer"), _currentMeeting.optJSONArray("attendees"));
			}
			else {
				showAttendee(attendee, false);
			}
		}
		catch (Exception e) {
			attendee = null;
		}
		
		return attendee;
	}
	
	/**
	 * Draws a thin strip at the left of a day column, with one coloured row per slot. Each row is
	 * 30*scaleX high, so 96 rows fill the 2880-unit column and each row is 15 minutes.
	 */
	@SuppressLint("NewApi")
	public void showAvailability(long dayTs, int slots[]) {
		int baseUnit = (int)(30 * scaleX);
		
		String dayTag = getDayTag(dayTs);
		// A day that is not loaded in the grid has no column with its tag, and is skipped.
		RelativeLayout dayLayout = (RelativeLayout)_calendarLayout.findViewWithTag(dayTag);		
		if (dayLayout != null) {		
			LinearLayout conflictsView = new LinearLayout(getContext());
			conflictsView.setOrientation(LinearLayout.VERTICAL);
			RelativeLayout.LayoutParams rlpConflicts = new RelativeLayout.LayoutParams((int)(scaleY * 10), RelativeLayout.LayoutParams.MATCH_PARENT);
			conflictsView.setLayoutParams(rlpConflicts);
			dayLayout.addView(conflictsView);			
			
			for (int i = 0; i < slots.length; i++) {
				View slotView = new View(getContext());
				LinearLayout.LayoutParams slotLlp = new LinearLayout.LayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, baseUnit));
				slotView.setLayoutParams(slotLlp);
				// 0 is green (free), 1 yellow, 2 red and 3 the app's blocked colour; any other
				// value leaves the row uncoloured.
				switch (slots[i]) {
				case 0:
					slotView.setBackgroundColor(Color.GREEN);
					break;
				case 1:
					slotView.setBackgroundColor(Color.YELLOW);
					break;
				case 2:
					slotView.setBackgroundColor(Color.RED);
					break;
				case 3:
					slotView.setBackgroundColor(WmApplication.BLOCKED_COLOR);
					break;
				}
				conflictsView.addView(slotView);
			}
		}
	}
	
	/**
	 * Asks for the conflicts of the organizer and every attendee in the attendees array over a
	 * three-day window around the meeting, leaving the meeting itself out.
	 */
	public void getAvailability() {
		JSONObject getConflicts = new JSONObject();
		try {
			JSONArray participants = new JSONArray();
			participants.put(_currentMeeting.optJSONObject("organizer"));
			JSONArray attendees = _currentMeeting.optJSONArray("attendees");
			for (int i = 0; i < attendees.length(); i++) {
				participants.put(attendees.optJSONObject(i));
			}
			
			long day = WmUtils.getDayTs(_currentMeeting.optLong("timestamp_start"));
			getConflicts.put("participants", participants);
			// The window runs from one day before the meeting's day to two days after its start,
			// 259200 seconds in all, and the meeting's duration and uid go with it.
			getConflicts.put("timestamp_start", day - 24 * 60 * 60);
			getConflicts.put("timestamp_end", day + (2 * 24 * 60 * 60));
			getConflicts.put("duration_minutes", _currentMeeting.optInt("duration_minutes"));
			getConflicts.put("exclude_meeting_uid", _currentMeeting.optString("meeting_uid"));
		}
		catch (Exception ex) {
			Timber.d("getAvailability exception => " + ex.toString());
		}

		WmServerMgr.getInstance().methodGetParticipantConflicts(getContext(), getConflicts, "WmWeekView");
	}
	
	/**
	 * Always restores the button first, even when no meeting is open or the reply has no days;
	 * only a reply for an open meeting is drawn.
	 */
	public void onGetParticipantConflicts(JSONObject data) {
		_peopleActions.removeView(_checkAvProgress);
		_checkAvBtn.setVisibility(View.VISIBLE);
			
		if (_currentMeeting != null) {
			try {
				JSONArray dailyData = data.optJSONArray("daily_data");
				if (dailyData == null || dailyData.length() == 0)
					return;
				
				for (int d = 0; d < dailyData.length(); d++) {	
					JSONObject daily = dailyData.optJSONObject(d);
					long dayTs = daily.optLong("day_start");
					JSONObject avalibilityMatrixes = daily.optJSONObject("availability_matrixes");
				
					JSONArray emails = avalibilityMatrixes.names();
					_availabilitySlots = new JSONObject();
					// Combined grid of 96 quarter hours for the day, starting at 0, free.
					int slots[] = new int[96];
					for (int i = 0; i < slots.length; i++) {
						slots[i] = 0;
					}
					
					// each matrix is a run-length list of "value:count" pairs
					for (int i = 0; i < emails.length(); i++) {
						String email = emails.optString(i); 
						String encode = avalibilityMatrixes.optString(email);
						int aSlots[] = new int[96];
						int p = 0;
						String partsStr[] = encode.split(",");
						for (int j = 0; j < partsStr.length; j++) {
							// Each matrix is a comma list of "code:count" runs that fill slots
							// left to right. For example, "0:32,2:4,0:60" gives 32 free slots,
							// then 4 conflict slots (08:00 to 09:00), then 60 free. Runs that add
							// up to more than 96 throw, and the catch stops the remaining days.
							String codeStr[] = partsStr[j].split(":");
							int code = Integer.parseInt(codeStr[0]);
							int len = Integer.parseInt(codeStr[1]);
							for (int k = 0; k < len; k++) {
								aSlots[p] = code;
								// The day's combined value is the worst code any participant has
								// in each slot, so one busy person turns that quarter hour red.
								slots[p] = Math.max(slots[p], code);
								p++;
							}
						}					
						
						_availabilitySlots.put(email, aSlots);
					} 
					
					showAvailability(dayTs, slots);
				}
			}
			catch (Exception ex) {
				Timber.d("onAvailableTimes exception => " + ex.toString());
			}
		}
	}
	
	/**
	 * Finds the person's row by the tag equal to their normalized email and sets its availability
	 * text and dot from the code: -1 Unknown, 0 Available, 1 Flexible, 2 Conflict, 3 Blocked. Any
	 * other code only makes the label and dot visible.
	 */
	private void showAvailability(JSONObject att, int res) {
		try {
			RelativeLayout attView = (RelativeLayout)_peopleView.findViewWithTag(WmMeetings.normalizeEmail(att.optString("email")));
			if (attView != null) {
				TextView avVal = (TextView)attView.findViewWithTag("availabilityValue");
				ImageView avInd = (ImageView)attView.findViewWithTag("availabilityInd");			
				switch (res) {
				case -1:
					avVal.setText("Unknown");
					avInd.setImageBitmap(null);
					break;
				case 0:
					avVal.setText("Available");
					avInd.setImageBitmap(WmUtils.getInstance().getBitmap("green_dot.png"));
					break;
				case 1:
					avVal.setText("Flexible");
					avInd.setImageBitmap(WmUtils.getInstance().getBitmap("red_dot.png"));
					break;
				case 2:
					avVal.setText("Conflict");
					avInd.setImageBitmap(WmUtils.getInstance().getBitmap("red_dot.png"));
					break;		
				case 3:
					avVal.setText("Blocked");
					avInd.setImageBitmap(WmUtils.getInstance().getBitmap("red_dot.png"));
					break;
				}
				avVal.setVisibility(View.VISIBLE);
				avInd.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Ignores results for any meeting other than the open one. Each person's code is read from the
	 * map under their normalized email.
	 */
	public void onGetMeetingConflicts(JSONObject emails, String uid) {
		if (_currentMeeting != null && _currentMeeting.optString("meeting_uid").equals(uid)) {
			JSONObject organizer = _currentMeeting.optJSONObject("organizer");
			// A person missing from the map gets -1, shown as Unknown.
			int res = emails.optInt(WmMeetings.normalizeEmail(organizer.optString("email")), -1);
			showAvailability(organizer, res);
			JSONArray attendees = _currentMeeting.optJSONArray("attendees");
			for (int i = 0; i < attendees.length(); i++) {
				JSONObject att = attendees.optJSONObject(i);
				res = emails.optInt(WmMeetings.normalizeEmail(att.optString("email")), -1);
				showAvailability(att, res);
			}
		}
	}
	
	/**
	 * Builds one note card and adds it to the list: a header with the owner's avatar and name, the
	 * privacy label and the date, then the text or the photo. Only the owner's own notes get
	 * delete, edit and privacy controls. Returns the card so callers can set its id.
	 */
	public View showNote(final JSONObject note) {
		// A meeting with no attendees counts as personal: the card then has no avatar, name or
		// privacy label, and the date moves to the top left.
		boolean personal = _currentMeeting.optJSONArray("attendees").length() == 0;
		
		final String note_type = note.optString("note_type");

		final RelativeLayout noteView = new RelativeLayout(getContext());
		noteView.setTag(note.optString("note_id"));		
    	LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	rlp.topMargin = (int)(10 * scaleY);
    	rlp.leftMargin = rlp.rightMargin = (int)(33 * scaleX);
    	noteView.setLayoutParams(rlp);
    	noteView.setBackgroundColor(Color.WHITE);
				 
		final ImageView elevationImg = new ImageView(getContext());
		elevationImg.setImageBitmap(WmUtils.getInstance().getBitmap("bottom.png"));
    	LinearLayout.LayoutParams rl4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	rl4.leftMargin = rl4.rightMargin = (int)(33 * scale);
		elevationImg.setLayoutParams(rl4);
		
		// A note without note_id has not come back from the server yet; it goes to the top of the
		// list, while loaded notes are appended in the order given.
		if (noteView.getTag().equals(""))
			_notesView.addView(noteView, 0);
		else
			_notesView.addView(noteView);
				
		final RelativeLayout noteHeader = new RelativeLayout(getContext());
		noteHeader.setId("noteHeader".hashCode());
		noteHeader.setTag("noteHeader");
		noteHeader.setBackgroundColor(Color.WHITE);
    	RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	rlp2.leftMargin = rlp2.rightMargin = (int)(33 * scale);
		noteHeader.setLayoutParams(rlp2);
		noteView.addView(noteHeader);

		final RelativeLayout deleteArea = new RelativeLayout(getContext());           
		// Only the owner's notes get a delete X, hidden until the header is tapped.
		if (WmMeetings.isMe(note.optString("owner_email"))) {
			RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams((int)(100 * scale), (int)(100 * scale));
			rlp6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			deleteArea.setLayoutParams(rlp6);
			noteHeader.addView(deleteArea);
			deleteArea.setVisibility(View.GONE);
       	
	       	ImageView deleteBtn = new ImageView(getContext());
	       	deleteBtn.setImageBitmap(WmUtils.getInstance().getBitmap("black_x.png"));
	       	RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(50 * scale));
	       	rlp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	       	rlp7.topMargin = (int)(20 * scale);
	       	rlp7.rightMargin = (int)(20 * scale);
	       	deleteBtn.setLayoutParams(rlp7);  
	       	deleteArea.addView(deleteBtn);
	       	
			// Tapping the header hides the X on any other note before it shows this one, and
			// brings it to the front above the header text.
			noteHeader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (_lastDelete != null)
						_lastDelete.setVisibility(View.GONE);
					deleteArea.setVisibility(View.VISIBLE);
					deleteArea.bringToFront();
					_lastDelete = deleteArea;
				}
			});

			deleteArea.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
		    	@Override
		    	public void onClick(View v) {
					String noteId = (String)noteView.getTag();
					_lastDelete = null;

					// A note still without an id is only removed from the screen. One with an id
					// is sent as deleted and taken out of the cached notes, at its first match
					// only.
					if (!noteId.isEmpty()) {
			        	deleteNote(noteId);
			        	
			        	for (int i = 0; i < WmMeetings.getInstance()._notes.length(); i++) {
							JSONArray notes = WmMeetings.getInstance()._notes.optJSONObject(i).optJSONArray("notes");
							for (int j = 0; j < notes.length(); j++) {
								if (notes.optJSONObject(j).optString("note_id").equals(noteId)) {
									notes.remove(j);
									break;
								}
							}
					    }
					}
					
			        _notesView.removeView(noteView);
			        _notesView.removeView(elevationImg);
					// When the last card is gone, the grid block's notes marker is hidden and the
					// list is hidden.
					if (_notesView.getChildCount() == 0 && _currentMeetingView != null) {
						View notesInd = _currentMeetingView.findViewWithTag("notesInd");
						if (notesInd != null)
							notesInd.setVisibility(View.INVISIBLE);
						_notesScroll.setVisibility(View.GONE);
						setShadeView(NOTES_SHADE);
					}
		    	}
		    });
		}		
		
		TextView userNameView = new TextView(getContext()); 

		if (!personal) {			
			String email = note.optString("owner_email");
			// owner_name falls back to the email only when the key is missing. An empty owner_name
			// is handled below, where the email is used in its place.
			String owner_name = note.optString("owner_name", email);
			
	       	RelativeLayout circleView = new RelativeLayout(getContext());
	       	circleView.setId("circleView".hashCode());
			OvalShape circle = new OvalShape();
			ShapeDrawable circleDrawable = new ShapeDrawable(circle);
			circleView.setBackground(circleDrawable);
			RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams((int)(100 * scale), (int)(100 * scale));
			rlp4.topMargin = (int)(30 * scaleY);
			rlp4.leftMargin = (int)(45 * scaleX);
			circleView.setLayoutParams(rlp4);
			noteHeader.addView(circleView);
			
			// When WmUtils.loadPhoto returns false, the avatar is a circle in a colour from
			// WmUtils.randColor with the first letter of the name, or of the email when the name
			// is empty.
			if (!WmUtils.loadPhoto(email, null, circleView)) {	
				circleDrawable.getPaint().setColor(WmUtils.randColor());
				
				TextView letter = new TextView(getContext());
		        RelativeLayout.LayoutParams letterRlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        letterRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				letter.setLayoutParams(letterRlp);
				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scaleY);
				letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
				letter.setTextColor(Color.WHITE);
		       	letter.setText((owner_name.isEmpty() ? email : owner_name).substring(0, 1).toUpperCase());
		       	circleView.addView(letter);
			}
			
			if (WmMeetings.isMe(email))
				owner_name = "Me";

			userNameView.setId("userName".hashCode());
			userNameView.setText(owner_name.isEmpty() ? email : owner_name);
			userNameView.setTextColor(WmApplication.HEADER_COLOR);
			userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (37 + 2) * scale);
			userNameView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
	    	RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rlp3.topMargin = (int)(30 * scale);
			rlp3.leftMargin = (int)(30 * scale);
	    	rlp3.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
	    	userNameView.setLayoutParams(rlp3);
	    	noteHeader.addView(userNameView);
		
			final TextView accessView = new TextView(getContext());
			accessView.setId("accessView".hashCode());
	    	RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    	rlp9.addRule(RelativeLayout.RIGHT_OF, userNameView.getId());
			rlp9.topMargin = (int)(30 * scale);
	    	rlp9.leftMargin = (int)(30 * scale);
			accessView.setLayoutParams(rlp9);
			accessView.setTextColor(Color.parseColor("#454545"));
			accessView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (37 + 2) * scale);
			accessView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
			noteHeader.addView(accessView);
			
			// Only the owner sees the privacy label in dark gray, and only the owner can tap it.
			if (WmMeetings.isMe(email)) {
				accessView.setText("@" + note.optString("privacy"));
				accessView.setTextColor(Color.DKGRAY);		
				accessView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						try {
		    		    	String noteId = (String)noteView.getTag();
			        	    if (!noteId.isEmpty()) {					        	    	
				        	    // Flips public and private, updates the label and sends the whole
				        	    // note again with its id and meeting uid. A note without an id
				        	    // does not change.
				        	    if (note.optString("privacy").equals("public"))
				        	    	note.put("privacy", "private");
				        	    else
				        	    	note.put("privacy", "public");
					        	accessView.setText("@" + note.optString("privacy"));
					        	
					        	note.put("note_id", noteId);
					        	note.put("meeting_uid", _currentMeeting.optString("meeting_uid"));
					        	WmServerMgr.getInstance().methodSetNote(note, getContext());
			        	    }
		    		    }
		    		    catch (Exception e) {    			    	
		    		    }
					}
		    	});
			}
		}
		
       	TextView dateView = new TextView(getContext());
		dateView.setId("dateView".hashCode());
       	// The date comes from the note's updated field, in seconds.
       	dateView.setText(WmUtils.formatTime(note.optLong("updated")));
       	dateView.setTextColor(Color.parseColor("#454545"));
       	dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33 * scale);
       	dateView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
       	RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if (!personal) {
			rlp6.addRule(RelativeLayout.BELOW, userNameView.getId());
			rlp6.addRule(RelativeLayout.ALIGN_LEFT, userNameView.getId());
		}
		else {
			rlp6.topMargin = (int)(20 * scale);
	       	rlp6.leftMargin = (int)(45 * scale);
		}
       	dateView.setLayoutParams(rlp6);
       	noteHeader.addView(dateView);

		final TextView noteValue = new TextView(getContext()); 
		final EditText enote = new EditText(getContext());
		final ImageView sendBtn = new ImageView(getContext());
		final TextView cancel = new TextView(getContext());
		
		// Chat notes show their text. For the owner a hidden editor, a send button and a cancel
		// label are built on top of it, all controlled by tapping the text.
		if (note_type.equals("chat")) {
	       	noteValue.setId("noteValue".hashCode());
	       	noteValue.setText(note.optString("note_value"));
	       	noteValue.setTextColor(Color.parseColor("#454545"));
	       	noteValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39 * scale);
	       	noteValue.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
	       	RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	       	rlp7.addRule(RelativeLayout.BELOW, dateView.getId());
			rlp7.topMargin = rlp7.bottomMargin = (int)(20 * scale);
	       	rlp7.leftMargin = (int)(45 * scale);
	       	noteValue.setLayoutParams(rlp7);
	       	noteHeader.addView(noteValue);
	       	
	       	if (WmMeetings.isMe(note.optString("owner_email"))) {
				enote.setText(note.optString("note_value"));
		    	enote.setTextColor(Color.parseColor("#454545"));
		    	enote.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39 * scale);
		    	enote.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		    	enote.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		    	enote.setImeOptions(EditorInfo.IME_ACTION_DONE);
				RelativeLayout.LayoutParams rlp8 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rlp8.addRule(RelativeLayout.BELOW, dateView.getId());
				rlp8.topMargin = (int)(15 * scale);
				rlp8.bottomMargin = (int)(20 * scale);
				rlp8.leftMargin = (int)(40 * scale);
				rlp8.rightMargin = (int)(100 * scale);
		    	enote.setLayoutParams(rlp8);
				noteHeader.addView(enote);
				enote.setVisibility(View.GONE);
	    		
				sendBtn.setImageBitmap(WmUtils.getInstance().getBitmap("send.png"));
				RelativeLayout.LayoutParams rlp9 = new RelativeLayout.LayoutParams((int)(75 * scaleY), (int)(75 * scaleY));
				rlp9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				rlp9.addRule(RelativeLayout.CENTER_VERTICAL);
				rlp9.rightMargin = (int)(28 * scaleX);
				sendBtn.setLayoutParams(rlp9);
				noteHeader.addView(sendBtn);
				sendBtn.setVisibility(View.GONE);
				
				cancel.setText("cancel");
				cancel.setTextColor(Color.parseColor("#909090"));
				cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * scale);
				cancel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		       	RelativeLayout.LayoutParams rlp10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		       	rlp10.addRule(RelativeLayout.RIGHT_OF, dateView.getId());
				rlp10.topMargin = (int)(25 * scale);
		       	rlp10.leftMargin = (int)(50 * scale);
		       	cancel.setLayoutParams(rlp10);
		       	noteHeader.addView(cancel);
		       	cancel.setVisibility(View.GONE);
		       	cancel.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		noteValue.setVisibility(View.VISIBLE);
			    		enote.setVisibility(View.GONE);
			    		sendBtn.setVisibility(View.GONE);
			    		cancel.setVisibility(View.GONE);
			    	}
			    });
		       	
		       	// Tapping the text opens it for editing: it hides this note's X and any other open
		       	// X, closes any other note's editor, records this note's four views as the open
		       	// editor and scrolls the list so the card is at the top.
		       	noteValue.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		deleteArea.setVisibility(View.GONE);
			    		if (_lastDelete != null) {
			    			_lastDelete.setVisibility(View.GONE);
			    			_lastDelete = null;
			    		}

		    			if (_lastEdit != null) {
		    				_lastValue.setVisibility(View.VISIBLE);
		    				_lastEdit.setVisibility(View.GONE);
		    				_lastSend.setVisibility(View.GONE);
		    				_lastCancel.setVisibility(View.GONE);
		    			}
		    			
		    			noteValue.setVisibility(View.GONE);
		    			enote.setVisibility(View.VISIBLE);
		    			sendBtn.setVisibility(View.VISIBLE);
		    			cancel.setVisibility(View.VISIBLE);

		    			_lastValue = noteValue;
		    			_lastEdit = enote;
		    			_lastSend = sendBtn;
		    			_lastCancel = cancel;

		    			_notesScroll.scrollTo(0, (int)(noteView.getY()));
			    	}
			    });
			    
			    enote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						try {
							String value = enote.getText().toString();
							String noteId = (String)noteView.getTag();
			        	    // An empty edit, or a note still without an id, leaves the editor open
			        	    // and sends nothing.
			        	    if (!value.isEmpty() && !noteId.isEmpty()) {
			        	    	 noteValue.setText(value);
					        	 noteValue.setVisibility(View.VISIBLE);
					        	 enote.setVisibility(View.GONE);
					        	 sendBtn.setVisibility(View.GONE);
					        	 cancel.setVisibility(View.GONE);

				        		_lastValue = null;
			        			_lastEdit = null;
			        			_lastSend = null;
			        			_lastCancel = null;
					        	 
			        		     // The edited text and the id go back into the same note object
			        		     // that was drawn, and the whole object is sent again.
			        		     note.put("note_value", value);
			        		     note.put("note_id", noteId);
			        		     WmServerMgr.getInstance().methodSetNote(note, getContext());
							     WmUtils.hideKeyboard(v, getContext());
			        	    }
			        	}
			    		catch (Exception e) {    			    	
			    		}
						return false;
					}
				});
			    
		    	sendBtn.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		try {
			    			String value = enote.getText().toString();
			    			String noteId = (String)noteView.getTag();
			        	    if (!value.isEmpty() && !noteId.isEmpty()) {
			    				noteValue.setText(value);
					        	noteValue.setVisibility(View.VISIBLE);
					        	enote.setVisibility(View.GONE);
					        	sendBtn.setVisibility(View.GONE);
					        	cancel.setVisibility(View.GONE);

				        		_lastValue = null;
			        			_lastEdit = null;
			        			_lastSend = null;
			        			_lastCancel = null;

			        			note.put("note_value", value);
					        	note.put("note_id", noteId);
					        	note.put("meeting_uid", _currentMeeting.optString("meeting_uid"));
					        	WmServerMgr.getInstance().methodSetNote(note, getContext());
					        	
					        	WmUtils.hideKeyboard(v, getContext());
			        	    }
			        	}
			    		catch (Exception e) {    			    	
			    		}
			    	}
			    });
	       	}
		}
		else {						
			// Any other type is a photo: a local note shows its file or Uri at once, and a loaded
			// one asks WmUpload to fetch a 400-pixel-high version.
			try {
				final ImageView noteImage = new ImageView(getContext());
		       	RelativeLayout.LayoutParams rlp8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		       	rlp8.addRule(RelativeLayout.BELOW, dateView.getId());
		       	rlp8.topMargin = rlp8.bottomMargin = (int)(20 * scale);
		       	rlp8.leftMargin = (int)(45 * scale);
		       	noteImage.setLayoutParams(rlp8);
		       	noteHeader.addView(noteImage);
				noteImage.setOnClickListener(new View.OnClickListener() {
			    	@Override
			    	public void onClick(View v) {
			    		// Local photos are tagged "noteImage" and open nothing when tapped. For
			    		// loaded ones the tag holds the image's path, used for the full-size
			    		// request.
			    		if (noteImage.getTag().equals("noteImage"))
			    			return;
			
			    		try {
			       			showProgressBar();
							_notesViewerImg.setImageBitmap(null);
		        	    	_notesViewer.setVisibility(View.VISIBLE);
		        	    	
			    			JSONObject imageRequest = new JSONObject();
							// The viewer asks for an image 0.9 times the screen's x size wide;
							// with x = 1080, that is "w_972/" followed by the path.
							imageRequest.put("url", WmApplication.cloudinaryPrefix + "w_" + (int)(0.9 * displaySize.x) + "/" + noteImage.getTag());
							imageRequest.put("imageView", _notesViewerImg);
			
							WmUpload upload = new WmUpload(getContext());
							upload.execute(imageRequest);
			    		}
			    		catch(Exception e) {
			    		}
			    	}
				});
				
				if (note.has("path")) {
					noteImage.setTag("noteImage");
					Bitmap bitmap = BitmapFactory.decodeFile(note.optString("path"));
					// Scales to 400 pixels high and keeps the aspect ratio: a 3000 x 4000 photo
					// gives s = 0.1 and becomes 300 x 400.
					float s = 400.0F / bitmap.getHeight(); 
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * s), 400, false);					
					noteImage.setImageBitmap(bitmap);
				}
				else if (note.has("uri")) {
					noteImage.setTag("noteImage");
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), (Uri)note.opt("uri"));
					float s = 400.0F / bitmap.getHeight(); 
					bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * s), 400, false);					
					noteImage.setImageBitmap(bitmap);
				}
				else {
					JSONObject imageRequest = new JSONObject();
					String note_value = note.optString("note_value");
					// Keeps only what follows "/upload/" (8 characters), so the prefix can be
					// joined with a size part such as "h_400/". A value without that marker is
					// used whole.
					if (note_value.contains("/upload/"))
						note_value = note_value.substring(note_value.indexOf("/upload/") + 8);
					noteImage.setTag(note_value);
					imageRequest.put("url", WmApplication.cloudinaryPrefix + "h_400/" + note_value);					
					imageRequest.put("imageView", noteImage);

					WmUpload upload = new WmUpload(getContext());
					upload.execute(imageRequest);
				}
			}
			catch(Exception e) {
				Timber.d("showNote exception => " + e.toString());
			}
		}
		
		return noteView;
	}
	
	/**
	 * Deleting is a note update: an empty public chat note with the id, deleted set to true and
	 * the meeting uid, sent through methodSetNote. Failures are ignored.
	 */
	public void deleteNote(String noteId) {
		try {
			JSONObject newNote = new JSONObject();
			newNote.put("note_type", "chat");
			newNote.put("note_value", "");
			newNote.put("privacy", "public");
			newNote.put("note_id", noteId);
			newNote.put("deleted", true);
			newNote.put("meeting_uid", _currentMeeting.optString("meeting_uid"));
			WmServerMgr.getInstance().methodSetNote(newNote, getContext());
		}
		catch (Exception e) {			
		}
	}
	
	/**
	 * Runs on the UI thread. With an empty request_id it builds a note from type and value,
	 * registers it with WmShared, draws it at the top and sends it. With a request_id it only
	 * looks the stored note up and shows the marker on the open block.
	 */
	public void addNote(final String type, final String value, final String request_id) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {		
					JSONObject note = null;
					if (request_id.isEmpty()) { 
						note = new JSONObject();
						note.put("note_type", type);
						note.put("note_value", value);
						note.put("privacy", _accessView.getText().toString().substring(1));
						note.put("owner_email", WmMeetings.getInstance().defaultEmail());
						note.put("owner_name", WmMeetings.getInstance().defaultEmail());
						note.put("updated", new Date().getTime() / 1000);
					}
					else {
						note = WmShared.getInstance().getDict(request_id);
					}

					if (request_id.isEmpty()) { 
				        String rid = WmShared.getInstance().addDict(note);
				        note.put("request_id", rid);
						note.put("meeting_uid", _currentMeeting.optString("meeting_uid"));
						note.put("timestamp_start", _currentMeeting.optLong("timestamp_start"));
						View v = showNote(note);
						// The WmShared id must be a decimal number, because it becomes the view
						// id; otherwise the catch logs the error after the note has been drawn but
						// before it is sent.
						v.setId(Integer.valueOf(rid));
						_notesScroll.setVisibility(View.VISIBLE);
						WmServerMgr.getInstance().methodSetNote(note, getContext());
					}

					// The grid block's marker is shown only when the note belongs to the meeting
					// whose block is open.
					if (_currentMeetingView != null && _currentMeeting.optString("meeting_uid").equals(note.optString("meeting_uid")))
						_currentMeetingView.findViewWithTag("notesInd").setVisibility(View.VISIBLE);
				}
				catch (Exception ex){
					Timber.d("addNote exception => " + ex.toString());
				}
			}
		});
	}
	
	public void addNote(String type, String value) {
		addNote(type, value, "");
	}
	
	/**
	 * Order of the list: organizer first, then the current user when someone else organizes, then
	 * every other attendee in array order. The user's entry is left out of the last loop, so it
	 * never appears twice.
	 */
	private void showAttendees(JSONObject organizer, JSONArray attendees) {
		_peopleView.removeAllViews();
		
		showAttendee(organizer, true);
		boolean myMeeting = WmMeetings.isOrganizer(_currentMeeting);
		if (!myMeeting) {
			for (int i = 0; i < attendees.length(); i++) {
				JSONObject attendee = attendees.optJSONObject(i);
				if (WmMeetings.isMe(attendee.optString("email"))) {
					showAttendee(attendee, false);
					break;
				}
			}
		}
		
		for (int i = 0; i < attendees.length(); i++) {
			JSONObject attendee = attendees.optJSONObject(i);
			if (!WmMeetings.isMe(attendee.optString("email"))) {
				showAttendee(attendee, false);
			}
		}
	}
	
	/**
	 * Builds one person's row, tagged with the raw email. Rejected entries are skipped, which is
	 * how removed attendees disappear while staying in the array.
	 */
	private void showAttendee(final JSONObject attendee, final boolean organizer) {
		if (attendee.optString("status").equals("reject"))
			return;

		final RelativeLayout attendeeView = new RelativeLayout(getContext());
		attendeeView.setTag(attendee.optString("email"));
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		attendeeView.setLayoutParams(lp);
    	_peopleView.addView(attendeeView);
		if (!organizer) {
	    	View line = new View(getContext());
	    	RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(3 * scaleY));
	    	line.setLayoutParams(rlp4);
	    	line.setBackgroundColor(Color.parseColor("#e5e5e5"));
	    	attendeeView.addView(line);
		}
		
		final RelativeLayout removeView = new RelativeLayout(getContext());
		removeView.setId("removeView".hashCode());
    	RelativeLayout.LayoutParams removeViewRlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		removeViewRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeView.setLayoutParams(removeViewRlp);
		attendeeView.addView(removeView);

		TextView tempRemove = null;
		// The red Delete exists only on attendee rows, when the current user organizes a future
		// meeting; for everyone else removeView stays empty.
		if (WmMeetings.isOrganizer(_currentMeeting) && !organizer && WmMeetings.isFutureMeeting(_currentMeeting)) {
			tempRemove = new TextView(getContext());
			tempRemove.setBackgroundColor(Color.RED);
	       	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(200 * scaleY), (int)(160 * scaleY));
			tempRemove.setLayoutParams(rlp);
			tempRemove.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scaleY);
			tempRemove.setTextColor(Color.WHITE);
			tempRemove.setText("Delete");
			tempRemove.setGravity(Gravity.CENTER);
			removeView.addView(tempRemove);
			tempRemove.setVisibility(View.GONE);
			
			tempRemove.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("NewApi")
		    	@Override
		    	public void onClick(View v) {
		    		// Removal only sets the first matching entry's status to reject and removes
		    		// the row, so addAttendee can later reuse that slot.
		    		JSONArray attendees = _currentMeeting.optJSONArray("attendees");
					for (int i = 0; i < attendees.length(); i++) {
						JSONObject att = attendees.optJSONObject(i);
						if (!att.optString("email").equals(attendee.optString("email")))
							continue;
						
						try {
							att.put("status", "reject");
						}
						catch (Exception e) {							
						}
						break;
					}
					_peopleView.removeView(attendeeView);
					onFieldChange();
		    	}
		    });
			
			final TextView remove = tempRemove;
			// A swipe left of more than 20*scale pixels shows Delete, a swipe right hides it. The
			// listener consumes every event, so the row takes no other touches.
			attendeeView.setOnTouchListener(new View.OnTouchListener() {
				float startX;
				boolean locked = false;
				@Override
		    	public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						startX = event.getRawX();
						locked = false;
					}
					else {
						if (startX - event.getRawX() > 20 * scale) {
							locked = true;
							remove.setVisibility(View.VISIBLE);
						}
						if (event.getRawX() - startX > 20 * scale) {
							locked = true;
							remove.setVisibility(View.GONE);
						}
					}
					return true;
				}
			});
		}
				
		OvalShape circle = new OvalShape();
		RelativeLayout circleView = new RelativeLayout(getContext());
		circleView.setId("circleView".hashCode());
		ShapeDrawable circleDrawable = new ShapeDrawable(circle);
		circleDrawable.getPaint().setColor(Color.parseColor("#F1F1F1"));
		circleView.setBackground(circleDrawable);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int)(100 * scaleY), (int)(100 * scaleY));
		rlp2.leftMargin = (int)(40 * scaleX);
    	rlp2.topMargin = (int)(20 * scaleY);
    	rlp2.bottomMargin = (int)(20 * scaleY);
		circleView.setLayoutParams(rlp2);
		attendeeView.addView(circleView);
		
		String email = WmMeetings.normalizeEmail(attendee.optString("email"));
		// Avatar fallback order: stored photo, then the contact's base64 image, then a coloured
		// circle with the first letter of the name (of the email when the name is empty).
		if (!WmUtils.loadPhoto(email, circleView)) {
			// Falls back to the contact stored in WmShared under the normalized email. The value
			// "none" means no image; a data URI has everything up to the comma removed before
			// Base64 decoding.
			JSONObject contactInfo = WmShared.getInstance().getDict(email);
			ImageView attImage = null;
		   	if (contactInfo != null) {
				String imageStr = contactInfo.optString("image_base64");
				if (!imageStr.equals("none")) {
					String base64 = imageStr;
					if (base64.startsWith("data:"))
						base64 = base64.substring(base64.indexOf(',') + 1);
					byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
					Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
					if (bitmap != null) {
						bitmap = WmUtils.getCircledBitmap(bitmap);
						attImage = new ImageView(getContext());
			        	RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						attImage.setLayoutParams(rlp3);
						attImage.setImageBitmap(bitmap);
						circleView.addView(attImage);
					}
				}	
		   	}
		   	
		   	if (attImage == null) {
				circleDrawable.getPaint().setColor(WmUtils.randColor());
				
				TextView letter = new TextView(getContext());
		        RelativeLayout.LayoutParams letterRlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		        letterRlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				letter.setLayoutParams(letterRlp);
				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * scaleY);
				letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
				letter.setTextColor(Color.WHITE);
		       	// The letter comes from the name, or from the normalized email when the name is
		       	// empty.
		       	letter.setText((attendee.optString("name").isEmpty() ? email : attendee.optString("name")).substring(0, 1).toUpperCase());
		       	circleView.addView(letter);
		   	}
		}
		
		TextView availableLabel = new TextView(getContext());
		availableLabel.setTag("availabilityValue");
		availableLabel.setId("availableLabel".hashCode());
		// Shows the attendee's stored availability or "Unknown" until a conflicts result replaces
		// it. The dot below stays invisible until showAvailability(JSONObject, int) shows it.
		availableLabel.setText(attendee.has("availability") ? attendee.optString("availability") : "Unknown");
		RelativeLayout.LayoutParams availableLabelRlp = new RelativeLayout.LayoutParams((int)(200 * scaleX), LayoutParams.WRAP_CONTENT);
		if (organizer)
			availableLabelRlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			availableLabelRlp.addRule(RelativeLayout.LEFT_OF, removeView.getId());
		availableLabelRlp.topMargin = (int)(20 * scaleY);
		availableLabel.setLayoutParams(availableLabelRlp);
		availableLabel.setGravity(Gravity.LEFT);
		availableLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
		availableLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		availableLabel.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(availableLabel);
				
		ImageView availableView = new ImageView(getContext());
		availableView.setTag("availabilityInd");
		RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams((int)(30 * scaleY), (int)(30 * scaleY));
		rlp0.rightMargin = (int)(20 * scaleX);
		rlp0.topMargin = (int)(10 * scaleY);
		rlp0.addRule(RelativeLayout.ALIGN_TOP, availableLabel.getId());
		rlp0.addRule(RelativeLayout.LEFT_OF, availableLabel.getId());
		availableView.setLayoutParams(rlp0);
		availableView.setImageBitmap(WmUtils.getInstance().getBitmap("green_dot.png"));
		attendeeView.addView(availableView);
		availableView.setVisibility(View.INVISIBLE);

    	TextView attName = new TextView(getContext());
    	attName.setId("attName".hashCode());
       	RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
       	lp2.leftMargin = (int)(30 * scaleX);
       	lp2.topMargin = (int)(20 * scaleY);
       	lp2.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
    	attName.setLayoutParams(lp2);
	           	
        String name = WmMeetings.normalizeEmail(attendee.optString("name"));
       	LinearLayout isAttendingView = new LinearLayout(getContext());
        TextView statusView = new TextView(getContext());
        
		// The current user's row is named "Me". On a future meeting that someone else organizes it
		// also gets a "Going?" label with answer icons picked from the user's status.
		if (WmMeetings.isMe(email)) {
	       	attName.setText("Me");
	       	if (!organizer && WmMeetings.isFutureMeeting(_currentMeeting)) {
		       	RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		       	rlp6.addRule(RelativeLayout.CENTER_HORIZONTAL);
		       	rlp6.addRule(RelativeLayout.ALIGN_TOP, attName.getId());
				isAttendingView.setLayoutParams(rlp6);
		       	attendeeView.addView(isAttendingView);

		       	TextView attendingText = new TextView(getContext());
				LinearLayout.LayoutParams attendingTextLlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				attendingTextLlp.rightMargin = (int)(20 * scaleX);
				attendingText.setLayoutParams(attendingTextLlp);
				attendingText.setText("Going?");
				attendingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
		       	isAttendingView.addView(attendingText);
				
				LinearLayout.LayoutParams yesLlp = new LinearLayout.LayoutParams((int)(70 * scaleY), (int)(70 * scaleY));
				yesLlp.rightMargin = yesLlp.leftMargin = (int)(20 * scaleX);
					
				final ImageView yesView = new ImageView(getContext());
		       	final ImageView maybeView = new ImageView(getContext());
		       	final ImageView noView = new ImageView(getContext());

		       	String status = attendee.optString("status");
		       	if (status.equals("accept")) {
			       	yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_push.png"));
			       	maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
			       	noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
		       	}
		       	else if (status.equals("maybe")) {
			       	yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
			       	maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_push.png"));
			       	noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
		       	}
		       	else if (status.equals("decline")) {
			       	yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
			       	maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
			       	noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_push.png"));
		       	}
		       	else {
			       	yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
			       	maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
			       	noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
		       	}

				yesView.setLayoutParams(yesLlp);
		       	isAttendingView.addView(yesView);
	       	}
		}
		else {		        	
			attName.setText(name);
		}
		
		String status = attendee.optString("status");
		if (status.equals("accept"))
			status = "Accepted";
		// Status is shown with a capital first letter: "pending" becomes "Pending", and "accept"
		// is first changed to "Accepted". The organizer's row then shows "Organizer" instead.
		statusView.setText(status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase());
	    RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int)(200 * scaleX), LayoutParams.WRAP_CONTENT);
    	rlp7.addRule(RelativeLayout.ALIGN_LEFT, availableLabel.getId());
    	rlp7.addRule(RelativeLayout.BELOW, availableLabel.getId());
	    statusView.setLayoutParams(rlp7);
	    statusView.setGravity(Gravity.LEFT);
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scaleY);
		statusView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		statusView.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(statusView);
					
		if (organizer)
			statusView.setText("Organizer");
		
		attName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * scaleY);
		attName.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		attName.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(attName);

		TextView required = new TextView(getContext());
    	RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	rlp1.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
    	rlp1.addRule(RelativeLayout.BELOW, attName.getId());
    	rlp1.leftMargin = (int)(30 * scaleX);
    	required.setLayoutParams(rlp1);
    	required.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scaleY);
    	required.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    	required.setTextColor(Color.parseColor("#454545"));
		String type = attendee.optString("type");
    	// Type is shown only when it has at least two characters, capitalized the same way:
    	// "required" becomes "Required".
    	if (type.length() > 1)
    		required.setText(type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase());	    	
		attendeeView.addView(required);
	}
	
	/**
	 * Prepends seven days before the first loaded column, inserting header, grid and all-day
	 * columns at index 0 of each list so the three stay paired by index, then starts an
	 * importEvents task for that week.
	 */
	public void addWeekBefore() {
		Calendar cal = Calendar.getInstance();
		
		// The first column's tag gives the earliest loaded day; the new days count back from it
		// one at a time, and each is inserted at index 0 so the earliest ends up first.
		long left = getDayTs((String)_calendarLayout.getChildAt(0).getTag());
		
	    for (int d = 0; d < 7; d++) {	    	
	    	long ts = left - (d + 1) * 24 * 3600;

	    	ts = daySavingAdj(ts);

	    	cal.setTimeInMillis(ts * 1000);
			TextView dayHeader = new TextView(getContext());
			LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
    		lpDay.leftMargin = (int)(3 * scaleY);
			dayHeader.setLayoutParams(lpDay);
    		dayHeader.setText(new SimpleDateFormat("EEE d").format(cal.getTime()));
    		dayHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
    		dayHeader.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    		dayHeader.setGravity(Gravity.CENTER);
    		headerLayout.addView(dayHeader, 0);
    		
    		RelativeLayout dayLayout = new RelativeLayout(getContext());
       		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dayWidth, (int)(120 * 24 * scaleX));
    		lp2.leftMargin = (int)(3 * scaleY);
       		dayLayout.setLayoutParams(lp2);
       		_calendarLayout.addView(dayLayout, 0);
    		String dayTag = getDayTag(ts);       		
    		dayLayout.setTag(dayTag);
    		
       		LinearLayout dayMeetings = new LinearLayout(getContext());
       		dayMeetings.setTag(dayTag); 
       		dayMeetings.setOrientation(LinearLayout.VERTICAL);
       		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		lp4.leftMargin = (int)(3 * scaleY);
    		dayMeetings.setLayoutParams(lp4);
    		allDayLayout.addView(dayMeetings, 0);
    		
    		View placeHolder = new View(getContext());
    		placeHolder.setTag("placeholder");
    		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
    		placeHolder.setLayoutParams(lp6);
    		placeHolder.setBackgroundColor(Color.WHITE);				    		
    		dayMeetings.addView(placeHolder);
    					    		
    		LinearLayout dayGrid = new LinearLayout(getContext());
       		dayGrid.setOrientation(LinearLayout.VERTICAL);
    		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		dayGrid.setLayoutParams(rl);
       		dayLayout.addView(dayGrid);
       		
    		for (int h = 0; h < 24; h++) {	    			
	    		View lineView = new View(getContext());
	    		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(2 * scaleX));
	    		lp3.topMargin = h == 0 ? (int)(138 * scaleX) : (int)(118 * scaleX);
	    		lineView.setLayoutParams(lp3);
	    		lineView.setBackgroundColor(Color.LTGRAY);				    		
	    		dayGrid.addView(lineView);
    		}
    		
    		dayHeader.setBackgroundColor(Color.WHITE);
		    dayMeetings.setBackgroundColor(Color.WHITE);					    		
		    dayLayout.setBackgroundColor(Color.WHITE);
	    }
	    
	    try {
	    	JSONObject request = new JSONObject();
	    	// The import range is given in milliseconds: from seven days before the old first day
	    	// up to that day.
	    	request.put("start", (left - 7 * 24 * 3600) * 1000);
	    	request.put("end", (left) * 1000);
	    	(new WmAsync()).execute(new String[] { "importEvents", request.toString() });
	    }
	    catch (Exception e) {
	    }
	}
	
	/**
	 * Appends seven days after the last loaded column and starts an importEvents task for them.
	 * Their all-day placeholders are made as tall as the current all-day row, using dayMax.
	 */
	public void addWeekAfter() {
		Timber.d("WmWeekView::addWeekAfter");
		
		Calendar cal = Calendar.getInstance();

		long right = getDayTs((String)_calendarLayout.getChildAt(_calendarLayout.getChildCount() - 1).getTag());
		
	    for (int d = 0; d < 7; d++) {	    	
	    	long ts = right + (d + 1) * 24 * 3600;
	    	
	    	ts = daySavingAdj(ts);

	    	cal.setTimeInMillis(ts * 1000);
			TextView dayHeader = new TextView(getContext());
			LinearLayout.LayoutParams lpDay = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
    		lpDay.leftMargin = (int)(3 * scaleY);
			dayHeader.setLayoutParams(lpDay);
    		dayHeader.setText(new SimpleDateFormat("EEE d").format(cal.getTime()));
    		dayHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * scale);
    		dayHeader.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    		dayHeader.setGravity(Gravity.CENTER);
    		headerLayout.addView(dayHeader);
    		
    		RelativeLayout dayLayout = new RelativeLayout(getContext());
       		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(dayWidth, (int)(120 * 24 * scaleX));
    		lp2.leftMargin = (int)(3 * scaleY);
       		dayLayout.setLayoutParams(lp2);
       		_calendarLayout.addView(dayLayout);
    		String dayTag = getDayTag(ts);       		
    		dayLayout.setTag(dayTag);
    		
       		LinearLayout dayMeetings = new LinearLayout(getContext());
       		dayMeetings.setTag(dayTag); 
       		dayMeetings.setOrientation(LinearLayout.VERTICAL);
       		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		lp4.leftMargin = (int)(3 * scaleY);
    		dayMeetings.setLayoutParams(lp4);
    		allDayLayout.addView(dayMeetings);

    		View placeHolder = new View(getContext());
    		placeHolder.setTag("placeholder");
    		LinearLayout.LayoutParams lp6 = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX * Math.max(1, dayMax)));
    		placeHolder.setLayoutParams(lp6);
    		placeHolder.setBackgroundColor(Color.WHITE);				    		
    		dayMeetings.addView(placeHolder);
    					    		
    		LinearLayout dayGrid = new LinearLayout(getContext());
       		dayGrid.setOrientation(LinearLayout.VERTICAL);
    		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		dayGrid.setLayoutParams(rl);
       		dayLayout.addView(dayGrid);
       		
    		for (int h = 0; h < 24; h++) {	    			
	    		View lineView = new View(getContext());
	    		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(2 * scaleX));
	    		lp3.topMargin = h == 0 ? (int)(138 * scaleX) : (int)(118 * scaleX);
	    		lineView.setLayoutParams(lp3);
	    		lineView.setBackgroundColor(Color.LTGRAY);				    		
	    		dayGrid.addView(lineView);
    		}
    		
    		dayHeader.setBackgroundColor(Color.WHITE);
		    placeHolder.setBackgroundColor(Color.WHITE);					    		
		    dayLayout.setBackgroundColor(Color.WHITE);
	    }
	    
	    Timber.d("WmWeekView::addWeekAfter end");

	    try {
	    	JSONObject request = new JSONObject();
	    	// The import range starts one day after the old last day and ends eight days after it,
	    	// in milliseconds.
	    	request.put("start", (right + 1 * 24 * 3600) * 1000);
	    	request.put("end", (right + 8 * 24 * 3600) * 1000);
	    	(new WmAsync()).execute(new String[] { "importEvents", request.toString() });
	    }
	    catch (Exception e) {	    	
	    }

	}
	
	// moves a day timestamp that lands on 1:00 or 23:00 after a DST change back to midnight
	public long daySavingAdj(long ts) {	    	
    	// Day timestamps built by adding or subtracting whole 86400-second days land at 23:00 or
    	// 01:00 local time after a daylight-saving change. An hour is added or taken away to bring
    	// them back to midnight; any other hour is left as it is.
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(ts * 1000);	 
    	int hour = cal.get(Calendar.HOUR_OF_DAY);
    	
    	switch (hour) {
   	    	case 1: ts -= 3600; break;
   	    	case 23: ts += 3600; break;
    	}
    	
    	return ts;
	}
	
	/**
	 * Local date as yyyyMMdd. This string is the key that ties headers, grid columns, all-day
	 * columns and meetings together.
	 */
	public String getDayTag(long ts) {
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(ts * 1000);	    	
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}
	
	/**
	 * Turns a yyyyMMdd tag back into a timestamp. It sets year, month (0-based in Calendar) and
	 * day on the current time, then passes the result to WmUtils.getDayTs, so the time of day does
	 * not matter.
	 */
	public long getDayTs(String dayTag) {
		int year = Integer.valueOf(dayTag.substring(0, 4));
		int month = Integer.valueOf(dayTag.substring(4, 6)) - 1;
		int day = Integer.valueOf(dayTag.substring(6));

	    Calendar cal = Calendar.getInstance();
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.DATE, day);
	    
	    return WmUtils.getDayTs(cal.getTimeInMillis() / 1000);
	}
	
	/**
	 * Clears and redraws every loaded day between start and end on the UI thread, then resizes the
	 * all-day row, scrolls the grid to 8 AM and hides the spinner. Any exception is only logged,
	 * leaving the days that were already redrawn.
	 */
	public void showMeetings(final long start, final long end) {
		((Activity)getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					Timber.d("DEBUG SHOW MEETINGS");

					// yyyyMMdd tags compare as numbers in date order, so columns are picked by tag
					// value rather than by timestamp.
					Long startTag = Long.valueOf(getDayTag(start));
					Long endTag = Long.valueOf(getDayTag(end));
		
					for (int c = 0; c < _calendarLayout.getChildCount(); c++) {					    				    					    	
						RelativeLayout dayLayout = (RelativeLayout)_calendarLayout.getChildAt(c);
						Long dayTag = Long.valueOf((String)dayLayout.getTag());
						if (dayTag < startTag || dayTag > endTag)
							continue;				
		
						// Only the hour grid (child 0) stays; meeting blocks and availability
						// strips go.
						while (dayLayout.getChildCount() > 1)
							dayLayout.removeViewAt(1);
						
						// The all-day column at the same index as the grid column. Meetings were
						// inserted before the placeholder, so removing from index 0 while more
						// than one child is left keeps just the placeholder.
						LinearLayout dayMeetings = (LinearLayout)allDayLayout.getChildAt(c);
						while (dayMeetings.getChildCount() > 1)
							dayMeetings.removeViewAt(0);
					}
					
					WmMeetings meetings = WmMeetings.getInstance();
					for (int i = 0; i < meetings.count(); i++) {
						JSONObject m = meetings._meetings.get(i);
						if (m.has("removed"))
							continue;
						
						long mstart = m.optLong("timestamp_start");
		
						// Both ends are inclusive and compared in seconds against each meeting's
						// start; meetings marked removed are skipped.
						if (mstart < start || mstart > end)
							continue;
						
						String dayTag = getDayTag(mstart);
						
						RelativeLayout dayLayout = (RelativeLayout)_calendarLayout.findViewWithTag(dayTag);
						LinearLayout dayMeetings = (LinearLayout)allDayLayout.findViewWithTag(dayTag);
							
						if (dayLayout == null || dayMeetings == null) {
							Timber.d("Can't find dayLayout");
							continue;
						}
		
						String title = m.optString("meeting_name");
		
						// A meeting flagged all_day, or one lasting at least 1380 minutes, goes in
						// the all-day row instead of the timed grid.
						boolean allDay = m.optBoolean("all_day") || m.optInt("duration_minutes") >= 23 * 60;
						
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(mstart * 1000);
		
						final RelativeLayout meetingView = new RelativeLayout(getContext());
						// The block carries its meeting object as its tag, and the click handler
						// resolves it through WmMeetings.getMeeting.
						meetingView.setTag(m);
						meetingView.setBackgroundColor(WmUtils.getColor(m.optString("color")));
						
						TextView text = new TextView(getContext());
						// tagged for the panel, which renames the block and marks its notes
						text.setTag("meetingName");
						meetingView.addView(text);
						ImageView notesInd = new ImageView(getContext());
						notesInd.setImageBitmap(WmUtils.getInstance().getBitmap("notes_ind.png"));
						RelativeLayout.LayoutParams niLayout = new RelativeLayout.LayoutParams((int)(30 * scaleY), (int)(30 * scaleY));
						niLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						notesInd.setLayoutParams(niLayout);
						notesInd.setTag("notesInd");
						// The marker shows only when notes_total is positive; addNote and the
						// delete handler in showNote change it later by its notesInd tag.
						notesInd.setVisibility(m.optInt("notes_total") > 0 ? View.VISIBLE : View.GONE);
						meetingView.addView(notesInd);
						text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scaleY);
						text.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
						text.setTextColor(Color.WHITE);
						text.setGravity(Gravity.LEFT);
						text.setText(title);	
						
						if (dayLayout != null) {		
							if (allDay) {
					    		LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(dayWidth, (int)(80 * scaleX));
					    		meetingView.setLayoutParams(lp4);
					    		Timber.d("DEBUG ADD DAY MEETING => " + title);
					    		dayMeetings.addView(meetingView, 0);
							}
							else {	
								// findMeetingConflicts is expected to fill conflicts (how many
								// meetings overlap this one) and shift (which of the equal slots
								// it takes), which split the column width below.
								meetings.findMeetingConflicts(m);
								int conflicts = m.optInt("conflicts");
								int shift = m.optInt("shift");

								// Both values are ints, so the division truncates before the cast:
								// 247 / (2 + 1) = 82, and shift 1 gives a left margin of 82.
								float w = dayWidth / (conflicts + 1);	    		 
							 	// Two units per minute, minus 2 so the next hour line shows: a
							 	// 60-minute meeting is 118 units high.
							 	RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams((int)w, (int)(scaleX * (2 * m.optLong("duration_minutes") - 2)));
							 	// Top is 120 per hour plus 2 per minute plus 20: a start at 9:30
							 	// gives 1080 + 60 + 20 = 1160, just under the line for 9 o'clock.
							 	lp3.topMargin = (int)(scaleX * (120 * cal.get(Calendar.HOUR_OF_DAY) + 2 * cal.get(Calendar.MINUTE) + 20));
					       		lp3.leftMargin = (int)(shift * w);
					    		meetingView.setLayoutParams(lp3);
						       	dayLayout.addView(meetingView);
							}
					       	
					    	meetingView.setOnClickListener(new View.OnClickListener() {
						    	@Override
						    	public void onClick(View v) {
						    		// Another block can be opened only when no meeting is open or
						    		// the open one has no unsaved edits (save hidden); the
						    		// previous meeting and its clone go to onChangeMeeting first.
						    		if (_currentMeeting == null || _saveView.getVisibility() != View.VISIBLE) {
							    		WmMeetings.getInstance().onChangeMeeting(_currentMeeting, _currentMeetingClone);
							    		JSONObject meeting = WmMeetings.getInstance().getMeeting((JSONObject)v.getTag());
							    		if (meeting != null) {
							    			_currentMeeting = meeting;
							    			try {							    				
							    				// Turning the meeting into a string and parsing it
							    				// again gives a fully separate copy, so edits to
							    				// _currentMeeting do not reach the clone.
							    				_currentMeetingClone = new JSONObject(meeting.toString());
							    			}
							    			catch (Exception ex) {
							    				Timber.d("TEST clone exception => " + ex.toString());
							    			}
							    			_currentMeetingView = meetingView;
							    			onSelectMeeting();								    				
							    		}
						    		}
						    	}
						    });
						}
					}
		
					for (int i = 0; i < allDayLayout.getChildCount(); i++) {
						LinearLayout dayMeetings = (LinearLayout)allDayLayout.getChildAt(i);
						// Counts all-day meetings per column, minus the placeholder, and keeps the
						// highest count seen so far.
						dayMax = Math.max(dayMax, dayMeetings.getChildCount() - 1);
					}
					
					// The all-day row is 80 units per meeting of the fullest column, at least one
					// row high.
					int dayHeight = (int)(80 * scaleX * Math.max(1, dayMax));
				 	RelativeLayout.LayoutParams rlp0 = (RelativeLayout.LayoutParams)allDayLabel.getLayoutParams();
				 	rlp0.height = dayHeight;
				 	allDayLabel.setLayoutParams(rlp0);
		
					for (int i = 0; i < allDayLayout.getChildCount(); i++) {
						LinearLayout dayMeetings = (LinearLayout)allDayLayout.getChildAt(i);
						int childs = dayMeetings.getChildCount();
						LinearLayout.LayoutParams lp4 = (LinearLayout.LayoutParams)dayMeetings.getChildAt(childs - 1).getLayoutParams();
						// Each placeholder fills what its meetings leave: with dayMax 3 (240
						// units) and one meeting, 240 - 80 = 160.
						lp4.height = (int)(dayHeight - (80 * scaleX) * (childs - 1));
						dayMeetings.getChildAt(childs - 1).setLayoutParams(lp4);
					}
					
					// 8 * 120 units down puts the 8 AM row at the top of the grid.
					_weekScroll.smoothScrollTo(0, (int)(8 * scaleX * 120));
					
					hideProgressBar();
				}
				catch (Exception ex) {
					Timber.d("WmWeekView::showMeetings exception => " + ex.toString());
				}
			}
		});		
	}
	
	/**
	 * Fills the date, time and all-day fields on both pages from the open meeting. All-day
	 * meetings hide start and duration, and the checkboxes can be changed only by the organizer.
	 */
	public void showMeetingTime() {
 		Calendar cal = Calendar.getInstance();

 		cal.setTimeInMillis(_currentMeeting.optLong("timestamp_start") * 1000);
 		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM dd");
        _startDate.setText(dateFormat.format(cal.getTime()));
        _peopleStartDate.setText(dateFormat.format(cal.getTime()));

        // Reuses the formatter with a 12-hour pattern for the start time.
        dateFormat.applyPattern("hh:mm a");
        _startTime.setText(dateFormat.format(cal.getTime()));
        _peopleStartTime.setText(dateFormat.format(cal.getTime()));
        
 		// Same all-day rule as showMeetings: the flag, or at least 1380 minutes.
 		boolean allDay = _currentMeeting.optBoolean("all_day") || _currentMeeting.optInt("duration_minutes") >= 23 * 60;
 		_allDay.setChecked(allDay);
 		_allDay.setEnabled(WmMeetings.isOrganizer(_currentMeeting));
 		_peopleAllDay.setChecked(allDay);
 		_peopleAllDay.setEnabled(WmMeetings.isOrganizer(_currentMeeting));

 		if (allDay) {
 			_startTime.setVisibility(View.INVISIBLE);
 			_peopleStartTime.setVisibility(View.INVISIBLE);
 			_duration.setVisibility(View.INVISIBLE);
 			_peopleDuration.setVisibility(View.INVISIBLE);
 		}
 		else {
 			_startTime.setVisibility(View.VISIBLE);
 			_peopleStartTime.setVisibility(View.VISIBLE);
 			_duration.setVisibility(View.VISIBLE);
 			_peopleDuration.setVisibility(View.VISIBLE);
 		}
 		 
 		showDuration(_currentMeeting.optInt("duration_minutes"));
	}
	
	/**
	 * Formats minutes after midnight on a 12-hour clock: 0 gives "12:00 AM", 750 gives "12:30 PM"
	 * (hour 12 is kept), and 810 gives "01:30 PM".
	 */
	public void showStartTime(int minutes) {
		int h = minutes / 60;
		String s = h < 12 ? "AM" : "PM";
		if (h > 12)
			h -= 12;
		if (h == 0)
			h = 12;
		 
		_startTime.setText(String.format("%02d:%02d %s", h, minutes % 60, s));
		_peopleStartTime.setText(String.format("%02d:%02d %s", h, minutes % 60, s));
	}
	
	/**
	 * Hours are taken after removing whole days, and each part appears only if non-zero: 90 gives
	 * "1h 30m", 45 gives "45m", 60 gives "1h " with a trailing space, and 1500 wraps to "1h ".
	 */
	public void showDuration(int minutes) {
		int h = (minutes % (24 * 60)) / 60;
		int m = minutes % 60;
		
		String t = "";
		if (h >= 1)
			t += String.format("%dh ", h);
		if (m > 0)
			t += String.format("%dm", m);
		
		_duration.setText(t);
		_peopleDuration.setText(t);
	}
	
	/**
	 * Marks the open meeting as changed. Back and delete give way to cancel and save, and the grid
	 * will not open another meeting until one of those is used.
	 */
	private void onFieldChange() {
		if (_currentMeeting != null) {
			_backView.setVisibility(View.GONE);
			_deleteView.setVisibility(View.GONE);
			_cancelView.setVisibility(View.VISIBLE);
			_saveView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Redraws every loaded day, from the first column's tag to the last one's.
	 */
	private void refreshView() {		
		int count = _calendarLayout.getChildCount();
		if (count > 0)
			showMeetings(getDayTs((String)_calendarLayout.getChildAt(0).getTag()),
					getDayTs((String)_calendarLayout.getChildAt(count - 1).getTag()));
	}

	/**
	 * Hides the panel and resets the availability button. With save, WmMeetings.onChangeMeeting
	 * receives the edited meeting and its clone first. Then the grid scrolls back to a week
	 * boundary.
	 */
	public void closeMeeting(boolean save) {
		if (save) 
			WmMeetings.getInstance().onChangeMeeting(_currentMeeting, _currentMeetingClone);
 		_dataViewLayout.setVisibility(View.GONE);
 		_saveView.setVisibility(View.GONE);
		if (_checkAvProgress != null)
			_checkAvProgress.setVisibility(View.GONE);
		_checkAvBtn.setVisibility(View.VISIBLE);

		_currentMeeting = null;	
		
		int weekSize = (int)(7 * (dayWidth + 3 * scaleY));
		// Snaps to the start of the current week: with scrollX 2500 and a week of 1750, 2500 - 750
		// = 1750.
		int scrollTo = calendarScroll.getScrollX() - (calendarScroll.getScrollX() % weekSize);
		scrollCalendar(scrollTo, 200);
	}
	
	/**
	 * Fills every panel page from _currentMeeting, which the block click handler sets together
	 * with _currentMeetingView just before calling this.
	 */
	private void onSelectMeeting() {		
		hideProgressBar();
		
		_dataViewLayout.setVisibility(View.VISIBLE);
		
		// setBackgroundColor on the block gives it a ColorDrawable, so its colour can be read back
		// here for the panel's colour dot.
		int mcolor = ((ColorDrawable)_currentMeetingView.getBackground()).getColor();
		_colorDrawable.getPaint().setColor(mcolor);
		_color.invalidate();
		
		String meetingName = _currentMeeting.optString("meeting_name");
		 
		// A new meeting has no saved state to go back to, so back is hidden and cancel is the way
		// out.
		_backView.setVisibility(WmMeetings.isNew(_currentMeeting) ? View.GONE : View.VISIBLE);
		
		_title.setText(meetingName);
		_peopleTitle.setText(meetingName);
		showAttendees(_currentMeeting.optJSONObject("organizer"), _currentMeeting.optJSONArray("attendees"));
		
		_notesTitle.setText(meetingName);
		_notesView.removeAllViews();
		refreshNotes();		
		
		_etitle.setVisibility(View.GONE);
 		showMeetingTime();
 		
		_location.setText(_currentMeeting.optString("meeting_location"));
 		// A new meeting picks its calendar from the spinner, pre-selected by calendar_id against
 		// each calendar's uid, or else by calendar_local_id against its id. An existing meeting
 		// shows its calendar name as fixed text.
 		if (WmMeetings.isNew(_currentMeeting)) {
 			_calendarName.setVisibility(View.GONE);
 			_calendarSpinner.setVisibility(View.VISIBLE);
 			if (_currentMeeting.has("calendar_id")) {
 				String uid = _currentMeeting.optString("calendar_id");
 				for (int i = 0; i < WmCalendarMgr._myCalendars.length(); i++) {
 					if (WmCalendarMgr._myCalendars.optJSONObject(i).optString("uid").equals(uid)) {
 						_calendarSpinner.setSelection(i);
 						break;
 					}
 				}
 			}
 			else if (_currentMeeting.has("calendar_local_id")) {
 				String cal_id = _currentMeeting.optString("calendar_local_id");
 				for (int i = 0; i < WmCalendarMgr._myCalendars.length(); i++) {
 					if (WmCalendarMgr._myCalendars.optJSONObject(i).optString("id").equals(cal_id)) {
 						_calendarSpinner.setSelection(i);
 						break;
 					}
 				}
 			}
 		}
 		else {
 			_calendarName.setVisibility(View.VISIBLE);
 			_calendarSpinner.setVisibility(View.GONE);
 			JSONObject calObj = WmMeetings.getInstance().getMeetingCalendar(_currentMeeting);
 			if (calObj != null)
 				_calendarName.setText(calObj.optString("name"));
 			else
 				_calendarName.setText(_currentMeeting.optString("calendar_name"));
 		}

		// Delete is offered only for saved meetings, and only while there are no unsaved edits.
		if (!WmMeetings.isNew(_currentMeeting) && _saveView.getVisibility() != View.VISIBLE)
 			_deleteView.setVisibility(View.VISIBLE);
	}
}
