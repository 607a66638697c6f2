/*
 * One videoext.words item: the number s and the strings w and c.
 */
package com.prilador.sdk.entity;

public class WordsEntity {
	public int s;
	public String w;
	public String c;

	public WordsEntity(int s, String w, String c) {
		this.s = s;
		this.w = w;
		this.c = c;
	}
}
