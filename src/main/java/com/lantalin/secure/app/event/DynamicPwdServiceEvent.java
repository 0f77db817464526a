/*
 * Event type for the dynamic password service: start, stop, pending, complete, error and password
 * progress codes, each with an optional attached object.
 */
package com.lantalin.secure.app.event;

public class DynamicPwdServiceEvent extends Event {

    //service
    public static final int EVENT_SERVER_START = 4;
    /**
     * These codes overlap those of AppEvent and UserEvent, which also start at 4, so a code is
     * only meaningful together with its event class.
     */
    public static final int EVENT_SERVER_STOP = 5;
    public static final int EVENT_SERVER_PENDING = 6;
    public static final int EVENT_SERVER_COMPLETE = 7;
    public static final int EVENT_SERVER_ERROR = 8;
    public static final int EVENT_UPDATE_PWD_PROGRESS = 9;


    public DynamicPwdServiceEvent(int what) {
        super(what);
    }

    public DynamicPwdServiceEvent(int what,Object obj) {
        super(what,obj);
    }
}
