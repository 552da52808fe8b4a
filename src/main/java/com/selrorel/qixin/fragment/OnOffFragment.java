/*
 * Shows a paged list of alarm records for the device of the host PushActivity, loaded from the
 * server's getAlarm endpoint. initView sets up a list that can be pulled both ways and starts the
 * first load. initData builds the encrypted query for page count and starts AlarmHttpGet. The task
 * signs and sends the request off the main thread, then parses the JSON reply on the main thread,
 * appends AlarmInfo entries to the shared alarms list and tells AlarmAdapter to redraw. Pull-down
 * clears the list and resets count to 1; pull-up fetches the next page.
 */
package com.selrorel.qixin.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.PushActivity;
import com.selrorel.qixin.listview.PullToRefreshBase;
import com.selrorel.qixin.listview.PullToRefreshBase.OnRefreshListener2;
import com.selrorel.qixin.listview.PullToRefreshListView;
import com.selrorel.qixin.model.AlarmInfo;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedList;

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

public class OnOffFragment extends Fragment {
	/**
	 * Backing list shared by the adapter and the task; it is touched only from UI callbacks and
	 * onPostExecute, so always on the main thread.
	 */
	private LinkedList<AlarmInfo> alarms;
	private PullToRefreshListView listview;
	private Activity context;
	/**
	 * Next 1-based page to request. It grows only after a page with at least one record arrives,
	 * so an empty or failed reply makes the next pull-up ask for the same page again.
	 */
	private int count = 1;
	private AlarmAdapter adapter;
	/**
	 * Sent, encrypted, as the type query parameter of every request.
	 */
	protected String type = "0";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Used by the adapter, the toasts and the cast in initData, which needs the host to be a
		// PushActivity.
		this.context = getActivity();
		View view = inflater.inflate(R.layout.fragment_alarm, container, false);
		initView(view);
		return view;
	}


	private void initView(View view) {
		alarms = new LinkedList<AlarmInfo>();
		listview = (PullToRefreshListView) view.findViewById(R.id.listview);
		// BOTH lets pull-down reload from the start and pull-up load more.
		listview.setMode(PullToRefreshBase.Mode.BOTH);
		listview.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(OnOffFragment.this.context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
						"最近更新:" + label);
				listview.getLoadingLayoutProxy().setRefreshingLabel("正在加载...");// 刷新时
				listview.getLoadingLayoutProxy().setPullLabel("下拉刷新");// 下拉刷新
				listview.getLoadingLayoutProxy().setReleaseLabel("释放开始加载");// 释放刷新
				// Clearing before the request empties the screen at once, and resetting count to 1
				// makes initData fetch the first page again, so new results replace the old ones
				// instead of being appended.
				alarms.clear();
				adapter.notifyDataSetChanged();
				count = 1;
				initData();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(OnOffFragment.this.context,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				listview.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");// 刷新时
				listview.getLoadingLayoutProxy().setPullLabel("上拉加载更多");// 上拉刷新
				listview.getLoadingLayoutProxy().setReleaseLabel("释放开始刷新");// 释放刷新
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// No clear here: page count is requested and its rows are appended after the
				// current ones.
				initData();
			}
		});
		// 获得实际的listView
		ListView actualListView = listview.getRefreshableView();
		registerForContextMenu(actualListView);
		// The adapter must exist before initData, because onPostExecute calls notifyDataSetChanged
		// on it.
		adapter = new AlarmAdapter();
		listview.setAdapter(adapter);
		initData();
	}

	/**
	 * Each value is encrypted with EncryptionUtil.toAes, then URL-encoded; the page size is fixed
	 * at 20. With count 3, for example, the request asks for currentPage 3 of 20-row pages.
	 */
	private void initData() {
		// Throws ClassCastException if the fragment is hosted by any other activity.
		String devicecode = ((PushActivity) context).getDeviceCode();
		StringBuffer sb = new StringBuffer();
		sb.append("?deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(devicecode)));
		sb.append("&currentPage="
				+ URLEncoder.encode(EncryptionUtil.toAes("" + count)));
		sb.append("&showCount=" + URLEncoder.encode(EncryptionUtil.toAes("20")));
		sb.append("&type=" + URLEncoder.encode(EncryptionUtil.toAes(type)));
		new AlarmHttpGet().execute(HttpUri.Uri
				+ "/device/getAlarm.do" + sb.toString());
	}

	private class ViewHolder {
		TextView tv_time;
		TextView tv_cause;
	}

	class AlarmAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return alarms.size();
		}

		@Override
		public Object getItem(int position) {
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A recycled row already carries its ViewHolder as a tag, so findViewById runs only
			// when a new row is inflated.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = View.inflate(context, R.layout.item_alarm, null);
				vh.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				vh.tv_cause = (TextView) convertView.findViewById(R.id.tv_cause);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			AlarmInfo alarmInfo = alarms.get(position);
			vh.tv_time.setText(alarmInfo.getTime());
			vh.tv_cause.setText(alarmInfo.getCause());
			return convertView;
		}

	}

	class AlarmHttpGet extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			String result = null;
			// The sign is the lowercase MD5 of the encrypted nonce, timestamp and userCode joined
			// as a query string, followed by HttpUri.SIGNMANTISSA; the same encrypted values are
			// also sent as headers.
			String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
			String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
			String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
			// A missing user code becomes an empty string so encryption and signing still run.
			if(userCode==null){
				userCode="";
			}
			userCode = EncryptionUtil.toAes(userCode);
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("nonce=" + nonce);
			stringBuilder.append("&timestamp=" + timestamp);
			stringBuilder.append("&userCode=" + userCode);
			stringBuilder.append(HttpUri.SIGNMANTISSA);
			String sign = new Md5().getMD5ofStr(stringBuilder.toString())
					.toLowerCase();

			HttpGet httpRequest = new HttpGet(params[0].toString());
			httpRequest.addHeader("nonce", nonce);
			httpRequest.addHeader("timestamp", timestamp);
			httpRequest.addHeader("userCode", userCode);
			httpRequest.addHeader("sign", sign);
			HttpClient httpClient = new DefaultHttpClient();
			// Connect and read each time out after 8000 ms.
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
					8000);

			try {
				HttpResponse httpResponse = httpClient.execute(httpRequest);
				// A non-200 status or a swallowed IOException leaves result null, which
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
			if (result != null) {

				try {
					JSONTokener jsonParser = new JSONTokener(result.toString());
					JSONObject js = (JSONObject) jsonParser.nextValue();
					// Any code other than "0" is handled as a data reply; "0" shows the server's
					// msg instead.
					if (!js.getString("code").equals("0")) {
						JSONArray jsonArray = js.getJSONArray("data");
						int length = jsonArray.length();
						// An empty page means nothing more to load; count stays the same. Every
						// branch calls onRefreshComplete so the refresh indicator is hidden.
						if (length == 0) {
							adapter.notifyDataSetChanged();
							Toast.makeText(context, "数据已经加载完了", Toast.LENGTH_SHORT)
									.show();
							listview.onRefreshComplete();
						} else {
							count++;
							for (int i = 0; i < length; i++) {
								JSONObject jsObject = jsonArray.getJSONObject(i);
								// Each field key is looked up by its name encrypted with toAes2,
								// and each value is decrypted with deAes2.
								String time = jsObject.getString(EncryptionUtil
										.toAes2("time"));
								time = EncryptionUtil.deAes2(time);
								String statusName = jsObject
										.getString(EncryptionUtil.toAes2("statusName"));
								statusName = EncryptionUtil.deAes2(statusName);
								String status = jsObject
										.getString(EncryptionUtil.toAes2("status"));
								status = EncryptionUtil.deAes2(status);
								String alarmType = "";
								String videoUrl = "";
								String version = "";
								// Alarm type, video URL and version are left empty for these
								// records.
								AlarmInfo alarmInfo = new AlarmInfo(
										time, statusName, alarmType,
										videoUrl, version);
								alarms.add(alarmInfo);
							}
							adapter.notifyDataSetChanged();
							listview.onRefreshComplete();
						}
					} else {
						Toast.makeText(context, js.getString("msg"),
								Toast.LENGTH_SHORT).show();
						listview.onRefreshComplete();
					}

				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "网络异常",
							Toast.LENGTH_SHORT).show();
					listview.onRefreshComplete();
				}
			} else {
				Toast.makeText(context, "网络异常",
						Toast.LENGTH_SHORT).show();
				listview.onRefreshComplete();
			}
		}

	}

}
