/*
 * Covers binding a partner account and the six-digit password that follows it, through the
 * screens. It tries a typed bind code, a QR frame fed to the shadow camera, the digits shown once
 * DynamicPwdService runs, and the account list with its refresh and add menu. Each test adds an
 * account on the StandInServer, registers, and opens the scanner through openScanner. The digits
 * are checked with rfc6238, a separate HMAC-SHA1 computation on the server's key.
 */
package com.lantalin.secure;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ViewAnimator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantalin.secure.app.App;
import com.lantalin.secure.app.manager.ServerTimeManager;
import com.lantalin.secure.app.service.DynamicPwdService;
import com.lantalin.secure.app.ui.AccountListActivity;
import com.lantalin.secure.app.ui.CaptureActivity;
import com.lantalin.secure.app.ui.MainActivity;
import com.lantalin.secure.standin.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PasswordTest extends AppTestBase {

    private static final String PHONE = "13800000001";
    /**
     * The six TextViews that each show one digit of the password, in reading order.
     */
    private static final int[] DIGITS = {R.id.pw1, R.id.pw2, R.id.pw3, R.id.pw4, R.id.pw5, R.id.pw6};

    /**
     * Child 0 of the main screen's ViewAnimator is the QR prompt, and child 1 is the digits.
     */
    private static int displayed(Activity main) {
        return ((ViewAnimator) main.findViewById(R.id.va)).getDisplayedChild();
    }

    /**
     * The QR prompt asks for the camera first (request code 100), then opens the scanner.
     */
    private Activity openScanner(Activity main) throws Exception {
        click(main, R.id.qrcode_btn);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // The grant on the shadow application must come before the callback. The callback is
        // called by hand so the activity goes on to start the scanner.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        return Host.openStarted();
    }

    @Test
    public void typedCodeBindsAndTheQrPromptTurnsIntoTheDigits() throws Exception {
        server.addPartnerAccount("合作方A", "FEATURE-A", "PLAIN-A");
        Activity main = register(PHONE, "secret1");
        idleUntil(() -> displayed(main) == 0);
        final Activity scanner = openScanner(main);

        // An empty code is refused at once with a toast.
        click(scanner, R.id.ok_btn);
        assertEquals("请输入绑定码", toast());
        // The server refuses an unknown code in its reply, so the toast is awaited and the scanner
        // stays open.
        type(scanner, R.id.qrcode, "PLAIN-X");
        click(scanner, R.id.ok_btn);
        idleUntil(() -> "绑定码无效".equals(toast()));
        assertTrue(!scanner.isFinishing());

        type(scanner, R.id.qrcode, "PLAIN-A");
        click(scanner, R.id.ok_btn);
        idleUntil(scanner::isFinishing);
        assertEquals(1, displayed(main));
        assertEquals("合作方A", App.getInstance().getSession().getDaoSession().getDBAccountDao().loadAll().get(0).getRelatedName());
    }

    @Test
    public void scannedQrCodeBindsTheAccount() throws Exception {
        server.addPartnerAccount("合作方B", "FEATURE-B", "PLAIN-B");
        Activity main = register(PHONE, "secret1");
        final Activity scanner = openScanner(main);
        assertEquals(CaptureActivity.class, scanner.getClass());

        // The scanner's private camera field gives the preview size the frame must match.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR carries the second value passed to addPartnerAccount, while the typed path uses
        // the third.
        BitMatrix qr = new QRCodeWriter().encode("FEATURE-B", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 holds a full luma plane followed by chroma, width * height * 3 / 2 bytes in all. A
        // 640 by 480 preview gives 307200 + 153600 = 460800. Filling with 128 leaves the chroma
        // neutral.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules get luma 0 and light ones 255, giving a black-on-white code.
                nv21[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
        idleUntil(scanner::isFinishing);
        assertEquals(1, displayed(main));
    }

    @Test
    public void digitsAreTheTotpOfTheKeyAndTheServerTime() throws Exception {
        server.addPartnerAccount("合作方A", "FEATURE-A", "PLAIN-A");
        Activity main = register(PHONE, "secret1");
        Activity scanner = openScanner(main);
        type(scanner, R.id.qrcode, "PLAIN-A");
        click(scanner, R.id.ok_btn);
        idleUntil(scanner::isFinishing);
        assertTrue(text(main, R.id.tv_count_time).contains("已连续守护 0 天"));

        // Robolectric only records started services, so the recorded intent is taken and the
        // service is built with it.
        Intent started = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(DynamicPwdService.class.getName(), started.getComponent().getClassName());
        // Reading the step before and after the tick lets the check accept either one if a 30 s
        // boundary passed between them.
        long before = ServerTimeManager.getInstance().getCurrentServerTime() / 30000;
        Robolectric.buildService(DynamicPwdService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        long after = ServerTimeManager.getInstance().getCurrentServerTime() / 30000;
        StringBuilder shown = new StringBuilder();
        for (int id : DIGITS) {
            shown.append(text(main, id));
        }
        String key = server.totpKey(PHONE);
        assertTrue(shown + " is not the code of step " + before,
                shown.toString().equals(rfc6238(key, before)) || shown.toString().equals(rfc6238(key, after)));

        // Moving the bindings three days back on the server makes a newly opened main screen count
        // three days.
        server.backdateBindings(PHONE, 3);
        Activity reopened = Host.open(MainActivity.class);
        idleUntil(() -> text(reopened, R.id.tv_count_time).contains("已连续守护 3 天"));
    }

    /**
     * RFC 6238 with HmacSHA1 and six digits, written apart from the app's TOTP.
     */
    private static String rfc6238(String hexKey, long step) throws Exception {
        // BigInteger may add a sign byte. Keeping the last hexKey.length() / 2 bytes removes it:
        // ff01 gives 00 ff 01, then ff 01.
        byte[] key = new java.math.BigInteger(hexKey, 16).toByteArray();
        key = Arrays.copyOfRange(key, key.length - hexKey.length() / 2, key.length);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
        // The low four bits of the last of the 20 SHA-1 bytes pick where 4 bytes are read. The
        // sign bit is masked, the rest taken modulo 10^6, and %06d pads, so 81804 shows as 081804.
        int offset = hash[19] & 0xf;
        int code = (java.nio.ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000;
        return String.format("%06d", code);
    }

    @Test
    public void accountListRefreshesShowsTipsAndAddsThroughTheScanner() throws Exception {
        Activity main = register(PHONE, "secret1");
        showMine(main);
        click(main, R.id.my_account_layout);
        final AccountListActivity list = (AccountListActivity) Host.openStarted();
        idleUntil(() -> list.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.not_yet_add_user), text(list, R.id.errorView));

        server.addPartnerAccount("合作方A", "FEATURE-A", "PLAIN-A");
        // The bind is done from the main screen while the list stays open, and the list has to
        // pick up the new account by itself.
        Activity scanner = openScanner(main);
        type(scanner, R.id.qrcode, "PLAIN-A");
        click(scanner, R.id.ok_btn);
        idleUntil(scanner::isFinishing);
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        idleUntil(() -> recycler.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, list.findViewById(R.id.errorView).getVisibility());

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipeLayout);
        // The listener is read from SwipeRefreshLayout's private mListener and called directly, as
        // a pull would.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(swipe, "mListener");
        server.setOffline(true);
        refresh.onRefresh();
        idleUntil(() -> list.findViewById(R.id.errorView).getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.network_unavailable), text(list, R.id.errorView));
        server.setOffline(false);
        refresh.onRefresh();
        idleUntil(() -> list.findViewById(R.id.errorView).getVisibility() == View.GONE);
        // The account stays listed through a failed refresh and a later successful one.
        assertEquals(1, recycler.getAdapter().getItemCount());

        // With the camera denied, the add item asks for it with request code 100, like the main
        // screen's QR button.
        shadowOf(App.getInstance()).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(list).clickMenuItem(R.id.add_account);
        assertEquals(100, shadowOf(list).getLastRequestedPermission().requestCode);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        list.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CaptureActivity.class, Host.openStarted().getClass());
    }
}
