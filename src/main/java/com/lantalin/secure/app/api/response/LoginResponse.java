/*
 * Login JSON response whose payload carries a key and a token; the VERIFY code also counts as
 * success.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;

public class LoginResponse extends JsonResponse<LoginResponse.Result>{
    public static final String VERIFY = "2";

    @Override
    public boolean isSuccess() {
        // Counting VERIFY as success sends such responses down the success path, where
        // needVerify() tells the two cases apart.
        return SUCCESS.equals(code) || VERIFY.equals(code);
    }

    public boolean needVerify() {
        return VERIFY.equals(code);
    }

    public class Result {
        public String key;
        public String token;
    }
}
