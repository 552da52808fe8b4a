/*
 * Drives DetailActivity and the screens it starts, TemporaryActivity and ModifyPwdActivity,
 * through open, lock, alarm, temporary-code and password-change flows against the local server.
 * Each test logs in with its own phone number through detail(). It then clicks rows and answers
 * dialogs by title with answer() and see(), and the main looper runs in between. Results are read
 * from dialog titles, view texts, LitePal's DeviceSet rows and direct keypad commands over UDP.
 * timeServerDown and dropStatusReplies change HttpUri.Uri and UdpSocket.PORT; the base class
 * resets both before the next test.
 */
package com.selrorel.qixin;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.activity.ModifyPwdActivity;
import com.selrorel.qixin.activity.TemporaryActivity;
import com.selrorel.qixin.model.DeviceSet;
import com.selrorel.qixin.netUtils.SockUtils;
import com.selrorel.qixin.netUtils.UdpSocket;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.CircleMenuLayout;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailTest extends AppTest {
    /**
     * These are exact dialog titles that see() compares with equals, so they must match the app's
     * wording character for character.
     */
    static final String OFFLINE = "保险箱离线,请触摸面板上的数字区域(大概需要10秒)", WRONG = "开箱密码错误,请重新输入";

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Logs in with these safes and opens the detail screen; waits for the list and the first safe's 在线/离线 if given. */
    static DetailActivity detail(String phone, String state, String... safes) throws Exception {
        account(phone, "pw9", safes);
        DetailActivity a = openDetail();
        // A non-empty tv_name shows the safe list has loaded; an empty state skips the wait for
        // 在线/离线, for safes expected to be unknown to the server.
        waitFor(() -> !text(a, R.id.tv_name).isEmpty() && (state.isEmpty() || state.equals(text(a, R.id.tv_wifi))));
        return a;
    }

    /** Types into the password dialog with this title and confirms. */
    static void answer(String title, String input) {
        // The input is filled before the confirm click so the dialog's handler reads the typed
        // value.
        Dialog d = waitForDialog(title);
        ((TextView) d.findViewById(R.id.input)).setText(input);
        d.findViewById(R.id.dialog_positive).performClick();
    }

    /** Waits for the message dialog and taps 我知道了. */
    static void see(String title) {
        waitForDialog(title).findViewById(R.id.dialog_positive).performClick();
    }

    /**
     * result is the expected title after submitting pwd, such as "开箱成功" on success or WRONG.
     */
    static void open(DetailActivity a, String pwd, String result) {
        click(a, R.id.ll_on);
        answer("开启保险箱", pwd);
        see(result);
    }

    /** The stored password of a safe in the LitePal table. */
    static String stored(String code) {
        // Scans every DeviceSet row; null means no row for this code, which callers' waitFor
        // treats as not yet written.
        for (DeviceSet d : DataSupport.findAll(DeviceSet.class)) if (code.equals(d.getCode())) return d.getPwd();
        return null;
    }

    /** Sends an open command straight to the safe, as its owner at the keypad would; returns the reply. */
    static String keypad(String code, String pwd) {
        // Runs on the test thread, outside any screen, and returns the raw reply that clearAlarm
        // and changeSafePassword match against.
        return UdpSocket.getInstance(null).sendMsg2(SockUtils.lock(code, pwd, (byte) 0x14, 0, 0));
    }

    @Test
    public void slotsSelectSafeAndShowState() throws Exception {
        DetailActivity a = detail("13800090001", "在线", "SB0002", "SB0003");
        CircleMenuLayout menu = a.findViewById(R.id.id_menulayout);
        // Two bound safes are expected to give three children in the menu.
        assertEquals(3, menu.getChildCount());
        assertEquals("SB0002", text(a, R.id.tv_name));
        assertEquals("100%", text(a, R.id.tv_dl));
        assertEquals("正常", text(a, R.id.tv_status));
        // The slot is located by its view tag, and clicking it should switch the shown safe to
        // SB0003.
        menu.findViewWithTag(5).performClick();
        assertEquals("SB0003", text(a, R.id.tv_name));
    }

    @Test
    public void openSafe() throws Exception {
        DetailActivity a = detail("13800090002", "在线", "SB0002");
        open(a, SAFE_PWD, "开箱成功");
        // The stored password is written after the success dialog path runs, so it is awaited
        // rather than asserted at once.
        waitFor(() -> SAFE_PWD.equals(stored("SB0002")));
    }

    @Test
    public void openSafeWrongPasswordOrOffline() throws Exception {
        DetailActivity a = detail("13800090003", "在线", "SB0002");
        open(a, "000000", WRONG);
        // After a wrong password the stored value becomes the empty string, not null; null would
        // mean SB0002 has no row at all.
        waitFor(() -> "".equals(stored("SB0002")));
        // SB9999 is not among the server's nine safes SB0001..SB0009, so no online state is
        // awaited and opening is expected to report OFFLINE.
        DetailActivity b = detail("13800090004", "", "SB9999");
        click(b, R.id.ll_on);
        see(OFFLINE);
        assertEquals("离线", text(b, R.id.tv_wifi));
    }

    @Test
    public void lockAndUnlockPassword() throws Exception {
        DetailActivity a = detail("13800090005", "在线", "SB0003");
        click(a, R.id.ll_sdmm);
        answer("锁定密码", SAFE_PWD);
        see("锁定密码成功");
        // The row label switches between 锁定密码 and 解锁密码, and the test uses it as the lock state.
        waitFor(() -> "解锁密码".equals(text(a, R.id.tv_sdmm)));
        click(a, R.id.ll_on);
        // While the password is locked, the open row shows this refusal instead of a password
        // dialog.
        see("密码锁定中,请解除锁定");
        click(a, R.id.ll_sdmm);
        answer("解锁密码", SAFE_PWD);
        see("解锁密码成功");
        waitFor(() -> "锁定密码".equals(text(a, R.id.tv_sdmm)));
    }

    @Test
    public void clearAlarm() throws Exception {
        // Three wrong keypad attempts on SB0005 come before login; each reply must contain this
        // string, and the detail screen is then expected to show 异常.
        for (int i = 0; i < 3; i++) assertTrue(keypad("SB0005", "999999").contains("021450010000000100"));
        DetailActivity a = detail("13800090006", "在线", "SB0005");
        waitFor(() -> "异常".equals(text(a, R.id.tv_status)));
        click(a, R.id.ll_jcbj);
        answer("解除报警", SAFE_PWD);
        see("解除完毕");
        ((CircleMenuLayout) a.findViewById(R.id.id_menulayout)).findViewWithTag(0).performClick();
        waitFor(() -> "正常".equals(text(a, R.id.tv_status)));
    }

    static TemporaryActivity temporary(DetailActivity a) {
        click(a, R.id.ll_lssq);
        // getNextStartedActivity removes the recorded intent; Robolectric does not launch it, so
        // the screen is built by hand from that intent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(TemporaryActivity.class.getName(), i.getComponent().getClassName());
        TemporaryActivity t = Robolectric.buildActivity(TemporaryActivity.class, i).setup().get();
        // The caller then answers the 临时授权 password dialog that this click leads to.
        click(t, R.id.bt_lssq);
        return t;
    }

    @Test
    public void temporaryCodeOpensSafe() throws Exception {
        DetailActivity a = detail("13800090007", "在线", "SB0004");
        TemporaryActivity t = temporary(a);
        answer("临时授权", SAFE_PWD);
        see("临时授权成功,2分钟内有效");
        String code = text(t, R.id.tv_code);
        // Success yields an eight-digit code, which then works as the open password on the detail
        // screen.
        assertTrue(code, code.matches("\\d{8}"));
        click(t, R.id.tv_cancel);
        open(a, code, "开箱成功");
    }

    @Test
    public void temporaryCodeErrors() throws Exception {
        DetailActivity a = detail("13800090008", "在线", "SB0004");
        TemporaryActivity t = temporary(a);
        answer("临时授权", "000000");
        see(WRONG);
        click(t, R.id.bt_lssq);
        // Nine characters are answered with a SweetAlert dialog, whose title lives under a
        // different view id, so sweetTitle is polled instead of dialogTitle.
        answer("临时授权", "123456789");
        waitFor(() -> "密码长度不正确".equals(sweetTitle()));
    }

    static String sweetTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Same null rules as dialogTitle, using SweetAlert's title_text id.
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(cn.pedant.SweetAlert.R.id.title_text);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void changeSafePassword() throws Exception {
        DetailActivity a = detail("13800090009", "在线", "SB0006");
        click(a, R.id.iv_edit);
        // ModifyPwdActivity is not started synchronously by the click, so the test waits for the
        // intent to be recorded before taking it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        ModifyPwdActivity m = Robolectric.buildActivity(ModifyPwdActivity.class, i).setup().get();
        type(m, R.id.old_pwd, SAFE_PWD);
        type(m, R.id.new_pwd, "246810");
        click(m, R.id.modify_ok);
        see("修改成功");
        // On success the password screen finishes itself.
        assertTrue(m.isFinishing());
        waitFor(() -> "246810".equals(stored("SB0006")));
        // The old password must now fail at the keypad, giving the same reply as the wrong
        // attempts in clearAlarm.
        assertTrue(keypad("SB0006", SAFE_PWD).contains("021450010000000100"));
    }

    @Test
    public void emptyNewSafePassword() {
        ModifyPwdActivity m = Robolectric.buildActivity(ModifyPwdActivity.class,
                new Intent().putExtra("DEVICEID", "SB0006")).setup().get();
        type(m, R.id.old_pwd, SAFE_PWD);
        click(m, R.id.modify_ok);
        see("新密码不能为空");
    }

    @Test
    public void timeServerDown() throws Exception {
        DetailActivity a = detail("13800160001", "在线", "SB0003");
        HttpUri.Uri += "/down"; // the time request now answers 404
        click(a, R.id.ll_on);
        see("网络异常");
        click(a, R.id.ll_sdmm);
        see("网络异常");
        // Clicked twice, so a second attempt after the first error must show the same dialog
        // again.
        for (int i = 0; i < 2; i++) {
            click(a, R.id.iv_edit);
            see("网络异常");
        }
        ModifyPwdActivity m = Robolectric.buildActivity(ModifyPwdActivity.class,
                new Intent().putExtra("DEVICEID", "SB0003")).setup().get();
        type(m, R.id.old_pwd, SAFE_PWD);
        type(m, R.id.new_pwd, "135790");
        click(m, R.id.modify_ok);
        see("修改失败");
    }

    /** Relays the app's UDP to the safes but drops their replies to status queries (0x83). */
    static void dropStatusReplies() throws Exception {
        // relay receives the app's packets on the port the app now uses; up forwards them to the
        // real server port saved in port.
        DatagramSocket relay = new DatagramSocket(), up = new DatagramSocket();
        int port = UdpSocket.PORT;
        // Only later sends are rerouted; detail() already ran, so the initial online check went
        // directly to the server.
        UdpSocket.PORT = relay.getLocalPort();
        Thread t = new Thread(() -> {
            byte[] b = new byte[2048];
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(b, b.length);
                    relay.receive(p);
                    SocketAddress app = p.getSocketAddress();
                    // The buffer b carries the request up and the reply back; reusing p means that
                    // after up.receive its length is the reply's length.
                    up.send(new DatagramPacket(b, p.getLength(), InetAddress.getLoopbackAddress(), port));
                    up.receive(p);
                    // The second byte of the reply selects what is dropped; replies with 0x83
                    // never reach the app, and the test then expects the OFFLINE dialog.
                    if (b[1] != (byte) 0x83) relay.send(new DatagramPacket(b, p.getLength(), app));
                }
            } catch (Exception e) {
                relay.close();
            }
        });
        // As a daemon, the endless relay loop does not keep the JVM alive after the tests finish.
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void lockOrAlarmWithoutStatusReply() throws Exception {
        DetailActivity a = detail("13800160002", "在线", "SB0003");
        dropStatusReplies();
        click(a, R.id.ll_sdmm);
        see(OFFLINE);
        click(a, R.id.ll_jcbj);
        see(OFFLINE);
    }

    @Test
    public void lockScreenPasswordAfterThreeFingerprintFailures() throws Exception {
        DetailActivity a = detail("13800160003", "在线", "SB0004");
        open(a, SAFE_PWD, "开箱成功");
        waitFor(() -> SAFE_PWD.equals(stored("SB0004")));
        // The preference, the permission, the detected hardware, one enrolled fingerprint and a
        // secure keyguard together let the open row take the fingerprint path.
        SharedPreferencesUtils.saveBoolean(a, "Fingerprint", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager f = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(true);
        f.setDefaultFingerprints(1);
        // Both the application's and the activity's KeyguardManager are made secure, so whichever
        // context the app asks reports a secure keyguard.
        for (KeyguardManager m : new KeyguardManager[]{RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class),
                a.getSystemService(KeyguardManager.class)}) {
            ShadowKeyguardManager k = shadowOf(m);
            k.setIsKeyguardSecure(true);
            k.setIsDeviceSecure(true);
        }
        // One failed scan per round: the first two rounds show 识别失败, and on the third the app
        // moves to the lock-screen password.
        for (String result : new String[]{"识别失败", "识别失败", "失败次数过多,请输入锁屏密码"}) {
            click(a, R.id.ll_on);
            // The fingerprint prompt is recognised by its positiveButton view, and the failure is
            // only injected once that dialog is showing.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton) != null);
            f.authenticationFails();
            see(result);
        }
        // The fallback was started for result; sending RESULT_OK back acts as the user passing the
        // lock screen, after which the safe opens.
        Intent lock = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(lock, Activity.RESULT_OK, null);
        see("开箱成功");
    }

    @Test
    public void leavingWhileBusyShowsNothing() throws Exception {
        DetailActivity a = detail("13800160004", "在线", "SB0004");
        TemporaryActivity t = temporary(a);
        // Captured right after the request click, before cancelling, so its dismissal can be
        // awaited.
        Dialog checking = ShadowDialog.getLatestDialog();
        click(t, R.id.tv_cancel);
        waitFor(() -> !checking.isShowing());
        // After TemporaryActivity is left, its 临时授权 password dialog must not appear.
        assertNotEquals("临时授权", dialogTitle());
        ActivityController<ModifyPwdActivity> c = Robolectric.buildActivity(ModifyPwdActivity.class,
                new Intent().putExtra("DEVICEID", "SB0004")).setup();
        type(c.get(), R.id.old_pwd, SAFE_PWD);
        // The new password equals the old one, so SB0004 keeps SAFE_PWD for the other tests that
        // use it.
        type(c.get(), R.id.new_pwd, SAFE_PWD);
        click(c.get(), R.id.modify_ok);
        click(c.get(), R.id.iv_back);
        // Back is pressed right after submitting and the controller is destroyed while the change
        // may still be in flight.
        c.pause().stop().destroy();
        waitFor(() -> SAFE_PWD.equals(stored("SB0004")));
        shadowOf(Looper.getMainLooper()).idle();
        // The change still reaches the store, but after the extra idle no 修改成功 dialog may appear
        // on the destroyed screen.
        assertNotEquals("修改成功", dialogTitle());
    }
}
