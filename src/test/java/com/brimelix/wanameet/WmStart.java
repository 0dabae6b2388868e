package com.brimelix.wanameet;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the backend replacement and the stand-in phone, then WmActivity
 * under Robolectric. With -Dlogin=email:password it signs up and logs in that user. It prints what
 * the screen shows and saves a screenshot (-Dscreenshot, default target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmStart {
    @Test
    public void start() throws Exception {
        WmActivity activity = WmHost.startApp();
        String login = System.getProperty("login", "");
        if (login.contains(":")) {
            WmHost.signupAndLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("---- screen ----");
        System.out.print(WmHost.screenText(WmView.getInstance()));
        System.out.println("----------------");
        String path = System.getProperty("screenshot", "target/screenshot.png");
        WmHost.screenshot(root, path);
        System.out.println("screenshot: " + path);
        WmHost.stopBackend();
    }
}
