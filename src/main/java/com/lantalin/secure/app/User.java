/*
 * Keeps the user's id, token, key, phone number and status in memory, mirrored in an SP store
 * named "USER". The constructor loads every field from that store, and each store method updates
 * the field and its stored copy together. storeUserInfo writes all four values before posting a
 * UserEvent, and logout clears the credentials.
 */
package com.lantalin.secure.app;

import com.lantalin.secure.app.event.UserEvent;
import com.lantalin.secure.utils.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class User {

    private final String SP_KEY_USER_ID = "user.id";
    private final String SP_KEY_TOKEN = "user.token";
    private final String SP_KEY_USER_KEY = "user.key";
    private final String SP_KEY_PHONE_NUMBER = "user.phone.num";
    private final String SP_KEY_STATUS = "user.status";

    public static final int STATUS_TEMP = 0;
    public static final int STATUS_LOGIN = 1;
    public static final int STATUS_VERIFY = 2;

    private long id;
    private String token;
    private String key;
    private String phoneNum;
    private int status;

    private SP userSP;

    public User() {
        userSP = new SP("USER");
        init();
    }

    private void init() {
        // Missing entries fall back to id 0, null strings and STATUS_TEMP, so a fresh install
        // starts as a temporary user with no token.
        id = userSP.getLong(SP_KEY_USER_ID, 0);
        token = userSP.getString(SP_KEY_TOKEN, null);
        key = userSP.getString(SP_KEY_USER_KEY, null);
        phoneNum = userSP.getString(SP_KEY_PHONE_NUMBER, null);
        status = userSP.getInt(SP_KEY_STATUS, STATUS_TEMP);
    }

    public boolean isTokenExist() {
        // Both token and key must be non-empty; a token without its key counts as absent.
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(key)) {
            return false;
        }
        return true;
    }

    public void storeUserInfo(String phoneNum, String token, String key, int status) {
        storePhoneNumber(phoneNum);
        storeToken(token);
        storeStatus(status);
        storeKey(key);
        // Posted only after all four stores, so a subscriber calling the getters sees the new
        // values.
        EventBus.getDefault().post(new UserEvent(2));
    }

    public void storePhoneNumber(String phoneNum) {
        this.phoneNum = phoneNum;
        userSP.putString(SP_KEY_PHONE_NUMBER, phoneNum);
    }

    public void storeToken(String token) {
        this.token = token;
        userSP.putString(SP_KEY_TOKEN, token);
    }

    public void storeStatus(int status) {
        this.status = status;
        userSP.putInt(SP_KEY_STATUS, status);
    }

    public void storeKey(String key) {
        this.key = key;
        userSP.putString(SP_KEY_USER_KEY, key);
    }

    public String getKey() {
        return key;
    }

    public String getToken() {
        return token;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public int getStatus() {
        return status;
    }

    public String getDisplayPhoneNumber() {
        String displayPhoneNum = null;
        if (!StringUtils.isEmpty(phoneNum)) {
            StringBuilder sb = new StringBuilder(phoneNum);
            // Masks characters 3 to 6, so "13812345678" becomes "138****5678". The end index is
            // clamped to the length, so "12345" becomes "123****", but fewer than 3 characters
            // throws StringIndexOutOfBoundsException.
            sb.replace(3, 7, "****");
            displayPhoneNum = sb.toString();
        }

        return displayPhoneNum;
    }

    /**
     * Clears token and key and resets status to STATUS_TEMP in memory and storage; id and phone
     * number stay, so isTokenExist turns false while getDisplayPhoneNumber still works.
     */
    public void logout() {
        token = null;

        key  = null;

        status = STATUS_TEMP;

        userSP.putString(SP_KEY_TOKEN, token);
        userSP.putString(SP_KEY_USER_KEY, key);
        userSP.putInt(SP_KEY_STATUS, status);
    }
}
