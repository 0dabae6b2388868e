/*
 * Builds the JSON body for each server call and hands it, with a method name, to a new
 * WmHTTPClient whose execute() is called without waiting for a result. Most request builders first
 * stamp app_version, a device object from WmDevice built on the given Context, and the session
 * token from WmLogin, then add their call-specific fields. signin, login and signup send
 * credentials instead of a token. onPostDone parses a reply string and routes it by the request
 * name it carries to WmLogin, WmView, WmWeekView, MeAIView, MeFeedView, WmMeetings or AIGraph.
 * Several builders set a request_id that onPostDone later reads back from the reply to choose a
 * handler. A singleton holds the most recent Context statically for that routing.
 */
package com.brimelix.wanameet.http;

import android.content.Context;
import android.view.View;

import com.brimelix.wanameet.MeAIView;
import com.brimelix.wanameet.MeFeedView;
import com.brimelix.wanameet.WmApplication;
import com.brimelix.wanameet.WmLogin;
import com.brimelix.wanameet.WmMeetings;
import com.brimelix.wanameet.WmShared;
import com.brimelix.wanameet.WmUtils;
import com.brimelix.wanameet.WmView;
import com.brimelix.wanameet.WmWeekView;
import com.bridadex.AIGraph;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Instance methods keep no fields of their own; the only shared state is the static instance and
 * _context. Four methods (methodSetNote, methodSetActionItem, methodGetParticipantConflicts,
 * methodSetMeetingEvent) write into the JSONObject the caller passes instead of a fresh one, so
 * the caller's object keeps the added keys afterwards.
 */
public class WmServerMgr {

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static  WmServerMgr instance = null;

    /**
     * Each call replaces _context with the argument, even when the instance already exists, so the
     * latest caller's Context is the one onPostDone later hands to AIGraph. A null argument is
     * stored as well.
     */
    public static WmServerMgr getInstance(Context context) {

        if (instance == null) {
            instance = new WmServerMgr();
        }

        _context = context;

        return instance;
    }
    /**
     * Passes the stored _context back into getInstance(Context), so the stored context stays as it
     * is while the instance is still created if needed.
     */
    public static WmServerMgr getInstance() {
        return getInstance(_context);
    }

    /**
     * Written only by getInstance(Context). Read by the no-argument getInstance and by onPostDone
     * when it routes a get_tree reply.
     */
    private static Context _context = null;

    /**
     * Sends the provider name and the provider's auth token, with no session token. onPostDone's
     * signin branch passes the reply's "data" object to WmLogin.onLoginResponse, and it does so
     * even when the result is "failure". Any exception while building is logged, and then no
     * request is sent.
     */
    public void methodGoogleSignIn(String authToken, Context context) {
        try {

            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("auth_provider", "google");
            jsonData.put("auth_token", authToken);

            WmHTTPClient request = new WmHTTPClient("signin", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("methodGoogleSignIn exception => " + ex.toString());
        }
    }

    /**
     * Registers the push installation id and device token under the current session token.
     * onPostDone has no branch for this name: a "success" reply is dropped, "failure" only checks
     * for a logout code, and any other result reports onRequestError.
     */
    public void methodRegisterParseKeys(String parse_installationId, String parse_deviceToken, Context context) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
            jsonData.put("install_id", parse_installationId);
            jsonData.put("device_token", parse_deviceToken);

            WmHTTPClient request = new WmHTTPClient("register_push_notifications", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("registerParse exception => " + ex.toString());
        }
    }

    /**
     * The id array goes out as import_meetings unchanged. A "success" reply is matched in
     * onPostDone and ignored on purpose.
     */
    public void methodImportUserMeetings(JSONArray importIds, Context context) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
            jsonData.put("import_meetings", importIds);

