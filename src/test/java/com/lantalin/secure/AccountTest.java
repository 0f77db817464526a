/*
 * Robolectric tests that drive the account screens end to end against the server object from
 * AppTestBase, reading SMS codes and TOTP keys from it. Most tests register first, log out where
 * needed, and then check screens, toasts and the User state. Screens that move on are awaited with
 * idleUntil before their result is asserted.
 */
package com.lantalin.secure;

import android.app.Activity;
import android.content.Intent;
import android.widget.ViewAnimator;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.User;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.app.service.DynamicPwdService;
import com.lantalin.secure.app.ui.AccountListActivity;
import com.lantalin.secure.app.ui.LoginActivity;
import com.lantalin.secure.app.ui.MainActivity;
import com.lantalin.secure.app.ui.RegisterActivity;
import com.lantalin.secure.app.ui.ResetPwdActivity;
import com.lantalin.secure.app.ui.SecurityPhoneActivity;
import com.lantalin.secure.app.ui.VerifyLoginActivity;
import com.lantalin.secure.standin.Host;

import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    /**
     * Eleven digits starting with 1, so it passes StringUtils' phone check.
     */
    private static final String PHONE = "13800000001";
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void registerStoresTheUserAndOpensMain() throws Exception {
        Activity main = register(PHONE, "secret1");
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(PHONE, user().getPhoneNum());
        assertEquals(User.STATUS_LOGIN, user().getStatus());
        // Registering alone logs the user in and stores the server's TOTP key for this phone.
        assertEquals(server.totpKey(PHONE), user().getKey());
    }

    @Test
    public void loginOpensMainAndAWrongPasswordIsRefused() throws Exception {
        register(PHONE, "secret1");
        // Logging out first makes the next login start from a logged-out user.
        user().logout();
        login(PHONE, "secret2");
        // The wrong password shows the refusal toast, and the correct one still works afterwards.
        assertEquals("手机号或密码错误", toast());
        assertEquals(MainActivity.class, login(PHONE, "secret1").getClass());
        assertEquals(User.STATUS_LOGIN, user().getStatus());
    }

    @Test
    public void loginFromANewDeviceIsVerifiedBySms() throws Exception {
        register(PHONE, "secret1");
        user().logout();
        // Clearing OpenUDID's preferences and syncing again gives the device a new id, so the same
        // phone and password now count as a new device.
        App.getInstance().getSharedPreferences("openudid_prefs", 0).edit().clear().commit();
        OpenUDID_manager.sync(App.getInstance());

        final Activity verify = login(PHONE, "secret1");
        assertEquals(VerifyLoginActivity.class, verify.getClass());
        // The user waits in STATUS_VERIFY until the SMS code is confirmed.
        assertEquals(User.STATUS_VERIFY, user().getStatus());
        click(verify, R.id.validate_code_btn);
        // The code exists on the server only once the request completes, hence the wait.
        idleUntil(() -> server.smsCode(PHONE) != null);
        type(verify, R.id.validate_code, server.smsCode(PHONE));
        click(verify, R.id.ok_btn);
        idleUntil(verify::isFinishing);
        assertEquals(MainActivity.class, Host.openStarted().getClass());
        assertEquals(server.totpKey(PHONE), user().getKey());

        user().logout();
        // A second login from this device skips verification and opens MainActivity directly.
        assertEquals(MainActivity.class, login(PHONE, "secret1").getClass());
    }

    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        register(PHONE, "secret1");
        user().logout();
        final Activity reset = Host.open(ResetPwdActivity.class);
        requestCode(reset, R.id.register_username, PHONE);
        type(reset, R.id.register_validate_code, server.smsCode(PHONE));
        click(reset, R.id.next_btn);
        // Child 1 of the ViewAnimator is the page for the new password, reached once the code is
        // accepted.
        idleUntil(() -> ((ViewAnimator) reset.findViewById(R.id.va)).getDisplayedChild() == 1);
        type(reset, R.id.register_password, "secret9");
        click(reset, R.id.finish_btn);
        idleUntil(reset::isFinishing);

        login(PHONE, "secret1");
        // The old password is refused and the new one is accepted.
        assertEquals("手机号或密码错误", toast());
        assertEquals(MainActivity.class, login(PHONE, "secret9").getClass());
    }

    @Test
    public void smsCodeCountsDownAndRefusesAnotherWithinAMinute() throws Exception {
        Activity register = Host.open(RegisterActivity.class);
        requestCode(register, R.id.register_username, PHONE);
        String first = server.smsCode(PHONE);
        // While counting down, the button shows seconds such as "59s" and is disabled.
        assertTrue(text(register, R.id.validate_code_btn).matches("\\d+s"));
        assertFalse(register.findViewById(R.id.validate_code_btn).isEnabled());

        click(register, R.id.validate_code_btn);
        assertEquals("请求验证码过于频繁，请稍后在试", toast());
        // A second request within the minute is refused, and the server still holds the first
        // code.
        assertEquals(first, server.smsCode(PHONE));

        // Advancing the main looper 61 seconds, past the minute, ends the countdown and re-enables
        // the button.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("重新获取", text(register, R.id.validate_code_btn));
        assertTrue(register.findViewById(R.id.validate_code_btn).isEnabled());
    }

    @Test
    public void changePhoneLogsOutAndTheNewPhoneLogsIn() throws Exception {
        Activity main = register(PHONE, "secret1");
        showMine(main);
        click(main, R.id.my_phone_layout);
        final Activity change = Host.openStarted();
        assertEquals(SecurityPhoneActivity.class, change.getClass());
        // The current phone is shown masked, keeping its first three and last four digits.
        assertEquals("138****0001", text(change, R.id.curr_phone_num));
        type(change, R.id.curr_password, "secret1");
        click(change, R.id.next_btn);
        idleUntil(() -> ((ViewAnimator) change.findViewById(R.id.va)).getDisplayedChild() == 1);
        requestCode(change, R.id.new_phone_num, "13900000002");
        type(change, R.id.validate_code, server.smsCode("13900000002"));
        click(change, R.id.finish_btn);
        idleUntil(change::isFinishing);

        // Changing the phone logs out: the login screen opens, the token is gone and the main
        // screen is finishing.
        assertEquals(LoginActivity.class, Host.openStarted().getClass());
        assertNull(user().getToken());
        assertTrue(main.isFinishing());
        login(PHONE, "secret1");
        assertEquals("手机号或密码错误", toast());
        // The old phone no longer logs in, while the new phone works with the unchanged password.
        assertEquals(MainActivity.class, login("13900000002", "secret1").getClass());
    }

    @Test
    public void exitAfterConfirmingLogsOutToLogin() throws Exception {
        Activity main = register(PHONE, "secret1");
        showMine(main);
        click(main, R.id.my_exit_layout);
        confirm();
        idleUntil(main::isFinishing);

        assertEquals(LoginActivity.class, Host.openStarted().getClass());
        // Exiting keeps the phone number but drops the token and leaves the user in STATUS_TEMP.
        assertEquals(User.STATUS_TEMP, user().getStatus());
        assertNull(user().getToken());
        assertEquals(PHONE, user().getPhoneNum());
    }

    @Test
    public void anExpiredTokenLogsOutToLogin() throws Exception {
        register(PHONE, "secret1");
        server.dropToken(PHONE);
        final Activity list = Host.open(AccountListActivity.class);
        // The server no longer knows the token, so the list's request gets a token-expiry reply.
        // HttpExecutor's listener posts the event, and Session finishes every activity and opens
        // LoginActivity.
        idleUntil(list::isFinishing);
        assertEquals(LoginActivity.class, Host.openStarted().getClass());
        assertNull(user().getToken());
    }

    @Test
    public void signedRequestsUseTheServerClockAndAClockChangeResyncs() throws Exception {
        // Two days ahead, the sign's date only matches when the offset was fetched first.
        server.setClockSkew(2 * DAY);
        register(PHONE, "secret1");
        // The estimated server time must be two days ahead of the device clock, to within one
        // minute.
        assertEquals(2 * DAY, ServerTimeManager.getInstance().getCurrentServerTime() - System.currentTimeMillis(), 60000);

        // The service is created before the broadcast; the test then expects the offset to follow
        // the new four-day skew.
        Robolectric.buildService(DynamicPwdService.class).create();
        server.setClockSkew(4 * DAY);
        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        idleUntil(() -> ServerTimeManager.getInstance().getCurrentServerTime() - System.currentTimeMillis() > 3 * DAY);
        // The resync does not end the login.
        assertNotNull(user().getToken());
    }
}
