/*
 * Lets the user open a device over TCP. Tapping the open button with a non-empty code shows a
 * timed progress dialog and starts a background thread that connects to HOST:PORT. A second thread
 * waits one second and sends a timestamped sync command built by SockUtils. Meanwhile the
 * connection thread reads replies as an upper-case hex string and, on the expected answer, sends
 * the entered code through SockUtils.lock. The reply patterns end the read and report the outcome
 * on the UI thread through failed(). If no outcome arrives in eight seconds, the timer reports a
 * timeout and closes the socket.
 */
package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.comix.safebox.R;
import com.selrorel.qixin.netUtils.SockUtils;
import com.selrorel.qixin.utils.AppManager;
import com.selrorel.qixin.view.ErrorDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class OpenActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this activity in onCreate and cleared in onDestroy; progress() and failed() build
     * their dialogs from it.
     */
    public static Context context;
    Button bt_open;
    ErrorDialog.Builder errbuilder;
    EditText et_code;
    /**
     * The safebox.host system property overrides the address; without it the default is used.
     */
    private final static String HOST = System.getProperty("safebox.host", "10.10.100.254");
    private final static int PORT = 8899;
    /**
     * Written by the connection thread but closed from the UI thread by the timer or onDestroy, so
     * it may still be null when closed.
     */
    Socket socket;
    private CountDownTimer timer;
    private static final String TAG = "OpenActivity";
    /**
     * Tick counter for the progress bar colour; it is only reset, to -1, when the timer finishes.
     */
    int i;
    /**
     * second and ms are filled by getTime() and read right after by the command builders on either
     * background thread.
     */
    private int second;
    private int ms;
    private SweetAlertDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open);

        AppManager.getAppManager().addActivity(this);
        context = this;
        initView();
        init();

    }

    private void initView() {
        et_code = (EditText) findViewById(R.id.et_code);
        bt_open = (Button) findViewById(R.id.bt_open);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void init() {

        bt_open.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bt_open:
                String code = et_code.getText().toString().trim();
                // Blank or whitespace-only input never opens a connection and only shows the
                // prompt dialog.
                if (!TextUtils.isEmpty(code)) {
                    // The dialog and its timeout timer start before the connection thread, so a
                    // device that never answers still ends in the timeout message.
                    progress("开箱中");
                    open();
                } else {
                    failed("请输入密码");
                }

                break;
        }
    }


    private void open() {


        //socket to  connect to device

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until connected; a connect failure goes to the catch below and leaves
                    // the reporting to the timer.
                    socket = new Socket(HOST, PORT);//to connect the device
                    final InputStream is = socket.getInputStream();// get the input stream
                    final OutputStream os = socket.getOutputStream();// get the out put stream
                    // Sending runs on its own thread so this thread is already blocked on read
                    // when the sync command goes out a second later.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // send the sync command first, the device answers before the password is sent

                            SystemClock.sleep(1000);
                            getTime();

                            // Sync command with opcode 0x82 and a fresh timestamp; a write failure
                            // is only logged, so the timer reports a timeout.
                            byte[] bys = SockUtils.getCommand2("555555555555555555555555", null, (byte) 0x82, second, ms);
                            try {
                                os.write(bys);
                                os.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    int len = 0;
                    byte[] buffr = new byte[1024];
                    StringBuilder stringBuilder = new StringBuilder();
                    // read returns -1 only when the device closes the stream; closing the socket
                    // from another thread makes it throw instead.
                    while ((len = is.read(buffr)) != -1) {//get the data
                        for (int j = 0; j < len; j++) {

                            // Each byte is masked to 0-255 and padded to two hex digits, so byte
                            // 0x0A becomes "0A" and replies can be matched as text.
                            String str = Integer.toHexString(buffr[j] & 0xFF).toUpperCase();
                            if (str.length() == 1) {
                                str = "0" + str;
                            }
                            stringBuilder.append(str);
                        }

                        // The builder keeps growing across reads until a match clears it, so a
                        // pattern split over two reads still matches.
                        Log.i(TAG, "GET " + stringBuilder);
                        if (stringBuilder.toString().contains("028250010000000101D503")) {

                            // Clearing stops the same answer from triggering the password send
                            // again on the next read.
                            stringBuilder.setLength(0);
                            // The code is read again here, so it is the field's value when the
                            // device answers, not when the button was clicked.
                            String pwd = et_code.getText().toString().trim();
                            getTime();
                            // Password command with opcode 0x14, an empty first argument and a new
                            // timestamp.
                            byte[] bys = SockUtils.lock("", pwd, (byte) 0x14, second, ms);
                            try {
                                os.write(bys);
                                os.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else if (stringBuilder.toString().contains("021450010000000101")) {

                            // Dialogs must be shown on the UI thread; break ends the read loop so
                            // the streams are closed below.
                            runOnUiThread(new Runnable() { public void run() { failed("开箱成功"); } });
                            break;
                        } else if (stringBuilder.toString().contains("021450010000000100")) {

                            runOnUiThread(new Runnable() { public void run() { failed("开箱密码错误"); } });
                            break;
                        }


                    }
                    // Closing a socket's stream also closes the socket itself.
                    is.close();
                    os.close();

                } catch (Exception e) {
                    // Any error ends here, including the one raised when closeSocket() ends a
                    // blocked read; no dialog is shown from this path.
                    e.printStackTrace();
                    closeSocket();
                }
            }
        }).start();


    }


    /**
     * Shows a spinner titled with text and starts an 8000 ms CountDownTimer ticking every 800 ms;
     * failed() cancels it, so onFinish runs only when no outcome came in time.
     */
    private void progress(String text) {

        pDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE)
                .setTitleText(text);

        pDialog.show();
        timer = new CountDownTimer(8000, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
                i++;

                // i grows by one per tick, so i / 6 moves to the next colour every six ticks, for
                // example i = 7 picks case 1.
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
                // failed() then cancels the finished timer and dismisses the spinner before the
                // socket is closed, which ends the reader thread.
                i = -1;
                failed("连接超时");
                closeSocket();
            }
        }.start();


    }

    /**
     * Splits currentTimeMillis into whole seconds and the millisecond remainder through its
     * decimal string: 1234567890123 gives second 1234567890 and ms 123.
     */
    private void getTime() {
        second = 0;
        ms = 0;
        String str = System.currentTimeMillis() + "";
        String sec = str.substring(0, str.length() - 3);
        String milsec = str.substring(str.length() - 3, str.length());

        second = Integer.parseInt(sec);
        ms = Integer.parseInt(milsec);

    }

    /**
     * Stops the timer, dismisses the spinner and shows msg in an ErrorDialog; it serves success
     * and error messages alike and must run on the UI thread.
     */
    void failed(String msg) {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (pDialog != null) {
            pDialog.dismiss();
        }

        // Any exception while building or showing the dialog is only logged.
        try {
            errbuilder = new ErrorDialog.Builder(context);
            errbuilder.setTitle(msg);

            errbuilder.setPositiveButton("我知道了",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            dialog.dismiss();
                        }
                    });
            errbuilder.create().show();
        } catch (Exception e) {
            Log.e(TAG, "内存泄漏");
        }
    }


    // 关闭连接,阻塞在读取上的线程随之结束
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from showing a dialog for this destroyed activity,
        // closing the socket ends the reader thread, and clearing the static context drops the
        // reference to this activity.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        closeSocket();
        context = null;
    }
}
