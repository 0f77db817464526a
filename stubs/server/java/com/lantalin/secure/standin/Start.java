/*
 * The start under the Robolectric host: App.onCreate, then the launcher SplashActivity, as the
 * device would; prints the screen it reaches. Run: mvn -q test -Dtest=Start
 */
package com.lantalin.secure.standin;

import android.app.Activity;

import com.lantalin.secure.app.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + Host.server().baseUrl());
        Host.open(SplashActivity.class);
        // Runs one second of queued main-looper work at once; a device waits in real time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Activity screen = Host.openStarted();
        System.out.println(Host.describe(screen));
    }
}
