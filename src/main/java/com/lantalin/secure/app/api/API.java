/*
 * Builds and sends every signed JSON request the app makes to its account and device-binding
 * service. Each public method fills a fresh JsonRequestBuilder with an endpoint URL, form
 * parameters and signature parts (usually the mobile number), then hands it to APIExecute. Almost
 * all requests go through checkExecute, which first runs a server time check and then adds the
 * server date and the sign key to the signature before sending. Results come back through the
 * caller's typed ResponseListener, and the boolean passed on decides whether a progress bar is
 * shown.
 */
package com.lantalin.secure.app.api;

import android.app.Activity;

import com.lantalin.secure.app.Config;
import com.lantalin.secure.app.api.http.request.JsonRequestBuilder;
import com.lantalin.secure.app.api.http.response.ResponseListener;
import com.lantalin.secure.app.api.response.CheckVersionResponse;
import com.lantalin.secure.app.api.response.GetMobileVCodeResponse;
import com.lantalin.secure.app.api.response.GetUerBindAccountListReponse;
import com.lantalin.secure.app.api.response.GetUserInfoResponse;
import com.lantalin.secure.app.api.response.LoginResponse;
import com.lantalin.secure.app.api.response.NullResponse;
import com.lantalin.secure.app.api.response.RegisterResponse;
import com.lantalin.secure.utils.StringUtils;

/**
 * Every endpoint constant below is made by joining BASE_URL and a path once, when the class loads.
 * BASE_URL is the "api.base.url" system property if it is set, and RELEASE_URL otherwise. Setting
 * that property after API has loaded changes none of the endpoints.
 */
public class API {

    // ======= 基础 =======
    public static final String TEST_URL1 = "http://192.168.2.29:8080/";
    public static final String TEST_URL2 = "http://192.168.1.7:9999/";
    public static final String TEST_URL3 = "https://secrity.test.partner.example/";

    public static final String RELEASE_URL = "https://secure.service.example/";
    // ========= API =========
    public static final String BASE_URL                  = System.getProperty("api.base.url", RELEASE_URL);
    /**
     * ABOUT and HELP are full addresses and do not use BASE_URL, so setting the base-url property
     * does not move them.
     */
    public static final String ABOUT                     = "http://secure.service.example/aboutUs.html";
    public static final String HELP                      = "http://secure.service.example/help.html";
    // ========= 用户协议 =========
    public static final String USER_AGREEMENT            = "http://z.partner.example/mm/api/share/article-detail-1563";
    /** 登录 */
    public static final String LOGIN                     = BASE_URL + "usersPhone/login.do";
    /** 注册 */
    public static final String REGISTER                  = BASE_URL + "usersPhone/register.do";
    /** 重置密码 */
    public static final String RESET                     = BASE_URL + "usersPhone/findPassword.do";
    /** 获取短信验证码 */
    public static final String GET_VCODE                 = BASE_URL + "usersPhone/getSmsCode.do";
    /** 检查短信验证码 */
    public static final String CHECK_VCODE               = BASE_URL + "usersPhone/checkSmsCode.do";
    /** 验证登录 */
    public static final String VERIFY_LOGIN              = BASE_URL + "usersPhone/verifyLogin.do";
    /** 获取用户信息 */
    public static final String GET_USER_INFO             = BASE_URL + "usersPhone/findUserInfo.do";
    /** 更改手机号码 */
    public static final String CHANGE_PHONE_NUMBER       = BASE_URL + "usersPhone/changePhoneNumber.do";
    /** 获取服务器当前时间获取时间 **/
    public static final String GET_SERVER_OFFSET_TIME    = BASE_URL + "time.do?time=%d";
    /** 扫码绑定 */
    public static final String BIND_QRCODE               = BASE_URL + "binding.do";
    /** 手动输入绑定 */
    public static final String BIND_BY_INPUT             = BASE_URL + "bindingByHand.do";
    /** 获取用户绑定的账号列表 */
    public static final String GET_USER_BIND_LIST        = BASE_URL + "getBindingInfo.do";
    /** 退出登录 */
    public static final String LOGOUT                    = BASE_URL + "usersPhone/logout.do";
    /** 检测新版 */
    public static final String CHECK_VERSION             = BASE_URL + "checkVersion.do";
    /** 验证密码 */
    public static final String CHECK_PWD                 = BASE_URL + "usersPhone/checkPassWord.do";
    /** 绑定极光ID */
    public static final String UPDATE_JPUSH_ID           = BASE_URL + "usersPhone/uploadRegistrationId.do";


    // ======= 获取短信验证码 =======
    public static void getMobileVCode(String mobile, int type, ResponseListener<GetMobileVCodeResponse> listener) {
        // This call has no Activity, so the checkExecute overload it uses passes a null context
        // and never shows a progress bar.
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(GET_VCODE);
        builder.addParam("mobile", mobile);
        builder.addParam("type", type);

        // Only the mobile number is signed here. The date and the sign key are put ahead of it
        // later, in APIExecute.CheckListener.onComplete.
        builder.addSign(mobile);

        APIExecute.checkExecute(builder, listener);
    }

