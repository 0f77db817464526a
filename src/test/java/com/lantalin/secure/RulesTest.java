/*
 * Checks the rules under every request without the UI. The StringUtils validators return 0 or the
 * string resource to show, and md5 has fixed digests. A signed request's sign field must hash the
 * sign key, a date and the fields. The response classes and HttpCallback must sort replies into
 * success, error and expired token. The signing test drives two builders through
 * APIExecute.CheckListener and waits with idleUntil for both callbacks. The HttpCallback test
 * feeds hand-built OkHttp responses straight into onResponse and then runs the main looper so that
 * what it posted fires.
 */
package com.lantalin.secure;

import android.text.InputType;

import com.google.gson.Gson;
import com.lantalin.secure.app.Config;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.APIExecute;
import com.lantalin.secure.app.api.http.HError;
import com.lantalin.secure.app.api.http.HttpCallback;
import com.lantalin.secure.app.api.http.request.JsonRequestBuilder;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.GetMobileVCodeResponse;
import com.lantalin.secure.app.api.response.LoginResponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.utils.TimeUtils;
import com.lantalin.secure.wiget.text.PwdEditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules every request rests on: input checks, hashing, signing and reading the reply.
 */
public class RulesTest extends AppTestBase {

    @Test
    public void validationsReturnTheMessageToToast() {
        // A result of 0 means valid; any other result is the resource id of the message. These
        // cases pin a valid number as eleven digits with a leading 1: ten digits fail, and so does
        // a leading 2.
        assertEquals(0, StringUtils.validatePhoneNumber("13800000001"));
        assertEquals(R.string.phone_number_empty, StringUtils.validatePhoneNumber(""));
        assertEquals(R.string.phone_number_invalid, StringUtils.validatePhoneNumber("1380000000"));
        assertEquals(R.string.phone_number_invalid, StringUtils.validatePhoneNumber("23800000001"));

        // Null counts as empty. Five and seventeen characters are both refused by the length
        // check.
        assertEquals(R.string.password_empty, StringUtils.validatePasswordLength(null));
        assertEquals(R.string.password_length_invalid, StringUtils.validatePasswordLength("12345"));
        assertEquals(R.string.password_length_invalid, StringUtils.validatePasswordLength("12345678901234567"));
        // "a b c d" has seven characters, so it passes the length check but fails
        // validatePassword. The two checks are separate, and the spaces are what validatePassword
        // refuses, while letters, digits and the symbols in "Ab1~!@#$" pass.
        assertEquals(0, StringUtils.validatePasswordLength("a b c d"));
        assertEquals(R.string.password_invalid, StringUtils.validatePassword("a b c d"));
        assertEquals(0, StringUtils.validatePassword("Ab1~!@#$"));
        // The password field keeps the keyboard's password variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
                new PwdEditText(RuntimeEnvironment.getApplication()).getInputType() & InputType.TYPE_MASK_VARIATION);

