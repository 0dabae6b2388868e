/*
 * Holds the data for a booking confirmation email: participants, organizer, meeting name and
 * location, start and end timestamps, timezone offset, device and app version. Values go in only
 * through setters, and this class has no way to read them back.
 */
package com.brimelix.wanameet.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class WmConfirmationEmail {

    private List<WmParticipant> participants;
    /**
     * -1 marks a start or end timestamp that no setter has given yet.
     */
    private long timestamp_start = -1;
    private long timestamp_end = -1;
    private int timezone_offset;
    private WmDevice device;
    private String app_version;
    private WmParticipant organizer;
    private String meeting_name;
    private String meeting_location;
    private String end_time;

    /**
     * There is no "NA" default here, unlike in WmAvailabilityMatrix, so app_version stays null
     * when the package lookup fails.
     */
    public WmConfirmationEmail(Context context) {
        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Writes the same field as setTimestamp_start. setEnd_time likewise shares timestamp_end with
     * setTimestamp_end, so the last call wins.
     */
    public void setStart_time(long start_time) {
        this.timestamp_start = start_time;
    }

    public void setParticipants(List<WmParticipant> participants) {
        this.participants = participants;
    }

    public void setOrganizer(WmParticipant organizer) {
        this.organizer = organizer;
    }

    public void setDevice(WmDevice device) {
        this.device = device;
    }

    public void setTimezone(int timezone) {
        this.timezone_offset = timezone;
    }

    public void setMeeting_name(String meeting_name) {
        this.meeting_name = meeting_name;
    }

    public void setMeeting_location(String meeting_location) {
        this.meeting_location = meeting_location;
    }

    public void setEnd_time(long end_time) {
        this.timestamp_end = end_time;
    }

    public void setTimestamp_start(long startTime) {
        this.timestamp_start = startTime;
    }

    public void setTimestamp_end(long endTime) {
        this.timestamp_end = endTime;
    }
}
