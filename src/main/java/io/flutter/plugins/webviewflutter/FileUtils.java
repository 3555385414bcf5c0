/*
 * Resolves a Uri to a file path. A file Uri gives its path directly, a content Uri is looked up
 * through the content resolver, and any other scheme gives null. A media-documents Uri is first
 * turned into a MediaStore table plus a row id before the lookup.
 */
package io.flutter.plugins.webviewflutter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Uri 对应的本地文件路径：file: 直接取路径，content: 查 MediaStore 的 _data 列；查不到返回 null
 */
class FileUtils {
    private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri) && MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
            // 文档 id 形如 "image:12"，到对应的 MediaStore 表里按 _id 查
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            // Worked: "video:7" looks in the video table and "audio:3" in the audio table. Any
            // other prefix, and an id with no colon, falls to the images table.
            Uri table = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The last part of the split is the row id, so an id with no colon is used whole.
            return queryData(context, table, "_id=?", new String[]{split[split.length - 1]});
        }
        // Every other content Uri, whether a document Uri or not, is queried directly for its
        // _data column.
        return queryData(context, uri, null, null);
    }

    /**
     * Returns the first row's _data value. A null cursor, an empty cursor or a thrown exception
     * gives null. try-with-resources closes the cursor on every path.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // provider 不存在或没有 _data 列
        }
        return null;
    }
}
