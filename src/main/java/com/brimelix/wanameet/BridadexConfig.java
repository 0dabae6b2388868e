/*
 * Keeps one process-wide settings object: registration status, a running event counter, linked
 * accounts and working-hours scheduling values, all backed by a private preferences file. The
 * first getInstance call builds it and runs loadSettings, so fields start from stored values with
 * the in-code defaults as fallback. saveSettings writes the core and scheduling fields back, while
 * storeConfigurationToSharedPreferences writes only the toggle flags. Other methods keep JSON text
 * (groups, samples, statistics, notification info) as strings in the default or a named preference
 * file. A timestamped task state in its own file decides whether a background groups task still
 * counts as running.
 */
package com.brimelix.wanameet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.brimelix.bridadex2.core.MyAccounts;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class BridadexConfig {
    private static final String TAG = BridadexConfig.class.getSimpleName();
    /**
     * Private preferences file shared by loadSettings, saveSettings, getEventId and
     * storeConfigurationToSharedPreferences; renaming it leaves earlier stored values unread.
     */
    static final String PREFS_NAME = "bridadex_preferences.dat";
    /**
     * Date pattern for API exchange: 24-hour clock, minute precision, no seconds or zone.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String server_base_url = "http://203.0.113.10/index.php/api/";
    /**
     * Built lazily by whichever getInstance overload runs first; that call fixes the Context used
     * for every later preference access.
     */
    private static BridadexConfig instance = null;
    public int registrationState;
    public String registeredEmail;
    public String registrationToken;
    public int eventId;
    public String lastNotification;
    public String pushRegId;
    public MyAccounts accounts;
    public String deviceId;

    /**
     * Registration states 0, 1 and 2; isRegistered accepts only 2, so a state of 1 (sent) still
     * counts as not registered.
     */
    private final int reg_state_none = 0;
    public final int reg_state_sent = 1;
    public final int reg_state_done = 2;

    /**
     * These initial values are fallbacks only: loadSettings passes each field's current value as
     * the default, so they apply only while no stored value exists.
     */
    public int weekStartDay = 1;
    public int weekEndDay = 5;
    public int saturday = 7;
    public int startDayTime = 8;
    public int endDayTime = 18;
    public int startDayMinute = 0;
    public int endDayMinute = 0;
    public int lookForwardDays = 10;
    public int bufferBeforeMeeting;
    public int bufferAfterMeeting;

    //time period to 5 minutes
    private long allowedTaskDuration = 5 * 60 * 1000;

    private Context mContext;

    /**
     * Boxed flags are read with the current value as default, so they must stay non-null before
     * loadSettings runs or unboxing would throw.
     */
    private Boolean mIsShowToast = false;

    public void setContext(Context context) {
        mContext = context;
    }

    private String mAccountsStr;
    private Boolean mShowResponsesNotification = true;
    private Boolean mNewMeetingNotification = true;

    private Boolean mShareAvailability = true;

    /**
     * Stored key names; changing any of them loses the value saved under the old key.
     */
    static final String EVENT_ID_KEY = "EVENT_ID_KEY";
    static final String REG_STATE_KEY = "REG_STATE";
    static final String REG_EMAIL_KEY = "REG_EMAIL";
    static final String REG_TOKEN_KEY = "REG_TOKEN";
    static final String LAST_MSG_KEY = "LAST_MSG_KEY";
    static final String ACCOUNTS_KEY = "ACCOUNTS_KEY";

    static final String WEEK_START_KEY = "WEEK_START_KEY";
    static final String WEEK_END_KEY = "WEEK_END_KEY";
    static final String DAY_START_KEY = "DAY_START_KEY";
    static final String DAY_END_KEY = "DAY_END_KEY";
    static final String DAY_START_MINUTES_KEY = "DAY_START_MINUTES_KEY";
    static final String DAY_END_MINUTES_KEY = "DAY_END_MINUTES_KEY";
    static final String BUFFER_BEFORE_KEY = "BUFFER_BEFORE_KEY";
    static final String BUFFER_AFTER_KEY = "BUFFER_AFTER_KEY";

    /**
     * Uses the application object as Context, so it can be called where no Context is at hand.
     */
    public static BridadexConfig getInstance() {
        if (null == instance) {
            instance = new BridadexConfig();
        }
        return instance;
    }

    /**
     * The given context matters only on the very first call; once an instance exists it is
     * ignored.
     */
    public static BridadexConfig getInstance(Context context) {
        if (null == instance) {
            instance = new BridadexConfig(context);
        }
        return instance;
    }

    /**
     * True once either getInstance overload has created the instance; nothing shown resets it to
     * null.
     */
    public static boolean isReady() {
        return (null != instance);
    }

    private BridadexConfig(Context context) {
        mContext = context;
        loadSettings();
    }

    private BridadexConfig() {
        mContext = WmApplication.getInstance();
        loadSettings();
    }

    /**
     * Pre-increments and commits synchronously before returning, so every call yields a new id
     * that survives restarts; e.g. stored 41 gives a return of 42 with 42 written back. Uses the
     * passed context, not mContext, but the same file.
     */
    public int getEventId(Context context) {
        eventId++;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(EVENT_ID_KEY, eventId);
        editor.commit();
        return eventId;
    }

    public boolean isRegistered() {
        return (registrationState == reg_state_done);
    }

    public int getRegistrationState() {
        return registrationState;
    }

    /**
     * Changes only memory; the value persists only after saveSettings.
     */
    public void setRegistrationState(int registrationState) {
        instance.registrationState = registrationState;
    }

    /**
     * Replaces accounts with a fresh MyAccounts each time; a missing ACCOUNTS_KEY yields "[]", so
     * an empty list. Each read falls back to the field's current value, so a repeated call keeps
     * in-memory values for keys that were never stored.
     */
    public void loadSettings() {
        accounts = new MyAccounts();
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        registrationState = settings.getInt(REG_STATE_KEY, registrationState);
        registeredEmail = settings.getString(REG_EMAIL_KEY, registeredEmail);
        registrationToken = settings.getString(REG_TOKEN_KEY, registrationToken);
        eventId = settings.getInt(EVENT_ID_KEY, eventId);
        lastNotification = settings.getString(LAST_MSG_KEY, lastNotification);
        accounts.populateFromJsonStr(settings.getString(ACCOUNTS_KEY, "[]"));

        weekStartDay = settings.getInt(WEEK_START_KEY, weekStartDay);
        weekEndDay = settings.getInt(WEEK_END_KEY, weekEndDay);
        startDayTime = settings.getInt(DAY_START_KEY, startDayTime);
        endDayTime = settings.getInt(DAY_END_KEY, endDayTime);
        startDayMinute = settings.getInt(DAY_START_MINUTES_KEY, startDayMinute);
        endDayMinute = settings.getInt(DAY_END_MINUTES_KEY, endDayMinute);
        bufferBeforeMeeting = settings.getInt(BUFFER_BEFORE_KEY, bufferBeforeMeeting);
        bufferAfterMeeting = settings.getInt(BUFFER_AFTER_KEY, bufferAfterMeeting);

        // Toggle keys come from string resources, not constants;
        // storeConfigurationToSharedPreferences writes under the same resource strings, so both
        // must stay in step.
        mIsShowToast = settings.getBoolean(mContext.getString(R.string.show_toasts), mIsShowToast);

        mShowResponsesNotification = settings.getBoolean(mContext.getString(R.string.show_responses_notification), mShowResponsesNotification);
        mNewMeetingNotification = settings.getBoolean(mContext.getString(R.string.new_meeting_notification), mNewMeetingNotification);
        mShareAvailability = settings.getBoolean(mContext.getString(R.string.share_availability), mShareAvailability);
    }

    /**
     * Writes every field loadSettings reads except the four toggle flags, which
     * storeConfigurationToSharedPreferences handles; accounts must be non-null here or toJsonArray
     * fails. commit blocks until the write is done.
     */
    public void saveSettings() {

        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(REG_STATE_KEY, registrationState);
        editor.putString(REG_EMAIL_KEY, registeredEmail);
        editor.putString(REG_TOKEN_KEY, registrationToken);
        editor.putInt(EVENT_ID_KEY, eventId);
        editor.putString(LAST_MSG_KEY, lastNotification);
        editor.putString(ACCOUNTS_KEY, accounts.toJsonArray().toString());

        editor.putInt(WEEK_START_KEY, weekStartDay);
        editor.putInt(WEEK_END_KEY, weekEndDay);
        editor.putInt(DAY_START_KEY, startDayTime);
        editor.putInt(DAY_END_KEY, endDayTime);
        editor.putInt(DAY_START_MINUTES_KEY, startDayMinute);
        editor.putInt(DAY_END_MINUTES_KEY, endDayMinute);
        editor.putInt(BUFFER_BEFORE_KEY, bufferBeforeMeeting);
        editor.putInt(BUFFER_AFTER_KEY, bufferAfterMeeting);

        editor.commit();
    }

    /**
     * store configuration to SharedPreferences file
     *
     */
    public void storeConfigurationToSharedPreferences() {
        Log.d(TAG, "storeConfigurationToSharedPreferences");
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(mContext.getString(R.string.show_toasts), mIsShowToast);

        editor.putBoolean(mContext.getString(R.string.show_responses_notification), mShowResponsesNotification);
        editor.putBoolean(mContext.getString(R.string.new_meeting_notification), mNewMeetingNotification);
        // Goes under a resource-derived key, separate from ACCOUNTS_KEY, which saveSettings uses
        // for the accounts JSON.
        editor.putString(mContext.getString(R.string.my_accounts), mAccountsStr);

        editor.putBoolean(mContext.getString(R.string.share_availability), mShareAvailability);

        editor.commit();
    }

    /**
     * Basic groups live in the separate "preferenceLib" file, not the default preferences used for
     * other group data; returns null when nothing is stored.
     */
    public String getBasicGroupsFromSharedPreferences() {
        Timber.d("getGroups :: --~-- getBasicGroupsFromSharedPreferences  " );
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("preferenceLib",
                Context.MODE_PRIVATE);
        return sharedPrefs.getString(mContext.getString(R.string.basic_groups), null);
    }

    public String getGroupsFromSharedPreferences() {
        Timber.d("getGroups :: --~-- getGroupsFromSharedPreferences  ");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getString(mContext.getString(R.string.groups), null);
    }

    /**
     * A null array is logged and ignored, leaving the previously stored value in place; the same
     * pattern holds for every setter below.
     */
    public void setBasicGroupsSharedPreferences(JSONArray mBasicGroupsListJSONArray) {
        Timber.d("getGroups :: ++~++ setBasicGroupsSharedPreferences  " );
        if (mBasicGroupsListJSONArray == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setBasicGroupsSharedPreferences  mBasicGroupsListJSONArray is null");
            return;
        }

        SharedPreferences sharedPrefs = mContext.getSharedPreferences("preferenceLib", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.basic_groups), mBasicGroupsListJSONArray.toString());
        editor.commit();
    }

    /**
     * Stores into the default preferences, which getGroupsFromSharedPreferences reads.
     */
    public void setGroupsSharedPreferences(JSONArray mGroupsListJSONArray) {
        Timber.d("getGroups :: ++~++ setGroupsSharedPreferences  ");
        if (mGroupsListJSONArray == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setGroupsSharedPreferences  mGroupsListJSONArray is null");
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.groups), mGroupsListJSONArray.toString());
        editor.commit();
    }

    public String getSampleMapFromSharePreferences() {
        Timber.d("getGroups :: --~-- getSampleMapFromSharePreferences" );
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getString(mContext.getString(R.string.samples), null);
    }


    /**
     * The sample map is stored as a JSON object string, unlike the group lists, which are arrays.
     */
    public void setSampleMapSharedPreferences(JSONObject mSampleMapJSONObject) {
        Timber.d("setSampleMapSharedPreferences" );
        if (mSampleMapJSONObject == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setSampleMapSharedPreferences  mSampleMapJSONObject is null");
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.samples), mSampleMapJSONObject.toString());
        editor.commit();
    }

    public String getPredefinedGroupsFromSharedPreferences() {
        Timber.d("getPredefinedGroups :: --~-- getPredefinedGroupsFromSharedPreferences  ");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getString(mContext.getString(R.string.predefined_groups), null);
    }

    public void setPredefinedGroupsSharedPreferences(JSONArray mPredefinedGoupsListJSONArray) {
        Timber.d("setPredefinedGroups :: ++~++ setPredefinedGroupsSharedPreferences  ");
        if (mPredefinedGoupsListJSONArray == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setPredefinedGroupsSharedPreferences  mPredefinedGoupsListJSONArray is null");
            return;
        }

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.predefined_groups), mPredefinedGoupsListJSONArray.toString());
        editor.commit();
    }

    /**
     * Task state gets its own preferences file, kept apart from the settings file.
     */
    static String getTaskStateName() {
        return "TaskStateSharePref";
    }

    /**
     * With no stored entry, the default yields FIRST_RUN with time_stamp -1, which never expires.
     * A stored state older than allowedTaskDuration (300000 ms) reads as IDLE unless it is
     * FIRST_RUN; e.g. stored at 1000000, a read at 1300001 gives IDLE, while a read at 1300000
     * still gives the stored state. If time_stamp cannot be read, IDLE is returned. synchronized
     * guards this read on the instance.
     */
    public synchronized ETaskState getGroupsSharedPreferencesState() {
        ETaskState state = ETaskState.IDLE;
        SharedPreferences pref = mContext.getSharedPreferences(getTaskStateName(), Context.MODE_PRIVATE);
        String json = pref.getString(mContext.getString(R.string.task_state), "{\"time_stamp\":-1,\"state\": \"FIRST_RUN\"}");
        try {
            JSONObject obj = new JSONObject(json);
            long timeStamp = obj.getLong("time_stamp");
            state = ETaskState.valueOf(obj.getString("state"));
            // The nested if keeps FIRST_RUN from expiring even when it carries a real timestamp.
            if (timeStamp != -1 && System.currentTimeMillis() > timeStamp + allowedTaskDuration)
                if (state != ETaskState.FIRST_RUN)
                    state = ETaskState.IDLE;
            Timber.d("FLOW -> getGroupsSharedPreferencesState :: " + state.name() + " left: " + (System.currentTimeMillis() - timeStamp));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }

    /**
     * Rewrites the current state with a fresh timestamp, restarting its five-minute window; when
     * nothing is stored it writes FIRST_RUN stamped with now.
     */
    public void updateTimeStampForState() {
        SharedPreferences pref = mContext.getSharedPreferences(getTaskStateName(), Context.MODE_PRIVATE);
        String json = pref.getString(mContext.getString(R.string.task_state), "{\"time_stamp\":-1,\"state\": \"FIRST_RUN\"}");
        try {
            ETaskState state = ETaskState.valueOf((new JSONObject(json)).getString("state"));
            getInstance().setGroupsSharedPreferencesState(state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored millisecond timestamp is what getGroupsSharedPreferencesState compares against
     * allowedTaskDuration.
     */
    public void setGroupsSharedPreferencesState(ETaskState taskState) {
        Timber.d("setGroupsSharedPreferencesState :: " + taskState.name());
        SharedPreferences pref = mContext.getSharedPreferences(getTaskStateName(), Context.MODE_PRIVATE);
        try {
            JSONObject obj = new JSONObject();
            obj.put("time_stamp", System.currentTimeMillis());
            obj.put("state", taskState.name());
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(mContext.getString(R.string.task_state), obj.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored JSON array text, or null if none was saved.
     */
    public String getNotificationInfoFromSharedPreferences() {
        Timber.d("getNotificationInfoFromSharedPreferences");
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getString(mContext.getString(R.string.notification_info), null);
    }

    public void setNotificationInfoToSharedPreferences(JSONArray mDeltaListJSONArray) {
        if (mDeltaListJSONArray == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setNotificationInfoToSharedPreferences  mDeltaListJSONArray is null");
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.notification_info), mDeltaListJSONArray.toString());
        editor.commit();
    }

    /**
     * Returns the stored JSON object text, or null if none was saved.
     */
    public String getStatisticsFromSharedPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPrefs.getString(mContext.getString(R.string.statistics), null);
    }

    public void setStatisticsSharedPreferences(JSONObject mStatisticsJSONObject) {
        if (mStatisticsJSONObject == null) {
            Log.w(TAG, "setPredefinedGroups :: ++~++ setNotificationInfoToSharedPreferences  mStatisticsJSONObject is null");
            return;
        }
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(mContext.getString(R.string.statistics), mStatisticsJSONObject.toString());
        editor.commit();
    }

    /**
     * One-line summary of the scheduling fields; the minute fields are not included.
     */
    public String displayString() {
        String s = "";
        s += "weekStartDay:" + weekStartDay;
        s += " weekEndDay:" + weekEndDay;
        s += " startDayTime:" + startDayTime;
        s += "endDayTime:" + endDayTime;
        s += " bufferBeforeMeeting:" + bufferBeforeMeeting;
        s += " bufferAfterMeeting:" + bufferAfterMeeting;

        return s;
    }


    /**
     * Must run before deviceId is read; until then the field stays null.
     */
    public void setDeviceId() {
        deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the maker when the model already starts with it; startsWith is
     * case-sensitive. E.g. maker "acme" with model "X1" gives "Acme X1", while maker "Acme" with
     * model "Acme X1" gives "Acme X1".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }


    /**
     * Upper-cases only the first character and leaves the rest as is; null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * accounts is set by the constructor's loadSettings, so it is null only after
     * setAccounts(null); reloading then also overwrites the other fields with their stored values.
     */
    public MyAccounts getAccounts() {
        if (null == accounts) {
            loadSettings();
        }
        return accounts;
    }

    public void setAccounts(MyAccounts accounts) {
        this.accounts = accounts;
    }

    public int getBufferBeforeMeeting() {
        return bufferBeforeMeeting;
    }

    public int getBufferAfterMeeting() {
        return bufferAfterMeeting;
    }

    /**
     * Persists only the toggle flags; registration and scheduling fields need saveSettings.
     */
    public void onPause() {
        storeConfigurationToSharedPreferences();
    }
}
