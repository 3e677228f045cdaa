/*
 * Resolves a content, document or file Uri into a filesystem path. getPath sorts the Uri by kind,
 * getDocumentPath turns a document id from one of three storage providers into a path or a
 * MediaStore query, and getDataColumn runs that query and reads the file column of the first row.
 * Branches that can't produce a path give null.
 */
package ru.cyvavo.together.utils;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import ru.cyvavo.core.utils.log.TLog;

/**
 * Turns the content:// Uri a picker returns into the path of the file behind it.
 */
public class PickImagesUtil {

    private static final String AUTHORITY_EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    private static final String AUTHORITY_DOWNLOADS = "com.android.providers.downloads.documents";
    private static final String AUTHORITY_MEDIA = "com.android.providers.media.documents";

    /**
     * Returns null when the Uri names no file the device can tell a path for; callers then use
     * uri.getPath().
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        // The version check guards DocumentsContract, which exists only from KitKat; a document
        // Uri also has the content scheme, so it must be caught here before the plain content
        // branch queries it directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if (AUTHORITY_EXTERNAL_STORAGE.equals(authority)) {
            // "primary:DCIM/a.jpg"; other volumes have no public path.
            String[] split = docId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if (AUTHORITY_DOWNLOADS.equals(authority)) {
            // Some download ids carry the full path after the "raw:" prefix, which is returned
            // without any query.
            if (docId.startsWith("raw:")) {
                return docId.substring("raw:".length());
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                TLog.e(PickImagesUtil.class, "Unknown download id " + docId);
            }
        } else if (AUTHORITY_MEDIA.equals(authority)) {
            // "image:42", "video:42" or "audio:42"
            String[] split = docId.split(":", 2);
            if (split.length == 2) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    // The type prefix picks the MediaStore table and the part after the colon is
                    // bound to _ID, so "image:42" queries images where _ID=42; an unknown prefix
                    // leaves contentUri null.
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                }
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex gives -1 when the provider lacks the column, and result then
                // stays null.
                if (index != -1) {
                    result = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Providers that keep no file column throw instead of returning no rows.
            TLog.e(PickImagesUtil.class, "Can't read path of " + uri + ": " + e.getMessage());
        } finally {
            // Closing in finally frees the cursor even when the query or read throws.
            if (cursor != null) cursor.close();
        }
        return result;
    }
}
