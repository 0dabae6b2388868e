/*
 * Holds a participant's name and email, either given directly or taken from an event sample's
 * organizer.
 */
package com.brimelix.wanameet.http;

import com.brimelix.wanameet.model.WmAttendee;
import com.brimelix.wanameet.model.WmGroupItemSample;

public class WmParticipant {

    private String name;
    private String email;

    public WmParticipant(String name, String email) {
        this.name = name;
        this.email = email;
    }

    /**
     * Prefers the organizer attendee's name and email. Without an organizer attendee, the
     * organizer string fills both fields.
     */
    public WmParticipant(WmGroupItemSample wmEventSample) {

        if (wmEventSample.getOrganizerAttendee() != null) {
            WmAttendee att = wmEventSample.getOrganizerAttendee();
            this.name = att.getName();
            this.email = att.getEmail();
        } else {
            this.name = wmEventSample.getOrganizer();
            this.email = wmEventSample.getOrganizer();
        }
    }

    /**
     * Falls back to the email only when the name is null; an empty name is returned as it is.
     */
    public String getName() {
        return (name == null) ? email : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMail() {
        return email;
    }

    public void setMail(String mail) {
        this.email = mail;
    }
}
