/*
 * Lists the user's safe boxes from the server, lets the user pick one on a circular menu, and
 * sends the chosen box commands over UDP. Server calls are AsyncTasks whose GET requests carry
 * signed, AES-encrypted headers. Each device command runs on a plain thread that does three steps:
 * it fetches a server time pair with getTime, exchanges a 0x82 command whose boolean result
 * decides online or offline, and sends the action. Results go as message codes to three
 * main-thread Handlers, which update icons and show dialogs. Threads and handlers share the device
 * list, selectDeviceCode, the lock state and an error counter, and passwords the box accepts are
 * saved to local DeviceSet rows so later fingerprint checks can reuse them.
 */
package com.selrorel.qixin.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.comix.safebox.R;
import com.selrorel.qixin.model.Device;
import com.selrorel.qixin.model.DeviceSet;
import com.selrorel.qixin.netUtils.SockUtils;
import com.selrorel.qixin.netUtils.UdpSocket;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.FingerprintController;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.Progress;
import com.selrorel.qixin.utils.PushUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AbnormalDialog1;
import com.selrorel.qixin.view.CircleMenuLayout;
import com.selrorel.qixin.view.CustomDialog4;
import com.selrorel.qixin.view.ErrorDialog;
import com.selrorel.qixin.view.SelrorelDialog;
import com.selrorel.qixin.zxing.activity.CaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * 详情界面
 */

public class DetailActivity extends Activity implements View.OnClickListener {
    /**
     * Circular device picker; filled and given its listener when the device list reply arrives.
     */
    CircleMenuLayout mCircleMenuLayout;
    ImageView iv_back, iv_edit, iv_dl,iv_wifi, iv_status, iv_sdmm, iv_jcbj;
    TextView tv_name,tv_dl, tv_wifi, tv_status, tv_sdmm, tv_jcbj;
    LinearLayout ll_on, ll_lssq, ll_sdmm, ll_jcbj, ll_bjjl, ll_gnsm;
    /**
     * Six menu labels, passed to the circle menu with six identical icons and the device list; the
     * click mapping below handles only menu positions 0 to 5.
     */
    private String[] mItemTexts = new String[]{"1", "2", "3", "4", "5", "6"};
    private int[] mItemImgs = new int[]{R.mipmap.safebox_big,
            R.mipmap.safebox_big, R.mipmap.safebox_big,
            R.mipmap.safebox_big, R.mipmap.safebox_big,
            R.mipmap.safebox_big};
    /**
     * Devices from the last getDeviceList reply, in server order. GetDeviceListHttpGet clears and
     * refills it. While it is empty, every action in onClick other than back does nothing and the
     * polling task sends nothing.
     */
    List<Device> list = new ArrayList<>();
    /**
     * builder is replaced by each status dialog and by failed(); keeping the last one lets the
     * next status dialog dismiss it before showing itself. errbuilder is used only by the 3333
     * offline messages.
     */
    private ErrorDialog.Builder builder, errbuilder;
    private SelrorelDialog.Builder d;
    private SelrorelDialog d2;
    private WindowManager windowManager;
    private Display display;
    private WindowManager.LayoutParams lp;
    private Dialog fingerprintDialog;
    /**
     * Code of the device that every command and poll targets. It is set to the first device when
     * the list loads, or to an empty string if the list is empty, and changed by the circle menu
     * callbacks. Worker threads read it each time they build a command.
     */
    private String selectDeviceCode;
    /**
     * Last menu position reported by the circle menu; used only by the position-to-device mapping
     * in the menu listener.
     */
    private int selectItem;
    private CustomDialog4 dialog;
    private RelativeLayout rl_changepassword, rl_alarmrecord, rl_lock, rl_security;
    private AbnormalDialog1.Builder abuilder;
    /**
     * Countdown started by progress() as an operation timeout. failed() and success() cancel it
     * and set it to null so the timeout message does not follow a real result.
     */
    private CountDownTimer timer;
    /**
     * Spinner dialog created by progress(). failed() dismisses it before showing the result text,
     * and success() reuses it.
     */
    private SweetAlertDialog pDialog;
    private Context context;
    /**
     * Message codes for device results. They share one what-space with the literal codes 1111,
     * 2222, 3333, 4444, 5555, 6666, 7777 and 8888, so a new code must not collide with either set.
     */
    private static final int LOCK = 4;
    private static final int NO_LOCK = 3;
    private static final int CANCLE_SUCESS = 7;
    private static final int CANCLE_FAIL = 8;
    private static final int LOCK_SUCCESS = 5;
    private static final int LOCK_FAIL = 6;
    /**
     * UNLOCK_SUCCESS and the *_ERROR_MIMA codes are posted by SwitchStatus, kaiqi and cancleAlarm.
     * Each handler case for them only calls failed() with a message.
     */
    private static final int UNLOCK_SUCCESS = 18;
    private static final int LS_ERROR_MIMA = 19;
    private static final int LOCK_ERROR_MIMA = 20;
    private static final int UNLOCK_ERROR_MIMA = 21;
    private static final int OPEN_FAIL = 23;
    private static final int OPEN_SUCCESS = 24;
    private static final int OPEN_ERROR_MIMA = 25;

    /**
     * Lock state of the selected box. It is set from the last 0x83 status reply or flipped by
     * SwitchStatus, and it is written both by worker threads and by main-thread handlers.
     * SwitchStatus reads it to choose the action byte and suoding reads it to title its dialog. It
     * starts at 2, so the box counts as unlocked until a status reply arrives.
     */
    private int state = 2; // 1 -- 锁定 ; 2-- 解锁
    /**
     * Set in showLockScreenPass; used there to build the credential-confirmation intent.
     */
    private KeyguardManager keyManager;


    /**
     * initView must run before init: init attaches listeners to the views initView finds, and the
     * device-list reply calls hasDevice, which scans the devices list loaded in initView. context
     * is assigned before any worker thread or AsyncTask is started.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        AppManager.getAppManager().addActivity(this);
        context = this;
        initView();
        init();
        new PushUtil(context).setNotification();
    }

    /**
     * Local DeviceSet rows holding a device code and its stored password. Loaded in initView and
     * reloaded at the start of kaisuo, suoding and UnAlarm, so hasPwd and the fingerprint path see
     * passwords written or cleared by earlier operations.
     */
    List<DeviceSet> devices;

    /**
     * 初始化view
     */
    private void initView() {
        // Views are looked up once; every later UI update, including those from Handlers, writes
        // through these fields.
        mCircleMenuLayout = (CircleMenuLayout) findViewById(R.id.id_menulayout);
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        tv_name = (TextView) findViewById(R.id.tv_name);

        iv_dl = (ImageView) findViewById(R.id.iv_dl);
        tv_dl = (TextView) findViewById(R.id.tv_dl);

        iv_wifi = (ImageView) findViewById(R.id.iv_wifi);
        tv_wifi = (TextView) findViewById(R.id.tv_wifi);

        iv_status = (ImageView) findViewById(R.id.iv_status);
        tv_status = (TextView) findViewById(R.id.tv_status);

        ll_on = (LinearLayout) findViewById(R.id.ll_on);
        ll_lssq = (LinearLayout) findViewById(R.id.ll_lssq);
        ll_sdmm = (LinearLayout) findViewById(R.id.ll_sdmm);
        ll_jcbj = (LinearLayout) findViewById(R.id.ll_jcbj);
        ll_bjjl = (LinearLayout) findViewById(R.id.ll_bjjl);
        ll_gnsm = (LinearLayout) findViewById(R.id.ll_gnsm);

        iv_sdmm = (ImageView) findViewById(R.id.iv_sdmm);
        iv_jcbj = (ImageView) findViewById(R.id.iv_jcbj);
        tv_sdmm = (TextView) findViewById(R.id.tv_sdmm);
        tv_jcbj = (TextView) findViewById(R.id.tv_jcbj);

        // 数据库
        Connector.getDatabase();
        // Connector.getDatabase opens or creates the LitePal database before the first query, then
        // all DeviceSet rows are read into devices.
        devices = DataSupport.findAll(DeviceSet.class);
    }

    /**
     * 初始化赋值
     */
    private void init() {
        // Starts the device-list request first. The listeners attached next check that list is
        // non-empty, so taps before the reply arrives do nothing.
        getDeviceInfo();
        // 设置监听
        iv_back.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        ll_on.setOnClickListener(this);
        ll_lssq.setOnClickListener(this);
        ll_sdmm.setOnClickListener(this);
        ll_jcbj.setOnClickListener(this);
        ll_bjjl.setOnClickListener(this);
        ll_gnsm.setOnClickListener(this);
    }

    /**
     * Linear scan of devices for a row whose code equals deviceCode; an empty table gives false.
     * deviceCode must be non-null because equals is called on it. The result is true exactly when
     * some row matches, since the else branch only resets the flag before the next row.
     */
    private boolean hasDevice(String deviceCode) {
        boolean is = false;
        for (int i = 0; i < devices.size(); i++) {
            DeviceSet device = devices.get(i);
            if (deviceCode.equals(device.getCode())) {
                is = true;
                break;
            } else {
                is = false;
            }
        }
        return is;
    }

