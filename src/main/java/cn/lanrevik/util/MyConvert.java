/*
 * Scales bitmaps and decodes base64 data URLs into bitmaps.
 */
package cn.lanrevik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

// 图像数据转换
public class MyConvert {

	// 按比例缩放位图，返回新的位图
	public static Bitmap BitmapScale(Bitmap bitmap, float scale) {
		// At least 1 pixel per side, since createScaledBitmap rejects zero sizes.
		int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	// 由图模数据（data:image/...;base64,... 的URL）解出位图
	public static Bitmap String2Bitmap(String data) {
		// Without a comma, indexOf gives -1, so the whole string is decoded.
		byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
