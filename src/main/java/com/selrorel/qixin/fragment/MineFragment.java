/*
 * Runs the "mine" profile tab: it inflates the layout, looks up its views and sends every tap to
 * one onClick switch, which opens other screens, offers a cache wipe, switches the stored unlock
 * mode between fingerprint and password, or starts a QR scan. The scan result comes back through
 * onActivityResult with request code 100 and opens a naming dialog, which starts
 * BindServiceHttpGet. GetInfoHttpGet fetches the profile and fills in the name, device count and
 * avatar. Both tasks send the same signed headers and report back through toasts. The context,
 * fingerprint flag and code field are shared by these paths, and onCreateView must run before any
 * of them because it sets the context and the views.
 */
package com.selrorel.qixin.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DeviceManageActivity;
import com.selrorel.qixin.activity.InfoActivity;
import com.selrorel.qixin.activity.RepairActivity;
import com.selrorel.qixin.activity.SuggestionActivity;
import com.selrorel.qixin.activity.WIFIActivity;
import com.selrorel.qixin.utils.DataCleanManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.FingerprintController;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AbnormalDialog1;
import com.selrorel.qixin.view.CircleImageView;
import com.selrorel.qixin.view.CustomDialog2;
import com.selrorel.qixin.view.ErrorDialog;
import com.selrorel.qixin.zxing.activity.CaptureActivity;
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

/**
 * Handles its own clicks, so one listener instance serves all nine clickable views registered in
 * init.
 */
public class MineFragment extends Fragment implements View.OnClickListener {

    /**
     * Root view from onCreateView; initView looks up every child from it, so it must be assigned
     * first.
     */
    private View view;
    ImageView circleImageView;
    TextView tv_name, tv_count, tv_fingerprint;
    LinearLayout ll_wifi, ll_scan, ll_repair;

    RelativeLayout rl_clearn, rl_suggestion, rl_unbind, rl_fingerprint;

    Context context;

    /**
     * Mirrors the "Fingerprint" preference: true means fingerprint unlock, false means password
     * unlock; onClick flips it and saves it back.
     */
    boolean fingerprint = false;


    private DisplayImageOptions options;    // DisplayImageOptions是用于设置图片显示的类
    private ImageLoader mImageLoader;    //ImageLoader.getInstance(); 获取到ImageLoader
    public static String IMAGE_CACHE_PATH = "imageloader/Cache"; // 图片缓存路径

    /**
     * Rebuilt on each showDialog call, so it holds only the most recent dialog's builder.
     */
    private AbnormalDialog1.Builder abuilder;

    /**
     * Order matters here: context must be set before init reads preferences, and initView must run
     * before init attaches listeners to the views it finds.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mine, container, false);

        context = getActivity();

        initView();

        init();

        initImageLoader();

        return view;
    }

    private void initView() {
        circleImageView = (CircleImageView) view.findViewById(R.id.circleImageView);

        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_count = (TextView) view.findViewById(R.id.tv_count);

        ll_wifi = (LinearLayout) view.findViewById(R.id.ll_wifi);
        ll_scan = (LinearLayout) view.findViewById(R.id.ll_scan);
        ll_repair = (LinearLayout) view.findViewById(R.id.ll_repair);

        rl_clearn = (RelativeLayout) view.findViewById(R.id.rl_clearn);
        rl_suggestion = (RelativeLayout) view.findViewById(R.id.rl_suggestion);
        rl_unbind = (RelativeLayout) view.findViewById(R.id.rl_unbind);

        rl_fingerprint = (RelativeLayout) view.findViewById(R.id.rl_fingerprint);

        tv_fingerprint = (TextView) view.findViewById(R.id.tv_fingerprint);
    }

    /**
     * Sets the label from the saved flag so the screen shows the current mode before any tap; a
     * missing preference defaults to false and shows password unlock.
     */
    private void init() {
        circleImageView.setOnClickListener(this);
        tv_name.setOnClickListener(this);
        ll_wifi.setOnClickListener(this);
        ll_scan.setOnClickListener(this);
        ll_repair.setOnClickListener(this);
        rl_clearn.setOnClickListener(this);
        rl_suggestion.setOnClickListener(this);
        rl_unbind.setOnClickListener(this);
        rl_fingerprint.setOnClickListener(this);

        fingerprint = SharedPreferencesUtils.getBoolean(context, "Fingerprint", false);

        if (fingerprint)
            tv_fingerprint.setText("指纹开锁");
        else
            tv_fingerprint.setText("密码开锁");
    }

