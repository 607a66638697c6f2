package com.prilador.sdk.net;

import com.prilador.sdk.JsonParser;

/**
 * One request in HttpUtil's queue; its listener gets it back when it is done.
 */
public class TaskEntity {
	public int taskId;
	public String baseUrl;
	public String errorMsg;
	/** What the parser made of the answer's body. */
	public Object result;
	JsonParser parser;
	OnResultListener listener;

	public interface OnResultListener {
		void onResult(Object obj);

		void onError(Object obj);
	}
}
