/*
 * JSON response whose payload holds the server time as a single string field.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;

public class GetServerTimeResponse extends JsonResponse<GetServerTimeResponse.Result>{

    public class Result {
        public String time;
    }
}
