// Stand-in for Google Play services' scope names.
package com.google.android.gms.common;

public final class Scopes {
    public static final String EMAIL = "email";
    public static final String PROFILE = "profile";
}