            WmHTTPClient request = new WmHTTPClient("import_user_meetings", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("importUserMeetings exception => " + ex.toString());
        }
    }

    /**
     * A null archiveIds throws at the log line, which sits inside the try, so the exception is
     * logged and no request goes out. Replies share the ignored branch with import_user_meetings.
     */
    public void methodArchiveUserMeetings(JSONArray archiveIds, Context context) {
        try {
            Timber.d("methodArchiveUserMeetings => " + archiveIds.length() + " meetings");
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
            jsonData.put("archive_meeting_uids", archiveIds);

            WmHTTPClient request = new WmHTTPClient("archive_user_meetings", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("archiveUserMeetings exception => " + ex.toString());
        }
    }

    /**
     * Fills defaults into the caller's object: note_title, note_value and note_tag become empty
     * strings and deleted becomes false, but only when the key is absent. Any existing values are
     * kept. Exceptions are swallowed and then nothing is sent. A successful reply goes whole to
     * WmView.onSetNoteResponse.
     */
    public void methodSetNote(JSONObject jsonData, Context context) {
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
            if (!jsonData.has("note_title")) {
                jsonData.put("note_title", "");
            }
            if (!jsonData.has("note_value")) {
                jsonData.put("note_value", "");
            }
            if (!jsonData.has("note_tag")) {
                jsonData.put("note_tag", "");
            }
            if (!jsonData.has("deleted")) {
                jsonData.put("deleted", false);
            }
            // Unlike the defaults above, extras is overwritten every time, so any extras the
            // caller put in are replaced by an empty object.
            jsonData.put("extras", new JSONObject());

            WmHTTPClient request = new WmHTTPClient("set_note", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * actionItemId must not be null: its isEmpty() call below would throw, and the catch then
     * drops the request silently. Pass an empty string when there is no action item. A successful
     * reply goes to AIGraph through the stored _context.
     */
    public void methodGetTree(String meetingHash, String noteId, String actionItemId, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_hash", meetingHash);
            jsonData.put("action_item_id", actionItemId);
            jsonData.put("decision_id", noteId);

            // The start node's id doubles as request_id: the action item's, else the decision's
            // (noteId is sent as decision_id).
            jsonData.put("request_id", actionItemId.isEmpty() ? noteId : actionItemId);

            WmHTTPClient request = new WmHTTPClient("get_tree", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * timestamp_from is fixed at 0 instead of coming from the caller. A successful reply goes to
     * MeFeedView.onGetEvents.
     */
    public void methodGetFeedEvents(Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("timestamp_from", 0);

            WmHTTPClient request = new WmHTTPClient("get_feed_events", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * onPostDone has no branch for delete_feed_event, so a successful reply is dropped. A reply
     * whose result is neither "success" nor "failure" reports onRequestError.
     */
    public void methodDeleteFeedEvent(String eventId, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("event_id", eventId);

            WmHTTPClient request = new WmHTTPClient("delete_feed_event", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The log line runs before the common fields are added, so it shows only what the caller
     * supplied. The caller's object is then extended in place, and a successful reply's "data"
     * goes to WmView.onSetActionItemResponse.
     */
    public void methodSetActionItem(JSONObject jsonData, Context context) {
        Timber.d("setActionItem " + jsonData);
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            WmHTTPClient request = new WmHTTPClient("set_action_item", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The single uid is wrapped in a one-element note_ids array, so one call deletes exactly one
     * note.
     */
    public void methodDeleteNote(String uid, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            JSONArray uuids = new JSONArray();
            uuids.put(uid);
            jsonData.put("note_ids", uuids);

            WmHTTPClient request = new WmHTTPClient("delete_notes", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The meeting is identified by its uid plus timestamp_start, which takes the now argument.
     */
    public void methodSetMeetingModerator(String meetingUid, long now, String moderator_email, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_uid", meetingUid);
            jsonData.put("timestamp_start", now);
            jsonData.put("moderator_email", moderator_email);

            WmHTTPClient request = new WmHTTPClient("set_meeting_moderator", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the other builders, a null context returns here before anything is built or sent. The
     * emails array always holds just the signed-in user's address.
     */
    public void methodGetUserMeetings(Long begin, Long end, Context context) {
        JSONObject jsonData = new JSONObject();
        if (context == null) {
            return;
        }
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
            JSONArray emails = new JSONArray();
            emails.put(WmLogin.getInstance().getEmail());
            jsonData.put("emails", emails);
            jsonData.put("from_timestamp", begin);
            jsonData.put("till_timestamp", end);

            // addDict receives the payload after emails and both timestamps are set. Whatever it
            // returns becomes request_id, so it must run last among the field writes.
            jsonData.put("request_id", WmShared.getInstance().addDict(jsonData));

            WmHTTPClient request = new WmHTTPClient(EServerAPI.GET_USER_MEETINGS.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }


    /**
     * note_list_ids is always sent as an empty array and cloudinary_rules as an empty string. A
     * successful reply goes to MeAIView.onGetNoteListResponse.
     */
    public void methodGetNoteLists(boolean forTeam, String meetingHash, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            JSONArray note_list_ids = new JSONArray();
            jsonData.put("note_list_ids", note_list_ids);
            jsonData.put("meeting_hash", meetingHash);

            jsonData.put("cloudinary_rules", "");
            jsonData.put("is_team_wide", forTeam);

            WmHTTPClient request = new WmHTTPClient("get_note_lists", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The single status code 50 is either required or excluded. For example, inWork=true sends
     * status_codes [50] and status_codes_excluded [], and inWork=false sends the reverse. A
     * successful reply goes to MeAIView.onGetAIResponse.
     */
    public void methodGetActionItems(boolean forTeam, boolean inWork, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("note_id", "");
            jsonData.put("owner_or_assignee", "");
            jsonData.put("assignee_email", "");

            JSONArray status_codes = new JSONArray();
            JSONArray status_codes_excl = new JSONArray();
            if (inWork) {
                status_codes.put(50);
            } else {
                status_codes_excl.put(50);
            }
            jsonData.put("status_codes", status_codes);
            jsonData.put("status_codes_excluded", status_codes_excl);
            jsonData.put("is_team_wide", forTeam);
            jsonData.put("group_by_meetings", true);

            WmHTTPClient request = new WmHTTPClient("get_action_items", jsonData.toString());
            Timber.d("get_action_items request execute");
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Fields are copied from the meeting with opt defaults, so a missing string goes out as "" and
     * a missing timestamp as 0. request_id repeats meeting_uid. The reply goes to WmWeekView when
     * that view exists and is visible, and otherwise to WmView.
     */
    public void methodGetNotes(JSONObject meeting, Long begin, Long end, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_hash", meeting.optString("meeting_hash"));
            jsonData.put("meeting_uid", meeting.optString("meeting_uid"));
            jsonData.put("timestamp_start", meeting.optLong("timestamp_start"));
            jsonData.put("timestamp_end", meeting.optLong("timestamp_end"));
            jsonData.put("organizer_email", WmMeetings.getMeetingOrganizer(meeting).optString("email"));
            jsonData.put("meeting_name", meeting.optString("meeting_name"));

            jsonData.put("exact_search", true);
            jsonData.put("cloudinary_rules", "");

            jsonData.put("request_id", meeting.optString("meeting_uid"));
            WmHTTPClient request = new WmHTTPClient("get_notes", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * begin and end are sent as given and treated as seconds. The Calendar objects exist only to
     * log readable dates. No request_id is set, and onPostDone relies on that: a
     * get_meetings_extras reply with an empty request_id goes to showExtras with the whole data
     * array.
     */
    public void methodGetMeetingsExtras(Long begin, Long end, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("from_timestamp", begin);
            jsonData.put("till_timestamp", end);

            Calendar beginCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            // Seconds are scaled to milliseconds for Calendar. For example, begin 3600 becomes
            // 3,600,000 ms.
            beginCalendar.setTimeInMillis(begin*1000L);
            endCalendar.setTimeInMillis(end*1000L);

            Timber.d("debug timestamps " + WmUtils.formattedDate(beginCalendar.getTime()) + "-" + WmUtils.formattedDate(endCalendar.getTime()));

            JSONArray extra_fields = new JSONArray();
            extra_fields.put("meeting_hash");
            extra_fields.put("notes_total");
            extra_fields.put("has_note_agenda");
            extra_fields.put("has_note_summary");
            jsonData.put("extra_fields", extra_fields);

            WmHTTPClient request = new WmHTTPClient("get_meetings_extras", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Shares the get_meetings_extras endpoint with methodGetMeetingsExtras. A meeting_hash, when
     * present, identifies the meeting. Otherwise the uid plus its start and end window is sent.
     */
    public void methodGetMeetingInfo(JSONObject meeting, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            JSONArray extra_fields = new JSONArray();
            extra_fields.put("tags");
            extra_fields.put("participants");
            extra_fields.put("meeting_hash");
            jsonData.put("extra_fields", extra_fields);

            if (meeting.has("meeting_hash")) {
                jsonData.put("meeting_hash", meeting.optString("meeting_hash"));
            } else {
                jsonData.put("meeting_uid", meeting.optString("meeting_uid"));

                jsonData.put("from_timestamp", meeting.optLong("timestamp_start"));
                jsonData.put("till_timestamp", meeting.optLong("timestamp_end"));
            }

            // This request_id is what makes onPostDone send the reply to onGetMeetingInfo with the
            // first data element. If meeting_uid is missing, request_id is "", and the reply is
            // handled like a methodGetMeetingsExtras reply by showExtras.
            jsonData.put("request_id", meeting.optString("meeting_uid"));

            WmHTTPClient request = new WmHTTPClient("get_meetings_extras", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * callerName travels as request_id and comes back as the second argument of
     * WmView.onGetMeetingDetails, so the caller can recognise its own reply.
     */
    public void methodGetMeetingDetails(String inviteHash, String callerName, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("invite_hash", inviteHash);
            jsonData.put("include_meeting_notes", true);
            jsonData.put("request_id", callerName);

            WmHTTPClient request = new WmHTTPClient("get_meeting_details", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("getMeetingDetails exception => " + ex.toString());
        }
    }

    /**
     * A successful reply's "data" is read as a string and passed to WmView.onGetStatsUrl.
     */
    public void methodGetStatsUrl(JSONArray userEmails, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("stats_for_emails", userEmails);

            WmHTTPClient request = new WmHTTPClient("get_stats_top_meeters_landing_uri", jsonData.toString());
            request.execute();

        } catch (Exception ex) {

            Timber.d("WmServerMgr::methodGetStatsUrl exception => " + ex.toString());
        }
    }

    /**
     * meetingUid doubles as request_id. A successful reply goes whole to WmView.showSimilar.
     */
    public void methodFindSimilar(String meetingUid, long now, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_uid", meetingUid);
            jsonData.put("timestamp_start", now);

            jsonData.put("request_id", meetingUid);

            WmHTTPClient request = new WmHTTPClient("find_similar_meetings", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Same fields as methodSearch plus the user's organization_id, sent to a different endpoint.
     * onPostDone handles both reply names with the same showSearchResults call.
     */
    public void methodGroupSearch(String token, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("search_keyword", token);
            jsonData.put("exact_search", false);
            jsonData.put("extended_search", false);
            jsonData.put("search_zombies", true);
            jsonData.put("timestamp_from", 0);
            jsonData.put("timestamp_till", 0);
            jsonData.put("skip", 0);
            jsonData.put("limit", 0);
            jsonData.put("organization_id", WmLogin.getInstance().getOrganizationId());

            WmHTTPClient request = new WmHTTPClient("get_dashboard_data_search", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The zero values for timestamps, skip and limit are fixed here and never come from the
     * caller. Only the keyword varies.
     */
    public void methodSearch(String token, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("search_keyword", token);
            jsonData.put("exact_search", false);
            jsonData.put("extended_search", false);
            jsonData.put("search_zombies", true);
            jsonData.put("timestamp_from", 0);
            jsonData.put("timestamp_till", 0);
            jsonData.put("skip", 0);
            jsonData.put("limit", 0);

            WmHTTPClient request = new WmHTTPClient("search", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * valueType is echoed as request_id, so WmView.onFrequentValues receives it with the data
     * array and can tell one value type's list from another's.
     */
    public void methodGetFrequentValues(String valueType, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("value_type", valueType);
            jsonData.put("output_type", "array");
            jsonData.put("limit", 0);

            jsonData.put("request_id", valueType);

            WmHTTPClient request = new WmHTTPClient("get_frequent_values", jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * A reply named get_blocked_times passes its "data" object to WmView.onGetBlockedTimes.
     */
    public void methodGetBlockedTimes(Context context) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            // getOffset() is in milliseconds and counts daylight saving in force now, so this sends
            // the current offset in seconds. For example, a 7,200,000 ms offset becomes 7200.
            jsonData.put("timezone_offset", Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/1000);

            WmHTTPClient request = new WmHTTPClient(EServerAPI.GET_BLOCKED_TIMES.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The matrix string is sent as given, together with a one-element emails array holding the
     * signed-in user and the same now-based offset as methodGetBlockedTimes.
     */
    public void methodSetBlockedTimes(Context context, String matrix) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            JSONArray emails = new JSONArray();
            emails.put(WmLogin.getInstance().getEmail());

            jsonData.put("emails", emails);
            jsonData.put("blocked_times_local_matrix", matrix);
            // The offset is taken at the current instant, not at any time inside the matrix, so it
            // reflects whatever daylight saving applies today.
            jsonData.put("timezone_offset", Calendar.getInstance().getTimeZone().getOffset(System.currentTimeMillis())/1000);

            WmHTTPClient request = new WmHTTPClient(EServerAPI.SET_BLOCKED_TIMES.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * The profiles array is sent as user_profiles unchanged. onPostDone has no branch for replies
     * to it.
     */
    public void methodSetProfiles(Context context, JSONArray profiles) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("user_profiles", profiles);

            WmHTTPClient request = new WmHTTPClient(EServerAPI.SET_USER_PROFILES.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Only the keys of emails are sent; their values are ignored, and names() gives no fixed
     * order. For an empty object org.json's names() returns null, and putting null removes the
     * key, so profile_emails is left out.
     */
    public void methodGetProfiles(Context context, JSONObject emails) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            JSONArray names = emails.names();
            jsonData.put("profile_emails", names);

            WmHTTPClient request = new WmHTTPClient(EServerAPI.GET_USER_PROFILES.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Sends the given array as profile_emails. A reply named get_user_profiles reaches
     * WmView.onProfileList through data.user_profiles.
     */
    public void methodGetProfiles(Context context, JSONArray profile_emails) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("profile_emails", profile_emails);

            WmHTTPClient request = new WmHTTPClient(EServerAPI.GET_USER_PROFILES.fromEnumToString(), jsonData.toString());
            request.execute();

        } catch (Exception ex) {
        }
    }

    /**
     * Extends the caller's meeting in place. calendar_email becomes the organizer when isMe
     * accepts the organizer. Otherwise it becomes the first attendee isMe accepts, and it stays
     * unset when none matches.
     */
    public void methodSetMeetingEvent(Context context, JSONObject meeting) {
        try {
            meeting.put("app_version", WmApplication.getInstance().getVersion());
            meeting.put("device", new WmDevice(context).toJson());

            String organizer = WmMeetings.getMeetingOrganizer(meeting).optString("email");
            if (!WmMeetings.isMe(organizer)) {
                JSONArray attendees = WmMeetings.getMeetingAttendees(meeting);
                for (int j = 0; j < attendees.length(); j++) {
                    // A non-object attendee entry throws here. The catch then skips the token and
                    // offset steps, yet the request below is still sent with whatever fields were
                    // already added.
                    String attendee_email = attendees.optJSONObject(j).optString("email");
                    if (WmMeetings.isMe(attendee_email)) {
                        meeting.put("calendar_email", attendee_email);
                        break;
                    }
                }
            } else {
                meeting.put("calendar_email", organizer);
            }

            meeting.put("token", WmLogin.getInstance().getToken());
            Calendar calendar = Calendar.getInstance();
            // The offset is computed at the meeting's own start, seconds scaled to milliseconds,
            // so that date's daylight saving applies. For example, a zone 3,600,000 ms ahead at
            // that instant gives 3600.
            meeting.put("timezone_offset", calendar.getTimeZone().getOffset(1000L * meeting.optLong("timestamp_start"))/1000);
            meeting.remove("timezone");

        } catch (Exception ex) {
        }

        // This sits outside the try, so set_event is sent even when building failed. A successful
        // reply goes first to WmMeetings and then to WmView.
        WmHTTPClient request = new WmHTTPClient("set_event", meeting.toString());
        Timber.d("set_event request");
        request.execute();
    }

    /**
     * If building throws, jsonDataStr stays "" and the request is still sent with that empty body.
     * A missing "emails" array drops participant_emails, and a missing "start" sends 0. Duration
     * and slots are fixed.
     */
    public void methodGetProperTimes(Context context, JSONObject properTimesDict) {
        String jsonDataStr = "";
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("participant_emails", properTimesDict.optJSONArray("emails"));
            jsonData.put("duration_minutes", 60);
            jsonData.put("slot_start", 0);
            jsonData.put("slot_end", 0);
            jsonData.put("timestamp_start", properTimesDict.optLong("start"));
            jsonDataStr = jsonData.toString();

        } catch (Exception ex) {
        }
        WmHTTPClient request = new WmHTTPClient(EServerAPI.FIND_AVAILABLE_TIMES.fromEnumToString(), jsonDataStr);
        Timber.i("methodGetProperTimes: execute");
        request.execute();
    }

    /**
     * Adds the fixed slot range 0 to 95 and the caller tag to the caller's object. onPostDone
     * sends the reply to WmView when request_id is exactly "WmView", and to WmWeekView for any
     * other value.
     */
    public void methodGetParticipantConflicts(Context context, JSONObject jsonData, String caller) {
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("slot_start", 0);
            jsonData.put("slot_end", 95);

            jsonData.put("request_id", caller);
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("get_participant_conflicts", jsonData.toString());
        request.execute();
    }

    /**
     * request_id is itself a JSON string holding meeting_uid and caller. onPostDone parses it back
     * to pick WmView or WmWeekView and to pass the meeting uid along. A reply without it fails
     * that parse and is only logged.
     */
    public void methodGetMeetingConflicts(Context context, JSONObject meeting, String caller) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_uid", meeting.optString("meeting_uid"));
            jsonData.put("timestamp_start", meeting.optLong("timestamp_start"));
            jsonData.put("timestamp_end", meeting.optLong("timestamp_end"));

            JSONObject requestId = new JSONObject();
            requestId.put("meeting_uid", meeting.optString("meeting_uid"));
            requestId.put("caller", caller);
            jsonData.put("request_id", requestId.toString());
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("get_meeting_conflicts", jsonData.toString());
        request.execute();
    }

    /**
     * No session token is sent. The request goes out even if building failed. The reply, including
     * a "failure", goes whole to WmLogin.onLoginResponse, unlike signin, which passes only "data".
     */
    public void login(String email, String password, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("email", email);
            jsonData.put("password", password);
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("login", jsonData.toString());
        request.execute();
    }

    /**
     * Moves a meeting from prevUid to newUid, located by the old uid plus now as timestamp_start.
     * onPostDone has no branch for this reply.
     */
    public void setMeetingUid(String prevUid, long now, String newUid, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());

            jsonData.put("meeting_uid", prevUid);
            jsonData.put("timestamp_start", now);
            jsonData.put("meeting_uid_new", newUid);
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("set_meeting_uid", jsonData.toString());
        request.execute();
    }

    /**
     * The reply's "data" reaches WmLogin.setAccountDetails for any result except "failure",
     * including a missing result.
     */
    public void getAccount(Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("token", WmLogin.getInstance().getToken());
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("get_account_details", jsonData.toString());
        request.execute();
    }

    /**
     * Like login, no token is sent. The whole reply goes to WmLogin.onSignupResponse whatever its
     * result.
     */
    public void signup(String email, String password, Context context) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("app_version", WmApplication.getInstance().getVersion());
            jsonData.put("device", new WmDevice(context).toJson());
            jsonData.put("email", email);
            jsonData.put("password", password);
        } catch (Exception ex) {
        }

        WmHTTPClient request = new WmHTTPClient("signup", jsonData.toString());
        request.execute();
    }

    /**
     * Without a WmView instance every reply is dropped, login replies included. A null string
     * counts as a communication error, and an empty string is ignored. Malformed JSON and any
     * exception thrown by a handler end in the catch at the bottom, where they are only logged.
     */
    public void onPostDone(String jsonString) {
        if (WmView.getInstance() == null) {
            return;
        }
        if (jsonString == null) {
            WmView.getInstance().onCommunicationError();
        } else {
            try {
                if (!jsonString.isEmpty()) {
                    JSONObject jsonResult = new JSONObject(jsonString);

                    // A top-level error is treated as a transport failure only when the reply
                    // names no request. An error that arrives with a request name falls through to
                    // the normal routing.
                    if (jsonResult.has("error") && !jsonResult.has("request") && !jsonResult.has("request_method")) {
                        WmView.getInstance().onCommunicationError();
                        Timber.d("onPostDone error => " + jsonResult);
                        return;
                    }

                    // The name comes from "request", then "request_method", and is "" when both
                    // are missing; an empty name matches no branch below.
                    String request = jsonResult.optString("request", jsonResult.optString("request_method"));
                    Timber.d("onPostDone execute request " + request);

                    String result = jsonResult.optString("result");
                    // A "failure" result is consumed here for every request type but signin, login
                    // and signup, whose handlers below show it, and never reaches onRequestError
                    // below. Only codes 401 and 402 cause any reaction, a logout; other failures
                    // are dropped.
                    if (result.equals("failure") && !request.equals("signin") && !request.equals("login") && !request.equals("signup")) {
                        // The code is read from error_code, then status_code, then defaults to 0.
                        // For example, {"result":"failure","status_code":402} logs the user out,
                        // while a failure with code 500 is dropped.
                        int error_code = jsonResult.optInt("error_code", jsonResult.optInt("status_code", 0));
                        if (error_code == 401 || error_code == 402) {
                            WmLogin.getInstance().logout();
                        }
                    } else if (request.equals("signin")) {
                        WmLogin.getInstance().onLoginResponse(jsonResult.optJSONObject("data"));
                    } else if (request.equals("login")) {
                        WmLogin.getInstance().onLoginResponse(jsonResult);
                    } else if (request.equals("signup")) {
                        WmLogin.getInstance().onSignupResponse(jsonResult);
                    } else if (request.equals("get_account_details")) {
                        WmLogin.getInstance().setAccountDetails(jsonResult.optJSONObject("data"));
                    } else if (request.equals("get_notes")) {
                        // A visible week view takes precedence for notes. A hidden or absent one
                        // lets WmView show them.
                        if (WmWeekView.getInstance() != null && WmWeekView.getInstance().getVisibility() == View.VISIBLE) {
                            WmWeekView.getInstance().showNotes(jsonResult);
                        } else {
                            WmView.getInstance().showNotes(jsonResult);
                        }
                    } else {
                        // The branches above run for any result, even a missing one: signin,
                        // login and signup also for "failure", get_account_details and get_notes
                        // for any but "failure". Everything else must say "success" explicitly.
                        // An empty or unknown result reports onRequestError.
                        if (!result.equals("success")) {

                            WmView.getInstance().onRequestError();
                        } else if (request.equals("search") || request.equals("get_dashboard_data_search")) {

                            WmView.getInstance().showSearchResults(jsonResult.optJSONObject("data"));
                        } else if (request.equals("find_similar_meetings")) {

                            WmView.getInstance().showSimilar(jsonResult);
                        } else if (request.equals("get_meeting_details")) {

                            WmView.getInstance().onGetMeetingDetails(jsonResult.optJSONObject("data"), jsonResult.optString("request_id"));
                        } else if (request.equals("get_meetings_extras")) {

                            // An empty or missing request_id marks a range request from
                            // methodGetMeetingsExtras. Anything else marks a single-meeting
                            // request from methodGetMeetingInfo.
                            if (!jsonResult.optString("request_id", "").isEmpty()) {
                                // Only the first element of data is used, since a single-meeting
                                // request expects one match. A missing data array throws and is
                                // only logged.
                                WmView.getInstance().onGetMeetingInfo(jsonResult.optJSONArray("data").optJSONObject(0));
                            } else {
                                WmView.getInstance().showExtras(jsonResult.optJSONArray("data"));
                            }
                        } else if (request.equals("get_action_items")) {
                            Timber.d("get_action_items response");
                            MeAIView.getInstance().onGetAIResponse(jsonResult);
                        } else if (request.equals("get_note_lists")) {
                            MeAIView.getInstance().onGetNoteListResponse(jsonResult);
                        } else if (request.equals("get_feed_events")) {

                            MeFeedView.getInstance().onGetEvents(jsonResult);
                        } else if (request.equals("get_tree")) {

                            // The stored _context is the one from the latest getInstance(Context)
                            // call, not necessarily the one that sent get_tree.
                            AIGraph.getInstance(_context).onGetTreeResponse(jsonResult);
                        } else if (request.equals("set_note")) {

                            WmView.getInstance().onSetNoteResponse(jsonResult);
                        } else if (request.equals("set_action_item")) {

                            WmView.getInstance().onSetActionItemResponse(jsonResult.optJSONObject("data"));
                        } else if (request.equals("set_event")) {
                            Timber.d("set_event response");
                            // WmMeetings is updated before WmView is told, so the view sees the
                            // saved meeting.
                            WmMeetings.getInstance().onSaveMeetingResponse(jsonResult);
                            WmView.getInstance().onSaveMeetingResponse(jsonResult);
                        } else if (request.equals("archive_user_meetings") || request.equals("import_user_meetings")) {

                            // no response handling needed
                        } else if (request.equals("get_meeting_conflicts")) {

                            // This parse reverses the request_id encoding built in
                            // methodGetMeetingConflicts.
                            JSONObject requestId = new JSONObject(jsonResult.optString("request_id"));
                            if (requestId.optString("caller").equals("WmView")) {
                                WmView.getInstance().onGetMeetingConflicts(jsonResult.optJSONObject("data"), requestId.optString("meeting_uid"));
                            } else {
                                WmWeekView.getInstance().onGetMeetingConflicts(jsonResult.optJSONObject("data"), requestId.optString("meeting_uid"));
                            }
                        } else if (request.startsWith("get_participant_conflicts")) {

                            // This compares the plain caller string set by
                            // methodGetParticipantConflicts. Any caller other than exactly
                            // "WmView" goes to the week view.
                            if (jsonResult.optString("request_id").equals("WmView")) {
                                WmView.getInstance().onGetParticipantConflicts(jsonResult.optJSONObject("data"));
                            } else {
                                WmWeekView.getInstance().onGetParticipantConflicts(jsonResult.optJSONObject("data"));
                            }
                        } else if (request.equals("get_frequent_values")) {
                            WmView.getInstance().onFrequentValues(jsonResult.optString("request_id"), jsonResult.optJSONArray("data"));
                        } else if (request.equals("get_stats_top_meeters_landing_uri")) {
                            WmView.getInstance().onGetStatsUrl(jsonResult.optString("data"));
                        } else if (request.equals("get_blocked_times")) {
                            WmView.getInstance().onGetBlockedTimes(jsonResult.optJSONObject("data"));
                        } else if (request.equals("get_user_profiles")) {
                            // Profiles are nested one level down, in data.user_profiles. A reply
                            // without "data" throws here and is only logged.
                            WmView.getInstance().onProfileList(jsonResult.optJSONObject("data").optJSONArray("user_profiles"));
                        }
                    }
                }
            } catch (Exception ex) {

                // Malformed JSON also ends here, so it is logged without onCommunicationError
                // being called.
                Timber.d("onPostDone exception => " + ex.toString());
            }
        }
    }
}
