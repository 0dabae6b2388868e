// Stand-in for the app's backend, for runs and tests on this machine (see SchedulerServer).
// This file holds what the stand-in keeps in memory (users, tokens, meetings, notes, action items,
// feed events, profiles, blocked times, push registrations) and builds the objects the client
// reads back: meeting, note, action item and decision objects as the app sends them.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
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

final class Store {

    static final class User {
        final String email;
        String password;   // sha1(email:password); null for users who only signed in with Google
        String name;
        final Set<String> connected = new LinkedHashSet<>();   // account email + calendar accounts

        User(String email) {
            this.email = email;
            connected.add(email);
        }
    }

    static final class Meeting {
        final JSONObject json = new JSONObject();         // stored meeting fields (protocol §4.3)
        final Set<String> users = new HashSet<>();       // accounts linked by import or scheduling
        final Set<String> hiddenFor = new HashSet<>();   // archived or rejected by these accounts
    }

    static final class Note {
        final JSONObject json;
        final String creator;   // the account that created it

        Note(JSONObject json, String creator) {
            this.json = json;
            this.creator = creator;
        }
    }

    static final class FeedEvent {
        final String recipient;
        final JSONObject event;
        boolean deleted;

        FeedEvent(String recipient, JSONObject event) {
            this.recipient = recipient;
            this.event = event;
        }
    }

    /** Meeting fields stored and returned; everything else in a set_event body is client-local. */
    static final String[] MEETING_FIELDS = {"meeting_uid", "meeting_name", "meeting_description",
        "meeting_location", "timestamp_start", "timestamp_end", "duration_minutes", "all_day", "recurrence",
        "color", "availability", "calendar_id", "calendar_name", "organizer", "attendees", "moderator_email",
        "meeting_status", "timezone_offset"};

    /** Action-item fields a client may set. */
    static final String[] ITEM_FIELDS = {"item_type", "status_code", "priority", "timestamp_due",
        "estimate_time", "estimate_unit", "assignee_email", "description", "comment", "parent_id",
        "decision_id", "reminder", "mobile_temp_id"};

    final Map<String, User> users = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, Meeting> meetings = new LinkedHashMap<>();   // by meeting_hash
    final Map<String, Note> notes = new LinkedHashMap<>();         // by note_id, oldest first
    final Map<String, JSONObject> items = new LinkedHashMap<>();   // by item_id
    final List<FeedEvent> feed = new ArrayList<>();
    final Map<String, JSONObject> profiles = new HashMap<>();      // by email
    final Map<String, JSONObject> blocked = new HashMap<>();       // by email
    final Map<String, JSONObject> pushes = new HashMap<>();        // by account|device uuid
    final Map<String, String> pages = new HashMap<>();             // stats pages by id
    private final SecureRandom random = new SecureRandom();
    private int counter;

    /** {k1: v1, k2: v2, …}; a null value leaves its key out, as in org.json. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    int next() {
        return ++counter;
    }

    String randomId(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower case; relay addresses x_at_domain…_organizer@calendar-relay.example become x@domain. */
    static String norm(String email) {
        String e = email == null ? "" : email.trim().toLowerCase();
        String trail = "_organizer@calendar-relay.example";
        int at = e.indexOf("_at_");
        return e.endsWith(trail) && at > 0 && at + 4 <= e.length() - trail.length()
            ? e.substring(0, at) + "@" + e.substring(at + 4, e.length() - trail.length()) : e;
    }

    static String domain(String email) {
        return email.substring(email.indexOf('@') + 1);
    }

    // ---- users -------------------------------------------------------------------------------

    User userByToken(String token) {
        String email = token == null ? null : tokens.get(token);
        return email == null ? null : users.get(email);
    }

    String issueToken(User u) {
        String token = randomId(20);
        tokens.put(token, u.email);
        return token;
    }