    /**
     * Works only after onCreateView, since the task writes to views from initView and uses the
     * global ImageLoader that initImageLoader configures.
     */
    public void initPersonInfos() {
        new GetInfoHttpGet().execute(HttpUri.Uri + "/user/info.do");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping either the name or the avatar opens the same info screen.
            case R.id.tv_name:
            case R.id.circleImageView:
            startActivity(new Intent(context, InfoActivity.class));
                break;

            case R.id.ll_wifi:
                startActivity(new Intent(context, WIFIActivity.class));
                break;

            // The "type" extra "1" is passed to the scanner, and request code 100 is what
            // onActivityResult checks for when the result comes back.
            case R.id.ll_scan:
                Intent intent = new Intent();
                intent.putExtra("type", "1");
                intent.setClass(context.getApplicationContext(), CaptureActivity.class);
                startActivityForResult(intent, 100);
                break;

            case R.id.ll_repair:
                startActivity(new Intent(context, RepairActivity.class));
                break;

            // If computing the cache size throws, the catch only prints the stack trace and no
            // dialog appears.
            case R.id.rl_clearn:
                try {
                    String size = DataCleanManager.getTotalCacheSize(context);
                    final CustomDialog2 dialog = new CustomDialog2(context);
                    final TextView message = dialog.getMessage();
                    message.setText("缓存" + size + ",删除缓存");

                    // Cache is cleared only on the positive button, after the dialog is closed;
                    // the negative button just dismisses.
                    dialog.setOnPositiveListener( new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            DataCleanManager.clearAllCache(context);
                        }
                    });

                    dialog.setOnNegativeListener( new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.rl_suggestion:
                startActivity(new Intent(context, SuggestionActivity.class));
                break;

            case R.id.rl_unbind:
                startActivity(new Intent(context, DeviceManageActivity.class));
                break;

            // Turning the fingerprint mode off needs no check, while turning it on needs
            // checkFingerEnable to return 0. In both cases failed() is called just to show the new
            // mode as a one-button dialog.
            case R.id.rl_fingerprint:
                if (fingerprint) {
                    fingerprint = false;
                    tv_fingerprint.setText("密码开锁");
                    failed("密码开锁");
                } else {
                    code = FingerprintController.getInstance(getActivity()).checkFingerEnable();
                    if(code==0){
                        fingerprint = true;
                        tv_fingerprint.setText("指纹开锁");
                        failed("指纹开锁");
                    }else {
                        // Codes 1, 2 and 4 each show their own message; any other non-zero code
                        // shows nothing, and the flag stays false.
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
                }

                // Saved after every branch, so a failed enable check stores false again.
                SharedPreferencesUtils.saveBoolean(context, "Fingerprint", fingerprint);

                break;
        }
    }

