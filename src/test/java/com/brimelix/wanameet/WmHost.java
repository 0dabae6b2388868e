package com.brimelix.wanameet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import backend.SchedulerServer;
import phone.CalendarStubProvider;
import phone.ContactsStubProvider;
import phone.PhoneSeed;

/**
 * Runs the app under Robolectric the way the start command and the tests need it: the backend
 * replacement on a free loopback port, the stand-in phone providers seeded, the permissions the
 * app asks for granted, and WmActivity started; then waits for replies and reads the screen.
 */
class WmHost {
    static SchedulerServer server;
    static ActivityController<WmActivity> controller;

    /** Starts the backend replacement and points the app's "server" setting at it. */
    static SchedulerServer startBackend() {
        server = SchedulerServer.start(0);
        String prefix = "https://127.0.0.1:" + server.port();
        prefs().edit().putString("server", prefix + "/app/").putString("upload_prefix", prefix).commit();
        return server;
    }

    /**
     * Stops the backend replacement once the app has no request under way. The HTTP server cannot
     * close a connection that it accepts while it stops, and the app runs its requests one after
     * another (AsyncTask), so a request left open then would hold up every later one of the run.
     * If the app is still busy after settle, the server stays up to answer it and the test fails.
     */
    static void stopBackend() throws Exception {
        if (server == null)
            return;
        settle();
        if (busy())
            throw new AssertionError("the app still has a request under way");
        server.stop();
        server = null;
    }

    /** One call to the backend as another client would send it: POST /app/method with body, the reply. */
    static org.json.JSONObject call(String method, org.json.JSONObject body) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://127.0.0.1:" + server.port() + "/app/" + method).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
            return new org.json.JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Signs up another user through the backend and returns the token. */
    static String otherUser(String email) throws Exception {
        return call("signup", new org.json.JSONObject().put("email", email).put("password", "secret123")).getString("token");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Registers the stand-in calendar and contacts providers and fills them from stubs/phone/seed.json. */
    static void installPhone(boolean seed) throws Exception {
        Robolectric.buildContentProvider(CalendarStubProvider.class).create(CalendarStubProvider.AUTHORITY);
        Robolectric.buildContentProvider(ContactsStubProvider.class).create(ContactsStubProvider.AUTHORITY);
        if (seed) {
            try (FileInputStream in = new FileInputStream("stubs/phone/seed.json")) {
                PhoneSeed.seed(RuntimeEnvironment.getApplication().getContentResolver(), in);
            }
        }
    }

    static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
    }

    /**
     * The app keeps its singletons in static fields, which outlive a test under Robolectric: each
     * launch starts them afresh, as a new process would.
     */
    static void resetSingletons() throws Exception {
        Class<?>[] classes = {WmView.class, WmLogin.class, WmMeetings.class, WmShared.class, WmUtils.class,
                MeAgendaView.class, MeFeedView.class, MeAIView.class, MeSearchView.class, MeWidgets.class,
                WmWeekView.class, WmNote.class, com.bridadex.AIGraph.class, com.brimelix.wanameet.managers.WmCalendarMgr.class,
                com.brimelix.wanameet.http.WmServerMgr.class};
        for (Class<?> c : classes) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                boolean state = f.getType() == c || c == WmNote.class || f.getName().equals("_currentMeeting");
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && state) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    static WmActivity launch() throws Exception {
        resetSingletons();
        // The app leaves cursors to the collector; their leak reports would bury the test output.
        Class.forName("dalvik.system.CloseGuard").getMethod("setEnabled", boolean.class).invoke(null, false);
        controller = Robolectric.buildActivity(WmActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Signs the user up and logs in through the login screen, then waits for the main screen. */
    static void signupAndLogin(String email, String password) throws Exception {
        WmLogin screen = WmLogin.getInstance();
        screen.signinView.performClick();
        screen.emailView.setText(email);
        screen.passwordView.setText(password);
        screen.loginBtn.performClick();
        // Under load the first reply can take longer than settle's quiet spell.
        waitFor(() -> server.requestCount() > 0);
        settle();
        screen.emailView.setText(email);
        screen.passwordView.setText(password);
        screen.loginBtn.performClick();
        waitFor(() -> WmView.getInstance()._mainView != null);
        settle();
    }

    /** The backend replacement, the seeded phone and the granted permissions, then WmActivity. */
    static WmActivity startApp() throws Exception {
        startBackend();
        installPhone(true);
        grantPermissions();
        return launch();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds, at most 10 s. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call())
                return true;
            Thread.sleep(20);
        }
        idle();
        return condition.call();
    }

    /**
     * Waits until the app has no request or background task under way: five checks in a row find
     * no task and no message for the main thread (a finished task's reply can start another).
     */
    static void settle() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 5) {
            boolean replies = !shadowOf(Looper.getMainLooper()).isIdle();
            idle();
            quiet = replies || busy() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        idle();
    }

    /** Whether an AsyncTask (every request of the app is one) runs or waits to run. */
    private static boolean busy() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The view below root that shows exactly this text, or null. */
    static View findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The texts the screen shows, one a line, top to bottom. */
    static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString();
            if (text.isEmpty() && view instanceof EditText && t.getHint() != null)
                text = "[" + t.getHint() + "]";
            if (!text.isEmpty())
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    static void screenshot(View root, String path) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
