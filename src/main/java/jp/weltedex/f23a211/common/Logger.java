/*
 * Writes debug log lines under one tag, and only in debug builds.
 */
package jp.weltedex.f23a211.common;

import android.util.Log;

import jp.weltedex.f23a211.BuildConfig;

public class Logger {
	public static void d(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d("f23a211", msg);
		}
	}
}
