/*
 * Response for the GetMobileVCode request; as a NullResponse it carries no payload.
 */
package com.lantalin.secure.app.api.response;

public class GetMobileVCodeResponse extends NullResponse {
}
