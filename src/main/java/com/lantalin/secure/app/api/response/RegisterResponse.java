/*
 * Registration JSON response whose payload carries a key and a token, shaped like the login
 * result.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;

public class RegisterResponse extends JsonResponse<RegisterResponse.Result>{
    public class Result {
        public String key;
        public String token;
    }
}