        // Four digits with a leading zero pass, so the leading zero counts as a digit. Three
        // digits fail, and so does a letter among four characters.
        assertEquals(0, StringUtils.validateCode("0123"));
        assertEquals(R.string.validate_code_empty, StringUtils.validateCode(""));
        assertEquals(R.string.validate_code_invalid, StringUtils.validateCode("123"));
        assertEquals(R.string.validate_code_invalid, StringUtils.validateCode("12a4"));
    }

    @Test
    public void md5IsLowerCaseHexAndTheSaltFollows() {
        // Fixed digests: any change to the case, the padding or the order of text and salt breaks
        // these.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.md5(""));
        assertEquals("e80b5017098950fc58aad83c8c14978e", StringUtils.md5("abc", "def"));
    }

    /**
     * The server takes the sign key, then its own date, then the fields; a sign made with
     * another date is refused.
     */
    @Test
    public void signPutsTheKeyAndTheServerDateBeforeTheFields() throws Exception {
        // Slot 0 receives the reply to a sign made with the current date, and slot 1 the reply to
        // one made two days earlier. Each slot ends holding either the response or the HError.
        final Object[] results = new Object[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            JsonRequestBuilder builder = new JsonRequestBuilder().url(API.GET_VCODE).addParam("mobile", "13800000001");
            builder.addSign("13800000001");
            // The offset is i times two days in milliseconds: 0 on the first pass and 172,800,000
            // on the second.
            long time = System.currentTimeMillis() - i * 2 * 24 * 60 * 60 * 1000L;
            // Calling onComplete(time) directly supplies the date that the sign is built from, so
            // the two passes differ only in that date.
            new APIExecute.CheckListener(null, builder, new ResponseListener<GetMobileVCodeResponse>() {
                @Override
                public void onSuccess(GetMobileVCodeResponse data) {
                    results[index] = data;
                }

                @Override
                public void onError(HError error) {
                    results[index] = error;
                }
            }, false).onComplete(time);
            if (i == 0) {
                // The body is only read on the first pass. The sign must be md5 of the sign key,
                // then the time as yyyy-MM-dd, then the text given to addSign.
                String sign = new Gson().fromJson(bodyOf(builder.build()), java.util.Map.class).get("sign").toString();
                assertEquals(StringUtils.md5(Config.getSignKey() + TimeUtils.format(new Date(time), "yyyy-MM-dd") + "13800000001"), sign);
            }
        }
        // Replies arrive asynchronously, so the test idles until both slots are filled. The
        // current date is accepted, and the two-day-old sign gets the server's sign error message.
        idleUntil(() -> results[0] != null && results[1] != null);
        assertTrue(results[0] instanceof GetMobileVCodeResponse);
        assertEquals("签名错误", ((HError) results[1]).getErrorMsg());
    }

    /**
     * Writes the request body into an okio buffer and reads it back as UTF-8. The request must
     * have a body, as the built JSON request does.
     */
    private static String bodyOf(Request request) throws Exception {
        okio.Buffer buffer = new okio.Buffer();
        request.body().writeTo(buffer);
        return buffer.readUtf8();
    }

    @Test
    public void responseCodes() {
        Gson gson = new Gson();
        // The code arrives as a JSON string. For NullResponse, "1" is success, "-2" is an expired
        // token, and any other code, such as "2", is a plain failure.
        NullResponse ok = gson.fromJson("{\"code\":\"1\"}", NullResponse.class);
        assertTrue(ok.isSuccess());
        assertFalse(ok.isTokenExpire());
        NullResponse expired = gson.fromJson("{\"code\":\"-2\",\"errorMsg\":\"x\"}", NullResponse.class);
        assertFalse(expired.isSuccess());
        assertTrue(expired.isTokenExpire());
        assertFalse(gson.fromJson("{\"code\":\"2\"}", NullResponse.class).isSuccess());

        // LoginResponse reads "2" differently: it counts as success with needVerify set, and data
        // carries only a token. Code "1" with a token and a key needs no verify.
        LoginResponse verify = gson.fromJson("{\"code\":\"2\",\"data\":{\"token\":\"t\"}}", LoginResponse.class);
        assertTrue(verify.isSuccess());
        assertTrue(verify.needVerify());
        assertEquals("t", verify.getData().token);
        LoginResponse login = gson.fromJson("{\"code\":\"1\",\"data\":{\"token\":\"t\",\"key\":\"k\"}}", LoginResponse.class);
        assertFalse(login.needVerify());
        assertEquals("k", login.getData().key);
    }

    /**
     * Non-200 and unreadable bodies end in the generic error, an error code reaches onError with
     * the server's message, and an expired token reaches only the token listener.
     */
    @Test
    public void httpCallbackBranches() throws Exception {
        // A 500 status is refused even when the body reports success, and an HTML body cannot be
        // parsed. Both end in error code -1002.
        assertEquals("-1002", reply(500, "{\"code\":\"1\"}")[0]);
        assertEquals("-1002", reply(200, "<html>")[0]);
        assertEquals("0:绑定码无效", reply(200, "{\"code\":\"0\",\"errorMsg\":\"绑定码无效\"}")[0]);
        assertEquals("1", reply(200, "{\"code\":\"1\"}")[0]);
        // An expired token reaches neither onSuccess nor onError, so slot 0 stays null; only
        // onExpire sets slot 1.
        Object[] expired = reply(200, "{\"code\":\"-2\",\"errorMsg\":\"x\"}");
        assertNull(expired[0]);
        assertEquals(true, expired[1]);
    }

    /**
     * Returns two slots: what reached the response listener, and whether onExpire ran.
     */
    private static Object[] reply(int code, String body) throws Exception {
        final Object[] result = new Object[2];
        HttpCallback callback = new HttpCallback(new ResponseListener<NullResponse>() {
            @Override
            public void onSuccess(NullResponse data) {
                result[0] = data.getCode();
            }

            @Override
            public void onError(HError error) {
                // Code -1002 is reduced to itself so that the assertions do not depend on its
                // message. Other errors become code:message, for example "0:绑定码无效".
                result[0] = "-1002".equals(error.getErrorCode()) ? "-1002" : error.getErrorCode() + ":" + error.getErrorMsg();
            }
        });
        callback.setTokenListener(new HttpCallback.TokenListener() {
            @Override
            public void onExpire() {
                result[1] = true;
            }

            @Override
            public void onInvalid() {
            }
        });
        Request request = new Request.Builder().url("http://127.0.0.1/").build();
        // onResponse is called directly with a null Call and a 200 or 500 response built around
        // the given body.
        callback.onResponse(null, new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
                .body(ResponseBody.create(MediaType.parse("application/json"), body)).build());
        // Runs what onResponse posted to the main thread before the slots are read.
        ShadowLooper.idleMainLooper();
        return result;
    }
}
