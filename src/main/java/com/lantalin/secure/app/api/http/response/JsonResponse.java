/*
 * Both checks call equals on the constant, so a null code makes them false instead of throwing; a
 * code such as "0" is neither success nor token expiry.
 */
package com.lantalin.secure.app.api.http.response;

/**
 * Every reply of the server: {"code", "errorMsg", "data"}.
 */
public class JsonResponse<T> {
    public static final String SUCCESS = "1";
    public static final String TOKEN_EXPIRE = "-2";

    public String code;
    public String errorMsg;
    protected T data;

    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return SUCCESS.equals(code);
    }

    public boolean isTokenExpire() {
        return TOKEN_EXPIRE.equals(code);
    }
}
