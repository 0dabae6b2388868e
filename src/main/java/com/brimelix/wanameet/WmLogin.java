/*
 * Builds the login screen in code and runs sign-in: email and password login or signup through
 * WmServerMgr, Google sign-in through an activity result, and a dialog that picks the API server
 * kept in preferences. onLoginResponse and onSignupResponse take the JSON replies. A verified
 * token is stored in the default SharedPreferences and onLogined is called, which hides the screen
 * and starts the first data loads. The token, server, email and cached events all live in those
 * preferences, so getToken, isLogined and currentServer read them fresh on each call.
 * setAccountDetails later keeps the account JSON in memory for the organization and email queries.
 */
package com.brimelix.wanameet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brimelix.wanameet.http.WmServerMgr;
import com.brimelix.wanameet.managers.WmCalendarMgr;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class  WmLogin {
    /**
     * Holds the instance built by the most recent getInstance(context) call; null until the first
     * such call.
     */
    private static WmLogin _instance = null;
    private Context _context = null;

    private String[] validServers = {"api.calendar-app.example", "staging-api.calendar-app.example", "dev-api.calendar-app.example"};
    /**
     * The flag is per instance, so the Parse installation is saved at most once per WmLogin
     * object, not once per process.
     */
    private boolean parseInitialized = false;

    /**
     * Set by setAccountDetails; isMe and getAccountEmails treat null as having no emails.
     */
    JSONObject accountDetails = null;
    /**
     * Starts empty so organization queries work before account details arrive. setAccountDetails
     * replaces it with the reply's array, which is null when the reply has none.
     */
    JSONArray organizations = new JSONArray();

    RelativeLayout loginView;
    LinearLayout mainView;
    EditText emailView;
    EditText passwordView;
    Button loginBtn;
    TextView signinView;
    TextView resetView;
    ProgressBar progressBar;

    GoogleSignInOptions gso;
    GoogleApiClient mGoogleApiClient;
    SignInButton signInButton;

    /**
     * The context must be a WmActivity, because initGoogle casts it for connection callbacks and
     * startActivityForResult. Nothing is shown until a caller adds getView() to a parent.
     */
    WmLogin(final Context context) {
        _context = context;
        loginView = new RelativeLayout(context);
        loginView.setLayoutParams(new RelativeLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        loginView.setBackground(new BitmapDrawable(context.getResources(), WmUtils.getInstance().getBitmap("login.jpg")));
        // Returning true consumes every touch that reaches the background, so touches do not fall
        // through to views behind the login screen.
        loginView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mainView = new LinearLayout(getContext());
        // mainView needs a fixed id because the server, version, signup and reset labels position
        // themselves against it with RelativeLayout rules.
        mainView.setId("mainView".hashCode());
        mainView.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Pixel sizes are multiplied by WmView.scaleX or scaleY; with scaleY 0.5, for example,
        // this 200 becomes a 100 px top margin.
        rlp.topMargin = (int) (200 * WmView.scaleY);
        mainView.setLayoutParams(rlp);
        loginView.addView(mainView);

        // Login Label
        TextView loginLabel = new TextView(getContext());
        loginLabel.setText("Or, Login with Bridadex");
        loginLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        loginLabel.setTextColor(WmApplication.HEADER_COLOR);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(50 * WmView.scaleY);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        loginLabel.setLayoutParams(lp);
        mainView.addView(loginLabel);

        emailView = new EditText(getContext());
        emailView.setId("emailView".hashCode());
        lp = new LinearLayout.LayoutParams((int)(800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(50 * WmView.scaleY);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        emailView.setLayoutParams(lp);
        emailView.setHint("Email");
        emailView.setBackgroundColor(Color.WHITE);
        emailView.setInputType(InputType.TYPE_CLASS_TEXT);
        emailView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mainView.addView(emailView);
        // Prefilled with the email that setAccountDetails last saved, or empty on first run.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        emailView.setText(pref.getString("email", ""));

        passwordView = new EditText(getContext());
        lp = new LinearLayout.LayoutParams((int)(800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(50 * WmView.scaleY);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        passwordView.setLayoutParams(lp);
        passwordView.setHint("Password");
        passwordView.setBackgroundColor(Color.WHITE);
        passwordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
        mainView.addView(passwordView);

        loginBtn = new Button(getContext());
        loginBtn.setText("Login");
        loginBtn.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        loginBtn.setBackgroundColor(Color.parseColor("#79b32c"));
        loginBtn.setTextColor(Color.WHITE);
        lp = new LinearLayout.LayoutParams((int)(800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(50 * WmView.scaleY);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        loginBtn.setLayoutParams(lp);
        mainView.addView(loginBtn);

        // Server label
        final TextView serverLabel = new TextView(getContext());
        serverLabel.setText("Bridadex server");
        serverLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        serverLabel.setTextColor(WmApplication.HEADER_COLOR);
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placed right-aligned with mainView at the bottom, opposite the version label, which
        // aligns left.
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, mainView.getId());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.bottomMargin = (int)(50 * WmView.scaleY);
        serverLabel.setLayoutParams(rlp);
        loginView.addView(serverLabel);

        TextView versionLabel = new TextView(getContext());
        versionLabel.setText(WmApplication.getInstance().getVersion());
        versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * WmView.scaleY);
        versionLabel.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_LEFT, mainView.getId());
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.bottomMargin = (int)(50 * WmView.scaleY);
        versionLabel.setLayoutParams(rlp);
        loginView.addView(versionLabel);

        serverLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is hidden while the dialog is open; both buttons and a cancel (back
                // key, outside tap) show it again.
                serverLabel.setVisibility(View.GONE);
                final EditText serverView  = new EditText(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = (int)(50 * WmView.scaleX);
                serverView.setLayoutParams(lp);
                // Starts with the saved host, or validServers[0] when none is saved.
                serverView.setText(currentServer());
                serverView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                serverView.getBackground().setColorFilter(null);
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Bridadex server")
                        .setView(serverView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String server = serverView.getText().toString();
                                // Saves only a changed, accepted host. Removing "events" drops
                                // meetings cached from the previous server, and commit writes
                                // synchronously so currentServer sees the new value at once. An
                                // unchanged or rejected value is discarded without any message.
                                if (server.equals(currentServer()) == false && isValidServer(server)) {
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putString("server", server);
                                    editor.remove("events");
                                    editor.commit();
                                }
                                else {
                                    serverView.setText(currentServer());
                                }
                                WmUtils.hideKeyboard(serverLabel, getContext());
                                serverLabel.setVisibility(View.VISIBLE);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                serverView.setText(currentServer());
                                WmUtils.hideKeyboard(serverLabel, getContext());
                                serverLabel.setVisibility(View.VISIBLE);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                serverLabel.setVisibility(View.VISIBLE);
                            }
                        });

                builder.show();
            }
        });

        signinView = new TextView(getContext());
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, mainView.getId());
        rlp.addRule(RelativeLayout.ALIGN_RIGHT, mainView.getId());
        rlp.topMargin = (int)(50 * WmView.scaleY);
        signinView.setLayoutParams(rlp);
        signinView.setText("SignUp");
        signinView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        signinView.setTextColor(WmApplication.HEADER_COLOR);
        loginView.addView(signinView);
        signinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the other mode and the login button shows the current one.
                // loginBtn's click handler compares its text with "Login" to choose between login
                // and signup.
                if (signinView.getText().toString().equals("SignUp")) {
                    loginBtn.setText("SignUp");
                    signinView.setText("Login");
                }
                else {
                    loginBtn.setText("Login");
                    signinView.setText("SignUp");
                }
                // Both fields are cleared on every mode switch.
                emailView.setText("");
                passwordView.setText("");
            }
        });

        resetView = new TextView(getContext());
        rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.BELOW, mainView.getId());
        rlp.addRule(RelativeLayout.ALIGN_LEFT, mainView.getId());
        rlp.topMargin = (int)(50 * WmView.scaleY);
        resetView.setLayoutParams(rlp);
        resetView.setText("Reset password");
        resetView.setTextColor(WmApplication.HEADER_COLOR);
        resetView.setTypeface(Typeface.create("Roboto", Typeface.NORMAL));
        loginView.addView(resetView);
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Appends whatever is in the email field, possibly nothing, to the reset page
                // address and opens it with ACTION_VIEW.
                String url = "https://calendar-app.example/#/forgot-pass" +
                        "/" + emailView.getText();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                getContext().startActivity(i);
            }
        });

        progressBar = new ProgressBar(getContext());
        // The spinner is square, with both sides scaled by scaleY.
        rlp = new RelativeLayout.LayoutParams((int)(120 * WmView.scaleY), (int)(120 * WmView.scaleY));
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlp.bottomMargin = (int)(100 * WmView.scaleY);
        progressBar.setLayoutParams(rlp);
        loginView.addView(progressBar);
        // Hidden until a login, signup or Google request starts.
        progressBar.setVisibility(View.GONE);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WmUtils.hideKeyboard(v, getContext());
                // A request goes out only when the email has at least three characters including
                // an "@" and the password has at least six. So "a@b" with "secret" is sent, while
                // a five-character password does nothing. The spinner stays visible until
                // onLoginResponse or onSignupResponse hides it.
                if (emailView.length() >= 3 && emailView.getText().toString().contains("@") && passwordView.getText().toString().length() >= 6) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (loginBtn.getText().equals("Login")) {
                        WmServerMgr.getInstance().login(emailView.getText().toString(), passwordView.getText().toString(), getContext());
                    }else {
                        WmServerMgr.getInstance().signup(emailView.getText().toString(), passwordView.getText().toString(), getContext());
                    }
                }
            }
        });

        // Lets the container take focus ahead of its fields, so no text field is focused just
        // because the screen is shown.
        loginView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        loginView.setFocusableInTouchMode(true);

        // Must run after mainView is built, because the Google button is inserted at index 0,
        // above the "Or, Login with Bridadex" label.
        initGoogle();
    }

    /**
     * Each call builds a fresh WmLogin with new views and replaces the stored instance; the
     * no-argument getInstance returns the latest one.
     */
    public static WmLogin getInstance(final Context context) {
        _instance = new WmLogin(context);
        return _instance;
    }

    public Context getContext() { return _context; }
    public static WmLogin getInstance() { return _instance; }
    public RelativeLayout getView() { return loginView; }


    /**
     * Reads the saved host on each call and falls back to validServers[0].
     */
    public String currentServer() { return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("server", validServers[0]); }


    public boolean isValidServer(String server) {
        if (server.startsWith("https://") == false)
        {
            for (int i = 0; i < validServers.length; i++)
            {
                if (server.equals(validServers[i]))
                    return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Requests the email, an ID token for the configured client id, and the email and profile
     * scopes. The WmActivity context receives connection callbacks and failures; build() creates
     * the client without connecting it.
     */
    public void initGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks((WmActivity)getContext())
                .addOnConnectionFailedListener((WmActivity)getContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addScope(new Scope(Scopes.EMAIL))
                .addScope(new Scope(Scopes.PROFILE))
                .build();

        signInButton = new SignInButton(getContext());
        signInButton.setId("signInButton".hashCode());
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setScopes(gso.getScopeArray());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(800 * WmView.scaleX), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        signInButton.setLayoutParams(lp);
        mainView.addView(signInButton, 0);

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // The chosen account comes back through the activity's onActivityResult under
                // request code WmActivity.GOOGLE_SIGN_IN, not through this class.
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                ((Activity)getContext()).startActivityForResult(signInIntent, WmActivity.GOOGLE_SIGN_IN);
            }
        });
    }

    /**
     * True for any stored token string; no network check is made.
     */
    public boolean isLogined() {
        if (getToken() != null)
            return true;
        return false;
    }

    /**
     * Puts the login screen back on WmView and deletes the token and cached events, after which
     * isLogined returns false. The saved server and email stay in preferences.
     */
    public void logout() {
        WmView.getInstance().addView(getView());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("token");
        editor.remove("events");
        editor.commit();

        // Only a connected client is disconnected.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Resumes a saved session: with a stored token it runs onLogined, and otherwise it does
     * nothing and the login screen stays.
     */
    public void login() {
        if (getToken() != null) {
            onLogined();
        }
    }

    /**
     * Imports meetings for a two-week window that starts on the first day of the current week,
     * passing both bounds in milliseconds.
     */
    private void loadEvents() {
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int firstDay = cal.getFirstDayOfWeek( );
        // Days back to the week's first day: on a Wednesday (4) with Sunday (1) first, diff =
        // (4+7-1)%7 = 3. On a Sunday (1) with Monday (2) first, diff = (1+7-2)%7 = 6.
        int diff = (dayOfWeek + 7 - firstDay) % 7;
        long start = WmUtils.getDayTs(cal.getTimeInMillis() / 1000) - diff * 24 * 60 * 60;

        // The window spans 14 days, which is 1,209,600 seconds after start.
        long end = start + 14 * 24 * 60 * 60;
        try {
            JSONObject json = new JSONObject();
            json.put("start", start * 1000);
            json.put("end", end * 1000);

            WmCalendarMgr.getInstance().importUserMeetings(start * 1000, end * 1000);
        }catch (Exception e) { }
    }

    /**
     * Runs once a token exists. It removes the login screen and unlocks orientation, then starts
     * the events, account, lists, blocked times, contacts and feed loads in that order.
     */
    public void onLogined() {
        WmView.getInstance().removeView(loginView);
        WmUtils.unlockOrientation();

        if (parseInitialized == false) {
            parseInitialized = true;
            // After the save, the callback reads the installation id and the "deviceToken" field
            // and sends them to the server even when the save failed; the exception is only
            // logged.
            ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Timber.d("ParseException => " +e.toString());
                    }
                    String instId = ParseInstallation.getCurrentInstallation().getInstallationId();
                    String deviceToken = (String)ParseInstallation.getCurrentInstallation().get("deviceToken");

                    WmServerMgr.getInstance().methodRegisterParseKeys(instId, deviceToken, getContext());
                }
            });
        }

        loadEvents();
        WmServerMgr.getInstance().getAccount(getContext());
        WmView.getInstance().loadLists();
        new WmAsync(getContext()).execute("getBlockedTimes");

        // Without READ_CONTACTS, it asks for the permission under request code
        // WmActivity.PERMISSION_CONTACTS instead of loading contacts here.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)getContext(), new String[]{Manifest.permission.READ_CONTACTS}, WmActivity.PERMISSION_CONTACTS);
        }
        else {
            new WmAsync().execute("getContacts");
        }
        // after the contacts, on the same queue, so the feed's rows find their photos
        WmServerMgr.getInstance().methodGetFeedEvents(getContext());
    }

    /**
     * A token with is_email_verified explicitly false only shows a toast; a missing flag counts as
     * verified. On success the screen returns to login mode, the token is committed synchronously
     * and onLogined runs. A reply without a token shows its "reason" and clears the password but
     * keeps the email.
     */
    public void onLoginResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        if (response.has("token"))  {
            if (response.optBoolean("is_email_verified", true) == false) {
                Toast.makeText(getContext(), "Please verify your account in your email and continue", Toast.LENGTH_SHORT).show();
            }
            else {
                loginBtn.setText("Login");
                signinView.setText("SignUp");
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("token", response.optString("token"));
                editor.commit();
                onLogined();
            }
        }
        else {
            Toast.makeText(getContext(), response.optString("reason"), Toast.LENGTH_SHORT).show();
            passwordView.setText("");
        }
    }

    /**
     * A "result" of "failure" shows the reason and clears both fields. A token means the account
     * still needs email verification, so the screen switches back to login mode without storing
     * the token. Any other reply only hides the spinner.
     */
    public void onSignupResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        if (response.optString("result").equals("failure")) {
            Toast.makeText(getContext(), response.optString("reason"), Toast.LENGTH_SHORT).show();
            emailView.setText("");
            passwordView.setText("");

        }
        else if (response.has("token")) {
            Toast.makeText(getContext(), "Please verify your email and Login", Toast.LENGTH_SHORT).show();
            loginBtn.setText("Login");
            signinView.setText("SignUp");
        }
    }

    /**
     * False until setAccountDetails has stored the account, and for an account without
     * organizations.
     */
    public boolean isPartOfOrganization() {
        return organizations != null && organizations.length() > 0;
    }

    /**
     * Keeps the whole reply for isMe, isOrganizationEmail and getAccountEmails, and saves its
     * email so the next login screen is prefilled. It then replaces organizations with the reply's
     * array before notifying WmView.
     */
    public void setAccountDetails(JSONObject response) {
        accountDetails = response;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("email", response.optString("email"));
        editor.commit();

        organizations = response.optJSONArray("organizations");
        WmView.getInstance().onLogined();
    }

    public JSONArray getOrganizations() { return organizations; }

    public int getOrganizationCounter() { return organizations.length(); }

    /**
     * Only a single organization yields an id; zero or several give an empty string.
     */
    public String getOrganizationId() {
        if (organizations.length() == 1)
            return organizations.optJSONObject(0).optString("id");
        else
            return "";
    }

    /**
     * Needs setAccountDetails to have run first. It reads organizations from accountDetails rather
     * than the organizations field, and returns true on an exact match in any organization's
     * member_emails.
     */
    public boolean isOrganizationEmail(String email) {
        JSONArray organizations = accountDetails.optJSONArray("organizations");
        if (organizations != null) {
            for (int i = 0; i < organizations.length(); i++) {
                JSONObject organization = organizations.optJSONObject(i);
                JSONArray emails = organization.optJSONArray("member_emails");
                for (int j = 0; j < emails.length(); j++) {
                    String member_email = emails.optString(j);
                    if (member_email.equals(email))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares against connected_emails exactly, so a difference in case does not match; returns
     * false before account details arrive.
     */
    public boolean isMe(String email) {
        if (accountDetails != null) {
            JSONArray emails = accountDetails.optJSONArray("connected_emails");
            for (int i = 0; i < emails.length(); i++) {
                if (emails.optString(i).equals(email))
                    return true;
            }
        }
        return false;
    }

    /**
     * Puts organization emails ahead of private ones and keeps the order within each group:
     * connected [p1, o1, p2] with o1 in an organization gives [o1, p1, p2].
     */
    public String[] getAccountEmails() {
        if (accountDetails == null)
            return new String[0];
        JSONArray emails = accountDetails.optJSONArray("connected_emails");

        JSONArray org_emails = new JSONArray();
        JSONArray private_emails = new JSONArray();
        // Sized to all connected emails; the two groups together fill it exactly.
        String ret[] = new String[emails.length()];
        for (int i = 0; i < emails.length(); i++) {
            String email = emails.optString(i);
            if (isOrganizationEmail(email))
                org_emails.put(email);
            else
                private_emails.put(email);
        }

        // organization emails first, then private ones
        for (int i = 0; i < org_emails.length(); i++) {
            ret[i] = org_emails.optString(i);
        }
        for (int i = 0; i < private_emails.length(); i++) {
            ret[org_emails.length() + i] = private_emails.optString(i);
        }
        return ret;
    }

    /**
     * Returns the email that setAccountDetails saved, or an empty string when none is saved.
     */
    public String getEmail() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("email", "");
    }

    /**
     * null means no session; isLogined and login both depend on that.
     */
    public String getToken() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("token", null);
    }
}
