package com.brimelix.wanameet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * App-wide helpers. The singleton holds the Context (the WmActivity) that getBitmap reads the
 * assets from and that unlockOrientation acts on; WmActivity must call init(this) in onCreate
 * before any view is built. Everything else is static.
 */
public class WmUtils {

    // Request codes of the activities started for a result. They must not clash with 100 (Google
    // sign-in) and the permission codes 100-102 used elsewhere. WmActivity forwards both to
    // WmWeekView.onActivityResult.
    public static final int TAKE_PHOTO = 200;
    public static final int SELECT_PHOTO = 201;
    // Permission request sent when the camera is tapped before CAMERA was granted. Nothing has to
    // handle the answer: the user taps the camera again.
    private static final int CAMERA_PERMISSION = 202;

    private static final String PHOTOS_DIR = "photos";
    private static final int MAX_PHOTO_SIZE = 256;

    // Avatar colours for randColor/randColorHex. All are dark enough for a white letter on top.
    private static final int[] AVATAR_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D, 0xFFFF8A65,
            0xFFA1887F, 0xFF90A4AE
    };
    // Used by getColor when the meeting has no colour or one Color.parseColor does not know.
    private static final int DEFAULT_COLOR = 0xFF4285F4;

    private static WmUtils _instance = null;
    private static final Random _random = new Random();

    // Photos saved by savePhoto, keyed by lower-case email. A photo missing here is looked up in
    // the files dir, where savePhoto also writes it.
    private static final Map<String, Bitmap> _photos = new HashMap<>();
    // Targets waiting for a photo that loadPhoto is downloading, keyed like _photos.
    private static final Map<String, List<RelativeLayout>> _pendingPhotos = new HashMap<>();

    private Context _context;
    private final Map<String, Bitmap> _bitmaps = new HashMap<>();

    private WmUtils(Context context) {
        _context = context;
    }

    /**
     * Creates the singleton, or points it at a new context when the activity is recreated. The
     * decoded asset bitmaps are kept.
     */
    public static void init(Context context) {
        if (_instance == null) {
            _instance = new WmUtils(context);
        } else {
            _instance._context = context;
        }
    }

    /**
     * Null until init has run.
     */
    public static WmUtils getInstance() {
        return _instance;
    }

    /**
     * Decodes the asset of that name ("back.png", "login.jpg", ...) once and then returns the same
     * bitmap. Never null: a missing or broken asset gives a transparent 48x48 bitmap, because
     * callers read its width and height.
     */
    public Bitmap getBitmap(String name) {
        Bitmap bitmap = _bitmaps.get(name);
        if (bitmap != null)
            return bitmap;

        InputStream is = null;
        try {
            is = _context.getAssets().open(name);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException ex) {
            Timber.e("getBitmap " + name + " => " + ex.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }

        if (bitmap == null) {
            Timber.w("getBitmap no image for " + name);
            bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        }

        _bitmaps.put(name, bitmap);
        return bitmap;
    }

    public static void hideKeyboard(View view, Context context) {
        if (view == null || context == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the field and opens the keyboard for it. The keyboard is asked for on the next frame,
     * because callers usually make the field visible just before.
     */
    public static void showKeyboard(final View view, Context context) {
        if (view == null || context == null)
            return;

        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (imm != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * Local midnight of the day that holds ts, both in seconds.
     */
    public static long getDayTs(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts * 1000);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Shows the photo saved for this email (see savePhoto) in target, as a full-size ImageView on
     * top of what target already holds. Returns false when no photo is saved; callers then fall
     * back to the profile's image_base64 or a letter.
     */
    public static boolean loadPhoto(String email, RelativeLayout target) {
        Bitmap bitmap = getPhoto(email);
        if (bitmap == null)
            return false;

        if (target != null)
            addPhotoView(target, bitmap);
        return true;
    }

    /**
     * As loadPhoto(email, target). When no photo is saved and imageUrl is an http(s) URL, the
     * image is downloaded in the background, circled, saved for the email and added to target when
     * it arrives; the result is still false, because nothing is shown yet.
     */
    public static boolean loadPhoto(String email, String imageUrl, RelativeLayout target) {
        if (loadPhoto(email, target))
            return true;

        String key = photoKey(email);
        if (key.isEmpty() || imageUrl == null || !(imageUrl.startsWith("http://") || imageUrl.startsWith("https://")))
            return false;

        // Several views can ask for the same person at once (AIGraph draws the organiser on
        // every meeting); they all wait for one download.
        List<RelativeLayout> targets = _pendingPhotos.get(key);
        if (targets != null) {
            if (target != null)
                targets.add(target);
            return false;
        }

        targets = new ArrayList<>();
        if (target != null)
            targets.add(target);
        _pendingPhotos.put(key, targets);
        new PhotoDownload(key, imageUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    /**
     * Crops the centre square of bitmap to a circle on a transparent background.
     */
    public static Bitmap getCircledBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);

        return output;
    }

    /**
     * Keeps bitmap as this person's photo for loadPhoto and getContact: in memory, as "bitmap" on
     * the matching contact, and as a PNG in the app's files dir so it survives a restart. The
     * caller passes it already circled. Photos larger than 256 px are scaled down first.
     */
    public static void savePhoto(String email, Bitmap bitmap) {
        final String key = photoKey(email);
        if (key.isEmpty() || bitmap == null)
            return;

        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size > MAX_PHOTO_SIZE) {
            float s = (float) MAX_PHOTO_SIZE / size;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * s)), Math.max(1, (int) (bitmap.getHeight() * s)), true);
        }
        final Bitmap photo = bitmap;

        synchronized (_photos) {
            _photos.put(key, photo);
        }

        JSONObject contact = findContact(key);
        if (contact != null) {
            try {
                contact.put("bitmap", photo);
            } catch (Exception ex) {
            }
        }

        final File file = photoFile(key);
        if (file == null)
            return;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream out = null;
                try {
                    file.getParentFile().mkdirs();
                    out = new FileOutputStream(file);
                    photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception ex) {
                    Timber.e("savePhoto " + key + " => " + ex.toString());
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        });
    }

    /**
     * The device contact with this email from WmView._contacts ({name, email, photo?, ...}), the
     * object itself, not a copy. A photo saved for the email is set on it as "bitmap". Someone who
     * is not a contact but has a saved photo gets a new {email, bitmap}. Otherwise null.
     */
    public static JSONObject getContact(String email) {
        String key = photoKey(email);
        if (key.isEmpty())
            return null;

        JSONObject contact = findContact(key);
        Bitmap photo = getPhoto(key);
        try {
            if (contact == null && photo != null) {
                contact = new JSONObject();
                contact.put("email", email);
            }
            if (contact != null && photo != null && !contact.has("bitmap"))
                contact.put("bitmap", photo);
        } catch (Exception ex) {
            Timber.e("getContact " + email + " => " + ex.toString());
        }

        return contact;
    }

    public static int randColor() {
        return AVATAR_COLORS[_random.nextInt(AVATAR_COLORS.length)];
    }

    /**
     * randColor as "#RRGGBB", for Color.parseColor.
     */
    public static String randColorHex() {
        return String.format("#%06X", 0xFFFFFF & randColor());
    }

    /**
     * A meeting colour: "#RRGGBB", "#AARRGGBB" or a name Color.parseColor knows ("blue", ...).
     * Empty or unknown values give the default blue.
     */
    public static int getColor(String color) {
        if (color == null || color.isEmpty())
            return DEFAULT_COLOR;

        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException ex) {
            Timber.d("getColor unknown color " + color);
            return DEFAULT_COLOR;
        }
    }

    /**
     * ts in seconds as local time: "h:mm a" today, "MMM d, h:mm a" this year, "MMM d, yyyy"
     * before.
     */
    public static String formatTime(long ts) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts * 1000);

        String format;
        if (getDayTs(ts) == getDayTs(now.getTimeInMillis() / 1000))
            format = "h:mm a";
        else if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR))
            format = "MMM d, h:mm a";
        else
            format = "MMM d, yyyy";

        return new SimpleDateFormat(format, Locale.getDefault()).format(cal.getTime());
    }

    public static String formattedDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * Lets the activity given to init rotate again.
     */
    public static void unlockOrientation() {
        if (_instance != null && _instance._context instanceof Activity)
            ((Activity) _instance._context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Starts the camera for TAKE_PHOTO, writing the picture to a new JPEG in the app's pictures
     * dir, and returns that file's path. Returns null when nothing was started: no activity, no
     * camera app, or CAMERA not granted yet (it is requested then, and the user taps again).
     * The file is shared with the camera through the FileProvider "<package>.fileprovider".
     */
    public static String dispatchTakePictureIntent(Context context) {
        Activity activity = getActivity(context);
        if (activity == null) {
            Timber.e("dispatchTakePictureIntent needs an Activity");
            return null;
        }

        // With CAMERA in the manifest, the capture intent throws a SecurityException until the
        // permission is granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return null;
        }

        File file;
        try {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null)
                dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            deleteEmptyPictures(dir);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            file = File.createTempFile("JPEG_" + stamp + "_", ".jpg", dir);
        } catch (IOException ex) {
            Timber.e("dispatchTakePictureIntent => " + ex.toString());
            return null;
        }

        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException ex) {
            // No provider declared: a file Uri still works below Android 7.
            Timber.w("dispatchTakePictureIntent no FileProvider => " + ex.toString());
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, TAKE_PHOTO);
        } catch (ActivityNotFoundException ex) {
            Timber.e("dispatchTakePictureIntent no camera app => " + ex.toString());
            file.delete();
            return null;
        } catch (RuntimeException ex) {
            // FileUriExposedException for a file Uri on Android 7 and later.
            Timber.e("dispatchTakePictureIntent => " + ex.toString());
            file.delete();
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Starts the image picker for SELECT_PHOTO. The result's getData() is the picked image's
     * content Uri.
     */
    public static void dispatchGalleryIntent(Context context) {
        Activity activity = getActivity(context);
        if (activity == null) {
            Timber.e("dispatchGalleryIntent needs an Activity");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, SELECT_PHOTO);
        } catch (ActivityNotFoundException ex) {
            Timber.e("dispatchGalleryIntent no picker => " + ex.toString());
        }
    }

    /**
     * Applies an ExifInterface.TAG_ORIENTATION value to the pixels and returns a new bitmap.
     * Normal or unknown values, or too little memory, return bitmap itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }

        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError ex) {
            Timber.e("rotateBitmap => " + ex.toString());
            return bitmap;
        }
    }

    private static String photoKey(String email) {
        return (email == null) ? "" : email.trim().toLowerCase(Locale.US);
    }

    /**
     * The saved photo for email from memory or, after a restart, from the files dir.
     */
    private static Bitmap getPhoto(String email) {
        String key = photoKey(email);
        if (key.isEmpty())
            return null;

        synchronized (_photos) {
            if (_photos.containsKey(key))
                return _photos.get(key);
        }

        File file = photoFile(key);
        if (file == null)
            return null;

        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        // A miss is remembered too, so the disk is checked once per email.
        synchronized (_photos) {
            _photos.put(key, bitmap);
        }
        return bitmap;
    }

    private static File photoFile(String key) {
        if (_instance == null || _instance._context == null)
            return null;

        String name = key.replaceAll("[^a-z0-9._@+-]", "_") + ".png";
        return new File(new File(_instance._context.getFilesDir(), PHOTOS_DIR), name);
    }

    private static JSONObject findContact(String key) {
        WmView view = WmView.getInstance();
        if (view == null)
            return null;

        JSONArray contacts = view._contacts;
        if (contacts == null)
            return null;

        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact != null && key.equals(photoKey(contact.optString("email"))))
                return contact;
        }
        return null;
    }

    private static void addPhotoView(RelativeLayout target, Bitmap bitmap) {
        ImageView photo = new ImageView(target.getContext());
        photo.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setImageBitmap(bitmap);
        target.addView(photo);
    }

    private static Activity getActivity(Context context) {
        if (context instanceof Activity)
            return (Activity) context;
        if (_instance != null && _instance._context instanceof Activity)
            return (Activity) _instance._context;
        return null;
    }

    /**
     * Removes pictures a cancelled camera left behind as empty files.
     */
    private static void deleteEmptyPictures(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;

        for (File f : files) {
            if (f.isFile() && f.getName().startsWith("JPEG_") && f.length() == 0)
                f.delete();
        }
    }

    /**
     * Downloads one person's photo for loadPhoto and hands it to every view waiting for it.
     */
    private static class PhotoDownload extends AsyncTask<Void, Void, Bitmap> {
        private final String key;
        private final String url;

        PhotoDownload(String key, String url) {
            this.key = key;
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                return (bitmap == null) ? null : getCircledBitmap(bitmap);
            } catch (Exception ex) {
                Timber.d("loadPhoto download " + url + " => " + ex.toString());
                return null;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            List<RelativeLayout> targets = _pendingPhotos.remove(key);
            if (bitmap == null)
                return;

            savePhoto(key, bitmap);
            if (targets != null) {
                for (RelativeLayout target : targets)
                    addPhotoView(target, bitmap);
            }
        }
    }
}
