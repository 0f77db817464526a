/*
 * Event type for user notifications; its one code marks a successful account binding.
 */
package com.lantalin.secure.app.event;

public class UserEvent  extends Event {

    public static final int BIND_ACCOUNT_SUCCESS  = 4;

    public UserEvent(int what) {
        super(what);
    }

    public UserEvent(int what, Object obj) {
        super(what, obj);
    }
}
