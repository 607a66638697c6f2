package com.joomob.b;

/**
 * Told of each tracking url that was reported.
 */
public interface b {
	void a(String url);
}
