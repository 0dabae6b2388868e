package com.brimelix.wanameet;

import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;

import timber.log.Timber;

/**
 * The app's Application: keeps Bridadex's start-up, plants the log tree, and holds the display
 * size, the scale of the 1080 x 1920 design the views are drawn for, the colours and the app
 * version that every request carries.
 */
public class WmApplication extends Bridadex {
    private static WmApplication _instance = null;

    public static final float DESIGN_WIDTH = 1080f;
    public static final float DESIGN_HEIGHT = 1920f;

    public static int HEADER_COLOR = Color.parseColor("#3F51B5");
    static int BLOCKED_COLOR = Color.parseColor("#BDBDBD");
    static int[] colors = {
            Color.parseColor("#4285F4"), Color.parseColor("#DB4437"), Color.parseColor("#F4B400"),
            Color.parseColor("#0F9D58"), Color.parseColor("#AB47BC"), Color.parseColor("#00ACC1"),
            Color.parseColor("#FF7043"), Color.parseColor("#9E9D24")};

    /** Portrait size in px: x is the width, y the height. */
    public static Point displaySize = new Point((int) DESIGN_WIDTH, (int) DESIGN_HEIGHT);
    public static float scaleX = 1;
    public static float scaleY = 1;

    /** Where photo notes are downloaded from; ends with "/upload/". */
    static String cloudinaryPrefix = WmUpload.DEFAULT_DOWNLOAD_PREFIX;

    public static WmApplication getInstance() { return _instance; }

    @Override
    public void onCreate() {
        _instance = this;
        if (Timber.treeCount() == 0)
            Timber.plant(new Timber.DebugTree());
        super.onCreate();
        setDisplay(getResources().getDisplayMetrics());
    }

    /**
     * Measures the display in portrait and scales the design to it, the same factors for the
     * views that read them here and for those that read WmView's.
     */
    void setDisplay(DisplayMetrics metrics) {
        displaySize = new Point(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels));
        scaleX = displaySize.x / DESIGN_WIDTH;
        scaleY = displaySize.y / DESIGN_HEIGHT;
        WmView.scaleX = scaleX;
        WmView.scaleY = scaleY;
    }

    public String getVersion() { return getString(R.string.app_version); }

    Point getDisplaySize() { return displaySize; }

    float getScaleX() { return scaleX; }
}
