/*
 * JSON response whose data payload is parsed as a list of DBAccount records.
 */
package com.lantalin.secure.app.api.response;

import com.lantalin.secure.app.api.http.response.JsonResponse;
import com.lantalin.secure.app.db.DBAccount;

import java.util.List;

public class GetUerBindAccountListReponse extends JsonResponse<List<DBAccount>> {
}
