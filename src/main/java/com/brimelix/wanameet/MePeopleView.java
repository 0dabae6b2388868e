/*
 * Shows a meeting's people as a scrolling list of rows, with an optional add-attendee field above
 * the list. The field's suggestion pick and its keyboard action both pass an email to addAttendee.
 * addAttendee writes the new entry into the current meeting's attendee JSON and rebuilds the list
 * through showAttendees. showAttendees clears the list and calls showAttendee for the organizer,
 * then for the current user, then for everyone else. Each row reads and writes the shared
 * WmMeetings current meeting. Deleting a row marks that attendee "reject" in the JSON rather than
 * removing it, and rejected entries get no row.
 */
package com.brimelix.wanameet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.InputType;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MePeopleView extends RelativeLayout
{
	boolean _addNew;
	
	/**
	 * Created in the constructor and never replaced. Every attendee row is added to peopleView,
	 * which is the only child of peopleScroll.
	 */
	ScrollView peopleScroll = null;
	LinearLayout peopleView = null;
	/**
	 * Stays null unless the constructor was given addNew, and every use of it is inside that
	 * branch.
	 */
	AutoCompleteTextView addPersonView = null;
	
	/**
	 * Replaced at the start of each addAttendee call and returned by getLast. It is null until the
	 * first add.
	 */
	JSONObject newAttendee = null;

	/**
	 * When false, the availability, status and attendance-type labels of each row are made
	 * INVISIBLE. They are not GONE, so they keep their space and still anchor the views laid out
	 * against them.
	 */
	boolean _showFields;
	
	/**
	 * Shared scratch layout params for the constructor and showAttendee. Each use assigns a fresh
	 * object before setting rules on it.
	 */
	RelativeLayout.LayoutParams rlp;
	
	public JSONObject getLast()
	{
		return newAttendee;
	}
	
	/**
	 * Builds an attendee entry, writes it into the current meeting and redraws the list. Returns
	 * the entry, or null if any step throws. A name containing '@' is cut to the text before the
	 * first '@', so an email passed as the name becomes its local part.
	 */
	public JSONObject addAttendee(String name, String email)
	{
		JSONArray attendees = WmMeetings.getCurrentAttendees();		
		try {
			newAttendee = new JSONObject();
			newAttendee.put("email", email);
			if (name.contains("@"))
				name = name.substring(0,name.indexOf('@'));		
			newAttendee.put("name", name);
			// Before the meeting, a new person waits for an answer ("pending"). For a past meeting
			// they are recorded as having accepted.
			newAttendee.put("status", WmMeetings.isFuture() ? "pending" : "accept");
			newAttendee.put("type", "required");	
			// A deleted ("reject") entry with this email is replaced, so the email stays listed once.
			int at = attendees.length();
			// There is no break, so with duplicate emails the last matching index is the one
			// replaced. When nothing matches, at stays equal to the length.
			for (int i = 0; i < attendees.length(); i++)
				if (attendees.optJSONObject(i).optString("email").equals(email))
					at = i;
			// An index equal to the length appends. For example, with 3 entries and no match, the
			// entry goes to index 3.
			attendees.put(at, newAttendee);
			// Stores the array back under "attendees", so later getCurrentAttendees calls see the
			// change.
			WmMeetings.currentMeeting().put("attendees", attendees);
			if (attendees.length() > 0)
			{
				// Rebuilds the whole list so the new person takes their place in the organizer,
				// me, others order.
				showAttendees(WmMeetings.getCurrentOrganizer(), WmMeetings.getCurrentAttendees());
			}				
			else
			{
				showAttendee(newAttendee, false);
			}
		} 
		catch (Exception e) 
		{
			// Any failure while building or storing the entry, such as a JSON error, is reported
			// to the caller as a null return.
			return null;
		}
		return newAttendee;

	}
		
	/**
	 * showFields sets _showFields for every row. addNew adds the attendee field and places the
	 * scroll list below it. The list is filled at once if a current meeting exists.
	 */
	MePeopleView(Context c, boolean showFields, boolean addNew)
	{
		super(c);
		
		_showFields = showFields;
		
		if (addNew)
		{
			addPersonView = new AutoCompleteTextView(getContext());
			// Ids come from string hash codes so that RelativeLayout rules can refer to siblings.
			// The scroll view uses the BELOW rule against this id.
			addPersonView.setId("addPersonView".hashCode());
			addPersonView.setHint("Add attendee");
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp.bottomMargin = (int) (WmView.scaleX*20);
			rlp.leftMargin = (int) (WmView.scaleX*50);
			rlp.rightMargin = (int) (WmView.scaleX*100);
			addPersonView.setLayoutParams(rlp);
			addPersonView.setTextColor(Color.parseColor("#616161"));			
			addPersonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 39*WmView.scaleY);
			addPersonView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
			addPersonView.setInputType(InputType.TYPE_CLASS_TEXT);
			addPersonView.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Suggestions start after a single typed character.
			addPersonView.setThreshold(1);
			// Clears any color filter on the field's default background.
			addPersonView.getBackground().setColorFilter(null);
			addView(addPersonView);
			
			addPersonView.setOnItemClickListener(
					new AdapterView.OnItemClickListener()
					{
						// A picked suggestion is matched back to a contact by rebuilding the same
						// "name email" text, or the name alone when the name equals the email. The
						// first contact that matches is added unless its email is already present
						// with a status other than "reject".
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) //  if the item was selected from dropdown list.
					    {
							addPersonView.setText("");
							WmUtils.hideKeyboard(addPersonView, getContext());
							String text = ((TextView) view).getText().toString();
							JSONArray contacts = WmView.getInstance().getContactsInfo();
							for (int i = 0; i < contacts.length(); i++)
							{
								JSONObject contact = contacts.optJSONObject(i);
								String name = contact.optString("name");
								String email = contact.optString("email");
								// For example, a contact whose name and email are both the same
								// string appears as that string alone. Any other contact appears
								// as name, a space, then email.
								String test = name.equals(email) ? name : name+" "+email;						
								if (text.equals(test))									
								{
									JSONArray attendees = WmMeetings.getCurrentAttendees();
									for (int j = 0; j < attendees.length(); j++)
									{
										// An email already in the attendee list is ignored, so
										// selecting it twice adds nothing; a deleted ("reject")
										// one can be added again.
										if (attendees.optJSONObject(j).optString("email").equals(email) && !attendees.optJSONObject(j).optString("status").equals("reject"))
											return;
									}
									// The contact's own name is used, so the row shows it instead
									// of the email's local part.
									addAttendee(name, email);
									break;
								}
							}								
					    }
					});
			
			addPersonView.setOnEditorActionListener(
					new TextView.OnEditorActionListener() 
					{
						// Runs for any editor action, since actionId is not checked. The field is
						// cleared before validation, so rejected text is lost.
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
						{
							WmUtils.hideKeyboard(v, getContext());
							String email = addPersonView.getText().toString().trim();
							addPersonView.setText("");
							// Anything shorter than three characters or without '@' is ignored.
							// For example, "ab" is dropped and "a@b" is accepted.
							if (email.length() < 3 || !email.contains("@"))
								return false;
							// check that this person is not already in the group
							JSONArray attendees = WmMeetings.getCurrentAttendees();		
							for (int i=0; i<attendees.length(); i++)
							{
								JSONObject attendee = attendees.optJSONObject(i);
								if (attendee.optString("email").equals(email) && !attendee.optString("status").equals("reject"))
									return false;
							}
							// The email also serves as the name, so addAttendee stores only the
							// part before '@' as the name.
							addAttendee(email, email);
							// Returns false in every case, so the action is not reported as
							// consumed.
							return false;
						}
					}
			);
			
			// Without a contacts list no adapter is set, so there are no suggestions and the
			// item-click path never runs.
			if (WmView.getInstance().getContacts() != null)
				addPersonView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, WmView.getInstance().getContacts()));
			
		}
	
		peopleScroll = new ScrollView(getContext());
		peopleScroll.setId("peopleScroll".hashCode());
		rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (addNew)
			rlp.addRule(RelativeLayout.BELOW, addPersonView.getId());
		peopleScroll.setLayoutParams(rlp);
		addView(peopleScroll);
		
		peopleView = new LinearLayout(getContext());	
		peopleView.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		peopleView.setLayoutParams(lp);
		peopleScroll.addView(peopleView);
		
		showAttendees();
	}	
	
	/**
	 * Does nothing when there is no current meeting, so building the view never reads a missing
	 * organizer.
	 */
	public void showAttendees()
	{
		if (WmMeetings.hasCurrent())
			showAttendees(WmMeetings.getCurrentOrganizer(), WmMeetings.getCurrentAttendees());
	}
	
	/**
	 * Rebuilds every row from scratch in three passes: organizer, then the current user, then the
	 * rest. The organizer's entry in the attendee list is taken out of the working array so it is
	 * not shown twice.
	 */
	public void showAttendees(JSONObject organizer, JSONArray attendeesArray)
	{
		peopleView.removeAllViews();	
				
		// Removals go through this MeJSONArray wrapper. The passes below read its current contents
		// through get().
		MeJSONArray attendees = new MeJSONArray(attendeesArray);

		// first show organizer
		JSONObject organizerEntry = organizer;
		String orgEmail = organizer.optString("email");

		for (int i=0; i<attendees.length(); i++)
		{
			JSONObject attendee = attendees.get().optJSONObject(i);			
			// When the organizer is also in the attendee list, that entry is drawn instead of the
			// bare organizer object, so its status and availability show.
			if (attendee.optString("email").equals(orgEmail))
			{
				organizerEntry = attendee;
				// The loop stops right after the removal, so the shift of later indexes does not
				// affect the scan.
				attendees.remove(i);
				break;
			}
		}

		showAttendee(organizerEntry, true);

		// now show me
		for (int i=0; i<attendees.length(); i++)
		{
			JSONObject attendee = attendees.get().optJSONObject(i);
			String email = attendee.optString("email");
			// Only the first entry that WmMeetings.isMe accepts is drawn in this pass.
			if (WmMeetings.isMe(email))
			{
				showAttendee(attendee, false);
				break;
			}
		}

		// now show rest of attendees
		for (int i=0; i<attendees.length(); i++)
		{
			JSONObject attendee = attendees.get().optJSONObject(i);
			String email = attendee.optString("email");
			// Every entry that isMe rejects is drawn here. Entries that isMe accepts were either
			// drawn in the previous pass or, beyond the first, are skipped.
			if (!WmMeetings.isMe(email))
			{
				showAttendee(attendee, false);
			}
		}	
						
	}

	/**
	 * Appends one row to peopleView for an attendee. Entries with status "reject" are skipped. The
	 * row holds a divider, an avatar circle, the name, availability, status, attendance type and a
	 * moderator star. When the user is the organizer it also has a swipe-to-delete button. When
	 * the row is the current user's and the meeting is in the future, it also has going, maybe and
	 * not-going buttons.
	 */
	public void showAttendee(final JSONObject attendee, boolean isOrganizer)	
	{
		
		if (attendee.optString("status").equals("reject"))
			return;
		
		final RelativeLayout attendeeView = new RelativeLayout(getContext());
				
						
		String email = attendee.optString("email");
		String norm = WmMeetings.normalizeEmail(email);
		// Each row is tagged with its normalized email. This string tag is what findViewWithTag
		// would match for that row.
		attendeeView.setTag(norm);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		attendeeView.setLayoutParams(lp);
		// Ids such as removeView, circleView and attName repeat in every row. That works because a
		// RelativeLayout resolves its rules only among its own children.
		peopleView.addView(attendeeView);
		
		if (!isOrganizer)
		{
			View line = new View(getContext());
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (3*WmView.scaleY));
			line.setLayoutParams(rlp);
			line.setBackgroundColor(Color.parseColor("#e5e5e5"));
			attendeeView.addView(line);
		}
		
		// This right-aligned slot is added to every row so that availableLabel can sit LEFT_OF it,
		// even when it stays empty.
		RelativeLayout removeView = new RelativeLayout(getContext());		
		removeView.setId("removeView".hashCode());		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		removeView.setLayoutParams(rlp);
		attendeeView.addView(removeView);		
		
		// A row is the moderator's when the meeting's moderator_email equals the row's normalized
		// email. This flag drives the star and is passed to the attendee dialog.
		final boolean isModerator = WmMeetings.currentMeeting().optString("moderator_email","").equals(norm);

		final TextView remove = new TextView(getContext());
		// Only the organizer can delete people, and the organizer's own row never gets a Delete
		// button.
		if (WmMeetings.isOrganizer() && !isOrganizer)
		{			
			remove.setBackgroundColor(Color.RED);		
			rlp = new RelativeLayout.LayoutParams((int)(WmView.scaleY*200),(int)(WmView.scaleY*160));
			remove.setLayoutParams(rlp);
			remove.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50*WmView.scaleY);
			remove.setTextColor(Color.WHITE);
			remove.setText("Delete");
			remove.setGravity(Gravity.CENTER);
			removeView.addView(remove);
			remove.setVisibility(View.GONE);
			
			// Deleting marks the first entry with this email as "reject" and removes only this
			// row. The entry stays in the JSON, and showAttendee skips it on later rebuilds.
			remove.setOnClickListener(
				new View.OnClickListener() 
				{
					@SuppressLint("NewApi")
					public void onClick(View view) 
					{
						// remove the attendee from the json structure
						JSONArray attendees = WmMeetings.getCurrentAttendees();
						for (int i=0; i<attendees.length(); i++)
						{
							JSONObject att = attendees.optJSONObject(i);
							if (att.optString("email").equals(attendee.optString("email")))
							{
								try {
									att.put("status", "reject");
								} catch (Exception e) {
								
								}
								break;
							}
						}						

						// remove the attendee from the UI
						peopleView.removeView(attendeeView);
						// Reports the change so the meeting can be treated as edited.
						WmView.getInstance().onFieldChange();
					}
				}
			);
			
			// This listener returns true except on a large vertical move, so the row receives the
			// whole gesture and can tell a tap from a horizontal swipe. The Delete button is shown
			// or hidden on release.
			attendeeView.setOnTouchListener(
					new View.OnTouchListener() 
					{
						float startX;
						float startY;
						boolean moved;
						boolean movedX;
						boolean movedY;

						public boolean onTouch(View view, MotionEvent ev) {
							switch (ev.getAction()) {
							case MotionEvent.ACTION_DOWN:
								startX = ev.getRawX();
								startY = ev.getRawY();
								moved = false;
								break;
							case MotionEvent.ACTION_MOVE:
								// Once set, moved stays true until the next ACTION_DOWN. A path
								// that strays more than 20 scaled units on either axis is never
								// treated as a tap.
								moved |= Math.abs(startX-ev.getRawX()) > WmView.scaleX*20.0F || Math.abs(startY-ev.getRawY()) > WmView.scaleY*20.0F;
								if (Math.abs(startY - ev.getRawY()) > WmView.scaleY*20.0F)
									movedY = true;
								// After more than 50*scaleY vertically, the parent may take the
								// touch again so the list can scroll. Returning false stops this
								// row from handling the rest of the move.
								if (Math.abs(startY - ev.getRawY()) > WmView.scaleY*50.0F)
								{
									// vertical move: let the parent intercept the touch
									view.getParent().requestDisallowInterceptTouchEvent(false);									
									return false;
								}								
								break;
							case MotionEvent.ACTION_UP:
								// A touch that stays within 20 units counts as a tap and opens the
								// attendee dialog, passing whether this row is the moderator.
								if (!moved)
								{
									MeWidgets.getInstance(getContext()).showAttDialog(attendee, isModerator);
								}
							// Swipe direction is read on release, or on cancel when the parent has
							// taken the gesture over. A leftward swipe of more than 20*scaleX
							// shows Delete, a rightward one hides it, and anything shorter leaves
							// it as it was.
							case MotionEvent.ACTION_CANCEL:
								// For example, with scaleX of 1.5 the threshold is 30 px. Release
								// 40 px left of the start and Delete appears. Release 40 px right
								// of it and Delete hides. A 10 px move changes nothing.
								if (startX-ev.getRawX() > WmView.scaleX * 20.0F)
								{
									remove.setVisibility(View.VISIBLE);
								}
								else if (ev.getRawX()-startX > WmView.scaleX * 20.0F)
								{
									remove.setVisibility(View.GONE);
								}								
								break;
							default:
								break;
							}
							return true;
						}
					
					}						
			);		

		}

		// The avatar is a 100*scaleY square with an oval background in light gray. The fallback
		// letter below recolors that background.
		OvalShape circle = new OvalShape();
		RelativeLayout circleView = new RelativeLayout(getContext());
		circleView.setId("circleView".hashCode());
		ShapeDrawable mDrawable = new ShapeDrawable(circle);
		mDrawable.getPaint().setColor(Color.parseColor("#F1F1F1"));
		circleView.setBackground(mDrawable);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams((int)(WmView.scaleY*100),(int)(WmView.scaleY*100));
		rlp1.leftMargin = (int) (WmView.scaleX*40);
		rlp1.topMargin = (int) (WmView.scaleY*20);
		rlp1.bottomMargin = (int) (WmView.scaleY*20);
		circleView.setLayoutParams(rlp1);
		attendeeView.addView(circleView);
		
		// The image falls back in this order: loaded photo, then the base64 profile image, then
		// the first letter of the name (of the email when the name is empty) on a random color.
		// "none" means the profile has no image.
		if (!WmUtils.loadPhoto(email, circleView))
		{
			ImageView attImage = null;		
			JSONObject profile = WmShared.getInstance().getDict(email);
			if (profile != null)
			{
				String imageStr = profile.optString("image_base64");
				// A missing key reads as the empty string, not "none". It then decodes to no
				// bytes, the bitmap comes back null, and the letter fallback is drawn.
				if (!imageStr.equals("none"))
				{
					// Drops a data URI header. Everything up to and including the first comma
					// goes, leaving only the base64 payload.
					if (imageStr.startsWith("data:"))
						imageStr = imageStr.substring(imageStr.indexOf(',')+1);				
		            byte[] decodedString = Base64.decode(imageStr, Base64.DEFAULT);
		            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);								
		            if (bitmap != null)
		            {
		            	// The decoded bitmap is cut into a circle to fit the oval, then fills the
		            	// whole circleView.
		            	bitmap = WmUtils.getCircledBitmap(bitmap);								
						attImage = new ImageView(getContext());
						LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						attImage.setLayoutParams(rlp2);				
						attImage.setImageBitmap(bitmap);
						circleView.addView(attImage);								
		            }
				}
			}
			
			if (attImage == null)
			{
				mDrawable.getPaint().setColor(WmUtils.randColor());
				TextView letter = new TextView(getContext());
				LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				letter.setLayoutParams(rlp2);
				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50*WmView.scaleY);
				letter.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
				letter.setTextColor(Color.WHITE);		
				// Uses the first character of the name, or of the email when the name is empty, in
				// upper case.
				letter.setText((attendee.optString("name").isEmpty() ? email : attendee.optString("name")).substring(0,1).toUpperCase());
				circleView.addView(letter);
			}
						
		}
		
		TextView availableLabel = new TextView(getContext());
		availableLabel.setTag("availabilityValue");
		availableLabel.setId("availableLabel".hashCode());
		// Without an "availability" key the label reads "Unknown".
		availableLabel.setText(attendee.has("availability") ? attendee.optString("availability") : "Unknown");
		rlp = new RelativeLayout.LayoutParams((int) (200*WmView.scaleX), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// In the organizer row, which has no Delete slot, the label sits at the right edge. In
		// other rows it sits just left of the Delete slot.
		if (isOrganizer)
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			rlp.addRule(RelativeLayout.LEFT_OF, removeView.getId());
		rlp.topMargin = (int) (WmView.scaleY*20);
		availableLabel.setLayoutParams(rlp);
		availableLabel.setGravity(Gravity.LEFT);
		availableLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
		availableLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		availableLabel.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(availableLabel);		
		if (!_showFields)
			availableLabel.setVisibility(View.INVISIBLE);
		
		// The green dot sits to the left of the availability label and starts INVISIBLE. Nothing
		// in this method shows it.
		ImageView availableView = new ImageView(getContext());
		availableView.setTag("availabilityInd");
		rlp1 = new RelativeLayout.LayoutParams((int) (WmView.scaleY * 30),(int) (WmView.scaleY * 30));
		rlp1.rightMargin = (int) (WmView.scaleX*20);
		rlp1.topMargin = (int) (WmView.scaleY*10);
		rlp1.addRule(RelativeLayout.ALIGN_TOP, availableLabel.getId());
		rlp1.addRule(RelativeLayout.LEFT_OF, availableLabel.getId());
		availableView.setLayoutParams(rlp1);
		availableView.setImageBitmap(WmUtils.getInstance().getBitmap("green_dot.png"));
		attendeeView.addView(availableView);
		availableView.setVisibility(View.INVISIBLE);
		
		TextView attName = new TextView(getContext());
		attName.setId("attName".hashCode());		
		// The name is limited to half the display width on one line, so long names do not overlap
		// the right-hand labels.
		rlp1 = new RelativeLayout.LayoutParams(WmApplication.displaySize.x/2, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp1.leftMargin = (int) (WmView.scaleX*30);
		rlp1.topMargin = (int) (WmView.scaleY*20);
		rlp1.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
		attName.setLayoutParams(rlp1);
		attName.setLines(1);
		String name = WmMeetings.normalizeEmail(attendee.optString("name"));
		
		LinearLayout isAttendingView = null;
		TextView isAttendingText = null;		
		// Created for every row but attached only in the current user's future, non-organizer
		// case.
		isAttendingView = new LinearLayout(getContext());
		
		TextView statusView = new TextView(getContext());
		
		if (WmMeetings.isMe(email))
		{

			// For the current user, the answer buttons appear only when the meeting is in the
			// future and the row is not the organizer's. Otherwise the row reads "Me (email)".
			if (!isOrganizer && WmMeetings.isFuture())
			{
				// this is not the organizer and it is in the future, so show going/maybe/not going options
				name = "Me";
				
				rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rlp1.addRule(RelativeLayout.ALIGN_TOP, attName.getId());
				isAttendingView.setLayoutParams(rlp1);
				attendeeView.addView(isAttendingView);
				isAttendingText = new TextView(getContext());
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = (int)(20*WmView.scaleX);
				isAttendingText.setLayoutParams(lp);
				isAttendingText.setText("Going?");
				isAttendingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
				isAttendingView.addView(isAttendingText);
				
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int)(70*WmView.scaleY), (int)(70*WmView.scaleY));
				lp1.leftMargin = lp1.rightMargin =  (int)(20*WmView.scaleX);
				// Only a first answer, while the meeting still waits for one, takes one off the
				// agenda counter.
				final boolean waiting = !WmView.getInstance().getMessage(WmMeetings.currentMeeting()).isEmpty();
				final ImageView yesView = new ImageView(getContext());
				final ImageView maybeView = new ImageView(getContext());
				final ImageView noView = new ImageView(getContext());
				
				// The stored status picks which button starts highlighted. Any status other than
				// accept, maybe or decline, such as pending, leaves all three plain.
				String status = attendee.optString("status");
				if (status.equals("accept"))
				{
					yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_push.png"));
					maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
					noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
				}
				else if (status.equals("maybe"))
				{
					yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
					maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_push.png"));
					noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
				}
				else if (status.equals("decline"))
				{
					yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
					maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
					noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_push.png"));	
				}	
				else
				{
					yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
					maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
					noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));						
				}
					
					

				yesView.setLayoutParams(lp1);
				isAttendingView.addView(yesView);
				// Each of the three buttons highlights itself and sends its answer. For a series
				// instance the whole group is updated, otherwise only this meeting. The click then
				// hides the data view and the meeting's message view, and lowers the agenda
				// counter when waiting is set.
				yesView.setOnClickListener(
						new OnClickListener() 
						{
							public void onClick(View view) 
							{
								yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_push.png"));
								maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
								noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));								
								String event_id = WmMeetings.currentMeeting().optString("event_id");
								// A non-null instance for the event id sends the answer through
								// updateSeries for the event group. Otherwise updateAvailability
								// is called for the current meeting alone.
								String event_instance = WmMeetings.eventInstance(event_id);
								if (event_instance != null)		
									WmMeetings.getInstance().updateSeries(WmMeetings.eventGroup(event_id), "accept");
								else
									WmMeetings.getInstance().updateAvailability(WmMeetings.currentMeeting(), WmMeetings.eventGroup(event_id), "accept");
								WmView.getInstance().hideData();
								if (WmView.getInstance()._currentMeetingView != null)
								{
									TextView msgView = (TextView) WmView.getInstance()._currentMeetingView.findViewWithTag("msgView");
									if (msgView != null)
										msgView.setVisibility(View.GONE);
								}
								if (waiting)
									WmView.getInstance().incAgendaCounter(-1);
							}
						});
				maybeView.setLayoutParams(lp1);
				isAttendingView.addView(maybeView);
				// Same steps as the yes button, sending "maybe".
				maybeView.setOnClickListener(
						new OnClickListener() 
						{
							public void onClick(View view) 
							{
								yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
								maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_push.png"));
								noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_nopush.png"));
								String event_id = WmMeetings.currentMeeting().optString("event_id");
								String event_instance = WmMeetings.eventInstance(event_id);
								if (event_instance != null)	
									WmMeetings.getInstance().updateSeries(WmMeetings.eventGroup(event_id), "maybe");
								else
									WmMeetings.getInstance().updateAvailability(WmMeetings.currentMeeting(), WmMeetings.eventGroup(event_id), "maybe");
								WmView.getInstance().hideData();
								if (WmView.getInstance()._currentMeetingView != null)
								{
									TextView msgView = (TextView) WmView.getInstance()._currentMeetingView.findViewWithTag("msgView");
									if (msgView != null)
										msgView.setVisibility(View.GONE);
								}
								if (waiting)
									WmView.getInstance().incAgendaCounter(-1);
							}
						});				
				noView.setLayoutParams(lp1);
				isAttendingView.addView(noView);
				// Same steps as the yes button, sending "decline".
				noView.setOnClickListener(
						new OnClickListener() 
						{
							public void onClick(View view) 
							{
								yesView.setImageBitmap(WmUtils.getInstance().getBitmap("yes_nopush.png"));
								maybeView.setImageBitmap(WmUtils.getInstance().getBitmap("maybe_nopush.png"));
								noView.setImageBitmap(WmUtils.getInstance().getBitmap("no_push.png"));		
								String event_id = WmMeetings.currentMeeting().optString("event_id");
								String event_instance = WmMeetings.eventInstance(event_id);
								if (event_instance != null)	
									WmMeetings.getInstance().updateSeries(WmMeetings.eventGroup(event_id), "decline");
								else
									WmMeetings.getInstance().updateAvailability(WmMeetings.currentMeeting(), WmMeetings.eventGroup(event_id), "decline");
								WmView.getInstance().hideData();
								if (WmView.getInstance()._currentMeetingView != null)
								{
									TextView msgView = (TextView) WmView.getInstance()._currentMeetingView.findViewWithTag("msgView");
									if (msgView != null)
										msgView.setVisibility(View.GONE);
								}
								if (waiting)
									WmView.getInstance().incAgendaCounter(-1);
							}
						});
								
					
			}
			else
				name = "Me ("+email+")";
		}
		attName.setText(name);
		
		String status = attendee.optString("status");
		// Only "accept" is reworded. Other statuses are capitalized as they stand. For example,
		// "pending" becomes "Pending" and "decline" becomes "Decline".
		if (status.equals("accept"))
			status = "Accepted";
		statusView.setText(status.substring(0,1).toUpperCase()+status.substring(1).toLowerCase());
		rlp = new RelativeLayout.LayoutParams((int) (WmView.scaleX*200), RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The status sits under the availability label and lines up with its left edge.
		rlp.addRule(RelativeLayout.ALIGN_LEFT, availableLabel.getId());
		rlp.addRule(RelativeLayout.BELOW, availableLabel.getId());
		statusView.setLayoutParams(rlp);
		statusView.setGravity(Gravity.LEFT);
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*WmView.scaleY);
		statusView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		statusView.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(statusView);	
		// The organizer row shows "Organizer" instead of its answer.
		if (isOrganizer)
			statusView.setText("Organizer");
		if (!_showFields)
			statusView.setVisibility(View.INVISIBLE);

		attName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*WmView.scaleY);
		attName.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		attName.setTextColor(Color.parseColor("#454545"));
		attendeeView.addView(attName);

		TextView required = new TextView(getContext());		
		required.setId("required".hashCode());
		rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp1.addRule(RelativeLayout.RIGHT_OF, circleView.getId());
		rlp1.addRule(RelativeLayout.BELOW, attName.getId());
		rlp1.leftMargin = (int) (WmView.scaleX*30);
		required.setLayoutParams(rlp1);
		required.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*WmView.scaleY);
		required.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
		required.setTextColor(Color.parseColor("#454545"));		
		String type = WmMeetings.getAttendeeType(attendee);		
		// Any type other than "required" or "optional" from getAttendeeType is shown as "Shared".
		String requiredText = type.equals("required") ? "Required" : type.equals("optional") ? "Optional" : "Shared";
		required.setText(requiredText);
		attendeeView.addView(required);
		if (!_showFields)
			required.setVisibility(View.INVISIBLE);
		
		// The star goes to the right of the type label in non-organizer rows. It is GONE unless
		// the row is the moderator's.
		if (!isOrganizer)
		{
			ImageView starView = new ImageView(getContext());
			starView.setTag("starView");
			starView.setImageBitmap(WmUtils.getInstance().getBitmap("red_star.png"));
			rlp = new RelativeLayout.LayoutParams((int) (WmView.scaleX*30),(int) (WmView.scaleY*30));
			rlp.addRule(RelativeLayout.ALIGN_TOP, required.getId());
			rlp.addRule(RelativeLayout.RIGHT_OF, required.getId());
			rlp.leftMargin = (int) (WmView.scaleX*10);
			starView.setLayoutParams(rlp);
			attendeeView.addView(starView);		
			if (!isModerator)
				starView.setVisibility(View.GONE);
		}

		
	}
	
}
