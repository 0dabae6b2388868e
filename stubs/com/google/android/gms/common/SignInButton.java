// Stand-in for Google Play services' sign-in button: a plain button that says what it does.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context) {
        super(context);
        setText("Sign in with Google");
        setAllCaps(false);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }

    public void setSize(int size) {
        setMinWidth(size == SIZE_WIDE ? 400 : 0);
    }

    public void setScopes(Scope[] scopes) {
    }
}
