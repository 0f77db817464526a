/*
 * Keeps SMS rows in a list and answers one query shape. It returns rows whose address equals
 * args[0] and whose read flag, as text, equals args[1], newest date first. Each insert notifies
 * observers of its URI, so a watcher sees the new message; update and delete change nothing.
 */
package com.lantalin.secure;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's SMS store, as far as the code monitor reads it: rows of address, body, read, date,
 * queried by "address=? and read=?", newest first.
 */
public class SmsInbox extends ContentProvider {

    private final List<Object[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The id is 1-based, taken from the list size. read is stored as an Integer and date as a
        // Long, because query compares read as text and casts date to Long.
        rows.add(new Object[]{rows.size() + 1, values.getAsString("address"), values.getAsString("body"),
                values.getAsInteger("read"), values.getAsLong("date")});
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] row : rows) {
            // The selection text is never parsed: args[0] is matched against the address and
            // args[1] against the read flag, so "0" matches an Integer 0.
            if (row[1].equals(args[0]) && String.valueOf(row[3]).equals(args[1])) {
                found.add(row);
            }
        }
        // Compares b to a, so the latest date comes first.
        found.sort((a, b) -> Long.compare((Long) b[4], (Long) a[4]));
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "address", "body", "read", "date"});
        for (Object[] row : found) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
