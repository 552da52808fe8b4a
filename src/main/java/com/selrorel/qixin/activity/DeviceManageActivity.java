/*
 * Shows the user's bound devices in a swipe list and lets each one be renamed or unbound. Each
 * time the screen comes to the foreground it starts GetDeviceListHttpGet, whose reply fills the
 * shared list that AppAdapter draws and sets up the swipe menu. The menu's first action opens
 * showDialog, which starts UpdDeviceNameHttpGet. The second asks for confirmation and starts
 * UnBindHttpGet; both tasks reload the list when the reply's code is not "0". All three tasks sign
 * their GET requests with the same encrypted headers and report messages through failed.
 */
package com.selrorel.qixin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.comix.safebox.R;
import com.selrorel.qixin.model.Device;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AbnormalDialog1;
import com.selrorel.qixin.view.CustomDialog2;
import com.selrorel.qixin.view.ErrorDialog;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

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

/**
 *	设备管理页面
 */
public class DeviceManageActivity extends FragmentActivity implements View.OnClickListener {
	
	ImageView iv_back;
	SwipeMenuListView listView;
	/**
	 * Backing data for AppAdapter, rebuilt by each list load on the UI thread; the swipe-menu
	 * handler reads it by row position, so it must stay in step with what the adapter shows.
	 */
	List<Device> list = new ArrayList<Device>();
	/**
	 * Created in initView but attached to the list view only after a list reply with a code other
	 * than "0".
	 */
	private AppAdapter mAdapter;
	/**
	 * Both builders are replaced by a new instance on every call to showDialog or failed.
	 */
	private AbnormalDialog1.Builder abuilder;
	private ErrorDialog.Builder errbuilder;
	/**
	 * Set in onCreate, before onResume starts any task that reads the stored user code or builds a
	 * dialog from it.
	 */
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicemanage);
		AppManager.getAppManager().addActivity(this);
		context = this;
		initView();
		init();
	}
	
	private void initView(){
		iv_back = (ImageView)findViewById(R.id.iv_back);
		listView = (SwipeMenuListView)findViewById(R.id.listView);
		mAdapter = new AppAdapter();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from another screen refreshes the list; the device
		// type value is AES-encrypted and then URL-encoded for use as a query value.
		new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType="+URLEncoder.encode(EncryptionUtil.toAes("1")));
	}
	
	private void init(){
		iv_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
	
	/**
	 * text is the device code, shown in the title and sent with the new name; the name is trimmed,
	 * and an empty result is still sent.
	 */
	private void showDialog(final String text){
		abuilder = new AbnormalDialog1.Builder(context);
		LinearLayout lview = (LinearLayout)View.inflate(context, R.layout.edittext1, null);
		final EditText vetry = (EditText)lview.findViewById(R.id.input);
		abuilder.setContentView(lview);
		abuilder.setTitle("设备编号："+text);
		// Only the negative button sends the rename; the positive button just closes the dialog.
		abuilder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		abuilder.setNegativeButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				String name = vetry.getText().toString().trim();
				// Code and name are encrypted and then URL-encoded; the dialog closes at once and
				// the reply is handled later in UpdDeviceNameHttpGet.onPostExecute.
				new UpdDeviceNameHttpGet().execute(HttpUri.Uri+"/device/updDeviceName.do?deviceCode="+URLEncoder.encode(EncryptionUtil.toAes(text))+"&deviceName="+URLEncoder.encode(EncryptionUtil.toAes(name)));
				dialog.dismiss();
			}
		});
		abuilder.create().show();
	}
	
	/**
	 * Draws one row per list entry, showing only its nickname; the row id is just the position.
	 */
	class AppAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated only when no recycled view is given; the ViewHolder constructor
			// stores itself as the view's tag, so getTag works for both new and recycled rows.
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_list_app, null);
				new ViewHolder(convertView);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tv_name.setText(list.get(position).getNickName());
			return convertView;
		}
		
		class ViewHolder {
			TextView tv_name;
			public ViewHolder(View view) {
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(this);
			}
		}
		
	}

	/**
	 * Scales by screen density and truncates toward zero; at density 2.0, dp2px(60) gives 120 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * params[0] is the full request URL; doInBackground yields the response body as a string, or
	 * null on any failure.
	 */
	private class GetDeviceListHttpGet extends AsyncTask<Object,Object,Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			Object obj = null;
			// The nonce, timestamp and user code are each AES-encrypted, then joined as
			// nonce=…&timestamp=…&userCode=… with HttpUri.SIGNMANTISSA appended; the lowercase MD5
			// hex of that string becomes the sign header, sent next to the same three encrypted
			// values.
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			// Covers a null from the preferences helper; the empty string is then encrypted like
			// any other user code.
			if(userCode==null){
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			String str = "nonce="+nonce+"&timestamp="+timestamp+"&userCode="+userCode+HttpUri.SIGNMANTISSA;
			String sign = new Md5().getMD5ofStr(str).toLowerCase();
			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp",timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			// Both connecting and waiting for each read give up after 8000 ms and surface as
			// IOException.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Only status 200 returns a body; any other status, a timeout or an IOException
				// leaves obj null, which onPostExecute reports as a network error.
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					obj = EntityUtils.toString(httpResponse.getEntity());
					return obj;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return obj;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// The list is emptied before the code is checked, so both branches start from
					// no devices.
					list.clear();
					// A code other than "0" is read as a device array under "data"; code "0" shows
					// the reply's msg and leaves the list empty.
					if(!js.getString("code").equals("0")){
						JSONArray array = js.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							// The keys in each element are encrypted too, so each key name is
							// encrypted with toAes2 for the lookup and its value decrypted with
							// deAes2; a missing key throws and skips the rest of this branch,
							// including setAdapter.
							String deviceName = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceName")));
							String status = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("status")));
							String nickName = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("nickName")));
							String electric = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("electric")));
							String deviceCode = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceCode")));
							String reportNum = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNum")));
							String reportNumOfPromt = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNumOfPromt")));
							String reportNumOfAlarm = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNumOfAlarm")));
							String work = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("work")));
							// Values go in the order the Device constructor takes, which puts
							// reportNumOfPromt before reportNum, unlike the read order above.
							list.add(new Device(deviceName, status, nickName, electric, deviceCode, reportNumOfPromt, reportNum, reportNumOfAlarm, work));
						}
						// Setting the adapter again on each load makes the view re-read the list;
						// the menu creator and listeners below are also replaced on each load.
						listView.setAdapter(mAdapter);
						// step 1. create a MenuCreator
						SwipeMenuCreator creator = new SwipeMenuCreator() {
							// The items are added in a fixed order, which sets the indexes used in
							// onMenuItemClick: 0 for edit and 1 for unbind.
							@Override
							public void create(SwipeMenu menu) {
								
								// create "open" item
								SwipeMenuItem openItem = new SwipeMenuItem(context);
								// set item background
								openItem.setBackground(new ColorDrawable(Color.rgb(0xFE, 0x7F, 0x00)));
								// set item width
								openItem.setWidth(dp2px(60));
								// set item title
								openItem.setTitle("编辑");
								// set item title fontsize
								openItem.setTitleSize(18);
								// set item title font color
								openItem.setTitleColor(Color.WHITE);
								// add to menu
								menu.addMenuItem(openItem);
								
								// create "delete" item
								SwipeMenuItem deleteItem = new SwipeMenuItem(context);
								// set item background
								deleteItem.setBackground(new ColorDrawable(Color.rgb(0xFE, 0x3A, 0x2F)));
								// set item width
								deleteItem.setWidth(dp2px(60));
								// set item title
								deleteItem.setTitle("解绑");
								// set item title fontsize
								deleteItem.setTitleSize(18);
								// set item title font color
								deleteItem.setTitleColor(Color.WHITE);
								// add to menu
								menu.addMenuItem(deleteItem);
							}
						};
						// set creator
						listView.setMenuCreator(creator);

						// step 2. listener item click event
						listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
							@Override
							public void onMenuItemClick(int position, SwipeMenu menu, int index) {
								// The code is read when the item is clicked and captured as final
								// so the unbind confirmation can use it later.
								final String deviceCode = list.get(position).getDeviceCode();
								switch (index) {
								case 0:
									showDialog(deviceCode);
									break;
								case 1:
									// The unbind request is sent only from the confirm button; the
									// other button just closes the dialog.
									final CustomDialog2 dialog = new CustomDialog2(context);
									dialog.getMessage().setText("确认解绑?");
									dialog.setOnPositiveListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											new UnBindHttpGet().execute(HttpUri.Uri+"/device/unBind.do?deviceCode="+URLEncoder.encode(EncryptionUtil.toAes(deviceCode)));
										}
									});
									dialog.setOnNegativeListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
									dialog.show();
									break;
								}
							}
						});

						// set SwipeListener
						listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
							
							// Swipe start and end are received but nothing is done with them.
							@Override
							public void onSwipeStart(int position) {
							}
							
							@Override
							public void onSwipeEnd(int position) {
							}
						});
					}else{
						// The notify call makes an adapter that was attached by an earlier load
						// redraw the now empty list.
						failed(js.getString("msg"));
						list.clear();
						mAdapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					// Parse and cast errors are only logged; the list stays in whatever state it
					// reached, with no message shown.
					e.printStackTrace();
				}
			}else{
				// Reached when doInBackground returned null, meaning a non-200 status, a timeout
				// or an I/O failure.
				failed("网络异常");
			}
		}
	}
	
	/**
	 * Sends the unbind GET with the same signed headers and status-200 rule as the list task;
	 * params[0] is the full URL.
	 */
	private class UnBindHttpGet extends AsyncTask<Object,Object,Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			Object obj = null;
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			if(userCode==null){
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			String str = "nonce="+nonce+"&timestamp="+timestamp+"&userCode="+userCode+HttpUri.SIGNMANTISSA;
			String sign = new Md5().getMD5ofStr(str).toLowerCase();
			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp",timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					obj = EntityUtils.toString(httpResponse.getEntity());
					return obj;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return obj;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// A code other than "0" shows msg and reloads the list; code "0" shows msg
					// only; a null result shows nothing.
					if(!js.getString("code").equals("0")){
						failed(js.getString("msg"));
						new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType="+URLEncoder.encode(EncryptionUtil.toAes("1")));
					}else{
						failed(js.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the rename GET with the same signing and timeouts as the other tasks; params[0]
	 * carries the encrypted code and name.
	 */
	private class UpdDeviceNameHttpGet extends AsyncTask<Object,Object,Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object... params) {
			Object obj = null;
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			if(userCode==null){
				userCode = "";
			}
			userCode = EncryptionUtil.toAes(userCode);
			String str = "nonce="+nonce+"&timestamp="+timestamp+"&userCode="+userCode+HttpUri.SIGNMANTISSA;
			String sign = new Md5().getMD5ofStr(str).toLowerCase();
			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp",timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				if (httpResponse.getStatusLine().getStatusCode() == 200){
					obj = EntityUtils.toString(httpResponse.getEntity());
					return obj;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
			}
			return obj;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// As with unbind, the list is reloaded only for a code other than "0", so a
					// new name appears only after that reload returns.
					if(!js.getString("code").equals("0")){
						failed(js.getString("msg"));
						new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType="+URLEncoder.encode(EncryptionUtil.toAes("1")));
					}else{
						failed(js.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Shows err as the dialog title with one dismiss button; callers use it for server messages
	 * after success as well as for failures.
	 */
	private void failed(String err){
		errbuilder = new ErrorDialog.Builder(context);
		errbuilder.setTitle(err);
		errbuilder.setPositiveButton("我知道了",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});
		errbuilder.create().show();
	}

}
