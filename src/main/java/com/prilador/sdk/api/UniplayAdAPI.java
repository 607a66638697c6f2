/*
 * Process-wide singleton that records the context and app id passed to signIn and logs the call;
 * as a TaskEntity result listener it logs errors and swallows any exception that logging throws.
 */
package com.prilador.sdk.api;

import android.content.Context;

import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;

public class UniplayAdAPI implements TaskEntity.OnResultListener {

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static UniplayAdAPI instance = new UniplayAdAPI();

	private Context context;
	private String uniplayAppid;

	private final String ACT_CHANGE_PKG = "1001";

	public static UniplayAdAPI getInstance() {
		return instance;
	}

	/**
	 * 签到/入口
	 * 
	 */
	public void signIn(Context context, String uniplayAppid, String promoAppPkg) {
		this.context = context;
		this.uniplayAppid = uniplayAppid;

		SDKLog.e("mHandler", "signin");
	}

	@Override
	public void onResult(Object obj) {
	}

	@Override
	public void onError(Object objError) {
		try {
			SDKLog.i(getClass().getName(), "onError-->"+"SIGNIN_RULE:");
		} catch (Exception e) {
		}
	}
}