    // 查询该设备是否设置了密码
    private boolean hasPwd(String deviceCode) {
        // True only when a row with this code has a non-empty stored password. A matching row with
        // an empty password does not stop the scan, so a later duplicate row that has a password
        // still counts. With no match the result is false, which sends callers to the manual
        // password dialog.
        boolean is = false;
        for (int i = 0; i < devices.size(); i++) {
            DeviceSet device = devices.get(i);
            if (deviceCode.equals(device.getCode())) {
                String pwd = device.getPwd();
                if (!TextUtils.isEmpty(pwd)) {
                    is = true;
                    break;
                } else {
                    is = false;
                }
            }
        }
        return is;
    }

    /**
     * Polling runs only while the screen is in the foreground: startTimer here and stopTimer in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    /**
     * Recreated after every stopTimer, because a cancelled java.util.Timer or TimerTask cannot be
     * scheduled again. Both are null while the activity is paused.
     */
    private Timer dTimer;
    private TimerTask task;

    /**
     * Creates the timer and task only when they are null, then schedules the task with a 1000 ms
     * delay and a 6000 ms period. After a resume, the selected device's status and battery are
     * refreshed one second later and then every six seconds.
     */
    private void startTimer() {
        if (dTimer == null) {
            dTimer = new Timer();
        }
        if (task == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread. Nothing is requested until the device list
                    // has loaded.
                    if (list.size() > 0) {
                        // The device code is AES-encrypted by EncryptionUtil and then URL-encoded
                        // before it goes into the query. The reply is handled in
                        // FindDeviceHttpGet.onPostExecute on the main thread.
                        new FindDeviceHttpGet().execute(HttpUri.Uri + "/device/findDevice.do?" + "deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(selectDeviceCode)));
                    }
                }
            };
        }
        if (dTimer != null && task != null)
            dTimer.schedule(task, 1000, 6000);
    }

    /**
     * Cancels and drops both the timer and the task; a second call does nothing because each is
     * checked for null first.
     */
    protected void stopTimer() {
        if (dTimer != null) {
            dTimer.cancel();
            dTimer = null;
        }

        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * 获取设备信息
     */
    private void getDeviceInfo() {
        // Requests the device list for device type "1". The value is AES-encrypted and then
        // URL-encoded like the other query values built with URLEncoder.
        new GetDeviceListHttpGet().execute(HttpUri.Uri + "/device/getDeviceList.do?" + "deviceType="
                + URLEncoder.encode(EncryptionUtil.toAes("1")));
    }

    /**
     * Count of consecutive failed status checks. Status threads increment it on failure (in
     * getStatus also when the box is locked) and reset it to 0 on their success paths. Once it
     * reaches 3, the offline dialogs show 网络异常 instead of the touch-panel hint.
     */
    private int ErrCount = 0;

    /**
     * 检测设备是否离线(侦测)
     */
    private void getStatus() {
        // Pre-check before opening the box. It shows a spinner, then on a worker thread exchanges
        // 0x82 for the online flag and queries lock status with 0x83, retrying once. It reports
        // through handler (1111 or 7777, indicator only) and through mHandler with the outcome:
        // 1234 offline, 1235 locked, or 1333 unlocked, which goes on to kaisuo.
        Progress.show(context, "正在检测设备");
        new Thread() {
            @Override
            public void run() {
                super.run();
                // getTime returns {second, ms} or null. On null it has already posted 8888, which
                // hides the spinner and shows 网络异常, so the thread just stops. Every worker in this
                // class follows this pattern.
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                // getCommand is given the device code, no payload, the command byte and both time
                // values. A fresh time pair is fetched before each later command.
                byte[] bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                // 网络不好,先解决网络
                UdpSocket.getInstance(context).stop();
                // stop() on the UdpSocket singleton runs just before sendYan. The boolean result
                // decides online or offline for the rest of this method.
                boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                time = getTime(1000);
                if (time == null) return;
                currentTime_second = time[0];
                resendCount = time[1];
                // The 0x83 status query is sent even when the 0x82 exchange failed, so state can
                // change while the box is reported offline.
                byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                // Status is found by substring match on the reply text. If neither marker appears,
                // or the reply is null, the same bytes are sent once more; if that also fails,
                // state keeps its old value.
                if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                    state = 2;
                } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                    state = 1;
                } else {
                    status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                    if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                        state = 2;
                    } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                        state = 1;
                    }
                }
                // handler changes only the online indicator here; the outcome the user sees comes
                // from the mHandler message below.
                if (flag) {
                    handler.sendEmptyMessage(1111);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 7777;
                    handler.sendMessage(msg);
                }
                // An unreachable box takes priority over lock state, so a locked box that did not
                // answer 0x82 reports 1234, not 1235.
                if (!flag) {
                    if (context != null){
                        ErrCount = ErrCount + 1;
                        mHandler.sendEmptyMessage(1234);
                    }
                } else {
                    // Only an unlocked box (state 2) goes on to kaisuo. That path resets ErrCount,
                    // so later offline dialogs start again from the touch-panel hint.
                    if (state == 2) {
                        ErrCount = 0;
                        mHandler.sendEmptyMessage(1333);
                    } else {
                        if (context != null){
                            ErrCount = ErrCount + 1;
                            mHandler.sendEmptyMessage(1235);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Silent status refresh run once the device list has loaded. It shows no spinner, retries the
     * 0x82 exchange once with a new time pair, and only updates the indicator (1111 or 7777) and
     * the lock button (2222 unlocked, 4444 locked). It does not touch ErrCount.
     */
    private void getStatus1() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                // 网络不好,先解决网络
                UdpSocket.getInstance(context).stop();
                boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                // If the first exchange fails, the 0x82 command is rebuilt with a new time pair,
                // not resent, and stop() is called again before the second attempt.
                if (flag) {
                    handler.sendEmptyMessage(1111);
                } else {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    UdpSocket.getInstance(context).stop();
                    flag = UdpSocket.getInstance(context).sendYan(bys);
                    if (flag) {
                        handler.sendEmptyMessage(1111);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 7777;
                        handler.sendMessage(msg);
                    }
                }
                // A fresh time pair is fetched for the 0x83 query whether or not the 0x82 retry
                // succeeded.
                time = getTime(1000);
                if (time == null) return;
                currentTime_second = time[0];
                resendCount = time[1];
                byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                    state = 2;
                    handler.sendEmptyMessage(2222);
                } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                    state = 1;
                    handler.sendEmptyMessage(4444);
                } else {
                    status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                    if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                        state = 2;
                        handler.sendEmptyMessage(2222);
                    } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                        state = 1;
                        handler.sendEmptyMessage(4444);
                    }
                }
                // mHandler's case 2 sets the indicator to online; it is posted only when the box
                // answered and reported unlocked.
                if (flag && state == 2) {
                    mHandler.sendEmptyMessage(2);
                }


            }
        }.start();
    }

    /**
     * Main-thread handler for the open-box check, the kaiqi and SwitchStatus results, and some
     * indicator updates. It is created during field initialization on the main thread, so worker
     * threads post to it directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Shows the locked-or-offline message and marks the indicator offline. Like the
                // other dialog cases, it first dismisses the previous builder dialog so status
                // dialogs do not stack.
                case 1:
                    Progress.dismiss();
                    if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    builder.setTitle("保险箱锁定或离线,不可修改密码");
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // 1111 and 2 only switch the indicator to online and leave the spinner alone,
                // because kaiqi and SwitchStatus post 1111 while their progress dialog must stay
                // visible.
                case 1111:
                case 2:
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    break;
                // Offline result of the open-box check. The worker raised ErrCount before posting,
                // so the text changes on the third failure in a row.
                case 1234:
                    Progress.dismiss();
                    if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    // Example: starting from 0, three offline checks in a row give ErrCount 1, 2
                    // and 3. The first two show the touch-panel hint and the third shows 网络异常.
                    if(ErrCount<3) {
                        builder.setTitle("保险箱离线,请触摸面板上的数字区域(大概需要10秒)");
                    } else {
                        builder.setTitle("网络异常");
                    }
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // The box answered but is locked, so opening is refused with the unlock hint; the
                // same ErrCount threshold switches the text to 网络异常.
                case 1235:
                    Progress.dismiss();
                    if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    if(ErrCount<3) {
                        builder.setTitle("密码锁定中,请解除锁定");
                    } else {
                        builder.setTitle("网络异常");
                    }
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // The box is unlocked and reachable: the spinner is dropped and kaisuo chooses
                // between fingerprint and password entry.
                case 1333:
                    Progress.dismiss();
                    kaisuo();
                    break;
                // Refusal to open when the box is locked or offline; it follows the same dialog
                // pattern as code 1.
                case 11:
                    Progress.dismiss();
                     if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    builder.setTitle("保险箱锁定或离线,无法开锁");
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // NO_LOCK and LOCK copy the device state into state and switch the lock-password
                // button between its lock and unlock forms. SwitchStatus posts them after a
                // successful toggle.
                case NO_LOCK:
                    state = 2;
                    iv_sdmm.setBackgroundResource(R.mipmap.icon_password);
                    tv_sdmm.setText("锁定密码");
                    break;
                case LOCK:
                    state = 1;
                    iv_sdmm.setBackgroundResource(R.mipmap.icon_unpassword);
                    tv_sdmm.setText("解锁密码");
                    break;
                // The box is reachable before a lock toggle: the spinner is hidden, the indicator
                // is set to online, and suoding's authentication opens.
                case 5555:
                    Progress.dismiss();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    suoding();
                    break;
                // Each result case below ends in failed(), which cancels the timeout, dismisses
                // the spinner and shows the text. Success messages go through the same path.
                case OPEN_ERROR_MIMA: //口令错误
                   failed("开箱密码错误,请重新输入");
                    break;
                case OPEN_FAIL: //开启失败
                    failed("保险箱开启失败");
                    break;
                case OPEN_SUCCESS: //开箱成功
                    failed("开箱成功");
                    break;
                case LOCK_FAIL: // 失败
                    failed("锁定密码失败");
                    break;
                case LOCK_SUCCESS: // 成功
                    failed("锁定密码成功");
                    break;
                // Whether the alarm release succeeded or failed, the alarm button image is reset
                // to icon_warming.
                case CANCLE_SUCESS: // 成功
                    failed("解除完毕");
                    iv_jcbj.setBackgroundResource(R.mipmap.icon_warming);
                    break;
                case CANCLE_FAIL: // 失败
                    failed("解除失败");
                    iv_jcbj.setBackgroundResource(R.mipmap.icon_warming);
                    break;
                case UNLOCK_SUCCESS:
                    failed("解锁密码成功");
                    break;
                case LOCK_ERROR_MIMA: //口令错误
                    failed("开箱密码错误,请重新输入");
                    break;
                case UNLOCK_ERROR_MIMA: //口令错误
                    failed("开箱密码错误,请重新输入");
                    break;
                // Marks the indicator online and hides the spinner; nothing else happens.
                case 22:
                    Progress.dismiss();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    break;
                // Offline result for the lock and alarm checks. Below three failures, the
                // indicator is set offline and the touch-panel hint is shown. From three failures
                // on, only the 网络异常 text is shown and the indicator is left as it was.
                case 3333:
                    Progress.dismiss();
                    String err;
                    if (ErrCount < 3) {
                        err = "保险箱离线,请触摸面板上的数字区域(大概需要10秒)";
                        iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                        tv_wifi.setText("离线");
                    } else {
                        err = "网络异常";
                    }
                    // Building and showing the dialog is wrapped so that any exception is logged
                    // instead of escaping handleMessage.
                    try {
                        if (builder != null) {
                            builder.dismiss();
                        }
                        errbuilder = new ErrorDialog.Builder(context);
                        errbuilder.setTitle(err);
                        errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        errbuilder.create().show();
                    } catch (Exception e) {
                        Log.e("DETAIL", "924行内存溢出");
                    }
                    break;
            }
        }
    };

    // 更改密码查询离线
    private Handler mHandler1 = new Handler() {
        // Handler for changePwd's pre-check. Every message clears isClick first, so the edit
        // button works again whatever the outcome.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isClick = false;
            switch (msg.what) {
                // The box did not answer the 0x82 exchange during the password-change check.
                case 1:
                    Progress.dismiss();
                    if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    builder.setTitle("保险箱离线,请触摸面板上的数字区域(大概需要10秒)");
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // The box answered but is locked, so changing the password is refused.
                case 11:
                    Progress.dismiss();
                     if (builder != null) {
                        builder.dismiss();
                    }
                    builder = new ErrorDialog.Builder(context);
                    builder.setTitle("保险箱锁定中,请解除锁定");
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // The box is reachable and unlocked, so ModifyPwdActivity opens for the selected
                // device with the DEVICEID extra and a left-slide transition.
                case 2:
                    Progress.dismiss();
                    Intent intent1 = new Intent(context, ModifyPwdActivity.class);
                    intent1.putExtra("DEVICEID", selectDeviceCode);
                    startActivity(intent1);
                    overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_left_out_activity);
                    break;
            }
        }
    };

    /**
     * Set by changePwd before its worker starts. It is cleared by mHandler1, or by handler's 8888
     * when getTime fails, so repeated taps on edit run at most one check at a time.
     */
    private boolean isClick = false;

    /**
     * Dispatches taps. Every action except back needs a loaded device list. ll_gnsm has a listener
     * but no case, so its taps fall to default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:// 返回
                finish();
                break;
            case R.id.iv_edit:// 修改密码
                if (list.size() > 0) {
                    changePwd();
                }
                break;
            case R.id.ll_on:// 开启保险箱
                if (list.size() > 0) {
                    getStatus();
                }
                break;
            case R.id.ll_lssq:// 临时授权
                if (list.size() > 0) {
                    // Opens temporary authorization with only the device code; VerifyPwdTask is
                    // the other route, which adds the authorization fields returned by the server.
                    startActivity(new Intent(context, TemporaryActivity.class).putExtra("deviceCode", selectDeviceCode));
                }
                break;
            case R.id.ll_sdmm:// 锁定密码
                if (list.size() > 0) {
                    UnLockOrLock();
                }
                break;
            case R.id.ll_jcbj:// 解除报警
                if (list.size() > 0) {
                    setAlarmRelease();
                }
                break;
            case R.id.ll_bjjl:// 报警记录
                if (list.size() > 0) {
                    startActivity(new Intent(context, PushActivity.class).putExtra("deviceCode", selectDeviceCode));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Two request codes arrive here: 100 from the QR scanner started by the circle menu's centre
     * item, and 1 from the system credential screen started by showLockScreenPass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    // The scan text is read from the result extra, trimmed, and offered for
                    // binding in showDialog.
                    String pictureInfo = data.getExtras().getString("result").trim();
                    if (pictureInfo != null) {
                        showDialog(pictureInfo);
                    }
                }
                break;
            // A confirmed lock-screen credential counts as a fingerprint success. The last
            // listener set by kaisuo, suoding or UnAlarm is called, so the interrupted operation
            // continues with the stored password.
            case 1: // 锁屏密码
                if (resultCode == RESULT_OK) {
                    authListener.success();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 更改密码
     */
    private void changePwd() {
        // Guarded by isClick, so a second tap while the check runs is ignored. The check works
        // like getStatus but reports through mHandler1: 1 offline, 11 locked, 2 unlocked.
        if (!isClick) {
            isClick = true;
            Progress.show(context, "正在检测设备");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    int[] time = getTime(1000);
                    // When getTime fails it posts handler 8888, which also clears isClick, so the
                    // guard does not stay set.
                    if (time == null) return;
                    int currentTime_second = time[0];
                    int resendCount = time[1];
                    byte[] bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    // 网络不好,先解决网络
                    UdpSocket.getInstance(context).stop();
                    boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                    String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                    if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                        state = 2;
                    } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                        state = 1;
                    } else {
                        status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                        if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                            state = 2;
                        } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                            state = 1;
                        }
                    }

                    // handler only updates the indicator here; the outcome is decided below
                    // through mHandler1.
                    if (flag) {
                        Message msg = Message.obtain();
                        msg.what = 1111;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.what = 7777;
                        handler.sendMessage(msg);
                    }
                    if (!flag) {
                        if (context != null) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            mHandler1.sendMessage(msg);
                        }
                    } else {
                        // Only an unlocked box may change its password; a locked one gets code 11.
                        if (state == 2) {
                            Message msg = Message.obtain();
                            msg.what = 2;
                            mHandler1.sendMessage(msg);
                        } else {
                            if (context != null) {
                                Message msg = Message.obtain();
                                msg.what = 11;
                                mHandler1.sendMessage(msg);
                            }
                        }
                    }
                }
            }.start();
        }
    }

    /************************ 锁定与解锁 ********************/
    /**
     * 锁定界面开锁
     */
    private void UnLockOrLock() {
        // Pre-check for the lock-password button. It does not call stop(), retries the 0x82
        // exchange once, and sends 0x83 only after a successful exchange. A recognised status
        // reply sets state, posts NO_LOCK or LOCK and then 5555 to handler, and 5555 opens
        // suoding. Anything else raises ErrCount and posts 3333.
        Progress.show(context, "正在检测设备");
        new Thread() {
            @Override
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                time = getTime(1000);
                if (time == null) return;
                currentTime_second = time[0];
                resendCount = time[1];
                if (flag) {
                    byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                    String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                    if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                        handler.sendEmptyMessage(NO_LOCK);
                        // state is assigned before 5555 is posted, so suoding, which runs from
                        // that message, sees the new value when it titles its dialog.
                        state = 2;
                        ErrCount = 0;
                        handler.sendEmptyMessage(5555);
                    } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                        state = 1;
                        handler.sendEmptyMessage(LOCK);
                        ErrCount = 0;
                        handler.sendEmptyMessage(5555);
                    } else {
                        // A missing or unrecognised status reply counts as a failure even though
                        // the 0x82 exchange succeeded.
                        ErrCount = ErrCount + 1;
                        handler.sendEmptyMessage(3333);
                    }
                } else {
                    // Retry path: two fresh time pairs are fetched, one for the repeated 0x82
                    // command and one for the 0x83 query.
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    flag = UdpSocket.getInstance(context).sendYan(bys);
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    if (flag) {
                        byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                        String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                        if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                            handler.sendEmptyMessage(NO_LOCK);
                            state = 2;
                            ErrCount = 0;
                            handler.sendEmptyMessage(5555);
                        } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                            state = 1;
                            handler.sendEmptyMessage(LOCK);
                            ErrCount = 0;
                            handler.sendEmptyMessage(5555);
                        } else {
                            ErrCount = ErrCount + 1;
                            handler.sendEmptyMessage(3333);
                        }
                    } else { //离线
                        // Both 0x82 attempts failed, so the box is counted as offline.
                        ErrCount = ErrCount + 1;
                        handler.sendEmptyMessage(3333);
                    }
                }
            }
        }.start();
    }

    /**
     * 解除报警(与此同时解锁)
     */
    private void setAlarmRelease() {
        // Same two-try check as UnLockOrLock, except that success posts 6666, which leads to
        // UnAlarm instead of suoding. The time pair for 0x83 is fetched only after a successful
        // 0x82 exchange.
        Progress.show(context, "正在检测设备");
        new Thread() {
            @Override
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                if (flag) {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                    String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                    if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                        handler.sendEmptyMessage(NO_LOCK);
                        state = 2;
                        ErrCount = 0;
                        handler.sendEmptyMessage(6666);
                    } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                        state = 1;
                        handler.sendEmptyMessage(LOCK);
                        ErrCount = 0;
                        handler.sendEmptyMessage(6666);
                    } else {
                        ErrCount = ErrCount + 1;
                        handler.sendEmptyMessage(3333);
                    }
                } else {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    flag = UdpSocket.getInstance(context).sendYan(bys);
                    if (flag) {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        byte[] status = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x83, currentTime_second, resendCount);
                        String status_RCV = UdpSocket.getInstance(context).sendMsg2(status);
                        if (status_RCV != null && status_RCV.contains("028350010000000102")) { //解锁
                            handler.sendEmptyMessage(NO_LOCK);
                            state = 2;
                            ErrCount = 0;
                            handler.sendEmptyMessage(6666);
                        } else if (status_RCV != null && status_RCV.contains("028350010000000101")) { //锁定
                            state = 1;
                            handler.sendEmptyMessage(LOCK);
                            ErrCount = 0;
                            handler.sendEmptyMessage(6666);
                        } else {
                            ErrCount = ErrCount + 1;
                            handler.sendEmptyMessage(3333);
                        }

                    } else {
                        ErrCount = ErrCount + 1;
                        handler.sendEmptyMessage(3333);
                    }
                }
            }
        }.start();
    }

    /**
     * 开箱
     */
    private void kaisuo() {
        // Starts opening the box after a successful check. Fingerprint is used only when the
        // Fingerprint preference is on and this device has a stored password; otherwise a password
        // dialog appears. Both paths end in a spinner plus kaiqi.
        boolean fingerprint = SharedPreferencesUtils.getBoolean(context, "Fingerprint", false);
        // Reloaded so that a password saved or cleared by an earlier kaiqi, SwitchStatus or
        // cancleAlarm is seen here.
        devices = DataSupport.findAll(DeviceSet.class);
        boolean hasPwd = hasPwd(selectDeviceCode);
        if (fingerprint && hasPwd) {
            // A result of 0 lets fingerprint authentication start; 1, 2 and 4 get their own
            // messages, and any other value does nothing.
            int code = FingerprintController.getInstance(context).checkFingerEnable();
            if (code == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View views = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog, null);
                views.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FingerprintController.getInstance(context).
                                cancelFingerAuth();
                        fingerprintDialog.dismiss();
                    }
                });
                builder.setView(views);
                // The dialog cannot be closed by back or outside taps; its own button cancels the
                // fingerprint session and closes it.
                builder.setCancelable(false);
                fingerprintDialog = builder.create();
                fingerprintDialog.show();
                // The listener is also kept in authListener, so onActivityResult can replay
                // success() after a lock-screen credential.
                FingerprintController.getInstance(context).
                        setAuthListener(authListener = new FingerprintController.FingerAuthListener() {
                            @Override
                            public void success() {
                                fingerprintDialog.dismiss();
                                String pwd = "";
                                // Takes the stored password of the selected device. The loop has
                                // no break, so with duplicate rows the last match wins, and with
                                // no match an empty string is sent.
                                for (int i = 0; i < devices.size(); i++) {
                                    if (selectDeviceCode.equals(devices.get(i).getCode())) {
                                        pwd = devices.get(i).getPwd();
                                    }
                                }
                                progress("开箱中");
                                kaiqi(pwd);
                            }

                            @Override
                            public void error(String error) {
                            }

                            @Override
                            public void help(String msg) {
                            }

                            @Override
                            public void cancel() {
                                fingerprintDialog.dismiss();
                                failed("取消指纹识别");
                            }

                            @Override
                            public void failure() {
                                // count is shared by all three authentication flows. Example: the
                                // first and second failures show 识别失败; the third shows the
                                // too-many-failures message, opens the lock-screen prompt and
                                // resets count to 0.
                                count++;
                                fingerprintDialog.dismiss();
                                if (count == 3) {
                                    failed("失败次数过多,请输入锁屏密码");
                                    // 调用锁屏密码
                                    showLockScreenPass();
                                    count = 0;
                                } else {
                                    failed("识别失败");
                                }
                            }
                        });
                FingerprintController.getInstance(context).startFingerAuth();
            } else {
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
            // Manual path: the entered text is trimmed, and an empty entry is rejected with a
            // message instead of being sent.
            d = new SelrorelDialog.Builder(context);
            d.setTitle("开启保险箱");
            d.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TextView tv_input = (TextView) d.getContentView().findViewById(R.id.input);
                    String pwd = tv_input.getText().toString().trim();
                    if (!TextUtils.isEmpty(pwd)) {
                        progress("开箱中");
                        kaiqi(pwd);
                    } else {
                        failed("密码长度不正确");
                    }
                }
            });
            d.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            d2 = d.create();
            d2.show();
            // After show(), the dialog window's width is set to the display width so the input
            // spans the screen.
            windowManager = getWindowManager();
            display = windowManager.getDefaultDisplay();
            lp = d2.getWindow().getAttributes(); // 获取对话框当前的参数值
            lp.width = display.getWidth(); // 宽度
            d2.getWindow().setAttributes(lp);
        }
    }

    /**
     * Fingerprint failure counter shared by kaisuo, suoding and UnAlarm; reset to 0 after the
     * third failure.
     */
    int count = 0;
    /**
     * Replaced each time one of the three flows starts fingerprint authentication.
     */
    private FingerprintController.FingerAuthListener authListener; // 锁屏密码确认后按指纹识别成功处理

    // 调用系统锁屏密码
    @TargetApi(23)
    private void showLockScreenPass() {
        // Needs API 23. The system returns a null intent when no secure lock screen is set, and
        // then nothing happens. Otherwise the result comes back in onActivityResult with request
        // code 1.
        keyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // 判断设备是否有锁屏
        Intent intent = keyManager.createConfirmDeviceCredentialIntent("finger", "开启锁屏密码");
        if (intent != null) {
            startActivityForResult(intent, 1);
        }
    }

    // 开箱
    private void kaiqi(final String pwd) {
        // Sends the open command with pwd on a worker thread. It exchanges 0x82 (retried once with
        // a new time pair), then sends the 0x14 command built by SockUtils.lock (retried once),
        // posting results to mHandler. Accepted passwords are saved and rejected ones cleared, so
        // fingerprint opening is offered only after a password has worked.
        new Thread() {
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys1);
                if (flag) {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    // 1111 shows online while the spinner from progress() stays until a result
                    // code reaches failed().
                    mHandler.sendEmptyMessage(1111);
                    byte[] bys = SockUtils.lock(selectDeviceCode, pwd, (byte) 0x14, currentTime_second, resendCount);
                    String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                    // Accepted: every DeviceSet row with this code gets the password, which makes
                    // hasPwd true for later fingerprint use.
                    if (rcv_msg != null && rcv_msg.contains("021450010000000101")) { //成功
                        mHandler.sendEmptyMessage(OPEN_SUCCESS);
                        ContentValues values = new ContentValues();
                        values.put("pwd", pwd);
                        DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                    } else if (rcv_msg != null && rcv_msg.contains("021450010000000100")) {
                        mHandler.sendEmptyMessage(OPEN_ERROR_MIMA);
                        ContentValues values = new ContentValues();
                        values.put("pwd", "");
                        DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                    } else {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        byte[] bys2 = SockUtils.lock(selectDeviceCode, pwd, (byte) 0x14, currentTime_second, resendCount);
                        rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys2);
                        if (rcv_msg != null && rcv_msg.contains("021450010000000101")) { //成功
                            mHandler.sendEmptyMessage(OPEN_SUCCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else {
                            mHandler.sendEmptyMessage(OPEN_ERROR_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", "");
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        }
                    }
                } else {
                    // The first 0x82 exchange failed, so there is one more exchange. In this
                    // branch a first 0x14 reply that is not a success goes straight to the retry
                    // without checking for the rejection marker.
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    flag = UdpSocket.getInstance(context).sendYan(bys1);
                    if (flag) {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        mHandler.sendEmptyMessage(1111);
                        byte[] bys = SockUtils.lock(selectDeviceCode, pwd, (byte) 0x14, currentTime_second, resendCount);
                        String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                        if (rcv_msg != null && rcv_msg.contains("021450010000000101")) { //成功
                            mHandler.sendEmptyMessage(OPEN_SUCCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else {
                            time = getTime(1000);
                            if (time == null) return;
                            currentTime_second = time[0];
                            resendCount = time[1];
                            byte[] bys2 = SockUtils.lock(selectDeviceCode, pwd, (byte) 0x14, currentTime_second, resendCount);
                            rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys2);
                            if (rcv_msg != null && rcv_msg.contains("021450010000000101")) { //成功
                                mHandler.sendEmptyMessage(OPEN_SUCCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            } else {
                                mHandler.sendEmptyMessage(OPEN_ERROR_MIMA);
                                ContentValues values = new ContentValues();
                                values.put("pwd", "");
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            }
                        }
                    } else { //离线
                        // No answer after two tries: OPEN_FAIL is posted and the stored password
                        // is left unchanged.
                        mHandler.sendEmptyMessage(OPEN_FAIL);
                    }
                }
            }

        }.start();
    }

    /**
     * 锁定
     */
    private void suoding() {
        // Authentication for the lock toggle, reached from handler 5555. It makes the same
        // fingerprint-or-dialog choice as kaisuo, and success continues with SwitchStatus under a
        // spinner.
        boolean fingerprint = SharedPreferencesUtils.getBoolean(context, "Fingerprint", false);
        devices = DataSupport.findAll(DeviceSet.class);
        boolean hasPwd = hasPwd(selectDeviceCode);
        if (fingerprint && hasPwd) {
            int code = FingerprintController.getInstance(context).checkFingerEnable();
            if (code == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View views = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog, null);
                views.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FingerprintController.getInstance(context).
                                cancelFingerAuth();
                        fingerprintDialog.dismiss();
                    }
                });
                builder.setView(views);
                builder.setCancelable(false);
                fingerprintDialog = builder.create();
                fingerprintDialog.show();
                FingerprintController.getInstance(context).
                        setAuthListener(authListener = new FingerprintController.FingerAuthListener() {
                            @Override
                            public void success() {
                                fingerprintDialog.dismiss();
                                String pwd = "";
                                for (int i = 0; i < devices.size(); i++) {
                                    if (selectDeviceCode.equals(devices.get(i).getCode())) {
                                        pwd = devices.get(i).getPwd();
                                    }
                                }
                                progress("请等待");
                                SwitchStatus(pwd);
                            }

                            @Override
                            public void error(String error) {
                            }

                            @Override
                            public void help(String msg) {
                            }

                            @Override
                            public void cancel() {
                                fingerprintDialog.dismiss();
                                failed("取消指纹识别");
                            }

                            @Override
                            public void failure() {
                                count++;
                                fingerprintDialog.dismiss();
                                if (count == 3) {
                                    failed("失败次数过多,请输入锁屏密码");
                                    // 调用锁屏密码
                                    showLockScreenPass();
                                    count = 0;
                                } else {
                                    failed("识别失败");
                                }
                            }
                        });
                FingerprintController.getInstance(context).startFingerAuth();
            } else {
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
            d = new SelrorelDialog.Builder(context);
            // The dialog title follows state: 2 offers to lock and 1 offers to unlock. Any other
            // value leaves the title unset.
            if (state == 2) {
                d.setTitle("锁定密码");
            } else if (state == 1) {
                d.setTitle("解锁密码");
            }
            d.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TextView tv_input = (TextView) d.getContentView().findViewById(R.id.input);
                    String pwd = tv_input.getText().toString().trim();
                    if (!TextUtils.isEmpty(pwd)) {
                        progress("请等待");
                        SwitchStatus(pwd);
                    } else {
                        failed("密码长度不正确");
                    }
                }
            });
            d.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            d2 = d.create();
            d2.show();
            windowManager = getWindowManager();
            display = windowManager.getDefaultDisplay();
            lp = d2.getWindow().getAttributes(); // 获取对话框当前的参数值
            lp.width = display.getWidth(); // 宽度
            d2.getWindow().setAttributes(lp);
        }
    }

    /**
     * 切换锁定解锁状态
     * 指令: 1 -- 锁定 2 -- 解锁
     *
     * @param pwd 开箱密码
     */
    private void SwitchStatus(final String pwd) {
        // Toggles the box between locked and unlocked with pwd. It has the same two-try shape as
        // kaiqi but builds its command with CancleAlarmOrLockOrUnlockCommand and command byte
        // 0x09. On success the password is stored and state flipped; on explicit rejection the
        // password is cleared; other failures post LOCK_FAIL.
        new Thread() {
            @Override
            public void run() {
                super.run();
                byte action;
                // The action byte comes from state: 1 gives 0x02 and any other value gives 0x01.
                // Example: a box reported locked (state 1) is sent 0x02 and, on success, becomes
                // state 2 with NO_LOCK posted.
                if (state == 1) { //锁定中则解锁
                    action = 0x02;
                } else {
                    action = 0x01;
                }
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys1);
                if (flag) {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    mHandler.sendEmptyMessage(1111);
                    // The command carries the password, the action byte and command byte 0x09
                    // along with the current time pair.
                    byte[] bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, action, (byte) 0x09, currentTime_second, resendCount);
                    String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                    // Success: LOCK_SUCCESS for action 0x01, UNLOCK_SUCCESS otherwise, and the
                    // password is stored in both cases.
                    if (rcv_msg != null && rcv_msg.contains("020950010000000101")) {
                        if (action == 0x01) { //加锁
                            mHandler.sendEmptyMessage(LOCK_SUCCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else { // 解锁
                            mHandler.sendEmptyMessage(UNLOCK_SUCCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        }
                        // Flipping state and posting NO_LOCK or LOCK keeps the button label in
                        // step with the box without another status query.
                        if (state == 1) {
                            state = 2;
                            mHandler.sendEmptyMessage(NO_LOCK);
                        } else {
                            state = 1;
                            mHandler.sendEmptyMessage(LOCK);
                        }
                    } else if (rcv_msg != null && rcv_msg.contains("020950010000000100")) {
                        if (state == 1) {
                            mHandler.sendEmptyMessage(UNLOCK_ERROR_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", "");
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else {
                            mHandler.sendEmptyMessage(LOCK_ERROR_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", "");
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        }
                    } else {
                        // Neither marker matched: one more try with a fresh time pair. If that
                        // also fails, LOCK_FAIL is posted in both directions and the stored
                        // password is left alone.
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        byte[] bys2 = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, action, (byte) 0x09, currentTime_second, resendCount);
                        rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys2);
                        if (rcv_msg != null && rcv_msg.contains("020950010000000101")) {
                            if (action == 0x01) { //加锁
                                mHandler.sendEmptyMessage(LOCK_SUCCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            } else { // 解锁
                                mHandler.sendEmptyMessage(UNLOCK_SUCCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            }
                            if (state == 1) {
                                state = 2;
                                mHandler.sendEmptyMessage(NO_LOCK);
                            } else {
                                state = 1;
                                mHandler.sendEmptyMessage(LOCK);
                            }
                        } else {
                            if (state == 1) {
                                mHandler.sendEmptyMessage(LOCK_FAIL);
                            } else {
                                mHandler.sendEmptyMessage(LOCK_FAIL);
                            }
                        }
                    }
                } else {
                    // The first 0x82 exchange failed, so it is retried once. In this branch the
                    // rejection marker is not checked, so a rejected password ends in LOCK_FAIL
                    // and the stored one is not cleared.
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    flag = UdpSocket.getInstance(context).sendYan(bys1);
                    if (flag) {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        mHandler.sendEmptyMessage(1111);
                        byte[] bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, action, (byte) 0x09, currentTime_second, resendCount);
                        String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                        if (rcv_msg != null && rcv_msg.contains("020950010000000101")) {
                            if (action == 0x01) { //加锁
                                mHandler.sendEmptyMessage(LOCK_SUCCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            } else { // 解锁
                                mHandler.sendEmptyMessage(UNLOCK_SUCCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            }
                            if (state == 1) {
                                state = 2;
                                mHandler.sendEmptyMessage(NO_LOCK);
                            } else {
                                state = 1;
                                mHandler.sendEmptyMessage(LOCK);
                            }
                        } else {
                            time = getTime(1000);
                            if (time == null) return;
                            currentTime_second = time[0];
                            resendCount = time[1];
                            bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, action, (byte) 0x09, currentTime_second, resendCount);
                            rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                            if (rcv_msg != null && rcv_msg.contains("020950010000000101")) {
                                if (action == 0x01) { //加锁
                                    mHandler.sendEmptyMessage(LOCK_SUCCESS);
                                    ContentValues values = new ContentValues();
                                    values.put("pwd", pwd);
                                    DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                                } else { // 解锁
                                    mHandler.sendEmptyMessage(UNLOCK_SUCCESS);
                                    ContentValues values = new ContentValues();
                                    values.put("pwd", pwd);
                                    DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                                }
                                if (state == 1) {
                                    state = 2;
                                    mHandler.sendEmptyMessage(NO_LOCK);
                                } else {
                                    state = 1;
                                    mHandler.sendEmptyMessage(LOCK);
                                }
                            } else {
                                if (state == 1) {
                                    mHandler.sendEmptyMessage(LOCK_FAIL);
                                } else {
                                    mHandler.sendEmptyMessage(LOCK_FAIL);
                                }
                            }
                        }
                    } else { //离线
                        // No answer after two 0x82 attempts.
                        mHandler.sendEmptyMessage(LOCK_FAIL);
                    }
                }
            }
        }.start();
    }


    /**
     * 解除报警界面
     */
    private void UnAlarm() {
        // Authentication for alarm release, reached from handler 6666. It makes the same
        // fingerprint-or-dialog choice as kaisuo and continues with cancleAlarm.
        boolean fingerprint = SharedPreferencesUtils.getBoolean(context, "Fingerprint", false);
        devices = DataSupport.findAll(DeviceSet.class);
        boolean hasPwd = hasPwd(selectDeviceCode);
        if (fingerprint && hasPwd) {
            int code = FingerprintController.getInstance(context).checkFingerEnable();
            if (code == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                View views = LayoutInflater.from(context).inflate(R.layout.fingerprint_dialog, null);
                views.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FingerprintController.getInstance(context).
                                cancelFingerAuth();
                        fingerprintDialog.dismiss();
                    }
                });
                builder.setView(views);
                builder.setCancelable(false);
                fingerprintDialog = builder.create();
                fingerprintDialog.show();
                FingerprintController.getInstance(context).
                        setAuthListener(authListener = new FingerprintController.FingerAuthListener() {
                            @Override
                            public void success() {
                                fingerprintDialog.dismiss();
                                String pwd = "";
                                for (int i = 0; i < devices.size(); i++) {
                                    if (selectDeviceCode.equals(devices.get(i).getCode())) {
                                        pwd = devices.get(i).getPwd();
                                    }
                                }
                                progress("解除报警");
                                cancleAlarm(pwd);
                            }

                            @Override
                            public void error(String error) {
                            }

                            @Override
                            public void help(String msg) {
                            }

                            @Override
                            public void cancel() {
                                fingerprintDialog.dismiss();
                                failed("取消指纹识别");
                            }

                            @Override
                            public void failure() {
                                count++;
                                fingerprintDialog.dismiss();
                                if (count == 3) {
                                    failed("失败次数过多,请输入锁屏密码");
                                    // 调用锁屏密码
                                    showLockScreenPass();
                                    count = 0;
                                } else {
                                    failed("识别失败");
                                }
                            }
                        });
                FingerprintController.getInstance(context).startFingerAuth();
            } else {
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
            d = new SelrorelDialog.Builder(context);
            d.setTitle("解除报警");
            d.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TextView tv_input = (TextView) d.getContentView().findViewById(R.id.input);
                    String pwd = tv_input.getText().toString().trim();
                    if (!TextUtils.isEmpty(pwd)) {
                        progress("解除报警");
                        cancleAlarm(pwd);
                    } else {
                        failed("密码长度不正确");
                    }
                }
            });
            d.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            d2 = d.create();
            d2.show();
            windowManager = getWindowManager();
            display = windowManager.getDefaultDisplay();
            lp = d2.getWindow().getAttributes(); // 获取对话框当前的参数值
            lp.width = display.getWidth(); // 宽度
            d2.getWindow().setAttributes(lp);
        }
    }

    /**
     * Releases the alarm with pwd: a 0x82 exchange (two tries), then
     * CancleAlarmOrLockOrUnlockCommand with bytes 0x03 and 0x0A (two tries), with results posted
     * to handler. The rejection marker is checked on every attempt; acceptance stores the password
     * and rejection clears it.
     */
    private void cancleAlarm(final String pwd) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                int currentTime_second = time[0];
                int resendCount = time[1];
                byte[] bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys1);
                if (flag) {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    // Online indicator only; the spinner stays until a result reaches failed().
                    handler.sendEmptyMessage(1111);
                    byte[] bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, (byte) 0x03, (byte) 0x0A, currentTime_second, resendCount);
                    String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                    // The success and rejection markers are matched by substring on the reply
                    // text, as in the other command methods.
                    if (rcv_msg != null && rcv_msg.contains("020A50010000000101")) {
                        handler.sendEmptyMessage(CANCLE_SUCESS);
                        ContentValues values = new ContentValues();
                        values.put("pwd", pwd);
                        DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                    } else if (rcv_msg != null && rcv_msg.contains("020A50010000000100")) {
                        handler.sendEmptyMessage(LS_ERROR_MIMA);
                        ContentValues values = new ContentValues();
                        values.put("pwd", "");
                        DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                    } else {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        byte[] bys2 = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, (byte) 0x03, (byte) 0x0A, currentTime_second, resendCount);
                        rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys2);
                        if (rcv_msg != null && rcv_msg.contains("020A50010000000101")) {
                            handler.sendEmptyMessage(CANCLE_SUCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else if (rcv_msg != null && rcv_msg.contains("020A50010000000100")) {
                            handler.sendEmptyMessage(LS_ERROR_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", "");
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else {
                            // No recognised reply after two tries: CANCLE_FAIL is posted and the
                            // stored password is untouched.
                            handler.sendEmptyMessage(CANCLE_FAIL);
                        }
                    }
                } else {
                    time = getTime(1000);
                    if (time == null) return;
                    currentTime_second = time[0];
                    resendCount = time[1];
                    bys1 = SockUtils.getCommand(selectDeviceCode, null, (byte) 0x82, currentTime_second, resendCount);
                    flag = UdpSocket.getInstance(context).sendYan(bys1);
                    if (flag) {
                        time = getTime(1000);
                        if (time == null) return;
                        currentTime_second = time[0];
                        resendCount = time[1];
                        handler.sendEmptyMessage(1111);
                        byte[] bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, (byte) 0x03, (byte) 0x0A, currentTime_second, resendCount);
                        String rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                        if (rcv_msg != null && rcv_msg.contains("020A50010000000101")) {
                            handler.sendEmptyMessage(CANCLE_SUCESS);
                            ContentValues values = new ContentValues();
                            values.put("pwd", pwd);
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else if (rcv_msg != null && rcv_msg.contains("020A50010000000100")) {
                            handler.sendEmptyMessage(LS_ERROR_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", "");
                            DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                        } else {
                            time = getTime(1000);
                            if (time == null) return;
                            currentTime_second = time[0];
                            resendCount = time[1];
                            bys = SockUtils.CancleAlarmOrLockOrUnlockCommand(selectDeviceCode, pwd, (byte) 0x03, (byte) 0x0A, currentTime_second, resendCount);
                            rcv_msg = UdpSocket.getInstance(context).sendMsg2(bys);
                            if (rcv_msg != null && rcv_msg.contains("020A50010000000101")) {
                                handler.sendEmptyMessage(CANCLE_SUCESS);
                                ContentValues values = new ContentValues();
                                values.put("pwd", pwd);
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            } else if (rcv_msg != null && rcv_msg.contains("020A50010000000100")) {
                                handler.sendEmptyMessage(LS_ERROR_MIMA);
                                ContentValues values = new ContentValues();
                                values.put("pwd", "");
                                DataSupport.updateAll(DeviceSet.class, values, "code=?", selectDeviceCode);
                            } else {
                                handler.sendEmptyMessage(CANCLE_FAIL);
                            }
                        }
                    } else { //离线
                        // Both 0x82 attempts failed.
                        handler.sendEmptyMessage(CANCLE_FAIL);
                    }
                }
            }
        }.start();
    }


    /**
     * Main-thread handler used by the status threads, cancleAlarm and getTime. 5555 and 6666 go on
     * to the authentication dialogs, 3333 and 8888 report network problems, 2222 and 4444 set the
     * lock button, and the result codes end in failed().
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOCK_SUCCESS:
                    failed("锁定密码成功");
                    break;
                case LOCK_FAIL:
                    failed("锁定密码失败");
                    break;
                case UNLOCK_SUCCESS:
                    failed("解锁密码成功");
                    break;
                case LS_ERROR_MIMA: //错误密码
                    failed("开箱密码错误,请重新输入");
                    break;
                case LOCK_ERROR_MIMA: //错误密码
                    failed("开箱密码错误,请重新输入");
                    break;
                case UNLOCK_ERROR_MIMA: //错误密码
                    failed("开箱密码错误,请重新输入");
                    break;

                //报警解除
                case CANCLE_SUCESS: //解除完毕
                    // Only a successful release resets the alarm button image here; after a
                    // failure it keeps its image.
                    failed("解除完毕");
                    iv_jcbj.setBackgroundResource(R.mipmap.icon_warming);
                    break;
                case CANCLE_FAIL: //解除失败
                    failed("解除失败");
                    break;
                case 1111:
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    break;
                // Marks the indicator offline in every case; the text switches to 网络异常 once
                // ErrCount reaches 3.
                case 3333:
                    Progress.dismiss();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    String err1;
                    if (ErrCount < 3) {
                        err1 = "保险箱离线,请触摸面板上的数字区域(大概需要10秒)";
                    } else {
                        err1 = "网络异常";
                    }
                    try {
                        errbuilder = new ErrorDialog.Builder(context);
                        errbuilder.setTitle(err1);
                        errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        errbuilder.create().show();
                    } catch (Exception e) {
                        Log.e("DETAIL", "924行内存溢出");
                    }
                    break;
                // Status is known and the box is reachable: the lock or unlock authentication
                // opens.
                case 5555:
                    Progress.dismiss();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    suoding();
                    break;

                // Status is known and the box is reachable: the alarm-release authentication
                // opens.
                case 6666: //解除报警
                    Progress.dismiss();
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_normal);
                    tv_wifi.setText("在线");
                    UnAlarm();
                    break;
                // Posted whenever an 0x82 exchange fails; only the indicator changes.
                case 7777:
                    iv_wifi.setBackgroundResource(R.mipmap.wifi_broken);
                    tv_wifi.setText("离线");
                    break;
                // Posted by getTime when no time pair could be read. It also clears isClick, so
                // the edit button works again after a failed changePwd check.
                case 8888: //获取时间失败
                    Progress.dismiss();
                    isClick = false;
                    failed("网络异常");
                    break;
                // Lock-button label from getStatus1: 2222 (unlocked) shows the lock action and
                // 4444 (locked) shows the unlock action.
                case 2222: //未锁定
                    iv_sdmm.setBackgroundResource(R.mipmap.icon_password);
                    tv_sdmm.setText("锁定密码");
                    break;
                case 4444: //已锁定
                    iv_sdmm.setBackgroundResource(R.mipmap.icon_unpassword);
                    tv_sdmm.setText("解锁密码");
                    break;
            }
        }
    };

    /**
     * Bind prompt after a QR scan. The scanned text is shown as the device number and an EditText
     * collects a name. The positive button, labelled 取消, only dismisses; the negative button,
     * labelled 确认, sends the bind request.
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
                String str = vetry.getText().toString().trim();
                // The scanned code and the chosen name are each AES-encrypted and URL-encoded.
                // BindServiceHttpGet shows the server's reply message, and the device list is not
                // reloaded afterwards.
                new BindServiceHttpGet().execute(HttpUri.Uri + "/device/bind_device.do?" + "deviceCode="
                        + URLEncoder.encode(EncryptionUtil.toAes(text))
                        + "&deviceName=" + URLEncoder.encode(EncryptionUtil.toAes(str)));
                dialog.dismiss();
            }
        });
        abuilder.create().show();
    }

    /**
     * Password prompt for temporary authorization. An empty entry is rejected locally; otherwise
     * VerifyPwdTask asks the server and, on success, opens TemporaryActivity with the returned
     * authorization.
     */
    private void showDialogs() {
        dialog = new CustomDialog4(context);
        final EditText message = (EditText) dialog.getMessage();
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String msg = message.getText().toString().trim();
                if (TextUtils.isEmpty(msg)) {
                    failed("密码长度不正确");
                } else {
                    new VerifyPwdTask().execute(HttpUri.Uri + "/accredit/verify_pwd_and_return_accredit.do?" +
                            "deviceCode=" + EncryptionUtil.toAes(selectDeviceCode) + "&userPass=" + EncryptionUtil.toAes(msg));
                }
            }
        });
        dialog.setOnNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 获取网络时间
     */
    private int[] getTime(int time) {
        // Fetches the server time pair used to build every UDP command. The GET carries the same
        // signed headers as the AsyncTasks and a 5000 ms read timeout. It returns {second, ms}, or
        // null after a non-200 status or an exception before the array is built, and in that case
        // posts 8888. It blocks, and it is called only from worker threads.
        int[] ids = null;
        try {
            URL url = new URL(HttpUri.Uri + "/device/getTime.do");
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();

            // Signature inputs: nonce and timestamp from NetWorkUtil and the stored usercode
            // (empty if missing), each AES-encrypted. The sign header is the lowercase MD5 of the
            // three encrypted values in a fixed nonce/timestamp/userCode query form with
            // HttpUri.SIGNMANTISSA appended. Every request in this class is signed this way.
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
            conn.setRequestProperty("nonce", nonce);
            conn.setRequestProperty("timestamp", timestamp);
            conn.setRequestProperty("userCode", userCode);
            conn.setRequestProperty("sign", sign);

            conn.setRequestMethod("GET");
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // The whole body is copied in 1024-byte chunks before parsing, so an incomplete
                // read surfaces as an exception caught below.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                is.close();
                // baos.toString decodes the bytes with the platform default charset.
                String result = baos.toString();
                int second = 0;
                int ms = 0;

                if (result != null) {
                    try {
                        JSONTokener jsonParser = new JSONTokener(result
                                .toString());
                        JSONObject js = (JSONObject) jsonParser.nextValue();
                        String code1 = js.getString("code");
                        // A code of "0" is treated as failure. Any other code means data[0] holds
                        // the encrypted second and ms fields, whose keys are found by their toAes2
                        // form and whose values are decrypted with deAes2.
                        if (!code1.equals("0")) {
                            JSONArray array = js.getJSONArray("data");
                            JSONObject object = array.getJSONObject(0);
                            second = Integer.parseInt(EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("second"))));
                            ms = Integer.parseInt(EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("ms"))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        baos.close();
                    }
                }
                // The array is built for every 200 response, even when the code was "0" or parsing
                // threw, so callers can get {0, 0} instead of null. Example: a 200 body of
                // {"code":"0"} yields {0, 0}, and the caller still sends its command with those
                // values.
                ids = new int[2];
                ids[0] = second;
                ids[1] = ms;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ids == null) {
            handler.sendEmptyMessage(8888);
        }
        return ids;
    }

    /**
     * Shows a progress-type SweetAlertDialog and starts a 16-second timeout that ends in
     * failed("操作超时") unless failed() or success() cancels it first.
     */
    private void progress(String title) {
        pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.setTitleText(title);
        pDialog.show();

        timer = new CountDownTimer(16000, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                i++;
                // The bar colour changes every six ticks. Ticks come every 800 ms over 16000 ms,
                // about 20 per run, so i/6 goes from 0 to 3 when i starts at 0. i is a field and
                // is not reset here, so a run cancelled early leaves i where it stopped; values of
                // i/6 above 6 leave the colour unchanged.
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

            @Override
            public void onFinish() {
                // On timeout i is set to -1, so the next run's first tick brings it back to 0.
                i = -1;
                failed("操作超时");
            }
        }.start();
    }

    /**
     * Tick counter for the progress colours; written only by progress's timer.
     */
    int i;

    /**
     * Turns the current progress dialog into a success dialog with a confirm button. pDialog is
     * used without a null check, so progress() must have run first.
     */
    void success(String success) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pDialog.setConfirmText("我知道了");
        pDialog.setTitleText(success);
        pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
    }

    /**
     * Common end of every operation: cancels the timeout, dismisses the progress dialog if there
     * is one, and shows str in a new ErrorDialog held in builder. Successes use it as well as
     * failures.
     */
    void failed(String str) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (pDialog != null) {
            pDialog.dismiss();
        }

        // An exception while building or showing the dialog is logged instead of being thrown back
        // to the caller.
        try {
            builder = new ErrorDialog.Builder(context);
            builder.setTitle(str);
            builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            Log.e("DETAIL", "内存泄漏");
        }
    }

    /*************************************** 网络接口 *********************************/
    private class GetDeviceListHttpGet extends AsyncTask<Object, Object, Object> {

        /**
         * GetDeviceListHttpGet fetches the user's devices with a signed GET on a background
         * thread. On the main thread it rebuilds list, saves unseen device codes as local
         * DeviceSet rows, sets up the circle menu and refreshes the header for the first device.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;

            // Headers are built as in getTime, with a fresh nonce and timestamp for each request.
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
            HttpGet httpRequest = new HttpGet(params[0].toString());
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);


            // Connection and socket timeouts are 8000 ms each. A non-200 status or an IOException
            // leaves result null, and only a ClientProtocolException is printed.
            HttpClient httpClient = new DefaultHttpClient();
            //设置超时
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
            try {
                // A null result shows 网络异常. A JSON error anywhere below is caught and only logged,
                // and any devices already added stay in list.
                if (result != null) {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    // list is cleared before the code is checked, so a failure reply also empties
                    // it and disables the action buttons.
                    list.clear();
                    String errorCode = js.getString("code");
                    if (!errorCode.equals("0")) {
                        JSONArray array = js.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Each key is found by encrypting the field name with toAes2, and each
                            // value is decrypted with deAes2. A missing key throws and ends the
                            // rest of the loop.
                            String deviceName = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceName")));
                            String status = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("status")));
                            String nickName = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("nickName")));
                            String electric = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("electric")));
                            String deviceCode = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceCode")));
                            String reportNum = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNum")));
                            String reportNumOfPromt = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNumOfPromt")));
                            String reportNumOfAlarm = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("reportNumOfAlarm")));
                            String work = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("work")));
                            // In the Device constructor call, reportNumOfPromt comes before
                            // reportNum.
                            Device device = new Device(deviceName, status, nickName, electric, deviceCode, reportNumOfPromt, reportNum, reportNumOfAlarm, work);
                            list.add(device); //添加到集合中
                            // 数据库
                            if (!TextUtils.isEmpty(deviceCode) && !hasDevice(deviceCode)) {
                                // A row with an empty password is saved for each new non-empty
                                // code, so hasPwd starts false and the first operation on that
                                // device asks for the password by dialog.
                                DeviceSet equipment = new DeviceSet(deviceCode, "");
                                equipment.save();
                            }
                        }

                        // The first device becomes the target; selectItem is not reset here.
                        if (list.size() > 0) {
                            selectDeviceCode = list.get(0).getDeviceCode();
                        } else {
                            selectDeviceCode = "";
                        }

                        // 添加圆环菜单、图片
                        mCircleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts, list);

                        // 设置圆环菜单的item点击响应事件（显示具体额哪个设备）
                        mCircleMenuLayout.setOnMenuItemClickListener(new CircleMenuLayout.OnMenuItemClickListener() {
                            // Maps the tapped menu position to a list index, then reloads that
                            // device's status. The mapping depends on the device count: with two
                            // devices, positions 0 and 5 give devices 0 and 1; with five,
                            // positions 0, 1, 2, 4 and 5 give devices 0 to 4. Other positions
                            // leave selectDeviceCode and the name unchanged, and the status
                            // request is still sent.
                            @Override
                            public void itemClick(View view, int pos) {
                                //图片显示
                                selectItem = pos;

                                if (list.size() == 1) {
                                    selectDeviceCode = list.get(0).getDeviceCode();
                                    tv_name.setText(list.get(0).getNickName());
                                } else if (list.size() == 2) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    }
                                } else if (list.size() == 3) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    }
                                } else if (list.size() == 4) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    }
                                } else if (list.size() == 5) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 4) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(4).getDeviceCode();
                                        tv_name.setText(list.get(4).getNickName());
                                    }
                                } else if (list.size() == 6) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 3) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    } else if (selectItem == 4) {
                                        selectDeviceCode = list.get(4).getDeviceCode();
                                        tv_name.setText(list.get(4).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(5).getDeviceCode();
                                        tv_name.setText(list.get(5).getNickName());
                                    }
                                }
                                // Refreshes work state and battery for the selected device, which
                                // may be unchanged.
                                new FindDeviceHttpGet().execute(HttpUri.Uri + "/device/findDevice.do?" + "deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(selectDeviceCode)));
                            }

                            // Same position-to-device mapping as itemClick, run when the menu
                            // reports a selected position instead of a tap.
                            @Override
                            public void itemSelectClick(int pos) {
                                selectItem = pos;
                                if (list.size() == 1) {
                                    selectDeviceCode = list.get(0).getDeviceCode();
                                    tv_name.setText(list.get(0).getNickName());
                                } else if (list.size() == 2) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    }
                                } else if (list.size() == 3) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    }
                                } else if (list.size() == 4) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    }
                                } else if (list.size() == 5) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 4) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(4).getDeviceCode();
                                        tv_name.setText(list.get(4).getNickName());
                                    }
                                } else if (list.size() == 6) {
                                    if (selectItem == 0) {
                                        selectDeviceCode = list.get(0).getDeviceCode();
                                        tv_name.setText(list.get(0).getNickName());
                                    } else if (selectItem == 1) {
                                        selectDeviceCode = list.get(1).getDeviceCode();
                                        tv_name.setText(list.get(1).getNickName());
                                    } else if (selectItem == 2) {
                                        selectDeviceCode = list.get(2).getDeviceCode();
                                        tv_name.setText(list.get(2).getNickName());
                                    } else if (selectItem == 3) {
                                        selectDeviceCode = list.get(3).getDeviceCode();
                                        tv_name.setText(list.get(3).getNickName());
                                    } else if (selectItem == 4) {
                                        selectDeviceCode = list.get(4).getDeviceCode();
                                        tv_name.setText(list.get(4).getNickName());
                                    } else if (selectItem == 5) {
                                        selectDeviceCode = list.get(5).getDeviceCode();
                                        tv_name.setText(list.get(5).getNickName());
                                    }
                                }
                                new FindDeviceHttpGet().execute(HttpUri.Uri + "/device/findDevice.do?" + "deviceCode=" + URLEncoder.encode(EncryptionUtil.toAes(selectDeviceCode)));
                            }

                            @Override
                            public void itemCenterClick(View view) {
                                Intent intent = new Intent();
                                intent.putExtra("type", "1");
                                intent.setClass(getApplicationContext(), CaptureActivity.class);
                                // The centre item starts the QR scanner with type "1"; its result
                                // returns under request code 100 and leads to showDialog.
                                startActivityForResult(intent, 100);
                            }
                        });

                        // Silent lock and online check for the first device once the list is
                        // ready.
                        if (list.size() > 0) {
                            getStatus1();
                        }

                        // 页面刷新
                        if (list.size() > 0) {
                            // The header shows the first device's nickname and battery. A work
                            // value of "0" shows the normal image with icon_warming on the alarm
                            // button; any other value shows the abnormal image with
                            // icon_unwarming.
                            Device selectedDevice = list.get(0);
                            tv_name.setText(selectedDevice.getNickName());
                            String electric = selectedDevice.getElectric();
                            setElectric(electric);
                            String work = selectedDevice.getWork();
                            if ("0".equals(work)) {
                                iv_status.setBackgroundResource(R.mipmap.safebox_state_normal);
                                tv_status.setText("正常");
                                iv_jcbj.setBackgroundResource(R.mipmap.icon_warming);
                            } else {
                                iv_status.setBackgroundResource(R.mipmap.safebox_state_unusual);
                                tv_status.setText("异常");
                                iv_jcbj.setBackgroundResource(R.mipmap.icon_unwarming);
                            }
                        }
                    } else {
                        // Server code "0": its msg is shown through failed().
                        failed(js.getString("msg"));
                    }
                } else {
                    failed("网络异常");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the bind request built in showDialog and shows the server's msg whatever the code. A
     * null result or a parse error shows nothing.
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
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
            HttpGet httpRequest = new HttpGet(params[0].toString());
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);


            HttpClient httpClient = new DefaultHttpClient();
            //设置超时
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
            if (result != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    String errorCode = js.getString("code");
                    if (!errorCode.equals("0")) {
                        failed(js.getString("msg"));
                    } else {
                        failed(js.getString("msg"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the battery level string to an image and a percentage. Example: "7" gives dl_2 and 10%,
     * and "2" gives dl_7 and 20%. Unknown values leave both views unchanged. A null value throws
     * NullPointerException from the string switch, which the callers' try blocks catch.
     */
    private void setElectric(String electric) {
        switch (electric) {
            case "1":
                iv_dl.setBackgroundResource(R.mipmap.dl_1);
                tv_dl.setText("0%");
                break;
            case "2":
                iv_dl.setBackgroundResource(R.mipmap.dl_7);
                tv_dl.setText("20%");
                break;
            case "3":
                iv_dl.setBackgroundResource(R.mipmap.dl_3);
                tv_dl.setText("40%");
                break;
            case "4":
                iv_dl.setBackgroundResource(R.mipmap.dl_4);
                tv_dl.setText("60%");
                break;
            case "5":
                iv_dl.setBackgroundResource(R.mipmap.dl_5);
                tv_dl.setText("80%");
                break;
            case "6":
                iv_dl.setBackgroundResource(R.mipmap.dl_6);
                tv_dl.setText("100%");
                break;
            case "7":
                iv_dl.setBackgroundResource(R.mipmap.dl_2);
                tv_dl.setText("10%");
                break;
        }
    }


    /**
     * Refreshes the work state and battery of the selected device; the polling timer and the
     * circle menu callbacks start it. If data holds several entries, the last one decides what is
     * shown. A code of "0" shows msg through failed(), and a null result is ignored.
     */
    private class FindDeviceHttpGet extends AsyncTask<Object, Object, Object> {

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
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
            HttpGet httpRequest = new HttpGet(params[0].toString());
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);


            HttpClient httpClient = new DefaultHttpClient();
            //设置超时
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
            if (result != null) {
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    String errorCode = js.getString("code");
                    if (!errorCode.equals("0")) {
                        JSONArray array = js.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String deviceName = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceName")));
                            String status = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("status")));
                            String work = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("work")));
                            String electric = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("electric")));
                            String deviceCode = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("deviceCode")));

                            Log.e("work", work);
                            // 页面刷新
                            if ("0".equals(work)) {
                                // Same work-state display as the header refresh in
                                // GetDeviceListHttpGet.
                                iv_status.setBackgroundResource(R.mipmap.safebox_state_normal);
                                tv_status.setText("正常");
                                iv_jcbj.setBackgroundResource(R.mipmap.icon_warming);
                            } else {
                                iv_status.setBackgroundResource(R.mipmap.safebox_state_unusual);
                                tv_status.setText("异常");
                                iv_jcbj.setBackgroundResource(R.mipmap.icon_unwarming);
                            }
                            setElectric(electric);
                        }
                    } else {
                        failed(js.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks a temporary-authorization password with the server. On a code other than "0" it opens
     * TemporaryActivity with startingTime, validTime and accreditPwd from data[0], plus the
     * selected device code.
     */
    class VerifyPwdTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            String result = null;

            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String userCode = SharedPreferencesUtils.getString(context, "usercode", "");
            if (userCode == null) {
                userCode = "";
            }
            userCode = EncryptionUtil.toAes(userCode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + userCode + HttpUri.SIGNMANTISSA).toLowerCase();
            HttpGet httpRequest = new HttpGet(params[0].toString());
            httpRequest.addHeader("nonce", nonce);
            httpRequest.addHeader("timestamp", timestamp);
            httpRequest.addHeader("userCode", userCode);
            httpRequest.addHeader("sign", sign);


            HttpClient httpClient = new DefaultHttpClient();
            //设置超时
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
            // A null result is ignored silently, and the superclass call is made only for a
            // non-null result.
            if (result != null) {
                super.onPostExecute(result);
                try {
                    JSONTokener jsonParser = new JSONTokener(result.toString());
                    JSONObject js = (JSONObject) jsonParser.nextValue();
                    String errorCode = js.getString("code");
                    // Only data[0] is read; a missing or empty data array throws and is logged,
                    // and nothing opens.
                    if (!errorCode.equals("0")) {
                        JSONArray array = js.getJSONArray("data");
                        JSONObject object = array.getJSONObject(0);
                        String startingTime = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("startingTime")));
                        String validTime = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("validTime")));
                        String accreditPwd = EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("accreditPwd")));

                        Intent intent = new Intent(context, TemporaryActivity.class);
                        intent.putExtra("startingTime", startingTime);
                        intent.putExtra("validTime", validTime);
                        intent.putExtra("accreditPwd", accreditPwd);
                        intent.putExtra("deviceCode", selectDeviceCode);
                        startActivity(intent);
                    } else {
                        failed(js.getString("msg"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
