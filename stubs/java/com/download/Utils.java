// Stand-in for the download library's com.download.Utils (not served by any registry).
// Written from the app's callers only; none of the maker's code.
package com.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Utils {

    /**
     * Opens the package installer for the given archive.
     */
    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
