/*
 * The type and data are fixed at construction; the one-argument constructor leaves data null, so
 * readers of getData must allow for null.
 */
package com.lantalin.secure.app.event;

/**
 * An EventBus message: a type code and optional data.
 */
public class Event {

    private final int type;
    private final Object data;

    public Event(int what) {
        this(what, null);
    }

    public Event(int what, Object obj) {
        this.type = what;
        this.data = obj;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
