/*
 * Static helpers that send caught exceptions and error-level log messages to Crashlytics.
 */
package com.brimelix.wanameet.rprt;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class WmAnalyticsReport {

    /**
     * The private constructor keeps this a static-only holder.
     */
    private WmAnalyticsReport() {

    }

    public static void reportException(Throwable t){
        Log.d("WmAnalyticsReport", "reportClientToCrashlytics: "+t.toString());
        Crashlytics.logException(t);
    }

    public static void reportLog(String msg){
        Crashlytics.log(Log.ERROR,"Wanameet",msg);
    }
}