    // ======= 校验短信验证码 =======
    public static void checkMobileVCode(Activity context, String mobile, String vCode, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(CHECK_VCODE);
        // The same mobile number goes under "username" here, while getMobileVCode sends it under
        // "mobile".
        builder.addParam("username", mobile);
        builder.addParam("smsCode", vCode);

        // The mobile and the code are signed in this order, so the order of these two calls sets
        // the order of the parts in the signature.
        builder.addSign(mobile);
        builder.addSign(vCode);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    // ======= 注册 =======
    public static void register(Activity context, String mobile, String password, String smsCode, ResponseListener<RegisterResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(REGISTER);
        builder.addParam("username", mobile);
        // The password is salted and hashed before it goes into the request, so the plain text is
        // never sent. Register, reset, login and checkPwd all hash it the same way with the same
        // salt. If one of them changes its hashing, its hash will no longer match the ones the
        // others send.
        builder.addParam("password", StringUtils.md5(password, Config.getPWDSalt()));
        builder.addParam("smsCode", smsCode);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    // ======= 重置密码 =======
    public static void reset(Activity context, String mobile, String password, String smsCode, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(RESET);
        builder.addParam("username", mobile);
        builder.addParam("password", StringUtils.md5(password, Config.getPWDSalt()));
        builder.addParam("smsCode", smsCode);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    // ======= 登录 =======
    public static void login(Activity context, String mobile, String password, ResponseListener<LoginResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(LOGIN);
        builder.addParam("username", mobile);
        builder.addParam("password", StringUtils.md5(password, Config.getPWDSalt()));

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    // ======= 验证登录 =======
    public static void verifyLogin(Activity context, String mobile, String token, String smsCode, ResponseListener<LoginResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(VERIFY_LOGIN);
        builder.addParam("username", mobile);
        // Login verification sends the token and the SMS code, not a password, and only the mobile
        // number is signed.
        builder.addParam("token", token);
        builder.addParam("smsCode", smsCode);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }


    // =======　获取用户数据接口　=======
    public static void getUserInfo(Activity context, String token, ResponseListener<GetUserInfoResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(GET_USER_INFO);
        // No signature part is added here, so the signature holds only the sign key and the date
        // that CheckListener adds before sending.
        builder.addParam("token", token);

        APIExecute.checkExecute(context, builder, listener);
    }

    // =======　获取服务器当前时间获取时间 =======
    public static void getServerOffsetTime(long time, ResponseListener<Long> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        // The format fills the %d in the path with the given long. For example, time 12345 gives
        // "…time.do?time=12345" on the base URL.
        builder.url(String.format(API.GET_SERVER_OFFSET_TIME, time));

        // The plain execute skips the server time check. No date or sign key is added to the
        // signature, no progress bar is shown, and the listener receives a Long.
        APIExecute.execute(builder, listener);
    }

    // =======　修改手机号码　=======
    public static void changePhoneNumber(Activity context, String token, String mobile, String newMobile, String smsCode, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(CHANGE_PHONE_NUMBER);
        builder.addParam("token", token);
        builder.addParam("username", mobile);
        // Only the current mobile number is signed. The new number and the SMS code are sent but
        // are not part of the signature.
        builder.addParam("newUserphone", newMobile);
        builder.addParam("smsCode", smsCode);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    // =======　绑定设备　=======
    public static void bindQrcode(Activity context, String token, String mobile, String featureCode, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(BIND_QRCODE);
        builder.addParam("token", token);
        builder.addParam("username", mobile);
        builder.addParam("featureCode", featureCode);

        builder.addSign(mobile);

        // The three-argument overload is used here, so binding runs without a progress bar.
        APIExecute.checkExecute(context, builder, listener);
    }

    // =======　手动输入　=======
    public static void bindByInput(Activity context, String token, String mobile, String plainFeatureCode, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(BIND_BY_INPUT);
        builder.addParam("token", token);
        builder.addParam("username", mobile);
        // Manual binding sends its code under "plainFeatureCode", while QR binding sends it under
        // "featureCode".
        builder.addParam("plainFeatureCode", plainFeatureCode);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener);
    }

    // =======　获取用户绑定的账号列表　=======
    public static void getUserBindAccountList(Activity context, String token, String mobile, ResponseListener<GetUerBindAccountListReponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(GET_USER_BIND_LIST);

        builder.addParam("token", token);
        builder.addParam("username", mobile);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener);
    }

    // =======　退出登录　=======
    public static void logout(Activity context, String token, String mobile, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(LOGOUT);

        builder.addParam("token", token);
        builder.addParam("username", mobile);

        builder.addSign(mobile);

        // Logout shows a progress bar while its request runs.
        APIExecute.checkExecute(context, builder, listener, true);
    }

    // =======　检测新版　=======
    public static void checkVersion(Activity context, String token, String mobile, int versionCode, boolean showProgressBar, ResponseListener<CheckVersionResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(CHECK_VERSION);

        builder.addParam("token", token);
        builder.addParam("username", mobile);
        builder.addParam("versionCode", versionCode);

        builder.addSign(mobile);

        // The caller decides whether a progress bar appears. This lets a version check run
        // silently, for example in the background.
        APIExecute.checkExecute(context, builder, listener, showProgressBar);
    }

    // =======　验证密码　=======
    public static void checkPwd(Activity context, String token, String mobile, String password, ResponseListener<LoginResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(CHECK_PWD);

        builder.addParam("token", token);
        builder.addParam("username", mobile);
        builder.addParam("password", StringUtils.md5(password, Config.getPWDSalt()));

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, true);
    }

    /**
     * This request carries no token, only the username and the registration ID. It passes false,
     * so no progress bar is shown.
     */
    public static void bindJpushToken(Activity context, String mobile, String registrationID, ResponseListener<NullResponse> listener) {
        JsonRequestBuilder builder = new JsonRequestBuilder();
        builder.url(UPDATE_JPUSH_ID);

        builder.addParam("username", mobile);
        builder.addParam("registrationID", registrationID);

        builder.addSign(mobile);

        APIExecute.checkExecute(context, builder, listener, false);
    }

}
