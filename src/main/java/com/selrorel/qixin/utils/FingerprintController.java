package com.selrorel.qixin.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

@TargetApi(23)
public class FingerprintController {
	private static FingerprintController instance;
	private final Context context;
	private FingerprintManager manager;
	private FingerAuthListener listener;
	private CancellationSignal signal;

	public interface FingerAuthListener {
		void success();

		void error(String error);

		void help(String msg);

		void cancel();

		void failure();
	}

	private FingerprintController(Context context) {
		this.context = context;
		if (Build.VERSION.SDK_INT >= 23) {
			manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
		}
	}

	public static synchronized FingerprintController getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new FingerprintController(app);
		}
		return instance;
	}

	/** 0 可用,1 无指纹硬件,2 无指纹权限,3 未设置锁屏,4 未录入指纹 */
	public int checkFingerEnable() {
		if (manager == null) {
			return 1;
		}
		if (context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			return 2;
		}
		if (!manager.isHardwareDetected()) {
			return 1;
		}
		KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguard == null || !keyguard.isKeyguardSecure()) {
			return 3;
		}
		return manager.hasEnrolledFingerprints() ? 0 : 4;
	}

	public void setAuthListener(FingerAuthListener listener) {
		this.listener = listener;
	}

	public void startFingerAuth() {
		if (manager == null || listener == null) {
			return;
		}
		CancellationSignal old = signal;
		signal = null;
		if (old != null) {
			old.cancel();
		}
		final CancellationSignal s = signal = new CancellationSignal();
		final FingerAuthListener l = listener;
		manager.authenticate(null, s, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				if (!end(s)) {
					return;
				}
				if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED
						|| errorCode == FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED) {
					l.cancel();
				} else {
					l.error(String.valueOf(errString));
				}
			}

			@Override
			public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
				if (s == signal) {
					l.help(String.valueOf(helpString));
				}
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				if (end(s)) {
					l.success();
				}
			}

			@Override
			public void onAuthenticationFailed() {
				// 一次失败即结束本次识别,避免对话框关闭后传感器仍在监听
				if (end(s)) {
					s.cancel();
					l.failure();
				}
			}
		}, null);
	}

	/** 取消后平台回调的取消错误会转给 cancel() */
	public void cancelFingerAuth() {
		if (signal != null) {
			signal.cancel();
		}
	}

	private boolean end(CancellationSignal s) {
		if (s != signal) {
			return false;
		}
		signal = null;
		return true;
	}
}
