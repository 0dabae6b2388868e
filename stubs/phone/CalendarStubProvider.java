// Stand-in for the phone's calendar provider (authority com.android.calendar) for runs under
// Robolectric, which has none. In-memory SQLite with the CalendarContract tables Calendars, Events
// (read joined with its calendar: calendar name, colour, visible, displayColor ...), Attendees,
// Reminders and Instances. The caller's projection, selection, arguments and sort order go straight
// to SQLite; ".../<table>/<id>" adds the id. Instances (instances/when/<beginMs>/<endMs>,
// instances/whenbyday/<julianDay>/<julianDay>) are expanded from the stored events on each query:
// plain events overlapping the window plus a recurring event's occurrences by its RRULE's FREQ,
// INTERVAL, COUNT and UNTIL (BYDAY, EXDATE etc. are ignored). Writes end in notifyChange.
package phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarStubProvider extends StubProvider {
    public static final String AUTHORITY = CalendarContract.AUTHORITY;
    private static final String[] TABLES = {"Calendars", "Events", "Attendees", "Reminders"};
    private static final int INSTANCES = 100, INSTANCES_BY_DAY = 101;
    private static final long JULIAN_EPOCH_DAY = 2440588;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(AUTHORITY, TABLES[i].toLowerCase(), 2 * i);
            MATCHER.addURI(AUTHORITY, TABLES[i].toLowerCase() + "/#", 2 * i + 1);
        }
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(AUTHORITY, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
    }

    private static final String SYNC = "_sync_id mutators %1$s1 %1$s2 %1$s3 %1$s4 %1$s5 %1$s6 %1$s7 %1$s8 %1$s9 %1$s10";

    @Override
    String[] schema() {
        return new String[]{
                table("Calendars", "calendar_color calendar_access_level=700 visible=1 sync_events=1 isPrimary canOrganizerRespond=1"
                                + " canModifyTimeZone=1 canPartiallyUpdate=0 maxReminders=5 deleted=0 dirty=0",
                        "account_name account_type name calendar_displayName calendar_color_index calendar_location calendar_timezone"
                                + " ownerAccount allowedReminders allowedAvailability allowedAttendeeTypes " + String.format(SYNC, "cal_sync")),
                table("Events", "calendar_id eventColor eventStatus selfAttendeeStatus=0 dtstart dtend allDay=0 accessLevel=0 availability=0"
                                + " hasAlarm=0 hasExtendedProperties=0 original_id originalInstanceTime originalAllDay lastDate hasAttendeeData=1"
                                + " guestsCanModify=0 guestsCanInviteOthers=1 guestsCanSeeGuests=1 isOrganizer dirty=0 lastSynced=0 deleted=0",
                        "title description eventLocation eventColor_index eventTimezone eventEndTimezone duration rrule rdate exrule exdate"
                                + " original_sync_id organizer customAppPackage customAppUri uid2445 " + String.format(SYNC, "sync_data")),
                table("Attendees", "event_id attendeeStatus attendeeRelationship attendeeType",
                        "attendeeName attendeeEmail attendeeIdentity attendeeIdNamespace"),
                table("Reminders", "event_id minutes method=0", ""),
                table("Instances", "event_id begin end startDay endDay startMinute endMinute", ""),
                "CREATE TRIGGER events_cleanup AFTER DELETE ON Events BEGIN DELETE FROM Attendees WHERE event_id = old._id;"
                        + " DELETE FROM Reminders WHERE event_id = old._id; END",
                "CREATE TRIGGER calendars_cleanup AFTER DELETE ON Calendars BEGIN DELETE FROM Events WHERE calendar_id = old._id; END",
                "CREATE VIEW EventsView AS SELECT Events.*, c.account_name AS account_name, c.account_type AS account_type,"
                        + " calendar_displayName, calendar_color, calendar_access_level, c.visible AS visible, sync_events, calendar_timezone,"
                        + " ownerAccount, isPrimary, canOrganizerRespond, canModifyTimeZone, maxReminders, allowedReminders, allowedAvailability,"
                        + " allowedAttendeeTypes, COALESCE(eventColor, calendar_color) AS displayColor"
                        + " FROM Events LEFT JOIN Calendars c ON Events.calendar_id = c._id"};
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Instances carry every event column but the event's _id (they have their own).
        StringBuilder cols = new StringBuilder();
        Cursor c = db.rawQuery("SELECT * FROM EventsView LIMIT 0", null);
        for (String col : c.getColumnNames()) {
            cols.append(col.equals("_id") ? "" : ", e." + col);
        }
        c.close();
        db.execSQL("CREATE VIEW InstancesView AS SELECT i._id AS _id, i.event_id AS event_id, begin, end, startDay, endDay, startMinute,"
                + " endMinute" + cols + " FROM Instances i JOIN EventsView e ON e._id = i.event_id");
        return true;
    }

    private static int match(Uri uri, boolean write) {
        int code = MATCHER.match(uri);
        if (code < 0 || (write && code >= INSTANCES)) {
            throw new IllegalArgumentException("Unsupported calendar URI " + uri);
        }
        return code;
    }

    private static String byId(int code, Uri uri, String selection) {
        return code % 2 == 0 ? selection : and("_id = " + ContentUris.parseId(uri), selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri, false);
        if (code < INSTANCES) {
            return query(code == 2 || code == 3 ? "EventsView" : TABLES[code / 2], projection, byId(code, uri, selection), selectionArgs,
                    sortOrder, uri);
        }
        long a = Long.parseLong(uri.getPathSegments().get(2)), b = Long.parseLong(uri.getPathSegments().get(3));
        if (code == INSTANCES_BY_DAY) {
            a = LocalDate.ofEpochDay(a - JULIAN_EPOCH_DAY).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            b = LocalDate.ofEpochDay(b - JULIAN_EPOCH_DAY + 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() - 1;
        }
        synchronized (this) {
            expandInstances(a, b);
            Cursor c = query("InstancesView", projection, selection, selectionArgs, sortOrder == null ? "begin ASC" : sortOrder, uri);
            c.getCount(); // read the rows now, before another query refills Instances
            return c;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri, true);
        if (code % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        // No check here requires eventTimezone, or dtend or duration, which the phone's provider
        // demands of a new event, and lastDate is never filled in as the phone's provider does. An
        // event without dtend and duration gets zero-length instances, and one without a readable
        // eventTimezone recurs in the device's default zone.
        values = new ContentValues(values);
        String calendarId = values.getAsString(CalendarContract.Events.CALENDAR_ID);
        if (code == 2 && !values.containsKey(CalendarContract.Events.ORGANIZER) && calendarId != null) {
            // As on a phone: an event without an organizer is organised by its calendar's owner.
            Cursor c = db.rawQuery("SELECT ownerAccount FROM Calendars WHERE _id = ?", new String[]{calendarId});
            if (c.moveToFirst()) {
                values.put(CalendarContract.Events.ORGANIZER, c.getString(0));
            }
            c.close();
        }
        if (code == 2 && values.getAsString(CalendarContract.Events.SYNC_DATA1) == null) {
            // As a phone's calendar sync does: a new event gets its uid.
            values.put(CalendarContract.Events.SYNC_DATA1, UUID.randomUUID().toString());
        }
        // Adding a reminder leaves its event's hasAlarm unchanged, whereas the phone's provider
        // sets it to 1.
        long id = db.insertOrThrow(TABLES[code / 2], null, values);
        changed(1, uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri, true);
        // Rows change exactly as given. The phone's provider also marks events an app changes as
        // dirty=1 for the sync adapter, and this stub never does.
        return changed(db.update(TABLES[code / 2], values, byId(code, uri, selection), selectionArgs), uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri, true);
        return changed(db.delete(TABLES[code / 2], byId(code, uri, selection), selectionArgs), uri);
    }

    /** Refills Instances with the occurrences of the stored events that overlap [begin, end] (ms). */
    private void expandInstances(long begin, long end) {
        db.beginTransaction();
        try {
            db.delete("Instances", null, null);
            Cursor c = db.query("Events", new String[]{"_id", "dtstart", "dtend", "duration", "rrule", "eventTimezone", "allDay"},
                    "deleted != 1 AND dtstart IS NOT NULL", null, null, null, null);
            while (c.moveToNext()) {
                long start = c.getLong(1), length = c.isNull(2) ? parseDuration(c.getString(3)) : c.getLong(2) - start;
                ZoneId dayZone = c.getInt(6) == 1 ? ZoneOffset.UTC : ZoneId.systemDefault();
                Map<String, String> rule = new HashMap<>();
                for (String part : TextUtils.isEmpty(c.getString(4)) ? new String[0] : c.getString(4).replaceFirst("^RRULE:", "").split(";")) {
                    String[] kv = part.split("=", 2);
                    rule.put(kv[0].trim().toUpperCase(), kv.length > 1 ? kv[1].trim() : "");
                }
                ChronoUnit unit = switch (rule.getOrDefault("FREQ", "")) {
                    case "DAILY" -> ChronoUnit.DAYS;
                    case "WEEKLY" -> ChronoUnit.WEEKS;
                    case "MONTHLY" -> ChronoUnit.MONTHS;
                    case "YEARLY" -> ChronoUnit.YEARS;
                    default -> null;
                };
                ZoneId zone = c.getInt(6) == 1 ? ZoneOffset.UTC : zone(c.getString(5));
                int interval = Math.max(1, Integer.parseInt(rule.getOrDefault("INTERVAL", "1")));
                int count = unit == null ? 1 : Integer.parseInt(rule.getOrDefault("COUNT", "0"));
                long until = parseUntil(rule.get("UNTIL"), zone);
                ZonedDateTime first = Instant.ofEpochMilli(start).atZone(zone);
                for (int k = 0; (count <= 0 || k < count) && k < 100000; k++) {
                    long s = unit == null ? start : first.plus((long) k * interval, unit).toInstant().toEpochMilli();
                    if (s > end || s > until) {
                        break;
                    }
                    if (s + length >= begin) {
                        addInstance(c.getLong(0), s, s + length, dayZone);
                    }
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void addInstance(long eventId, long s, long e, ZoneId zone) {
        ZonedDateTime zs = Instant.ofEpochMilli(s).atZone(zone), ze = Instant.ofEpochMilli(e).atZone(zone);
        ContentValues v = new ContentValues();
        v.put("event_id", eventId);
        v.put("begin", s);
        v.put("end", e);
        v.put("startDay", zs.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY);
        v.put("endDay", ze.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY);
        v.put("startMinute", zs.getHour() * 60 + zs.getMinute());
        v.put("endMinute", ze.getHour() * 60 + ze.getMinute());
        db.insert("Instances", null, v);
    }

    private static ZoneId zone(String id) {
        try {
            return ZoneId.of(id);
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    /** UNTIL as "yyyyMMdd" (through that day) or "yyyyMMddTHHmmss[Z]"; Long.MAX_VALUE when absent or unreadable. */
    private static long parseUntil(String until, ZoneId zone) {
        try {
            if (until.length() == 8) {
                return LocalDate.parse(until, DateTimeFormatter.BASIC_ISO_DATE).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
            }
            return LocalDateTime.parse(until.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"))
                    .atZone(until.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    /** RFC 2445 durations ("P3600S", "PT1H30M", "P1D", "P2W"); a bare number is taken as ms. */
    private static long parseDuration(String duration) {
        if (TextUtils.isEmpty(duration) || duration.matches("\\d+")) {
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration);
        }
        long ms = 0;
        Matcher m = Pattern.compile("(\\d+)([WDHMS])").matcher(duration.toUpperCase());
        while (m.find()) {
            ms += Long.parseLong(m.group(1)) * switch (m.group(2)) {
                case "W" -> 604800000L;
                case "D" -> 86400000L;
                case "H" -> 3600000L;
                case "M" -> 60000L;
                default -> 1000L;
            };
        }
        return duration.startsWith("-") ? -ms : ms;
    }
}
