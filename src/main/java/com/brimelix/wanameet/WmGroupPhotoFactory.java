/*
 * Builds small base64 PNG avatars for events. The result is either a stock icon chosen by
 * participant count, or a 60x60 picture with up to four contact photos drawn over a stock
 * background. Callers pass attendees and an organizer; these are looked up by lowercase email in a
 * contact map to get base64 photo strings (null when a contact has no photo), with missing photos
 * fetched from the Android contacts provider. The resulting list decides the background asset, the
 * tile sizes and the offsets. One process-wide instance holds the context, the contact map and the
 * cached default icons; whichever getInstance overload runs first sets the context and map for
 * good.
 */
package com.brimelix.wanameet;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.brimelix.bridadex2.core.MyAccounts;
import com.brimelix.wanameet.model.WmAttendee;
import com.brimelix.wanameet.model.WmContactInfo;
import com.brimelix.wanameet.utils.ScalingUtilities;
import com.brimelix.wanameet.utils.StringLengthComparator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class WmGroupPhotoFactory {
    /**
     * Created lazily by whichever getInstance overload is called first; the other overloads then
     * return it and ignore their arguments.
     */
    private static WmGroupPhotoFactory instance = null;

    /**
     * Keyed by lowercase email. The constructor stores the caller's map reference, and
     * generateGroupImage_V2 writes fetched photos back into its entries.
     */
    Map<String, WmContactInfo> mContacts;
    Context mContext;
    /**
     * These four fields cache decoded default icons, one per participant bucket (1, 2, 3, more
     * than 3), so each asset is decoded at most once per process.
     */
    private Bitmap singleIcon;
    private Bitmap groupIcon;
    private Bitmap threeIcon;
    private Bitmap fullIcon;

    public static WmGroupPhotoFactory getInstance() {
        if (instance == null) {
            instance = new WmGroupPhotoFactory();
        }
        return instance;
    }

    public static WmGroupPhotoFactory getInstance(Context context) {
        if (instance == null) {
            instance = new WmGroupPhotoFactory(context);
        }
        return instance;
    }

    /**
     * Only this overload sets mContacts, which generateGroupImage_V2 needs, so it has to be the
     * first getInstance call for that path to work.
     */
    public static WmGroupPhotoFactory getInstance(Context context, Map<String, WmContactInfo> contacts) {
        if (instance == null) {
            instance = new WmGroupPhotoFactory(context, contacts);
        }
        return instance;
    }

    private WmGroupPhotoFactory() {
    }

    private WmGroupPhotoFactory(Context context) {
        this.mContext = context;
    }

    private WmGroupPhotoFactory(Context context, Map<String, WmContactInfo> contacts) {
        this.mContacts = contacts;
        this.mContext = context;
    }

    public Map<String, WmContactInfo> getContacts() {
        return this.mContacts;
    }

    /**
     * Needs the singleton to exist already, because it reads the static instance field directly.
     * Counts below 1 are treated as 1, and every count above 3 shares the icon loaded for 4 users.
     * The context is used only when an icon is not yet cached.
     */
    public String getDefaultAvatarImgBase64Str(Context context, int userCount) {
        if (userCount < 1) {
            userCount = 1;
        }

        String imgBase64Str;

        if (userCount == 1) {
            if (WmGroupPhotoFactory.instance.singleIcon == null) {
                WmGroupPhotoFactory.instance.singleIcon = getInstance().getBitMapFromAssets(context, userCount, 0);
            }
            imgBase64Str = getInstance().toBase64Png(WmGroupPhotoFactory.instance.singleIcon);
        } else if (userCount == 2) {
            if (WmGroupPhotoFactory.instance.groupIcon == null) {
                WmGroupPhotoFactory.instance.groupIcon = getInstance().getBitMapFromAssets(context, userCount, 0);
            }
            imgBase64Str = getInstance().toBase64Png(WmGroupPhotoFactory.instance.groupIcon);
        } else if (userCount == 3) {
            if (WmGroupPhotoFactory.instance.threeIcon == null) {
                WmGroupPhotoFactory.instance.threeIcon = getInstance().getBitMapFromAssets(context, userCount, 0);
            }
            imgBase64Str = getInstance().toBase64Png(WmGroupPhotoFactory.instance.threeIcon);
        } else {
            if (WmGroupPhotoFactory.instance.fullIcon == null) {
                WmGroupPhotoFactory.instance.fullIcon = getInstance().getBitMapFromAssets(context, 4, 0);
            }
            imgBase64Str = getInstance().toBase64Png(WmGroupPhotoFactory.instance.fullIcon);
        }

        return imgBase64Str;
    }

    private String toBase64Png(Bitmap bitmap) {
        //bitmap processing / compression functionality
        Bitmap mutableCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        mutableCopy.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Picks an asset name from the user and photo counts, defaulting to "full". Examples: 3 users
     * with 1 photo give "half"; more than 3 users with 3 photos give "full"; 1 user with 2 or more
     * photos keeps the default "full".
     */
    public Bitmap getBitMapFromAssets(Context context, int userCount, int photoCount) {
        String image_name = "full";
        if (userCount == 1) {
            if (photoCount == 0) {
                image_name = "single-big-icon";
            } else if (photoCount == 1) {
                image_name = "single-big-icon";
            }
        } else if (userCount == 2) {
            if (photoCount == 0) {
                image_name = "group-icon";
            } else if (photoCount == 1) {
                image_name = "half-plus-1";
            } else if (photoCount == 2) {
                image_name = "half-plus-1";
            }
        } else if (userCount == 3) {
            if (photoCount == 0) {
                image_name = "group-icon";
            } else if (photoCount == 1) {
                image_name = "half";
            } else if (photoCount == 2) {
                image_name = "half-plus-1";
            } else if (photoCount == 3) {
                image_name = "half-plus-1";
            }
        } else if (userCount > 3) {
            if (photoCount == 0) {
                image_name = "group-icon";
            } else if (photoCount == 1) {
                image_name = "half";
            } else if (photoCount == 2) {
                image_name = "half";
            } else if (photoCount == 3) {
                image_name = "full";
            } else if (photoCount > 3) {
                image_name = "group-icon";
            }
        }

        InputStream istr = null;
        try {
            istr = context.getAssets().open("images/" + image_name + ".png");
        } catch (IOException e) {
            // If the asset cannot be opened, the drawable named unknown_item from the app's
            // resources is decoded instead.
            int id = context.getResources().getIdentifier("unknown_item", "drawable", context.getPackageName());
            istr = context.getResources().openRawResource(id); //get an InputStream of drawable Folder photo
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Requests a mutable bitmap so that it can be drawn on.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeStream(istr, null, options);
        try {
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Takes one base64 photo string per participant, with null meaning the participant has no
     * photo. userCount is the list size and photoCount the number of non-null entries. Photos are
     * drawn onto a 60x60 background at positions set by their list index.
     */
    public String generateGroupImage(Context context, List<String> filteredContacts) {
        int userCount = filteredContacts.size();
        int photoCount = getPhotosCount(filteredContacts);

        /**
         * a single participant without a photo gets no generated image
         */
        if (userCount == 1 && photoCount == 0) {
            // A lone participant without a photo gives null, so callers have to handle a null
            // result.
            Timber.i("defaultOrgImageGroup userCount == 1 && photoCount == 0");
            return null;
        }
        Bitmap bottomImage;
        bottomImage = getBitMapFromAssets(context, userCount, photoCount);

        // All tile sizes and offsets below assume this 60x60 canvas.
        bottomImage = Bitmap.createScaledBitmap(bottomImage, 60, 60, true);

        String base64Img;

        for(int i=0; i < userCount; i++){
            base64Img = filteredContacts.get(i);

            // Only indices 0 to 3 are drawn, and null entries leave their slot showing the
            // background; an entry's position comes from its index, not from how many photos came
            // before it.
            if (i > 3 || base64Img == null) continue;
            byte[] backToBytes = Base64.decode(base64Img, Base64.DEFAULT);
            Bitmap topImage = BitmapFactory.decodeByteArray(backToBytes, 0, backToBytes.length, null);

            if (userCount == 2) {
                topImage = Bitmap.createScaledBitmap(topImage, 60, 60, true);
                // With 2 users each photo becomes a 30x60 vertical strip: scaled to 60x60, then
                // cropped to x 15..45. The strips are placed at left 0 and left 37.
                topImage = Bitmap.createBitmap(topImage, topImage.getWidth()/4, 0,topImage.getWidth()/2, topImage.getHeight());
            } else if (userCount == 3) {
                // With 3 users, index 2 (or any photo when only one exists) becomes a 30x60 strip
                // at left 37. Indices 0 and 1 become 37x37 tiles at top 0 and top 37; the lower
                // tile runs past the 60 px edge, so only 23 rows of it show.
                if (i == 2 || photoCount == 1){
                    //crop the middle half of the image
                    topImage = Bitmap.createScaledBitmap(topImage, 60, 60, true);
                    topImage = Bitmap.createBitmap(topImage, topImage.getWidth()/4, 0,topImage.getWidth()/2, topImage.getHeight());

                } else {
                    topImage = Bitmap.createScaledBitmap(topImage, getImageSizeW(i, userCount), getImageSizeH(i, userCount), true);
                }
            } else if (userCount > 3) {
                // With more than 3 users the photos fill a 2x2 grid of 37x37 tiles at (0,0),
                // (0,37), (37,0) and (37,37), again clipped at 60 px; a single photo is drawn as a
                // strip instead.
                if (photoCount == 1) {
                    topImage = Bitmap.createScaledBitmap(topImage, 60, 60, true);
                    topImage = Bitmap.createBitmap(topImage, topImage.getWidth()/4, 0,topImage.getWidth()/2, topImage.getHeight());
                } else {
                    topImage = Bitmap.createScaledBitmap(topImage, getImageSizeW(i, userCount), getImageSizeH(i, userCount), true);
                }
            } else {
                // Only the single-user case with a photo reaches here: 60x60 at (0,0), covering
                // the whole background.
                topImage = Bitmap.createScaledBitmap(topImage, getImageSizeW(i, userCount), getImageSizeH(i, userCount), true);
            }

            Canvas comboImage = new Canvas(bottomImage); //bound the size / scale to the current bottomImage

            comboImage.drawBitmap(topImage, getImageLeftOffset(i, userCount), getImageTopOffset(i, userCount), null); //draw the doctored icon to the canvas
        }

        //final processing and scaling of the photos to proper size
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bottomImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public String resizeImage(Context context, String base64Image, int widthSize, int heightSize) {
        // A null input is returned unchanged; otherwise the string is decoded and re-encoded at
        // the requested size.
        if (base64Image != null) {
            byte[] backToBytes = Base64.decode(base64Image, Base64.DEFAULT);
            base64Image = resizeImageFromByteArray(context, backToBytes, widthSize, heightSize);
        }

        return base64Image;
    }

    public String resizeImageFromByteArray(Context context, byte[] backToBytes, int reqWidth, int reqHeight) {
        Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(backToBytes, 0, backToBytes.length, null);
        // Resizing is done by ScalingUtilities with its FIT logic, and the result is re-encoded as
        // PNG and then base64.
        Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(unscaledBitmap, reqWidth, reqHeight, ScalingUtilities.ScalingLogic.FIT);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Counts non-null entries, which is the number of participants that have a photo.
     */
    private int getPhotosCount(List<String> filteredContacts) {
        int count = 0;

        for (int i = 0; i < filteredContacts.size(); i++) {
            if (filteredContacts.get(i) != null) ++count;
        }
        return count;
    }

    /**
     * @param bitmap    The bitmap to scale
     * @param newWidth  The new desired width
     * @param newHeight The new desired height
     * @return A scaled bitmap with the specified width and height
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        // Draws the source centered and scales it about the canvas center. Example: 120x80 into
        // 60x60 gives ratios 0.5 and 0.75 and a draw origin of (-30,-10); scaling about (30,30)
        // maps that corner to (0,0) and the far corner (90,70) to (60,60), so the source fills the
        // target exactly.
        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) bitmap.getWidth();
        float ratioY = newHeight / (float) bitmap.getHeight();
        float middleX = newWidth / 2.0f;
        float middleY = newHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * width of a single photo tile in the group image
     * @param idx
     * @param usersSize
     * @return
     */
    private int getImageSizeW(int idx, int usersSize) {
        // Width is 37 for more than 3 users and for indices 0 and 1 of 3 users, and 60 otherwise.
        int min = 37;

        int width = min;

        if (usersSize <= 3) {
            if (usersSize == 3) {
                width = (idx == 0 || idx == 1) ? min : 60;
            } else {
                width = 60;
            }
        }

        return width;
    }

    /**
     * height of a single photo tile in the group image
     * @param idx
     * @param usersSize
     * @return
     */
    private int getImageSizeH(int idx, int usersSize) {
        // Follows the same rule as getImageSizeW, so tiles are either 37x37 or 60x60.
        int min = 37;

        int height = min;

        if (usersSize <= 3) {
            if (usersSize == 3) {
                if (idx == 0 || idx == 1) {
                    height = min;
                } else {
                    height = 60;
                }
            } else {
                height = 60;
            }
        }

        return height;
    }

    /**
     * function calculates left distance for image blend for group photo
     * @param idx
     * @param usersSize
     * @return
     */
    private float getImageLeftOffset(int idx, int usersSize) {
        // A tile moves right by 37 for index 1 of 2 users, for index 2 of 3 users, and for indices
        // 2 and 3 of more users; every other case stays at 0.
        float leftImagePos = 0;

        if (usersSize == 1) {
            //nothing to be done
        } else if (usersSize == 2) {
            leftImagePos = (idx == 1) ? 37 : 0;
        } else if (usersSize == 3) {
            leftImagePos = (idx == 2) ? 37 : 0;
        } else if (usersSize > 3) {
            if (idx == 0 || idx == 1) {
                leftImagePos = 0;
            } else if (idx == 2 || idx == 3) {
                leftImagePos = 37;
            }
        }
        return leftImagePos;
    }

    /**
     * function calculates top distance for image blend for group photo
     * @param idx
     * @param usersSize
     * @return
     */
    private float getImageTopOffset(int idx, int usersSize) {
        // A tile moves down by 37 only for index 1 of 3 users and for indices 1 and 3 of more
        // users; one or two users always start at the top.
        float topImagePos = 0f;

        if (usersSize == 1) {

        } else if (usersSize == 2) {

        } else if (usersSize == 3) {
            if (idx == 0 || idx == 2) {
                topImagePos = 0f;
            } else if (idx == 1) {
                topImagePos = 37f;
            }
        } else if (usersSize > 3) {
            if (idx == 0 || idx == 2) {
                topImagePos = 0f;
            } else if (idx == 1 || idx == 3) {
                topImagePos = 37f;
            }
        }

        return topImagePos;
    }

    /**
     * Function generates full image of group - takes contacts for each group
     * @param context
     * @param attendees
     * @param organizer
     * @return base64 image string
     */
    public String generateGroupImage(Context context , List<WmAttendee> attendees, String organizer, Map<String, WmContactInfo> contacts, boolean isReloadingImages){
        // Skips attendees that are the user's own accounts and attendees missing from contacts.
        // Attendees that are found but have a null image still count as users without a photo, so
        // userCount covers only matched contacts.
        List<String> filteredContacts = new ArrayList<String>(attendees.size());
        MyAccounts myAcc = BridadexConfig.getInstance().getAccounts();

        for (WmAttendee att : attendees) {
           if (myAcc.getByEmail(att.getEmail()) == null) {
                // The lookup lowercases with the default locale and requires non-null emails. The
                // organizer lookup below also calls toLowerCase, so organizer must not be null.
                WmContactInfo item = contacts.get(att.getEmail().toLowerCase());
                if (item != null) {
                    filteredContacts.add(item.mImage);
                }
            }
        }

        if (myAcc.getByEmail(organizer) == null) {
            WmContactInfo item = contacts.get(organizer.toLowerCase());
            if (item != null) filteredContacts.add(item.mImage);
        } else {
            // An own-account organizer is added only when there are no attendees, so an event with
            // no other participants shows the user's own contact photo.
            if (attendees.size() == 0) {
                //event from contact photo by organizer =>
                String myMail = myAcc.getByEmail(organizer).getEmail().toLowerCase();
                WmContactInfo item = contacts.get(myMail);

                if (item != null) {
                    filteredContacts.add(item.mImage);
                }
            }
        }

        //sort all the images to be displayed in a queue
        Collections.sort(filteredContacts, new StringLengthComparator(1));
        if (filteredContacts.size() == 0) {
            //no contact
        }

        return generateGroupImage(context, filteredContacts);
    }


    /**
     * @param context
     * @param attendees
     * @param organizer
     * @return
     */
    public String generateGroupImage_V2(Context context , List<WmAttendee> attendees, String organizer) {
        // Reads the singleton's mContacts and mContext, so the instance must have been built with
        // a context and a contact map. Photos missing from a contact entry are fetched from the
        // device and stored back in that shared entry, so later calls reuse them.
        List<String> filteredContacts = new ArrayList<String>(attendees.size());
        MyAccounts myAcc = BridadexConfig.getInstance().getAccounts();

        if (attendees.size() == 0) {
            // event from contact photo by organizer =>
            String myMail = "";
            // When the organizer is not one of the user's accounts, an error is logged and the
            // lookup below runs with an empty key.
            if (myAcc.getByEmail(organizer) != null) {
                myMail = myAcc.getByEmail(organizer).getEmail().toLowerCase();
            } else {
                Log.e("Core.MtrUtils", "could not find organizer by email for: " + organizer);
            }

            WmContactInfo item = mContacts.get(myMail);

            if (item != null) {
                if (item.mImage == null) {
                    item.mImage = getPhotoStringFromDevice(item.mContactIds);
                }
                filteredContacts.add(item.mImage);
            }
        } else {
            // Attendee photos are fetched and cached in their contact entries, but only the
            // organizer's entry is added to the list, so the list holds at most one entry in
            // either branch.
            for (WmAttendee att : attendees) {
                // Locale.US lowercasing keeps key matching independent of the device locale.
                WmContactInfo item = mContacts.get(att.getEmail().toLowerCase(Locale.US));
                if (item != null && item.mImage == null) {
                    item.mImage = getPhotoStringFromDevice(item.mContactIds);
                }
            }

            WmContactInfo item = mContacts.get(organizer.toLowerCase(Locale.US));
            if (item != null) {
                if (item.mImage == null) {
                    item.mImage = getPhotoStringFromDevice(item.mContactIds);
                }
                filteredContacts.add(item.mImage);
            }
        }

        if (filteredContacts.size() == 0) {
            //no contact
        }

        return getInstance().generateGroupImage(context, filteredContacts);
    }

    public String generateGroupImage(Context context, List<WmAttendee> attendees, String organizer) {
        return generateGroupImage_V2(context, attendees, organizer);
    }

    /**
     * For each linked contact id, reads the PHOTO blob from that contact's photo directory and
     * base64-encodes it. The longest encoding wins. The result is null when no id yields a photo,
     * because empty strings never exceed the starting maximum of 0. Long.valueOf throws on ids
     * that are not numeric.
     */
    private String getPhotoStringFromDevice(List<String> contactIds) {
        String photoString = null;
        int max = 0;
        for (String contactId : contactIds) {
            String tmpPhotoString = "";
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (c.moveToFirst()) {
                tmpPhotoString = Base64.encodeToString(c.getBlob(0), Base64.DEFAULT);
            }
            // Each cursor is closed before the next id is queried.
            c.close();

            // keep the largest photo among the linked contacts
            if (tmpPhotoString.length() > max) {
                max = tmpPhotoString.length();
                photoString = tmpPhotoString;
            }
        }
        return photoString;
    }
}
