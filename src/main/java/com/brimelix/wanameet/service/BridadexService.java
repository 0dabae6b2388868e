/*
 * Android Service that stores itself in a static field while it is alive, so other code can reach
 * it without binding.
 */
package com.brimelix.wanameet.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BridadexService extends Service {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only between those callbacks.
     */
    private static BridadexService instance;

    public static boolean isReady() {
        return BridadexService.instance != null;
    }

    public static BridadexService instance() {
        if (isReady())
            return instance;

        // Callers should check isReady() first to avoid this exception.
        throw new RuntimeException("BridadexService not instantiated yet");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Returning null means no client can bind to this service.
        return null;
    }

}
