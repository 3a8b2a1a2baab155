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
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.externalstorage.documents".equals(uri.getAuthority())) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
		}
		Cursor cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			if (column >= 0 && cursor.moveToFirst()) {
				return cursor.getString(column);
			}
			return null;
		} finally {
			cursor.close();
		}
	}
}
