/*
 * Event type for app-wide notifications, with codes for token expiry and logout and an optional
 * object.
 */
package com.lantalin.secure.app.event;

public class AppEvent extends Event{


    public static final int EVENT_TOKEN_EXPIRE = 4;
    public static final int EVENT_LOGOUT = 5;

    public AppEvent(int what) {
        super(what);
    }

    public AppEvent(int what,Object obj) {
        super(what,obj);
    }
}
