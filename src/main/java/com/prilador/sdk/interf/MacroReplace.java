package com.prilador.sdk.interf;

/**
 * Replaces the macros of a tracking url with the values of this report.
 */
public interface MacroReplace {
	String replacePlayMsec(String url, String playMsec);

	String replaceClickXY(String url, float dx, float dy, float ux, float uy);

	String replaceTMS(String url);
}
