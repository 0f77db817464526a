/*
 * Native getters backed by the "security" library, which the static initializer loads before first
 * use.
 */
package com.lantalin.secure.app;

public class Config {
    public static native String getPWDSalt();
    public static native String getSignKey();
    public static native int getKeyShiftNum();
    public static native int getHmacStep();

    static {
        System.loadLibrary("security");
    }
}
