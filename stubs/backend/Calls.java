// Stand-in for the app's backend, for runs and tests on this machine (see SchedulerServer).
// This file answers the app's POST /app/<method> calls (those WmServerMgr and the views send) from
// what Store holds, in the reply envelope the client reads: request, result, data, request_id.
package backend;

import static backend.Store.norm;
import static backend.Store.now;
import static backend.Store.obj;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Store.FeedEvent;
import backend.Store.Meeting;
import backend.Store.Note;
import backend.Store.User;

final class Calls {

    /** A refused call, answered {"request":…,"result":"error","error":message}. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private interface Handler {
        /** The reply's data, or null for a bare acknowledgement. */
        Object answer(JSONObject body, User user) throws JSONException;
    }

    /** Fields the assignee of an action item may change (what the app's editor enables). */
    private static final Set<String> ASSIGNEE_FIELDS = Set.of("assignee_email", "status_code",
        "estimate_time", "estimate_unit", "comment");

    private final Store s = new Store();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final String base;

    Calls(String base) {
        this.base = base;
        handlers.put("get_account_details", (b, u) -> accountDetails(u));
        handlers.put("register_push_notifications", this::registerPush);
        handlers.put("import_user_meetings", this::importMeetings);
        handlers.put("archive_user_meetings", this::archiveMeetings);
        handlers.put("get_meetings_extras", this::meetingsExtras);
        handlers.put("get_notes", this::getNotes);
        handlers.put("set_note", this::setNote);
        handlers.put("set_meeting_note", this::setNote);
        handlers.put("delete_notes", this::deleteNotes);
        handlers.put("set_action_item", this::setActionItem);
        handlers.put("get_action_items", this::getActionItems);
        handlers.put("get_note_lists", this::getNoteLists);
        handlers.put("get_tree", this::getTree);
        handlers.put("get_feed_events", this::getFeedEvents);
        handlers.put("delete_feed_event", this::deleteFeedEvent);
        handlers.put("set_meeting_moderator", (b, u) -> setModerator(b));
        handlers.put("set_event", this::setEvent);
        handlers.put("set_meeting_uid", (b, u) -> setMeetingUid(b));
        handlers.put("get_meeting_conflicts", (b, u) -> meetingConflicts(b));
        handlers.put("get_participant_conflicts", (b, u) -> participantConflicts(b));
        handlers.put("get_frequent_values", this::frequentTags);
        handlers.put("get_stats_top_meeters_landing_uri", this::statsUri);
        handlers.put("find_similar_meetings", this::similarMeetings);
        handlers.put("search", (b, u) -> search(b, u, false));
        handlers.put("get_dashboard_data_search", (b, u) -> search(b, u, true));
        handlers.put("get_meeting_details", this::meetingDetails);
        handlers.put("get_blocked_times", this::getBlockedTimes);
        handlers.put("set_blocked_times", this::setBlockedTimes);
        handlers.put("set_user_profiles", (b, u) -> setProfiles(b));
        handlers.put("get_user_profiles", this::getProfiles);
        handlers.put("find_available_times", this::availableTimes);
        handlers.put("get_user_meetings", (b, u) -> userMeetings(b, u, b.optLong("from_timestamp")));
        handlers.put("get_upcoming_meetings", (b, u) -> userMeetings(b, u, now()));
        // Known to the client (EServerAPI) but never sent: acknowledged.
        for (String name : new String[] {"sync_external_apis", "set_availability_matrix",
            "set_sub_availability_matrix", "send_booking_confirm_email", "get_participant_availability"}) {
            handlers.put(name, (b, u) -> null);
        }
    }

    String page(String id) {
        synchronized (s) {
            return s.pages.get(id);
        }
    }

    /** Answers one call; the caller writes the reply as one line. */
    JSONObject handle(String method, JSONObject body) {
        synchronized (s) {
            try {
                if (method.equals("login") || method.equals("signup") || method.equals("signin")) {
                    return method.equals("login") ? login(body) : method.equals("signup") ? signup(body) : signin(body);
                }
                Handler h = handlers.get(method);
                if (h == null) {
                    return obj("error", "unknown method");
                }
                User u = s.userByToken(body.optString("token", null));
                if (u == null) {
                    return obj("request", method, "result", "failure", "error_code", 401, "error", "unauthorized");
                }
                Object data = h.answer(body, u);
                return obj("request", method, "result", "success", "request_id", body.opt("request_id"), "data", data);
            } catch (Refused e) {
                return obj("request", method, "result", "error", "error", e.getMessage());
            } catch (Exception e) {
                return obj("request", method, "result", "error", "error", e.toString());
            }
        }
    }

    // ---- login family (protocol §5): a refusal is an "error" result with its reason ------------

    private JSONObject login(JSONObject b) {
        String email = norm(b.optString("email"));
        User u = s.users.get(email);
        if (u == null || u.password == null || !u.password.equals(Store.sha1(email + ":" + b.optString("password")))) {
            return obj("request", "login", "result", "error", "reason", "Invalid email or password");
        }
        return obj("request", "login", "result", "success", "token", s.issueToken(u), "is_email_verified", true,
            "email", u.email);
    }

    private JSONObject signup(JSONObject b) {
        String email = norm(b.optString("email"));
        String password = b.optString("password");
        String reason = !email.contains("@") || password.isEmpty() ? "An email and a password are required"
            : s.users.containsKey(email) ? "This email is already registered" : null;
        if (reason != null) {
            return obj("request", "signup", "result", "error", "reason", reason);
        }
        User u = new User(email);
        u.password = Store.sha1(email + ":" + password);
        s.users.put(email, u);
        return obj("request", "signup", "result", "success", "token", s.issueToken(u), "is_email_verified", true);
    }

    /** Google sign-in: the email claim of the ID token's payload names the account (not verified). */
    private JSONObject signin(JSONObject b) {
        String[] parts = b.optString("auth_token").split("\\.");
        JSONObject claims = new JSONObject();
        try {
            String p = parts[1].replace('+', '-').replace('/', '_').replace("=", "");
            claims = new JSONObject(new String(Base64.getUrlDecoder().decode(p), StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            // not a JWT: no email
        }
        String email = norm(claims.optString("email"));
        if (!email.contains("@") || !b.optString("auth_provider", "google").equals("google")) {
            return obj("request", "signin", "result", "error", "data", obj("reason", "Invalid Google sign-in token"));
        }
        User u = s.users.computeIfAbsent(email, User::new);
        if (!claims.optString("name").isEmpty()) {
            u.name = claims.optString("name");
        }
        return obj("request", "signin", "result", "success",
            "data", obj("token", s.issueToken(u), "is_email_verified", true, "email", email));
    }

    /** One organization per email domain, holding every account of that domain. */
    private Object accountDetails(User u) {
        JSONArray members = new JSONArray();
        for (User m : s.orgMembers(u)) {
            members.put(m.email);
        }
        String domain = Store.domain(u.email);
        return obj("email", u.email, "name", s.nameOf(u.email), "connected_emails", new JSONArray(u.connected),
            "organizations", new JSONArray().put(obj("id", "org-" + domain, "name", domain, "member_emails", members)));
    }

    private Object registerPush(JSONObject b, User u) {
        JSONObject device = b.optJSONObject("device");
        s.pushes.put(u.email + "|" + (device == null ? "" : device.optString("uuid")), obj("email", u.email,
            "install_id", b.optString("install_id"), "device_token", b.opt("device_token"), "device", device, "updated", now()));
        return null;
    }

    // ---- meetings ----------------------------------------------------------------------------

    private Object importMeetings(JSONObject b, User u) throws JSONException {
        JSONArray list = b.optJSONArray("import_meetings");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject ev = list.optJSONObject(i);
            String uid = ev == null ? "" : ev.optString("meeting_uid");
            if (uid.isEmpty()) {
                continue;
            }
            long start = ev.optLong("timestamp_start");
            Meeting m = null;
            for (Meeting c : s.meetings.values()) {
                if (m == null && uid.equals(c.json.optString("meeting_uid"))
                        && (!Store.recurring(ev) || c.json.optLong("timestamp_start") == start)) {
                    m = c;
                }
            }
            m = m != null ? m : s.create(uid, start, null);
            boolean cancelled = s.isCancelled(m);
            s.apply(m, ev);
            if (cancelled) {
                m.json.put("meeting_status", "cancel");
            }
            m.users.add(u.email);
            if (norm(ev.optString("calendar_id")).contains("@")) {
                u.connected.add(norm(ev.optString("calendar_id")));
            }
        }
        return null;
    }

    /** Keys are "uid" or "uid:start"; the meetings are hidden from this user. */
    private Object archiveMeetings(JSONObject b, User u) {
        JSONArray list = b.optJSONArray("archive_meeting_uids");
        for (int i = 0; list != null && i < list.length(); i++) {
            String key = list.optString(i);
            for (Meeting m : s.meetings.values()) {
                String uid = m.json.optString("meeting_uid");
                if (key.equals(uid) || key.equals(uid + ":" + m.json.optLong("timestamp_start"))) {
                    m.hiddenFor.add(u.email);
                }
            }
        }
        return null;
    }

    /** With no meeting named: the user's meetings starting in the range. Else that one meeting. */
    private Object meetingsExtras(JSONObject b, User u) throws JSONException {
        long from = b.optLong("from_timestamp");
        long till = b.optLong("till_timestamp", Long.MAX_VALUE);
        String uid = b.optString("meeting_uid");
        boolean one = !uid.isEmpty() || !b.optString("meeting_hash").isEmpty();
        List<Meeting> list = new ArrayList<>();
        for (Meeting m : one ? s.meetings.values() : s.meetingsOf(u, false)) {
            long st = m.json.optLong("timestamp_start");
            boolean named = m.json.optString("meeting_hash").equals(b.optString("meeting_hash"))
                || m.json.optString("meeting_uid").equals(uid);
            if ((one ? named : !s.isCancelled(m)) && st >= from && st <= till) {
                list.add(m);
            }
        }
        Meeting byHash = s.meetings.get(b.optString("meeting_hash"));
        if (one) {
            list = byHash != null ? List.of(byHash) : list.subList(0, Math.min(1, list.size()));
        }
        JSONArray fields = b.optJSONArray("extra_fields");
        fields = fields != null ? fields : new JSONArray(List.of("meeting_hash", "notes_total", "has_note_agenda", "has_note_summary"));
        JSONArray out = new JSONArray();
        for (Meeting m : list) {
            JSONObject full = s.meetingOut(m, u);
            JSONObject o = obj("meeting_uid", full.opt("meeting_uid"), "timestamp_start", full.opt("timestamp_start"),
                "timestamp_end", full.opt("timestamp_end"), "meeting_hash", full.opt("meeting_hash"));
            for (int i = 0; i < fields.length(); i++) {
                String f = fields.optString(i);
                o.put(f, f.equals("participants") ? Store.participantList(m.json) : full.opt(f));
            }
            out.put(o);
        }
        return out;
    }

    /** schedule / reschedule / update / cancel / reject / accept / maybe / decline (protocol §6.20). */
    private Object setEvent(JSONObject b, User u) throws JSONException {
        String type = b.optString("event_type", "update");
        String uid = b.optString("meeting_uid");
        long start = b.optLong("timestamp_start");
        Meeting m = s.meetings.get(b.optString("meeting_hash"));
        if (m == null && !uid.isEmpty()) {
            m = s.findByUid(uid, start);
            m = m != null && Store.recurring(m.json) && m.json.optLong("timestamp_start") != start ? null : m;
        }
        boolean created = m == null;
        if (created) {
            m = s.create(uid.isEmpty() ? "m-" + s.randomId(8) : uid, start, null);
            m.json.put("organizer", obj("email", u.email, "name", s.nameOf(u.email), "type", "required", "status", "accept"));
        }
        if (created || Set.of("schedule", "reschedule", "update").contains(type)) {
            s.apply(m, b);
        }
        m.users.add(u.email);
        Map<String, JSONObject> people = Store.participants(m.json);
        String me = norm(b.optString("calendar_email"));
        for (String e : people.keySet()) {
            me = people.containsKey(me) || !u.connected.contains(e) ? me : e;
        }
        String organizer = Store.organizer(m.json);
        Set<String> attendees = new LinkedHashSet<>(people.keySet());
        attendees.remove(organizer);
        String who = s.nameOf(u.email) + " ";
        String title = m.json.optString("meeting_name");
        if (type.equals("schedule") && created) {
            s.emit(u, attendees, who + "invited you to " + title, m, "");
        } else if (type.equals("reschedule")) {
            s.emit(u, attendees, who + "changed " + title, m, "");
        } else if (type.equals("cancel")) {
            m.json.put("meeting_status", "cancel");
            s.emit(u, people.keySet(), who + "cancelled " + title, m, "");
        } else if (Set.of("accept", "maybe", "decline", "reject").contains(type)) {
            if (people.containsKey(me)) {
                people.get(me).put("status", type);
            }
            if (type.equals("reject")) {
                m.hiddenFor.add(u.email);
            }
            String verb = type.equals("maybe") ? "may attend" : type + (type.endsWith("e") ? "d" : "ed");
            s.emit(u, List.of(organizer), who + verb + " " + title, m, "");
        }
        return s.meetingOut(m, u);
    }

    private Object setModerator(JSONObject b) throws JSONException {
        long start = b.optLong("timestamp_start");   // the client always sends 0: every occurrence
        for (Meeting m : s.meetings.values()) {
            if (m.json.optString("meeting_uid").equals(b.optString("meeting_uid"))
                    && (start == 0 || m.json.optLong("timestamp_start") == start)) {
                m.json.put("moderator_email", b.optString("moderator_email"));
            }
        }
        return null;
    }

    /** A meeting the app scheduled (old uid) merges into the copy its calendar import brought (new uid). */
    private Object setMeetingUid(JSONObject b) throws JSONException {
        String newUid = b.optString("meeting_uid_new");
        Meeting src = s.findByUid(b.optString("meeting_uid"), b.optLong("timestamp_start"));
        if (src == null || newUid.isEmpty()) {
            return null;
        }
        Meeting dst = null;
        for (Meeting m : s.meetings.values()) {
            if (m != src && newUid.equals(m.json.optString("meeting_uid"))
                    && m.json.optLong("timestamp_start") == src.json.optLong("timestamp_start")) {
                dst = m;
            }
        }
        if (dst == null) {
            src.json.put("meeting_uid", newUid);
            return null;
        }
        String from = src.json.optString("meeting_hash");
        String to = dst.json.optString("meeting_hash");
        for (Note n : s.notes.values()) {
            if (from.equals(n.json.optString("meeting_hash"))) {
                n.json.put("meeting_hash", to).put("meeting_uid", newUid);
            }
        }
        for (JSONObject it : s.items.values()) {
            if (from.equals(it.optString("meeting_hash"))) {
                it.put("meeting_hash", to);
            }
        }
        JSONArray tags = dst.json.optJSONArray("tags") != null ? dst.json.optJSONArray("tags") : new JSONArray();
        JSONArray old = src.json.optJSONArray("tags");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (!tags.toString().contains(JSONObject.quote(old.optJSONObject(i).optString("title")))) {
                tags.put(old.optJSONObject(i));
            }
        }
        dst.json.put("tags", tags);
        if (dst.json.optString("moderator_email").isEmpty()) {
            dst.json.put("moderator_email", src.json.optString("moderator_email"));
        }
        Map<String, JSONObject> target = Store.participants(dst.json);
        for (Map.Entry<String, JSONObject> e : Store.participants(src.json).entrySet()) {
            if (target.containsKey(e.getKey()) && !e.getValue().optString("status", "pending").equals("pending")) {
                target.get(e.getKey()).put("status", e.getValue().optString("status"));
            }
        }
        dst.users.addAll(src.users);
        s.meetings.remove(from);
        return null;
    }

    // ---- availability (protocol §4.9, §6.22-6.23) ----------------------------------------------

    /** 2 a busy meeting, else 1 a flexible/free one, else 3 blocked time, else 0. */
    private int code(String email, long from, long to, String excludeHash, String excludeUid) {
        int code = s.isBlocked(email, from, to) ? 3 : 0;
        for (Meeting m : s.meetings.values()) {
            JSONObject j = m.json;
            JSONObject p = Store.participants(j).get(email);
            String status = p == null ? "" : p.optString("status");
            if (j.optString("meeting_hash").equals(excludeHash) || j.optString("meeting_uid").equals(excludeUid)
                    || s.isCancelled(m) || j.optLong("timestamp_start") >= to || j.optLong("timestamp_end") <= from
                    || !s.involves(m, email) || status.equals("decline") || status.equals("reject")) {
                continue;
            }
            boolean busy = Set.of("", "busy").contains(j.optString("availability"));
            code = busy ? 2 : code == 2 ? 2 : 1;
        }
        return code;
    }

    private Object meetingConflicts(JSONObject b) throws JSONException {
        Meeting m = s.findByUid(b.optString("meeting_uid"), b.optLong("timestamp_start"));
        JSONObject data = new JSONObject();
        long from = b.optLong("timestamp_start");
        long to = b.optLong("timestamp_end");
        if (m != null && to <= from) {
            from = m.json.optLong("timestamp_start");
            to = m.json.optLong("timestamp_end");
        }
        for (String e : m == null ? Set.<String>of() : Store.participants(m.json).keySet()) {
            data.put(e, code(e, from, to, m.json.optString("meeting_hash"), null));
        }
        return data;
    }

    /** Per day from timestamp_start, per participant: 96 fifteen-minute codes as "code:count" runs. */
    private Object participantConflicts(JSONObject b) throws JSONException {
        long from = b.optLong("timestamp_start");
        long to = b.optLong("timestamp_end", from + 86400);
        JSONArray days = new JSONArray();
        for (long day = from; day < to && days.length() < 62; day += 86400) {
            JSONObject mats = new JSONObject();
            for (String e : emails(b.optJSONArray("participants"))) {
                StringBuilder runs = new StringBuilder();
                int prev = -1;
                int count = 0;
                for (int k = 0; k <= 96; k++) {
                    int c = k == 96 ? -2 : code(norm(e), day + 900L * k, day + 900L * (k + 1), null, b.optString("exclude_meeting_uid"));
                    if (c != prev && count > 0) {
                        runs.append(runs.length() == 0 ? "" : ",").append(prev).append(':').append(count);
                        count = 0;
                    }
                    prev = c;
                    count++;
                }
                mats.put(e, runs.toString());
            }
            days.put(obj("day_start", day, "availability_matrixes", mats));
        }
        return obj("daily_data", days);
    }

    /** Slots in the next 7 days, from timestamp_start, where the user and every participant are free. */
    private Object availableTimes(JSONObject b, User u) {
        List<String> who = emails(b.optJSONArray("participant_emails"));
        who.add(u.email);
        long secs = 60 * Math.max(15, b.optLong("duration_minutes", 60));
        int last = b.optInt("slot_end") > b.optInt("slot_start") ? b.optInt("slot_end") : 96;
        JSONArray out = new JSONArray();
        for (int d = 0; d < 7; d++) {
            for (int k = b.optInt("slot_start"); k * 900L + secs <= last * 900L && out.length() < 20; k++) {
                long t = b.optLong("timestamp_start", now()) + d * 86400L + k * 900L;
                boolean free = true;
                for (String e : who) {
                    free &= code(norm(e), t, t + secs, null, null) == 0;
                }
                if (free) {
                    out.put(obj("timestamp_start", t, "timestamp_end", t + secs));
                }
            }
        }
        return obj("available_times", out);
    }

    private static List<String> emails(JSONArray list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            String e = list.optJSONObject(i) != null ? list.optJSONObject(i).optString("email") : list.optString(i);
            if (!e.isEmpty()) {
                out.add(e);
            }
        }
        return out;
    }

    // ---- notes and action items --------------------------------------------------------------

    private Object getNotes(JSONObject b, User u) {
        Meeting m = s.find(b, "timestamp_start");
        JSONArray notes = new JSONArray();
        for (Note n : m == null ? List.<Note>of() : s.notesOf(m, u)) {
            notes.put(s.noteOut(n, u));
        }
        return m == null ? new JSONArray() : new JSONArray().put(obj("meeting", s.meetingOut(m, u), "notes", notes));
    }

    private Object setNote(JSONObject b, User u) throws JSONException {
        Meeting m = s.find(b, "timestamp_start");
        if (m == null) {   // a meeting this server has not seen yet
            String uid = b.optString("meeting_uid");
            m = s.create(uid.isEmpty() ? "m-" + s.randomId(8) : uid, b.optLong("timestamp_start"), b.optString("meeting_hash"));
            m.users.add(u.email);
        }
        String id = b.optString("note_id");
        Note n = s.notes.get(id);
        if (n != null && !s.owns(n, u)) {
            throw new Refused("only the owner can change this note");
        }
        boolean created = n == null;
        if (created) {
            n = new Note(obj("note_id", id.isEmpty() ? "note-" + s.next() : id, "note_type", "", "note_value", "",
                "note_title", "", "note_tag", "", "privacy", "public", "owner_email", u.email), u.email);
            s.notes.put(n.json.optString("note_id"), n);
        }
        JSONObject j = n.json;
        String before = j.optString("note_title") + "\n" + j.optString("note_value");
        for (String f : new String[] {"note_type", "note_value", "note_title", "note_tag", "privacy", "owner_email", "deleted"}) {
            if (b.has(f)) {
                j.put(f, b.opt(f));
            }
        }
        j.put("note_tag", j.optString("note_tag").toLowerCase()).put("owner_email", j.optString("owner_email").isEmpty() ? u.email : j.optString("owner_email"))
            .put("meeting_hash", m.json.optString("meeting_hash")).put("meeting_uid", m.json.optString("meeting_uid"))
            .put("timestamp_start", m.json.optLong("timestamp_start")).put("updated", now());
        JSONObject objects = b.optJSONObject("attachment_objects");
        JSONArray uploads = objects == null ? null : objects.optJSONArray("cloudinary");
        if (uploads != null) {
            JSONArray att = j.optJSONArray("attachments") != null ? j.optJSONArray("attachments") : new JSONArray();
            for (int i = 0; i < uploads.length(); i++) {
                att.put(attachment(uploads.optJSONObject(i)));
            }
            j.put("attachments", att);
        } else if (b.optJSONArray("attachments") != null) {
            j.put("attachments", b.optJSONArray("attachments"));
        }
        JSONArray list = b.optJSONArray("action_items");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject in = list.optJSONObject(i);
            String iid = in == null ? "" : in.optString("item_id");
            if (in == null || in.optBoolean("deleted")) {
                s.items.remove(iid);
                continue;
            }
            JSONObject it = s.items.containsKey(iid) ? s.items.get(iid) : newItem(iid, n);
            String assignee = it.optString("assignee_email");
            copy(in, it, null);
            notifyAssignee(u, it, assignee, m);
        }
        String text = j.optString("note_title").isEmpty() ? j.optString("note_value") : j.optString("note_title");
        if (!j.optBoolean("deleted") && !j.optString("privacy").equals("private")
                && (created || !before.equals(j.optString("note_title") + "\n" + j.optString("note_value")))) {
            Set<String> to = new LinkedHashSet<>(Store.participants(m.json).keySet());
            to.addAll(m.users);
            s.emit(u, to, s.nameOf(u.email) + (created ? " added a note" : " updated a note"), m,
                text.substring(0, Math.min(200, text.length())));
        }
        return s.noteOut(n, u);
    }

    /** A Cloudinary upload result (protocol §8) as the attachment WmNote draws. */
    private static JSONObject attachment(JSONObject c) {
        String url = c.optString("secure_url", c.optString("url"));
        String format = c.optString("format");
        String name = c.optString("original_filename", c.optString("public_id"));
        boolean image = format.matches("(?i)jpe?g|png|gif|webp|bmp");
        return obj("source", "cloudinary", "url", url, "format", format, "width", c.optInt("width"),
            "height", c.optInt("height"), "public_id", c.optString("public_id"), "bytes", c.optLong("bytes"),
            "preview_url", image ? url : url.replaceAll("\\.\\w+$", "") + ".png",
            "filename", format.isEmpty() ? name : name + "." + format);
    }

    private JSONObject newItem(String id, Note n) {
        int k = s.next();
        JSONObject it = obj("item_id", id.isEmpty() ? "ai-" + k : id, "universal_id", "AI-" + k,
            "owner_email", n.json.optString("owner_email"), "note_id", n.json.optString("note_id"),
            "meeting_hash", n.json.optString("meeting_hash"), "item_type", "task", "status_code", 0, "priority", 0,
            "timestamp_due", 0, "estimate_time", 0, "estimate_unit", "", "assignee_email", "", "description", "",
            "comment", "", "parent_id", "", "decision_id", "", "mobile_temp_id", "", "reminder", new JSONObject());
        s.items.put(it.optString("item_id"), it);
        return it;
    }

    private static void copy(JSONObject in, JSONObject it, Set<String> only) throws JSONException {
        for (String f : Store.ITEM_FIELDS) {
            if (in.has(f) && (only == null || only.contains(f))) {
                it.put(f, in.opt(f));
            }
        }
    }

    private void notifyAssignee(User u, JSONObject it, String before, Meeting m) {
        String now = norm(it.optString("assignee_email"));
        if (!now.isEmpty() && !now.equals(norm(before))) {
            s.emit(u, List.of(now), s.nameOf(u.email) + " assigned you an action item", m, it.optString("description"));
        }
    }

    private Object deleteNotes(JSONObject b, User u) throws JSONException {
        JSONArray ids = b.optJSONArray("note_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            if (s.notes.containsKey(id) && s.owns(s.notes.get(id), u)) {
                s.notes.get(id).json.put("deleted", true);
                s.items.values().removeIf(it -> it.optString("note_id").equals(id));
            }
        }
        return null;
    }

    /** The owner may change anything; the assignee only ASSIGNEE_FIELDS. deleted:true removes it. */
    private Object setActionItem(JSONObject b, User u) throws JSONException {
        JSONObject it = s.items.get(b.optString("item_id"));
        if (it == null) {
            throw new Refused("unknown action item");
        }
        Note n = s.notes.get(it.optString("note_id"));
        boolean owner = u.connected.contains(norm(it.optString("owner_email"))) || (n != null && s.owns(n, u));
        if (!owner && (!u.connected.contains(norm(it.optString("assignee_email"))) || b.optBoolean("deleted"))) {
            throw new Refused("not allowed for this action item");
        }
        if (b.optBoolean("deleted")) {
            s.items.remove(it.optString("item_id"));
            return s.itemOut(it, u).put("deleted", true);
        }
        String before = it.optString("assignee_email");
        copy(b, it, owner ? null : ASSIGNEE_FIELDS);
        notifyAssignee(u, it, before, s.meetings.get(it.optString("meeting_hash")));
        return s.itemOut(it, u);
    }

    /** Items grouped meeting → note; team-wide: every item on the organization's meetings. */
    private Object getActionItems(JSONObject b, User u) throws JSONException {
        boolean team = b.optBoolean("is_team_wide");
        String codes = ints(b.optJSONArray("status_codes"));
        String excluded = ints(b.optJSONArray("status_codes_excluded"));
        String noteId = b.optString("note_id");
        String assigneeOnly = norm(b.optString("assignee_email"));
        String personOnly = norm(b.optString("owner_or_assignee"));
        Set<String> owners = new LinkedHashSet<>();
        Set<String> assignees = new LinkedHashSet<>();
        JSONArray meetings = new JSONArray();
        for (Meeting m : team ? s.meetingsOf(u, true) : s.sorted(s.meetings.values())) {
            JSONArray notes = new JSONArray();
            for (Note n : s.notesOf(m, u)) {
                JSONArray list = new JSONArray();
                for (JSONObject it : s.itemsOf(n.json.optString("note_id"))) {
                    String owner = norm(it.optString("owner_email"));
                    String assignee = norm(it.optString("assignee_email"));
                    String code = "," + it.optInt("status_code") + ",";
                    if ((team || u.connected.contains(owner) || u.connected.contains(assignee))
                            && (codes.equals(",") || codes.contains(code)) && !excluded.contains(code)
                            && (noteId.isEmpty() || noteId.equals(n.json.optString("note_id")))
                            && (assigneeOnly.isEmpty() || assigneeOnly.equals(assignee))
                            && (personOnly.isEmpty() || personOnly.equals(owner) || personOnly.equals(assignee))) {
                        list.put(s.itemOut(it, u));
                        owners.add(owner);
                        assignees.add(assignee);
                    }
                }
                if (list.length() > 0) {
                    notes.put(s.noteOut(n, u).put("action_items", list));
                }
            }
            if (notes.length() > 0) {
                meetings.put(s.meetingOut(m, u).put("notes", notes));
            }
        }
        assignees.remove("");
        Set<String> everyone = new LinkedHashSet<>(owners);
        everyone.addAll(assignees);
        everyone.add(u.email);
        JSONArray profiles = new JSONArray();
        for (String e : everyone) {
            profiles.put(s.profile(e));
        }
        return obj("user_profiles", profiles, "owner_emails", new JSONArray(owners),
            "assignee_emails", new JSONArray(assignees), "meetings", meetings);
    }

    /** ",10,50," for [10,50]. */
    private static String ints(JSONArray a) {
        StringBuilder sb = new StringBuilder(",");
        for (int i = 0; a != null && i < a.length(); i++) {
            sb.append(a.optInt(i)).append(',');
        }
        return sb.toString();
    }

    /** One list per meeting (its summary notes); each line of a summary note is a decision. */
    private Object getNoteLists(JSONObject b, User u) throws JSONException {
        String hash = b.optString("meeting_hash");
        JSONArray ids = b.optJSONArray("note_list_ids");
        JSONArray out = new JSONArray();
        for (Meeting m : s.meetingsOf(u, b.optBoolean("is_team_wide"))) {
            String listId = "list-" + m.json.optString("meeting_hash");
            if (!hash.isEmpty() && !listId.equals("list-" + hash)
                    || ids != null && ids.length() > 0 && !ids.toString().contains(JSONObject.quote(listId))) {
                continue;
            }
            JSONArray notes = new JSONArray();
            String text = m.json.optString("meeting_name");
            for (Note n : s.notesOf(m, u)) {
                if (n.json.optString("note_tag").equals("summary")) {
                    text += n.json.optString("note_value");
                    notes.put(obj("note_id", n.json.opt("note_id"), "note_title", n.json.opt("note_title"),
                        "list_id", listId, "owner_email", n.json.opt("owner_email"), "updated", n.json.opt("updated"),
                        "owner_name", s.nameOf(n.json.optString("owner_email")),
                        "decisions", new JSONArray(s.decisionsOf(n).values())));
                }
            }
            String organizer = Store.organizer(m.json);
            if (notes.length() > 0) {
                out.put(s.meetingOut(m, u).put("note_lists", new JSONArray().put(obj("list_id", listId,
                    "list_title", m.json.optString("meeting_name"), "owner_email", organizer, "owner_name", s.nameOf(organizer),
                    "list_language", text.matches("(?s).*[\\u0590-\\u05FF].*") ? "Heb" : "Eng", "notes", notes))));
            }
        }
        return out;
    }

    /** The connected part of the parent_id / decision_id graph around the start node. */
    private Object getTree(JSONObject b, User u) throws JSONException {
        Map<String, JSONObject> decisions = new LinkedHashMap<>();
        for (Note n : s.notes.values()) {
            decisions.putAll(s.decisionsOf(n));
        }
        List<String> queue = new ArrayList<>();
        if (s.items.containsKey(b.optString("action_item_id"))) {
            queue.add("i:" + b.optString("action_item_id"));
        } else if (decisions.containsKey(b.optString("decision_id"))) {
            queue.add("d:" + b.optString("decision_id"));
        }
        Set<String> seen = new LinkedHashSet<>(queue);
        while (!queue.isEmpty()) {
            String node = queue.remove(0);
            String id = node.substring(2);
            boolean item = node.startsWith("i:");
            List<String> next = new ArrayList<>();
            if (item) {
                next.add("i:" + s.items.get(id).optString("parent_id"));
                next.add("d:" + s.items.get(id).optString("decision_id"));
            }
            for (JSONObject other : s.items.values()) {
                if (id.equals(other.optString(item ? "parent_id" : "decision_id"))) {
                    next.add("i:" + other.optString("item_id"));
                }
            }
            for (String nx : next) {
                if ((nx.startsWith("i:") ? s.items : decisions).containsKey(nx.substring(2)) && seen.add(nx)) {
                    queue.add(nx);
                }
            }
        }
        JSONArray items = new JSONArray();
        JSONArray decs = new JSONArray();
        for (String node : seen) {
            JSONObject it = s.items.get(node.substring(2));
            if (node.startsWith("d:")) {
                decs.put(decisions.get(node.substring(2)));
            } else {
                Meeting m = s.meetings.get(it.optString("meeting_hash"));
                Note n = s.notes.get(it.optString("note_id"));
                items.put(s.itemOut(it, u).put("meeting", m == null ? new JSONObject() : s.meetingOut(m, u))
                    .put("note", obj("note_id", it.opt("note_id"), "note_title", n == null ? "" : n.json.opt("note_title"))));
            }
        }
        return obj("action_items", items, "decisions", decs);
    }

    // ---- feed, tags, search, profiles, blocked times -------------------------------------------

    private Object getFeedEvents(JSONObject b, User u) {
        JSONArray out = new JSONArray();
        for (FeedEvent f : s.feed) {
            if (!f.deleted && u.connected.contains(f.recipient)
                    && f.event.optJSONObject("extra").optLong("event_time") >= b.optLong("timestamp_from")) {
                out.put(f.event);
            }
        }
        return out;
    }

    private Object deleteFeedEvent(JSONObject b, User u) {
        for (FeedEvent f : s.feed) {
            f.deleted |= u.connected.contains(f.recipient) && f.event.optString("event_id").equals(b.optString("event_id"));
        }
        return null;
    }

    /** value_type "tags": the tags on the user's meetings, most used first, with a count. */
    private Object frequentTags(JSONObject b, User u) throws JSONException {
        Map<String, JSONObject> tags = new LinkedHashMap<>();
        Map<String, Integer> counts = new HashMap<>();
        for (Meeting m : s.meetingsOf(u, false)) {
            JSONArray list = m.json.optJSONArray("tags");
            for (int i = 0; list != null && !s.isCancelled(m) && i < list.length(); i++) {
                String key = list.optJSONObject(i).optString("title").toLowerCase();
                tags.putIfAbsent(key, Store.copy(list.optJSONObject(i)));
                counts.merge(key, 1, Integer::sum);
            }
        }
        List<String> keys = new ArrayList<>(tags.keySet());
        keys.sort((x, y) -> counts.get(y) - counts.get(x));
        JSONArray out = new JSONArray();
        for (String k : keys.subList(0, b.optInt("limit") > 0 ? Math.min(b.optInt("limit"), keys.size()) : keys.size())) {
            JSONObject t = tags.get(k);
            out.put(t.put("count", counts.get(k)).put("is_editable", t.optBoolean("is_editable", true)));
        }
        return b.optString("value_type", "tags").equals("tags") ? out : new JSONArray();
    }

    /** A page on this server listing who the user meets most (optionally only stats_for_emails). */
    private Object statsUri(JSONObject b, User u) {
        List<String> only = emails(b.optJSONArray("stats_for_emails"));
        only.replaceAll(Store::norm);
        Map<String, Integer> counts = new HashMap<>();
        for (Meeting m : s.meetingsOf(u, false)) {
            for (String e : Store.participants(m.json).keySet()) {
                if (!s.isCancelled(m) && (only.isEmpty() || only.contains(e))) {
                    counts.merge(e, 1, Integer::sum);
                }
            }
        }
        List<String> keys = new ArrayList<>(counts.keySet());
        keys.sort((x, y) -> counts.get(y) - counts.get(x));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Top meeters"
            + "</title></head><body><h1>Top meeters</h1><table><tr><th>Person</th><th>Meetings</th></tr>");
        for (String k : keys) {
            html.append("<tr><td>").append((s.nameOf(k) + " <" + k + ">").replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;")).append("</td><td>").append(counts.get(k)).append("</td></tr>");
        }
        String id = s.randomId(8);
        s.pages.put(id, html.append("</table></body></html>").toString());
        return base + "/stats/" + id;
    }

    /** The user's meetings with the same name or the same set of participants. */
    private Object similarMeetings(JSONObject b, User u) {
        Meeting m = s.findByUid(b.optString("meeting_uid"), b.optLong("timestamp_start"));
        JSONArray out = new JSONArray();
        for (Meeting o : m == null ? List.<Meeting>of() : s.meetingsOf(u, false)) {
            String name = m.json.optString("meeting_name").trim();
            if (o != m && (!name.isEmpty() && name.equalsIgnoreCase(o.json.optString("meeting_name").trim())
                    || !Store.participants(m.json).isEmpty()
                    && Store.participants(m.json).keySet().equals(Store.participants(o.json).keySet()))) {
                out.put(s.meetingOut(o, u));
            }
        }
        return out;
    }

    /** Substring search over names, descriptions, locations, participants and readable notes. */
    private Object search(JSONObject b, User u, boolean organization) {
        String kw = b.optString("search_keyword").trim().toLowerCase();
        long from = b.optLong("timestamp_from");
        long till = b.optLong("timestamp_till") > 0 ? b.optLong("timestamp_till") : Long.MAX_VALUE;
        List<JSONObject> found = new ArrayList<>();
        for (Meeting m : s.meetingsOf(u, organization)) {
            long st = m.json.optLong("timestamp_start");
            StringBuilder text = new StringBuilder(m.json.optString("meeting_name") + "\n"
                + m.json.optString("meeting_description") + "\n" + m.json.optString("meeting_location"));
            for (Map.Entry<String, JSONObject> p : Store.participants(m.json).entrySet()) {
                text.append('\n').append(p.getKey()).append(' ').append(p.getValue().optString("name"));
            }
            for (Note n : s.notesOf(m, u)) {
                text.append('\n').append(n.json.optString("note_title")).append('\n').append(n.json.optString("note_value"));
            }
            if ((!s.isCancelled(m) || b.optBoolean("search_zombies")) && st >= from && st <= till
                    && text.toString().toLowerCase().contains(kw)) {
                found.add(s.meetingOut(m, u));
            }
        }
        int skip = Math.min(Math.max(0, b.optInt("skip")), found.size());
        int end = b.optInt("limit") > 0 ? Math.min(found.size(), skip + b.optInt("limit")) : found.size();
        return obj("meetings", new JSONArray(found.subList(skip, end)), "total", found.size());
    }

    /** invite_hash is the meeting_hash. */
    private Object meetingDetails(JSONObject b, User u) throws JSONException {
        Meeting m = s.meetings.get(b.optString("invite_hash"));
        if (m == null) {
            throw new Refused("unknown invite");
        }
        JSONArray notes = new JSONArray();
        for (Note n : s.notesOf(m, u)) {
            notes.put(s.noteOut(n, u));
        }
        return s.meetingOut(m, u).put("notes", b.optBoolean("include_meeting_notes", true) ? notes : null);
    }

    private Object userMeetings(JSONObject b, User u, long from) {
        long till = b.optLong("till_timestamp") > 0 ? b.optLong("till_timestamp") : Long.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (Meeting m : s.meetingsOf(u, false)) {
            long st = m.json.optLong("timestamp_start");
            if (!s.isCancelled(m) && st >= from && st <= till) {
                out.put(s.meetingOut(m, u));
            }
        }
        return out;
    }

    private Object getBlockedTimes(JSONObject b, User u) {
        for (String e : u.connected) {
            if (s.blocked.containsKey(e)) {
                return s.blocked.get(e);
            }
        }
        return obj("emails", new JSONArray().put(u.email), "blocked_times_local_matrix", "",
            "timezone_offset", b.optLong("timezone_offset"));
    }

    /** Stored per email (the user's own addresses only), as sent. */
    private Object setBlockedTimes(JSONObject b, User u) {
        List<String> list = emails(b.optJSONArray("emails"));
        list = list.isEmpty() ? List.of(u.email) : list;
        JSONObject stored = obj("emails", new JSONArray(list), "timezone_offset", b.optLong("timezone_offset"),
            "blocked_times_local_matrix", b.optString("blocked_times_local_matrix"), "updated", now());
        for (String e : list) {
            if (u.connected.contains(norm(e))) {
                s.blocked.put(norm(e), stored);
            }
        }
        return null;
    }

    private Object setProfiles(JSONObject b) throws JSONException {
        JSONArray list = b.optJSONArray("user_profiles");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            String e = p == null ? "" : norm(p.optString("email"));
            JSONObject cur = s.profiles.computeIfAbsent(e, k -> obj("email", k));
            for (String f : new String[] {"name", "image_url", "image_base64"}) {
                if (p != null && p.has(f)) {
                    cur.put(f, p.opt(f));
                }
            }
        }
        s.profiles.remove("");
        return null;
    }

    /** profile_emails absent (the client omits an empty list): every stored profile and the user's. */
    private Object getProfiles(JSONObject b, User u) {
        Set<String> list = new LinkedHashSet<>(emails(b.optJSONArray("profile_emails")));
        if (!b.has("profile_emails")) {
            list.addAll(s.profiles.keySet());
            list.add(u.email);
        }
        JSONArray out = new JSONArray();
        for (String e : list) {
            out.put(s.profile(e));
        }
        return obj("user_profiles", out);
    }
}
