/*
 * Drives the login screen of WmActivity under Robolectric against the backend that WmHost runs. It
 * covers email login, signup, Google sign-in, the server dialog, relaunching with a stored token,
 * the contacts permission and the error toasts. setUp starts the app, and tearDown stops the
 * backend and clears the signin.account property, so each test begins from a fresh login screen.
 * Actions go through the real views, with setText and performClick. WmHost.settle, idle or waitFor
 * then lets the queued and asynchronous work finish before the test checks toasts, the token,
 * which view is attached and the calls the server recorded. answerWithCanned and submit let a test
 * choose the exact reply body the app receives.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import com.brimelix.wanameet.http.WmServerMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoginTest {
    /**
     * The activity that WmHost.startApp returns. The Google sign-in and contacts tests read its
     * started intents and requested permissions through its Robolectric shadow.
     */
    WmActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = WmHost.startApp();
    }

    @After
    public void tearDown() throws Exception {
        // googleSignInLogsIn sets this JVM-wide system property, and it would otherwise stay set
        // for every later test in the same process.
        System.clearProperty("signin.account");
        WmHost.stopBackend();
    }

    /** What the path /canned/ of the backend answers to every call. */
    private String canned;

    /** Points the app at the backend's path /canned/, which answers each call with canned. */
    private void answerWithCanned() throws Exception {
        // The JDK HttpServer is held in the private field server, so reflection is how this
        // reaches it to add a context. Renaming that field makes getDeclaredField throw
        // NoSuchFieldException.
        java.lang.reflect.Field https = backend.SchedulerServer.class.getDeclaredField("server");
        https.setAccessible(true);
        ((com.sun.net.httpserver.HttpServer) https.get(WmHost.server)).createContext("/canned/", ex -> {
            // The body is encoded before the headers are sent so that the length passed next
            // counts bytes, not characters. For example, a reply containing one two-byte character
            // is one longer than its String length.
            byte[] body = canned.getBytes("UTF-8");
            // HttpExchange needs the status and length before any body bytes. close then ends the
            // exchange, so the app's read of the reply completes.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        // The app's server preference now names this backend's own port plus /canned/, so its
        // following requests hit the handler above. commit writes synchronously, so the next click
        // already sees the new value.
        WmHost.prefs().edit().putString("server", "https://127.0.0.1:" + WmHost.server.port() + "/canned/").commit();
    }

    /** Sends the login screen's form, answered by reply, and waits for the app to take it. */
    private void submit(WmLogin login, String reply) throws Exception {
        // canned is set before the click because the handler reads it when the request arrives.
        canned = reply;
        login.emailView.setText("dana@example.com");
        login.passwordView.setText("secret123");
        login.loginBtn.performClick();
        // settle lets the request, its reply and the resulting UI work finish, so the caller's
        // checks see the final state.
        WmHost.settle();
    }

    private boolean onMainScreen() {
        // Both conditions must hold: the login view has been detached from its parent, and WmView
        // has built its main view.
        return WmLogin.getInstance().getView().getParent() == null && WmView.getInstance()._mainView != null;
    }

    @Test
    public void loginRunsThePostLoginStart() throws Exception {
        // signupAndLogin runs the whole login path, so the calls the server recorded show what the
        // app sends right after a login.
        WmHost.signupAndLogin("dana@example.com", "secret123");
        assertNotNull(WmLogin.getInstance().getToken());
        assertTrue(onMainScreen());
        assertEquals("dana@example.com", WmLogin.getInstance().getEmail());
        List<String> calls = WmHost.server.received();
        // Each name is also the assertion message, so a failure names the call that never reached
        // the server.
        for (String call : new String[]{"register_push_notifications", "get_account_details", "get_feed_events", "get_blocked_times", "get_user_profiles"})
            assertTrue(call, calls.contains(call));
        assertNotNull(WmView.getInstance()._blockedTimes);
        // The phone contacts loaded at login number five here. One of them is listed as a full
        // name followed by its email.
        assertEquals(5, WmView.getInstance().getContactsInfo().length());
        assertTrue(java.util.Arrays.asList(WmView.getInstance().getContacts()).contains("Sam Ortiz sam@example.com"));
        assertNotNull(WmShared.getInstance().getDict("dana@example.com"));
    }

    @Test
    public void wrongPasswordShowsTheReasonAndStays() throws Exception {
        WmHost.signupAndLogin("dana@example.com", "secret123");
        // The account stays on the server after logout, so the next submit reaches a known user
        // with the wrong password.
        WmLogin.getInstance().logout();
        WmLogin login = WmLogin.getInstance();
        login.emailView.setText("dana@example.com");
        login.passwordView.setText("wrong-password");
        login.loginBtn.performClick();
        WmHost.settle();
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertNull(login.getToken());
        // The login view still being a child of WmView shows that no switch to the main screen
        // happened.
        assertSame(WmView.getInstance(), login.getView().getParent());
        // After the failure the password field is emptied and the spinner is hidden again.
        assertEquals("", login.passwordView.getText().toString());
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void aShortPasswordOrAnEmailWithoutAtSendsNothing() throws Exception {
        WmLogin login = WmLogin.getInstance();
        login.emailView.setText("dana@example.com");
        // A five-character password is refused before any request is made, and so is the email
        // without an @ below. The empty received list proves that neither click reached the
        // server.
        login.passwordView.setText("12345");
        login.loginBtn.performClick();
        login.emailView.setText("dana.example.com");
        login.passwordView.setText("secret123");
        login.loginBtn.performClick();
        WmHost.settle();
        assertTrue(WmHost.server.received().isEmpty());
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void signupAsksToVerifyAndLogIn() throws Exception {
        WmLogin login = WmLogin.getInstance();
        // signinView switches the form to signup mode, which relabels the button SignUp.
        login.signinView.performClick();
        assertEquals("SignUp", login.loginBtn.getText().toString());
        login.emailView.setText("new@example.com");
        login.passwordView.setText("secret123");
        login.loginBtn.performClick();
        WmHost.settle();
        assertEquals("Please verify your email and Login", ShadowToast.getTextOfLatestToast());
        // After a successful signup the form returns to login mode with no token, so the user must
        // log in after verifying.
        assertEquals("Login", login.loginBtn.getText().toString());
        assertNull(login.getToken());
    }

    @Test
    public void googleSignInLogsIn() throws Exception {
        // The later getEmail check shows that the signed-in account's email comes from this
        // property.
        System.setProperty("signin.account", "gabe@example.com");
        WmLogin.getInstance().signInButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(WmActivity.GOOGLE_SIGN_IN, started.requestCode);
        // The started intent is passed back as the result data with RESULT_OK, which completes the
        // request code the app expects.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, started.intent);
        WmHost.settle();
        assertNotNull(WmLogin.getInstance().getToken());
        assertTrue(onMainScreen());
        assertEquals("gabe@example.com", WmLogin.getInstance().getEmail());
    }

    @Test
    public void aFailedGoogleSignInStaysOnTheLoginScreen() throws Exception {
        WmLogin.getInstance().signInButton.performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // RESULT_CANCELED with an empty intent takes the failure path: a toast, a hidden spinner
        // and no token.
        shadow.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        WmHost.settle();
        assertEquals("Google sign-in failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, WmLogin.getInstance().progressBar.getVisibility());
        assertNull(WmLogin.getInstance().getToken());
    }

    @Test
    public void theServerDialogStoresOnlyAValidServer() throws Exception {
        WmLogin login = WmLogin.getInstance();
        // findText locates the label by its visible text, so rewording the label breaks this
        // lookup.
        View label = WmHost.findText(login.getView(), "Bridadex server");
        label.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText("staging-api.calendar-app.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the OK button queued before currentServer is read.
        WmHost.idle();
        assertEquals("staging-api.calendar-app.example", login.currentServer());

        label.performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        field = (EditText) shadowOf(dialog).getView();
        // This host is refused: after OK, currentServer still returns the host stored before it.
        field.setText("elsewhere.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WmHost.idle();
        assertEquals("staging-api.calendar-app.example", login.currentServer());
    }

    @Test
    public void aStoredTokenGoesStraightInAndA401LogsOut() throws Exception {
        WmHost.signupAndLogin("dana@example.com", "secret123");
        // launch starts the app again. Because the token from the login is still stored, the app
        // must open straight on the main screen.
        WmHost.launch();
        WmHost.settle();
        assertTrue(onMainScreen());

        // A new backend knows no token: its 401 logs out back to the login screen.
        WmHost.stopBackend();
        // The new backend holds none of the earlier accounts or tokens, so the stored token now
        // gets a 401.
        WmHost.startBackend();
        WmHost.launch();
        WmHost.settle();
        assertNull(WmLogin.getInstance().getToken());
        assertSame(WmView.getInstance(), WmLogin.getInstance().getView().getParent());
    }

    @Test
    public void contactsLoadOnceTheirPermissionIsGranted() throws Exception {
        // Denying READ_CONTACTS before login makes the app request it and leaves the contact list
        // empty until a result comes back.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        WmHost.signupAndLogin("dana@example.com", "secret123");
        assertEquals(WmActivity.PERMISSION_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, WmView.getInstance().getContactsInfo().length());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is delivered by calling the activity directly. The contacts then load
        // asynchronously, so waitFor polls for all five.
        activity.onRequestPermissionsResult(WmActivity.PERMISSION_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(WmHost.waitFor(() -> WmView.getInstance().getContactsInfo().length() == 5));
    }

    @Test
    public void serverErrorsTellTheUser() throws Exception {
        WmHost.signupAndLogin("dana@example.com", "secret123");
        // An invite id the server does not know produces a server error, which is shown as the
        // generic toast.
        WmServerMgr.getInstance().methodGetMeetingDetails("no-such-invite", "WmView", activity);
        WmHost.settle();
        assertEquals("The server could not do that", ShadowToast.getTextOfLatestToast());

        WmHost.stopBackend();
        WmLogin.getInstance().logout();
        WmLogin login = WmLogin.getInstance();
        login.emailView.setText("dana@example.com");
        login.passwordView.setText("secret123");
        login.loginBtn.performClick();
        // With the backend stopped the connection fails asynchronously, so waitFor polls until the
        // unreachable toast appears, and the spinner must be hidden again.
        assertTrue(WmHost.waitFor(() -> "The server can't be reached".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, login.progressBar.getVisibility());
    }

    @Test
    public void aReplyOverSeveralLinesAndAFailureReachTheLoginScreen() throws Exception {
        answerWithCanned();
        WmLogin login = WmLogin.getInstance();
        // toString(2) indents the JSON over several lines, so the app must read a reply that spans
        // lines, not just a single line.
        submit(login, new JSONObject().put("request", "login").put("result", "error").put("reason", "Invalid email or password").toString(2));
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.progressBar.getVisibility());

        login.signinView.performClick();
        // A result of failure with an error_code is a second failure shape. Its reason is shown,
        // and this path also clears the email field.
        submit(login, new JSONObject().put("request", "signup").put("result", "failure").put("error_code", 409).put("reason", "This email is already registered").toString());
        assertEquals("This email is already registered", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.progressBar.getVisibility());
        assertEquals("", login.emailView.getText().toString());
    }

    @Test
    public void theStartSendsTheOffsetInForceWithDaylightSaving() throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // on any day of the year one of the two is on daylight saving time
        TimeZone zone = TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date()) ? "Europe/Berlin" : "Australia/Sydney");
        // The JVM default zone is what offsets are computed from. It is restored in finally so
        // that later tests keep their own zone.
        TimeZone.setDefault(zone);
        try {
            WmHost.signupAndLogin("dana@example.com", "secret123");
            // The offset stored in _blockedTimes is the zone's offset at the current time,
            // converted to seconds. For example, a zone at UTC+2 gives 7200000 ms, which becomes
            // 7200.
            assertEquals(zone.getOffset(System.currentTimeMillis()) / 1000, WmView.getInstance()._blockedTimes.getLong("timezone_offset"));
            JSONArray meetings = WmHost.call("get_user_meetings", new JSONObject().put("token", WmLogin.getInstance().getToken()).put("from_timestamp", 0)).getJSONArray("data");
            assertTrue(meetings.length() > 0);
            for (int i = 0; i < meetings.length(); i++) {
                JSONObject meeting = meetings.getJSONObject(i);
                // Each meeting must carry the offset in force at its own start. timestamp_start is
                // in seconds, so it is multiplied by 1000 for getOffset and the result is divided
                // back.
                assertEquals(zone.getOffset(1000L * meeting.getLong("timestamp_start")) / 1000, meeting.getLong("timezone_offset"));
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
