/*
 * Base class for Robolectric tests that drive the app against a local SafeboxServer. Before each
 * test it starts the server once per JVM and points the app's static HTTP and UDP endpoints at it.
 * Subclasses open screens, then use waitFor and waitForDialog to pump the main looper until
 * background replies arrive. They use account and call to set up server state through the same
 * encrypted, signed API the app uses. Detail screens opened through openDetail are paused after
 * each test.
 */
package com.selrorel.qixin;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.netUtils.UdpSocket;
import safebox.SafeboxServer;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.Md5;
import com.selrorel.qixin.utils.NetWorkUtil;
import com.selrorel.qixin.utils.SharedPreferencesUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app against the stand-in server (stubs/server), started once on free ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** Safes SB0001..SB0009, all with this password; each test class takes its own. */
    protected static final String SAFE_PWD = "123456";
    /**
     * Shared by every test class in the JVM; it is created lazily in pointAtServer and not stopped
     * here, so accounts and bindings persist between tests, which is why tests use distinct phone
     * numbers.
     */
    protected static SafeboxServer server;

    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            String[] safes = new String[9];
            // Builds "SB0001:123456" through "SB0009:123456"; the "SB000" prefix gives four digits
            // only because there are nine slots, and a tenth entry would become "SB00010".
            for (int i = 0; i < safes.length; i++) safes[i] = "SB000" + (i + 1) + ":" + SAFE_PWD;
            server = SafeboxServer.start(0, 0, 8899, safes);
        }
        // These are reassigned before every test, not only when the server starts, because tests
        // change them: DetailTest appends "/down" to HttpUri.Uri and redirects UdpSocket.PORT to a
        // relay.
        HttpUri.Uri = "http://127.0.0.1:" + server.httpPort();
        UdpSocket.HOST = "127.0.0.1";
        UdpSocket.PORT = server.udpPort();
        System.setProperty("safebox.host", "127.0.0.1");
    }

    /** Detail screens poll the server every 6 s while resumed: each test pauses those it opened, so none answers into a later test. */
    private static final List<ActivityController<DetailActivity>> details = new ArrayList<>();

    /**
     * Keeps the controller so pauseDetails can pause it after the test; the returned activity has
     * already gone through create, start and resume.
     */
    protected static DetailActivity openDetail() {
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class).setup();
        details.add(c);
        return c.get();
    }

    @After
    public void pauseDetails() {
        // The list is static, so clearing it stops a controller from being paused again in later
        // tests.
        for (ActivityController<DetailActivity> c : details) c.pause();
        details.clear();
    }

    /** Idles the main looper until the condition holds (background calls come back through it). */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 20 seconds of the monotonic nanoTime clock; the condition is checked
        // first, so an already true condition returns without idling.
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // Idling runs tasks that background threads posted to the main looper; Thread.yield
            // gives those threads a chance to post before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Waits for a shown dialog with this title (ErrorDialog and the other builder dialogs). */
    protected static Dialog waitForDialog(String title) {
        waitFor(() -> title.equals(dialogTitle()));
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Yields null when no dialog has been shown, the latest one is dismissed, or it has no
        // R.id.dialog_title view, so waitFor keeps polling instead of throwing.
        TextView t = d == null || !d.isShowing() ? null : (TextView) d.findViewById(R.id.dialog_title);
        return t == null ? null : t.getText().toString();
    }

    protected static void click(Activity a, int id) {
        // performClick calls the click listener directly without a touch event; an id missing from
        // the layout causes a NullPointerException.
        a.findViewById(id).performClick();
    }

    protected static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Registers and logs in an account through the API, binds the safes and stores its usercode as login does. */
    protected static String account(String phone, String pwd, String... safes) throws Exception {
        // The order matters: vcode makes the server issue an SMS code, regist reads it back
        // through server.smsCode, and login returns the usercode that the bind calls need.
        call("/user/vcode.do", null, "userPhone", phone);
        call("/user/regist.do", null, "userPhone", phone, "userPass", pwd, "code", server.smsCode(phone));
        JSONObject js = call("/user/login.do", null, "userPhone", phone, "userPass", pwd, "MOBILE_UUID", "");
        // Response keys are encrypted too, so the key is looked up as toAes2("USERCODE") and the
        // value is decrypted with deAes2.
        String userCode = EncryptionUtil.deAes2(js.getJSONArray("data").getJSONObject(0).getString(EncryptionUtil.toAes2("USERCODE")));
        for (String safe : safes) call("/device/bind_device.do", userCode, "deviceCode", safe);
        // Stored under "usercode" in the app's preferences so screens opened afterwards act for
        // this account.
        SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), "usercode", userCode);
        return userCode;
    }

    /** One signed API call as the app makes it. */
    protected static JSONObject call(String path, String userCode, String... kv) throws Exception {
        StringBuilder q = new StringBuilder(HttpUri.Uri + path + "?");
        // kv holds name/value pairs, and only the values are encrypted and URL-encoded. For
        // example, ("userPhone", p) gives "?userPhone=<enc p>&", leaving a trailing '&'. An
        // odd-length kv throws on the missing last value.
        for (int i = 0; i < kv.length; i += 2) q.append(kv[i]).append('=').append(URLEncoder.encode(EncryptionUtil.toAes(kv[i + 1]), "UTF-8")).append('&');
        HttpURLConnection c = (HttpURLConnection) new URL(q.toString()).openConnection();
        String nonce = EncryptionUtil.toAes(NetWorkUtil.getNonce()), timestamp = EncryptionUtil.toAes(NetWorkUtil.getTimestamp());
        // The signature covers the encrypted nonce, timestamp and, if given, the encrypted
        // userCode. HttpUri.SIGNMANTISSA is appended and the MD5 is lower-cased. The same
        // encrypted values go into the headers so the server can recompute it.
        String signed = "nonce=" + nonce + "&timestamp=" + timestamp;
        if (userCode != null) {
            String uc = EncryptionUtil.toAes(userCode);
            c.setRequestProperty("userCode", uc);
            signed += "&userCode=" + uc;
        }
        c.setRequestProperty("nonce", nonce);
        c.setRequestProperty("timestamp", timestamp);
        c.setRequestProperty("sign", new Md5().getMD5ofStr(signed + HttpUri.SIGNMANTISSA).toLowerCase());
        // HttpURLConnection throws on an error status here, so a failing API call fails the test
        // instead of returning a body.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new JSONObject(out.toString("UTF-8"));
        }
    }
}
