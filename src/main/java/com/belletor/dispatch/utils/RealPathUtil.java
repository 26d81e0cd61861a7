/*
 * Turns a Uri into a file path by its scheme and provider. A file Uri yields its path directly. A
 * document Uri is handled by authority: the path is built from the document id, or looked up in
 * MediaStore through getDataColumn. A plain content Uri is queried for its data column. Any case
 * not matched returns null.
 */
package com.belletor.dispatch.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * The file-system path behind a file, document or content Uri; null when there is none.
 */
public class RealPathUtil {

    public static String getRealPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // The id has the form volume:relative/path, and the limit of 2 keeps later colons
                // in the path, so primary:DCIM/a.jpg becomes the external storage directory plus
                // /DCIM/a.jpg. Other volumes give null.
                String[] split = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id such as raw:/storage/x.pdf carries the path itself, which follows the
                // four-character prefix.
                if (docId.startsWith("raw:"))
                    return docId.substring(4);
                try {
                    // Otherwise the id must be numeric and is appended to the public downloads
                    // Uri; a non-numeric id throws NumberFormatException and gives null.
                    Uri contentUri = ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // For image:42 the images table is queried with _id=42. An unknown type falls back
                // to the Files table, and an id with no colon queries with an empty string.
                String[] split = docId.split(":", 2);
                Uri contentUri;
                if ("image".equals(split[0]))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if ("video".equals(split[0]))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if ("audio".equals(split[0]))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                else
                    contentUri = MediaStore.Files.getContentUri("external");
                return getDataColumn(context, contentUri, "_id=?", new String[]{split.length > 1 ? split[1] : ""});
            }
            return null;
        }
        // Reached only for content Uris that are not document Uris.
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return getDataColumn(context, uri, null, null);
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        // Only the DATA column is requested. A null cursor, an empty result or a missing column
        // each give null, and the finally block closes the cursor on every return.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, null);
        if (cursor == null)
            return null;
        try {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0)
                    return cursor.getString(index);
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
