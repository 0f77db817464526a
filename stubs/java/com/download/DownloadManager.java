// Stand-in for the download library's com.download.DownloadManager (not served by any registry).
// Written from the app's callers only; none of the maker's code. A small real downloader: each
// enqueued URL is fetched on its own thread into the public Downloads folder, and its record
// (id, status, file path) is kept in memory for this process.
package com.download;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /** Seeded with the clock so an id kept from an earlier process does not name a new download. */
    private static final AtomicLong NEXT_ID = new AtomicLong(System.currentTimeMillis());
    private static final Map<Long, Record> RECORDS = new ConcurrentHashMap<>();

    private static class Record {
        final long id;
        final String url;
        volatile int status = Impl.STATUS_PENDING;
        volatile String filePath;
        volatile boolean removed;

        Record(long id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    public DownloadManager(ContentResolver resolver, String packageName) {
        // Records live in this process, so neither a provider nor the package name is needed.
    }

    public long enqueue(Request request) {
        // Title, description, notification flag, source type and MIME type are never read, so no
        // notification appears. Android's DownloadManager shows one with the title while
        // downloading.
        final Record record = new Record(NEXT_ID.incrementAndGet(), request.uri.toString());
        RECORDS.put(record.id, record);
        String name = request.uri.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "download-" + record.id;
        }
        final String fileName = name;
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(record, fileName);
            }
        }, "download-" + record.id).start();
        return record.id;
    }

    private static void fetch(Record record, String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            record.status = Impl.STATUS_FILE_ERROR;
            return;
        }
        // An existing file of the same name in Downloads is overwritten; Android's download
        // provider picks a new unique name instead.
        File file = new File(dir, fileName);
        record.status = Impl.STATUS_RUNNING;
        HttpURLConnection conn = null;
        int status;
        try {
            // Only one attempt is made: an IOException ends as STATUS_HTTP_DATA_ERROR. Android's
            // download provider waits and retries after network failures.
            conn = (HttpURLConnection) new URL(record.url).openConnection();
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    int n;
                    while (!record.removed && (n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                status = Impl.STATUS_SUCCESS;
            } else {
                status = code >= 400 && code < 600 ? code : Impl.STATUS_UNHANDLED_HTTP_CODE;
            }
        } catch (IOException e) {
            Log.w(TAG, "download " + record.id + " failed: " + e.getMessage());
            status = Impl.STATUS_HTTP_DATA_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (record.removed || !Impl.isStatusSuccess(status)) {
            file.delete();
        } else {
            record.filePath = file.getAbsolutePath();
        }
        record.status = status;
    }

    public void remove(long id) {
        Record record = RECORDS.remove(id);
        if (record != null) {
            record.removed = true;
            if (record.filePath != null) {
                new File(record.filePath).delete();
            }
        }
    }

    /**
     * Columns "_id", "status" and "_data" (the file path, null until success); one row for a known
     * id, none otherwise.
     */
    public Cursor query(Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "status", "_data"});
        // A Query without setFilterById keeps id -1 and gets no rows, whereas Android's
        // DownloadManager.Query without a filter matches every download.
        Record record = RECORDS.get(query.id);
        if (record != null) {
            cursor.addRow(new Object[] {record.id, record.status, record.filePath});
        }
        return cursor;
    }

    public static class Request {
        final Uri uri;
        String packageName;
        String title;
        String description;
        boolean showRunningNotification;
        int sourceType;
        String mimeType;

        public Request(Uri uri) {
            this.uri = uri;
        }

        public Request setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Request setTitle(String title) {
            this.title = title;
            return this;
        }

        public Request setDescription(String description) {
            this.description = description;
            return this;
        }

        public Request setShowRunningNotification(boolean show) {
            this.showRunningNotification = show;
            return this;
        }

        public Request setSourceType(int sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Request setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }
    }

    public static class Query {
        long id = -1;

        public Query setFilterById(long id) {
            this.id = id;
            return this;
        }
    }

    /**
     * Status numbers as Android's download provider uses them.
     */
    public static class Impl {
        static final int STATUS_PENDING = 190;
        static final int STATUS_RUNNING = 192;
        static final int STATUS_SUCCESS = 200;
        static final int STATUS_FILE_ERROR = 492;
        static final int STATUS_UNHANDLED_HTTP_CODE = 494;
        static final int STATUS_HTTP_DATA_ERROR = 495;

        public static boolean isStatusPending(int status) {
            return status == STATUS_PENDING;
        }

        public static boolean isStatusRunning(int status) {
            return status == STATUS_RUNNING;
        }

        public static boolean isStatusSuccess(int status) {
            return status >= 200 && status < 300;
        }
    }
}
