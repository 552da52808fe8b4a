/*
 * Builds a service screen with a grid of six appliance tiles, an image carousel reloaded from the
 * server on every resume, and an add button that opens a scanner so a device can be bound by its
 * code. Tapping the second tile leads to a device-list request. When the stored "Fingerprint" flag
 * is set, a fingerprint prompt comes first, and after three failed reads it falls back to the
 * device lock-screen credential. The three AsyncTask subclasses build the same signed headers from
 * an AES-encrypted nonce, timestamp and user code, then report back on the UI thread through
 * toasts, error dialogs or an activity start.
 */
package com.selrorel.qixin.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.adapter.AutoSwitchAdapter;
import com.selrorel.qixin.model.LoopModel;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.FingerprintController;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.Progress;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AbnormalDialog1;
import com.selrorel.qixin.view.AutoSwitchView;
import com.selrorel.qixin.view.ErrorDialog;
import com.selrorel.qixin.zxing.activity.CaptureActivity;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ServiceFragment extends Fragment {
    Context context;
    AutoSwitchView loopswitch;
    GridView gridview;
    LinearLayout ll_add;
    private AbnormalDialog1.Builder abuilder;
    private ErrorDialog.Builder errbuilder;
    private View view;
    private KeyguardManager keyManager;

    /**
     * Parallel to name: init loops over imageRes.length and reads name[i] at the same index, so
     * both arrays must keep the same length. An image added without a matching name would throw
     * ArrayIndexOutOfBoundsException.
     */
    private int[] imageRes = {R.mipmap.but_air, R.mipmap.but_safebox, R.mipmap.but_refrigerator, R
            .mipmap.but_washingmachine, R.mipmap.but_tv, R.mipmap.but_air1};

    /**
     * Order matters: the grid click handler reacts only to position 1, which is the second entry
     * here.
     */
    private String[] name = {"空调", "保险箱", "冰箱", "洗衣机", "电视机", "空气净化器",};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
    Bundle savedInstanceState) {
        // The inflated view is kept in a field because initView looks its widgets up through it,
        // so this assignment must come before initView runs.
        view = inflater.inflate(R.layout.fragment_service, container, false);
        context = getActivity();
        // initView must run before init, because init sets the adapter and listeners on gridview
        // and ll_add.
        initView();
        init();
        return view;
    }

    private void initView() {
        loopswitch = (AutoSwitchView) view.findViewById(R.id.loopswitch);
        gridview = (GridView) view.findViewById(R.id.gridview);
        ll_add = (LinearLayout) view.findViewById(R.id.ll_add);

    }

    private void init() {
        int length = imageRes.length;
        // Each map uses the keys "ItemImage" and "ItemText", which must match the from array given
        // to SimpleAdapter. SimpleAdapter sets an Integer as an image resource on the ImageView
        // and the String as the TextView text.
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", imageRes[i]);
            map.put("ItemText", name[i]);
            lstImageItem.add(map);
        }
        SimpleAdapter saImageItems = new SimpleAdapter(context, lstImageItem, R.layout
                .gridview_item, new String[]{"ItemImage", "ItemText"}, new int[]{R.id.iv_image, R
                .id.tv_text});
        gridview.setAdapter(saImageItems);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every other tile position falls through without any action.
                if (1 == position) {
                    // The flag defaults to false, so a user who never stored it goes straight to
                    // the request in the else branch.
                    boolean fingerprint = SharedPreferencesUtils.getBoolean(context,
                            "Fingerprint", false);
                    if (fingerprint) {
                        // A code of 0 lets authentication start. The switch below turns codes 1, 2
                        // and 4 into error dialogs.
                        int code = FingerprintController.getInstance(getActivity())
                                .checkFingerEnable();
                        if (code == 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            View views = LayoutInflater.from(context).inflate(R.layout
                                    .fingerprint_dialog, null);
                            // The button stops the sensor before dismissing. It reaches the dialog
                            // through the shared field, which is assigned below before the dialog
                            // can be shown or clicked.
                            views.findViewById(R.id.positiveButton).setOnClickListener(new View
                                    .OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FingerprintController.getInstance(getActivity()).cancelFingerAuth();
                                    dialog.dismiss();
                                }
                            });
                            builder.setView(views);
                            // Not cancelable, so the dialog closes only through this button or one
                            // of the auth callbacks that dismiss it.
                            builder.setCancelable(false);
                            dialog = builder.create();
                            dialog.show();
                            // The listener is registered after the dialog is shown but before
                            // startFingerAuth, so every callback from that run reaches it.
                            FingerprintController.getInstance(getActivity()).setAuthListener(new
                                    FingerprintController.FingerAuthListener() {
                                @Override
                                public void success() {
                                    dialog.dismiss();
                                    Progress.show(context, "正在进入");
                                    // The device type is AES-encrypted and then URL-encoded, so
                                    // reserved characters in the cipher text are escaped in the
                                    // query string.
                                    new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType=" + URLEncoder.encode(EncryptionUtil.toAes("1")));
                                }

                                // error and help leave the dialog open and do nothing further.
                                @Override
                                public void error(String error) {

                                }

                                @Override
                                public void help(String msg) {

                                }

                                @Override
                                public void cancel() {
                                    dialog.dismiss();
                                    failed("取消指纹识别");
                                }

                                @Override
                                public void failure() {
                                    // count is a fragment field, so failures add up across
                                    // separate taps and dialogs. For example, the first and second
                                    // failures each show the "识别失败" dialog, and the third shows a
                                    // toast, opens the credential screen and resets count to 0.
                                    // cancel does not reset it.
                                    count++;
                                    dialog.dismiss();
                                    if (count == 3) {
                                        Toast.makeText(context, "失败次数过多,请输入锁屏密码", Toast
                                                .LENGTH_SHORT).show();
                                        showLockScreenPass();
                                        count = 0;
                                    } else {
                                        failed("识别失败");
                                    }

                                }
                            });
                            FingerprintController.getInstance(getActivity())
                                    .startFingerAuth();

                        } else {
                            // Codes outside 0, 1, 2 and 4 match no case, so the tap ends with no
                            // message.
                            switch (code) {
                                case 1:
                                    failed("该设备不支持指纹识别");
                                    break;
                                case 2:
                                    failed("当前应用没有指纹识别权限");
                                    break;
                                case 4:
                                    failed("当前设备没有录入指纹,请前往录入指纹");
                                    break;
                            }

                        }

                    } else {
                        Progress.show(context, "正在进入");
                        new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType=" + URLEncoder.encode(EncryptionUtil.toAes("1")));
                    }

                }
            }
        });
        // Starting the scan from the fragment sends the result back to this fragment's
        // onActivityResult under request code 100, with the extra type set to "1".
        ll_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.setClass(context.getApplicationContext(), CaptureActivity.class);
                ServiceFragment.this.startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * Shared between the click handler and the auth callbacks; each fingerprint attempt overwrites
     * it with the newest dialog.
     */
    Dialog dialog;
    int count = 0;//失败的次数

    /**
     * createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, in which
     * case nothing opens and no result arrives. Request code 1 matches the first case in
     * onActivityResult.
     */
    @TargetApi(23)
    private void showLockScreenPass() {
        keyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyManager.createConfirmDeviceCredentialIntent("finger", "开启锁屏密码");
        if (intent != null) {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The carousel reloads on every resume, not only when the view is created, so returning
        // from DetailActivity or the scanner triggers a new request.
        initShuffling();
    }

    /**
     * Filled by ShufflingHttpGet and passed to the carousel adapter, which reads this same list
     * instance.
     */
    private List<LoopModel> list = new ArrayList<>();

    private void initShuffling() {
        new ShufflingHttpGet().execute(HttpUri.Uri + "/shuffling/shuffling.do");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from showLockScreenPass and request code 100 from the add button's
        // scanner.
        switch (requestCode) {
            case 1:
                // Any result other than RESULT_OK, including the user backing out, is reported as
                // a failed recognition.
                if (resultCode == Activity.RESULT_OK) {
                    Progress.show(context, "正在进入");
                    new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?deviceType=" + URLEncoder.encode(EncryptionUtil.toAes("1")));
                } else {
                    failed("识别失败");
                }
                break;

            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text is read from the "result" extra and trimmed before it
                    // becomes the dialog title and the device code.
                    String pictureInfo = data.getExtras().getString("result").trim();
                    if (pictureInfo != null) {
                        showDialog(pictureInfo);
                    }
                }
                break;

        }

    }

    /**
     * The positive slot carries the "取消" label and only dismisses. The negative slot carries "确认"
     * and sends the bind request, so the two button slots are wired the opposite way to their
     * usual roles.
     */
    private void showDialog(final String text) {
        abuilder = new AbnormalDialog1.Builder(context);
        LinearLayout lview = (LinearLayout) View.inflate(context, R.layout.edittext1, null);
        final EditText vetry = (EditText) lview.findViewById(R.id.input);
        abuilder.setContentView(lview);
        abuilder.setTitle("设备编号：" + text);
        abuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        abuilder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The entered name is trimmed, and an empty name is still encrypted and sent.
                String str = vetry.getText().toString().trim();
                new BindServiceHttpGet().execute(HttpUri.Uri + "/device/bind_device.do?deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(text)) + "&deviceName=" + URLEncoder.encode(EncryptionUtil.toAes(str)));
                dialog.dismiss();
            }
        });
        abuilder.create().show();
    }

    /**
     * Each call builds a new ErrorDialog titled with the message, with one button that only
     * dismisses it.
     */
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

    /**
     * Started after fingerprint success, lock-screen confirmation or a direct tap. The caller has
     * already shown the progress indicator, and onPostExecute dismisses it.
     */
    private class GetDeviceListHttpGet extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;
            // Nonce, timestamp and user code are each AES-encrypted before signing. The signature
            // is the MD5 of the encrypted values joined as "nonce=N&timestamp=T&userCode=U"
            // followed by HttpUri.SIGNMANTISSA. The same encrypted strings go out as headers, so a
            // verifier can recompute the hash from the headers plus the suffix.
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            // With no stored user code, the empty string is encrypted and signed in its place.
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String stringSign = "nonce=" + nonce + "&" + "timestamp=" + timestamp + "&" + "userCode=" + userCode + HttpUri.SIGNMANTISSA;
            String sign = new Md5().getMD5ofStr(stringSign);
            // Lowercasing fixes the hex digest's case, whatever case Md5 returns.
            sign = sign.toLowerCase();
            String uri = params[0].toString();
            HttpGet httpRequest = new HttpGet(uri);
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);
            HttpClient httpClient = new DefaultHttpClient();
            // Connect and read timeouts are both 8000 ms, so an unresponsive server makes execute
            // fail within about eight seconds of that phase.
            httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 8000);
            httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 8000);
            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
                // A status other than 200 leaves result null, just like a thrown exception, and
                // onPostExecute reports both as "网络异常".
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
            // Dismissed first, so the indicator closes on every outcome, including parse errors.
            Progress.dismiss();
            if (result != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    // A code other than "0" opens DetailActivity. A code of "0" shows the server's
                    // msg as a toast.
                    if (!js.getString("code").equals("0")) {
                        startActivity(new Intent(context, DetailActivity.class));
                    } else {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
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
     * Sends the scanned device code and the user-entered name, both AES-encrypted and URL-encoded.
     * The server's "msg" is shown whatever the code. A null result reports a network error.
     */
    private class BindServiceHttpGet extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object... params) {
            // Signs the request with the same nonce, timestamp and user-code scheme as the
            // device-list task. All request data travels in the URL built by showDialog.
            String result = null;
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String stringSign = "nonce=" + nonce + "&" + "timestamp=" + timestamp + "&" + "userCode=" + userCode + HttpUri.SIGNMANTISSA;
            String sign = new Md5().getMD5ofStr(stringSign);
            sign = sign.toLowerCase();
            String uri = params[0].toString();
            HttpGet httpRequest = new HttpGet(uri);
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 8000);
            httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 8000);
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
            // No progress indicator is shown for binding, so nothing is dismissed here.
            super.onPostExecute(result);
            if (result != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    if (!js.getString("code").equals("0")) {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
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
     * Started from onResume with no progress indicator. Unlike the other tasks, a null result
     * shows nothing, so the carousel simply keeps its previous entries.
     */
    private class ShufflingHttpGet extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;
            // Uses the same signing scheme as the other two tasks; the carousel URL carries no
            // query parameters.
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String stringSign = "nonce=" + nonce + "&" + "timestamp=" + timestamp + "&" + "userCode=" + userCode + HttpUri.SIGNMANTISSA;
            String sign = new Md5().getMD5ofStr(stringSign);
            sign = sign.toLowerCase();
            String uri = params[0].toString();
            HttpGet httpRequest = new HttpGet(uri);
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 8000);
            httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 8000);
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
            if (result != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    if (!js.getString("code").equals("0")) {
                        // Each element of "data" is looked up under the AES2-encrypted form of
                        // "PATH", and its value is decrypted with deAes2 to get the image path.
                        // Each LoopModel is built with an empty string as its first argument.
                        JSONArray array = js.getJSONArray("data");
                        // onResume reloads the carousel, so drop the previous entries first
                        list.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String path = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("PATH")));
                            list.add(new LoopModel("", path));
                        }
                        // A new adapter is built on each successful load and replaces the previous
                        // one on the carousel.
                        AutoSwitchAdapter mAdapter = new AutoSwitchAdapter(context, list);
                        loopswitch.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();

                    } else {
                        // When the code is "0", only the server's msg is shown and the list keeps
                        // its last contents.
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
