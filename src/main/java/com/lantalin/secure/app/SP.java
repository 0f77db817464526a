/*
 * Reads and writes one private SharedPreferences file, which it gets through the App singleton, so
 * App.getInstance() must be set before the constructor runs. Each put opens its own editor and
 * calls apply(), which updates memory at once and writes the file in the background.
 */
package com.lantalin.secure.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named SharedPreferences file of the app.
 */
public class SP {

    private final SharedPreferences sp;

    public SP(String name) {
        sp = App.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }
}
