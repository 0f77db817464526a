// Stand-in for the OpenUDID device-id library (not served by any registry).
// Written from the app's callers only; none of the maker's code. The id is random and kept in
// SharedPreferences, so it stays the same for this installation.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

    private static final String PREFS = "openudid_prefs";
    private static final String KEY_OPENUDID = "openudid";

    private static String openUDID;

    /**
     * Unlike the OpenUDID library, whose sync can finish later after asking other apps, this sets
     * the id before returning.
     */
    public static synchronized void sync(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_OPENUDID, "");
        if (id.isEmpty()) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            id = hex.toString();
            sp.edit().putString(KEY_OPENUDID, id).apply();
        }
        openUDID = id;
    }

    /**
     * Null until sync() has run.
     */
    public static String getOpenUDID() {
        return openUDID;
    }
}
