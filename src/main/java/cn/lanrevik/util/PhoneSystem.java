/*
 * Tells whether the phone is made by Huawei and runs API 21 or higher.
 */
package cn.lanrevik.util;

import android.os.Build;

// 手机系统的判断
public class PhoneSystem {

	// 华为手机且系统版本不低于 API 21（有 MediaProjection）
	public static boolean isHuaWei21() {
		return "huawei".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
