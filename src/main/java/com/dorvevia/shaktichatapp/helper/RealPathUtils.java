/*
 * Maps a file: or content: URI to a file system path, for callers that need a path rather than a
 * stream.
 */
package com.dorvevia.shaktichatapp.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathUtils {

    /**
     * The file path behind a file: URI, or the MediaStore _data column of a content: URI;
     * null when there is none.
     */
    public static String getRealPath(Context context, Uri uri) {
        // Schemes other than file and content, or a null scheme, fall through to the final null.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // getColumnIndex gives -1 when the provider has no _data column, and the
                    // method then returns null.
                    if (idx >= 0) {
                        return cursor.getString(idx);
                    }
                }
            } catch (Exception e) {
                // A failed query is logged and the method returns null.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    // The finally block closes the cursor on every path, including the early
                    // return above.
                    cursor.close();
                }
            }
        }
        return null;
    }
}
