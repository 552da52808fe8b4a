/*
 * Changes a device's password from a form with the old and new password. A click on confirm checks
 * that both fields are non-empty, opens a progress dialog backed by a 17.6 s countdown and starts
 * a worker thread. The worker fetches the server time over HTTP before every command, sends a
 * handshake command over UDP and then the change-password command, retrying each once. On a
 * matching reply it stores the new password in the local DeviceSet rows. Results reach the UI
 * through the handler, which closes the progress dialog and shows an ErrorDialog; the success
 * dialog closes the activity when acknowledged.
 */
package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.comix.safebox.R;
import com.selrorel.qixin.keyboard.ABEditText;
import com.selrorel.qixin.model.DeviceSet;
import com.selrorel.qixin.netUtils.SockUtils;
import com.selrorel.qixin.netUtils.UdpSocket;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.ErrorDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.litepal.crud.DataSupport;

/**
 * 修改设备密码
 */
public class ModifyPwdActivity extends Activity implements View.OnClickListener {
    private ImageView iv_back;
    private ABEditText old_pwd;
    private ABEditText new_pwd;
    private Button modify_ok;
    /**
     * Device code from the "DEVICEID" intent extra, used in every command and as the code matched
     * in the database update.
     */
    private String deviceId;
    /**
     * The activity itself, used for UdpSocket, preferences and dialogs from inner classes and the
     * worker thread.
     */
    private ModifyPwdActivity context;
    private CountDownTimer timer;
    private ErrorDialog.Builder errbuilder;
    private static final int SUCCESS_MIMA = 16;
    private static final int ERROR_MIMA = 17;

