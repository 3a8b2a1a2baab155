/*
 * Holds the interface texts sent by the page as one JSON object, looked up by key.
 */
package cn.lanrevik.util;

import org.json.JSONException;
import org.json.JSONObject;

// 界面文本：由网页通过 setLanguage 传入的 JSON（键 → 文本）
public class LanguageManager {
	private static JSONObject languageJson = new JSONObject();

	public static void refreshLanguageJson(String json) {
		try {
			// Bad JSON keeps the previous texts.
			languageJson = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 没有该键时返回键本身，使界面不出现空白
	public static String getValue(String key) {
		return languageJson.optString(key, key);
	}
}
