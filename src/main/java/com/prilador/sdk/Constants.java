package com.prilador.sdk;

public class Constants {
	/**
	 * Set from an ad's ctrl block, and kept for the ads after it.
	 */
	public static int video_interstitia_full;
	/**
	 * Off until an ad answer's ctrl.islog is 1; SDKLog writes only while it is on.
	 */
	public static boolean DebugMode = false;
}
