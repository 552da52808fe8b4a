/*
 * Asks for camera, phone-state and storage permissions together under request code 100 and reports
 * success through PermissionGrant. requestMultiPermissions calls the grant at once when nothing is
 * missing; otherwise it requests only the missing permissions. The activity must then pass its
 * permission result into requestPermissionsResult, which calls the grant when nothing was refused
 * or shows a long toast naming each refused permission.
 */
package com.selrorel.qixin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionUtils {
	private static final int CODE_MULTI_PERMISSION = 100;
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * Display names, index-aligned with PERMISSIONS; both arrays must keep the same order and
	 * length for the lookup below.
	 */
	private static final String[] NAMES = { "相机", "电话", "存储" };

	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}

	public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
		// Only permissions not yet granted are collected, so the system prompt never repeats one
		// the user already allowed.
		List<String> missing = new ArrayList<String>();
		for (String p : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
				missing.add(p);
			}
		}
		if (missing.isEmpty()) {
			grant.onPermissionGranted(CODE_MULTI_PERMISSION);
		} else {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]),
					CODE_MULTI_PERMISSION);
		}
	}

	public static void requestPermissionsResult(Activity activity, int requestCode,
			String[] permissions, int[] grantResults, PermissionGrant grant) {
		StringBuilder refused = new StringBuilder();
		// Bounded by both arrays so mismatched lengths cannot overrun; empty arrays leave nothing
		// refused and therefore count as granted.
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				// A permission outside PERMISSIONS falls back to its raw name. For example,
				// refused CAMERA and WRITE_EXTERNAL_STORAGE give "相机、存储".
				int index = Arrays.asList(PERMISSIONS).indexOf(permissions[i]);
				refused.append(refused.length() > 0 ? "、" : "")
						.append(index >= 0 ? NAMES[index] : permissions[i]);
			}
		}
		if (refused.length() == 0) {
			// Passes on the incoming requestCode rather than the constant 100.
			grant.onPermissionGranted(requestCode);
		} else {
			Toast.makeText(activity, "以下权限被拒绝:" + refused, Toast.LENGTH_LONG).show();
		}
	}
}
