/*
 * Drives the login, registration and password-change screens under Robolectric against the API
 * server that HttpUri.Uri points to, using helpers inherited from AppTest such as call, type,
 * click, waitFor and waitForDialog. register() creates an account through direct API calls, and
 * login() opens a LoginActivity with both fields typed. recordQueries() places a recording proxy
 * in front of the server. Each test checks the outcome through dialog titles, the next started
 * activity and stored preferences.
 */
package com.selrorel.qixin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.comix.safebox.R;
import com.igexin.sdk.PushManager;
import com.selrorel.qixin.activity.ChangePwdActivity;
import com.selrorel.qixin.activity.LoginActivity;
import com.selrorel.qixin.activity.MainActivity;
import com.selrorel.qixin.activity.RegisterActivity;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    /**
     * Requests a code first and then registers with the code read back through server.smsCode, so
     * the account exists before any screen opens.
     */
    static void register(String phone, String pwd) throws Exception {
        call("/user/vcode.do", null, "userPhone", phone);
        call("/user/regist.do", null, "userPhone", phone, "userPass", pwd, "code", server.smsCode(phone));
    }

    static void assertOpensMain(Activity a) {
        // A one-element array lets the lambda store the intent it finds; waitFor polls until an
        // activity start has been recorded.
        Intent[] i = {null};
        waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), i[0].getComponent().getClassName());
    }

    static LoginActivity login(String phone, String pwd) {
        // Only types the credentials; each test decides when to click the login button.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.et_phone, phone);
        type(a, R.id.et_pwd, pwd);
        return a;
    }

    /** Passes the app's API calls on to the server and keeps their queries. */
    static HttpServer recordQueries(List<String> seen) throws Exception {
        // Captured before HttpUri.Uri is repointed, so the proxy forwards to the earlier server
        // and not to itself.
        String target = HttpUri.Uri;
        // Port 0 takes any free port, which is read back below to build the new base address.
        HttpServer p = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        p.createContext("/", ex -> {
            // Keeps the raw, still URL-encoded query, so assertions must compare against encoded
            // text.
            seen.add(ex.getRequestURI().getRawQuery());
            // The upstream request repeats the path and query and the first value of each header,
            // using HttpURLConnection's default GET with no body. The reply goes back with status
            // 200, the upstream content type and the exact byte count.
            HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
            ex.getRequestHeaders().forEach((k, v) -> c.setRequestProperty(k, v.get(0)));
            byte[] b = c.getInputStream().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        p.start();
        // From here on, the app's requests go through the proxy until HttpUri.Uri changes again;
        // callers stop the proxy with stop(0).
        HttpUri.Uri = "http://127.0.0.1:" + p.getAddress().getPort();
        return p;
    }

    @Test
    public void launcherOpensLoginScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the launcher entry from the manifest, so the assertion follows whichever
        // activity the launcher intent filter names.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);
        // Launches the resolved class with the same MAIN intent a launcher would send.
        Activity a = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        assertTrue(a.findViewById(R.id.bt_login).isShown());
    }

    @Test
    public void registerWithSmsCode() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(a, R.id.et_phone, "13800080001");
        // The code request must succeed before the code can be read from the server.
        click(a, R.id.bt_verificationcode);
        waitForDialog("短信发送成功");
        // The code is read from the server, so it exists only if the request above reached it.
        String code = server.smsCode("13800080001");
        assertNotNull(code);
        type(a, R.id.et_verificationcode, code);
        type(a, R.id.et_pwd, "pw0801");
        type(a, R.id.et_repwd, "pw0801");
        click(a, R.id.bt_register);
        // Confirming the success dialog is expected to close the register screen.
        waitForDialog("注册成功").findViewById(R.id.dialog_positive).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void registerScreenLeftBeforeCodeArrives() {
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(c.get(), R.id.et_phone, "13800080007");
        click(c.get(), R.id.bt_verificationcode);
        c.get().onBackPressed(); // left while the code request is pending: nothing may show on the closed screen
        // The first screen is destroyed while its code request may still be pending.
        c.pause().stop().destroy();
        RegisterActivity b = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(b, R.id.et_phone, "13800080008");
        click(b, R.id.bt_verificationcode);
        waitFor(() -> !b.findViewById(R.id.bt_verificationcode).isClickable()); // the requests run one after the other
        assertEquals("短信发送成功", dialogTitle());
        // Dialog wraps its context, so the base context is compared to show that no shown dialog
        // belongs to the destroyed screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNotSame(c.get(), ((ContextWrapper) d.getContext()).getBaseContext());
    }

    @Test
    public void registerRefusesBadPhoneAndUnequalPasswords() {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // A phone number the screen must reject before any code is sent.
        type(a, R.id.et_phone, "2380008000");
        click(a, R.id.bt_verificationcode);
        waitForDialog("请输入正确的手机号码");
        type(a, R.id.et_phone, "13800080002");
        // A code is typed only so that the password comparison is reached; unequal passwords must
        // then be refused.
        type(a, R.id.et_verificationcode, "123456");
        type(a, R.id.et_pwd, "pw1");
        type(a, R.id.et_repwd, "pw2");
        click(a, R.id.bt_register);
        waitForDialog("两次密码不一致");
    }

    @Test
    public void loginRefusesEmptyPhoneAndWrongPassword() throws Exception {
        register("13800080003", "pw0803");
        // The empty phone must be refused first; the wrong password is then tried on the same
        // screen.
        LoginActivity a = login("", "pw0803");
        click(a, R.id.bt_login);
        waitForDialog("手机号不能为空");
        type(a, R.id.et_phone, "13800080003");
        type(a, R.id.et_pwd, "wrong");
        click(a, R.id.bt_login);
        waitForDialog("密码错误");
    }

    @Test
    public void loginOpensMainAndRemembersLogin() throws Exception {
        register("13800080004", "pw0804");
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer p = recordQueries(queries);
        LoginActivity a = login("13800080004", "pw0804");
        // Ticks remember, so that a later screen can log in by itself.
        click(a, R.id.ll_remember);
        click(a, R.id.bt_login);
        assertOpensMain(a);
        assertTrue(a.isFinishing());
        // usercode is expected as U followed by nine digits.
        assertTrue(SharedPreferencesUtils.getString(a, "usercode", "").matches("U\\d{9}"));
        String cid = PushManager.getInstance().getClientid(a);
        assertNotNull(cid);
        // The push client ID must appear AES-encrypted and URL-encoded with & on both sides, so in
        // the login query it cannot be the last parameter.
        String sent = "&CID=" + URLEncoder.encode(EncryptionUtil.toAes(cid), "UTF-8") + "&";
        assertTrue(queries.stream().anyMatch(q -> q != null && q.contains(sent)));
        // After usercode is cleared, only what remember stored is left. The new LoginActivity must
        // still open MainActivity without any typing and store usercode again.
        SharedPreferencesUtils.saveString(a, "usercode", "");
        LoginActivity b = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertOpensMain(b);
        assertTrue(SharedPreferencesUtils.getString(b, "usercode", "").matches("U\\d{9}"));
        p.stop(0);
    }

    @Test
    public void loginFromAnotherPhoneAsksForSmsCode() throws Exception {
        register("13800080005", "pw0805");
        // A direct login under another MOBILE_UUID makes the account known from a different phone
        // first.
        call("/user/login.do", null, "userPhone", "13800080005", "userPass", "pw0805", "MOBILE_UUID", "AA:BB:CC:DD:EE:FF");
        // Granting phone state and setting a device ID gives the app its own device identifier for
        // this login.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("860000000000005");
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer p = recordQueries(queries);
        LoginActivity a = login("13800080005", "pw0805");
        click(a, R.id.bt_login);
        Dialog d = waitForDialog("请输入13800080005手机上收到的短信验证码");
        ((TextView) d.findViewById(R.id.input)).setText(server.smsCode("13800080005"));
        // Clicking dialog_negative with the code typed must lead on to MainActivity.
        d.findViewById(R.id.dialog_negative).performClick();
        assertOpensMain(a);
        // Stopping the proxy first keeps the recorded list fixed while it is checked.
        p.stop(0);
        // the verify names the phone as the login did, and the password is not kept unless remembered
        assertEquals(1, queries.stream().filter(q -> q != null && q.contains("MOBILE_UUID="))
                .map(q -> q.replaceAll(".*MOBILE_UUID=([^&]*).*", "$1")).distinct().count());
        assertEquals("", SharedPreferencesUtils.getString(a, "userpwd", ""));
    }

    @Test
    public void changePasswordThenOnlyNewOneLogsIn() throws Exception {
        register("13800080006", "old0806");
        ChangePwdActivity a = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
        type(a, R.id.et_phone, "13800080006");
        click(a, R.id.bt_verificationcode);
        waitForDialog("短信发送成功");
        type(a, R.id.et_verificationcode, server.smsCode("13800080006"));
        type(a, R.id.et_pwd, "new0806");
        type(a, R.id.et_repwd, "new0806");
        click(a, R.id.bt_change);
        waitForDialog("修改成功").findViewById(R.id.dialog_positive).performClick();
        assertTrue(a.isFinishing());
        // The old password is tried through the API with an empty MOBILE_UUID and must get the
        // 密码错误 message.
        assertEquals("密码错误", call("/user/login.do", null, "userPhone", "13800080006", "userPass", "old0806", "MOBILE_UUID", "").getString("msg"));
        LoginActivity b = login("13800080006", "new0806");
        click(b, R.id.bt_login);
        assertOpensMain(b);
        // Without remember ticked, the new password must not be stored.
        assertEquals("", SharedPreferencesUtils.getString(b, "userpwd", ""));
    }
}
