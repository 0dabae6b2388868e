// Stand-in for Google Play services' signed-in account.
package com.google.android.gms.auth.api.signin;

/**
 * Carries only an email and an ID token; the Play services account also offers display name,
 * account id, photo URL and granted scopes.
 */
public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
