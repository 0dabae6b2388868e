/*
 * Launches the activity alone, with no backend and no login. Checks that the login screen is added
 * to the WmView singleton, shows its Login button, and that WmView keeps a scale of 1.0 on the
 * 360dp wide screen set above.
 */
package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class WmActivityTest {
    @Test
    public void startShowsTheLoginScreen() {
        WmActivity activity = Robolectric.buildActivity(WmActivity.class).setup().get();
        WmLogin login = WmLogin.getInstance();
        assertNotNull(login);
        assertSame(WmView.getInstance(), login.getView().getParent());
        assertEquals("Login", login.loginBtn.getText().toString());
        assertEquals(1.0f, WmView.scaleX, 0.01f);
    }
}
