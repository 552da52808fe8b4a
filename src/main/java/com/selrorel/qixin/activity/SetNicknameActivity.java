package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.comix.safebox.R;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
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

/** One text field sent to the server; subclasses change the extra/parameter, path, layout and texts. */
public class SetNicknameActivity extends Activity implements View.OnClickListener {

	protected int layout = R.layout.activity_setinfo;
	protected String key = "name", path = "/user/update.do", title = "修改昵称", hint = "请输入昵称";
	EditText et_content;
	private Context context;
	private ErrorDialog.Builder errbuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layout);
		AppManager.getAppManager().addActivity(this);
		context = this;
		((TextView) findViewById(R.id.tv_title)).setText(title);
		et_content = (EditText) findViewById(R.id.et_content);
		et_content.setHint(hint);
		et_content.setText(getIntent().getStringExtra(key));
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.bt_save).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
			return;
		}
		String content = et_content.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			failed(hint);
			return;
		}
		CustomProgress.show(context, "正在提交", true, null);
		new UpdateHttpGet().execute(HttpUri.Uri + path + "?" + key + "="
				+ URLEncoder.encode(EncryptionUtil.toAes(content)));
	}

	private void failed(String err) {
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		errbuilder.create().show();
	}

	private class UpdateHttpGet extends AsyncTask<Object, Object, Object> {

		protected Object doInBackground(Object... arg0) {
			String sRet = null;
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			if (userCode == null) {
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
			HttpGet httpRequest = new HttpGet(arg0[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					sRet = EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return sRet;
		}

		protected void onPostExecute(Object backResult) {
			super.onPostExecute(backResult);
			CustomProgress.CancleDilog();
			if (backResult == null) {
				failed("网络异常");
				return;
			}
			try {
				JSONObject js = (JSONObject) new JSONTokener(backResult.toString()).nextValue();
				if (!js.getString("code").equals("0")) {
					Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
					finish();
				} else {
					failed(js.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				failed("网络异常");
			}
		}
	}
}
