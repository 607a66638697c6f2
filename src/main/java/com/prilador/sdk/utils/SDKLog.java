package com.prilador.sdk.utils;

import android.util.Log;

import com.prilador.sdk.Constants;

/**
 * Debug logging: writes through android.util.Log only while Constants.DebugMode is on, which an ad
 * answer's ctrl.islog turns on or off.
 */
public class SDKLog {
	private static final String TAG = "SDKLog";

	public static void e(String tag, String msg) {
		if (Constants.DebugMode) {
			Log.e(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (Constants.DebugMode) {
			Log.i(tag, msg);
		}
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void d(String msg) {
		if (Constants.DebugMode) {
			Log.d(TAG, msg);
		}
	}
}
