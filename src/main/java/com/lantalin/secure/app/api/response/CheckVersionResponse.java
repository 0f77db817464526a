/*
 * JSON response whose data payload is parsed as a DBUpgrade record.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;
import com.lantalin.secure.app.db.DBUpgrade;

public class CheckVersionResponse extends JsonResponse<DBUpgrade>{
}
