/*
 * Runs the app's only activity. onCreate records the display scale, gives this activity to WmUtils
 * and sets the photo prefix before WmView and the server, meetings and login singletons are
 * created, because views built later read them. A Google sign-in result sends its ID token to the
 * server manager, and camera or gallery results go to WmWeekView. A granted permission resumes the
 * calendar, import or contacts step that asked for it. Back closes the topmost open layer before
 * the activity itself.
 */
package com.brimelix.wanameet;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.bridadex.AIGraph;
import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import timber.log.Timber;

/**
 * The app's one screen. It builds WmView and the singletons the views call, shows the login screen
 * or goes straight in when a token is stored, and routes activity results, permission answers and
 * Back.
 */
public class WmActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * GOOGLE_SIGN_IN and PERMISSION_CALENDARS can both be 100 without clashing, because activity
     * results and permission answers arrive through separate callbacks.
     */
    static final int GOOGLE_SIGN_IN = 100;
    static final int PERMISSION_CALENDARS = 100;
    static final int PERMISSION_IMPORT = 101;
    static final int PERMISSION_CONTACTS = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Measured again from the activity's resources before WmView is built, so the scale
        // factors it reads are already set.
        WmApplication.getInstance().setDisplay(getResources().getDisplayMetrics());
        // Must come before any view is built, because getBitmap reads assets through the context
        // given here.
        WmUtils.init(this);
        WmUpload.setPrefix(this);
        // The login screen is drawn for portrait; WmLogin.onLogined unlocks the orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WmView view = new WmView(this);
        setContentView(view);
        // Created here with this activity, so later code can call the no-argument getInstance, as
        // the sign-in failure branch does.
        WmServerMgr.getInstance(this);
        WmMeetings.getInstance(this);

        WmLogin login = WmLogin.getInstance(this);
        // With a stored token, login() goes straight in; otherwise the login view is laid over
        // WmView.
        if (login.isLogined()) {
            login.login();
        } else {
            view.addView(login.getView());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // Both the activity result and the sign-in status must succeed. Otherwise the login
            // spinner is hidden so the user can try again.
            if (resultCode == RESULT_OK && result.isSuccess()) {
                WmServerMgr.getInstance(this).methodGoogleSignIn(result.getSignInAccount().getIdToken(), this);
            } else {
                WmLogin.getInstance().progressBar.setVisibility(View.GONE);
                Toast.makeText(this, "Google sign-in failed", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == WmUtils.TAKE_PHOTO || requestCode == WmUtils.SELECT_PHOTO) {
            WmWeekView.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A dismissed dialog gives an empty grantResults. Only the first permission of a request
        // is checked, and a denial does nothing.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
            return;
        if (requestCode == PERMISSION_CALENDARS) {
            WmCalendarMgr.getInstance().loadCalendars(this);
        } else if (requestCode == PERMISSION_IMPORT) {
            WmCalendarMgr.getInstance().refreshMeetings();
        } else if (requestCode == PERMISSION_CONTACTS) {
            WmView.getInstance().onAccessContactsGranted();
        }
    }

    /**
     * Back closes what is open on top first: the action-item editor, the graph, the feed's panel,
     * the action-items panel; only then does it leave.
     */
    @Override
    public void onBackPressed() {
        if (WmNote.onBackPressed(this))
            return;
        // The graph counts as open only while it is attached to a parent, so removing it closes
        // it.
        if (AIGraph.getInstance() != null && AIGraph.getInstance().getParent() != null) {
            WmView.getInstance().removeView(AIGraph.getInstance());
            return;
        }
        // Each panel's onBackPressed returns true when it closed something, which consumes this
        // Back.
        if (MeFeedView.getInstance() != null && MeFeedView.getInstance().onBackPressed())
            return;
        if (MeAIView.getInstance() != null && MeAIView.getInstance().onBackPressed())
            return;
        super.onBackPressed();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Timber.d("GoogleApiClient connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.d("GoogleApiClient suspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.d("GoogleApiClient failed " + result.getErrorCode());
    }
}
