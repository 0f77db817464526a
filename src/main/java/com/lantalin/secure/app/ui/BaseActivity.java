/*
 * Base for the app's activities. On creation it caches the App singleton, its Session, the current
 * User and the session's ActivityStack for subclasses, and adds itself to that stack. It also
 * reports page start and end to MobclickAgent on resume and pause.
 */
package com.lantalin.secure.app.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lantalin.secure.app.ActivityStack;
import com.lantalin.secure.app.App;
import com.lantalin.secure.app.Session;
import com.lantalin.secure.app.User;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends AppCompatActivity {
    protected App app;
    protected Session session;

    protected User user;
    protected ActivityStack activityStack;

    public ActivityStack getActivityStack() {
        return activityStack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        session = app.getSession();
        user = session.getUser();
        activityStack = session.getActivityStack();
        addToStack();
    }

    protected void addToStack() {
        activityStack.add(this);
    }

    protected void removeFromStack() {
        activityStack.remove(this);
    }

    /**
     * The fully qualified class name serves as the analytics page name unless a subclass overrides
     * this method.
     */
    protected String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public void finish() {
        // Removal happens both here and in onDestroy. A page leaves the stack as soon as it
        // finishes, and also when it is destroyed without finish.
        super.finish();
        removeFromStack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here is paired with onPageEnd in onPause, under the same page name.
        MobclickAgent.onPageStart(getPageName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getPageName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeFromStack();
    }
}
