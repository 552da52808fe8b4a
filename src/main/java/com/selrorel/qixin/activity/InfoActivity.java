/*
 * Shows the signed-in user's profile (avatar, name, phone, sex, age), lets the user open editor
 * screens for some of these fields, change sex in place, or log out. Every onResume starts
 * GetInfoHttpGet, which fills the views and stores imageUrl. Choosing a sex stores its label in
 * change and starts UpdateHttpGet, whose result writes that label to tv_sex. Both tasks build the
 * same signed GET headers. onCreate configures the ImageLoader singleton, and since onResume
 * always follows onCreate, this happens before any avatar is displayed.
 */
package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.ActionSheetDialog;
import com.selrorel.qixin.view.CircleImageView;
import com.selrorel.qixin.view.ErrorDialog;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InfoActivity extends Activity implements View.OnClickListener {

	/**
	 * The activity itself, used for intents, dialogs, the image cache directory and preference
	 * reads from the background tasks.
	 */
	private Context context;
	
	ImageView iv_back;
	RelativeLayout rl_head;
	RelativeLayout rl_name;
	RelativeLayout rl_phone;
	RelativeLayout rl_sex;
	RelativeLayout rl_age;
	CircleImageView iv_circle;
	TextView tv_name;
	TextView tv_phone;
	TextView tv_sex;
	TextView tv_age;
	Button bt_logout;
	
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;
	/**
	 * Directory name resolved under the app's own cache directory by
	 * StorageUtils.getOwnCacheDirectory.
	 */
	public static String IMAGE_CACHE_PATH = "imageloader/Cache";
	/**
	 * Null until the first profile fetch finishes; a tap on the avatar row before then passes a
	 * null "image" extra.
	 */
	private String imageUrl;
	/**
	 * Label of the most recent sex choice, set on the UI thread before UpdateHttpGet starts and
	 * read in its onPostExecute; if two choices overlap, both results show the later label.
	 */
	String change = "";
	private ErrorDialog.Builder errbuilder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		AppManager.getAppManager().addActivity(this);

		context = this;
		
		// initView must run before init, because init attaches listeners to fields that stay null
		// until findViewById fills them.
		initView();
		init();
		initImageLoader();
	}
	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		
		rl_head = (RelativeLayout) findViewById(R.id.rl_head);
		iv_circle = (CircleImageView) findViewById(R.id.iv_circle);
		rl_name = (RelativeLayout) findViewById(R.id.rl_name);
        tv_name = (TextView) findViewById(R.id.tv_name);
		rl_phone = (RelativeLayout) findViewById(R.id.rl_phone);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		rl_sex = (RelativeLayout) findViewById(R.id.rl_sex);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		rl_age = (RelativeLayout) findViewById(R.id.rl_age);
		tv_age = (TextView) findViewById(R.id.tv_age);
		bt_logout = (Button) findViewById(R.id.bt_logout);

	}

	private void init() {
		
		iv_back.setOnClickListener(this);
		
		rl_head.setOnClickListener(this);
		rl_name.setOnClickListener(this);
		rl_phone.setOnClickListener(this);
		rl_sex.setOnClickListener(this);
		rl_age.setOnClickListener(this);
		bt_logout.setOnClickListener(this);
	}

	private void initPersonInfos(){
		// The task expects the full URL as its first argument.
		new GetInfoHttpGet().execute(HttpUri.Uri+"/user/info.do");
	}
	@Override
	public void onResume() {
		super.onResume();
		// Fetching here rather than in onCreate reloads the profile each time the user returns
		// from an editor screen.
		initPersonInfos();
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.rl_head:
			startActivity(new Intent(context, HeadportraitActivity.class).putExtra("image", imageUrl));
			break;
		case R.id.rl_name:
			// The editor receives the currently displayed, trimmed text; before the first fetch
			// completes that is whatever the layout shows.
			startActivity(new Intent(context, SetNicknameActivity.class).putExtra("name", tv_name.getText().toString().trim()));
			break;
		case R.id.rl_sex:
			showDialog();
			break;
		case R.id.rl_age:
			startActivity(new Intent(context, SetAgeActivity.class).putExtra("age", tv_age.getText().toString().trim()));
			break;
		case R.id.bt_logout:
			// Logout clears these two preference flags before opening the login screen and
			// finishing this one.
			SharedPreferencesUtils.saveBoolean(context, "RemmberCheck", false);
			SharedPreferencesUtils.saveBoolean(context, "Fingerprint", false);
			startActivity(new Intent(context, LoginActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * The sheet can't be dismissed by back or outside touch, so the user must pick an item. The
	 * values "0" and "1" sent here match how GetInfoHttpGet decodes SEX.
	 */
	private void showDialog() {
		new ActionSheetDialog(context).builder().setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem("男", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						change = "男";
						// The encrypted value is URL-encoded so it can sit in the query string;
						// the one-argument encode uses the platform default charset.
						new UpdateHttpGet().execute(HttpUri.Uri+"/user/update.do?sex="+URLEncoder.encode(EncryptionUtil.toAes("0")));
					}
				})
				.addSheetItem("女", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						change = "女";
						new UpdateHttpGet().execute(HttpUri.Uri+"/user/update.do?sex="+URLEncoder.encode(EncryptionUtil.toAes("1")));
					}
				})
				.show();
	}
	/**
	 * Sets a 12 MB LRU memory cache (12 * 1024 * 1024 = 12582912 bytes), a disk cache in cacheDir,
	 * and LIFO queueing so the most recently requested image loads first, on threads two steps
	 * below normal priority.
	 */
	private void initImageLoader(){
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, IMAGE_CACHE_PATH);
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()  
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();    
		ImageLoaderConfiguration config = new ImageLoaderConfiguration  
		    .Builder(context)  
		    .defaultDisplayImageOptions(defaultOptions)  
		    .memoryCache(new LruMemoryCache(12 * 1024 * 1024))  
		    .memoryCacheSize(12 * 1024 * 1024)  
		    .discCacheSize(32 * 1024 * 1024)  
		    .discCacheFileCount(100)  
		    .diskCache(new UnlimitedDiskCache(cacheDir))  
		    .threadPriority(Thread.NORM_PRIORITY - 2)  
		    .tasksProcessingOrder(QueueProcessingType.LIFO)  
		    .build();  
		  
		ImageLoader.getInstance().init(config);  
	}

	/**
	 * Sends a sex change; doInBackground runs off the UI thread and onPostExecute runs on it, so
	 * only the latter touches views.
	 */
	private class UpdateHttpGet extends AsyncTask<Object, Object, Object> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns the response body only on HTTP 200; any other status or an I/O error returns
		 * null.
		 */
		protected Object doInBackground(Object... arg0) {
			String sRet = null;

			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(InfoActivity.this.context, "usercode", "");
			// Keeps toAes from receiving null if the preference helper returns null.
			if(userCode==null){
				userCode="";
			}
			userCode = EncryptionUtil.toAes(userCode);
			// The hash covers the already-encrypted values, e.g. "nonce=" + N + "&timestamp=" + T
			// + "&userCode=" + U followed by HttpUri.SIGNMANTISSA, then lowercased, so the server
			// must hash the same cipher text it receives in the headers.
			String sign = new Md5().getMD5ofStr("nonce="+nonce+"&timestamp="+timestamp+"&userCode="+userCode+HttpUri.SIGNMANTISSA).toLowerCase();

			String sUrl = arg0[0].toString(); // 请求地址
			HttpGet httpRequest = new HttpGet(sUrl);
            httpRequest.addHeader("nonce",nonce);
            httpRequest.addHeader("timestamp",timestamp);
            httpRequest.addHeader("userCode",userCode);
            httpRequest.addHeader("sign",sign); 
			HttpClient httpclient = new DefaultHttpClient();
			// 8000 ms each to connect and to wait for data; a timeout raises an IOException,
			// leaving sRet null.
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000); // 超时设置
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);// 读取超时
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

		protected void onPostExecute(final Object backResult) {
			super.onPostExecute(backResult);
			// Null covers timeouts, I/O errors and non-200 responses, all reported as the same
			// network error.
			if (backResult != null) {
				// 处理JSON
				try {
					JSONTokener jsonParser = new JSONTokener(backResult.toString());
					// The cast assumes a top-level JSON object; anything else throws and is only
					// printed by the catch below.
					JSONObject js = (JSONObject) jsonParser.nextValue();
					if(!js.getString("code").equals("0")){
						failed(js.getString("msg"));
						// Shows the label chosen in the action sheet, not a value read from the
						// response.
						tv_sex.setText(change);
					}else{
						failed(js.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				failed("网络异常");
			}
		}
	}

	/**
	 * Loads the profile with the same signed request as UpdateHttpGet; only the response handling
	 * differs.
	 */
	private class GetInfoHttpGet extends AsyncTask<Object, Object, Object> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Object doInBackground(Object... arg0) {
			String sRet = null;

			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(InfoActivity.this.context, "usercode", "");
			if(userCode==null){
				userCode="";
			}
			userCode = EncryptionUtil.toAes(userCode);
			String sign = new Md5().getMD5ofStr("nonce="+nonce+"&timestamp="+timestamp+"&userCode="+userCode+HttpUri.SIGNMANTISSA).toLowerCase();

			String sUrl = arg0[0].toString(); // 请求地址
			HttpGet httpRequest = new HttpGet(sUrl);
            httpRequest.addHeader("nonce",nonce);
            httpRequest.addHeader("timestamp",timestamp);
            httpRequest.addHeader("userCode",userCode);
            httpRequest.addHeader("sign",sign); 
			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000); // 超时设置
			httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);// 读取超时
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

		protected void onPostExecute(final Object backResult) {
			super.onPostExecute(backResult);
			if (backResult != null) {
				// 处理JSON
				try {
					JSONTokener jsonParser = new JSONTokener(backResult.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					if(!js.getString("code").equals("0")){
						// Only the first element of "data" is used; an empty array throws before
						// any view changes.
						JSONArray jsonArr = js.getJSONArray("data");
						JSONObject	jb = jsonArr.getJSONObject(0);
						
						// Field names in the response are themselves encrypted, so each key is
						// encrypted with toAes2 before lookup and each value decrypted with
						// deAes2. All reads come before any view update, so one missing key leaves
						// every view unchanged.
						String phone = EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("PHONE")));
						String sex = EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("SEX")));//0男1女
						String name = EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("NAME")));
						String image = EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("HEAD")));
						String age = EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("AGE")));
						EncryptionUtil.deAes2(jb.getString(EncryptionUtil.toAes2("DEVICE_COUNT")));

						// Stored even when empty, so the avatar editor receives exactly what the
						// server returned.
						imageUrl = image;
						// With an empty URL no load starts and iv_circle keeps its current image.
						if(!TextUtils.isEmpty(image)){
							mImageLoader=ImageLoader.getInstance();
							// The placeholder icon is shown while loading, for an empty URI and on
							// failure; RGB_565 uses 2 bytes per pixel instead of 4, and EXACTLY
							// scales the bitmap to the view's size.
							options=new DisplayImageOptions.Builder()
							.showStubImage(R.mipmap.icon_pic)
							.showImageForEmptyUri(R.mipmap.icon_pic)
							.showImageOnFail(R.mipmap.icon_pic)
							.cacheInMemory(true)
							.cacheOnDisc(true)
							.bitmapConfig(Bitmap.Config.RGB_565)
							.imageScaleType(ImageScaleType.EXACTLY)
							.build();
							mImageLoader.displayImage(image,iv_circle,options);
						}
						
						tv_name.setText(name);
						tv_phone.setText(phone);
						// "0" becomes 男 and any other non-empty value becomes 女, e.g. "1" or "2"
						// both show 女; an empty value leaves tv_sex as it was.
						if(!TextUtils.isEmpty(sex)){
							if("0".equals(sex)){
								sex = "男";
							}else{
								sex = "女";
							}
							tv_sex.setText(sex);
						}
						tv_age.setText(age);
					}else{
						failed(js.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				failed("网络异常");
			}
		}
	}
	/**
	 * Builds a new dialog on each call with err as its title and a single button that dismisses
	 * it; it is called from onPostExecute, so it always runs on the UI thread.
	 */
	private void failed(String err){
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
    
    

}
