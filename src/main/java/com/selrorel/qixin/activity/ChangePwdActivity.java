package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

public class ChangePwdActivity extends Activity implements View.OnClickListener {

	EditText et_phone, et_verificationcode, et_pwd, et_repwd;
	Button bt_verificationcode;
	Context context;
	private ErrorDialog.Builder errbuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepwd);
		AppManager.getAppManager().addActivity(this);
		context = this;
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_verificationcode = (EditText) findViewById(R.id.et_verificationcode);
		bt_verificationcode = (Button) findViewById(R.id.bt_verificationcode);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_repwd = (EditText) findViewById(R.id.et_repwd);
		findViewById(R.id.iv_back).setOnClickListener(this);
		bt_verificationcode.setOnClickListener(this);
		findViewById(R.id.bt_change).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String phone = et_phone.getText().toString().trim();
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			case R.id.bt_verificationcode:
				if (phone.length() == 11 && phone.startsWith("1")) {
					new ChangeHttpGet(true).execute(HttpUri.Uri + "/user/vcode.do?userPhone="
							+ URLEncoder.encode(EncryptionUtil.toAes(phone)));
				} else {
					failed("请输入正确的手机号码", false);
				}
				break;
			case R.id.bt_change:
				String verificationcode = et_verificationcode.getText().toString().trim();
				String pwd = et_pwd.getText().toString().trim();
				String repwd = et_repwd.getText().toString().trim();
				if (phone.length() != 11 || !phone.startsWith("1")) {
					failed("请输入正确的手机号码", false);
				} else if (TextUtils.isEmpty(verificationcode)) {
					failed("请输入验证码", false);
				} else if (TextUtils.isEmpty(pwd)) {
					failed("请输入密码", false);
				} else if (TextUtils.isEmpty(repwd)) {
					failed("请再次输入密码", false);
				} else if (!repwd.equals(pwd)) {
					failed("两次密码不一致", false);
				} else {
					CustomProgress.show(context, "正在提交", true, null);
					new ChangeHttpGet(false).execute(HttpUri.Uri + "/user/updPass.do?userPhone="
							+ URLEncoder.encode(EncryptionUtil.toAes(phone)) + "&code="
							+ URLEncoder.encode(EncryptionUtil.toAes(verificationcode)) + "&userPass="
							+ URLEncoder.encode(EncryptionUtil.toAes(pwd)));
				}
				break;
		}
	}

	private void failed(String err, final boolean close) {
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (close) {
					finish();
				}
			}
		});
		errbuilder.create().show();
	}

	/** The SMS code request (sms) or the password change. */
	private class ChangeHttpGet extends AsyncTask<Object, Object, Object> {
		private final boolean sms;

		ChangeHttpGet(boolean sms) {
			this.sms = sms;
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
			CustomProgress.CancleDilog();
			if (isFinishing()) {
				return;
			}
			if (result == null) {
				failed("网络异常", false);
				return;
			}
			try {
				JSONObject js = (JSONObject) new JSONTokener(result.toString()).nextValue();
				if (js.getString("code").equals("0")) {
					failed(js.getString("msg"), false);
				} else if (sms) {
					failed("短信发送成功", false);
					timer.start();
					bt_verificationcode.setClickable(false);
				} else {
					failed("修改成功", true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed("网络异常", false);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	private CountDownTimer timer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			bt_verificationcode.setText((millisUntilFinished / 1000) + "秒");
		}

		@Override
		public void onFinish() {
			bt_verificationcode.setClickable(true);
			bt_verificationcode.setText("发送验证码");
		}
	};
}
