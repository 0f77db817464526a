/*
 * Runs the app under Robolectric against the StandInServer from Host.server(), and gives
 * subclasses helpers that drive screens the way a user would. Before each test the server is
 * reset, put back online and given no clock skew. After each test the base waits until no OkHttp
 * call is running and the main looper is idle, then clears the app's static instances. Every
 * helper that clicks idles the main looper afterwards, so the next line sees the work the click
 * posted. Waits go through idleUntil, which adds the latest toast to a failure.
 */
package com.lantalin.secure;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lantalin.secure.app.App;
import com.lantalin.secure.app.User;
import com.lantalin.secure.app.api.APIExecute;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.app.manager.UpgradeManager;
import com.lantalin.secure.app.manager.MapManager;
import com.lantalin.secure.app.utils.PhoneVCodeGenerator;
import com.lantalin.secure.standin.Host;
import com.lantalin.secure.standin.StandInServer;
import com.lantalin.secure.wiget.SimpleGuide;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * The app under Robolectric against the stand-in server. Robolectric keeps static fields between
 * tests, so the app's singletons are dropped after each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;

    /**
     * Clock skew and offline mode are set back explicitly, so a test that changes them leaves
     * nothing behind for the next one.
     */
    @Before
    public void startServer() {
        server = Host.server();
        server.reset();
        server.setClockSkew(0);
        server.setOffline(false);
    }

    @After
    public void dropSingletons() throws Exception {
        // Replies still on their way land in this test, not in the next one's app.
        final Dispatcher calls = ReflectionHelpers.<OkHttpClient>getField(
                ReflectionHelpers.getStaticField(APIExecute.class, "httpExecutor"), "client").dispatcher();
        // The dispatcher comes from the private client field of APIExecute's static httpExecutor.
        // Idling the looper can run a reply's callback that starts another request, so the wait
        // repeats until a pass ends with no call running.
        do {
            Host.idleUntil(() -> calls.runningCallsCount() == 0);
            ShadowLooper.idleMainLooper();
        } while (calls.runningCallsCount() > 0);
        // EventBus.getDefault() builds a new bus when this field is null, so subscribers
        // registered in one test never get the next test's events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ServerTimeManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(UpgradeManager.class, "defaultManager", null);
        ReflectionHelpers.setStaticField(MapManager.class, "defaultManager", null);
        ReflectionHelpers.setStaticField(SimpleGuide.class, "currentSimpleGuide", null);
        // guides is a static collection, emptied in place rather than replaced.
        SimpleGuide.guides.clear();
        PhoneVCodeGenerator.defaultGenerator = null;
    }

    protected static User user() {
        return App.getInstance().getSession().getUser();
    }

    /**
     * Host.idleUntil reports a condition that never held by throwing AssertionError. The rethrown
     * error keeps that message and adds the latest toast text, or null when no toast was shown.
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        try {
            Host.idleUntil(condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; last toast: " + toast());
        }
    }

    /**
     * Sets the text directly, with no key events.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Selects the bottom navigation tab at index 1, the page the tests treat as Mine.
     */
    protected static void showMine(Activity main) {
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks the positive action of the dialog shown last.
     */
    protected static void confirm() {
        // mPositiveAction is read by reflection from the object ShadowDialog returns, so the
        // latest dialog must be of a class that has that field.
        ReflectionHelpers.<View>getField(ShadowDialog.getLatestDialog(), "mPositiveAction").performClick();
        ShadowLooper.idleMainLooper();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asks for an SMS code on a screen and waits until the stand-in server has sent it.
     */
    protected void requestCode(Activity screen, int phoneId, String phone) throws Exception {
        type(screen, phoneId, phone);
        click(screen, R.id.validate_code_btn);
        // Waits for both the server's record of the code and a toast, so the screen's handling of
        // the reply has run as well.
        idleUntil(() -> server.smsCode(phone) != null && toast() != null);
    }

    /**
     * Logs in on the login screen; returns the screen the app opens next.
     */
    protected Activity login(String phone, String password) throws Exception {
        final Activity login = Host.open(com.lantalin.secure.app.ui.LoginActivity.class);
        type(login, R.id.login_username, phone);
        type(login, R.id.login_password, password);
        // Counting toasts before the click lets any new toast, such as a refused login, end the
        // wait instead of timing out.
        int toasts = ShadowToast.shownToastCount();
        click(login, R.id.submit);
        idleUntil(() -> login.isFinishing() || user().getStatus() == User.STATUS_VERIFY || ShadowToast.shownToastCount() > toasts);
        return Host.openStarted();
    }

    /**
     * Registers through the screens from the start and returns the main screen.
     */
    protected Activity register(String phone, String password) throws Exception {
        Activity login = Host.open(com.lantalin.secure.app.ui.LoginActivity.class);
        click(login, R.id.register_label);
        final Activity register = Host.openStarted();
        requestCode(register, R.id.register_username, phone);
        type(register, R.id.register_validate_code, server.smsCode(phone));
        click(register, R.id.next_btn);
        // Child 1 of the ViewAnimator is the password step, shown once the code was accepted.
        idleUntil(() -> ((android.widget.ViewAnimator) register.findViewById(R.id.va)).getDisplayedChild() == 1);
        type(register, R.id.register_password, password);
        click(register, R.id.finish_btn);
        idleUntil(() -> register.isFinishing());
        return Host.openStarted();
    }
}
