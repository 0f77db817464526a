/*
 * Starts the app at SplashActivity and checks which screen it lands on: login on a fresh install,
 * or MainActivity once the stored user status is logged in. startApp idles the main looper for one
 * second, so whatever the splash posts within that second runs before the started activity is
 * opened.
 */
package com.lantalin.secure;

import android.app.Activity;

import com.lantalin.secure.app.User;
import com.lantalin.secure.app.ui.LoginActivity;
import com.lantalin.secure.app.ui.MainActivity;
import com.lantalin.secure.app.ui.SplashActivity;
import com.lantalin.secure.standin.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    private Activity startApp() throws Exception {
        Host.open(SplashActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return Host.openStarted();
    }

    @Test
    public void freshInstallLandsOnLogin() throws Exception {
        Activity screen = startApp();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(Host.describe(screen).contains("登录"));
    }

    @Test
    public void loggedInUserLandsOnMain() throws Exception {
        user().storeStatus(User.STATUS_LOGIN);
        assertEquals(MainActivity.class, startApp().getClass());
    }
}
