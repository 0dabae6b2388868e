/*
 * Carries an availability request in which each participant brings its own matrix string, along
 * with start time, timezone offset, device and app version.
 */
package com.brimelix.wanameet.http;

import android.content.Context;

import com.brimelix.wanameet.R;

import java.util.List;

public class WmSubAvailabilityMatrix {

    private List<WmSubParticipant> participants;
    private int timezone_offset = 0;
    private long timestamp_start;
    private WmDevice device;
    private String app_version;

    /**
     * The app version comes from a string resource here, not from the package info that
     * WmAvailabilityMatrix reads.
     */
    public WmSubAvailabilityMatrix(Context context) {
        app_version = context.getApplicationContext().getString(R.string.app_version);
    }

    public void setParticipants(List<WmSubParticipant> participants) {
        this.participants = participants;
    }

    public List<WmSubParticipant> getParticipants() {
        return participants;
    }

    public void setDevice(WmDevice device) {
        this.device = device;
    }

    public void setStart_time(long startTime) {
        this.timestamp_start = startTime;
    }

    public void setTimezone(int timezone) {
        this.timezone_offset = timezone;
    }

}
