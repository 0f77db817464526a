/*
 * Stands in for the Android system around the app under Robolectric: it points the app at the
 * stand-in server, opens the activities the app starts (Robolectric records them but opens none),
 * runs the main looper while the app waits for the server, and reads a screen as a person would.
 */
package com.lantalin.secure.standin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class Host {

    private static StandInServer server;

    /**
     * The one server of this JVM; API reads its address once, when it is first loaded.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("api.base.url", server.baseUrl());
        }
        return server;
    }

    public static <T extends Activity> T open(Class<T> activityClass) {
        return open(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    private static <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() drives create, start, post-create, resume and visible in one call; a device
        // would pass each step through its main looper.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /**
     * Opens the app's own activity that it started last, or null when it started none; what it
     * asked of the system (permissions, the home screen) is passed over.
     */
    @SuppressWarnings("unchecked")
    public static Activity openStarted() throws ClassNotFoundException {
        Intent intent = null;
        // Drains every recorded start and keeps only the last that names a component; Android
        // would launch each started activity and resolve implicit intents, which are dropped here.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) {
                intent = next;
            }
        }
        if (intent == null) {
            return null;
        }
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Runs the main looper until the condition holds, its clock keeping pace with the real one
     * that the server and the network use; fails after ten seconds.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The texts a person sees on the screen: labels, typed text, and the hints of empty fields.
     */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        describe(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0) {
                sb.append(" [").append(text).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), sb);
            }
        }
    }
}
