/*
 * Builds the device's query parameters (OS, OS version, model), kept in insertion order so they
 * join into URLs the same way each time.
 */
package jp.weltedex.f23a211.common;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {

	public static Map<String, String> getUrlParams(Context context) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("os", "android");
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("model", Build.MODEL);
		return params;
	}
}
