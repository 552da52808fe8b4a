/*
 * Gets a temporary eight-digit code for the safe named by the "deviceCode" intent extra and shows
 * it in tv_code. Tapping bt_lssq starts getStatus on a worker thread, which exchanges UDP commands
 * with the device and posts a result code to mHandler; on the UI thread, code 1333 opens the
 * password dialog in Lssq, and a valid entry starts Mima on another worker thread, which posts
 * SUCCESS_MIMA, LS_ERROR_MIMA or ERROR_MIMA. Before each command, getTime fills the shared second
 * and ms fields from the server or, failing that, the local clock. The fields state and ErrCount
 * are also written by the worker threads and read on the UI thread.
 */
package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.comix.safebox.R;
import com.selrorel.qixin.netUtils.SockUtils;
import com.selrorel.qixin.netUtils.UdpSocket;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.Progress;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.ErrorDialog;
import com.selrorel.qixin.view.SelrorelDialog;

import java.io.IOException;
import java.security.SecureRandom;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TemporaryActivity extends Activity implements View.OnClickListener {
	/**
	 * Holds the last status dialog built by mHandler, so the next status message can dismiss it
	 * before showing a new one.
	 */
	private ErrorDialog.Builder builder;
	TextView tv_code;
	Button bt_lssq;
	private Context context;
	private String deviceCode;
	/**
	 * Message codes posted by Mima; 1234, 1235 and 1333 are posted by getStatus.
	 */
	private static final int SUCCESS_MIMA = 16;
	private static final int ERROR_MIMA = 17;
	private static final int LS_ERROR_MIMA = 19;
	/**
	 * Timestamp sent with every device command; written by getTime and GetTimeHttpGet and read by
	 * the worker threads that build the commands.
	 */
	private int ms, second;
	/**
	 * Counts failed status checks; getStatus resets it to 0 only when the device answers with
	 * state 2. Once it reaches 3, the status dialogs show a network error instead of the device
	 * hint.
	 */
	private int ErrCount = 0;
	/**
	 * Device state from the last status reply: 2 lets Lssq open the password dialog, and any other
	 * value makes it show the locked message. Starts at 2 and keeps its old value when no reply
	 * matches.
	 */
	private int state = 2;
	private SweetAlertDialog pDialog;
	private CountDownTimer timer;
	private static final SecureRandom RANDOM = new SecureRandom();
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Results can arrive after the user has tapped cancel; once the activity is finishing,
			// only the progress indicator is cleared and no dialog is shown.
			if (isFinishing()) { // 已取消,不再弹框
				Progress.dismiss();
				return;
			}

			switch (msg.what) {
			// Posted when the device answered but did not report state 2.
			case 1235:
				Progress.dismiss();
				if (builder != null)
					builder.dismiss();
				builder = new ErrorDialog.Builder(context);
				// The first three consecutive failures (ErrCount 1, 2) show the lock hint; from
				// ErrCount 3 on, the title becomes a network error.
				if (ErrCount < 3) {
					builder.setTitle("密码锁定中,请解除锁定");
				} else {
					builder.setTitle("网络异常");
				}
				builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.create().show();
				break;
			case SUCCESS_MIMA:
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				// The code comes from randomPassword in Mima, so it always has eight digits.
				String mima = (String) msg.obj;
				tv_code.setText(mima);
				// Uses failed() only to show a one-button dialog; here the text reports success.
				failed("临时授权成功,2分钟内有效");
				break;
			case ERROR_MIMA:
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				failed("临时授权失败");
				break;
			case LS_ERROR_MIMA:
				if (pDialog != null && pDialog.isShowing()) {
					pDialog.dismiss();
				}
				failed("开箱密码错误,请重新输入");
				break;
			// Posted by getStatus when the device is reachable and in state 2.
			case 1333:
				Progress.dismiss();
				Lssq();
				break;
			// Posted when the handshake failed or neither status query got a recognised reply.
			case 1234:
				Progress.dismiss();
				if (builder != null)
					builder.dismiss();
				builder = new ErrorDialog.Builder(context);
				if (ErrCount < 3) {
					builder.setTitle("保险箱离线,请触摸面板上的数字区域(大概需要10秒)");
				} else {
					builder.setTitle("网络异常");
				}
				builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
				builder.create().show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The later handlers use the context and deviceCode set here, so both must be assigned before
	 * the buttons get their listeners in init.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temporary);
		AppManager.getAppManager().addActivity(this);
		context = this;
		deviceCode = getIntent().getStringExtra("deviceCode");
		initView();
		init();

	}

	TextView tv_cancel;

	private void initView() {
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		bt_lssq = (Button) findViewById(R.id.bt_lssq);
		tv_code = (TextView) findViewById(R.id.tv_code);
		// Loads lcd.ttf from assets, so the shown code uses that font.
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "lcd.ttf");
		tv_code.setTypeface(typeFace);
	}

	private void init() {
		tv_cancel.setOnClickListener(this);
		bt_lssq.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancel:
			finish();
			break;
		case R.id.bt_lssq:
			getStatus();
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on a new thread because getTime sleeps and the UDP calls block; all UI changes go
	 * through mHandler.
	 */
	private void getStatus() {
		Progress.show(context, "正在检测设备");
		new Thread() {
			public void run() {
				super.run();
				getTime(1000);
				// The command embeds second and ms, so getTime must run just before each command
				// is built.
				byte[] bys2 = SockUtils.getCommand(deviceCode, null, (byte) 0x82, second, ms);
				// Stops the shared UdpSocket before the handshake so that the exchange starts from
				// a fresh socket state.
				UdpSocket.getInstance(context).stop();
				boolean flag = UdpSocket.getInstance(context).sendYan(bys2);
				getTime(1000);
				byte[] bys = SockUtils.getCommand(deviceCode, null, (byte) 0x83, second, ms);
				String statusReply = UdpSocket.getInstance(context).sendMsg2(bys);
				// One reply substring maps to state 2 and the other to state 1; any other reply,
				// including null, triggers a single retry of the same query.
				if (statusReply != null && statusReply.contains("028350010000000102")) {
					state = 2;
				} else if (statusReply != null && statusReply.contains("028350010000000101")) {
					state = 1;
				} else {
					String statusReply2 = UdpSocket.getInstance(context).sendMsg2(bys);
					if (statusReply2 != null && statusReply2.contains("028350010000000102")) {
						state = 2;
					} else if (statusReply2 != null && statusReply2.contains("028350010000000101")) {
						state = 1;
					} else { // 状态无应答,按离线处理
						// An unanswered status query is treated like a failed handshake, so the
						// offline message is shown.
						flag = false;
					}
				}
				// A failed handshake shows the offline message even when the status reply matched.
				// For example, sendYan returns false and the reply matches state 2: state becomes
				// 2, but message 1234 is still posted.
				if (!flag) {
					if (context == null) {

					} else {
						ErrCount++;
						Message msg = Message.obtain();
						msg.what = 1234;
						mHandler.sendMessage(msg);
					}
				} else {

					if (state == 2) {
						ErrCount = 0;
						Message msg = Message.obtain();
						msg.what = 1333;
						mHandler.sendMessage(msg);
					} else {
						if (context == null) {

						} else {
							ErrCount++;
							Message msg = Message.obtain();
							msg.what = 1235;
							mHandler.sendMessage(msg);
						}

					}
				}
			}

		}.start();
	}

	private WindowManager windowManager;
	private Display display;
	private WindowManager.LayoutParams lp;
	private SelrorelDialog.Builder d;
	private SelrorelDialog d2;
	private ErrorDialog.Builder errbuilder;

	/**
	 * Runs on the UI thread from message 1333, using the state that getStatus has just set.
	 */
	private void Lssq() {

		if (state == 2) {
			d = new SelrorelDialog.Builder(this.context);
			d.setTitle("临时授权");
			d.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Reads the input field from the dialog's content view, after the dialog is
					// dismissed but while the view is still held by the builder.
					TextView tv_input = (TextView) d.getContentView().findViewById(R.id.input);
					String pwd = tv_input.getText().toString().trim();
					// Accepts 1 to 8 characters after trimming; an empty or longer entry shows an
					// error, and no command is sent.
					if (pwd == null || pwd.length() <= 0 || pwd.length() > 8) {
						new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE).setTitleText("密码长度不正确").show();
					} else {
						// Shows the progress dialog before the worker starts, so the message
						// handlers always find pDialog to dismiss.
						progress("授权中");
						Mima(pwd);
					}

				}

			});
			d.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			d2 = d.create();
			d2.show();
			// After show(), stretches the dialog window to the full display width.
			windowManager = getWindowManager();
			display = windowManager.getDefaultDisplay();
			lp = d2.getWindow().getAttributes();
			lp.width = display.getWidth();
			d2.getWindow().setAttributes(lp);

		} else {
			errbuilder = new ErrorDialog.Builder(context);
			errbuilder.setTitle("保险箱已锁定,请先解锁");
			errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

				}
			});
			errbuilder.create().show();
		}

	}

	/**
	 * 
	 * 修改密码
	 */
	public void Mima(final String password) {// 设置保密柜密码.
		// Sends at most two handshakes and, after each successful one, up to two change-password
		// commands that carry the same random code. A reply with one substring is success, a reply
		// with the other is a wrong box password, and anything else, including null, moves on to
		// the next attempt or ends in ERROR_MIMA.
		new Thread() {
			public void run() {
				super.run();
				getTime(1000);
				byte[] bys2 = SockUtils.getCommand(deviceCode, null, (byte) 0x82, second, ms);
				UdpSocket.getInstance(context).stop();
				boolean flag = UdpSocket.getInstance(context).sendYan(bys2);
				getTime(1000);
				if (flag) {
					// The new code is generated once per handshake, so a retry sends the same
					// value that will be shown on success.
					String data = randomPassword();// 随机密码
					byte[] bys = SockUtils.getChangePWDCommand(deviceCode, password, data, (byte) 0x04, second, ms);
					String RCV_MSG = UdpSocket.getInstance(context).sendMsg2(bys);
					if (RCV_MSG != null && RCV_MSG.contains("020450010000000101")) {
						Message msg = Message.obtain();
						msg.what = SUCCESS_MIMA;
						msg.obj = data.trim();
						mHandler.sendMessage(msg);
					} else if (RCV_MSG != null && RCV_MSG.contains("020450010000000100")) {
						mHandler.sendEmptyMessage(LS_ERROR_MIMA);
					} else {
						// Fetches a new timestamp and rebuilds the command, so the retry carries
						// fresh second and ms values.
						getTime(1000);
						bys = SockUtils.getChangePWDCommand(deviceCode, password, data, (byte) 0x04, second, ms);
						String RCV_MSG1 = UdpSocket.getInstance(context).sendMsg2(bys);
						if (RCV_MSG1 != null && RCV_MSG1.contains("020450010000000101")) {
							Message msg = Message.obtain();
							msg.what = SUCCESS_MIMA;
							msg.obj = data;
							mHandler.sendMessage(msg);
						} else if (RCV_MSG1 != null && RCV_MSG1.contains("020450010000000100")) {
							mHandler.sendEmptyMessage(LS_ERROR_MIMA);
						} else {
							mHandler.sendEmptyMessage(ERROR_MIMA);
						}

					}
				} else {
					// Second and last handshake attempt; if it fails too, ERROR_MIMA is posted
					// without sending any password command.
					getTime(1000);
					bys2 = SockUtils.getCommand(deviceCode, null, (byte) 0x82, second, ms);
					boolean flag_g = UdpSocket.getInstance(context).sendYan(bys2);
					if (flag_g) {
						getTime(1000);
						String data = randomPassword();// 随机密码
						byte[] bys = SockUtils.getChangePWDCommand(deviceCode, password, data, (byte) 0x04, second, ms);
						String RCV_MSG = UdpSocket.getInstance(context).sendMsg2(bys);
						if (RCV_MSG != null && RCV_MSG.contains("020450010000000101")) {
							Message msg = Message.obtain();
							msg.what = SUCCESS_MIMA;
							msg.obj = data;
							mHandler.sendMessage(msg);
						} else if (RCV_MSG != null && RCV_MSG.contains("020450010000000100")) {
							mHandler.sendEmptyMessage(LS_ERROR_MIMA);
						} else {
							getTime(1000);
							bys = SockUtils.getChangePWDCommand(deviceCode, password, data, (byte) 0x04, second, ms);
							String RCV_MSG2 = UdpSocket.getInstance(context).sendMsg2(bys);
							if (RCV_MSG2 != null && RCV_MSG2.contains("020450010000000101")) {
								Message msg = Message.obtain();
								msg.what = SUCCESS_MIMA;
								msg.obj = data;
								mHandler.sendMessage(msg);
							} else if (RCV_MSG2 != null && RCV_MSG2.contains("020450010000000100")) {
								mHandler.sendEmptyMessage(LS_ERROR_MIMA);
							} else {
								mHandler.sendEmptyMessage(ERROR_MIMA);
							}
						}
					} else {
						mHandler.sendEmptyMessage(ERROR_MIMA);
					}

				}
			}
		}.start();

	}

	/**
	 * nextInt(90000000) returns 0..89999999, so the result is 10000000..99999999 and always has
	 * exactly eight digits.
	 */
	private static String randomPassword() {
		return String.valueOf(10000000 + RANDOM.nextInt(90000000));
	}

	private void progress(String msg) {

		pDialog = new SweetAlertDialog(this.context, SweetAlertDialog.PROGRESS_TYPE);
		pDialog.setTitleText(msg);
		pDialog.show();
		// Ticks every 800 ms for 16 s, about 20 ticks, and changes the bar colour every 6 ticks.
		// For example, ticks 0–5 give i/6 = 0 and ticks 18–19 give 3.
		timer = new CountDownTimer(16 * 1000, 800) {
			@Override
			public void onFinish() {
				// Sets i to -1 so that the next run of the timer starts again at i = 0 after its
				// first increment.
				i = -1;

			}

			@Override
			public void onTick(long millisUntilFinished) {
				i++;
				switch (i / 6) {
				case 0:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.blue_btn_bg_color));
					break;
				case 1:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_50));
					break;
				case 2:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
					break;
				case 3:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_deep_teal_20));
					break;
				case 4:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.material_blue_grey_80));
					break;
				case 5:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.warning_stroke_color));
					break;
				case 6:
					pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.success_stroke_color));
					break;
				}
			}

		}.start();

	}

	/**
	 * Tick counter shared by every timer that progress creates.
	 */
	int i = 0;

	/**
	 * 获取保险箱对应时间
	 * 
	 */
	private void getTime(int time) {
		// Clears both fields so that the check after the sleep can tell whether the server reply
		// arrived within the wait.
		second = 0;
		ms = 0;
		// The request runs asynchronously and its result is applied on the UI thread, while this
		// thread just sleeps for the given time; the worker then reads whatever second and ms
		// hold.
		new GetTimeHttpGet().execute(HttpUri.Uri + "/device/getTime.do");
		try {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			// 服务器时间未返回时使用本地时间
			if (second == 0 || ms == 0) {
				// Splits the epoch milliseconds string: "1234567890123" gives second 1234567890
				// and ms 123.
				String str = System.currentTimeMillis() + "";
				String sec = str.substring(0, str.length() - 3);
				String milsec = str.substring(str.length() - 3, str.length());
				second = Integer.parseInt(sec);
				ms = Integer.parseInt(milsec);
			}
		}

	}

	/**
	 * Shows a one-button dialog with the given text; it is used for both success and failure
	 * messages.
	 */
	private void failed(String msg) {
		ErrorDialog.Builder failedBuilder = new ErrorDialog.Builder(context);
		failedBuilder.setTitle(msg);
		failedBuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		failedBuilder.create().show();
	}

	/**
	 * Makes a signed GET in the same way as GetTimeHttpGet, then shows the server's msg and writes
	 * the decrypted accreditPwd into tv_code.
	 */
	class TemporaryAccreditTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			String r = null;

			// 产生nonce和timestamp
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			if (userCode == null) {
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			// 产生签名
			String sign = "nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA;
			sign = new Md5().getMD5ofStr(sign);
			sign = sign.toLowerCase();

			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);

			HttpClient httpClient = new DefaultHttpClient();
			// 设置参数
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					r = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return r;
		}

		@Override
		protected void onPostExecute(Object result) {
			Progress.dismiss();
			if (result != null) {
				super.onPostExecute(result);
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject json = (JSONObject) jsonParser.nextValue();
					// Runs only when code is anything other than "0"; a missing key or an empty
					// data array throws, and the catch logs the exception and leaves tv_code
					// unchanged.
					if (!json.getString("code").equals("0")) {
						failed(json.getString("msg"));
						JSONObject object = json.getJSONArray("data").getJSONObject(0);
						String accreditPwd = object.getString(EncryptionUtil.toAes2("accreditPwd"));

						accreditPwd = EncryptionUtil.deAes2(accreditPwd);
						tv_code.setText(accreditPwd);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null result means no 200 response was received.
				failed("网络异常");
			}
		}

	}

	/**
	 * Fetches the server time for getTime with the same signed headers as TemporaryAccreditTask.
	 */
	private class GetTimeHttpGet extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {

			String r = null;

			// 产生nonce和timestamp
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			if (userCode == null) {
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			// 产生签名
			String sign = "nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA;
			sign = new Md5().getMD5ofStr(sign);
			sign = sign.toLowerCase();

			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);

			HttpClient httpClient = new DefaultHttpClient();
			// 设置参数
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					r = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return r;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result != null) {

				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
					JSONObject json = (JSONObject) jsonParser.nextValue();
					// When code is anything other than "0", reads second and ms from the first
					// data entry, whose keys are encrypted with toAes2 and whose values are
					// decrypted with deAes2. When code is "0", shows msg, and getTime falls back
					// to the clock.
					if (!json.getString("code").equals("0")) {

						JSONObject object = json.getJSONArray("data").getJSONObject(0);
						String second_str = object.getString(EncryptionUtil.toAes2("second"));
						String ms_str = object.getString(EncryptionUtil.toAes2("ms"));

						second_str = EncryptionUtil.deAes2(second_str);
						ms_str = EncryptionUtil.deAes2(ms_str);
						// A value that is not a number throws here; the catch leaves the fields at
						// 0, so getTime uses the local clock.
						second = Integer.parseInt(second_str);
						ms = Integer.parseInt(ms_str);
						Log.e("timess", "second: " + second + ",ms: " + ms);
					} else {
						failed(json.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
