/*
 * Pairs an error code with its message, both strings set once by the constructor and never
 * changed.
 */
package com.lantalin.secure.app.api.http;

public class HError {

    private final String errorCode;
    private final String errorMsg;

    public HError(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
