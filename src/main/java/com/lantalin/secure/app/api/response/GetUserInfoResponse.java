/*
 * JSON response whose payload carries a token string and a nullable numeric user id.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;

public class GetUserInfoResponse extends JsonResponse<GetUserInfoResponse.Result> {

    public class Result {
        public String token;
        public Long userId;
    }
}
