/*
 * Collects, through setters, the participants, start timestamp, timezone offset, device and
 * availability matrix for one availability request, plus the app version read at construction. Of
 * these, only the participant list can be read back.
 */
package com.brimelix.wanameet.http;

import android.content.Context;
import android.content.pm.PackageManager;

import com.brimelix.wanameet.utils.WmUtils;

import java.util.List;

import timber.log.Timber;

public class WmAvailabilityMatrix {

    private List<WmParticipant> participants;
    private String matrix;
    private int timezone_offset = 0;
    private long timestamp_start;
    private WmDevice device;
    private String app_version = "NA";

    /**
     * If the package lookup fails, the error is logged and app_version keeps its "NA" default.
     */
    public WmAvailabilityMatrix(Context context) {
        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e("tag", e.getMessage());
        }
    }

    public void setParticipants(List<WmParticipant> participants) {
        this.participants = participants;
    }

    public List<WmParticipant> getParticipants() {
        return participants;
    }

    public void setDevice(WmDevice device) {
        this.device = device;
    }

    public void setStart_time(long startTime) {
        this.timestamp_start = startTime;
    }

    /**
     * WmUtils.buildMatrixFromList turns the list into one string when it is set, so only that
     * string is kept.
     */
    public void setMatrix(List<Integer> matrix) {
        this.matrix = WmUtils.buildMatrixFromList(matrix);

    }

    public void setTimezone(int timezone) {
        this.timezone_offset = timezone;
    }
}
