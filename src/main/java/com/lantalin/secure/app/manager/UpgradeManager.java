/*
 * Singleton that downloads an app update package and installs it when ready. Each URL's download
 * id is persisted under the URL's MD5 hash, so later calls find the earlier download. update skips
 * URLs already downloading, then on a worker thread either installs a finished file that matches
 * this app's package and signatures with a higher version code, or removes the old download and
 * enqueues a new one.
 */
package com.lantalin.secure.app.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lantalin.secure.app.App;
import com.lantalin.secure.app.SP;
import com.lantalin.secure.utils.PermissionUtils;
import com.lantalin.secure.utils.StringUtils;
import com.download.DownloadManager;
import com.download.Utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class UpgradeManager {

    private static UpgradeManager defaultManager = null;
    private DownloadManager dm;
    /**
     * Holds md5(url) mapped to the last download id for that URL.
     */
    private SP sp;

    private UpgradeManager() {
        sp = new SP("UpgradeManager");
        // Download manager scoped to the package name taken from the session.
        dm = new DownloadManager(
                App.getInstance().getContentResolver(),
                App.getInstance().getSession().getPackageName());
    }

    public static UpgradeManager getDefault() {
        if(defaultManager == null) {
            defaultManager = new UpgradeManager();
        }
        return defaultManager;
    }

    /**
     * Pending or running counts as downloading; an empty URL, no stored id, no matching row or any
     * other status gives false.
     */
    public boolean isDownloading(String fileUrl){
        boolean isDownloading = false;
        if(!TextUtils.isEmpty(fileUrl)) {
            // -1 marks that no download was stored for this URL.
            long lastDownloadId = sp.getLong(StringUtils.md5(fileUrl), -1);

            if (lastDownloadId != -1) {
                DownloadState downloadState = getDownloadState(lastDownloadId);
                if(downloadState != null && (DownloadManager.Impl.isStatusPending(downloadState.status) || DownloadManager.Impl
                        .isStatusRunning(downloadState.status))) {
                    isDownloading = true;
                }
            }
        }

        return isDownloading;
    }

    public void update(final Activity activity, final String fileUrl, final String versionName) {
        // When the permission check fails, no download is started.
        if(!PermissionUtils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            return ;
        }

        // downloadApkIfNotExist repeats the in-progress check on the worker thread.
        if(!TextUtils.isEmpty(fileUrl) && !isDownloading(fileUrl)) {
            // Query, package parsing and enqueue run off the calling thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    downloadApkIfNotExist(fileUrl,versionName);
                }
            }).start();
        }
    }

    private void downloadApkIfNotExist(String fileUrl,String versionName) {
        long lastDownloadId = sp.getLong(StringUtils.md5(fileUrl), -1);

        if (lastDownloadId != -1) {
            DownloadState downloadState = getDownloadState(lastDownloadId);
            if(downloadState != null) {
                if(DownloadManager.Impl.isStatusPending(downloadState.status) || DownloadManager.Impl
                        .isStatusRunning(downloadState.status)) {
                    // An active download is left alone and nothing new is enqueued.
                    return;
                }

                if (DownloadManager.Impl.isStatusSuccess(downloadState.status)) {
                    // download finished: install the file if it is a newer version of this app, signed with the same certificates
                    if(downloadState.filePath != null) {
                        // Any exception while parsing or matching is printed and the code falls
                        // through to a new download.
                        try {
                            PackageManager pm = App.getInstance().getPackageManager();
                            // Archive info, with signatures, is read from the downloaded file for
                            // the checks below.
                            PackageInfo info = pm.getPackageArchiveInfo(downloadState.filePath,
                                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
                            if (info != null && matchesInstalledPackage(pm, info)) {
                                // Only a strictly higher version code installs; example: installed
                                // 12 and file 12 means the old download is removed and the URL
                                // fetched again.
                                if (App.getInstance().getSession().getVersionCode() < info.versionCode) {
                                    Utils.installApk(App.getInstance(), new File(downloadState.filePath));
                                    // Returning here keeps the download record, so a later call
                                    // can find and install the same file again.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached for a missing row, a status other than pending, running or success, a
            // missing file, or a file that fails the checks.
            removeDownload(lastDownloadId);
        }
        // Also reached with no stored id, for a first download.
        requestDownload(fileUrl,versionName);
    }

    /**
     * True only when the archive's package name equals this app's and both non-empty signature
     * arrays are equal as sets, ignoring order and duplicates; an unknown own package throws
     * NameNotFoundException to the caller's catch.
     */
    private boolean matchesInstalledPackage(PackageManager pm, PackageInfo archiveInfo)
            throws PackageManager.NameNotFoundException {
        String packageName = App.getInstance().getPackageName();
        if (!packageName.equals(archiveInfo.packageName) || archiveInfo.signatures == null
                || archiveInfo.signatures.length == 0) {
            return false;
        }
        PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (installed.signatures == null || installed.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(installed.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
    }

    private void removeDownload(long id) {
        // Deletes the old download entry; its stored id is then overwritten by requestDownload.
        dm.remove(id);
    }

    private void requestDownload(String url,String versionName) {
        DownloadManager.Request request =
                new DownloadManager.Request(Uri.parse(url));
        request.setPackageName(App.getInstance().getSession().getPackageName());
        // The notification title is built from the app name in the session.
        request.setTitle(String.format("%s更新包",App.getInstance().getSession().getAppName()));
        request.setDescription(versionName);
        request.setShowRunningNotification(true);
        request.setSourceType(3);
        request.setMimeType("application/vnd.android.package-archive");

        long downloadId = dm.enqueue(request);
        // Overwrites any earlier id for this URL, so only the latest download is tracked.
        sp.putLong(StringUtils.md5(url) ,downloadId);
    }


    /**
     * Returns null for -1 or when no row matches; filePath stays null unless the status is success
     * and the file exists on disk.
     */
    public DownloadState getDownloadState(long downloadId) {
        DownloadState downloadState = null;

        if(downloadId != -1) {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor c = dm.query(q);
            try {
                if (c != null && c.moveToFirst()) {
                    downloadState = new DownloadState();
                    downloadState.status          = c.getInt(c.getColumnIndex("status"));
                    if (DownloadManager.Impl.isStatusSuccess(downloadState.status)){
                        String filePath = c.getString(c.getColumnIndex("_data"));
                        if(checkFileExists(filePath)) {
                            downloadState.filePath = filePath;
                        }
                    }
                }
            } finally {
                // The cursor is closed in finally and close errors are ignored, so a failed close
                // cannot replace the result.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        return downloadState;
    }

    private boolean checkFileExists(String filePath) {
        boolean exists = false;
        if(filePath!=null){
            File file = new File(filePath);
            // A missing path or a directory counts as absent.
            if(file.exists() && file.isFile()){
                exists = true;
            }
        }
        return exists;
    }


    /**
     * status holds the download manager's status code; filePath is set only for a successful
     * download whose file exists.
     */
    public static class DownloadState {
        public int status;
        public String filePath;
    }

}
