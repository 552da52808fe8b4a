/*
 * Tests InfoActivity and the screens it opens against the local server. open() creates an account
 * and waits until the phone number shows. It records the usercode in a field that serverInfo uses
 * to read profile values back through /user/info.do, so each UI change can be checked on the
 * server. start() follows a row click to the activity it launched and builds that activity from
 * the recorded intent.
 */
package com.selrorel.qixin;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.HeadportraitActivity;
import com.selrorel.qixin.activity.InfoActivity;
import com.selrorel.qixin.activity.LoginActivity;
import com.selrorel.qixin.activity.SetAgeActivity;
import com.selrorel.qixin.activity.SetNicknameActivity;
import com.selrorel.qixin.utils.EncryptionUtil;
import com.selrorel.qixin.utils.HttpUri;
import com.selrorel.qixin.utils.SharedPreferencesUtils;
import com.selrorel.qixin.view.CustomProgress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InfoTest extends AppTest {
    /**
     * It is set by open, or directly in showsInfoFromServer, before serverInfo uses it.
     */
    private String uc;

    private ActivityController<InfoActivity> open(String phone) throws Exception {
        uc = account(phone, "pw1234");
        ActivityController<InfoActivity> c = Robolectric.buildActivity(InfoActivity.class).setup();
        waitFor(() -> text(c.get(), R.id.tv_phone).equals(phone));
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String serverInfo(String key) throws Exception {
        // As in account(), the response key is encrypted with toAes2 for the lookup and the value
        // is decrypted with deAes2.
        return EncryptionUtil.deAes2(call("/user/info.do", uc).getJSONArray("data").getJSONObject(0).getString(EncryptionUtil.toAes2(key)));
    }

    /** Clicks the row on the info screen and opens the screen it starts. */
    private static <T extends Activity> T start(Activity from, int row, Class<T> cls) {
        click(from, row);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /**
     * cls is SetNicknameActivity or a subclass such as SetAgeActivity; both are driven through
     * et_content and bt_save, and shown is the info view expected to display the value.
     */
    private void saveAndResume(int row, Class<? extends SetNicknameActivity> cls, String value, int shown) throws Exception {
        // Each row gets its own phone number, so the two tests using this helper register
        // different accounts.
        ActivityController<InfoActivity> c = open(row == R.id.rl_name ? "13800100013" : "13800100014");
        SetNicknameActivity s = start(c.get(), row, cls);
        // The info screen is paused and stopped while the editor is in front, then restarted and
        // resumed, so the new value has to appear through the resume path.
        c.pause().stop();
        type(s, R.id.et_content, value);
        click(s, R.id.bt_save);
        waitFor(s::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        c.restart().resume();
        waitFor(() -> text(c.get(), shown).equals(value));
    }

    @Test
    public void showsInfoFromServer() throws Exception {
        uc = account("13800100011", "pw1234");
        // The profile is set through the API before the screen opens, so the first load must
        // already show it.
        call("/user/update.do", uc, "name", "张三", "age", "30", "sex", "1");
        InfoActivity a = Robolectric.buildActivity(InfoActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tv_phone).equals("13800100011"));
        assertEquals("张三", text(a, R.id.tv_name));
        // The server's sex "1" is shown as 女, the same mapping sexSheetChangesSex checks in
        // reverse.
        assertEquals("女", text(a, R.id.tv_sex));
        assertEquals("30", text(a, R.id.tv_age));
    }

    @Test
    public void sexSheetChangesSex() throws Exception {
        InfoActivity a = open("13800100012").get();
        click(a, R.id.rl_sex);
        // The sheet lists its choices as children of sheet_items, and index 1 is expected to be 女.
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items);
        assertEquals("女", ((TextView) items.getChildAt(1)).getText().toString());
        items.getChildAt(1).performClick();
        waitForDialog("修改成功");
        assertEquals("女", text(a, R.id.tv_sex));
        assertEquals("1", serverInfo("SEX"));
    }

    @Test
    public void nicknameSavedShownOnResume() throws Exception {
        saveAndResume(R.id.rl_name, SetNicknameActivity.class, "李四", R.id.tv_name);
        assertEquals("李四", serverInfo("NAME"));
    }

    @Test
    public void ageSavedShownOnResume() throws Exception {
        saveAndResume(R.id.rl_age, SetAgeActivity.class, "25", R.id.tv_age);
        assertEquals("25", serverInfo("AGE"));
    }

    @Test
    public void emptyNicknameIsErrorNothingSent() throws Exception {
        SetNicknameActivity s = start(open("13800100015").get(), R.id.rl_name, SetNicknameActivity.class);
        // The editor is prefilled; for this account it shows 用户0015, matching the phone's last
        // four digits.
        assertEquals("用户0015", text(s, R.id.et_content));
        // A single space counts as empty: an error dialog must appear, no CustomProgress may ever
        // have been shown and the editor must stay open.
        type(s, R.id.et_content, " ");
        click(s, R.id.bt_save);
        assertEquals("请输入昵称", dialogTitle());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof CustomProgress));
        assertFalse(s.isFinishing());
    }

    @Test
    public void headOpensWithAvatarUrl() throws Exception {
        InfoActivity a = open("13800100016").get();
        Activity h = start(a, R.id.rl_head, HeadportraitActivity.class);
        // The avatar URL is expected to be the current server base plus /img/head.png, passed as
        // the image extra.
        assertEquals(HttpUri.Uri + "/img/head.png", h.getIntent().getStringExtra("image"));
    }

    @Test
    public void logoutOpensLoginAndForgetsLogin() throws Exception {
        InfoActivity a = open("13800100017").get();
        // RemmberCheck is set true first; because getBoolean defaults to true, the assertion only
        // passes if logout stored false.
        SharedPreferencesUtils.saveBoolean(a, "RemmberCheck", true);
        start(a, R.id.bt_logout, LoginActivity.class);
        assertTrue(a.isFinishing());
        assertFalse(SharedPreferencesUtils.getBoolean(a, "RemmberCheck", true));
    }
}
