// Stand-in for Google Play services' sign-in: the sign-in intent carries the account that the run
// or test gives in the system property "signin.account", and the result read back from that intent
// holds an unsigned ID token (header.payload.) whose payload's "email" claim is that account, so
// the backend replacement can read it. No account given: the sign-in fails.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        String account = System.getProperty("signin.account");
        if (account != null)
            intent.putExtra(EXTRA_EMAIL, account);
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty())
            return new GoogleSignInResult(null);
        JSONObject payload = new JSONObject();
        try {
            payload.put("email", email);
        } catch (Exception e) {
            return new GoogleSignInResult(null);
        }
        String token = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        return new GoogleSignInResult(new GoogleSignInAccount(email, token));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
