/*
 * Base for JSON responses with no data, typed with a Void payload.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;

public class NullResponse extends JsonResponse<Void>{

}
