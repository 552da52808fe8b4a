/*
 * Keeps a context and, when setNotification runs, initializes the push SDK's PushManager with that
 * context's application context.
 */
package com.selrorel.qixin.utils;

import android.content.Context;

import com.igexin.sdk.PushManager;

public class PushUtil {
	private final Context context;

	public PushUtil(Context context) {
		this.context = context;
	}

	public void setNotification() {
		PushManager.getInstance().initialize(context.getApplicationContext());
	}
}
