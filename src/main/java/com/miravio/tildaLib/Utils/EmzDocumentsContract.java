package com.miravio.tildaLib.Utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns a shared Uri into a file path that can be opened for reading.
 */
public class EmzDocumentsContract {

    /**
     * file:// gives its path; content:// gives the row's _data column (the MediaStore file path).
     * Returns null when the Uri has no such path, e.g. a provider that serves no file.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        final Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null)
            return null;
        try {
            final int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return column >= 0 && cursor.moveToFirst() ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }
}
