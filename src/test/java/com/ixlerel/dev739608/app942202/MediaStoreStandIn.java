/*
 * A ContentProvider that records every insert in order and answers queries by matching a _data
 * path, so tests can see which file the app registered and which id it received. Insert and query
 * share the inserts list, whose positions become one-based row ids.
 */
package com.ixlerel.dev739608.app942202;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for the media store as this app (target API 28) sees it: it takes a file by its
 * path in _data, which Robolectric's own media provider refuses, as newer Android does.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Entry i belongs to row id i + 1, which query and insert both depend on.
     */
    final List<ContentValues> inserts = new ArrayList<>();
    final List<Uri> uris = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Finds the row whose _data is the one argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
        for (int i = 0; i < inserts.size(); i++) {
            // Only args[0] is used; the selection text itself is ignored. After two inserts,
            // passing the second one's path returns a single row with _id 2.
            if (inserts.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                cursor.addRow(new Object[] {i + 1});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserts.add(values);
        // The id is the list size after adding, so the first insert gets .../1, as GalleryTest
        // expects.
        uris.add(ContentUris.withAppendedId(uri, inserts.size()));
        return uris.get(uris.size() - 1);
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
