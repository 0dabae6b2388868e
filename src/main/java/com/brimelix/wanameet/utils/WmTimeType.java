package com.brimelix.wanameet.utils;

import android.os.SystemClock;

import timber.log.Timber;

//WmTimeType provides the current time in milli second, based on the elapsed realtime clock
public class WmTimeType {
    /**
     * The offset from elapsed realtime to the wall clock, fixed once at class load. Later changes
     * to the wall clock do not move results. Example: wall 1,000,000 at elapsed 400 gives a gap of
     * 999,600.
     */
    private  static long  s_gap = 0;

    static {
        try {
            synchronized(WmTimeType.class){
                s_gap = System.currentTimeMillis() ;
                s_gap -=  SystemClock.elapsedRealtime();
            }
        } catch (Throwable t) {
            Timber.e("Error initializing time, gap="+s_gap, t);
        }
    }

    public static long currentTimeMillis() {
        return SystemClock.elapsedRealtime() + s_gap;
    }
}
