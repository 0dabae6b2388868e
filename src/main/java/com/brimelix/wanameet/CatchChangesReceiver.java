/*
 * On any broadcast, logs how many extras arrived, then asks the calendar manager to refresh
 * meetings. The refresh runs only when both singletons exist and the user is logged in.
 */
package com.brimelix.wanameet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brimelix.wanameet.managers.WmCalendarMgr;

import timber.log.Timber;

/**
 * Broadcast receiver that refreshes meetings when a change is broadcast.
 */
public class CatchChangesReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getExtras() != null)
            Timber.d("CatchChangesReceiver extras => " + intent.getExtras().size());
        else
            Timber.d("CatchChangesReceiver ");

        // The broadcast may arrive before the singletons are created or while logged out; in that
        // case the refresh is skipped.
        if (WmCalendarMgr.getInstance() != null && WmLogin.getInstance() != null
                && WmLogin.getInstance().isLogined())
            WmCalendarMgr.getInstance().refreshMeetings();
    }

}
