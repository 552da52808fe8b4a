/*
 * Shows or closes the one shared CustomProgress, always cancelable by the back key and with no
 * cancel listener.
 */
package com.selrorel.qixin.utils;

import android.content.Context;

import com.selrorel.qixin.view.CustomProgress;

public class Progress {
	public static void show(Context context, String msg) {
		CustomProgress.show(context, msg, true, null);
	}

	public static void dismiss() {
		CustomProgress.CancleDilog();
	}
}
