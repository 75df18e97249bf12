/*
 * Serves files bundled in the app's assets through a content provider, using the URI path as the
 * asset path. onCreate must run first because it stores the AssetManager that openAssetFile,
 * openTypedAssetFile and query all read from. The open methods return a descriptor from
 * AssetManager.openFd. query reports a single row of name, optional size, MIME type and data.
 * Every URI is described as a JPEG image, and the write operations change nothing.
 */
package com.ixlerel.dev739608.app942202;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides easy access to files via an asset URI.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Set in onCreate and shared by every read method; it stays null until the provider has been
     * created.
     */
    private AssetManager assetManager;

    /**
     * Builds the localized message for FileNotFoundException, with the URI formatted into the
     * string resource.
     */
    private static String createOpenError(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG whatever the asset's extension, and query uses the same
        // fixed type.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Drops the leading slash so the path is relative to the asset root, e.g.
        // "/images/photo.jpg" becomes "images/photo.jpg".
        String path = uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(createOpenError(uri));
        }

        try {
            // openFd only succeeds for assets that can be mapped as a descriptor; any IOException
            // is rethrown as FileNotFoundException, which is the only checked exception this
            // method declares.
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(createOpenError(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Works the same as openAssetFile; the MIME filter and options are not consulted.
        String path = uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(createOpenError(uri));
        }

        try {
            return assetManager.openFd(path);
        } catch (IOException e) {
            throw new FileNotFoundException(createOpenError(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath().substring(1);
        // Stays 0 when the asset cannot be opened, which selects the columns without SIZE below.
        long fileSize = 0L;

        if (path != null) {
            try {
                // The descriptor is opened only to read its length and is closed at once; a
                // failure to close is ignored because the length has already been read.
                AssetFileDescriptor afd = assetManager.openFd(path);
                if (afd != null) {
                    fileSize = afd.getLength();
                    try {
                        afd.close();
                    } catch (IOException ignore) {
                    }
                }
            } catch (IOException e) {
                fileSize = 0L;
            }
        }

        // A size of 0 leaves out the SIZE column rather than reporting 0, so an empty asset and a
        // missing asset look the same. For example, a 2048-byte asset gives four columns, while a
        // missing one gives three.
        String[] cols = fileSize == 0L ? new String[]{
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        } : new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
        };
        MatrixCursor cursor = new MatrixCursor(cols);
        // The values must follow the same order as cols. DATA holds the last path segment, such as
        // "photo.jpg", not a filesystem path.
        cursor.addRow(fileSize == 0L ? new Object[]{
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
        } : new Object[]{
                uri.getLastPathSegment(),
                Long.valueOf(fileSize),
                "image/jpeg",
                uri.getLastPathSegment()
        });

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
