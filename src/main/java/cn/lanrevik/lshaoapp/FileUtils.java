/*
 * Turns a content Uri into a file path. External-storage documents map onto the external storage
 * folder, and media documents are looked up by id in MediaStore's table for their type. Every
 * other Uri is queried for its _data column.
 */
package cn.lanrevik.lshaoapp;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {
	// The file-system path behind a content Uri, or null when the provider gives none
	public static String getPath(Context context, Uri uri) {
		boolean document = DocumentsContract.isDocumentUri(context, uri);
		if (document && "com.android.externalstorage.documents".equals(uri.getAuthority())) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			// Only the primary volume is mapped here; a document on another volume falls through
			// to the generic query below.
			if ("primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		}
		if (document && "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// the document id is <type>:<id>, a row of MediaStore's table of that type
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			// Any type other than video or image is looked up in the audio table.
			Uri table = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			return getDataColumn(context, table, "_id=?", new String[] {split[1]});
		}
		return getDataColumn(context, uri, null, null);
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			// getColumnIndex gives -1 when the provider has no _data column, and moveToFirst fails
			// on an empty result. Both end in null, and finally closes the cursor on every path.
			if (column >= 0 && cursor.moveToFirst()) {
				return cursor.getString(column);
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}
