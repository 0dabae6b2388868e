// Seeds the stand-in phone providers (CalendarStubProvider, ContactsStubProvider) for runs under
// Robolectric from a small JSON file (stubs/phone/seed.json), writing through the ContentResolver as
// a sync adapter would. Meeting times are days after the first day of the current week (locale's
// first weekday) plus a local hour, so the seed is always current. The caller registers the providers
// first (Robolectric.buildContentProvider(CalendarStubProvider.class).create(CalendarStubProvider.AUTHORITY),
// the same for ContactsStubProvider), then calls PhoneSeed.seed(resolver, jsonStream).
package phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the whole stream as one UTF-8 JSON object and inserts contacts first, so that each contact
 * email maps to its display name; a calendar's owner_name joins that map only when the account has
 * no entry yet. Calendars are inserted in seed order, with the first marked primary, and their row
 * ids are kept by index. Each meeting names a calendar by index (0 by default), and that
 * calendar's account counts as the owner when deciding the event's self status. For each meeting,
 * seedMeeting inserts the event row, then an organizer attendee, then every listed attendee except
 * the organizer; names not in the map fall back to the part of the email before "@". Any
 * JSONException comes back as an IOException.
 */
public final class PhoneSeed {
    /** Attendee status words in the seed, at their CalendarContract.Attendees.ATTENDEE_STATUS_* values. */
    private static final List<String> STATUSES = List.of("none", "accepted", "declined", "invited", "tentative");

    private PhoneSeed() {
    }

