/*
 * Builds three reusable dialogs once, in the constructor, and shares them through a single
 * instance: meeting tags, attendee options and note options. All sizes and margins are scaled by
 * WmView.scaleX and scaleY. Each show method first loads its target (the current meeting's tags,
 * an attendee JSON object or a WmNote) into shared fields and widgets, then shows the dialog. Each
 * positive button writes the widget state back into that target. Tag editing works on a separate
 * _tags array that row widgets mutate; Save pushes it into WmMeetings.currentMeeting() and the
 * server. refreshTags(JSONArray) supplies the autocomplete suggestions kept in _options.
 */
package com.brimelix.wanameet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimelix.wanameet.http.WmServerMgr;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressLint("RtlHardcoded")
public class MeWidgets {
	/**
	 * Holds the single instance. It keeps the Context given on the first creation for the life of
	 * the process.
	 */
	private static MeWidgets _instance = null;

	Context _context = null;
	
	/**
	 * Creates the instance only on the first call; any Context passed on later calls is ignored.
	 */
	public static MeWidgets getInstance(Context context) {
		if (_instance == null)
			_instance = new MeWidgets(context);
		
		return _instance;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static MeWidgets getInstance() {
		return _instance;
	}
	
	/**
	 * _options holds suggestion objects from refreshTags(JSONArray). _tags is the working tag list
	 * for the open tags dialog and is only created by showTags(), so addTag() and the row
	 * listeners need showTags() to have run first.
	 */
	JSONArray 				_options = null;
	JSONArray 				_tags = null;
	
	/**
	 * Child order inside _tagsView is fixed: index 0 is _newTag, index 1 is _teams, and tag rows
	 * follow. refreshTags() relies on this order.
	 */
	LinearLayout 			_tagsView;
	AutoCompleteTextView 	_newTag;
	CheckBox 				_teams;
	AlertDialog 			_tagsDialog;
	
	Spinner 				_attOptions;
	CheckBox 				_isModerator;
	AlertDialog 			_attDialog;
	/**
	 * The attendee object passed to showAttDialog. The Done handler reads its email and writes its
	 * type into the meeting's matching attendee entries.
	 */
	JSONObject 				_att;
	
	/**
	 * The note passed to showNoteDialog. Save and Delete act on whichever note was shown last.
	 */
	WmNote 					_currentNote;
	EditText 				_titleView;
	Spinner 				_accessView;
	CheckBox 				_isAgenda;
	CheckBox 				_isSummary;
	AlertDialog 			_noteDialog;	
	
	MeWidgets(Context context) {
		_context = context;
		
		_tagsView = new LinearLayout(context);
		
		// The fixed height is 1000 units scaled vertically, so on a device with scaleY 0.5 the tag
		// list area is 500 px tall.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1000*WmView.scaleY));
		_tagsView.setLayoutParams(lp);
		_tagsView.setOrientation(LinearLayout.VERTICAL);
		
		_newTag = new AutoCompleteTextView(context);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = (int)(40*WmView.scaleX);
		lp1.rightMargin = (int)(80*WmView.scaleX);
		_newTag.setLayoutParams(lp1);
		
		_newTag.setHint("Add tag");
		_newTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50*WmView.scaleY);
		_newTag.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		_newTag.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// A threshold of 1 shows suggestions from _options after the first typed character.
		_newTag.setThreshold(1);
		
	    _tagsView.addView(_newTag);
		
		// Choosing a suggestion adds it at once. addTag() then finds the chosen title in _options
		// and reuses that option object, keeping its id.
		_newTag.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				addTag();
		    }
		});
		
		_newTag.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false, so the editor action is not reported as consumed after the tag is
				// added.
				addTag();
				return false;
			}
		});

		_teams = new CheckBox(context);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.leftMargin = (int)(40*WmView.scaleX);
		_teams.setLayoutParams(lp2);
		
		_teams.setHint("Show organization tags");
		_teams.setChecked(false);
		
		_tagsView.addView(_teams);

		// Any toggle rebuilds the rows, so team tags appear or disappear immediately.
		_teams.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	refreshTags();
		    }
		});
		
		_tagsDialog = new AlertDialog.Builder(context)
		   .setTitle("Meeting tags")
		   .setView(_tagsView)
		   .setNegativeButton("Cancel", null)
		   .setPositiveButton("Save", new DialogInterface.OnClickListener() 
		   {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  try {
		    		  // Commits any text still in the input field before saving, so a typed but
		    		  // unconfirmed tag is included.
		    		  addTag();
				  		
				  	// The array sent still contains entries flagged "deleted", so the server call
				  	// carries the deletions along with the rest of the tags.
				  	WmMeetings.currentMeeting().put("tags", _tags);
			        WmMeetings.currentMeeting().put("event_type", "update");
			        
			        WmServerMgr.getInstance().methodSetMeetingEvent(_context, WmMeetings.currentMeeting());
			        
			        // Drop tags marked as deleted once the server has been told about them
			        for (int i=0; i<_tags.length(); i++) {
			        	if (_tags.optJSONObject(i).optBoolean("deleted")) {
			        		// After remove(i) the next entry shifts into index i, so i-- makes the
			        		// loop test it. For flags [false, true, true] at i=1, index 1 is
			        		// removed, i returns to 1, and the former index 2 is checked and
			        		// removed too.
			        		_tags.remove(i);
			        		i--;
			        	}
			        }
			        WmMeetings.currentMeeting().put("tags", _tags);
					// Redraws the tag list in the meeting details view from the updated meeting.
					WmView.getInstance()._detailsView.showMeetingTags();
				  } catch (final Exception ex) {
					  Timber.d("Meeting tags exception => " + ex.toString());
				  }
		      }
		   })
		   .create();
		
		RelativeLayout attView = new RelativeLayout(context);

		_attOptions = new Spinner(context);
		// Views built in code have no id, so a hash of a fixed string is assigned. RelativeLayout
		// BELOW rules can then refer to it.
		_attOptions.setId("attOptions".hashCode());
		_attOptions.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, new String[] {"Required", "Optional", "Shared"}));
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = (int)(30*WmView.scaleX);
		rlp.leftMargin = (int)(50*WmView.scaleX);
		_attOptions.setLayoutParams(rlp);
		
		attView.addView(_attOptions);
		
		_isModerator = new CheckBox(context);
		_isModerator.setHint("Meeting Moderator");
		
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp1.addRule(RelativeLayout.BELOW, _attOptions.getId());
		rlp1.topMargin = (int)(30*WmView.scaleX);
		rlp1.leftMargin = (int)(50*WmView.scaleX);
		_isModerator.setLayoutParams(rlp1);
		
		attView.addView(_isModerator);
		
		_attDialog = new AlertDialog.Builder(context)
		   .setTitle("Attendee Options")
		   .setView(attView)
		   .setNegativeButton("Cancel", null)
		   .setPositiveButton("Done", new DialogInterface.OnClickListener() 
		   {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  try {
		    		  // The server call is made only when the checkbox disagrees with the stored
		    		  // moderator. For example, if moderator_email is "a@x" and the attendee is
		    		  // "a@x" with the box unchecked, moderator_email is cleared locally and an
		    		  // empty email is sent.
		    		  String email = _att.optString("email");
			    	  String moderatorEmail = WmMeetings.currentMeeting().optString("moderator_email", "");
			    	  boolean isModerator  = moderatorEmail.equals(email);
			    	  if (_isModerator.isChecked() && !isModerator) {
			    		  WmMeetings.currentMeeting().put("moderator_email", email);
			    		  WmServerMgr.getInstance().methodSetMeetingModerator(WmMeetings.currentUid(), 0L, email, context);
			    	  } else if (!_isModerator.isChecked() && isModerator) {
			    		  WmMeetings.currentMeeting().put("moderator_email", "");
			    		  WmServerMgr.getInstance().methodSetMeetingModerator(WmMeetings.currentUid(), 0L, "", context);
			    	  }
			    	  
		    		  JSONArray attendees = WmMeetings.currentMeeting().optJSONArray("attendees");
			    	  // Every attendee with a matching email gets the selected type, not just the
			    	  // first. Spinner positions map as 0 to "required", 1 to "optional" and 2
			    	  // ("Shared") to "non_participant".
			    	  for (int i=0; i<attendees.length(); i++) {
			    		  if (attendees.optJSONObject(i).optString("email").equals(email)) {
			    			  String type = "";
			    			  switch (_attOptions.getSelectedItemPosition()) {
			    			  	case 0:
			    			  		type = "required";
			    			  		break;
			    			  		
			    			  	case 1:
			    			  		type = "optional";
			    			  		break;
			    			  		
			    			  	case 2:
			    			  		type = "non_participant";
			    			  		break;
			    			  }
			    			  attendees.optJSONObject(i).put("type", type);
			    		  	}
			    	  	}
			    	  
			    	  // Redraws the attendee list, then reports a field change. The type change
			    	  // itself is only written into the local meeting object here.
			    	  WmView.getInstance().showCurrentAttendees();
			    	  WmView.getInstance().onFieldChange();
			    	  
		    	  } catch (Exception e) {}
		      }
		   })
		   .create();

		RelativeLayout noteView = new RelativeLayout(context);
		
		_titleView = new EditText(context);
		_titleView.setId("titleView".hashCode());
		_titleView.setHint("Note title");

		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp2.topMargin = (int)(30*WmView.scaleX);
		rlp2.leftMargin = rlp2.rightMargin = (int)(60*WmView.scaleX);
		_titleView.setLayoutParams(rlp2);
		
		_titleView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		_titleView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		noteView.addView(_titleView);

		_accessView = new Spinner(context);
		_accessView.setId("accessView".hashCode());
		_accessView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, new String[] {"@public", "@private"}));
		
		RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp3.addRule(RelativeLayout.BELOW, _titleView.getId());
		rlp3.topMargin = (int)(30*WmView.scaleX);
		rlp3.leftMargin = (int)(50*WmView.scaleX);
		_accessView.setLayoutParams(rlp3);
		
		noteView.addView(_accessView);
		
		_isAgenda = new CheckBox(context);
		_isAgenda.setId("isAgenda".hashCode());
		_isAgenda.setHint("Meeting Agenda");
		
		RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp4.addRule(RelativeLayout.BELOW, _accessView.getId());
		rlp4.topMargin = (int)(30*WmView.scaleX);
		rlp4.leftMargin = (int)(50*WmView.scaleX);
		_isAgenda.setLayoutParams(rlp4);
		
		noteView.addView(_isAgenda);

		_isSummary = new CheckBox(context);
		_isSummary.setId("isSummary".hashCode());
		_isSummary.setHint("Meeting Summary");
		
		RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp5.addRule(RelativeLayout.BELOW, _isAgenda.getId());
		rlp5.topMargin = (int)(30*WmView.scaleX);
		rlp5.leftMargin = (int)(50*WmView.scaleX);
		_isSummary.setLayoutParams(rlp5);
		
		noteView.addView(_isSummary);
		
		// Agenda and summary are mutually exclusive
		_isAgenda.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// Only the checked transition clears the other box (setChecked(!isChecked) is
		    	// setChecked(false)). Unchecking leaves the other alone, so both boxes can end up
		    	// unchecked but never both checked.
		    	if (isChecked)
		    		_isSummary.setChecked(!isChecked);
		    }
		});

		_isSummary.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if (isChecked)
		    		_isAgenda.setChecked(!isChecked);
		    }
		});
		
		Button deleteBtn = new Button(context);
		deleteBtn.setText("Delete Note");
		
		RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp6.addRule(RelativeLayout.BELOW, _isSummary.getId());
		rlp6.topMargin = (int)(30*WmView.scaleX);
		rlp6.leftMargin = (int)(50*WmView.scaleX);
		deleteBtn.setLayoutParams(rlp6);
		
		deleteBtn.setBackgroundColor(Color.RED);
		deleteBtn.setTextColor(Color.WHITE);
		deleteBtn.setAlpha(0.8f);
		
		noteView.addView(deleteBtn);

		deleteBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Deletes the note shown last and hides the dialog without the Save handler
				// running.
				_currentNote.deleteNote();
				_noteDialog.hide();
			}
		});
		
		_noteDialog = new AlertDialog.Builder(context)
		   .setTitle("Note Options")
		   .setView(noteView)
		   .setNegativeButton("Cancel", null)
		   .setPositiveButton("Save", new DialogInterface.OnClickListener() 
		   {
		      @Override
		      public void onClick(DialogInterface dialog, int which) 
		      {
		    	  _currentNote.setTitle(_titleView.getText().toString());
					
				// Position 0 ("@public") saves "public"; any other position saves "private".
				_currentNote.setPrivacy(_accessView.getSelectedItemPosition()==0 ? "public":"private");	

				// Agenda takes precedence over summary. A note with neither box checked gets an
				// empty tag.
				_currentNote.setTag(_isAgenda.isChecked() ? "AGENDA" : (_isSummary.isChecked() ? "SUMMARY" : ""));
		
				_currentNote.save();
		      }
		   })
		   .create();
	}
	
	/**
	 * Builds one row for a tag object and appends it to _tagsView. Read-only tags (is_editable
	 * false) get only a label. Editable ones also get a privacy spinner and a delete icon whose
	 * listeners edit _tags.
	 */
	private void addTag(JSONObject tag) {
		final String id =  tag.optString("id");
		final String title =  tag.optString("title");
		final String privacy = tag.optString("privacy");
		boolean isEditable = tag.optBoolean("is_editable", true);
		
		final RelativeLayout tagView = new RelativeLayout(_context);
		
		// Each row view is tagged with the tag's id, which is empty for tags created locally.
		tagView.setTag(id);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int)(10*WmView.scaleY);
		lp.bottomMargin = (int)(10*WmView.scaleY);
		tagView.setLayoutParams(lp);
		
		_tagsView.addView(tagView);
		
		TextView label = new TextView(_context);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.leftMargin = (int)(50*WmView.scaleX);
		label.setLayoutParams(rlp);
		

		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50*WmView.scaleY);
		label.setTypeface(Typeface.create("Roboto", Typeface.NORMAL)); 		
		label.setText(title);
		
		tagView.addView(label);
		
		if (isEditable) {
			// The spinner restyles its item text views on every draw, so the selected item shows
			// in a smaller grey font.
			Spinner privacySpinner = new Spinner(_context) {
				public void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					for (int i=0; i<getChildCount(); i++) {
						TextView asText = (TextView)getChildAt(i);
						asText.setTextColor(Color.parseColor("#454545"));
						asText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
						asText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL)); 		
					}
				}
			};
			privacySpinner.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_dropdown_item, new String[] {"@public", "@private"}));
			// Any privacy value other than "public", including a missing one, shows "@private".
			privacySpinner.setSelection(privacy.equals("public") ? 0 : 1);
			
			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp1.rightMargin = (int)(100*WmView.scaleX);
			rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			privacySpinner.setLayoutParams(rlp1);
			
			tagView.addView(privacySpinner);
			
			privacySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Entries are matched by title because new tags have an empty id. Every entry
					// with the same title gets the new privacy.
					for (int i=0; i<_tags.length(); i++) {
						boolean sameTitle = _tags.optJSONObject(i).optString("title").equals(title);
						try {
							if (sameTitle) {
								_tags.optJSONObject(i).put("privacy", position==0 ? "public" : "private");
							}
						} catch (Exception e) {}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			ImageView delete = new ImageView(_context);
			delete.setImageBitmap(WmUtils.getInstance().getBitmap("black_x.png"));
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int)(40*WmView.scaleX), (int)(40*WmView.scaleX));
			rlp2.rightMargin = (int)(40*WmView.scaleX);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rlp2.addRule(RelativeLayout.CENTER_VERTICAL);
			delete.setLayoutParams(rlp2);
			
			tagView.addView(delete);
			
			delete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					_tagsView.removeView(tagView);
					// New tags are dropped outright, saved ones are only flagged as deleted
					for (int i=0; i<_tags.length(); i++) {
						if (_tags.optJSONObject(i).optString("title").equals(title)) {
							// An empty id means the tag was never saved, so it is removed
							// outright. Otherwise it is only flagged, and the Save handler sends
							// it before dropping it. The break means only the first entry with
							// that title is affected.
							if (id.isEmpty()) {
								_tags.remove(i);
							} else {
								try {
									_tags.optJSONObject(i).put("deleted", true);
								} catch (Exception e) {}
							}
							break;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Adds the typed text as a tag. A title that exactly matches a suggestion reuses that
	 * suggestion object; any other title becomes a new public tag with an empty id. Titles already
	 * in _tags are not checked, so adding the same title twice yields two entries.
	 */
	public void addTag() {
		WmUtils.hideKeyboard(_newTag, _context);
		String tag = _newTag.getText().toString();
		if (tag.isEmpty()) return;
		
		_newTag.setText("");

		for (int i=0; _options!=null && i<_options.length(); i++) {
			JSONObject labelObj = _options.optJSONObject(i);
			if (labelObj.optString("title").equals(tag)) {
				// Appends the option object itself rather than a copy, so later privacy or delete
				// edits also show up in that _options entry.
				_tags.put(labelObj);
				refreshTags();
				return;
			}
		}

		try {
    		JSONObject tagObj = new JSONObject();
    		tagObj.put("id", "");
    		tagObj.put("title", tag);
    		tagObj.put("privacy", "public");
    		tagObj.put("deleted", false);
    		_tags.put(tagObj);
			refreshTags();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds the tag rows from _tags in a fixed order: editable tags first, then read-only tags
	 * that are not team tags. Team tags are added last, and only when the organization checkbox is
	 * checked. Tags flagged as deleted get no row.
	 */
	public void refreshTags() {
		// Keep the input field and the checkbox, rebuild the tag rows
		while (_tagsView.getChildCount() > 2) {
			// Removes rows from index 2 until only _newTag and _teams remain.
			_tagsView.removeViewAt(2);
		}
		
		// Three passes over _tags set the display order. For example, if _tags is [team tag T,
		// read-only R, editable E] and _teams is checked, the rows appear as E, R, T.
		for (int i=0; _tags!=null && i<_tags.length(); i++) {
			JSONObject label = _tags.optJSONObject(i);
			if (label!=null && !label.optBoolean("deleted")) {
				boolean isEditable = label.optBoolean("is_editable", true);
				if (isEditable) addTag(label);
			}
		}
		for (int i=0; _tags!=null && i<_tags.length(); i++) {
			JSONObject label = _tags.optJSONObject(i);
			if (label!=null && !label.optBoolean("deleted")) {
				boolean isEditable = label.optBoolean("is_editable", true);
				if (!isEditable) {
					// A missing is_team_tag counts as false, so an unmarked read-only tag is
					// always shown.
					boolean teamTag =  label.optBoolean("is_team_tag");
					if (!teamTag) addTag(label);
				}
			}
		}
		
		boolean showTeams = _teams.isChecked();
		if (showTeams) {
			for (int i=0; _tags!=null && i<_tags.length(); i++) {
				JSONObject label = _tags.optJSONObject(i);
				if (label!=null && !label.optBoolean("deleted")) {
					boolean isEditable = label.optBoolean("is_editable", true);
					if (!isEditable) {
						boolean teamTag =  label.optBoolean("is_team_tag");
						if (teamTag) addTag(label);
					}
				}
			}
		}
	}
	
	/**
	 * Starts a fresh working array each time the dialog opens, with copies of the meeting's tag
	 * objects, so privacy and delete flags reach the meeting only through Save.
	 */
	public void showTags() {
		// Requests the frequent "tags" values from WmServerMgr each time the tags dialog opens.
		WmServerMgr.getInstance().methodGetFrequentValues("tags", _context);
		
		_tags = new JSONArray();
		
		JSONArray tags = WmMeetings.currentMeeting().optJSONArray("tags");
		
		for (int i=0; tags!=null && i<tags.length(); i++) {
			try {
				// Copies each object by serializing and reparsing it. Non-object entries are
				// skipped, and a copy that fails is dropped silently.
				if (tags.optJSONObject(i)!=null) _tags.put(new JSONObject(tags.optJSONObject(i).toString()));
			} catch (Exception e) {}
		}
		
		refreshTags();
		_tagsDialog.show();
	}
	
	/**
	 * A null or empty list leaves the previous suggestions in place. titles[i] is the title of
	 * _options[i], so the suggestion list has the same order as _options.
	 */
	public void refreshTags(JSONArray list) {
		if (list==null || list.length()==0) return;
		
		_options = list;
		String[] titles = new String[list.length()];
		for (int i=0; i<_options.length(); i++) {
			titles[i] = list.optJSONObject(i).optString("title");
		}
		_newTag.setAdapter(new ArrayAdapter<String>(_context, android.R.layout.simple_dropdown_item_1line, titles));
	}
	
	public void showAttDialog(JSONObject att, boolean isModerator) {
		_attDialog.setTitle(att.optString("name") + " Options");	
		
		String type = att.optString("type");
		// Any type other than "required" or "optional", including "non_participant" or a missing
		// type, selects position 2 ("Shared").
		if (type.equals("required")) _attOptions.setSelection(0);
		else if (type.equals("optional")) _attOptions.setSelection(1);
		else _attOptions.setSelection(2);
		
		_isModerator.setChecked(isModerator);
		
		_att = att;
		
		_attDialog.show();
	}
	
	public void showNoteDialog(WmNote note) {
		try {
			// Stored first so the Save and Delete handlers act on this note.
			_currentNote = note;
			
			JSONObject noteInfo = note.getInfo();
			
			_titleView.setText(noteInfo.optString("note_title"));
			
			String privacy = noteInfo.optString("privacy");
			_accessView.setSelection(privacy.equals("public") ? 0 : 1);
			
			// The tag comparison ignores case. Checking agenda fires its listener, which unchecks
			// summary, so leftover state from a previously shown note cannot leave both boxes
			// checked.
			if (noteInfo.optString("note_tag").equalsIgnoreCase("agenda")) {
				_isAgenda.setChecked(true);
			} else if (noteInfo.optString("note_tag").equalsIgnoreCase("summary")) {
				_isSummary.setChecked(true);
			} else {
				_isAgenda.setChecked(false);
				_isSummary.setChecked(false);
			}
			
			// Chat notes hide the title and both tag boxes but keep the privacy spinner. Save
			// still writes the hidden title field, which was filled from note_title.
			_titleView.setVisibility(noteInfo.optString("note_type").equals("chat") ? View.GONE : View.VISIBLE);
			_isAgenda.setVisibility(noteInfo.optString("note_type").equals("chat") ? View.GONE : View.VISIBLE);
			_isSummary.setVisibility(noteInfo.optString("note_type").equals("chat") ? View.GONE : View.VISIBLE);
			
			_noteDialog.show();
		} catch (Exception e){
		}
	}
}
