/*
 * Sets or clears the light-status-bar flag on the activity's decor view, so the status bar text
 * turns dark or light.
 */
package com.selrorel.qixin.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class Utils {
	/** dark 为 true 时状态栏用深色文字 */
	public static void setStatusTextColor(boolean dark, Activity activity) {
		// The flag exists only from API 23; on older versions the call does nothing.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		View decor = activity.getWindow().getDecorView();
		// Reading the current flags first keeps every other system UI flag as it was.
		int flags = decor.getSystemUiVisibility();
		if (dark) {
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		} else {
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		}
		decor.setSystemUiVisibility(flags);
	}
}