    /** Inserts the seed's contacts, calendars and meetings (with attendees); the stream is read, not closed. */
    public static void seed(ContentResolver cr, InputStream json) throws IOException {
        try {
            JSONObject seed = new JSONObject(new String(json.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> names = new HashMap<>();
            JSONArray contacts = seed.optJSONArray("contacts"), meetings = seed.optJSONArray("meetings");
            for (int i = 0; contacts != null && i < contacts.length(); i++) {
                seedContact(cr, contacts.getJSONObject(i), names);
            }
            JSONArray calendars = seed.getJSONArray("calendars");
            long[] calendarIds = new long[calendars.length()];
            for (int i = 0; i < calendars.length(); i++) {
                JSONObject cal = calendars.getJSONObject(i);
                String account = cal.getString("account");
                names.putIfAbsent(account, cal.optString("owner_name", account));
                Uri uri = Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
                calendarIds[i] = ContentUris.parseId(cr.insert(uri, values(Calendars.ACCOUNT_NAME, account,
                        Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL, Calendars.NAME, cal.optString("name", account),
                        Calendars.CALENDAR_DISPLAY_NAME, cal.optString("name", account), Calendars.OWNER_ACCOUNT, account,
                        Calendars.CALENDAR_COLOR, Color.parseColor(cal.optString("color", "#3F51B5")),
                        Calendars.CALENDAR_ACCESS_LEVEL, cal.optInt("access_level", Calendars.CAL_ACCESS_OWNER),
                        Calendars.VISIBLE, 1, Calendars.SYNC_EVENTS, 1, Calendars.IS_PRIMARY, i == 0 ? 1 : 0,
                        Calendars.CALENDAR_TIME_ZONE, ZoneId.systemDefault().getId())));
            }
            LocalDate weekStart = LocalDate.now().with(TemporalAdjusters.previousOrSame(WeekFields.of(Locale.getDefault()).getFirstDayOfWeek()));
            for (int i = 0; meetings != null && i < meetings.length(); i++) {
                JSONObject m = meetings.getJSONObject(i);
                int cal = m.optInt("calendar", 0);
                seedMeeting(cr, m, calendarIds[cal], calendars.getJSONObject(cal).getString("account"), weekStart, names);
            }
        } catch (JSONException e) {
            throw new IOException("Bad phone seed: " + e.getMessage(), e);
        }
    }

    private static void seedMeeting(ContentResolver cr, JSONObject m, long calendarId, String owner, LocalDate weekStart,
                                    Map<String, String> names) throws JSONException {
        boolean allDay = m.optBoolean("all_day");
        // As on a phone, all-day events run from UTC midnight.
        ZoneId zone = allDay ? ZoneOffset.UTC : ZoneId.systemDefault();
        long start = weekStart.plusDays(m.getInt("day")).atStartOfDay(zone).plusMinutes(Math.round(m.optDouble("hour", 0) * 60))
                .toInstant().toEpochMilli();
        long length = allDay ? 86400000L * m.optInt("days", 1) : 60000L * m.optInt("minutes", 60);
        String organizer = m.optString("organizer", owner);
        JSONArray attendees = m.optJSONArray("attendees") == null ? new JSONArray() : m.optJSONArray("attendees");
        int self = organizer.equals(owner) ? Attendees.ATTENDEE_STATUS_ACCEPTED : Attendees.ATTENDEE_STATUS_NONE;
        for (int j = 0; j < attendees.length(); j++) {
            if (attendees.getJSONObject(j).getString("email").equals(owner)) {
                self = status(attendees.getJSONObject(j));
            }
        }
        boolean recurring = m.has("rrule");
        // A recurring event keeps its length in DURATION and has no DTEND, as on a phone.
        ContentValues v = values(Events.CALENDAR_ID, calendarId, Events.TITLE, m.getString("title"),
                Events.DESCRIPTION, m.optString("description"), Events.EVENT_LOCATION, m.optString("location"),
                Events.DTSTART, start, Events.DTEND, recurring ? null : start + length, Events.EVENT_TIMEZONE, zone.getId(),
                Events.ALL_DAY, allDay ? 1 : 0, Events.ORGANIZER, organizer, Events.STATUS, Events.STATUS_CONFIRMED,
                Events.AVAILABILITY, m.optBoolean("free") ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY,
                Events.HAS_ATTENDEE_DATA, 1, Events.SELF_ATTENDEE_STATUS, self,
                Events.EVENT_COLOR, m.has("color") ? Color.parseColor(m.getString("color")) : null,
                Events.RRULE, recurring ? m.getString("rrule") : null, Events.DURATION, recurring ? "P" + length / 1000 + "S" : null,
                Events.SYNC_DATA1, m.optString("uid", null));
        long eventId = ContentUris.parseId(cr.insert(Events.CONTENT_URI, v));
        addAttendee(cr, eventId, organizer, names, Attendees.RELATIONSHIP_ORGANIZER, Attendees.ATTENDEE_STATUS_ACCEPTED);
        for (int j = 0; j < attendees.length(); j++) {
            JSONObject a = attendees.getJSONObject(j);
            if (!a.getString("email").equals(organizer)) {
                addAttendee(cr, eventId, a.getString("email"), names, Attendees.RELATIONSHIP_ATTENDEE, status(a));
            }
        }
    }

    private static int status(JSONObject attendee) {
        return Math.max(0, STATUSES.indexOf(attendee.optString("status", "invited")));
    }

    private static void addAttendee(ContentResolver cr, long eventId, String email, Map<String, String> names, int relationship, int status) {
        cr.insert(Attendees.CONTENT_URI, values(Attendees.EVENT_ID, eventId, Attendees.ATTENDEE_EMAIL, email,
                Attendees.ATTENDEE_NAME, names.getOrDefault(email, email.replaceFirst("@.*", "")),
                Attendees.ATTENDEE_RELATIONSHIP, relationship, Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED, Attendees.ATTENDEE_STATUS, status));
    }

    private static void seedContact(ContentResolver cr, JSONObject c, Map<String, String> names) throws JSONException {
        long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values(RawContacts.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)));
        String name = c.getString("name");
        cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name));
        JSONArray emails = c.optJSONArray("emails") == null ? new JSONArray() : c.optJSONArray("emails");
        for (int i = 0; i < emails.length(); i++) {
            names.putIfAbsent(emails.getString(i), name);
            cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emails.getString(i),
                    Email.TYPE, Email.TYPE_WORK, Email.DISPLAY_NAME, name, Data.IS_PRIMARY, i == 0 ? 1 : 0));
        }
        JSONArray phones = c.optJSONArray("phones") == null ? new JSONArray() : c.optJSONArray("phones");
        for (int i = 0; i < phones.length(); i++) {
            cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phones.getString(i),
                    Phone.TYPE, Phone.TYPE_MOBILE, Phone.NORMALIZED_NUMBER, phones.getString(i).replaceAll("[^+0-9]", "")));
        }
        if (c.has("photo")) {
            cr.insert(Data.CONTENT_URI, values(Data.RAW_CONTACT_ID, raw, Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE,
                    Photo.PHOTO, Base64.decode(c.getString("photo"), Base64.DEFAULT)));
        }
    }

    /** column, value, column, value ...; null values are left out. */
    private static ContentValues values(Object... kv) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object value = kv[i + 1];
            if (value instanceof byte[]) {
                v.put((String) kv[i], (byte[]) value);
            } else if (value instanceof Number) {
                v.put((String) kv[i], ((Number) value).longValue());
            } else if (value != null) {
                v.put((String) kv[i], value.toString());
            }
        }
        return v;
    }
}
