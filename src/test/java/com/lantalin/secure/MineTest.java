/*
 * Drives the app's secondary features end to end: the Mine page and the screens its rows open, and
 * the WebView screen's overlay and links. It also covers the upgrade check with its cached release
 * and download, the location in request headers, the push id upload, SMS code auto-fill and the
 * one-time guides. Each test sets up the StandInServer first, then opens or registers through the
 * AppTestBase helpers and waits with idleUntil. Permissions are granted on the shadow application,
 * and where a screen asked for them, onRequestPermissionsResult is called by hand.
 */
package com.lantalin.secure;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.lantalin.secure.app.App;
import com.lantalin.secure.app.api.API;
import com.lantalin.secure.app.api.http.request.JsonRequestBuilder;
import com.lantalin.secure.app.db.DBUpgrade;
import com.lantalin.secure.app.db.DBUpgradeDao;
import com.lantalin.secure.app.manager.MapManager;
import com.lantalin.secure.app.manager.UpgradeManager;
import com.lantalin.secure.app.ui.AccountListActivity;
import com.lantalin.secure.app.ui.LoginActivity;
import com.lantalin.secure.app.ui.MainActivity;
import com.lantalin.secure.app.ui.RegisterActivity;
import com.lantalin.secure.app.ui.WebActivity;
import com.lantalin.secure.standin.Host;
import com.lantalin.secure.utils.StringUtils;
import com.lantalin.secure.wiget.SimpleGuide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineTest extends AppTestBase {

    /**
     * The same number is used to register, to look up the server's SMS and push records, and to
     * request a code.
     */
    private static final String PHONE = "13800000001";

    private static WebView webView(Activity web) {
        return (WebView) web.findViewById(R.id.webview);
    }

    @Test
    public void mineShowsTheVersionAndItsRowsOpenTheirScreens() throws Exception {
        Activity main = register(PHONE, "secret1");
        showMine(main);
        assertEquals("V 1.2", text(main, R.id.tv_version));

        // Each row click is followed by Host.openStarted to get the screen it launched. The help
        // and about rows open the same kind of WebView screen, differing only in title and URL.
        click(main, R.id.my_account_layout);
        assertEquals(AccountListActivity.class, Host.openStarted().getClass());
        click(main, R.id.my_help_layout);
        Activity help = Host.openStarted();
        assertEquals("帮助", text(help, R.id.title));
        assertEquals("http://secure.app.example/help.html", shadowOf(webView(help)).getLastLoadedUrl());
        click(main, R.id.my_about_layout);
        Activity about = Host.openStarted();
        assertEquals("关于我们", text(about, R.id.title));
        assertEquals("http://secure.app.example/aboutUs.html", shadowOf(webView(about)).getLastLoadedUrl());

        // With the server out of reach, upgrade falls back to the cached release: a newer one is
        // offered, one that is not newer is refused.
        DBUpgradeDao upgrades = App.getInstance().getSession().getDaoSession().getDBUpgradeDao();
        // The arguments are a null id, version code 4, version name 1.3, a URL and an empty last
        // field. Code 4 is above the running build, so offline the label turns into the
        // newer-release text.
        upgrades.insert(new DBUpgrade(null, 4, "1.3", "http://x/", ""));
        server.setOffline(true);
        click(main, R.id.my_upgrade_layout);
        idleUntil(() -> "发现新版本".equals(text(main, R.id.tv_version)));
        upgrades.deleteAll();
        // Code 3 with name 1.2 matches the V 1.2 label and counts as not newer, so a toast refuses
        // it instead.
        upgrades.insert(new DBUpgrade(null, 3, "1.2", "http://x/", ""));
        click(main, R.id.my_upgrade_layout);
        idleUntil(() -> "已是最新版本".equals(toast()));

        // Online with no newer release, the cache is cleared and the label is the version again.
        ShadowToast.reset();
        // The toast reset above makes this wait need a new toast, so it cannot pass on the one
        // left over from the offline check.
        server.setOffline(false);
        click(main, R.id.my_upgrade_layout);
        idleUntil(() -> "已是最新版本".equals(toast()));
        assertEquals("V 1.2", text(main, R.id.tv_version));
        assertEquals(0, upgrades.count());
    }

    /**
     * The overlay shows while a page loads, goes when it is loaded, shows the network tip when
     * it fails; links are followed with the extra header.
     */
    @Test
    public void webPageOverlaysAndLinks() throws Exception {
        Activity register = Host.open(RegisterActivity.class);
        click(register, R.id.agreement_label);
        Activity web = Host.openStarted();
        assertEquals(WebActivity.class, web.getClass());
        assertEquals("用户协议", text(web, R.id.title));
        WebView webView = webView(web);
        // The client is taken from the shadow WebView and its callbacks are called by hand, since
        // no page really loads under Robolectric.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View overlay = web.findViewById(R.id.load_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.progressbar).getVisibility());

        client.onPageFinished(webView, "http://agreement.example/");
        assertEquals(View.GONE, overlay.getVisibility());

        // Replays a failing load in the order the platform reports it: started, error, then
        // finished. The finish must not hide the overlay when an error came in between.
        client.onPageStarted(webView, "http://agreement.example/", null);
        client.onReceivedError(webView, -2, "offline", "http://agreement.example/");
        client.onPageFinished(webView, "http://agreement.example/");
        // Advancing the looper clock 50 ms runs any tasks posted with a short delay before the
        // checks.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.error_view).getVisibility());
        assertEquals(web.getString(R.string.network_unavailable), text(web, R.id.error_view));

        // Tapping the tip reloads, and the load that ends it hides the overlay.
        click(web, R.id.error_view);
        // The reload shows the overlay and progress bar at once and hides the tip before any page
        // event arrives.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, web.findViewById(R.id.progressbar).getVisibility());
        assertEquals(View.GONE, web.findViewById(R.id.error_view).getVisibility());
        client.onPageFinished(webView, "http://agreement.example/");
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, overlay.getVisibility());

        // Returning true means the app loads the link in its own WebView, and that load carries
        // the header xdm with the value android.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://agreement.example/next"));
        assertEquals("http://agreement.example/next", shadowOf(webView).getLastLoadedUrl());
        assertEquals("android", shadowOf(webView).getLastAdditionalHttpHeaders().get("xdm"));
    }

    /**
     * Main offers a newer release and caches it; upgrade asks for storage first, then downloads
     * the server's package; a finished file that is not a newer build of this app is fetched
     * again.
     */
    @Test
    public void upgradeOffersCachesAndDownloadsTheRelease() throws Exception {
        // The package is just these bytes. It can be compared byte for byte after download, but it
        // is not a newer build of the app.
        byte[] release = "release 1.3".getBytes("UTF-8");
        server.setLatestRelease(4, "1.3", release, "修复若干问题");
        final MainActivity main = (MainActivity) register(PHONE, "secret1");
        // With a newer release on the server, main shows the upgrade dialog by itself and caches
        // the release in the DBUpgrade table.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        DBUpgrade cached = App.getInstance().getSession().getDaoSession().getDBUpgradeDao().loadAll().get(0);
        assertEquals(4, cached.getVersionCode());
        showMine(main);
        assertEquals("发现新版本", text(main, R.id.tv_version));

        confirm();
        // Confirming asks for storage with request code 300. The grant on the shadow application
        // has to come before the callback is called.
        assertEquals(300, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(300, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The download id is kept in the UpgradeManager preferences under the MD5 of the release
        // URL, with -1 meaning none yet.
        final String key = StringUtils.md5(cached.getUrl());
        idleUntil(() -> App.getInstance().getSharedPreferences("UpgradeManager", 0).getLong(key, -1) != -1);
        final long first = App.getInstance().getSharedPreferences("UpgradeManager", 0).getLong(key, -1);
        // A second wait is needed because the id is stored before getDownloadState reports a file
        // path.
        idleUntil(() -> UpgradeManager.getDefault().getDownloadState(first).filePath != null);
        File file = new File(UpgradeManager.getDefault().getDownloadState(first).filePath);
        assertArrayEquals(release, Files.readAllBytes(file.toPath()));

        // Another update finds the finished file is not a newer build and starts a new download,
        // which stores a different id under the same key.
        UpgradeManager.getDefault().update(main, cached.getUrl(), cached.getVersionName());
        idleUntil(() -> App.getInstance().getSharedPreferences("UpgradeManager", 0).getLong(key, -1) != first);
        assertFalse(file.exists() && UpgradeManager.getDefault().getDownloadState(first) != null);
    }

    @Test
    public void locationReachesEveryRequestsClientInfo() throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.2304);
        location.setLongitude(121.4737);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) App.getInstance().getSystemService(App.LOCATION_SERVICE);
        // The wait ends once MapManager.getDefault() reports location info from the simulated fix.
        shadowOf(lm).simulateLocation(location);
        idleUntil(() -> MapManager.getDefault().getLocationInfo() != null);

        // Coordinates go into the clientInfo header as strings with six decimals, so 31.2304
        // becomes 31.230400.
        String clientInfo = new JsonRequestBuilder().url(API.LOGIN).build().header("clientInfo");
        assertTrue(clientInfo, clientInfo.contains("\"latitude\":\"31.230400\",\"longitude\":\"121.473700\""));
    }

    @Test
    public void mainUploadsThePushIdAndRetriesOnResume() throws Exception {
        register(PHONE, "secret1");
        idleUntil(() -> JPushInterface.getRegistrationID(App.getInstance()).equals(server.registrationId(PHONE)));

        // Clearing the jpush_standin preferences and calling init again yields a registration id
        // the server does not hold yet, as the check below shows.
        App.getInstance().getSharedPreferences("jpush_standin", 0).edit().clear().commit();
        JPushInterface.init(App.getInstance());
        server.setOffline(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The sleep gives the failing request on its background thread time to end before the
        // looper runs its callbacks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotEquals(JPushInterface.getRegistrationID(App.getInstance()), server.registrationId(PHONE));
        server.setOffline(false);
        // Pausing and resuming the same activity retries the upload, now that the server can be
        // reached.
        main.pause().resume();
        idleUntil(() -> JPushInterface.getRegistrationID(App.getInstance()).equals(server.registrationId(PHONE)));
    }

    /**
     * Inserts one unread inbox message dated as given. It then advances the looper 200 ms, so
     * callbacks posted on the main thread run before the caller checks the field.
     */
    private static void sms(String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("read", 0);
        values.put("date", date);
        App.getInstance().getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Only an unread SMS of the code sender that came after the request fills the code field.
     */
    @Test
    public void smsAutoFillTakesTheSendersNewCode() throws Exception {
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.READ_SMS);
        // SmsInbox is registered under the sms authority that the helper inserts into.
        Robolectric.setupContentProvider(SmsInbox.class, "sms");
        Activity register = Host.open(RegisterActivity.class);
        // One second before the request, so a message dated then is older than the code.
        long before = System.currentTimeMillis() - 1000;
        requestCode(register, R.id.register_username, PHONE);

        // The same sender's later message fills the field, so this one is ignored for its date
        // alone.
        sms("106900000000", "验证码 1111", before);
        assertEquals("", text(register, R.id.register_validate_code));
        sms("10086", "验证码 2222", System.currentTimeMillis() + 1000);
        assertEquals("", text(register, R.id.register_validate_code));
        // Only the digits are taken out of the surrounding text.
        sms("106900000000", "您的验证码是 4821，请勿告诉他人", System.currentTimeMillis() + 2000);
        assertEquals("4821", text(register, R.id.register_validate_code));
    }

    @Test
    public void eachGuideShowsOnceAndNeverAgain() throws Exception {
        Host.open(LoginActivity.class);
        idleUntil(() -> SimpleGuide.isGuided(App.getInstance(), "GuideNew_0"));
        assertTrue(SimpleGuide.guiding());

        // Emptying the static list leaves the stored guided marks, so a second login screen shows
        // nothing because of the mark alone.
        SimpleGuide.guides.clear();
        Host.open(LoginActivity.class);
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(SimpleGuide.guiding());

        // Added now so that the scanner bind near the end succeeds.
        server.addPartnerAccount("合作方A", "FEATURE-A", "PLAIN-A");
        Activity main = register(PHONE, "secret1");
        idleUntil(() -> SimpleGuide.isGuided(App.getInstance(), "GuideNew_2"));
        // The login screens' guide is left behind; the main screen's guide still shows.
        SimpleGuide shown = ReflectionHelpers.getStaticField(SimpleGuide.class, "currentSimpleGuide");
        // currentSimpleGuide is the guide on screen, and its content view's tag is the
        // SimpleGuide.Guide it shows.
        assertTrue(shown.isShowing());
        assertEquals("GuideNew_2", ((SimpleGuide.Guide) shown.getContentView().getTag()).id);
        showMine(main);
        idleUntil(() -> SimpleGuide.isGuided(App.getInstance(), "GuideNew_3"));
        click(main, R.id.my_account_layout);
        Host.openStarted();
        idleUntil(() -> SimpleGuide.isGuided(App.getInstance(), "GuideNew_4"));
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        // Tab 0 holds the QR button. The camera is granted beforehand, so the scanner opens
        // without a permission request.
        click(main, R.id.qrcode_btn);
        Activity scanner = Host.openStarted();
        type(scanner, R.id.qrcode, "PLAIN-A");
        click(scanner, R.id.ok_btn);
        idleUntil(scanner::isFinishing);
        // GuideNew_1 comes up only when MainActivity opens again after an account was bound.
        Host.open(MainActivity.class);
        idleUntil(() -> SimpleGuide.isGuided(App.getInstance(), "GuideNew_1"));
    }
}
