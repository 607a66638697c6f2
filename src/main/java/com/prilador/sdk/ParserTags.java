/*
 * Each constant's value is its own name. islog belongs in an answer's ctrl block and switches
 * Constants.DebugMode; no AdEntity field keeps it.
 */
package com.prilador.sdk;

/**
 * JSON keys of an ad answer.
 */
public class ParserTags {
	public static final String img2 = "img2";
	public static final String img3 = "img3";
	public static final String ismute = "ismute";
	public static final String issuona = "issuona";
	public static final String vdeltm = "vdeltm";
	public static final String islog = "islog";
	public static final String flnum = "flnum";
	public static final String ishn = "ishn";
	public static final String isblur = "isblur";
	public static final String clktype = "clktype";
	public static final String words = "words";
}
