package com.brimelix.wanameet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoginTest {
    @Before
    public void setUp() throws Exception {
        WmHost.startBackend();
        WmHost.installPhone(true);
        WmHost.grantPermissions();
        WmHost.launch();
    }

    @After
    public void tearDown() {
        WmHost.stopBackend();
    }

    @Test
    public void signupThenLoginStoresTheTokenAndShowsTheMainScreen() throws Exception {
        WmHost.signupAndLogin("dana@example.com", "secret123");
        assertNotNull(WmLogin.getInstance().getToken());
        assertNull(WmLogin.getInstance().getView().getParent());
        assertSame(WmView.getInstance(), WmView.getInstance()._mainView.getParent());
        assertEquals("dana@example.com", WmLogin.getInstance().getEmail());
    }
}
