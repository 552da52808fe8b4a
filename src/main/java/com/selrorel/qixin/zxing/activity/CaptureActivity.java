/*
 * Reads a QR code from the camera preview and returns its text as extra "result" with RESULT_OK.
 * The camera is opened in onResume and released in onPause, while hasSurface tracks the preview
 * surface. Whichever of onResume and surfaceCreated comes second starts the preview. Each preview
 * frame goes to onPreviewFrame, which tries to decode it and finishes the activity on the first
 * success.
 */
package com.selrorel.qixin.zxing.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.comix.safebox.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.view.ErrorDialog;

import java.io.IOException;

/** Scans a QR code with the back camera; returns its text in extra "result". */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		AppManager.getAppManager().addActivity(this);
		holder = ((SurfaceView) findViewById(R.id.surfaceview)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() throws when the camera is busy or unavailable and returns null when
			// there is no back camera; both cases end in the error dialog.
			camera = Camera.open();
		} catch (RuntimeException e) {
			camera = null;
		}
		if (camera == null) {
			ErrorDialog.Builder errbuilder = new ErrorDialog.Builder(this);
			errbuilder.setTitle("无法打开相机");
			// Closing the error dialog also finishes the screen, since there is no camera to scan
			// with.
			errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			errbuilder.create().show();
			return;
		}
		// Rotates only the on-screen preview for portrait; the frame bytes handed to
		// onPreviewFrame stay in the sensor's orientation.
		camera.setDisplayOrientation(90);
		camera.setPreviewCallback(this);
		// If the surface is not ready yet, surfaceCreated starts the preview later.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame is delivered for
			// a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		// After onPause the camera is null, so a surface created while paused waits for onResume.
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// Only the flag is cleared; the preview itself is stopped in onPause.
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera c) {
		// Frames can still arrive after finish(); this check keeps a second result from being set.
		if (isFinishing()) {
			return;
		}
		try {
			// The frame is read as luminance data for the full preview size with no crop; for
			// example, 640×480 uses the first 307200 bytes.
			Camera.Size size = c.getParameters().getPreviewSize();
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (Exception e) {
			// no code in this frame
		}
	}
}
