/*
 * Robolectric tests of the main screen's service tab: the banner, the safe cell of the grid, the
 * fingerprint check before the detail screen, and binding a safe by scanning a generated QR code.
 * main() creates an account and grants camera, phone-state and storage permissions, so none of the
 * permissions the main screen asks for at start is missing. Tests call fingerprint() after main()
 * and before tapping the cell. It returns the fake sensor, which each test then makes succeed or
 * fail.
 */
package com.selrorel.qixin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.GridView;
import android.widget.TextView;

import com.comix.safebox.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.activity.MainActivity;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.AutoSwitchView;
import com.selrorel.qixin.zxing.activity.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {
    static MainActivity main(String phone, String... safes) throws Exception {
        account(phone, "pw9", safes);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Taps the 保险箱 cell of the service tab. */
    static void safeCell(Activity a) {
        GridView g = a.findViewById(R.id.gridview);
        // Position 1 is the second cell. getChildAt(1) is the matching view only while the grid's
        // first visible position is 0.
        g.performItemClick(g.getChildAt(1), 1, 1);
    }

    static String started(Activity a) {
        // peekNextStartedActivity leaves the intent queued while polling, and
        // getNextStartedActivity then takes it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void bannersAndSafeCellOpenDetail() throws Exception {
        MainActivity a = main("13800090011", "SB0002");
        AutoSwitchView banners = a.findViewById(R.id.loopswitch);
        // The banner adapter must report exactly 3 items before the cell is tapped.
        waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getCount() == 3);
        safeCell(a);
        assertEquals(DetailActivity.class.getName(), started(a));
    }

    @Test
    public void safeCellWithoutSafesShowsMessage() throws Exception {
        MainActivity a = main("13800090012");
        safeCell(a);
        waitFor(() -> "您还没有绑定设备,请先添加设备".equals(ShadowToast.getTextOfLatestToast()));
    }

    static ShadowFingerprintManager fingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        // This turns on the app's Fingerprint setting and fakes a secure keyguard with one
        // enrolled finger on detected hardware. Tapping the safe cell then waits on fingerprint
        // authentication, as the two tests below show.
        SharedPreferencesUtils.saveBoolean(app, "Fingerprint", true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ShadowFingerprintManager f = Shadow.extract(app.getSystemService(FingerprintManager.class));
        f.setIsHardwareDetected(true);
        f.setDefaultFingerprints(1);
        return f;
    }

    @Test
    public void matchingFingerOpensDetail() throws Exception {
        MainActivity a = main("13800090013", "SB0002");
        ShadowFingerprintManager f = fingerprint();
        safeCell(a);
        f.authenticationSucceeds();
        assertEquals(DetailActivity.class.getName(), started(a));
    }

    @Test
    public void failingFingerSaysRecognitionFailed() throws Exception {
        MainActivity a = main("13800090014", "SB0002");
        ShadowFingerprintManager f = fingerprint();
        safeCell(a);
        f.authenticationFails();
        DetailTest.see("识别失败");
        // A failed match must start nothing: getNextStartedActivity gives null when no activity is
        // queued.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** An NV21 camera frame whose luminance plane shows a QR code of this text. */
    static byte[] qrFrame(String text, int size) throws Exception {
        // The matrix is size × size pixels, and m.get(x, y) is true for a dark module.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 is a full-size Y plane followed by interleaved V and U at quarter resolution. A 240
        // × 240 frame takes 240 × 240 × 3 / 2 = 86400 bytes.
        byte[] nv21 = new byte[size * size * 3 / 2];
        // 128 is neutral chroma. The Y bytes are overwritten below, leaving the colour plane grey.
        Arrays.fill(nv21, (byte) 128);
        // Dark modules become luminance 0 and light ones 255, so only the Y plane carries the
        // code.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) nv21[y * size + x] = (byte) (m.get(x, y) ? 0 : 255);
        return nv21;
    }

    @Test
    public void bindSafeByQrCode() throws Exception {
        MainActivity a = main("13800090015");
        click(a, R.id.ll_add);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The activity's camera field is read by reflection so its preview size can be set to
        // match the 240 × 240 frame fed next.
        Camera camera = ReflectionHelpers.getField(c, "camera");
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(240, 240);
        camera.setParameters(p);
        // This one frame must be enough for the capture screen to decode SB0002 and finish with
        // RESULT_OK.
        shadowOf(camera).invokePreviewCallback(qrFrame("SB0002", 240));
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The scan result is passed back to the main activity by hand through receiveResult, since
        // the two activities were built separately.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        // The bind dialog must name the scanned code before a name for the safe is entered.
        Dialog d = waitForDialog("设备编号：SB0002");
        ((TextView) d.findViewById(R.id.input)).setText("书房");
        d.findViewById(R.id.dialog_negative).performClick();
        waitFor(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        DetailActivity detail = openDetail();
        // The name entered while binding must appear on the new safe's detail screen.
        waitFor(() -> "书房".equals(DetailTest.text(detail, R.id.tv_name)));
    }
}
