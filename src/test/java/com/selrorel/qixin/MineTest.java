/*
 * Robolectric tests of the mine tab inside the main screen. open() sets up an account with the
 * given safes, builds the main activity and taps the mine tab. It keeps the activity and the tab's
 * fragment in fields that text() and both tap() overloads read, so each test calls open() first.
 * One tap() only clicks a view in the fragment. The other also checks which activity the click
 * started and builds that activity from the started intent.
 */
package com.selrorel.qixin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.MainActivity;
import com.selrorel.qixin.activity.RepairActivity;
import com.selrorel.qixin.activity.SuggestionActivity;
import com.selrorel.qixin.activity.WIFIActivity;
import com.selrorel.qixin.fragment.MineFragment;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.CustomProgress;
import com.selrorel.qixin.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineTest extends AppTest {
    private MainActivity main;
    private Fragment mine;

    /** Logs in, opens the main screen and taps the mine tab. */
    private void open(String phone, String... safes) throws Exception {
        account(phone, "pw1234", safes);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.ll_mine);
        // This picks the MineFragment out of all fragments the main screen holds. If none is
        // found, mine stays null in a fresh test instance and every helper below throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof MineFragment) mine = f;
    }

    private String text(int id) {
        return ((TextView) mine.getView().findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        mine.getView().findViewById(id).performClick();
    }

    private <T extends Activity> T tap(int id, Class<T> cls) {
        tap(id);
        // getNextStartedActivity removes the intent from the queue, so each tap(id, cls) consumes
        // exactly one started activity.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The target is built from that same intent, so any extras the click put in it reach the
        // new activity.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private void send(Class<? extends SuggestionActivity> cls, int row, String toast) throws Exception {
        // Each caller gets its own phone number, picked by which row it taps.
        open(row == R.id.rl_suggestion ? "13800100026" : "13800100027");
        Activity s = tap(row, cls);
        type(s, R.id.et_content, "门关不严");
        click(s, R.id.bt_save);
        // The screen must finish after saving, and only then is the latest toast compared.
        waitFor(s::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * This fakes a device with or without a fingerprint sensor (one enrolled finger when present)
     * and a secure keyguard. It then taps the row and checks the dialog title, the row's label and
     * the stored Fingerprint flag.
     */
    private void fingerprintRow(boolean sensor, String title) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fp = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fp.setIsHardwareDetected(sensor);
        fp.setDefaultFingerprints(sensor ? 1 : 0);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        open(sensor ? "13800100024" : "13800100023");
        tap(R.id.rl_fingerprint);
        assertEquals(title, dialogTitle());
        assertEquals(sensor ? "指纹开锁" : "密码开锁", text(R.id.tv_fingerprint));
        // The default passed is the opposite of the expected value, so a missing key fails the
        // check in both cases. With sensor = true the stored value must be true; with false it
        // must be false.
        assertEquals(sensor, SharedPreferencesUtils.getBoolean(app, "Fingerprint", !sensor));
    }

    @Test
    public void headerShowsNameAndDeviceCount() throws Exception {
        open("13800100021", "SB0007", "SB0008", "SB0009");
        // The count label is polled rather than read once. The three safe codes passed to open
        // must give a count of 3.
        waitFor(() -> text(R.id.tv_count).equals("3个智能设备"));
        assertEquals("用户0021", text(R.id.tv_name));
    }

    @Test
    public void clearCacheShowsSizeAndEmpties() throws Exception {
        open("13800100022");
        File big = new File(main.getCacheDir(), "big");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // This writes 2 × 1024 × 1024 = 2097152 bytes of zeros, which the clear-cache dialog
            // must report as 2.0MB.
            out.write(new byte[2 * 1024 * 1024]);
        }
        tap(R.id.rl_clearn);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("缓存2.0MB,删除缓存", message.getText().toString());
        // Confirming the dialog must delete the cache file itself, not just reset the shown size.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertFalse(big.exists());
    }

    @Test
    public void fingerprintRowWithoutSensor() throws Exception {
        fingerprintRow(false, "该设备不支持指纹识别");
    }

    @Test
    public void fingerprintRowWithSensor() throws Exception {
        fingerprintRow(true, "指纹开锁");
    }

    @Test
    public void wifiOpensSystemSettings() throws Exception {
        open("13800100025");
        WIFIActivity w = tap(R.id.ll_wifi, WIFIActivity.class);
        click(w, R.id.bt_setting);
        // The WiFi screen's button must start the system WiFi settings action.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(w).getNextStartedActivity().getAction());
    }

    @Test
    public void suggestionSendsText() throws Exception {
        send(SuggestionActivity.class, R.id.rl_suggestion, "提交成功,感谢您的反馈");
    }

    @Test
    public void repairSendsText() throws Exception {
        send(RepairActivity.class, R.id.ll_repair, "报修已提交,客服将尽快与您联系");
    }

    @Test
    public void emptySuggestionIsError() throws Exception {
        open("13800100028");
        Activity s = tap(R.id.rl_suggestion, SuggestionActivity.class);
        // Saving is tried with the content field left empty. This must give an error dialog, no
        // CustomProgress and a screen that stays open.
        click(s, R.id.bt_save);
        assertEquals("请输入您的意见或建议", dialogTitle());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgress));
        assertFalse(s.isFinishing());
    }

    @Test
    public void scanStartsCapture() throws Exception {
        open("13800100029");
        tap(R.id.ll_scan);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), i.getComponent().getClassName());
        // The scan row must pass type "1" as a String extra, since getStringExtra gives null for
        // an extra of another type.
        assertEquals("1", i.getStringExtra("type"));
    }
}
