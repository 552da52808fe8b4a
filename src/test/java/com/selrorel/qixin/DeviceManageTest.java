/*
 * Exercises DeviceManageActivity as reached from MainActivity's mine tab. Each test registers an
 * account, binds two named safes, opens the list and waits for its rows. Row actions sit behind a
 * swipe menu, so menu() replays a left swipe as raw MotionEvents on the ListView and then taps the
 * button at its computed position. The list is kept in a field that all helpers read, so open must
 * run first in each test.
 */
package com.selrorel.qixin;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DeviceManageActivity;
import com.selrorel.qixin.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class DeviceManageTest extends AppTest {
    private ListView list;

    /** Opens 设备管理 from the mine tab, as the user does, and waits for the rows. */
    private void open(String phone, int rows) throws Exception {
        String uc = account(phone, "pw1234");
        // Bound with names, so the rows show 卧室 and 书房 rather than codes, in the order the tests
        // assert.
        call("/device/bind_device.do", uc, "deviceCode", "SB0007", "deviceName", "卧室");
        call("/device/bind_device.do", uc, "deviceCode", "SB0008", "deviceName", "书房");
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(m, R.id.ll_mine);
        click(m, R.id.rl_unbind);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(DeviceManageActivity.class.getName(), i.getComponent().getClassName());
        list = Robolectric.buildActivity(DeviceManageActivity.class, i).setup().get().findViewById(R.id.listView);
        // rows is the expected child count; waitFor fails with "timed out" if the list never
        // reaches it.
        waitFor(() -> list.getChildCount() == rows);
    }

    private List<String> names() {
        List<String> n = new ArrayList<>();
        // Reads only the attached child views, which covers every row for these two-row lists.
        for (int i = 0; i < list.getChildCount(); i++) n.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        return n;
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
        // Idling after each event lets posted scroll and menu work settle before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes the row left, then taps the menu button with this title. */
    private void menu(int row, String button) {
        View r = list.getChildAt(row);
        // y is the row's vertical centre; the swipe starts 5 px inside the right edge, passes the
        // middle and ends 5 px from the left.
        float y = r.getTop() + r.getHeight() / 2f, w = list.getWidth();
        touch(MotionEvent.ACTION_DOWN, w - 5, y);
        touch(MotionEvent.ACTION_MOVE, w / 2, y);
        touch(MotionEvent.ACTION_MOVE, 5, y);
        touch(MotionEvent.ACTION_UP, 5, y);
        ArrayList<View> found = new ArrayList<>();
        r.findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        // get(0) throws if no view in the row carries this text.
        View b = found.get(0);
        float x = b.getWidth() / 2f;
        // The button's centre is moved into list coordinates by adding each ancestor's left and
        // translation up to the row. For example, a 120 px button at left 40 inside a menu at left
        // 600 gives 60 + 40 + 600 = 700.
        for (View v = b; v != r; v = (View) v.getParent()) x += v.getLeft() + v.getTranslationX();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Both menu actions end in a dialog, so the helper returns once one is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void listsByNicknameAndRenames() throws Exception {
        open("13800100001", 2);
        assertEquals(List.of("卧室", "书房"), names());
        menu(1, "编辑");
        // The edit dialog's title carries the safe code with a full-width colon, and it must match
        // exactly.
        Dialog d = waitForDialog("设备编号：SB0008");
        ((TextView) d.findViewById(R.id.input)).setText("客厅");
        // The confirm label sits on dialog_negative in this dialog, so its text is checked before
        // it is clicked.
        TextView ok = d.findViewById(R.id.dialog_negative);
        assertEquals("确认", ok.getText().toString());
        ok.performClick();
        waitForDialog("修改成功");
        waitFor(() -> names().equals(List.of("卧室", "客厅")));
    }

    @Test
    public void unbindShrinksList() throws Exception {
        open("13800100002", 2);
        menu(0, "解绑");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("确认解绑?", ((TextView) d.findViewById(R.id.message)).getText().toString());
        d.findViewById(R.id.dialog_positive).performClick();
        waitForDialog("解绑成功");
        waitFor(() -> names().equals(List.of("书房")));
    }
}
