package com.prilador.sdk;

/**
 * A tracking answer carries no ad: the text it was given is the result.
 */
public class ClickParser extends JsonParser<String> {
	@Override
	public Object parseInBackgroud(Object json) {
		return json;
	}
}
