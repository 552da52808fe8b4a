/*
 * Drives the login screen: it restores a remembered phone and password from shared preferences
 * and, when the remember flag is set, logs in at once on creation; otherwise the user fills both
 * fields and taps the login button, which the text watchers enable only while both are non-empty.
 * Each server call runs as an AsyncTask that sends a GET with AES-encrypted query values plus
 * nonce, timestamp and MD5 sign headers, then parses the JSON reply on the main thread. A
 * successful login saves the user code and credentials, opens MainActivity and finishes this
 * activity. The reply message "发现异常登录" instead requests an SMS code and shows a dialog whose
 * confirm button sends that code for verification, which ends the same way. Errors go through
 * failed, and the tasks share the activity's context, isRemember flag and edit texts.
 */
package com.selrorel.qixin.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comix.safebox.R;
import com.igexin.sdk.PushManager;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.Constance;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.MacUtils;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.PushUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AbnormalDialog;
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

public class LoginActivity extends Activity implements View.OnClickListener{
	ImageView iv_phone,iv_pwd,iv_remember,iv_open;
	EditText et_phone,et_pwd;
	LinearLayout ll_remember;
	Button bt_login;
	Context context;
	TextView tv_register,tv_chengpwd;
	private CustomProgress show;
	/**
	 * Loaded from the "RemmberCheck" preference in onCreate and flipped by the ll_remember row; it
	 * is written back only after a successful login, where it also decides whether the password is
	 * kept.
	 */
	private Boolean isRemember = false;//判断是否记住密码 
	private  ErrorDialog.Builder errbuilder;
	private  AbnormalDialog.Builder abuilder;
	/**
	 * Input field inside the abnormal-login dialog; it is reassigned each time that dialog is
	 * built and read by the dialog's confirm button.
	 */
	private EditText vetry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Registers this activity with the AppManager singleton, which the back-key handler later
		// asks to exit.
		AppManager.getAppManager().addActivity(this);
		context = this;
		// initView must run first because init attaches listeners to the views it looks up. init
		// reads isRemember before the preference is loaded below, so it sets the unchecked icon,
		// and the block below swaps it when the flag is true.
		initView();
		init();
		//判断是否记住登陆
		isRemember = SharedPreferencesUtils.getBoolean(context, "RemmberCheck", false);
		if (isRemember) {
			iv_remember.setBackgroundResource(R.mipmap.icon_remenberpwd);
			String phone = SharedPreferencesUtils.getString(context, "userphone", "");
			String pwd =  SharedPreferencesUtils.getString(context, "userpwd", "");
			// setText fires the text watchers, so the clear icons appear and the login button
			// becomes enabled when both saved values are non-empty.
			et_phone.setText(phone);
			et_pwd.setText(pwd);
			//登陆
			show =  CustomProgress.show(context,"正在登录",true,null);
			String cid = PushManager.getInstance().getClientid(context);
			// TextUtils.isEmpty is true for null as well, so a missing push client id becomes ""
			// before it is encrypted.
			if (TextUtils.isEmpty(cid)) {
				cid = "";
			}
			String macAddress = MacUtils.getMacAddr();
			if (TextUtils.isEmpty(macAddress)) {
				macAddress = "";
			}
			// Each value is AES-encrypted with EncryptionUtil.toAes and then URL-encoded so it
			// survives as a query value; PHONE_TYPE is the constant "0". The same request is built
			// in onClick, so a parameter change must be made in both places.
			new LoginHttpGet().execute(HttpUri.Uri+"/user/login.do?userPhone="+URLEncoder.encode(EncryptionUtil.toAes(phone))+"&userPass="+URLEncoder.encode(EncryptionUtil.toAes(pwd))+"&CID="+URLEncoder.encode(EncryptionUtil.toAes(cid))+"&PHONE_TYPE="+URLEncoder.encode(EncryptionUtil.toAes("0"))+"&MOBILE_UUID="+URLEncoder.encode(EncryptionUtil.toAes(macAddress)));
		}
		//推送
		PushUtil p=new PushUtil(context);
		// Push notification setup runs on every creation, whether or not the automatic login
		// started.
		p.setNotification();
	}
	private void initView() {
		et_phone = (EditText) findViewById(R.id.et_phone);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		iv_pwd = (ImageView) findViewById(R.id.iv_pwd);
		ll_remember = (LinearLayout) findViewById(R.id.ll_remember);
		iv_remember = (ImageView) findViewById(R.id.iv_remember);
		bt_login = (Button) findViewById(R.id.bt_login);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_chengpwd = (TextView) findViewById(R.id.tv_chengpwd);
		iv_open = (ImageView) findViewById(R.id.iv_open);
	}
	private void init() {
		iv_phone.setOnClickListener(this);
		iv_pwd.setOnClickListener(this);
		ll_remember.setOnClickListener(this);
		bt_login.setOnClickListener(this);
		tv_register.setOnClickListener(this);
		tv_chengpwd.setOnClickListener(this);
		iv_open.setOnClickListener(this);
		// Both watchers apply one rule: a field's clear icon shows only while its trimmed text is
		// non-empty, and the login button is enabled with the highlighted background only while
		// both trimmed fields are non-empty. For example, a typed phone with a password of only
		// spaces trims to an empty password and keeps the button disabled.
		et_phone.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String phone = s.toString().trim();
				if (TextUtils.isEmpty(phone)) {
					iv_phone.setVisibility(View.GONE);
				}else{
					iv_phone.setVisibility(View.VISIBLE);
				}
				String pwd = et_pwd.getText().toString().trim();
				if (TextUtils.isEmpty(phone)||TextUtils.isEmpty(pwd)) {
					bt_login.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_login.setTextColor(getResources().getColor(R.color.text_h));
					bt_login.setEnabled(false);
				}else{
					bt_login.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_login.setTextColor(getResources().getColor(R.color.text_rad));
					bt_login.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		// Mirror of the phone watcher with the roles swapped; a change to the button rule has to
		// be made in both watchers.
		et_pwd.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String pwd = s.toString().trim();
				if (TextUtils.isEmpty(pwd)) {
					iv_pwd.setVisibility(View.GONE);
				}else{
					iv_pwd.setVisibility(View.VISIBLE);
				}
				String phone = et_phone.getText().toString().trim();
				if (TextUtils.isEmpty(phone)||TextUtils.isEmpty(pwd)) {
					bt_login.setBackgroundResource(R.mipmap.icon_bt_bg);
					bt_login.setTextColor(getResources().getColor(R.color.text_h));
					bt_login.setEnabled(false);
				}else{
					bt_login.setBackgroundResource(R.mipmap.icon_bg_rad);
					bt_login.setTextColor(getResources().getColor(R.color.text_rad));
					bt_login.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
		// At this point isRemember still holds its default, so this picks the unchecked icon;
		// onCreate corrects it after reading the preference.
		if (isRemember) {
			iv_remember.setBackgroundResource(R.mipmap.icon_remenberpwd);
		}else{
			iv_remember.setBackgroundResource(R.mipmap.icon_remenber);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//用户名清空
		case R.id.iv_phone:
			// Clearing the text also fires the watcher, which hides the icon and disables the
			// button; the explicit calls below leave the same state.
			et_phone.setText("");
			iv_phone.setVisibility(View.GONE);
			bt_login.setBackgroundResource(R.mipmap.icon_bt_bg);
			bt_login.setTextColor(getResources().getColor(R.color.text_h));
			bt_login.setEnabled(false);
			break;
		//密码清空
		case R.id.iv_pwd:
			et_pwd.setText("");
			iv_pwd.setVisibility(View.GONE);
			bt_login.setBackgroundResource(R.mipmap.icon_bt_bg);
			bt_login.setTextColor(getResources().getColor(R.color.text_h));
			bt_login.setEnabled(false);
			break;
		//记住密码
		case R.id.ll_remember:
			// Only the in-memory flag and the icon change here; nothing is stored until a login
			// succeeds.
			if (!isRemember) {//记住密码
				iv_remember.setBackgroundResource(R.mipmap.icon_remenberpwd);
				isRemember = true;
			}else{
				iv_remember.setBackgroundResource(R.mipmap.icon_remenber);
				isRemember = false;
			}
			break;
		//登陆
		case R.id.bt_login:
			// The trimmed values are checked again; an empty one shows an error dialog and no
			// request is sent.
			String phone = et_phone.getText().toString().trim();
			String pwd = et_pwd.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				failed("手机号不能为空");
				return;
			}
			if (TextUtils.isEmpty(pwd)) {
				failed("密码不能为空");
				return;
			}
			// Same login request as the automatic path in onCreate, built from the current field
			// values.
			show =  CustomProgress.show(context,"正在登录",true,null);
			String cid = PushManager.getInstance().getClientid(context);
			if (TextUtils.isEmpty(cid)) {
				cid = "";
			}
			String macAddress = MacUtils.getMacAddr();
			if (TextUtils.isEmpty(macAddress)) {
				macAddress = "";
			}
			new LoginHttpGet().execute(HttpUri.Uri+"/user/login.do?userPhone="+URLEncoder.encode(EncryptionUtil.toAes(phone))+"&userPass="+URLEncoder.encode(EncryptionUtil.toAes(pwd))+"&CID="+URLEncoder.encode(EncryptionUtil.toAes(cid))+"&PHONE_TYPE="+URLEncoder.encode(EncryptionUtil.toAes("0"))+"&MOBILE_UUID="+URLEncoder.encode(EncryptionUtil.toAes(macAddress)));
			break;
		//注册
		case R.id.tv_register:
			startActivity(new Intent(context, RegisterActivity.class));
			break;
		//修改密码
		case R.id.tv_chengpwd:
			startActivity(new Intent(context, ChangePwdActivity.class));
			break;
		case R.id.iv_open:
			startActivity(new Intent(context, OpenActivity.class));
			break;
		default:
			break;
		}
	}
    /** 获取设备的唯一标识 */
    public static String getDeviceId(Context context) {
    	// The IMEI is read only when READ_PHONE_STATE has been granted; otherwise deviceId stays
    	// null and is returned as null, so a caller must handle that.
    	String deviceId=null;
    	if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
    	                        == PackageManager.PERMISSION_GRANTED) {
        // 1 compute IMEI
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
         deviceId = tm.getDeviceId();
    	}
    	return deviceId;
    }
	/**
	 * 登陆
	 */
	private class LoginHttpGet extends AsyncTask<Object, Object, Object> {
		/**
		 * Filled from the edit texts in onPostExecute; phone is also read later by the
		 * abnormal-login dialog's confirm listener.
		 */
		private String phone,password;
		@Override
	    protected void onPreExecute() {
	        // 任务启动，可以在这里显示一个对话框，这里简单处理
	        super.onPreExecute();
	    }
		@Override
		protected Object doInBackground(Object... arg0) {
			String result=null;
			// The sign is the lowercased MD5 string of "nonce=" plus the encrypted nonce,
			// "&timestamp=" plus the encrypted timestamp, then HttpUri.SIGNMANTISSA; the headers
			// carry the same encrypted strings, so all three must come from these variables.
			String nonce=EncryptionUtil.toAes(NetWorkUtil.getNonce());//生成的随机字符串
			String timestamp=EncryptionUtil.toAes(NetWorkUtil.getTimestamp());//生成的时间戳
			String sign=new Md5().getMD5ofStr("nonce="+nonce+"&timestamp="+timestamp+HttpUri.SIGNMANTISSA).toLowerCase();
			// arg0[0] is the complete URL passed to execute.
			HttpGet httpRequest=new HttpGet(arg0[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("sign", sign);
            // A new client is made for each call, with 8000 ms limits for connecting and for
            // reading.
            HttpClient httpClient =  new DefaultHttpClient();     
            //请求超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);    
            //读取超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);   
            try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Only status 200 yields a body; any other status or an IOException leaves result
				// null, which onPostExecute reports as "网络异常".
				if (httpResponse.getStatusLine().getStatusCode()==200) {
				    result=EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return result;
		}
		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread, which is why it can touch views, show dialogs
			// and start activities.
			if (result!=null) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					//服务器返回信息
					String code = js.getString("code");
					// A code other than "0" is handled as success; "0" leads to the branch below,
					// where the message text picks the abnormal-login flow or a plain error
					// dialog.
					if (!code.equals("0")) {
						//存储用户信息
						final JSONObject object = js.getJSONArray("data").getJSONObject(0);
						//解析
						String usercode = object.getString(EncryptionUtil.toAes2("USERCODE"));//用户code
						// The USERCODE key is looked up in its toAes2 form and the value arrives
						// encoded; deAes2 turns it into the user code saved under "usercode".
						usercode = EncryptionUtil.deAes2(usercode);
						//保存用户信息
						SharedPreferencesUtils.saveString(context, "usercode", usercode);
						//记住登陆
						SharedPreferencesUtils.saveBoolean(context, "RemmberCheck", isRemember);
						phone = et_phone.getText().toString().trim();
						password = et_pwd.getText().toString().trim();
						SharedPreferencesUtils.saveString(context, "userphone", phone);
						// The password is kept only when remember is on; otherwise an empty string
						// overwrites any earlier saved value.
						SharedPreferencesUtils.saveString(context, "userpwd", isRemember ? password : "");
						CustomProgress.CancleDilog();
						Intent intent = new Intent();
						intent.setClass(context, MainActivity.class);
						startActivity(intent);
						// Finishing after starting MainActivity removes the login screen from the
						// back stack.
						finish();
					}else{
						CustomProgress.CancleDilog();
						String msg = js.getString("msg");
						// Exact match on the server message. On a match the code below asks for an
						// SMS code, clears the saved remember flags and credentials so the next
						// launch does not log in automatically, and shows the code dialog.
						if ("发现异常登录".equals(msg)) {
							//异常登录
							phone = et_phone.getText().toString().trim();
							//发送验证码
							new SendHttpGet().execute(HttpUri.Uri+"/user/vcode.do?userPhone="+URLEncoder.encode(EncryptionUtil.toAes(phone)));
							//输入框
							abuilder = new AbnormalDialog.Builder(context);
							//添加自定义控件
							LinearLayout lview = (LinearLayout) View.inflate(context, R.layout.edittext, null);
							// Kept in a field so the confirm listener, created later, can read
							// what the user typed.
							vetry = (EditText) lview.findViewById(R.id.input);
							abuilder.setContentView(lview);
							abuilder.setTitle("请输入"+phone+"手机上收到的短信验证码");
							//记住密码
							SharedPreferencesUtils.saveBoolean(context, "RemmberCheck", false);
							SharedPreferencesUtils.saveBoolean(context, Constance.RemmberLOGIN, false);
							SharedPreferencesUtils.saveString(context, "userphone", "");
							SharedPreferencesUtils.saveString(context, "userpwd", "");
							// The button set with setPositiveButton carries the cancel label and
							// only closes the dialog; the one set with setNegativeButton carries
							// the confirm label and sends the code.
							abuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							abuilder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									String str = vetry.getText().toString().trim();
									String cid = PushManager.getInstance().getClientid(context);
									if (TextUtils.isEmpty(cid)) {
										cid = "";
									}
									String macAddress = MacUtils.getMacAddr();
									// The verification request repeats the login's device
									// parameters and adds the typed SMS code as code; phone is the
									// enclosing LoginHttpGet's field set just above.
									new AnomalyVerifyHttpGet().execute(HttpUri.Uri+"/user/anomaly_verify.do?userPhone="+URLEncoder.encode(EncryptionUtil.toAes(phone))+"&CID="+URLEncoder.encode(EncryptionUtil.toAes(cid))+"&PHONE_TYPE="+URLEncoder.encode(EncryptionUtil.toAes("0"))+"&MOBILE_UUID="+URLEncoder.encode(EncryptionUtil.toAes(macAddress))+"&code="+URLEncoder.encode(EncryptionUtil.toAes(str)));
								}
							});
							abuilder.create().show();
						}else{
							failed(js.getString("msg"));
						}
					}
				}catch(Exception e){
					// A parse failure, a missing key or a cast failure (for example when the reply
					// is a JSON array) is shown as "网络异常" after the progress dialog is closed.
					e.printStackTrace();
					CustomProgress.CancleDilog();
					failed("网络异常");
				}
			}else{
				failed("网络异常");
				CustomProgress.CancleDilog();
			}
		}
	}
	/**
	 * 异常登陆验证，重新登陆
	 */
	private class AnomalyVerifyHttpGet extends AsyncTask<Object, Object, Object> {
		/**
		 * Same roles as in LoginHttpGet, filled only on success.
		 */
		private String phone,password;
		@Override
	    protected void onPreExecute() {
	        // 任务启动，可以在这里显示一个对话框，这里简单处理
	        super.onPreExecute();
	    }
		/**
		 * Request signing and sending match LoginHttpGet.doInBackground step for step.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			String result=null;
			String nonce=EncryptionUtil.toAes(NetWorkUtil.getNonce());//生成的随机字符串
			String timestamp=EncryptionUtil.toAes(NetWorkUtil.getTimestamp());//生成的时间戳
			String sign=new Md5().getMD5ofStr("nonce="+nonce+"&timestamp="+timestamp+HttpUri.SIGNMANTISSA).toLowerCase();
			HttpGet httpRequest=new HttpGet(arg0[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("sign", sign);
            HttpClient httpClient =  new DefaultHttpClient();     
            //请求超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);    
            //读取超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);   
            try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode()==200) {
				    result=EntityUtils.toString(httpResponse.getEntity());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return result;
		}
		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (result!=null) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					//服务器返回信息
					String code = js.getString("code");
					// Success handling matches the login task. isRemember is the activity's
					// current flag, so the preference cleared in the abnormal branch is written
					// again with that value.
					if (!code.equals("0")) {
						//存储用户信息
						final JSONObject object = js.getJSONArray("data").getJSONObject(0);
						//解析
						String usercode = object.getString(EncryptionUtil.toAes2("USERCODE"));//用户code
						usercode = EncryptionUtil.deAes2(usercode);
						//保存用户信息
						SharedPreferencesUtils.saveString(context, "usercode", usercode);
						//记住登陆
						SharedPreferencesUtils.saveBoolean(context, "RemmberCheck", isRemember);
						phone = et_phone.getText().toString().trim();
						password = et_pwd.getText().toString().trim();
						SharedPreferencesUtils.saveString(context, "userphone", phone);
						SharedPreferencesUtils.saveString(context, "userpwd", isRemember ? password : "");
						CustomProgress.CancleDilog();
						Intent intent = new Intent();
						intent.setClass(context, MainActivity.class);
						startActivity(intent);
						finish();
					}else{
						// Here a "0" code only shows the server message; there is no second
						// abnormal-login round.
						CustomProgress.CancleDilog();
						failed(js.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
					CustomProgress.CancleDilog();
					failed("网络异常");
				}
			}else{
				failed("网络异常");
				CustomProgress.CancleDilog();
			}
		}
	}
	/**
	 * 发送短信验证码
	 */
	private class SendHttpGet extends AsyncTask<Object, Object, Object> {
		@Override
	    protected void onPreExecute() {
	        // 任务启动，可以在这里显示一个对话框，这里简单处理
	        super.onPreExecute();
	    }
		/**
		 * Same signed GET as the other tasks; the URL carries only the encrypted phone.
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			String result=null;
			String nonce=EncryptionUtil.toAes(NetWorkUtil.getNonce());//生成的随机字符串
			String timestamp=EncryptionUtil.toAes(NetWorkUtil.getTimestamp());//生成的时间戳
			String sign=new Md5().getMD5ofStr("nonce="+nonce+"&timestamp="+timestamp+HttpUri.SIGNMANTISSA).toLowerCase();
			HttpGet httpRequest=new HttpGet(arg0[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("sign", sign);
            HttpClient httpClient =  new DefaultHttpClient();     
            //请求超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);    
            //读取超时     
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);   
            try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode()==200) {
				    result=EntityUtils.toString(httpResponse.getEntity());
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
			if (result!=null) {
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					//服务器返回信息
					String code = js.getString("code");
					// Only a code of "0" produces a dialog with the server message; any other code
					// stays silent, leaving the code-entry dialog open. A null reply or a parse
					// error shows "网络异常".
					if (code.equals("0")) {
						CustomProgress.CancleDilog();
						failed(js.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
					failed("网络异常");
				}
			}else{
				failed("网络异常");
			}
		}
	}
	/**
	 * Builds a fresh ErrorDialog on each call, titled with the message and holding a single
	 * dismiss button; errbuilder is overwritten every time.
	 */
	private void failed(String err){
		//create dialog
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog,int which){
				dialog.dismiss();
			}
		});
		errbuilder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, AppManager.AppExit runs first and the activity finishes; the event is then
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppManager.getAppManager().AppExit(context);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
