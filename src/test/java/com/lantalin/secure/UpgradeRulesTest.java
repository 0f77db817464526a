/*
 * Drives UpgradeManager against a silent socket and the test server. It reads download ids back
 * from the "UpgradeManager" preferences, where each id is stored under the md5 of its URL. One
 * test keeps a download hanging, to check that a second update call and the upgrade entry both see
 * it as running. The other lets a release finish, then checks that a second update discards it and
 * starts over without any ACTION_VIEW intent.
 */
package com.lantalin.secure;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.db.DBUpgrade;
import com.lantalin.secure.app.manager.UpgradeManager;
import com.lantalin.secure.utils.StringUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * UpgradeManager's download states and archive checks.
 */
public class UpgradeRulesTest extends AppTestBase {

    /**
     * Returns -1 when no download id is stored for the URL.
     */
    private static long downloadId(String url) {
        SharedPreferences sp = App.getInstance().getSharedPreferences("UpgradeManager", 0);
        return sp.getLong(StringUtils.md5(url), -1);
    }

    /**
     * A download still running counts as downloading: it is not started again, and the upgrade
     * check says so instead of offering the release.
     */
    @Test
    public void aRunningDownloadIsNotStartedAgain() throws Exception {
        // The socket never accepts or answers, so the download blocks waiting for a response. It
        // stays running until the socket closes at the end of this block.
        try (ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            final String url = "http://127.0.0.1:" + stalled.getLocalPort() + "/4.apk";
            Activity main = register("13800000001", "secret1");
            shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            UpgradeManager.getDefault().update(main, url, "1.3");
            idleUntil(() -> downloadId(url) != -1);
            long id = downloadId(url);
            assertTrue(UpgradeManager.getDefault().isDownloading(url));
            UpgradeManager.getDefault().update(main, url, "1.3");
            // Gives a second download time to be enqueued if one were started; the stored id must
            // then be unchanged.
            Thread.sleep(200);
            assertEquals(id, downloadId(url));

            // The release is recorded locally and the server is offline, so clicking the upgrade
            // entry must report the running download instead of opening the release dialog.
            App.getInstance().getSession().getDaoSession().getDBUpgradeDao().insert(new DBUpgrade(null, 4, "1.3", url, "新版本"));
            server.setOffline(true);
            showMine(main);
            click(main, R.id.my_upgrade_layout);
            idleUntil(() -> "新版本正在下载中".equals(toast()));
            assertTrue(!(ShadowDialog.getLatestDialog() instanceof com.rey.material.app.SimpleDialog));
        }
    }

    /**
     * A finished archive of this package is installed only when it is a newer build signed like
     * the installed one; this unsigned one is removed and fetched again, and nothing installs.
     */
    @Test
    public void aFinishedArchiveThatIsNotANewerSignedBuildIsFetchedAgain() throws Exception {
        // The release body is read from the build's target/resources.ap_; its package name is
        // checked below.
        server.setLatestRelease(4, "1.3", Files.readAllBytes(Paths.get("target/resources.ap_")), "");
        final String url = server.baseUrl() + "release/4.apk";
        Activity activity = register("13800000001", "secret1");
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpgradeManager.getDefault().update(activity, url, "1.3");
        // A non-null filePath is what marks the archive as finished, so both the id and the path
        // are awaited.
        idleUntil(() -> downloadId(url) != -1 && UpgradeManager.getDefault().getDownloadState(downloadId(url)).filePath != null);
        final long first = downloadId(url);
        File file = new File(UpgradeManager.getDefault().getDownloadState(first).filePath);
        assertEquals("com.lantalin.secure", App.getInstance().getPackageManager()
                .getPackageArchiveInfo(file.getPath(), 0).packageName);

        // The second update finds the finished archive, rejects it and enqueues a new download.
        // The stored id changes and the first id's state is gone.
        UpgradeManager.getDefault().update(activity, url, "1.3");
        idleUntil(() -> downloadId(url) != first);
        assertNull(UpgradeManager.getDefault().getDownloadState(first));
        // Drains every started activity; none may carry ACTION_VIEW.
        for (Intent started; (started = shadowOf(App.getInstance()).getNextStartedActivity()) != null; ) {
            assertTrue(!Intent.ACTION_VIEW.equals(started.getAction()));
        }
    }
}
