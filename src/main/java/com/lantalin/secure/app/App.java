/*
 * Application subclass that keeps a static handle to itself and owns the Session it creates, then
 * starts push, analytics and location services when the process starts. onCreate stores the
 * instance before anything else, so getInstance returns null until then, and the Session exists
 * before the three init steps run.
 */
package com.lantalin.secure.app;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.lantalin.secure.app.manager.MapManager;
import com.umeng.analytics.MobclickAgent;

import org.openudid.OpenUDID_manager;

public class App extends Application {

    private static App mInstance;

    private Session session;

    public void onCreate() {
        super.onCreate();

        mInstance = this;

        OpenUDID_manager.sync(this);

        session = new Session(this);

        initJPush();
        initUmeng();
        initLocation();
    }

    private void initJPush() {
        // Push debug logging follows the build's DEBUG flag, which is false in this build.
        JPushInterface.setDebugMode(Constants.DEBUG);
        JPushInterface.init(getApplicationContext());
    }

    private void initUmeng() {
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
        MobclickAgent.openActivityDurationTrack(false);
    }

    private void initLocation() {
        MapManager.getDefault().startLocation(this);
    }

    public static App getInstance() {
        return mInstance;
    }

    public Session getSession() {
        return session;
    }
}
