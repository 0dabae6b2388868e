/*
 * Logs a line at application startup only when the app is running in the process whose name
 * contains ":wmservice". It finds that process by scanning the running processes for the one whose
 * pid equals this process's pid.
 */
package com.brimelix.wanameet;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class Bridadex extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        if(isWmEngineProcess(getApplicationContext())){
            Timber.i("Bridadex engine running");
        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    
    private boolean isWmEngineProcess(Context ctx) {
        final int id = android.os.Process.myPid();
        boolean result = false;
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
            // The pid check limits the name test to this process's own entry. Lowercasing with
            // Locale.US keeps the substring match independent of the device locale.
            if ((id == procInfo.pid)
                    && procInfo.processName.toLowerCase(Locale.US)
                            .contains(":wmservice")) {
                result = true;
                break;
            }
        }
        return result;
    }

}