    /**
     * Only request 100 from the scanner is handled; its "result" extra is trimmed and used as the
     * device number in the bind dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    String pictureInfo = data.getExtras().getString("result").trim();
                    if (pictureInfo != null) {
                        showDialog(pictureInfo);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * The dialog title shows the scanned device number, and the EditText collects a device name.
     */
    private void showDialog(final String text) {
        abuilder = new AbnormalDialog1.Builder(context);
        LinearLayout lview = (LinearLayout) View.inflate(context, R.layout.edittext1, null);
        final EditText vetry = (EditText) lview.findViewById(R.id.input);
        abuilder.setContentView(lview);
        abuilder.setTitle("设备编号：" + text);
        // The builder's positive slot is labelled cancel and only dismisses; the bind request sits
        // on the negative slot, labelled confirm.
        abuilder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        abuilder.setNegativeButton("确认",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A blank name is trimmed to an empty string and still sent, encrypted
                        // like the device code.
                        String str = vetry.getText().toString().trim();
                        // Both values are AES-encrypted first and then URL-encoded, because the
                        // ciphertext may contain characters such as '+' or '=' that would
                        // otherwise break the query string.
                        new BindServiceHttpGet().execute(HttpUri.Uri + "/device/bind_device.do" +
                                "?deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(text)) +
                                "&deviceName=" + URLEncoder.encode(EncryptionUtil.toAes(str)));
                        dialog.dismiss();
                    }
                });
        abuilder.create().show();
    }

    /**
     * Configures the process-wide ImageLoader singleton that GetInfoHttpGet later uses to show the
     * avatar.
     */
    private void initImageLoader() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, IMAGE_CACHE_PATH);

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();


        // 12 * 1024 * 1024 is 12,582,912 bytes of memory cache and 32 * 1024 * 1024 is 33,554,432
        // bytes for the disc size. The thread priority is NORM_PRIORITY 5 minus 2, which gives 3,
        // and LIFO loads the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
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
     * Fetches the user profile off the main thread and applies it to the views in onPostExecute on
     * the main thread.
     */
    private class GetInfoHttpGet extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;
            //对nonce、timestamp、userCode进行AES加密
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            // An absent user code becomes the empty string, which is then encrypted like any other
            // value.
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode != null) {
            } else {
                userCode = "";
            }
            // The signature is the lowercase MD5 of the already-encrypted values. For nonce N,
            // timestamp T and user code U, the hashed text is "nonce=N&timestamp=T&userCode=U"
            // followed by HttpUri.SIGNMANTISSA.
            userCode = EncryptionUtil.toAes(userCode);
            //sign=MD5(“nonce=nonce&timestamp=timestamp&userCode=userCode”+SIGNMANTISSA)
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase(); //MD5加密
            //创建-请求对象
            HttpGet httpRequest = new HttpGet(params[0].toString());
            // The four headers carry the same encrypted values that went into the signature, so
            // the server can recompute and compare it.
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);
            HttpClient httpClient = new DefaultHttpClient();
            // Connect and read timeouts are both 8000 ms, so a stalled server gives up after about
            // 8 seconds per phase.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
            try {
                HttpResponse httpResp = httpClient.execute(httpRequest);
                // Any status other than 200, or an IOException, leaves result null; onPostExecute
                // then shows the network error toast.
                if (httpResp.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(httpResp.getEntity());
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
                    // Here any code other than "0" takes the data branch and code "0" shows the
                    // server's msg. For example, code "1" reads data[0], while code "0" only
                    // toasts.
                    if (!js.getString("code").equals("0")) {
                        JSONArray ja = js.getJSONArray("data");
                        // Only the first element is read. An empty array throws, the outer catch
                        // prints it, and the views keep their old text.
                        JSONObject object = ja.getJSONObject(0);

                        // Field names are themselves encrypted with toAes2 before lookup, and each
                        // value is decrypted with deAes2; a missing key throws into the catch
                        // below.
                        EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("PHONE")));
                        EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("SEX")));
                        String NAME = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("NAME")));
                        String HEAD = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("HEAD")));
                        EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("AGE")));
                        String DEVICE_COUNT = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("DEVICE_COUNT")));

                        // Empty or null values leave the layout's existing text in place rather
                        // than blanking it.
                        if (TextUtils.isEmpty(NAME) == false)
                            tv_name.setText(NAME);

                        if (TextUtils.isEmpty(DEVICE_COUNT) == false)
                            tv_count.setText(DEVICE_COUNT + "个智能设备");

                        // The placeholder icon is shown while loading, for an empty URI and on
                        // failure. RGB_565 with power-of-two sampling keeps the avatar bitmap
                        // small in memory.
                        if (TextUtils.isEmpty(HEAD) == false) {
                            mImageLoader = ImageLoader.getInstance();
                            options = new DisplayImageOptions.Builder()
                                    .showImageOnLoading(R.mipmap.icon_pic) // 设置图片下载时显示的图片
                                    .showImageForEmptyUri(R.mipmap.icon_pic)// 设置图片Uri为空或是错误的时候显示的图片
                                    .showImageOnFail(R.mipmap.icon_pic) // 设置图片加载/解码过程中错误时候显示的图片
                                    .resetViewBeforeLoading(false)
                                    .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                                    .cacheOnDisk(true)// 设置下载的图片是否缓存在SD卡中
                                    .considerExifParams(false)
                                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                                    .bitmapConfig(Bitmap.Config.RGB_565)
                                    .build();
                            mImageLoader.displayImage(HEAD, circleImageView, options);
                        }
                    } else {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result means the request failed or returned a non-200 status.
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private ErrorDialog.Builder errbuilder;
    /**
     * Shows a one-button dialog titled with the given text; it is used for both error messages and
     * mode confirmations.
     */
    private void failed(final String err) {
        errbuilder = new ErrorDialog.Builder(context);
        errbuilder.setTitle(err);
        errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        errbuilder.create().show();
    }

    /**
     * Sends the bind request built in showDialog, using the same signed headers and timeouts as
     * GetInfoHttpGet.
     */
    private class BindServiceHttpGet extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode != null) {
            } else {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            // Each request gets a fresh nonce and timestamp, so the signature differs from one
            // call to the next even for the same user.
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase(); //MD5加密
            //创建-请求对象
            HttpGet httpRequest = new HttpGet(params[0].toString());
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);
            HttpClient httpClient = new DefaultHttpClient();
            //设置请求超时
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 8000);
            httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
            try {
                HttpResponse httpResp = httpClient.execute(httpRequest);
                if (httpResp.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(httpResp.getEntity());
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
                    // Whatever code comes back, the server's msg is shown as a toast; a parse
                    // failure is only printed.
                    if (!js.getString("code").equals("0")) {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, js.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the last checkFingerEnable result; it is written and read only in the fingerprint
     * branch of onClick.
     */
    private int code = 0;
}