    /**
     * This handler is created as a field on the UI thread, so the dialog code runs there even
     * though the worker thread posts the messages. Codes 16, 17 and 1111 mean success, failure and
     * handshake timeout; any other code is ignored, and so is every code once the activity is
     * finishing, as its window is gone.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case SUCCESS_MIMA:
                    failed1("修改成功");
                    break;
                case ERROR_MIMA:
                    failed1("修改失败");
                    break;
                case 1111:
                    failed1("操作超时");
                    break;

            }

        }
    };
    /**
     * Progress dialog shown during a change. It is null when none is open, because failed1 and
     * onDestroy dismiss it and then clear the field.
     */
    private SweetAlertDialog pDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_modifypwd);
        AppManager.getAppManager().addActivity(this);
        context = this;
        deviceId = getIntent().getStringExtra("DEVICEID");
        initView();
        init();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        old_pwd = (ABEditText) findViewById(R.id.old_pwd);
        new_pwd = (ABEditText) findViewById(R.id.new_pwd);
        modify_ok = (Button) findViewById(R.id.modify_ok);
    }

    private void init() {
        iv_back.setOnClickListener(this);
        modify_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.modify_ok:
                // Both inputs are trimmed, so a field with only spaces counts as empty and shows a
                // dialog without sending anything.
                String old = old_pwd.getText().toString().trim();
                String password = new_pwd.getText().toString().trim();
                if (TextUtils.isEmpty(old)) {
                    failed1("原密码错误");
                } else {
                    if (TextUtils.isEmpty(password)) {
                        failed1("新密码不能为空");
                    } else {
                        // The countdown starts before the worker thread, so a worker that never
                        // posts a result still ends in the timeout dialog.
                        progress();
                        ChangePWD(old, password);
                    }
                }

                break;

        }

    }

    /**
     * Worker flow: if the handshake succeeds, up to two change attempts follow, and a reply
     * without the marker after both attempts posts ERROR_MIMA. If the handshake fails, it is sent
     * once more and the same two attempts follow; if that second handshake also fails, 1111 is
     * posted. Each send is preceded by a fresh getTime, and a null time ends the thread, since
     * getTime has already posted the failure.
     */
    public void ChangePWD(final String old, final String password) {
        new Thread() {
            public void run() {
                super.run();
                int[] time = getTime(1000);
                if (time == null) return;
                // time[0] and time[1] are the server second and millisecond values that getTime
                // returned, placed into the command.
                byte[] bys = SockUtils.getCommand(deviceId, null, (byte) 0x82, time[0], time[1]);
                boolean flag = UdpSocket.getInstance(context).sendYan(bys);
                if (flag) {
                    time = getTime(1000);
                    if (time == null) return;
                    byte[] command = SockUtils.getChangePWDCommand(deviceId, old, password, (byte) 0x05, time[0], time[1]);
                    String RCV_MSG = UdpSocket.getInstance(context).sendMsg3(command);
                    // Success means the reply is non-null and contains this fixed marker string. A
                    // null reply, or one without the marker, falls through to the retry.
                    if (RCV_MSG != null && RCV_MSG.contains("020550010000000101")) {
                        // The success message is queued for the UI thread before the database
                        // update, which runs on this thread and sets pwd on every DeviceSet row
                        // whose code equals deviceId.
                        handler.sendEmptyMessage(SUCCESS_MIMA);
                        ContentValues values = new ContentValues();
                        values.put("pwd", password);
                        //更新数据库的密码
                        DataSupport.updateAll(DeviceSet.class, values, "code = ?", deviceId);

                    } else {
                        time = getTime(1000);
                        if (time == null) return;
                       byte[] command1 = SockUtils.getChangePWDCommand(deviceId, old, password, (byte) 0x05, time[0], time[1]);
                        String RCV_MSG1 = UdpSocket.getInstance(context).sendMsg3(command1);
                        if (RCV_MSG1 != null && RCV_MSG1.contains("020550010000000101")) {
                            handler.sendEmptyMessage(SUCCESS_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", password);
                            //更新数据库的密码
                            DataSupport.updateAll(DeviceSet.class, values, "code = ?", deviceId);

                        } else {
                            handler.sendEmptyMessage(ERROR_MIMA);
                        }

                    }
                } else {
                    time = getTime(1000);
                    if (time == null) return;
                    bys = SockUtils.getCommand(deviceId, null, (byte) 0x82, time[0], time[1]);
                    boolean flag2 = UdpSocket.getInstance(context).sendYan(bys);
                    if (flag2) {
                        time = getTime(1000);
                        if (time == null) return;
                        byte[] command = SockUtils.getChangePWDCommand(deviceId, old, password, (byte) 0x05, time[0], time[1]);
                        String RCV_MSG = UdpSocket.getInstance(context).sendMsg3(command);
                        if (RCV_MSG != null && RCV_MSG.contains("020550010000000101")) {
                            handler.sendEmptyMessage(SUCCESS_MIMA);
                            ContentValues values = new ContentValues();
                            values.put("pwd", password);
                            //更新数据库的密码
                            DataSupport.updateAll(DeviceSet.class, values, "code = ?", deviceId);

                        } else {
                            time = getTime(1000);
                            if (time == null) return;
                            byte[] command1 = SockUtils.getChangePWDCommand(deviceId, old, password, (byte) 0x05, time[0], time[1]);
                            String RCV_MSG1 = UdpSocket.getInstance(context).sendMsg3(command1);
                            if (RCV_MSG1 != null && RCV_MSG1.contains("020550010000000101")) {
                                handler.sendEmptyMessage(SUCCESS_MIMA);
                                ContentValues values = new ContentValues();
                                values.put("pwd", password);
                                //更新数据库的密码
                                DataSupport.updateAll(DeviceSet.class, values, "code = ?", deviceId);

                            } else {
                                handler.sendEmptyMessage(ERROR_MIMA);
                            }

                        }
                    } else {
                        // Both handshakes failed, so no change command was ever sent and the
                        // handler shows the timeout text.
                        handler.sendEmptyMessage(1111);
                    }
                }
            }
        }.start();
    }

    private void progress() {
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE).setTitleText("修改中");
        pDialog.show();
        // The countdown lasts 17600 ms and ticks every 800 ms, about 22 ticks. i/6 picks the bar
        // color: ticks 1 to 5 give case 0, ticks 6 to 11 give case 1, and so on. When the
        // countdown runs out, onFinish shows 网络超时 (network timeout). A worker result and this
        // timeout each call failed1, and whichever comes second opens a further dialog.
        timer = new CountDownTimer(17600, 800) {

            @Override
            public void onTick(long millisUntilFinished) {
                i++;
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
                // i is reset to -1 at the end of a countdown, so a following progress starts its
                // color cycle near zero again.
                i = -1;
                failed1("网络超时");
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from building a dialog on an activity that is being
        // destroyed. The handler's isFinishing check covers only worker messages.
        super.onDestroy();
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog.cancel();
            pDialog = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Tick counter for the progress bar colors, shared across progress() calls because it is a
     * field.
     */
    int i = 0;

    /**
     * Turns the open progress dialog into an error dialog in place with the given title, after
     * stopping the countdown.
     */
    void failed(String str) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pDialog != null) {
            pDialog.setTitleText(str);
            pDialog.setConfirmText("OK");
            pDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
        }
    }

    /**
     * Turns the open progress dialog into a success dialog in place, whose confirm button finishes
     * the activity.
     */
    void success() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pDialog != null) {
            pDialog.setConfirmText("OK");
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    context.finish();
                }
            });
            pDialog.setTitleText("修改成功");
            pDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
        }
    }

    /**
     * Fetches the server time as {second, ms}. The request carries AES-encoded nonce, timestamp
     * and user code headers. The sign header is the lower-case MD5 of those three values joined in
     * query form, followed by HttpUri.SIGNMANTISSA. A non-200 status, an exception or a reply that
     * cannot be read returns null, after posting the failure (修改失败) to the handler.
     */
    private int[] getTime(int time){
        try {
            URL url = new URL(HttpUri.Uri + "/device/getTime.do");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce());
            String timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
            String usercode = SharedPreferencesUtils.getString(context, "usercode", "");
            // A null stored user code is sent as an encrypted empty string instead.
            if (usercode == null) {
                usercode = "";
            }
            usercode = EncryptionUtil.toAes(usercode);
            String sign = new Md5().getMD5ofStr("nonce=" + nonce + "&timestamp=" + timestamp + "&userCode=" + usercode + HttpUri.SIGNMANTISSA).toLowerCase();
            conn.setRequestProperty("nonce", nonce);
            conn.setRequestProperty("timestamp", timestamp);
            conn.setRequestProperty("userCode", usercode);
            conn.setRequestProperty("sign", sign);
            conn.setRequestMethod("GET");
            // A read that takes longer than 5 s throws and reaches the outer catch, which posts
            // the failure and returns null.
            conn.setReadTimeout(5000);
            int code = conn.getResponseCode();
            InputStream is = null;
            if (code == 200) {
                is = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // The whole body is collected first, because read returns -1 only at the end of
                // the stream.
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                is.close();
                String result = baos.toString();
                int second = 0;
                int ms = 0;
                if (result != null) {
                    try {
                        JSONObject js = (JSONObject) new JSONTokener(result.toString()).nextValue();
                        // The data array is read only when code is not "0". If code is "0" the
                        // method still returns {0, 0}; if parsing throws, it fails as below.
                        if (!js.getString("code").equals("0")) {
                            JSONArray array = js.getJSONArray("data");
                            JSONObject object = array.getJSONObject(0);
                            // The field names are looked up under their toAes2 form and the values
                            // decoded with deAes2. A value that is not an integer throws
                            // NumberFormatException, which the catch below turns into null.
                            second = Integer.parseInt(EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("second"))));
                            ms = Integer.parseInt(EncryptionUtil.deAes2(object.getString(EncryptionUtil.toAes2("ms"))));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(ERROR_MIMA);
                        return null;
                    } finally {
                        // baos is closed on every outcome of the parse, including the early
                        // return.
                        baos.close();
                    }
                }
                return new int[]{second, ms};
            } else {
                handler.sendEmptyMessage(ERROR_MIMA);
                return null;
            }
        }   catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(ERROR_MIMA);
            return null;
        }
    }




    /**
     * Stops the countdown, closes any progress dialog and shows an ErrorDialog titled err with a
     * 我知道了 button. Only the exact text 修改成功 finishes the activity on dismissal, so the success
     * case is recognised by string equality with the text the handler passes in.
     */
    private void failed1(final String err) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog.cancel();
            pDialog = null;
        }
        errbuilder = new ErrorDialog.Builder(context);
        errbuilder.setTitle(err);
        errbuilder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // If the handler's success text changes, this string must change with it, or a
                // successful change would leave the screen open.
                if ("修改成功".equals(err)) {
                    context.finish();
                }
            }
        });
        errbuilder.create().show();
    }




}
