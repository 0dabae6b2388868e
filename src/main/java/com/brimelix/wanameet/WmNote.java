/*
 * Builds one meeting note as a card in WmView's notes list, and supplies the static action-item
 * rows, status picker and full-screen action-item editor that other views reuse. Each WmNote keeps
 * the note's JSON in _noteInfo and its action items in _actionItemList. A constructor fills these
 * and calls createNote, which adds the header, inserts the card and draws a chat line, big-note
 * text, action-item rows, a photo or attachment tiles according to _noteType. Edits are written
 * into the same JSON objects and sent through WmServerMgr's set-note, set-action-item and
 * delete-note calls. setId and setItemsIds later copy server ids onto the card and onto items
 * matched by mobile_temp_id, while the action-item editor keeps its overlay, assignee spinner and
 * search adapter in static fields that onBackPressed uses to close it.
 */
package com.brimelix.wanameet;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brimelix.wanameet.http.WmServerMgr;
import com.bridadex.AIGraph;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class WmNote {
  String[] PRIORITY_OPTIONS = {"1", "2", "3"};
  /**
   * Labels for the big-note privacy spinner. saveBig reads position 0 as "public" and any other
   * position as "private", and showBigView selects 0 only when the stored privacy equals "public".
   */
  String[] ACCESS_OPTIONS = {"@PUBLIC", "@PRIVATE"};

  /**
   * Creation time in milliseconds, set in every constructor. It is sent as request_id for new
   * notes and used as the card's view tag until a note id exists. Divided by 1000, it is also the
   * header time when _noteInfo has no "updated" value.
   */
  long _noteTs = 0;
  /**
   * Server id of the note. Empty means the note has not been stored yet, which createNote turns
   * into _isNew and saveNote into a timestamp request_id.
   */
  String _noteId = "";
  String _eventId = "";
  String _meetingHash = "";
  Context _context = null;
  /**
   * Set by createNote: true for new notes or when owner_email is the signed-in user. It gates the
   * header click, the access and tag labels, title editing and the big-note save button.
   */
  boolean _isMe;
  boolean _isNew;
  RelativeLayout _noteHeader = null;
  RelativeLayout _noteView = null;
  GridLayout _gridView = null;
  TextView _descriptionView = null;

  RelativeLayout _bigNoteView = null;
  RelativeLayout _bigHeaderView = null;
  ScrollView _bigBodyScroll = null;
  RelativeLayout _bigBodyView = null;
  TextView _titleView = null;
  TextView _bigTitleText = null;
  EditText _bigTitleView = null;
  Spinner _bigAccessView = null;
  TextView _accessView = null;
  TextView _tagView = null;
  LinearLayout _aiList = null;

  RelativeLayout _circleView = null;
  TextView _dateView = null;

  ImageView _elevationImg = null;

  /**
   * The note's JSON as sent to the server. The JSON constructors keep the caller's object, so
   * changes made here are visible to whoever passed it in, and getInfo returns this same object.
   */
  JSONObject _noteInfo = null;
  /**
   * Selects how createNote draws the body: "chat", "big", "photo", or anything else for the
   * attachment grid. A non-empty _actionItemList draws action items for every type except chat and
   * big.
   */
  String _noteType = "";
  String _noteValue = "";
  TextView _chatView = null;
  TextView _bigNoteText = null;
  EditText _bigNoteEdit = null;
  /**
   * Highlighted cards get a tinted background and a view whose onDraw scrolls the notes scroll
   * view to the card's position.
   */
  boolean _highlight = false;

  /**
   * Fixed view ids for the status icon, assignee name and due-date text. RelativeLayout rules in
   * the static row and editor builders refer to them.
   */
  @IdRes
  static final int STATUS_VIEW = 100;
  @IdRes
  static final int ASSIGNEE_NAME = 101;
  @IdRes
  static final int DUE_DATE = 102;

  /**
   * Working copy of the note's action items, read and written through get() and length(). getInfo
   * and saveNote copy get() into _noteInfo's "action_items" before the note is returned or sent.
   */
  MeJSONArray _actionItemList = new MeJSONArray();

  /**
   * Builds no view: only the context, an empty JSON and the timestamp are set, so createNote must
   * run before any view method is used.
   */
  WmNote(Context context) {
    try {
      _context = context;
      _noteInfo = new JSONObject();
      _noteTs = Calendar.getInstance().getTimeInMillis();
    } catch (Exception ex) {
    }
  }

  /**
   * Starts a new note from typed text. The owner, meeting uid and start come from WmMeetings, and
   * privacy comes from WmView's access spinner, where position 0 means public. Because _noteId is
   * still empty, createNote treats the note as new and posts it.
   */
  WmNote(String noteType, String noteValue, Context context) {
    _context = context;
    _noteType = noteType;
    _noteTs = Calendar.getInstance().getTimeInMillis();
    try {
      _noteInfo = new JSONObject();
      _noteInfo.put("owner_email", WmMeetings.getInstance().defaultEmail());
      _noteInfo.put("meeting_uid", WmMeetings.currentUid());
      _noteInfo.put("timestamp_start", WmMeetings.currentStart());
      _noteInfo.put("note_value", noteValue);
      // Any spinner position other than 0 is stored as "private".
      _noteInfo.put("privacy", (WmView.getInstance()._accessView.getSelectedItemPosition() == 0) ? "public" : "private");
      createNote();
    } catch (Exception ex) {
      Timber.d("WmNote exception => " + ex.toString());
    }
  }

  /**
   * Wraps an existing note JSON with a type chosen by the caller. _noteId is taken from note_id
   * when present; otherwise createNote treats the note as new and posts it.
   */
  WmNote(String noteType, JSONObject noteInfo, Context context) {
    _context = context;
    _noteInfo = noteInfo;
    _noteType = noteType;
    _noteTs = Calendar.getInstance().getTimeInMillis();
    if (noteInfo.has("note_id"))
      _noteId = noteInfo.optString("note_id");
    createNote();
  }

  //Create note view
  WmNote(JSONObject noteInfo, Context context, boolean highlight) {
    try {
      _context = context;
      _noteInfo = noteInfo;
      _highlight = highlight;
      _noteTs = Calendar.getInstance().getTimeInMillis();
      if (noteInfo.has("note_id"))
        _noteId = noteInfo.optString("note_id");
      if (noteInfo.has("note_value"))
        _noteValue = noteInfo.optString("note_value");
      if (noteInfo.has("action_items"))
        _actionItemList = new MeJSONArray(noteInfo.optJSONArray("action_items"));
      if (_actionItemList.length() > 0)
        _noteType = "ai";
      else
        _noteType = noteInfo.optString("note_type", "");
      if (_noteType.isEmpty()) {
        if (!_noteValue.isEmpty() && !_noteInfo.has("attachments")) {
          _noteType = "chat";
        }
      }
      createNote();
    } catch (Exception ex) {
    }
  }

  WmNote(JSONObject noteInfo, Context context) {
    this(noteInfo, context, false);
  }

  /**
   * Called once the server assigns an id. It stores the id in both the field and the JSON, then
   * removes the spinner that showNewImage places on the card, found by its "progressBar" tag.
   */
  public void setId(String noteId) {
    _noteId = noteId;
    try {
      _noteInfo.put("note_id", noteId);
    } catch (Exception ex) {
    }
    if (_noteView != null) {
      View progress = _noteView.findViewWithTag("progressBar");
      if (progress != null)
        _noteView.removeView(progress);
    }
  }

  //Merge new information from prefilled note with posted note
  public void setItemsIds(JSONObject noteInfo) {
    JSONArray actionItems = noteInfo.optJSONArray("action_items");
    for (int i = 0; i < actionItems.length(); i++) {
      JSONObject actionItem = actionItems.optJSONObject(i);
      String itemId = actionItem.optString("item_id", "");
      String tempId = actionItem.optString("mobile_temp_id", "");
      for (int j = 0; j < _actionItemList.length(); j++) {
        String localTempId = _actionItemList.get().optJSONObject(j).optString("mobile_temp_id", "");
        if (localTempId.equals(tempId)) {
          try {
            _actionItemList.get().optJSONObject(j).put("item_id", itemId);
          } catch (Exception ex) {
          }
          break;
        }
      }
    }
  }

  /**
   * Fills in an empty title and the login email when they are missing, and copies the current
   * action items in. The same object is returned, not a copy.
   */
  public JSONObject getInfo() {
    try {
      if (!_noteInfo.has("note_title"))
        _noteInfo.put("note_title", "");
      if (!_noteInfo.has("owner_email"))
        _noteInfo.put("owner_email", WmLogin.getInstance().getEmail());
      if (_actionItemList.length() > 0)
        _noteInfo.put("action_items", _actionItemList.get());
    } catch (Exception ex) {
    }
    return _noteInfo;
  }

  public String getId() {
    return _noteId;
  }

  public void setTitle(String noteTitle) {
    try {
      _noteInfo.put("note_title", noteTitle);
      if (_titleView != null)
        _titleView.setText(noteTitle);
    } catch (Exception ex) {
    }
  }

  public String getTitle() {
    return _noteInfo.optString("note_title");
  }

  /**
   * Privacy is stored as the bare word, while the header label shows it with a leading "@", the
   * same form as the ACCESS_OPTIONS texts.
   */
  public void setPrivacy(String notePrivacy) {
    try {
      _noteInfo.put("privacy", notePrivacy);
      if (_accessView != null)
        _accessView.setText("@" + notePrivacy);
    } catch (Exception ex) {
    }
  }

  /**
   * The tag is stored in lower case, but the label shows the text as given; showHeader later draws
   * the stored tag in upper case.
   */
  public void setTag(String noteTag) {
    try {
      _noteInfo.put("note_tag", noteTag.toLowerCase());
      if (_tagView != null)
        _tagView.setText(noteTag);
    } catch (Exception ex) {
    }
  }

  public long timestamp() {
    return _noteTs;
  }

  public String Id() {
    return _noteId;
  }

  public String getType() {
    return _noteType;
  }

  public boolean hasView() {
    return (_noteView != null);
  }

  /**
   * Builds the whole card and puts it in WmView's notes list. top forces insertion at index 0, and
   * new notes always go there as well. The body branch is chosen in the order chat, big, action
   * items, photo, attachments. Any exception stops the build and is only logged, which can leave a
   * partly built card in the list.
   */
  public void createNote(boolean top) {
    try {
      if (_highlight)
        _noteView = new RelativeLayout(_context) {
          @Override
          public void onDraw(Canvas canvas) {
            WmView.getInstance()._notesScroll.smoothScrollTo((int) getX(), (int) getY());
          }
        };
      else
        _noteView = new RelativeLayout(_context);
      // Corner radii of 20 pixels for the rounded card background. The background is tinted when
      // highlighted and white otherwise.
      float[] outerRadii = new float[]{20, 20, 20, 20, 20, 20, 20, 20, 20};
      ShapeDrawable noteDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
      noteDrawable.getPaint().setColor(_highlight ? Color.parseColor("#fdfdd5") : Color.WHITE);
      _noteView.setBackground(noteDrawable);
      // Before an id exists, the tag is the creation timestamp as text, so the card can be found
      // by tag both before and after the server replies.
      _noteView.setTag(_noteId.isEmpty() ? new Long(_noteTs).toString() : _noteId);
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.topMargin = (int) (WmView.scaleY * 10);
      rlp.leftMargin = rlp.rightMargin = (int) (WmView.scaleX * 33);
      _noteView.setLayoutParams(rlp);
      // Shadow strip image laid out to the card's width. deleteNote removes it from the notes list
      // together with the card.
      _elevationImg = new ImageView(_context);
      _elevationImg.setImageBitmap(WmUtils.getInstance().getBitmap("bottom.png"));
      LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp2.leftMargin = rlp2.rightMargin = (int) (WmView.scaleY * 33);
      _elevationImg.setLayoutParams(rlp2);

      // An empty id marks the note as new, and a new note is always treated as the user's own,
      // whatever owner_email says.
      _isNew = _noteId.isEmpty();
      _isMe = _isNew || WmMeetings.isMe(_noteInfo.optString("owner_email"));

      // note_value is read again here because the value constructor only put it into the JSON. A
      // chat with no text drops its type and falls through to the attachment branch.
      _noteValue = _noteInfo.optString("note_value");
      if (_noteType.equals("chat")) {
        if (_noteValue.isEmpty())
          _noteType = "";
      }

      showHeader();
      // Notes loaded from the server are appended in arrival order, while new notes and top
      // requests go first.
      if (!_isNew && !top)
        WmView.getInstance()._notesView.addView(_noteView);
      else
        WmView.getInstance()._notesView.addView(_noteView, 0);

      // A new big note opens the editor overlay before showBigNote(true) runs, because that call
      // needs _bigBodyView from showBigView to hold its EditText.
      boolean showing = _isNew && _noteType.equals("big");
      if (showing)
        showBigView();

      if (_noteType.equals("chat")) {
        showChat();
        // A new chat note is posted at once, but only when it has text.
        if (_isNew && !_noteValue.isEmpty())
          saveChat(_noteValue);
      } else if (_noteType.equals("big")) {
        showBigNote(showing);
      } else if (_actionItemList.length() > 0) {
        showActionItems();
      } else if (_noteType.equals("photo")) {
        showPhoto();
      } else {
        // createGridView also creates _descriptionView, which then shows note_value or is hidden
        // when the value is empty.
        showNoteAttachments();
        if (_noteValue.isEmpty())
          _descriptionView.setVisibility(View.GONE);
        else {
          _descriptionView.setText(_noteValue);
          _descriptionView.setVisibility(View.VISIBLE);
        }

        // Only new notes are posted here; existing notes are just drawn.
        if (_isNew)
          saveNote();
      }
    } catch (Exception ex) {
      Timber.d("CreateNote exception => " + ex.toString());
    }
  }

  public void createNote() {
    createNote(false);
  }

  public boolean isMe() {
    return _isMe;
  }

  /**
   * Places the chat text inside the header, below the date and right of the avatar. showHeader
   * must have created _dateView and _circleView first.
   */
  private void showChat() {
    _chatView = new TextView(_context);
    _chatView.setId("noteValue".hashCode());
    _chatView.setText(_noteInfo.optString("note_value"));
    _chatView.setTextColor(Color.parseColor("#454545"));
    _chatView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 39);
    _chatView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.BELOW, _dateView.getId());
    rlp.addRule(RelativeLayout.RIGHT_OF, _circleView.getId());
    rlp.topMargin = rlp.bottomMargin = (int) (WmView.scaleY * 20);
    rlp.leftMargin = rlp.rightMargin = (int) (WmView.scaleX * 30);
    _chatView.setLayoutParams(rlp);
    _noteHeader.addView(_chatView);
  }

  /**
   * Returns the meeting's people as JSON objects, with the organizer first and the signed-in user
   * named "me", or null if anything throws. Two meeting shapes are handled: a "participants" list
   * with is_organizer flags, or an "organizer" object plus "attendees". The participant objects
   * are changed in place, so the meeting JSON also gains these names.
   */
  public static JSONArray getAssignees(JSONObject meeting) {
    JSONArray assignees;
    boolean me = false;
    try {
      assignees = new JSONArray();

      String accountEmail = WmLogin.getInstance().getEmail();

      if (meeting.has("participants")) {
        JSONArray attlist = meeting.optJSONArray("participants");
        for (int i = 0; i < attlist.length(); i++) {
          JSONObject att = attlist.optJSONObject(i);
          String email = att.optString("email");
          if (email.equals(accountEmail)) {
            att.put("name", "me");
            me = true;
          } else if (att.optString("name").isEmpty())
            att.put("name", email);
          // For example, participants A, B (the organizer) and the user build [A], then [B, A],
          // then [B, A, me].
          if (att.optBoolean("is_organizer")) {
            // The organizer goes first: the others move up one slot.
            for (int j = assignees.length(); j > 0; j--)
              assignees.put(j, assignees.optJSONObject(j - 1));
            assignees.put(0, att);
          } else
            assignees.put(att);
        }
      } else {
        // The organizer is added first and skipped by email in the attendee list, so it appears
        // only once.
        JSONObject att = meeting.optJSONObject("organizer");
        String orgEmail = att.optString("email");
        if (orgEmail.equals(accountEmail)) {
          att.put("name", "me");
          me = true;
        }
        assignees.put(att);
        JSONArray attlist = meeting.optJSONArray("attendees");
        for (int i = 0; i < attlist.length(); i++) {
          att = attlist.optJSONObject(i);
          String email = att.optString("email");
          if (email.equals(orgEmail))
            continue;
          if (email.equals(accountEmail)) {
            att.put("name", "me");
            me = true;
          }
          assignees.put(att);
        }
      }
      // When the user is not among the people, a "me" entry with the login email is shifted in at
      // index 0, so [B, A] becomes [me, B, A].
      if (!me) {
        for (int i = assignees.length(); i > 0; i--)
          assignees.put(i, assignees.optJSONObject(i - 1));
        JSONObject meObj = new JSONObject();
        meObj.put("name", "me");
        meObj.put("email", accountEmail);
        assignees.put(0, meObj);
      }
    } catch (Exception ex) {
      Timber.d("getAssignees exception => " + ex.toString());
      assignees = null;
    }
    return assignees;
  }

  /**
   * Labels come from the profiles object, keyed by each person's email, in getAssignees order.
   * Unlike the other overload there is no blank first entry, and a null assignee list gives a null
   * adapter.
   */
  public static ArrayAdapter<String> getAssigneesAdapter(JSONObject meeting, JSONObject profiles, Context context) {
    ArrayAdapter<String> adapter;
    JSONArray assignees = getAssignees(meeting);
    if (assignees != null) {
      String[] options = new String[assignees.length()];
      for (int i = 0; i < assignees.length(); i++)
        options[i] = profiles.optJSONObject(assignees.optJSONObject(i).optString("email")).optString("name");
      adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, options);
    } else
      adapter = null;
    return adapter;
  }

  /**
   * Spinner labels in a fixed layout that the editor's listener relies on. Index 0 is blank for no
   * assignee, indexes 1 to n are the people (name, else email), and organizers get a final "<Add
   * attendee>" entry. For example, three people give five entries for an organizer and four
   * otherwise.
   */
  public static ArrayAdapter<String> getAssigneesAdapter(JSONArray assignees, boolean isOrganizer, Context context) {
    String[] options;

    if (isOrganizer) {
      options = new String[assignees.length() + 2];
      options[options.length - 1] = "<Add attendee>";
    } else
      options = new String[assignees.length() + 1];
    options[0] = "";
    for (int i = 0; i < assignees.length(); i++)
      options[i + 1] = assignees.optJSONObject(i).optString("name", assignees.optJSONObject(i).optString("email"));
    return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, options);
  }

  public static ArrayAdapter<String> getAssigneesAdapter(JSONObject meeting, Context context) {
    JSONArray assignees = getAssignees(meeting);
    return getAssigneesAdapter(assignees, WmMeetings.isOrganizer(meeting), context);
  }

  /**
   * Plain "1" to "3" labels; the action-item editor instead uses its own list with a blank entry
   * for 0.
   */
  public static ArrayAdapter<String> getPriorityAdapter(Context context) {
    return new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, new String[]{"1", "2", "3"});
  }

  /**
   * Builds the popup row of status icons st0 to st5, or st0 to st4 when is_owner is false, each
   * tagged with its status code i * 10. The caller must set the popup's tag to the status
   * ImageView it should update. The gray background is 60 + 125 × max + 20 × (max − 1) scaled
   * units wide, e.g. 910 for six icons and 765 for five.
   */
  public static RelativeLayout getStatusList(JSONObject item, String format, Context context) {
    final RelativeLayout statusList = new RelativeLayout(context);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    statusList.setLayoutParams(rlp);

    int max = (item.optBoolean("is_owner", true)) ? 6 : 5;

    View stBackground = new View(context);

    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * (60 + 125 * max + 20 * (max - 1))), (int) (WmView.scaleY * 210));
    stBackground.setLayoutParams(rlp1);
    stBackground.setBackgroundColor(Color.LTGRAY);
    stBackground.setAlpha(1);
    statusList.addView(stBackground);

    LinearLayout listLayout = new LinearLayout(context);
    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    listLayout.setLayoutParams(rlp2);
    statusList.addView(listLayout);

    for (int i = 0; i < max; i++) {
      final ImageView stView = new ImageView(context);
      // The tag is the status code, the icon index times ten, so icon st3 stands for code 30.
      stView.setTag(i * 10);
      final Bitmap bitmap = WmUtils.getInstance().getBitmap("st" + i + ".png");
      stView.setImageBitmap(bitmap);
      LinearLayout.LayoutParams rlp4 = new LinearLayout.LayoutParams((int) (WmView.scaleY * bitmap.getWidth()), (int) (WmView.scaleY * bitmap.getHeight()));
      if (i == 0) {
        rlp4.leftMargin = (int) (WmView.scaleX * 30);
        rlp4.rightMargin = (int) (WmView.scaleX * 10);
      } else if (i == (max - 1)) {
        rlp4.leftMargin = (int) (WmView.scaleX * 10);
        rlp4.rightMargin = (int) (WmView.scaleX * 30);
      } else {
        rlp4.leftMargin = (int) (WmView.scaleX * 10);
        rlp4.rightMargin = (int) (WmView.scaleX * 10);
      }
      rlp4.topMargin = rlp4.bottomMargin = (int) (WmView.scaleY * 30);
      stView.setLayoutParams(rlp4);
      listLayout.addView(stView);
      stView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Picking the current status changes nothing. A different one updates the row's icon and
          // the item, and the server and MeAIView are told only when the item already has an id.
          // The popup closes in every case.
          if (item != null && (int) v.getTag() != item.optInt("status_code")) {
            ImageView statusView = (ImageView) statusList.getTag();
            statusView.setTag(v.getTag());
            statusView.setImageBitmap(bitmap);
            try {
              item.put("status_code", (int) v.getTag());
            } catch (Exception ex) {
            }
            if (!item.optString("item_id").isEmpty()) {
              MeAIView.getInstance().updateMeeting(item);
              WmServerMgr.getInstance().methodSetActionItem(item, context);
            }
          }
          ViewGroup parent = ((ViewGroup) statusList.getParent());
          parent.removeView(statusList);
        }
      });
    }
    return statusList;
  }

  /**
   * Draws rows only while a meeting is current. The container is created once below the header and
   * emptied on each call. Rows come from _noteInfo's "action_items", which getInfo and saveNote
   * set from _actionItemList.
   */
  public void showActionItems() {
    if (WmMeetings.currentMeeting() != null) {
      if (_aiList == null) {
        _aiList = new LinearLayout(_context);
        _aiList.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.BELOW, _noteHeader.getId());
        rlp1.topMargin = rlp1.bottomMargin = (int) (WmView.scaleY * 20);
        _aiList.setLayoutParams(rlp1);
        _noteView.addView(_aiList);
      }
      _aiList.removeAllViews();
      JSONArray actionItems = _noteInfo.optJSONArray("action_items");
      for (int i = 0; actionItems != null && i < actionItems.length(); i++) {
        final JSONObject item = actionItems.optJSONObject(i);
        showActionItem(WmMeetings.currentMeeting(), this, item, "noteView", _aiList, _context);
      }
    }
  }

  public void setEventId(String eventId) {
    _eventId = eventId;
  }

  public String getEventId() {
    return _eventId;
  }

  public void setMeetingHash(String hash) {
    _meetingHash = hash;
  }

  /**
   * Gives the item an empty item_id and a mobile_temp_id of "temp_" followed by the current
   * milliseconds and then a random 0–999 as digits, so milliseconds 1000 and random 0.42 give
   * "temp_1000420". Missing fields get defaults, while reminder and deleted are always reset.
   * setItemsIds later uses the temp id to attach the server id.
   */
  public void addActionItem(JSONObject item) {
    try {
      item.put("item_id", ""); //No ID yet
      item.put("mobile_temp_id", "temp_" + Calendar.getInstance().getTimeInMillis() + (long) (Math.random() * 1000));
      if (!item.has("item_type"))
        item.put("item_type", "task");
      if (!item.has("status_code"))
        item.put("status_code", 0);
      if (!item.has("priority"))
        item.put("priority", 0);
      if (!item.has("timestamp_due"))
        item.put("timestamp_due", 0);
      if (!item.has("estimate_time"))
        item.put("estimate_time", 0);
      if (!item.has("estimate_unit"))
        item.put("estimate_unit", "day");
      if (!item.has("assignee_email"))
        item.put("assignee_email", "");
      item.put("reminder", new JSONObject());
      item.put("deleted", false);
      _actionItemList.get().put(item);
    } catch (Exception ex) {
    }
  }

  public void addActionItem(String text) {
    try {
      JSONObject item = new JSONObject();
      item.put("description", text);
      addActionItem(item);
    } catch (Exception ex) {
    }
  }

  /**
   * Removes the first item whose id matches; an empty id removes nothing. The rows are redrawn
   * either way.
   */
  public void removeActionItem(String itemId) {
    try {
      if (!itemId.isEmpty()) {
        for (int i = 0; i < _actionItemList.length(); i++) {
          final JSONObject item = _actionItemList.get().optJSONObject(i);
          if (item.optString("item_id").equals(itemId)) {
            _actionItemList.remove(i);
            break;
          }
        }
      }
    } catch (Exception ex) {
    }
    showActionItems();
  }

  /**
   * Builds one action-item row and returns its outer layout, or null for a deleted item. With a
   * container, the row is added to it with a separator at a width of 964 scaled units; without
   * one, the caller places it and the width is 1030. A tap makes the row's meeting current and
   * opens editActionItem, and owners of stored items also get the swipe-to-delete handler.
   */
  public static View showActionItem(final JSONObject meeting, final WmNote note, final JSONObject item,
                                    String format, LinearLayout container, final Context context) {

    final LinearLayout aiLayout = new LinearLayout(context);

    final double aiWidth = (container != null) ? WmView.scaleX * 964 : WmView.scaleX * 1030;

    final RelativeLayout aiView = new RelativeLayout(context);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) aiWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = (int) (WmView.scaleX * 20);
    lp.rightMargin = (int) (WmView.scaleX * 30);
    aiView.setLayoutParams(lp);
    aiLayout.addView(aiView);

    // Owner of the item by owner_email. Only this flag together with a non-empty item_id enables
    // the delete swipe below.
    boolean isMe = WmMeetings.isMe(item.optString("owner_email"));

    aiView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WmMeetings.setCurrent(meeting);
        editActionItem(note, item, context);
      }
    });

    // The status popup is offered to the item owner, the owner of the containing note, or the
    // assignee, and only when MeAIView shows the fields.
    boolean isOwner = item.optBoolean("is_owner") || (note != null && note.isMe());
    boolean isAssignee = item.optBoolean("is_assignee");

    final ImageView statusView = new ImageView(context);
    statusView.setId(STATUS_VIEW);
    int st = item.optInt("status_code");
    statusView.setTag(st);
    String resource;
    if (MeAIView.getInstance().showFields()) {
      // status_code is stored in tens, so code 30 selects st3.png. With the fields hidden, the
      // s-prefixed icon of the same index is used and the icon is not clickable.
      resource = String.format("st%d.png", st / 10);
      if (isOwner || isAssignee)
        statusView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            RelativeLayout statusList = getStatusList(item, format, context);
            ViewGroup parent = (ViewGroup) v.getParent();
            parent.addView(statusList);
            statusList.setTag(statusView);
          }
        });
    } else {
      resource = String.format("s%d.png", st / 10);
    }
    Bitmap bitmap = WmUtils.getInstance().getBitmap(resource);
    statusView.setImageBitmap(bitmap);
    RelativeLayout.LayoutParams relp2 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * bitmap.getWidth()), (int) (WmView.scaleY * bitmap.getHeight()));
    relp2.leftMargin = (int) (WmView.scaleX * 30);
    relp2.topMargin = relp2.bottomMargin = (int) (WmView.scaleY * 30);
    statusView.setLayoutParams(relp2);
    aiView.addView(statusView);

    // A deleted item returns before the row joins any container, so callers must accept null.
    if (item.optBoolean("deleted", false))
      return null;
    else {
      // The tag prefers the server id, then the mobile temp id, and then a fresh "temp_" value
      // built the same way as in addActionItem.
      String tag = item.optString("item_id", "");
      if (tag.isEmpty()) {
        tag = item.optString("mobile_temp_id", "");
        if (tag.isEmpty()) {
          tag = "temp_" + new Long(Calendar.getInstance().getTimeInMillis() + (long) (Math.random() * 1000)).toString();
        }
      }
      aiView.setTag(tag);
      if (container != null) {
        container.addView(aiLayout);
        View seperator = new View(context);
        seperator.setId("seperator".hashCode());
        seperator.setBackgroundColor(Color.parseColor("#e9e9e9"));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        seperator.setLayoutParams(rlp);
        aiView.addView(seperator);
      }

      final RelativeLayout dataView = new RelativeLayout(context);
      dataView.setId("dataView".hashCode());
      RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp1.addRule(RelativeLayout.RIGHT_OF, statusView.getId());
      rlp1.leftMargin = (int) (WmView.scaleX * 30);
      rlp1.topMargin = rlp1.bottomMargin = (int) (WmView.scaleY * 20);
      dataView.setLayoutParams(rlp1);
      aiView.addView(dataView);

      TextView descriptionView = new TextView(context);
      descriptionView.setId("descriptionView".hashCode());
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.rightMargin = (int) (WmView.scaleX * 150);
      descriptionView.setLayoutParams(rlp);
      descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
      descriptionView.setTextColor(Color.BLACK);
      descriptionView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      descriptionView.setGravity(Gravity.LEFT);
      descriptionView.setTag("description");
      descriptionView.setText(item.optString("description", ""));
      dataView.addView(descriptionView);

      TextView idView = new TextView(context);
      idView.setId("aiId".hashCode());
      RelativeLayout.LayoutParams rlp1_5 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 150), RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp1_5.topMargin = (int) (WmView.scaleY * 10);
      rlp1_5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      idView.setLayoutParams(rlp1_5);
      idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30);
      idView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      idView.setGravity(Gravity.RIGHT);
      idView.setTextColor(Color.parseColor("#6c6c6c"));
      idView.setText(item.optString("universal_id", ""));
      dataView.addView(idView);

      ImageView typeImg = new ImageView(context);
      typeImg.setId("aiType".hashCode());
      String item_type = item.optString("item_type", "");
      if (item_type.isEmpty())
        item_type = "task";
      typeImg.setImageBitmap(WmUtils.getInstance().getBitmap(item_type + ".png"));
      RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 35), (int) (WmView.scaleY * 35));
      rlp2.addRule(RelativeLayout.BELOW, idView.getId());
      rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp2.topMargin = (int) (WmView.scaleY * 20);
      typeImg.setLayoutParams(rlp2);
      dataView.addView(typeImg);

      String parent_id = item.optString("parent_id");
      String decision_id = item.optString("decision_id");
      boolean is_parent = item.optBoolean("is_parent");
      // The link icon marks items with a parent, a linked decision or children. The invisible
      // 200-unit square over the top right opens the AIGraph view and requests the item's tree for
      // its meeting.
      if (!parent_id.isEmpty() || !decision_id.isEmpty() || is_parent) {
        ImageView linkImg = new ImageView(context);
        linkImg.setImageBitmap(WmUtils.getInstance().getBitmap("link.png"));
        RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 35), (int) (WmView.scaleY * 35));
        rlp4.addRule(RelativeLayout.BELOW, idView.getId());
        rlp4.addRule(RelativeLayout.LEFT_OF, typeImg.getId());
        rlp4.rightMargin = (int) (WmView.scaleY * 20);
        rlp4.topMargin = (int) (WmView.scaleY * 20);
        linkImg.setLayoutParams(rlp4);
        dataView.addView(linkImg);

        View linkView = new View(context);
        RelativeLayout.LayoutParams rlpLink = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 200), (int) (WmView.scaleY * 200));
        rlpLink.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        linkView.setLayoutParams(rlpLink);
        dataView.addView(linkView);
        linkView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final AIGraph graph = AIGraph.getInstance(context);
            graph.show();
            WmView.getInstance().addView(graph);
            WmServerMgr.getInstance(context).methodGetTree(meeting.optString("meeting_hash"), "", item.optString("item_id"), context);
          }
        });
      }

      String comment = item.optString("comment");

      TextView commentsView = new TextView(context);
      commentsView.setId("comments".hashCode());
      RelativeLayout.LayoutParams rlpComment = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlpComment.addRule(RelativeLayout.BELOW, descriptionView.getId());
      rlpComment.topMargin = (int) (WmView.scaleY * 10);
      rlpComment.rightMargin = (int) (WmView.scaleX * 50);
      commentsView.setLayoutParams(rlpComment);
      commentsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30);
      commentsView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      commentsView.setText(comment);
      dataView.addView(commentsView);

      // An empty comment is hidden, and the assignee line is then placed under the description
      // instead.
      if (comment.isEmpty())
        commentsView.setVisibility(View.GONE);

      TextView asName = new TextView(context);
      asName.setId(ASSIGNEE_NAME);
      RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 550), RelativeLayout.LayoutParams.WRAP_CONTENT);
      if (comment.isEmpty()) {
        rlp3.addRule(RelativeLayout.BELOW, descriptionView.getId());
      } else {
        rlp3.addRule(RelativeLayout.BELOW, commentsView.getId());
        rlp3.topMargin = (int) (WmView.scaleY * 10);
      }
      asName.setLayoutParams(rlp3);
      asName.setTextColor(WmApplication.HEADER_COLOR);
      asName.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
      asName.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      dataView.addView(asName);
      String assignee = item.optString("assignee_email");
      // The signed-in user is shown as "me"; other assignees show their raw email.
      if (WmMeetings.isMe(assignee))
        assignee = "me";
      asName.setText(assignee);
      if (!MeAIView.getInstance().showFields())
        asName.setVisibility(View.GONE);

      int priority = item.optInt("priority", 0);
      TextView prLabel = new TextView(context);
      prLabel.setId("priority".hashCode());
      RelativeLayout.LayoutParams rlpPr = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 250), RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlpPr.addRule(RelativeLayout.BELOW, asName.getId());
      rlpPr.topMargin = (int) (WmView.scaleY * 20);
      prLabel.setLayoutParams(rlpPr);
      prLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      prLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30);
      dataView.addView(prLabel);
      // When not shown, the priority label is made invisible rather than gone, so it still
      // reserves its 250-unit width for the due label placed to its right.
      if (priority != 0 && MeAIView.getInstance().showFields())
        showPriority(priority, prLabel);
      else
        prLabel.setVisibility(View.INVISIBLE);

      // The due and estimate labels are always created, even when they are not added to the row;
      // the swipe handler toggles all three labels either way.
      long dueTime = item.optLong("timestamp_due", 0);
      TextView dueLabel = new TextView(context);
      if (dueTime > 0 && MeAIView.getInstance().showFields()) {
        RelativeLayout.LayoutParams rlpDue = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpDue.addRule(RelativeLayout.BELOW, asName.getId());
        rlpDue.addRule(RelativeLayout.RIGHT_OF, prLabel.getId());
        rlpDue.topMargin = (int) (WmView.scaleY * 20);
        dueLabel.setLayoutParams(rlpDue);
        dueLabel.setText("Due:");
        dueLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        dueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30);
        dataView.addView(dueLabel);
        showDueDate(dueTime, dueLabel, "Due: ");
      }

      int estimateTime = item.optInt("estimate_time", 0);
      TextView esLabel = new TextView(context);
      if (estimateTime > 0 && MeAIView.getInstance().showFields()) {
        RelativeLayout.LayoutParams rlpDue = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpDue.addRule(RelativeLayout.BELOW, asName.getId());
        rlpDue.topMargin = (int) (WmView.scaleY * 20);
        rlpDue.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        esLabel.setLayoutParams(rlpDue);
        esLabel.setText("Estimation:");
        esLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        esLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 30);
        dataView.addView(esLabel);
        showEstimateTime(estimateTime, item.optString("estimate_unit", "day"), esLabel);
      }

      // Only the owner of a stored item gets the hidden red Delete button beside the row and the
      // swipe handler that reveals it.
      if (isMe && !item.optString("item_id").isEmpty()) {
        final TextView delete = new TextView(context);
        LinearLayout.LayoutParams rlp_4 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), LinearLayout.LayoutParams.MATCH_PARENT);
        delete.setLayoutParams(rlp_4);
        delete.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
        delete.setText("Delete");
        delete.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        delete.setTextColor(Color.WHITE);
        delete.setBackgroundColor(Color.RED);
        delete.setGravity(Gravity.CENTER);
        aiLayout.addView(delete);
        delete.setVisibility(View.GONE);

        // Deleting marks the shared item JSON as deleted and sends it, then removes it from the
        // note or from MeAIView's list.
        delete.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            try {
              item.put("deleted", true);
              WmServerMgr.getInstance().methodSetActionItem(item, context);
              if (note != null)
                note.removeActionItem(item.optString("item_id"));
              else
                MeAIView.getInstance().removeActionItem(item);
            } catch (Exception ex) {
            }
          }
        });

        // Swipe left reveals the delete button, a tap opens the editor
        aiView.setOnTouchListener(new View.OnTouchListener() {
          // Raw touch-down coordinates, and whether the finger has passed the horizontal threshold
          // of 10 units or the vertical threshold of 20.
          float startX, startY;
          boolean movedX, movedY;

          @Override
          public boolean onTouch(View v, MotionEvent event) {
            Timber.d("onTouch " + event.getAction() + " " + event.getRawX());

            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) aiView.getLayoutParams();
            // For example, with scaleX 1 the row is 964 wide and Delete is 300. Dragging 200 to
            // the left narrows the row to 764, and releasing past 150 snaps it to 664 with Delete
            // showing. A release without any movement counts as a tap and opens the editor.
            switch (event.getAction()) {
              case MotionEvent.ACTION_DOWN:
                // Touch-down stops the parent from taking over the gesture until a vertical move
                // of more than 50 units hands it back.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                startX = event.getRawX();
                startY = event.getRawY();
                movedX = movedY = false;
                break;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                if (movedX || movedY) {
                  float delta = startX - event.getRawX();
                  // Releasing more than 150 units to the left keeps the row open beside Delete. A
                  // shorter swipe hides Delete, shows the labels again and restores the full
                  // width.
                  if (delta > WmView.scaleX * 150) {
                    lp.width = (int) (aiWidth - delete.getLayoutParams().width);
                  } else {
                    delete.setVisibility(View.GONE);
                    prLabel.setVisibility(View.VISIBLE);
                    dueLabel.setVisibility(View.VISIBLE);
                    esLabel.setVisibility(View.VISIBLE);
                    lp.width = (int) aiWidth;
                  }
                } else {
                  WmMeetings.setCurrent(meeting);
                  editActionItem(note, item, context);
                }
                aiView.setLayoutParams(lp);
                break;
              case MotionEvent.ACTION_MOVE:
                if (Math.abs(startX - event.getRawX()) > WmView.scaleX * 10) {
                  movedX = true;
                  prLabel.setVisibility(View.INVISIBLE);
                  dueLabel.setVisibility(View.INVISIBLE);
                  esLabel.setVisibility(View.INVISIBLE);
                } else if (Math.abs(startY - event.getRawY()) > WmView.scaleY * 20)
                  movedY = true;
                float delta = (startX - event.getRawX());
                if (delta > WmView.scaleX * 50) {
                  delete.setVisibility(View.VISIBLE);

                  // While dragging, the width never goes below aiWidth minus the Delete width;
                  // further movement to the left is consumed without resizing.
                  double w = aiWidth - (startX - event.getRawX());
                  if (w < aiWidth - delete.getLayoutParams().width)
                    return true;
                  lp.width = (int) w;
                  aiView.setLayoutParams(lp);
                  return true;
                } else if (Math.abs(startY - event.getRawY()) > WmView.scaleY * 50) {
                  // A mostly vertical drag is released to the parent, so the list can still
                  // scroll.
                  v.getParent().requestDisallowInterceptTouchEvent(false);
                  return false;
                }
                break;
            }
            return true;
          }
        });
      }
    }
    return aiLayout;
  }

  /**
   * Shows the full-screen editor overlay for a big note, built once and added to WmView on every
   * call. The title appears as text and, for the owner, switches to an EditText on tap. The cancel
   * button restores the stored title, and the save button (owners only) posts the text through
   * saveBig or deletes an empty note.
   */
  private void showBigView() {
    final boolean isBig = _noteType.equals("big");

    if (_bigNoteView == null) {
      _bigNoteView = new RelativeLayout(_context);
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.topMargin = (int) (WmView.scaleY * 10);
      rlp.leftMargin = rlp.rightMargin = (int) (WmView.scaleX * 33);
      _bigNoteView.setLayoutParams(rlp);

      // An empty click listener makes the overlay clickable, so taps are consumed instead of
      // reaching the views under it.
      _bigNoteView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

      _bigHeaderView = new RelativeLayout(_context);
      _bigHeaderView.setId("bigHeader".hashCode());
      RelativeLayout.LayoutParams rlp_0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      _bigHeaderView.setLayoutParams(rlp_0);
      _bigNoteView.addView(_bigHeaderView);
      // Big notes get a tinted header and body; other notes get light gray ones.
      if (isBig)
        _bigHeaderView.setBackgroundColor(Color.parseColor("#fdfdd5"));
      else
        _bigHeaderView.setBackgroundColor(Color.parseColor("#f1f1f1"));
      _bigBodyScroll = new ScrollView(_context);
      RelativeLayout.LayoutParams rlp0_0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      rlp0_0.addRule(RelativeLayout.BELOW, _bigHeaderView.getId());
      _bigBodyScroll.setLayoutParams(rlp0_0);
      if (isBig)
        _bigBodyScroll.setBackgroundColor(Color.parseColor("#fdfdd5"));
      else
        _bigBodyScroll.setBackgroundColor(Color.parseColor("#f5f5f5"));
      _bigNoteView.addView(_bigBodyScroll);

      _bigBodyView = new RelativeLayout(_context);
      _bigBodyView.setId("bigBody".hashCode());
      _bigBodyView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
      _bigBodyScroll.addView(_bigBodyView);

      final ImageView shadeView = new ImageView(_context);
      shadeView.setImageBitmap(WmUtils.getInstance().getBitmap("shade.png"));
      RelativeLayout.LayoutParams rlp0_1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 30));
      rlp0_1.addRule(RelativeLayout.BELOW, _bigHeaderView.getId());
      shadeView.setLayoutParams(rlp0_1);

      _bigTitleText = new TextView(_context);
      _bigTitleText.setId("bigTitle".hashCode());
      RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
      rlp1.topMargin = (int) (WmView.scaleY * 30);
      rlp1.leftMargin = rlp1.rightMargin = (int) (WmView.scaleX * 100);
      _bigTitleText.setLayoutParams(rlp1);
      if (_isMe)
        _bigTitleText.setHint("Title (Optional)");
      _bigTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
      _bigTitleText.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
      _bigTitleText.setTextColor(Color.parseColor("#454545"));
      _bigHeaderView.addView(_bigTitleText);
      _bigTitleText.setText(_noteInfo.optString("note_title"));
      if (_isMe)
        _bigTitleText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            _bigTitleText.setVisibility(View.INVISIBLE);
            _bigTitleView.setVisibility(View.VISIBLE);
          }
        });

      _bigTitleView = new EditText(_context);
      _bigTitleView.setId("bigTitle".hashCode());
      RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp2.topMargin = (int) (WmView.scaleY * 20);
      rlp2.leftMargin = rlp2.rightMargin = (int) (WmView.scaleX * 120);
      _bigTitleView.setLayoutParams(rlp2);
      _bigTitleView.setHint("Title (Optional)");
      _bigTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
      _bigTitleView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
      _bigTitleView.setTextColor(Color.parseColor("#454545"));
      _bigTitleView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      _bigTitleView.setImeOptions(EditorInfo.IME_ACTION_DONE);
      _bigHeaderView.addView(_bigTitleView);
      _bigTitleView.setText(_noteInfo.optString("note_title"));
      _bigTitleView.setVisibility(View.INVISIBLE);

      _bigAccessView = new Spinner(_context);
      _bigAccessView.setId("bigAccess".hashCode());
      _bigAccessView.setAdapter(new ArrayAdapter(_context, android.R.layout.simple_spinner_dropdown_item, ACCESS_OPTIONS));
      RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp3.addRule(RelativeLayout.BELOW, _bigTitleView.getId());
      rlp3.addRule(RelativeLayout.ALIGN_LEFT, _bigTitleView.getId());
      rlp3.topMargin = rlp3.bottomMargin = (int) (WmView.scaleY * 30);
      _bigAccessView.setLayoutParams(rlp3);
      // Privacy "public" selects the first option; any other value, including a missing one,
      // selects "@PRIVATE".
      _bigAccessView.setSelection((_noteInfo.optString("privacy").equals("public")) ? 0 : 1);

      ImageView cancelBtn = new ImageView(_context);
      cancelBtn.setImageBitmap(WmUtils.getInstance().getBitmap((_isMe) ? "black_x.png" : "black_back.png"));
      RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 60), (int) (WmView.scaleY * 60));
      rlp5.topMargin = (int) (WmView.scaleY * 30);
      rlp5.leftMargin = (int) (WmView.scaleX * 20);
      cancelBtn.setLayoutParams(rlp5);
      _bigHeaderView.addView(cancelBtn);
      cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          _bigTitleText.setText(_noteInfo.optString("note_title"));
          _bigTitleView.setText(_noteInfo.optString("note_title"));
          _bigTitleText.setVisibility(View.VISIBLE);
          _bigTitleView.setVisibility(View.INVISIBLE);
          WmUtils.hideKeyboard(v, _context);
          WmView.getInstance().removeView(_bigNoteView);
          // Cancel removes a big note whose text is still empty, and any other note without
          // action_items. deleteNote calls the server only when the note already has an id.
          if (_noteType.equals("big")) {
            if (_noteValue.isEmpty())
              deleteNote();
          } else if (!_noteInfo.has("action_items"))
            deleteNote();
        }
      });

      if (_isMe) {
        ImageView saveBtn = new ImageView(_context);
        saveBtn.setImageBitmap(WmUtils.getInstance().getBitmap("black_check.png"));
        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 60), (int) (WmView.scaleY * 60));
        rlp7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp7.topMargin = (int) (WmView.scaleY * 30);
        rlp7.rightMargin = (int) (WmView.scaleX * 20);
        saveBtn.setLayoutParams(rlp7);
        _bigHeaderView.addView(saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Saving copies the edited title into the overlay and the card header, then reads the
            // note text again from the editor. Empty text deletes the note; otherwise the note is
            // posted and the card text is refreshed. _bigNoteEdit must exist, which
            // showBigNote(true) ensures.
            _bigTitleText.setText(_bigTitleView.getText());
            _titleView.setText(_bigTitleText.getText());
            _bigTitleText.setVisibility(View.VISIBLE);
            _bigTitleView.setVisibility(View.INVISIBLE);
            WmUtils.hideKeyboard(v, _context);
            WmView.getInstance().removeView(_bigNoteView);
            if (_noteType.equals("big")) {
              _noteValue = _bigNoteEdit.getText().toString();
              if (_noteValue.isEmpty())
                deleteNote();
              else {
                saveBig();
                showBigNote(false);
              }
            }
          }
        });
      }
    }
    WmView.getInstance().addView(_bigNoteView);
  }

  /**
   * Rebuilds the shared asList spinner for a meeting and selects the given email. The selection
   * index i + 1 accounts for the blank first entry. An email that is not found leaves the
   * spinner's default selection. asList must already have been created by editActionItem.
   */
  public static void setAssigneeList(final JSONObject meeting, String assignee, boolean isOrganizer, Context context) {
    final JSONArray assignees = getAssignees(meeting);
    asAdapter = getAssigneesAdapter(assignees, isOrganizer, context);
    asList.setAdapter(asAdapter);
    for (int i = 0; i < assignees.length(); i++) {
      final String as = assignees.optJSONObject(i).optString("email");
      if (as.equals(assignee)) {
        asList.setSelection(i + 1);
        break;
      }
    }
  }

  /**
   * State of the most recently opened action-item editor: its overlay, its assignee adapter and
   * spinner, and the parent-search adapter. onBackPressed clears editView, and reloadActionItems
   * fills aiAdapter.
   */
  static RelativeLayout editView = null;
  static ArrayAdapter<String> asAdapter = null;
  static Spinner asList = null;
  static ArrayAdapter<JSONObject> aiAdapter = null;

  /**
   * Opens a full-screen editor over WmView for one action item. Spinner changes are written into
   * item as they happen, while description and comment are copied only by the header save button,
   * which then refreshes the note or MeAIView and sends the item. Cancel and save both close the
   * editor through onBackPressed.
   */
  public static void editActionItem(final WmNote note, final JSONObject item, final Context context) {
    final int rowHeight = (int) (WmView.scaleY * 100);

    editView = new RelativeLayout(context);
    editView.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    editView.setBackgroundColor(Color.WHITE);
    editView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });
    // The overlay is added to WmView first, and every row is then built into it.
    WmView.getInstance().addView(editView);

    RelativeLayout editHeader = new RelativeLayout(context);
    editHeader.setId("editHeader".hashCode());
    editHeader.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 162)));
    editHeader.setBackgroundColor(WmApplication.HEADER_COLOR);
    editView.addView(editHeader);

    // Transparent 200 × 120 hit area over the top-left X icon; the icon itself has no listener.
    View cancelView = new RelativeLayout(context);
    RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 200), (int) (WmView.scaleY * 120));
    cancelView.setLayoutParams(rlp0);
    editHeader.addView(cancelView);

    ImageView cancelImg = new ImageView(context);
    cancelImg.setImageBitmap(WmUtils.getInstance().getBitmap("white_x.png"));
    RelativeLayout.LayoutParams rlp0_1 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
    rlp0_1.topMargin = (int) (WmView.scaleY * 50);
    rlp0_1.leftMargin = (int) (WmView.scaleY * 50);
    cancelImg.setLayoutParams(rlp0_1);
    editHeader.addView(cancelImg);

    cancelView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed(context);
      }
    });

    View saveView = new RelativeLayout(context);
    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 200), (int) (WmView.scaleY * 120));
    rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    saveView.setLayoutParams(rlp1);
    editHeader.addView(saveView);

    ImageView saveImg = new ImageView(context);
    saveImg.setImageBitmap(WmUtils.getInstance().getBitmap("check.png"));
    RelativeLayout.LayoutParams rlp1_1 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 80), (int) (WmView.scaleY * 80));
    rlp1_1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp1_1.topMargin = (int) (WmView.scaleY * 35);
    rlp1_1.rightMargin = (int) (WmView.scaleY * 35);
    saveImg.setLayoutParams(rlp1_1);
    editHeader.addView(saveImg);

    final EditText descriptionView = new EditText(context);
    descriptionView.setId("description".hashCode());
    RelativeLayout.LayoutParams rlp1_4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp1_4.addRule(RelativeLayout.BELOW, editHeader.getId());
    rlp1_4.topMargin = (int) (WmView.scaleY * 30);
    rlp1_4.leftMargin = (int) (WmView.scaleX * 30);
    rlp1_4.rightMargin = (int) (WmView.scaleX * 110);
    descriptionView.setLayoutParams(rlp1_4);
    descriptionView.setHint("description");
    descriptionView.setText(item.optString("description"));
    descriptionView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 60);
    descriptionView.setTextColor(WmApplication.HEADER_COLOR);
    editView.addView(descriptionView);

    ImageView saveDescription = new ImageView(context);
    saveDescription.setImageBitmap(WmUtils.getInstance().getBitmap("black_check.png"));
    RelativeLayout.LayoutParams rlp1_5 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
    rlp1_5.addRule(RelativeLayout.ALIGN_TOP, descriptionView.getId());
    rlp1_5.addRule(RelativeLayout.RIGHT_OF, descriptionView.getId());
    rlp1_5.leftMargin = (int) (WmView.scaleX * 30);
    saveDescription.setLayoutParams(rlp1_5);
    editView.addView(saveDescription);


    //Parent
    final LinearLayout parentView = new LinearLayout(context);
    parentView.setId("parent".hashCode());
    RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rlp4.addRule(RelativeLayout.BELOW, descriptionView.getId());
    rlp4.leftMargin = rlp4.rightMargin = (int) (WmView.scaleX * 30);
    parentView.setLayoutParams(rlp4);
    parentView.setBackgroundColor(Color.WHITE);
    editView.addView(parentView);

    ScrollView dataScroll = new ScrollView(context);
    RelativeLayout.LayoutParams rlpScroll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    rlpScroll.addRule(RelativeLayout.BELOW, parentView.getId());
    rlpScroll.leftMargin = (int) (WmView.scaleX * 30);
    rlpScroll.rightMargin = (int) (WmView.scaleX * 30);
    dataScroll.setLayoutParams(rlpScroll);
    editView.addView(dataScroll);

    LinearLayout dataView = new LinearLayout(context);
    dataView.setOrientation(LinearLayout.VERTICAL);
    dataScroll.addView(dataView);

    // New items are fully editable. For stored items the owner edits everything, while an assignee
    // who is not the owner keeps only the assignee, status, estimate and comment fields; the
    // disabling block after the save handler applies this.
    boolean isNew = item.optString("item_id").isEmpty();
    boolean isMe = isNew || WmMeetings.isMe(item.optString("owner_email"));
    final String assignee = item.optString("assignee_email");
    final boolean isAssignee = isNew || WmMeetings.isMe(assignee);

    View seperator = new View(context);
    seperator.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_5 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_5.leftMargin = (int) (WmView.scaleX * 80);
    seperator.setLayoutParams(rlp_5);
    dataView.addView(seperator);

    LinearLayout idLayout = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_2.topMargin = rlp0_2.bottomMargin = (int) (WmView.scaleY * 20);
    idLayout.setLayoutParams(rlp0_2);
    dataView.addView(idLayout);

    TextView idLabel = new TextView(context);
    LinearLayout.LayoutParams rlp0_3 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_3.leftMargin = (int) (WmView.scaleX * 10);
    rlp0_3.gravity = Gravity.CENTER_VERTICAL;
    idLabel.setLayoutParams(rlp0_3);
    idLabel.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
    idLabel.setTextColor(Color.parseColor("#222222"));
    idLabel.setText("ID");
    idLayout.addView(idLabel);

    TextView idView = new TextView(context);
    LinearLayout.LayoutParams rlp0_4 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_4.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_4.gravity = Gravity.CENTER_VERTICAL;
    idView.setLayoutParams(rlp0_4);
    idView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
    idView.setTextColor(Color.parseColor("#222222"));
    idView.setText(item.optString("universal_id", ""));
    idLayout.addView(idView);

    String item_type = item.optString("item_type", "");
    if (item_type.isEmpty())
      item_type = "task";
    // Each editor spinner restyles its child item views on every draw, so the selected text uses
    // the editor's size, typeface and centering rather than the stock layout's.
    final Spinner typeList = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    typeList.setAdapter(new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, new String[]{"Task", "Feature", "Bug"}));
    LinearLayout.LayoutParams rlpTypeList = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpTypeList.gravity = Gravity.CENTER_VERTICAL;
    typeList.setLayoutParams(rlpTypeList);
    // The stored type is compared with the lower-cased labels, so "bug" selects index 2. An
    // unknown type leaves the first entry, "Task".
    for (int i = 0; i < typeList.getAdapter().getCount(); i++) {
      if (typeList.getAdapter().getItem(i).toString().toLowerCase().equals(item_type)) {
        typeList.setSelection(i);
        break;
      }
    }
    idLayout.addView(typeList);
    typeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          item.put("item_type", typeList.getAdapter().getItem(position).toString().toLowerCase());
        } catch (Exception ex) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    View seperator1 = new View(context);
    seperator1.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_6 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_6.leftMargin = (int) (WmView.scaleX * 80);
    seperator1.setLayoutParams(rlp_6);
    dataView.addView(seperator1);

    LinearLayout prView = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_5 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_5.topMargin = rlp0_5.bottomMargin = (int) (WmView.scaleY * 20);
    prView.setLayoutParams(rlp0_5);
    dataView.addView(prView);

    ImageView prImg = new ImageView(context);
    Bitmap bitmap = WmUtils.getInstance().getBitmap("ai_pr.png");
    prImg.setImageBitmap(bitmap);
    // Icons are 50 scaled units wide and keep the bitmap's aspect ratio, so a 100 × 80 bitmap at
    // scaleY 1 is drawn 50 × 40.
    LinearLayout.LayoutParams rlp0_6 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp0_6.gravity = Gravity.CENTER_VERTICAL;
    prImg.setLayoutParams(rlp0_6);
    prView.addView(prImg);

    TextView prLabel = new TextView(context);
    prLabel.setId("prLabel".hashCode());
    LinearLayout.LayoutParams rlp0_7 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_7.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_7.gravity = Gravity.CENTER_VERTICAL;
    prLabel.setLayoutParams(rlp0_7);
    prLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    prLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    prLabel.setTextColor(Color.parseColor("#222222"));
    prLabel.setText("Priority");
    prView.addView(prLabel);

    final Spinner prList = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    // The position equals the stored priority: 0 is blank, 1 Low, 2 Medium and 3 High, the same
    // levels showPriority prints.
    prList.setAdapter(new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, new String[]{"", "Low", "Medium", "High"}));
    prList.setId("prList".hashCode());
    prList.setTag("prList");
    LinearLayout.LayoutParams rlpPrList = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpPrList.gravity = Gravity.CENTER_VERTICAL;
    prList.setLayoutParams(rlpPrList);
    prList.setSelection(item.optInt("priority", 0));
    prView.addView(prList);
    prList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          item.put("priority", position);
        } catch (Exception ex) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    View seperator2 = new View(context);
    seperator2.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_7 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_7.leftMargin = (int) (WmView.scaleX * 80);
    seperator2.setLayoutParams(rlp_7);
    dataView.addView(seperator2);

    LinearLayout asView = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_8 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_8.topMargin = rlp0_8.bottomMargin = (int) (WmView.scaleY * 20);
    asView.setLayoutParams(rlp0_8);
    dataView.addView(asView);

    ImageView asImg = new ImageView(context);
    bitmap = WmUtils.getInstance().getBitmap("ai_ass.png");
    asImg.setImageBitmap(bitmap);
    LinearLayout.LayoutParams rlp0_9 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp0_9.gravity = Gravity.CENTER_VERTICAL;
    asImg.setLayoutParams(rlp0_9);
    asView.addView(asImg);

    TextView asLabel = new TextView(context);
    LinearLayout.LayoutParams rlp0_10 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_10.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_10.gravity = Gravity.CENTER_VERTICAL;
    asLabel.setLayoutParams(rlp0_10);
    asLabel.setText("Assignee");
    asLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    asLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    asLabel.setTextColor(Color.parseColor("#222222"));
    asView.addView(asLabel);

    asList = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    asList.setId("asList".hashCode());
    LinearLayout.LayoutParams rlpAsList = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpAsList.gravity = Gravity.CENTER_VERTICAL;
    asList.setLayoutParams(rlpAsList);
    asView.addView(asList);

    // The meeting comes from meeting_hash or from the nested meeting object. Only when WmMeetings
    // knows the meeting does the assignee spinner get entries and a listener; otherwise it stays
    // empty.
    JSONObject meeting;
    String meetingHash = item.optString("meeting_hash");
    if (meetingHash.isEmpty() && item.has("meeting"))
      meetingHash = item.optJSONObject("meeting").optString("meeting_hash");
    if (meetingHash != null)
      meeting = WmMeetings.getInstance().getMeeting(meetingHash);
    else
      meeting = null;
    if (meeting != null) {
      WmMeetings.setCurrent(meeting);
      final boolean isOrganizer = WmMeetings.isOrganizer(meeting);
      setAssigneeList(meeting, item.optString("assignee_email"), isOrganizer, context);
      final JSONObject assigneeMeeting = meeting;
      asList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          try {
            // Positions follow getAssigneesAdapter. Position 0 clears the assignee, the last entry
            // for organizers opens the add-attendee dialog, and any other position p takes the
            // email of person p − 1 from a fresh getAssignees call. For example, entries ["", me,
            // B] with position 2 store B's email.
            if (position == 0)
              item.put("assignee_email", "");
            else if (isOrganizer && position == asAdapter.getCount() - 1) {

              final MePeopleView peopleView = new MePeopleView(context, false, true);

              new AlertDialog.Builder(context)
                      .setTitle("Add attendees")
                      .setView(peopleView)
                      .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                          try {
                            // The last person picked in the dialog becomes the assignee, and the
                            // spinner is rebuilt so that the person can be selected.
                            final JSONObject newAttendee = peopleView.getLast();
                            if (newAttendee != null) {
                              final String newAssignee = newAttendee.optString("email");
                              item.put("assignee_email", newAssignee);
                              setAssigneeList(assigneeMeeting, newAssignee, isOrganizer, context);
                            }
                          } catch (Exception ex) {
                          }
                        }
                      }).show();
            } else {
              JSONArray assignees = getAssignees(assigneeMeeting);
              item.put("assignee_email", assignees.optJSONObject(position - 1).optString("email"));
            }
          } catch (Exception ex) {
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }

    View seperator3 = new View(context);
    seperator3.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_8 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_8.leftMargin = (int) (WmView.scaleX * 80);
    seperator3.setLayoutParams(rlp_8);
    dataView.addView(seperator3);

    LinearLayout dueView = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_11 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_11.topMargin = rlp0_11.bottomMargin = (int) (WmView.scaleY * 20);
    dueView.setLayoutParams(rlp0_11);
    dataView.addView(dueView);

    ImageView dueImg = new ImageView(context);
    bitmap = WmUtils.getInstance().getBitmap("ai_due.png");
    dueImg.setImageBitmap(bitmap);
    LinearLayout.LayoutParams rlp0_12 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp0_12.gravity = Gravity.CENTER_VERTICAL;
    dueImg.setLayoutParams(rlp0_12);
    dueView.addView(dueImg);

    TextView dueLabel = new TextView(context);
    LinearLayout.LayoutParams rlp0_13 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_13.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_13.gravity = Gravity.CENTER_VERTICAL;
    dueLabel.setLayoutParams(rlp0_13);
    dueLabel.setText("Due date");
    dueLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    dueLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    dueLabel.setTextColor(Color.parseColor("#222222"));
    dueView.addView(dueLabel);

    // The tag holds the due time in seconds, 0 when unset. showDatePicker reads it as its starting
    // date and rewrites it after a pick.
    final TextView dueDate = new TextView(context);
    dueDate.setId(DUE_DATE);
    LinearLayout.LayoutParams rlpDueDate = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rlpDueDate.leftMargin = (int) (WmView.scaleX * 20);
    rlpDueDate.gravity = Gravity.CENTER_VERTICAL;
    dueDate.setLayoutParams(rlpDueDate);
    dueDate.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    dueDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    Long dueTime = item.optLong("timestamp_due");
    dueDate.setTag(dueTime);
    dueView.addView(dueDate);
    showDueDate(dueTime, dueDate, "");
    // Tapping the row opens the date picker, which writes timestamp_due and, for stored items,
    // sends it at once without waiting for the save button.
    dueView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showDatePicker(item, dueDate, "", context);
      }
    });

    View seperator4 = new View(context);
    seperator4.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_9 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_9.leftMargin = (int) (WmView.scaleX * 80);
    seperator4.setLayoutParams(rlp_9);
    dataView.addView(seperator4);

    LinearLayout esLayout = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_14 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_14.topMargin = rlp0_14.bottomMargin = (int) (WmView.scaleY * 20);
    esLayout.setLayoutParams(rlp0_14);
    dataView.addView(esLayout);

    ImageView esImg = new ImageView(context);
    bitmap = WmUtils.getInstance().getBitmap("ai_est.png");
    esImg.setImageBitmap(bitmap);
    LinearLayout.LayoutParams rlp0_15 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp0_15.gravity = Gravity.CENTER_VERTICAL;
    esImg.setLayoutParams(rlp0_15);
    esLayout.addView(esImg);

    TextView esLabel = new TextView(context);
    LinearLayout.LayoutParams rlp0_16 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_16.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_16.gravity = Gravity.CENTER_VERTICAL;
    esLabel.setLayoutParams(rlp0_16);
    esLabel.setText("Estimate time");
    esLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    esLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    esLabel.setTextColor(Color.parseColor("#222222"));
    esLayout.addView(esLabel);

    //needs to add an empty entry to the head od adapter
    String[] durationOptions = new String[21];
    // The entries are "", "1" … "20", so the position equals the number shown: picking "5" stores
    // estimate_time 5.
    durationOptions[0] = "";
    for (int i = 0; i < (durationOptions.length - 1); i++) {
      durationOptions[i + 1] = Integer.valueOf(i + 1).toString();
    }
    ArrayAdapter<String> etaAdapter = new ArrayAdapter<String>(context,
            android.R.layout.simple_spinner_dropdown_item, durationOptions);

    int est = item.optInt("estimate_time", 0);
    String unit = item.optString("estimate_unit", "");
    Spinner esTime = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    esTime.setTag("esTime");
    esTime.setAdapter(etaAdapter);

    LinearLayout.LayoutParams rlpEsTime = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpEsTime.gravity = Gravity.CENTER_VERTICAL;
    esTime.setLayoutParams(rlpEsTime);
    esLayout.addView(esTime);
    esTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          item.put("estimate_time", position);
        } catch (Exception ex) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    final Spinner esUnit = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    esUnit.setTag("esUnit");
    esUnit.setAdapter(new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, new String[]{"", "Hours", "Days", "Weeks"}));
    LinearLayout.LayoutParams rlpEsUnit = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpEsUnit.gravity = Gravity.CENTER_VERTICAL;
    esUnit.setLayoutParams(rlpEsUnit);
    esLayout.addView(esUnit);
    esUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          // Positions map to the stored units "hour", "day" and "week", and 0 maps to empty; these
          // are the singular units that showEstimateTime pluralises.
          item.put("estimate_unit", (position == 1) ? "hour" : ((position == 2) ? "day" : (position == 3) ? "week" : ""));
        } catch (Exception ex) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    // The stored estimate is restored only when both the time and the unit are set; otherwise both
    // spinners start at the blank entry.
    if (est != 0 && !unit.isEmpty()) {
      esTime.setSelection(est);
      esUnit.setSelection((unit.equals("hour") ? 1 : (unit.equals("day") ? 2 : (unit.equals("week") ? 3 : 0))));
    } else {
      esTime.setSelection(0);
      esUnit.setSelection(0);
    }

    View seperator5 = new View(context);
    seperator5.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_10 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_10.leftMargin = (int) (WmView.scaleX * 80);
    seperator5.setLayoutParams(rlp_10);
    dataView.addView(seperator5);

    LinearLayout stView = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_17 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rowHeight);
    rlp0_17.bottomMargin = (int) (WmView.scaleY * 20);
    stView.setLayoutParams(rlp0_17);
    dataView.addView(stView);

    ImageView stImg = new ImageView(context);
    bitmap = WmUtils.getInstance().getBitmap("ai_status.png");
    stImg.setImageBitmap(bitmap);
    LinearLayout.LayoutParams rlp0_18 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp0_18.gravity = Gravity.CENTER_VERTICAL;
    stImg.setLayoutParams(rlp0_18);
    stView.addView(stImg);

    TextView stLabel = new TextView(context);
    LinearLayout.LayoutParams rlp0_19 = new LinearLayout.LayoutParams((int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_19.leftMargin = (int) (WmView.scaleX * 30);
    rlp0_19.gravity = Gravity.CENTER_VERTICAL;
    stLabel.setLayoutParams(rlp0_19);
    stLabel.setText("Status");
    stLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    stLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    stLabel.setTextColor(Color.parseColor("#222222"));
    stView.addView(stLabel);

    Spinner stList = new Spinner(context) {
      @Override
      public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < getChildCount(); i++) {
          final TextView text = (TextView) getChildAt(i);
          text.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
          text.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
          text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
      }
    };
    stList.setAdapter(new ArrayAdapter(context,
            android.R.layout.simple_spinner_dropdown_item, new String[]{"Open", "In progress", "On hold", "Almost done", "Done", "Closed"}));
    LinearLayout.LayoutParams rlpStList = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpStList.gravity = Gravity.CENTER_VERTICAL;
    stList.setLayoutParams(rlpStList);
    // The status index is status_code / 10, and a pick writes back position × 10. "Almost done" at
    // index 3 stores 30, the same code that selects st3.png in the row.
    stList.setSelection(item.optInt("status_code", 0) / 10);
    stView.addView(stList);
    stList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          item.put("status_code", position * 10);
        } catch (Exception ex) {
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });

    View seperator6 = new View(context);
    seperator6.setBackgroundColor(Color.parseColor("#e9e9e9"));
    LinearLayout.LayoutParams rlp_11 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (WmView.scaleY * 3));
    rlp_11.leftMargin = (int) (WmView.scaleX * 80);
    seperator6.setLayoutParams(rlp_11);
    dataView.addView(seperator6);

    LinearLayout commentLayout = new LinearLayout(context);
    LinearLayout.LayoutParams rlp0_x = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_x.topMargin = rlp0_x.bottomMargin = (int) (WmView.scaleY * 20);
    commentLayout.setLayoutParams(rlp0_x);
    dataView.addView(commentLayout);

    ImageView commentImg = new ImageView(context);
    final Bitmap commentBitmap = WmUtils.getInstance().getBitmap("ai_comment.png");
    commentImg.setImageBitmap(commentBitmap);
    LinearLayout.LayoutParams lpCommentImg = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lpCommentImg.gravity = Gravity.CENTER_VERTICAL;
    commentImg.setLayoutParams(lpCommentImg);
    commentLayout.addView(commentImg);

    // The tick beside the comment appears when the field is touched and hides again on the tick or
    // the back key. It only closes the keyboard; the comment text reaches item through the header
    // save button.
    final ImageView saveComment = new ImageView(context);
    final EditText comment = new EditText(context) {
      @Override
      public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
          saveComment.setVisibility(View.GONE);
        return super.dispatchKeyEvent(event);
      }
    };
    LinearLayout.LayoutParams rlp0_x0 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp0_x0.leftMargin = (int) (WmView.scaleX * 10);
    rlp0_x0.rightMargin = (int) (WmView.scaleX * 110);
    comment.setLayoutParams(rlp0_x0);
    comment.setHint("Comments");
    comment.setText(item.optString("comment"));
    comment.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    comment.setTextColor(Color.parseColor("#222222"));
    commentLayout.addView(comment);
    comment.getBackground().setColorFilter(null);

    saveComment.setImageBitmap(WmUtils.getInstance().getBitmap("black_check.png"));
    LinearLayout.LayoutParams rlp0_x1 = new LinearLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
    rlp0_x1.leftMargin = (int) (WmView.scaleX * 40);
    rlp0_x1.gravity = Gravity.CENTER_VERTICAL;
    saveComment.setLayoutParams(rlp0_x1);
    commentLayout.addView(saveComment);
    saveComment.setVisibility(View.GONE);
    saveComment.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        saveComment.setVisibility(View.GONE);
        WmUtils.hideKeyboard(saveComment, context);
      }
    });

    comment.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        saveComment.setVisibility(View.VISIBLE);
        return false;
      }
    });

    // Copies the two free-text fields into item; every other field has already been written by its
    // spinner or by the date picker.
    saveView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        WmUtils.hideKeyboard(descriptionView, context);
        try {
          item.put("description", descriptionView.getText().toString());
          item.put("comment", comment.getText().toString());
        } catch (Exception ex) {
        }
        // Items without a server id are handed to MeAIView's list editor as new, or, in a note
        // card, redrawn and posted with their note. Existing ones refresh this note's rows and are
        // sent to the server directly.
        if (item.optString("item_id").isEmpty()) {
          if (note == null)
            MeAIView.getInstance().onSaveActionItem(item);
          else {
            note.showActionItems();
            note.saveNote();
          }
        } else {
          if (note != null)
            note.showActionItems();
          MeAIView.getInstance().updateMeeting(item);
          WmServerMgr.getInstance().methodSetActionItem(item, context);
        }
        onBackPressed(context);
      }
    });

    if (!isMe) {
      descriptionView.setEnabled(false);
      typeList.setEnabled(false);
      prList.setEnabled(false);
      dueView.setEnabled(false);
      if (!isAssignee) {
        asList.setEnabled(false);
        stList.setEnabled(false);
        esTime.setEnabled(false);
        esUnit.setEnabled(false);
        comment.setEnabled(false);
      }
    }

    // Parent picker: a link icon, a "Parent" label, and a search field with a 300-unit list below
    // it that stays hidden until a search has results.
    ImageView linkImg = new ImageView(context);
    bitmap = WmUtils.getInstance().getBitmap("link.png");
    linkImg.setImageBitmap(bitmap);
    LinearLayout.LayoutParams rlp3_0 = new LinearLayout.LayoutParams(
            (int) (50 * WmView.scaleY), (int) (50 * WmView.scaleY / bitmap.getWidth() * bitmap.getHeight()));
    rlp3_0.topMargin = (int) (30 * WmView.scaleY);
    linkImg.setLayoutParams(rlp3_0);
    parentView.addView(linkImg);

    TextView parentLabel = new TextView(context);
    LinearLayout.LayoutParams rlp3_1 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp3_1.topMargin = (int) (WmView.scaleY * 30);
    rlp3_1.leftMargin = (int) (WmView.scaleX * 30);
    rlp3_1.rightMargin = (int) (WmView.scaleX * 30);
    parentLabel.setLayoutParams(rlp3_1);
    parentLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    parentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    parentLabel.setTextColor(Color.parseColor("#222222"));
    parentLabel.setText("Parent");
    parentView.addView(parentLabel);

    LinearLayout editList = new LinearLayout(context);
    editList.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams rlp_x2 = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    editList.setLayoutParams(rlp_x2);
    parentView.addView(editList);

    final EditText aiSel = new EditText(context);
    LinearLayout.LayoutParams rlp2_3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    rlp2_3.rightMargin = (int) (WmView.scaleX * 70);
    aiSel.setLayoutParams(rlp2_3);
    aiSel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    aiSel.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 44);
    aiSel.setTextColor(Color.parseColor("#222222"));
    editList.addView(aiSel);

    final ListView aiList = new ListView(context);
    LinearLayout.LayoutParams rlp2_4 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (300 * WmView.scaleY));
    aiList.setLayoutParams(rlp2_4);
    editList.addView(aiList);
    aiList.setVisibility(View.GONE);

    // Touching the field while the list is hidden clears the chosen parent's text, so a new search
    // starts empty. Returning false lets the EditText still handle the touch.
    aiSel.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (aiSel.getText().length() > 0) {
          if (aiList.getVisibility() == View.GONE)
            aiSel.setText("");
        }
        return false;
      }
    });

    aiSel.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every non-empty change runs the filter; clearing the text leaves the list as it is.
        if (s.length() > 0) {
          aiAdapter.getFilter().filter(s);
          if (aiAdapter.getCount() > 0)
            aiList.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // Adapter over flattened meeting, note and item rows. add() fills originalData, while getCount
    // and getItem read filteredData, so nothing shows until the filter has run. Rows are indented
    // by kind, and only item rows other than the edited item are bold and clickable. A click
    // stores either decision_id or parent_id, clears the other, and puts the row's text in the
    // search field.
    aiAdapter = new ArrayAdapter<JSONObject>(context, 0) {
      private List<JSONObject> originalData = new ArrayList<JSONObject>();
      private List<JSONObject> filteredData = new ArrayList<JSONObject>();

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        final JSONObject json = getItem(position);
        LinearLayout layout = new LinearLayout(getContext());

        TextView textView = new TextView(context);
        textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        LinearLayout.LayoutParams rlp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (!json.has("meeting")) {
          if (json.has("note"))
            rlp2.leftMargin = (int) (WmView.scaleX * 50);
          else {
            rlp2.leftMargin = (int) (WmView.scaleX * 100);
            if (!json.optString("item_id").equals(item.optString("item_id"))) {
              textView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
              layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  try {
                    if (json.has("decision")) {
                      item.put("parent_id", "");
                      item.put("decision_id", json.optString("decision_id"));
                    } else {
                      item.put("parent_id", json.optString("item_id"));
                      item.put("decision_id", "");
                    }
                  } catch (Exception ex) {
                  }
                  aiSel.setText(json.optString("text"));
                  WmUtils.hideKeyboard(v, context);
                  aiList.setVisibility(View.GONE);
                }
              });
            }
          }
        }
        textView.setLayoutParams(rlp2);
        textView.setText(json.optString("text"));
        layout.addView(textView);
        return layout;
      }

      @Override
      public void add(JSONObject item) {
        originalData.add(item);
      }

      public int getCount() {
        return filteredData.size();
      }

      public JSONObject getItem(int position) {
        return filteredData.get(position);
      }

      public long getItemId(int position) {
        return position;
      }

      // Filter rule: a meeting heading that matches brings all following rows up to the next
      // meeting heading, and a note heading that matches brings its rows. An item row that matches
      // on its own also pulls in its meeting and note headings, each added once. Matching is a
      // lower-case substring test.
      public Filter getFilter() {
        return new Filter() {
          @Override
          protected Filter.FilterResults performFiltering(CharSequence filter) {

            String search = filter.toString().toLowerCase();
            FilterResults results = new FilterResults();
            ArrayList<JSONObject> flist = new ArrayList<JSONObject>();

            // For example, rows [M, N, "fix login", "write docs"] searched for "docs" pass neither
            // heading, so M and N are remembered by index and added in front of "write docs",
            // giving [M, N, write docs].
            int meetingIndex = -1;
            int noteIndex = -1;
            boolean meetingPass = false;
            boolean notePass = false;

            for (int i = 0; i < originalData.size(); i++) {
              JSONObject item = originalData.get(i);
              String test = item.optString("text").toLowerCase();
              if (item.has("meeting")) {
                meetingPass = test.contains(search);
                if (meetingPass) {
                  flist.add(item);
                  Timber.d("add " + test);
                } else
                  meetingIndex = i;
              } else if (meetingPass) {
                flist.add(item);
                Timber.d("add " + test);
              } else if (item.has("note")) {
                notePass = test.contains(search);
                if (notePass) {
                  flist.add(item);
                  Timber.d("add " + test);
                } else
                  noteIndex = i;
              } else if (notePass) {
                flist.add(item);
                Timber.d("add " + test);
              } else if (test.contains(search)) {
                JSONObject meeting = originalData.get(meetingIndex);
                JSONObject note = originalData.get(noteIndex);
                if (!flist.contains(meeting))
                  flist.add(meeting);
                if (!flist.contains(note))
                  flist.add(note);
                flist.add(item);
                Timber.d("add " + test);
              }
            }

            results.values = flist;
            results.count = flist.size();
            return results;
          }

          @Override
          protected void publishResults(CharSequence constraint,
                                        FilterResults results) {
            ArrayList<JSONObject> values = (ArrayList<JSONObject>) results.values;
            // The results replace the rows shown, and notifyDataSetChanged redraws the list.
            filteredData = values;
            notifyDataSetChanged();
          }
        };
      }
    };

    aiList.setAdapter(aiAdapter);

    reloadActionItems(aiSel, item.optString("parent_id"));
  }

  /**
   * Flattens MeAIView's action-item and decision adapters into search rows appended to aiAdapter,
   * which must be created first. Meeting names become meeting headings and note titles become note
   * headings ("untitled list" or "untitled" when empty); other rows become items. Decision titles
   * get a "*" suffix and a decision flag, so the click handler stores decision_id. When a row's id
   * equals parent_id, its text is put in the selector.
   */
  public static void reloadActionItems(TextView ai_selector, String parent_id) {

    try {
      //Collect action items
      ArrayAdapter<JSONObject> actionItems = MeAIView.getInstance().getAIAdapter();
      for (int i = 0; i < actionItems.getCount(); i++) {
        JSONObject item = actionItems.getItem(i);
        JSONObject json = new JSONObject();
        if (item.has("meeting_name")) {
          json.put("text", item.optString("meeting_name"));
          json.put("meeting", true);
        } else if (item.has("note_title")) {
          if (item.optString("note_title").isEmpty())
            json.put("text", "untitled list");
          else
            json.put("text", item.optString("note_title"));
          json.put("note", true);
        } else {
          String item_id = item.optString("item_id");
          String text = item.optString("description");
          json.put("text", text);
          json.put("item_id", item_id);
          if (!parent_id.isEmpty() && item_id.equals(parent_id)) {
            ai_selector.setText(text);
          }
        }
        aiAdapter.add(json);
      }

      //Collect decisions
      ArrayAdapter<JSONObject> decisions = MeAIView.getInstance().getDecisionsAdapter();
      for (int i = 0; i < decisions.getCount(); i++) {
        JSONObject item = decisions.getItem(i);
        JSONObject json = new JSONObject();
        if (item.has("meeting_name")) {
          json.put("text", item.optString("meeting_name"));
          json.put("meeting", true);
        } else if (item.has("note_id")) {
          if (item.optString("note_title").isEmpty())
            json.put("text", "untitled");
          else
            json.put("text", item.optString("note_title"));
          json.put("note", true);
        } else if (item.has("decision_id")) {
          String item_id = item.optString("decision_id");
          String text = item.optString("title") + "*";
          json.put("text", text);
          json.put("item_id", item_id);
          json.put("decision_id", item_id);
          if (!parent_id.isEmpty() && item_id.equals(parent_id)) {
            ai_selector.setText(text);
          }
          json.put("decision", true);
        }
        aiAdapter.add(json);
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Priorities 1 to 3 map to Low, Medium and High, with High in bold; any other value prints
   * "Priority: " with no level.
   */
  public static void showPriority(int priority, TextView prLabel) {
    String text = "";
    int face = Typeface.NORMAL;
    switch (priority) {
      case 1:
        text = "Low";
        break;
      case 2:
        text = "Medium";
        break;
      case 3:
        text = "High";
        face = Typeface.BOLD;
        break;
    }
    prLabel.setText("Priority: " + text);
    prLabel.setTypeface(Typeface.create("Roboto", face));
  }

  /**
   * dueTime is in seconds and is multiplied by 1000 for Calendar. The label shows the abbreviated
   * month and day after the prefix, in red once that instant has passed, even earlier on the same
   * day. A value of zero clears the label.
   */
  public static void showDueDate(Long dueTime, TextView dueLabel, String prefix) {
    if (dueTime != 0) {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(dueTime * 1000);
      SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d");
      String text = dateFormat.format(cal.getTime());
      dueLabel.setText(prefix + text);
      if (cal.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
        dueLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        dueLabel.setTextColor(Color.RED);
      } else {
        dueLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        dueLabel.setTextColor(Color.BLACK);
      }
    } else
      dueLabel.setText("");
  }

  /**
   * Units are stored in the singular and get an "s" for values above one: 3 and "day" print
   * "Estimation: 3 days", while 1 and "hour" print "Estimation: 1 hour".
   */
  public static void showEstimateTime(int time, String units, TextView label) {
    final String u = (time > 1) ? units + "s" : units;
    label.setText("Estimation: " + time + " " + u);
  }

  /**
   * Starts the picker at the date in dueDate's tag, or today when the tag is 0. Only the date
   * fields change, so the time of day comes from the stored due time or from now. A picked date
   * that differs updates the tag, the label and item, and is sent at once for items that already
   * have an id.
   */
  public static void showDatePicker(final JSONObject item, final TextView dueDate, final String prefix, final Context context) {
    final Calendar cal = Calendar.getInstance();
    final Long time = (Long) dueDate.getTag();
    if (time != 0) {
      cal.setTimeInMillis(time * 1000);
    }

    final DatePickerDialog dpd = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                cal.set(Calendar.YEAR, y);
                cal.set(Calendar.MONTH, m);
                cal.set(Calendar.DAY_OF_MONTH, d);
                // The comparison is in milliseconds against the stored seconds times 1000, so
                // picking the same day again changes nothing.
                if (cal.getTimeInMillis() != item.optLong("timestamp_due") * 1000) {
                  Long dueTime = cal.getTimeInMillis() / 1000;
                  dueDate.setTag(dueTime);
                  showDueDate(dueTime, dueDate, prefix);
                  try {
                    item.put("timestamp_due", cal.getTimeInMillis() / 1000);
                  } catch (Exception ex) {
                  }
                  if (!item.optString("item_id").isEmpty()) {
                    MeAIView.getInstance().updateMeeting(item);
                    WmServerMgr.getInstance().methodSetActionItem(item, context);
                  }
                }
              }
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH));
    dpd.show();
  }

  /**
   * Closes the action-item editor if one is open and reports whether it did, so the caller's back
   * handling can stop there.
   */
  public static boolean onBackPressed(Context context) {
    boolean handled = false;
    if (editView != null) {
      WmUtils.hideKeyboard(editView, context);
      WmView.getInstance().removeView(editView);
      editView = null;
      handled = true;
    }
    return handled;
  }

  /**
   * Shows a just-taken or picked photo from a file path or a content Uri. For files, a non-normal
   * EXIF orientation is applied and the rotated image is written back to the same path as JPEG at
   * quality 100. The bitmap is fitted to the screen and shown as a tile at most 320 scaled units
   * wide, and a spinner covers the card until setId removes it. A decode failure is logged and
   * returns without adding a tile.
   */
  public void showNewImage(String path, Uri uri) {
    final ImageView noteImage = new ImageView(_context);

    Bitmap bitmap;
    try {
      if (path != null) {
        bitmap = BitmapFactory.decodeFile(path);
      } else {
        bitmap = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), uri);
      }
    } catch (IOException ex) {
      Timber.d("showNewPath exception => ", ex.toString());
      return;
    }

    ExifInterface exif = null;
    //Avoid rotation
    if (path != null) {
      try {
        exif = new ExifInterface(path);
      } catch (IOException e) {
        e.printStackTrace();
      }

      if (exif != null) {
        int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        if (tag != ExifInterface.ORIENTATION_UNDEFINED && tag != ExifInterface.ORIENTATION_NORMAL) {
          bitmap = WmUtils.rotateBitmap(bitmap, tag);
          try {
            FileOutputStream bmpFile = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bmpFile);
            bmpFile.flush();
            bmpFile.close();
          } catch (Exception ex) {
          }

        }
      }
    }

    // Fits the decoded image to the screen, first by width and then by height minus 300 scaled
    // units. For example, on a 1080x1920 display with scaleY 1 a 3000x4000 photo becomes 1080x1440,
    // which already fits the height.
    float width = bitmap.getWidth();
    float height = bitmap.getHeight();

    float scale;

    if (width > WmApplication.displaySize.x) {
      scale = WmApplication.displaySize.x / width;
      width = WmApplication.displaySize.x;
      height *= scale;
    }
    if (height > WmApplication.displaySize.y - 300 * WmView.scaleY) {
      scale = (WmApplication.displaySize.y - 300 * WmView.scaleY) / height;
      width *= scale;
      height = WmApplication.displaySize.y - 300 * WmView.scaleY;
    }

    bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, false);
    noteImage.setImageBitmap(bitmap);

    float imageSize = (int) (WmView.scaleX * 320);
    if (width > imageSize) {
      scale = imageSize / width;
      width = imageSize;
      height *= scale;
    }
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) width, (int) height);
    noteImage.setLayoutParams(rlp);
    // The tile has no JSON tag, so onImageClickListener shows this bitmap itself rather than
    // fetching a sized copy.
    noteImage.setOnClickListener(onImageClickListener);
    _gridView.addView(noteImage);

    final ProgressBar progressBar = new ProgressBar(_context);
    progressBar.setTag("progressBar");
    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 120), (int) (WmView.scaleX * 120));
    rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
    progressBar.setLayoutParams(rlp1);
    _noteView.addView(progressBar);

  }

  /**
   * Adds a file tile (an icon plus the filename) to the grid, and hands url, preview_url, format
   * and the icon view to a WmUpload task as one JSON object.
   */
  private void showAttachment(String url, String preview_url, String filename, String format) {
    final int imageSize = (int) (WmView.scaleX * 320);

    LinearLayout fileView = new LinearLayout(_context);
    RelativeLayout.LayoutParams glp = new RelativeLayout.LayoutParams(imageSize, imageSize);
    fileView.setLayoutParams(glp);
    fileView.setOrientation(LinearLayout.VERTICAL);
    _gridView.addView(fileView);

    ImageView iconView = new ImageView(_context);
    iconView.setTag(url);
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(imageSize - 35, imageSize - 35);
    rlp.gravity = Gravity.CENTER_HORIZONTAL;
    iconView.setLayoutParams(rlp);
    fileView.addView(iconView);

    TextView textView = new TextView(_context);
    LinearLayout.LayoutParams textlp = new LinearLayout.LayoutParams(imageSize, (int) (35 * WmView.scaleX));
    textView.setText(filename);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (25 * WmView.scaleX));
    textView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    textView.setTextColor(Color.parseColor("#454545"));
    textView.setGravity(Gravity.CENTER);
    fileView.addView(textView);

    try {
      JSONObject userInfo = new JSONObject();
      userInfo.put("noteId", _noteId);
      userInfo.put("url", url);
      userInfo.put("preview_url", preview_url);
      userInfo.put("format", format);
      userInfo.put("imageView", iconView);
      WmUpload up = new WmUpload(_context);
      up.execute(userInfo);
    } catch (Exception ex) {
      Timber.d("WmNote::showImage exception => " + ex.toString());
    }
  }

  /**
   * Opens a full-screen viewer for a grid tile. Tiles with a JSON tag fetch a sized image: width >
   * height asks for "w_" plus the display width, otherwise "h_" plus the display height minus 300
   * scaled units, inserted between the prefix and the image id. For example, prefix "P/" and id
   * "x" on a 1080-wide display give "P/w_1080/x". Untagged tiles show their own bitmap.
   */
  View.OnClickListener onImageClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        ImageView thumbView = (ImageView) v;
        JSONObject imageInfo = (JSONObject) thumbView.getTag();
        final RelativeLayout imageViewer = new RelativeLayout(_context);
        imageViewer.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        imageViewer.setBackgroundColor(Color.WHITE);
        WmView.getInstance().addView(imageViewer);
        // The viewer consumes every touch, so the notes beneath cannot be touched while it is
        // open.
        imageViewer.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            return true;
          }
        });

        ImageView closeBtn = new ImageView(_context);
        closeBtn.setImageBitmap(WmUtils.getInstance().getBitmap("black_back.png"));
        RelativeLayout.LayoutParams rlp1_1 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
        rlp1_1.topMargin = (int) (WmView.scaleY * 30);
        rlp1_1.leftMargin = (int) (WmView.scaleY * 30);
        closeBtn.setLayoutParams(rlp1_1);
        imageViewer.addView(closeBtn);

        closeBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            WmView.getInstance().removeView(imageViewer);
          }
        });

        final ImageView imageView = new ImageView(_context);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(rlp1);
        imageViewer.addView(imageView);
        if (imageInfo != null) {
          int width = imageInfo.optInt("width");
          int height = imageInfo.optInt("height");
          String s;
          if (width > height)
            s = "w_" + WmApplication.displaySize.x;
          else
            s = "h_" + (int) (WmApplication.displaySize.y - 300 * WmView.scaleY);
          JSONObject userInfo = new JSONObject();
          userInfo.put("url", imageInfo.optString("prefix") + s + "/" + imageInfo.optString("imageid"));
          userInfo.put("imageView", imageView);
          WmUpload up = new WmUpload(_context);
          up.execute(userInfo);
        } else {
          //Show the bitmap itself
          imageView.setImageBitmap(((BitmapDrawable) thumbView.getDrawable()).getBitmap());
        }
      } catch (Exception ex) {
      }
    }
  };

  /**
   * Adds an image tile whose thumbnail URL asks for a width of 310 scaled units, and tags it with
   * the prefix, id and attachment size. Tapping opens the same kind of sized viewer as
   * onImageClickListener.
   */
  private void showImage(JSONObject attachment, String prefix, String imageId) {
    int imageSize = (int) (WmView.scaleX * 310);
    try {

      final ImageView noteImage = new ImageView(_context);
      LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      rlp.gravity = Gravity.CENTER;
      noteImage.setLayoutParams(rlp);
      _gridView.addView(noteImage);

      JSONObject imageInfo = new JSONObject();
      imageInfo.put("prefix", prefix);
      imageInfo.put("imageid", imageId);
      imageInfo.put("width", attachment.optInt("width"));
      imageInfo.put("height", attachment.optInt("height"));
      noteImage.setTag(imageInfo);
      noteImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            final RelativeLayout imageViewer = new RelativeLayout(_context);
            imageViewer.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            imageViewer.setBackgroundColor(Color.WHITE);
            WmView.getInstance().addView(imageViewer);
            imageViewer.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                return true;
              }
            });

            ImageView closeBtn = new ImageView(_context);
            closeBtn.setImageBitmap(WmUtils.getInstance().getBitmap("black_back.png"));
            RelativeLayout.LayoutParams rlp1_1 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
            rlp1_1.topMargin = (int) (WmView.scaleY * 30);
            rlp1_1.leftMargin = (int) (WmView.scaleY * 30);
            closeBtn.setLayoutParams(rlp1_1);
            imageViewer.addView(closeBtn);

            closeBtn.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                WmView.getInstance().removeView(imageViewer);
              }
            });

            final ImageView imageView = new ImageView(_context);
            RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(rlp1);
            imageViewer.addView(imageView);
            int width = attachment.optInt("width");
            int height = attachment.optInt("height");
            String s;
            if (width > height)
              s = "w_" + WmApplication.displaySize.x;
            else
              s = "h_" + (int) (WmApplication.displaySize.y - 300 * WmView.scaleY);
            JSONObject userInfo = new JSONObject();
            userInfo.put("url", prefix + s + "/" + imageId);
            userInfo.put("imageView", imageView);
            WmUpload up = new WmUpload(_context);
            up.execute(userInfo);
          } catch (Exception ex) {
          }

        }
      });

      JSONObject userInfo = new JSONObject();
      userInfo.put("noteId", _noteId);
      userInfo.put("url", prefix + "w_" + imageSize + "/" + imageId);
      userInfo.put("imageView", noteImage);
      WmUpload up = new WmUpload(_context);
      up.execute(userInfo);

    } catch (Exception ex) {
      Timber.d("WmNote::showImage exception => " + ex.toString());
    }
  }

  /**
   * Three-column grid below the header for tiles, with the description text below the grid. Both
   * are created together, so _descriptionView exists whenever the grid does.
   */
  private void createGridView() {

    _gridView = new GridLayout(_context);
    _gridView.setId("gridView".hashCode());
    _gridView.setColumnCount(3);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.BELOW, _noteHeader.getId());
    rlp.topMargin = rlp.bottomMargin = (int) (WmView.scaleY * 20);
    rlp.leftMargin = (int) (WmView.scaleX * 30);
    _gridView.setLayoutParams(rlp);
    _noteView.addView(_gridView);

    _descriptionView = new TextView(_context);
    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp2.addRule(RelativeLayout.BELOW, _gridView.getId());
    rlp2.topMargin = rlp2.bottomMargin = (int) (WmView.scaleY * 20);
    rlp2.leftMargin = (int) (WmView.scaleX * 30);
    _descriptionView.setLayoutParams(rlp2);
    _noteView.addView(_descriptionView);

  }

  /**
   * A local path is preferred over a Uri; the Uri is stored as an object in the JSON and cast back
   * here.
   */
  private void showPhoto() {

    if (_gridView == null)
      createGridView();

    if (_noteInfo.has("path"))
      showNewImage(_noteInfo.optString("path"), null);
    else if (_noteInfo.has("uri"))
      showNewImage(null, (Uri) _noteInfo.opt("uri"));
  }

  /**
   * Only attachments with no source or the source "cloudinary" are shown. jpg and png URLs are
   * split just after "/upload/", so "h/upload/v1/a.jpg" gives the prefix "h/upload/" and the id
   * "v1/a.jpg", and showImage can insert a size segment between them. Other formats become file
   * tiles.
   */
  private void showAttachment(JSONObject a) {
    String source = a.optString("source");
    String url = a.optString("url");
    String preview_url = a.optString("preview_url");
    String filename = a.optString("filename");
    String format = a.optString("format");

    if (source.isEmpty() || source.equals("cloudinary")) {

      if (format.equals("jpg") || format.equals("png")) {
        int uploadIdx = url.indexOf("/upload/");
        String prefix = url.substring(0, uploadIdx + 8);
        String imageId = url.substring(uploadIdx + 8);
        showImage(a, prefix, imageId);
      } else {
        showAttachment(url, preview_url, filename, format);
      }
    }
  }

  /**
   * Redraws every attachment, emptying an existing grid first. Notes without an attachments array
   * leave the card unchanged.
   */
  private void showNoteAttachments() {
    JSONArray attachments = _noteInfo.optJSONArray("attachments");
    if (attachments != null) {
      if (_gridView == null)
        createGridView();
      else
        _gridView.removeAllViews();

      for (int i = 0; i < attachments.length(); i++) {
        JSONObject a = attachments.optJSONObject(i);
        showAttachment(a);
      }
    }
  }

  /**
   * Builds the header: the time at the top right, the avatar circle at the left, and the title and
   * owner name beside it. For the owner it adds an "@" privacy label, plus a tag label and an
   * add-item button on non-chat notes. Chat notes hide the title but keep its space, and the owner
   * line then sits at the top. Owners can tap the header to open the note dialog once the note has
   * an id.
   */
  private void showHeader() {
    _noteHeader = new RelativeLayout(_context);
    _noteHeader.setId("noteHeader".hashCode());
    _noteHeader.setTag("noteHeader");
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    _noteHeader.setLayoutParams(rlp);

    _noteView.addView(_noteHeader);
    if (_isMe) _noteHeader.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (_noteInfo.has("note_id"))
          MeWidgets.getInstance(_context).showNoteDialog(WmNote.this);
      }
    });

    _dateView = new TextView(_context);
    _dateView.setId("dateView".hashCode());
    // "updated" is in seconds; without it, the creation time in milliseconds is converted to
    // seconds.
    _dateView.setText(WmUtils.formatTime(_noteInfo.optLong("updated", _noteTs / 1000)));
    _dateView.setTextColor(Color.parseColor("#454545"));
    _dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 33);
    _dateView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    rlp1.topMargin = (int) (WmView.scaleY * 20);
    rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp1.rightMargin = (int) (WmView.scaleX * 30);
    _dateView.setLayoutParams(rlp1);
    _noteHeader.addView(_dateView);

    String email = _noteInfo.optString("owner_email");
    String owner_name = _noteInfo.optString("owner_name", email);

    _circleView = new RelativeLayout(_context);
    ShapeDrawable circleDrawable = new ShapeDrawable(new OvalShape());
    _circleView.setBackground(circleDrawable);
    _circleView.setId("circleView".hashCode());
    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 100), (int) (WmView.scaleY * 100));
    rlp2.topMargin = (int) (WmView.scaleY * 30);
    rlp2.leftMargin = (int) (WmView.scaleX * 30);
    _circleView.setLayoutParams(rlp2);
    _noteHeader.addView(_circleView);
    // Without a profile photo, the avatar is a random-coloured circle with the owner's first
    // letter, the email's when the name is empty. This needs a non-empty owner_name or owner_email.
    if (!WmUtils.loadPhoto(email, null, _circleView)) {
      circleDrawable.getPaint().setColor(WmUtils.randColor());
      TextView letter = new TextView(_context);
      RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rlp3.addRule(RelativeLayout.CENTER_IN_PARENT);
      letter.setLayoutParams(rlp3);
      letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
      letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      letter.setTextColor(Color.WHITE);
      letter.setText((owner_name.isEmpty() ? email : owner_name).substring(0, 1).toUpperCase());
      _circleView.addView(letter);
    }

    _titleView = new TextView(_context);
    _titleView.setId("titleText".hashCode());
    RelativeLayout.LayoutParams rlpTextTitle = new RelativeLayout.LayoutParams((int) (WmView.scaleX * 650), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlpTextTitle.topMargin = (int) (WmView.scaleY * 20);
    rlpTextTitle.leftMargin = rlpTextTitle.rightMargin = (int) (WmView.scaleX * 20);
    rlpTextTitle.addRule(RelativeLayout.RIGHT_OF, _circleView.getId());
    rlpTextTitle.addRule(RelativeLayout.LEFT_OF, _dateView.getId());
    _titleView.setLayoutParams(rlpTextTitle);
    _titleView.setText(_noteInfo.optString("note_title"));
    _titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
    _titleView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
    _titleView.setTextColor(Color.parseColor("#454545"));
    _noteHeader.addView(_titleView);
    boolean isChat = _noteType.equals("chat");
    if (isChat)
      _titleView.setVisibility(View.INVISIBLE);

    // The name line shows "me" for the user's own notes and falls back to the email when no name
    // is given.
    if (WmMeetings.isMe(email))
      owner_name = "me";
    if (owner_name.isEmpty())
      owner_name = email;
    TextView userView = new TextView(_context);
    userView.setId("userView".hashCode());
    userView.setText(owner_name);
    userView.setTextColor(WmApplication.HEADER_COLOR);
    userView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 33);
    userView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
    RelativeLayout.LayoutParams rlp4 = new RelativeLayout.LayoutParams(
            (int) (WmView.scaleX * 300), RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp4.addRule(RelativeLayout.RIGHT_OF, _circleView.getId());
    if (!isChat)
      rlp4.addRule(RelativeLayout.BELOW, _titleView.getId());
    rlp4.topMargin = (int) (WmView.scaleY * 20);
    rlp4.leftMargin = (int) (WmView.scaleX * 30);
    userView.setLayoutParams(rlp4);
    _noteHeader.addView(userView);

    if (isChat) {
      if (_isMe) {
        _accessView = new TextView(_context);
        _accessView.setId("accessView".hashCode());
        _accessView.setTextColor(Color.parseColor("#454545"));
        _accessView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
        _accessView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        _accessView.setText("@" + _noteInfo.optString("privacy"));
        RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp5.addRule(RelativeLayout.LEFT_OF, _dateView.getId());
        rlp5.topMargin = (int) (WmView.scaleY * 20);
        rlp5.rightMargin = (int) (WmView.scaleX * 30);
        _accessView.setLayoutParams(rlp5);
        _noteHeader.addView(_accessView);
      }
    } else if (_isMe) {
      _accessView = new TextView(_context);
      _accessView.setId("accessView".hashCode());
      _accessView.setTextColor(Color.parseColor("#454545"));
      _accessView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
      _accessView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
      _accessView.setText("@" + _noteInfo.optString("privacy"));
      RelativeLayout.LayoutParams rlp5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rlp5.addRule(RelativeLayout.BELOW, _titleView.getId());
      rlp5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      rlp5.topMargin = (int) (WmView.scaleY * 20);
      rlp5.rightMargin = (int) (WmView.scaleX * 30);
      _accessView.setLayoutParams(rlp5);
      _noteHeader.addView(_accessView);

      _tagView = new TextView(_context);
      _tagView.setId("tagView".hashCode());
      _tagView.setTextColor(Color.parseColor("#454545"));
      _tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 35);
      _tagView.setTypeface(Typeface.create("Roboto", Typeface.BOLD));
      _tagView.setText(_noteInfo.optString("note_tag").toUpperCase());
      _tagView.setGravity(Gravity.RIGHT);
      RelativeLayout.LayoutParams rlp6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      rlp6.addRule(RelativeLayout.BELOW, _titleView.getId());
      rlp6.addRule(RelativeLayout.LEFT_OF, _accessView.getId());
      rlp6.topMargin = (int) (WmView.scaleY * 20);
      rlp6.rightMargin = (int) (WmView.scaleX * 30);
      _tagView.setLayoutParams(rlp6);
      _noteHeader.addView(_tagView);

      // The plus button opens MeAIView's list editor, and only for notes that already hold action
      // items.
      if (_actionItemList.length() > 0) {
        ImageView aiBtn = new ImageView(_context);
        aiBtn.setImageBitmap(WmUtils.getInstance().getBitmap("blue_plus.png"));
        RelativeLayout.LayoutParams rlp7 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 50), (int) (WmView.scaleY * 50));
        rlp7.addRule(RelativeLayout.LEFT_OF, _tagView.getId());
        rlp7.addRule(RelativeLayout.ALIGN_BOTTOM, _tagView.getId());
        rlp7.rightMargin = (int) (WmView.scaleX * 30);
        aiBtn.setLayoutParams(rlp7);
        _noteHeader.addView(aiBtn);

        aiBtn.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View arg0) {
            MeAIView.getInstance().editAIList(WmNote.this);
          }
        });
      }
    }
  }

  /**
   * true puts an EditText holding the note text into the overlay body and opens the keyboard.
   * false shows the text on the card below the header, where the owner's tap reopens the overlay
   * in edit mode. Each view is created once and refreshed on later calls.
   */
  private void showBigNote(boolean bigView) {

    if (bigView) {
      if (_bigNoteEdit == null) {
        _bigNoteEdit = new EditText(_context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.leftMargin = rlp.rightMargin = (int) (WmView.scaleX * 30);
        _bigNoteEdit.setLayoutParams(rlp);
        _bigNoteEdit.setHint("Add note");
        _bigNoteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 50);
        _bigNoteEdit.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        _bigNoteEdit.setTextColor(Color.parseColor("#454545"));
        _bigBodyView.addView(_bigNoteEdit);
      }
      if (_noteValue != null)
        _bigNoteEdit.setText(_noteValue);
      WmUtils.showKeyboard(_bigNoteEdit, _context);
    } else {
      if (_bigNoteText == null) {
        _bigNoteText = new TextView(_context);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, _noteHeader.getId());
        rlp.leftMargin = rlp.rightMargin = (int) (WmView.scaleX * 40);
        rlp.topMargin = rlp.bottomMargin = (int) (WmView.scaleY * 20);
        _bigNoteText.setLayoutParams(rlp);
        _bigNoteText.setHint("Note");
        _bigNoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, WmView.scaleY * 40);
        _bigNoteText.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        _bigNoteText.setTextColor(Color.parseColor("#454545"));
        _noteView.addView(_bigNoteText);

        if (_isMe)
          _bigNoteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              showBigView();
              showBigNote(true);
            }
          });
      }
      if (_noteValue != null)
        _bigNoteText.setText(_noteValue);
    }
  }

  /**
   * Each send puts _noteTs as request_id and the current meeting hash into _noteInfo and posts the
   * whole object; a chat send also stores the text and the type.
   */
  public void saveChat(String text) {
    try {
      _noteInfo.put("request_id", _noteTs);
      _noteInfo.put("note_value", text);
      _noteInfo.put("note_type", "chat");
      _noteInfo.put("meeting_hash", WmMeetings.currentHash());
      WmServerMgr.getInstance().methodSetNote(_noteInfo, _context);
    } catch (Exception ex) {
    }
  }

  /**
   * Takes the title and privacy from the overlay, so showBigView must have built it first; privacy
   * follows the same rule that position 0 means public.
   */
  public void saveBig() {
    try {
      _noteInfo.put("request_id", _noteTs);
      _noteInfo.put("note_value", _noteValue);
      _noteInfo.put("note_type", "big");
      _noteInfo.put("note_title", _bigTitleText.getText().toString());
      _noteInfo.put("privacy", (_bigAccessView.getSelectedItemPosition() == 0) ? "public" : "private");
      _noteInfo.put("meeting_hash", WmMeetings.currentHash());
      WmServerMgr.getInstance().methodSetNote(_noteInfo, _context);
    } catch (Exception ex) {
    }
  }

  /**
   * Posts the note with one attachment wrapped as {"cloudinary": [a]} under attachment_objects,
   * clearing the value and the type.
   */
  public void saveAttachment(JSONObject a) {
    try {
      _noteInfo.put("request_id", _noteTs);
      _noteInfo.put("note_value", "");
      _noteInfo.put("note_type", "");
      _noteInfo.put("meeting_hash", WmMeetings.currentHash());
      JSONObject attachments = new JSONObject();
      JSONArray cloudinary = new JSONArray();
      cloudinary.put(a);
      attachments.put("cloudinary", cloudinary);
      _noteInfo.put("attachment_objects", attachments);
      WmServerMgr.getInstance().methodSetNote(_noteInfo, _context);
      _gridView.removeViewAt(1);
    } catch (Exception ex) {
    }
  }

  /**
   * Removes the card whether or not the server knew the note; the server call is made only when
   * note_id is set. When the list is left empty, the current meeting's notes indicator is hidden.
   */
  public void deleteNote() {

    String noteId = _noteInfo.optString("note_id");
    if (!noteId.isEmpty())
      WmServerMgr.getInstance().methodDeleteNote(noteId, _context);

    WmView.getInstance()._notesView.removeView(_noteView);
    WmView.getInstance()._notesView.removeView(_elevationImg);
    if (WmView.getInstance()._notesView.getChildCount() == 0) {
      View notesInd = WmView.getInstance()._currentMeetingView.findViewWithTag("notesInd");
      if (notesInd != null)
        notesInd.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Resends the note as it stands, without any attachment_objects that saveAttachment left in the
   * JSON.
   */
  public void save() {
    try {
      _noteInfo.put("request_id", _noteTs);
      _noteInfo.put("meeting_hash", WmMeetings.currentHash());
      _noteInfo.remove("attachment_objects");
      WmServerMgr.getInstance().methodSetNote(_noteInfo, _context);
    } catch (Exception ex) {
    }
  }

  /**
   * Shallow merge into oldItem: each key of newItem replaces the old value, keys found only in
   * oldItem stay, and oldItem itself is returned.
   */
  public static JSONObject merge(JSONObject oldItem, JSONObject newItem) {
    try {
      Iterator<String> it = newItem.keys();
      while (it.hasNext()) {
        String key = it.next();
        oldItem.put(key, newItem.opt(key));
      }
    } catch (Exception ex) {
    }
    return oldItem;
  }

  /**
   * Swaps the positions of two items found by item_id while merging each with its updated copy.
   * For the list [A, B] with updates A' and B', position 0 becomes merge(B, B') and position 1
   * becomes merge(A, A'). If either id is missing, nothing changes. obj1 is read before the first
   * put because that put overwrites position i1.
   */
  public void switchItems(JSONObject item1, JSONObject item2) {
    String Id1 = item1.optString("item_id");
    String Id2 = item2.optString("item_id");
    try {
      int i1 = -1;
      int i2 = -1;
      for (int i = 0; i < _actionItemList.length(); i++) {
        final JSONObject item = _actionItemList.get().optJSONObject(i);
        String Id = item.optString("item_id");
        if ((i1 < 0) && Id.equals(Id1))
          i1 = i;
        else if ((i2 < 0) && Id.equals(Id2))
          i2 = i;
        else
          continue;
        if ((i1 >= 0) && (i2 >= 0)) {
          JSONObject obj1 = _actionItemList.get().optJSONObject(i1);
          _actionItemList.get().put(i1, merge(_actionItemList.get().optJSONObject(i2), item2));
          _actionItemList.get().put(i2, merge(obj1, item1));
          return;
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Merges into the item with the same id, or appends the item when none matches, filling a
   * missing priority with an empty string.
   */
  public void setActionItem(JSONObject item) {
    try {
      String itemId = item.optString("item_id");
      for (int i = 0; i < _actionItemList.length(); i++) {
        final JSONObject ai = _actionItemList.get().optJSONObject(i);
        if (ai.optString("item_id").equals(itemId)) {
          _actionItemList.get().put(i, merge(ai, item));
          return;
        }
      }
      if (!item.has("priority"))
        item.put("priority", "");
      _actionItemList.get().put(item);
    } catch (Exception ex) {
    }
  }

  /**
   * Posts the note as a list of action items: the value and type are emptied, request_id is the
   * creation time only for new notes, and privacy is read again from WmView's access spinner. The
   * meeting is named by _meetingHash when set, otherwise by the current meeting's uid and start,
   * if there is a current meeting.
   */
  public void saveNote() {
    try {
      _noteInfo.put("request_id", (_noteId.isEmpty()) ? _noteTs : "");
      _noteInfo.put("note_value", "");
      _noteInfo.put("note_type", "");
      setPrivacy((WmView.getInstance()._accessView.getSelectedItemPosition() == 0) ? "public" : "private");
      if (!_meetingHash.isEmpty())
        _noteInfo.put("meeting_hash", _meetingHash);
      else if (WmMeetings.hasCurrent()) {
        _noteInfo.put("meeting_uid", WmMeetings.currentUid());
        _noteInfo.put("timestamp_start", WmMeetings.currentStart());
      }
      if (_actionItemList.length() > 0)
        _noteInfo.put("action_items", _actionItemList.get());
      WmServerMgr.getInstance().methodSetNote(_noteInfo, _context);
    } catch (Exception ex) {
    }
  }
}
