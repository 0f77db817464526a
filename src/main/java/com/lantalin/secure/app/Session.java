/*
 * Built once with the App, it opens the "secure.db" database, creates the user and the activity
 * stack, and subscribes itself to the default EventBus. HttpExecutor's token listener posts logout
 * and token-expiry events from OkHttp's threads. ThreadMode.MAIN moves their handling to the main
 * thread, where activities may be finished and started. The remaining getters expose build and
 * device facts.
 */
package com.lantalin.secure.app;

import android.content.Intent;

import com.lantalin.secure.BuildConfig;
import com.lantalin.secure.app.db.DaoMaster;
import com.lantalin.secure.app.db.DaoSession;
import com.lantalin.secure.app.event.AppEvent;
import com.lantalin.secure.app.manager.DynamicPwdManager;
import com.lantalin.secure.app.ui.LoginActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * What the whole app shares while it runs: the user, the open activities and the database. It
 * also ends the login when the user logs out or the server reports the token expired.
 */
public class Session {

    private final App app;
    private final User user;
    private final ActivityStack activityStack = new ActivityStack();
    private final DaoSession daoSession;

    public Session(App app) {
        this.app = app;
        user = new User();
        // getWritableDatabase runs on the calling thread, and through DaoMaster.OpenHelper it
        // creates or upgrades the tables before the session exists.
        daoSession = new DaoMaster(new DaoMaster.OpenHelper(app, "secure.db").getWritableDatabase()).newSession();
        // Registering here lets the Session receive logout events from the moment it is built.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppEvent event) {
        // Both event types end the login the same way; other AppEvent types are ignored.
        if (event.getType() == AppEvent.EVENT_LOGOUT || event.getType() == AppEvent.EVENT_TOKEN_EXPIRE) {
            user.logout();
            DynamicPwdManager.getInstance().stop(app);
            // Finishing runs before LoginActivity starts, so the new screen cannot be among those
            // finished.
            activityStack.finishAll();
            // The App is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK to start an
            // activity from it.
            app.startActivity(new Intent(app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public User getUser() {
        return user;
    }

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    public int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The first IPv4 address of this device that is not a loopback one, else "".
     */
    public String getIp() {
        try {
            // Interfaces and their addresses are taken in the order the system lists them, and the
            // first match wins. Any exception, such as one from listing the interfaces, ends in
            // "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getPackageName() {
        return app.getPackageName();
    }

    public String getAppName() {
        return app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
    }
}
