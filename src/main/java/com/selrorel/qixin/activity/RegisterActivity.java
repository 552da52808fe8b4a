/*
 * Drives a phone-number sign-up screen. Four text watchers keep the register button enabled only
 * while the phone, code, password and repeat fields are all non-empty, and clear icons empty their
 * fields. The send-code and register buttons each validate input, AES-encrypt the values through
 * EncryptionUtil, URL-encode them into a query on HttpUri.Uri and hand that URL to an AsyncTask.
 * Both tasks sign the GET with nonce, timestamp and MD5 headers, then parse the JSON reply on the
 * UI thread and report through ErrorDialog. A successful code request starts a 60-second countdown
 * that locks the send button until it ends.
 */
package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.comix.safebox.R;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.view.CustomProgress;
import com.selrorel.qixin.view.ErrorDialog;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * iv_back closes the screen; the other three are clear icons, each shown only while its field
	 * holds non-blank text.
	 */
	ImageView iv_back, iv_phone, iv_pwd,iv_repwd;
	EditText et_phone, et_verificationcode, et_pwd, et_repwd;
	Button bt_register, bt_verificationcode;

	Context context;
	private ErrorDialog.Builder errbuilder;
	/**
	 * Holds the progress dialog opened on register; RegisterHttpGet closes it through the static
	 * CustomProgress.CancleDilog() rather than through this reference.
	 */
	private CustomProgress show;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		AppManager.getAppManager().addActivity(this);

		context=this;

		// Views must be looked up before init() attaches listeners to them, or the listener calls
		// would hit null fields.
		initView();
		init();
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		et_phone = (EditText) findViewById(R.id.et_phone);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		et_verificationcode = (EditText) findViewById(R.id.et_verificationcode);
		bt_verificationcode = (Button) findViewById(R.id.bt_verificationcode);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		iv_pwd = (ImageView) findViewById(R.id.iv_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
		iv_repwd = (ImageView) findViewById(R.id.iv_repwd);
		bt_register = (Button) findViewById(R.id.bt_register);
	}

	private void init() {
		iv_back.setOnClickListener(this);
		iv_phone.setOnClickListener(this);
		bt_verificationcode.setOnClickListener(this);
		iv_pwd.setOnClickListener(this);
		iv_repwd.setOnClickListener(this);
		bt_register.setOnClickListener(this);
		// All four watchers apply one rule: the button gets the red background and text color and
		// is enabled only when all four trimmed fields are non-empty. Otherwise it gets the plain
		// background and is disabled. Whitespace-only input counts as empty because of trim().
		et_phone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// The trimmed text decides the clear icon, so typing only spaces keeps the icon
				// hidden.
				String phone = s.toString().trim();
				if (TextUtils.isEmpty(phone)) {
					iv_phone.setVisibility(View.GONE);
				} else {
					iv_phone.setVisibility(View.VISIBLE);
				}
				String verificationcode = et_verificationcode.getText()
						.toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String repwd =  et_repwd.getText().toString().trim();
				if (!TextUtils.isEmpty(phone)
						&& !TextUtils.isEmpty(verificationcode)
						&& !TextUtils.isEmpty(pwd)
						&& !TextUtils.isEmpty(repwd)) {
					bt_register.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_rad));
					bt_register.setEnabled(true);
				} else {
					bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_h));
					bt_register.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The code field has no clear icon, so this watcher only recomputes the register button
		// state.
		et_verificationcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				String verificationcode = s.toString().trim();
				String phone = et_phone.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String repwd = et_repwd.getText().toString().trim();
				if (!TextUtils.isEmpty(phone)
						&& !TextUtils.isEmpty(verificationcode)
						&& !TextUtils.isEmpty(pwd)
						&& !TextUtils.isEmpty(repwd)) {
					bt_register.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_rad));
					bt_register.setEnabled(true);
				} else {
					bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_h));
					bt_register.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		et_pwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				String pwd = s.toString().trim();
				if (TextUtils.isEmpty(pwd)) {
					iv_pwd.setVisibility(View.GONE);
				} else {
					iv_pwd.setVisibility(View.VISIBLE);
				}
				String phone = et_phone.getText().toString().trim();
				String verificationcode = et_verificationcode.getText()
						.toString().trim();
				String repwd = et_repwd.getText().toString().trim();
				if (!TextUtils.isEmpty(phone)
						&& !TextUtils.isEmpty(verificationcode)
						&& !TextUtils.isEmpty(pwd)
						&& !TextUtils.isEmpty(repwd)) {
					bt_register.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_rad));
					bt_register.setEnabled(true);
				} else {
					bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_h));
					bt_register.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// This watcher checks only that the repeat field is non-empty; whether it matches the
		// password is checked on submit.
		et_repwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				String repwd = s.toString().trim();
				if (TextUtils.isEmpty(repwd)) {
					iv_repwd.setVisibility(View.GONE);
				} else {
					iv_repwd.setVisibility(View.VISIBLE);
				}
				String phone = et_phone.getText().toString().trim();
				String verificationcode = et_verificationcode.getText()
						.toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				if (!TextUtils.isEmpty(phone)
						&& !TextUtils.isEmpty(verificationcode)
						&& !TextUtils.isEmpty(pwd)
						&& !TextUtils.isEmpty(repwd)) {
					bt_register.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_rad));
					bt_register.setEnabled(true);
				} else {
					bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_register.setTextColor(getResources().getColor(
							R.color.text_h));
					bt_register.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			// An empty phone field can never meet the all-four rule, so the button is reset
			// straight to its disabled look.
			case R.id.iv_phone:
				et_phone.setText("");
				iv_phone.setVisibility(View.GONE);
				bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
				bt_register.setTextColor(getResources().getColor(R.color.text_h));
				bt_register.setEnabled(false);
				break;
			case R.id.bt_verificationcode:
				// The raw text is checked without trim(), so a surrounding space fails the test.
				// An 11-character string starting with "1" passes; 12 characters, or a first digit
				// of "2", shows the bad-number dialog.
				String num = et_phone.getText().toString();
				if(num!=null&&num.length()==11&&num.startsWith("1")){
					// Only the AES-encrypted, URL-encoded phone is sent. The URL is built here on
					// the UI thread and fetched in SendHttpGet.
					new SendHttpGet()
							.execute(HttpUri.Uri
									+ "/user/vcode.do?userPhone="
									+ URLEncoder.encode(EncryptionUtil
									.toAes(num))
					);
				}else{
					failed("请输入正确的手机号码");
				}
				break;
			case R.id.iv_pwd:
				et_pwd.setText("");
				iv_pwd.setVisibility(View.GONE);
				bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
				bt_register.setTextColor(getResources().getColor(R.color.text_h));
				bt_register.setEnabled(false);
				break;
			case R.id.iv_repwd:
				et_repwd.setText("");
				iv_repwd.setVisibility(View.GONE);
				bt_register.setBackgroundResource(R.mipmap.icon_bt_bg);
				bt_register.setTextColor(getResources().getColor(R.color.text_h));
				bt_register.setEnabled(false);
				break;
			case R.id.bt_register:
				String phone = et_phone.getText().toString().trim();
				String verificationcode = et_verificationcode.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String repwd = et_repwd.getText().toString().trim();
				// Checks run in this order and stop at the first failure, so only one dialog
				// shows: phone format, then code, password, repeat, and finally equality of the
				// two passwords.
				if(phone!=null&&phone.length()==11&&phone.startsWith("1")){
					if (TextUtils.isEmpty(verificationcode)) {
						failed("请输入验证码");
						return;
					}

					if (TextUtils.isEmpty(pwd)) {
						failed("请输入密码");
						return;
					}
					if (TextUtils.isEmpty(repwd)) {
						failed("请再次输入密码");
						return;
					}
					if (!repwd.equals(pwd)) {
						failed("两次密码不一致");
						return;
					}
					// The progress dialog is shown only once every check has passed;
					// RegisterHttpGet closes it when the reply arrives.
					show=CustomProgress.show(context, "正在提交", true,
							null);
					// Password, phone and code are each encrypted and URL-encoded on their own, so
					// any reserved characters in the encrypted text cannot break the query string.
					new RegisterHttpGet()
							.execute(HttpUri.Uri
									+ "/user/regist.do?userPass="
									+ URLEncoder.encode(EncryptionUtil
									.toAes(pwd))+"&userPhone="+URLEncoder.encode(EncryptionUtil
									.toAes(phone))+"&code="
									+ URLEncoder.encode(EncryptionUtil
									.toAes(verificationcode)));
				}else{
					failed("请输入正确的手机号码");
				}

				break;
		}
	}


	/**
	 * Shows err as the dialog title with one dismiss button, and the screen stays open. Each call
	 * builds a fresh builder into errbuilder.
	 */
	private void failed(String err) {
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		errbuilder.create().show();
	}
	/**
	 * Same dialog as failed(), but dismissing it also finishes the activity; it is used on the
	 * registration success path.
	 */
	private void failed1(String err) {
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		errbuilder.create().show();
	}

	/**
	 * Performs the signed registration GET off the UI thread. params[0] is the full URL, and the
	 * result is the response body string or null.
	 */
	private class RegisterHttpGet extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();


		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			// Nonce and timestamp are encrypted first, and those encrypted forms are both signed
			// and sent. The sign is the lowercase MD5 of "nonce=" + N + "&timestamp=" + T + the
			// HttpUri.SIGNMANTISSA suffix, so the server must hash exactly these header values.
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String sign = new Md5().getMD5ofStr(
					"nonce=" + nonce + "&timestamp=" + timestamp
							+ HttpUri.SIGNMANTISSA).toLowerCase();
			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			// Sets an 8000 ms limit for connecting and the same limit for waiting on data; a
			// timeout ends in the IOException branch.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Any status other than 200, and any exception, leaves result null, which
				// onPostExecute reports as a network error.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {

			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before the isFinishing() check, so it never
			// outlives a closing screen.
			CustomProgress.CancleDilog();
			// No dialog is shown while the activity is finishing, since a dialog needs a live
			// window.
			if (isFinishing()) {
				return;
			}

			if (result != null) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							result.toString());
					// nextValue() may return a JSONArray or a string instead; the cast then
					// throws, and the catch below shows the network error dialog. A missing code
					// or msg key ends the same way.
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// A code other than "0" takes the success path and closes the screen through
					// failed1(); code "0" shows the server's msg in a dialog.
					if(!js.getString("code").equals("0")){

						failed1("注册成功");

					}else{
						CustomProgress.CancleDilog();
						failed(js.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					failed("网络异常");
				}
			} else {
				failed("网络异常");
			}
		}

	}

	/**
	 * Requests an SMS code with the same signed-GET scheme as RegisterHttpGet; unlike
	 * registration, no progress dialog is opened before the call.
	 */
	private class SendHttpGet extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();


		}

		@Override
		protected Object doInBackground(Object... params) {
			Object result = null;
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String sign = new Md5().getMD5ofStr(
					"nonce=" + nonce + "&timestamp=" + timestamp
							+ HttpUri.SIGNMANTISSA).toLowerCase();
			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (isFinishing()) {
				return;
			}

			if (result != null) {
				try {
					JSONTokener jsonParser = new JSONTokener(
							result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// On this path the countdown starts, and the send button stops taking clicks
					// until the timer's onFinish restores it.
					if(!js.getString("code").equals("0")){
						failed("短信发送成功");
						timer.start();
						bt_verificationcode.setClickable(false);
					}else{
						CustomProgress.CancleDilog();
						failed(js.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
					failed("网络异常");
				}
			} else {
				failed("网络异常");
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so its callbacks no longer update the button after the activity is
		// gone; cancelling a timer that never started has no effect.
		timer.cancel();
	}

	/**
	 * Counts 60 seconds in 1-second ticks. The timer is created with the activity and started only
	 * by a successful code request.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, so 42500 ms left shows "42秒".
			bt_verificationcode.setText((millisUntilFinished / 1000) + "秒");
		}

		@Override
		public void onFinish() {
			// Re-enables the send button that SendHttpGet made unclickable and restores its label.
			bt_verificationcode.setClickable(true);
			bt_verificationcode.setText("发送验证码");
		}
	};

}