    /** The user's organization: every account with the same email domain. */
    List<User> orgMembers(User u) {
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (domain(o.email).equals(domain(u.email))) {
                list.add(o);
            }
        }
        return list;
    }

    /** Profile name, else account name, else a name seen on a meeting, else the local part. */
    String nameOf(String email) {
        String e = norm(email);
        List<String> names = new ArrayList<>();
        names.add(profiles.containsKey(e) ? profiles.get(e).optString("name") : "");
        for (User u : users.values()) {
            names.add(u.connected.contains(e) && u.name != null ? u.name : "");
        }
        for (Meeting m : meetings.values()) {
            JSONObject a = participants(m.json).get(e);
            names.add(a == null || a.optString("name").contains("@") ? "" : a.optString("name"));
        }
        for (String n : names) {
            if (!n.isEmpty()) {
                return n;
            }
        }
        return e.contains("@") ? e.substring(0, e.indexOf('@')) : e;
    }

    JSONObject profile(String email) {
        String e = norm(email);
        JSONObject out = profiles.containsKey(e) ? copy(profiles.get(e)) : obj("image_url", "");
        try {
            return out.put("email", e).put("name", nameOf(e));
        } catch (JSONException x) {
            throw new IllegalArgumentException(x);
        }
    }

    // ---- meetings ----------------------------------------------------------------------------

    /** Organizer first, then attendees, keyed by normalized email. */
    static Map<String, JSONObject> participants(JSONObject m) {
        Map<String, JSONObject> map = new LinkedHashMap<>();
        JSONArray att = m.optJSONArray("attendees");
        for (int i = -1; i < (att == null ? 0 : att.length()); i++) {
            JSONObject a = i < 0 ? m.optJSONObject("organizer") : att.optJSONObject(i);
            if (a != null && !a.optString("email").isEmpty()) {
                map.putIfAbsent(norm(a.optString("email")), a);
            }
        }
        return map;
    }

    static String organizer(JSONObject m) {
        JSONObject o = m.optJSONObject("organizer");
        return o == null ? "" : norm(o.optString("email"));
    }

    boolean isCancelled(Meeting m) {
        return "cancel".equals(m.json.optString("meeting_status"));
    }

    boolean visible(Meeting m, User u) {
        if (m.hiddenFor.contains(u.email)) {
            return false;
        }
        for (String e : participants(m.json).keySet()) {
            if (u.connected.contains(e)) {
                return true;
            }
        }
        return m.users.contains(u.email);
    }

    /** Is this address a participant of the meeting, or an address of an account linked to it? */
    boolean involves(Meeting m, String email) {
        for (String acc : m.users) {
            if (users.get(acc).connected.contains(email)) {
                return true;
            }
        }
        return participants(m.json).containsKey(email);
    }

    List<Meeting> sorted(Collection<Meeting> list) {
        List<Meeting> out = new ArrayList<>(list);
        out.sort((a, b) -> Long.compare(a.json.optLong("timestamp_start"), b.json.optLong("timestamp_start")));
        return out;
    }

    /** Meetings the user (or, team-wide, any account of the user's organization) can see, by start. */
    List<Meeting> meetingsOf(User u, boolean teamWide) {
        List<Meeting> list = new ArrayList<>();
        for (Meeting m : meetings.values()) {
            for (User w : teamWide ? orgMembers(u) : List.of(u)) {
                if (visible(m, w) && !list.contains(m)) {
                    list.add(m);
                }
            }
        }
        return sorted(list);
    }

    static boolean recurring(JSONObject m) {
        JSONObject r = m.optJSONObject("recurrence");
        return r != null && r.optBoolean("use");
    }

    /** By uid: the occurrence starting at start, else the one nearest to it. */
    Meeting findByUid(String uid, long start) {
        Meeting best = null;
        for (Meeting m : meetings.values()) {
            long s = m.json.optLong("timestamp_start");
            if (!uid.isEmpty() && uid.equals(m.json.optString("meeting_uid"))
                    && (best == null || Math.abs(s - start) < Math.abs(best.json.optLong("timestamp_start") - start))) {
                best = m;
            }
        }
        return best;
    }

    /** By meeting_hash if known, else by meeting_uid and the start field. */
    Meeting find(JSONObject body, String startField) {
        Meeting m = meetings.get(body.optString("meeting_hash"));
        return m != null ? m : findByUid(body.optString("meeting_uid"), body.optLong(startField));
    }

    Meeting create(String uid, long start, String hash) throws JSONException {
        hash = hash == null || hash.isEmpty() ? sha1(uid + ":" + start) : hash;
        while (meetings.containsKey(hash)) {
            hash = sha1(hash + ":" + next());
        }
        Meeting m = new Meeting();
        m.json.put("meeting_uid", uid).put("meeting_hash", hash).put("timestamp_start", start);
        meetings.put(hash, m);
        return m;
    }

    /** Copies the stored fields present in src. Tags flagged deleted go; new ones get an id. */
    void apply(Meeting m, JSONObject src) throws JSONException {
        for (String f : MEETING_FIELDS) {
            if (src.has(f) && !(f.equals("meeting_uid") && src.optString(f).isEmpty())) {
                m.json.put(f, src.opt(f));
            }
        }
        JSONArray in = src.optJSONArray("tags");
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject t = in.optJSONObject(i);
            if (t != null && !t.optBoolean("deleted") && !t.optString("title").isEmpty()) {
                out.put(copy(t).put("id", t.optString("id").isEmpty() ? "tag-" + next() : t.optString("id")));
            }
        }
        if (in != null) {
            m.json.put("tags", out);
        }
        long start = m.json.optLong("timestamp_start");
        long end = Math.max(start, m.json.optLong("timestamp_end", start + 60L * m.json.optLong("duration_minutes")));
        m.json.put("timestamp_end", end).put("duration_minutes", (end - start) / 60).put("timestamp_updated", now());
    }

    /** Meetings whose notes the user may read: not deleted, and not another user's private note. */
    List<Note> notesOf(Meeting m, User u) {
        List<Note> list = new ArrayList<>();
        for (Note n : notes.values()) {
            if (n.json.optString("meeting_hash").equals(m.json.optString("meeting_hash")) && !n.json.optBoolean("deleted")
                    && (!n.json.optString("privacy").equals("private") || owns(n, u))) {
                list.add(n);
            }
        }
        return list;
    }

    boolean owns(Note n, User u) {
        return n.creator.equals(u.email) || u.connected.contains(norm(n.json.optString("owner_email")));
    }

    /** The stored meeting with every key the client's strict parsers need, and the user's note counts. */
    JSONObject meetingOut(Meeting m, User u) {
        JSONObject o = copy(m.json);
        try {
            for (String f : new String[] {"meeting_name", "meeting_location", "meeting_description",
                "moderator_email", "calendar_id", "calendar_name", "availability", "color"}) {
                o.put(f, o.optString(f));
            }
            o.put("meeting_status", o.optString("meeting_status", "pending"));
            o.put("attendees", o.optJSONArray("attendees") != null ? o.optJSONArray("attendees") : new JSONArray());
            o.put("tags", o.optJSONArray("tags") != null ? o.optJSONArray("tags") : new JSONArray());
            o.put("recurrence", o.optJSONObject("recurrence") != null ? o.optJSONObject("recurrence") : obj("use", false));
            JSONObject org = o.optJSONObject("organizer") != null ? o.optJSONObject("organizer") : new JSONObject();
            o.put("organizer", org.put("email", org.optString("email")).put("name", org.optString("name"))
                .put("type", org.optString("type", "required")).put("status", org.optString("status", "accept")));
            for (JSONObject p : participants(o).values()) {
                JSONObject prof = profiles.get(norm(p.optString("email")));
                p.put("image_url", p.optString("image_url", prof == null ? "" : prof.optString("image_url")));
            }
            List<Note> list = u == null ? List.of() : notesOf(m, u);
            String tags = "";
            for (Note n : list) {
                tags += "," + n.json.optString("note_tag");
            }
            return u == null ? o : o.put("notes_total", list.size()).put("has_note_agenda", tags.contains(",agenda"))
                .put("has_note_summary", tags.contains(",summary"));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** [{email, name, participant_type, is_organizer, status}] for the one-meeting extras. */
    static JSONArray participantList(JSONObject m) {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : participants(m).entrySet()) {
            JSONObject a = e.getValue();
            out.put(obj("email", e.getKey(), "name", a.optString("name"), "participant_type", a.optString("type", "required"),
                "is_organizer", e.getKey().equals(organizer(m)), "status", a.optString("status", "pending")));
        }
        return out;
    }

    /**
     * Blocked times are kept as the client sent them. A matrix of "code:count" runs is read as
     * 15-minute slots from local midnight, repeating daily (96 slots) or weekly from Monday (672);
     * a non-zero slot is blocked.
     */
    boolean isBlocked(String email, long from, long to) {
        JSONObject bt = blocked.get(email);
        List<Integer> slots = new ArrayList<>();
        try {
            for (String run : bt == null ? new String[0] : bt.optString("blocked_times_local_matrix").split(",")) {
                String[] cc = run.trim().split(":");
                for (int k = 0; k < Integer.parseInt(cc[1]); k++) {
                    slots.add(Integer.parseInt(cc[0]));
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        long offset = slots.isEmpty() ? 0 : bt.optLong("timezone_offset") + (slots.size() >= 672 ? 3 * 86400 : 0);
        for (long t = from; t < to && !slots.isEmpty(); t += 900) {
            if (slots.get((int) Math.floorMod(Math.floorDiv(t + offset, 900), (long) slots.size())) != 0) {
                return true;
            }
        }
        return false;
    }

    // ---- notes, action items, decisions --------------------------------------------------------

    List<JSONObject> itemsOf(String noteId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject it : items.values()) {
            if (noteId.equals(it.optString("note_id"))) {
                list.add(it);
            }
        }
        return list;
    }

    JSONObject itemOut(JSONObject it, User u) {
        boolean parent = false;
        for (JSONObject other : items.values()) {
            parent |= it.optString("item_id").equals(other.optString("parent_id"));
        }
        JSONObject o = copy(it);
        try {
            return o.put("is_parent", parent).put("is_owner", u.connected.contains(norm(it.optString("owner_email"))))
                .put("is_assignee", u.connected.contains(norm(it.optString("assignee_email"))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The note as the client reads it; action_items is always present (WmNote needs it). */
    JSONObject noteOut(Note n, User u) {
        JSONObject o = copy(n.json);
        String owner = o.optString("owner_email");
        JSONArray list = new JSONArray();
        for (JSONObject it : itemsOf(o.optString("note_id"))) {
            list.put(itemOut(it, u));
        }
        try {
            return o.put("owner_name", nameOf(owner)).put("owner", obj("email", owner, "name", nameOf(owner)))
                .put("action_items", list);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Decisions come from summary notes: each non-empty line of the text is one decision. */
    Map<String, JSONObject> decisionsOf(Note n) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        if (n.json.optBoolean("deleted") || !n.json.optString("note_tag").equals("summary")) {
            return out;
        }
        Meeting m = meetings.get(n.json.optString("meeting_hash"));
        String noteId = n.json.optString("note_id");
        int k = 0;
        for (String line : n.json.optString("note_value").split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String id = noteId + "-d" + ++k;
            JSONArray ids = new JSONArray();
            for (JSONObject it : items.values()) {
                if (id.equals(it.optString("decision_id"))) {
                    ids.put(it.optString("item_id"));
                }
            }
            out.put(id, obj("decision_id", id, "item_id", "", "title", line.trim(), "description", line.trim(), "comment", "",
                "assignee", n.json.optString("owner_email"), "timestamp_due", 0, "status_code", 0,
                "universal_id", "D-" + noteId + "." + k, "action_item_ids", ids,
                "meeting", m == null ? new JSONObject() : meetingOut(m, null),
                "note", obj("note_id", noteId, "note_title", n.json.optString("note_title"))));
        }
        return out;
    }

    // ---- feed --------------------------------------------------------------------------------

    /** One feed event per recipient, except to the actor's own addresses. */
    void emit(User actor, Collection<String> recipients, String message, Meeting m, String note) {
        JSONArray attendees = new JSONArray();
        for (String e : m == null ? Set.<String>of() : participants(m.json).keySet()) {
            attendees.put(e);
        }
        String image = profile(actor.email).optString("image_url");
        for (String r : new LinkedHashSet<>(recipients)) {
            if (!norm(r).isEmpty() && !actor.connected.contains(norm(r))) {
                JSONObject extra = obj("event_time", now(), "note", note == null ? "" : note, "attendees", attendees,
                    "meeting", m == null ? "" : m.json.optString("meeting_name"),
                    "meeting_hash", m == null ? "" : m.json.optString("meeting_hash"),
                    "user", obj("email", actor.email, "name", nameOf(actor.email), "image_uri", image.isEmpty() ? "none" : image));
                feed.add(new FeedEvent(norm(r), obj("event_id", "ev-" + next(), "message", message, "extra", extra)));
            }
        }
    }
}
