package com.brimelix.wanameet.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

/**
 * Broadcast receiver that just sleeps for 2 seconds each time it is invoked.
 */

public class KeepAliveHandler extends BroadcastReceiver {
    /**
     * Blocks the receiving thread for 2000 ms on every broadcast. An interruption ends the wait
     * early and is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.d("BR :: Keep alive handler invoked");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Timber.e("Cannot sleep for 2s",e);
        }
    }
}
