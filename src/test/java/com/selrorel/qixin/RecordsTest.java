/*
 * Robolectric tests of a safe's records screen, whose two PullToRefreshListView tabs list alarm
 * and open records. The static helpers count rows and read a row's cause text by asking the
 * adapter for that row's view. They also fake a finger drag so a list can be pulled past either
 * end. Records are first produced through DetailTest.keypad: a wrong code gives a 密码错误 alarm and
 * the safe's code gives 开箱 open records. Only then is the screen opened, for paging, a failing
 * refresh and a recreated screen.
 */
package com.selrorel.qixin;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.activity.PushActivity;
import com.selrorel.qixin.listview.PullToRefreshListView;
import com.selrorel.qixin.utils.HttpUri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordsTest extends AppTest {
    static int rows(PullToRefreshListView v) {
        return v.getRefreshableView().getAdapter().getCount();
    }

    static String cause(PullToRefreshListView v, int i) {
        ListView lv = v.getRefreshableView();
        // getView is given a null convertView, so the adapter must build a fresh view for position
        // i even when that row is off screen.
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_cause)).getText().toString();
    }

    /** Drags a finger 300 px from height y of the view, up (s = -1) or down (s = 1). */
    static void drag(View v, float y, int s) {
        // All events share one down and event time. The moves go in 20 px steps from 20 to 300 px,
        // 15 ACTION_MOVE events, and the finger is lifted at 300 px.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 20; dy <= 300; dy += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y + s * dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + s * 300, 0));
    }

    /** Scrolls to one end of the list and drags it past the threshold: up from the end, or down from the top. */
    static void pull(PullToRefreshListView v, boolean up) {
        ListView lv = v.getRefreshableView();
        // Selecting the last (or first) row and idling the main looper for 100 ms lets the list
        // lay out at that end before the drag begins.
        lv.setSelection(up ? lv.getCount() - 1 : 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The finger lands 5 px inside the bottom edge for an upward pull, or 5 px below the top
        // for a downward one, so the down event hits the view.
        drag(v, up ? v.getHeight() - 5 : 5, up ? -1 : 1);
    }

    @Test
    public void alarmAndOpenRecordsWithPaging() throws Exception {
        assertTrue(DetailTest.keypad("SB0002", "999999").contains("021450010000000100"));
        // 21 correct entries is one more than the 20 rows the first page is expected to show, so
        // the load-more pull below has something to add.
        for (int i = 0; i < 21; i++) assertTrue(DetailTest.keypad("SB0002", SAFE_PWD).contains("021450010000000101"));
        DetailActivity d = DetailTest.detail("13800090021", "在线", "SB0002");
        click(d, R.id.ll_bjjl);
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(PushActivity.class.getName(), i.getComponent().getClassName());
        PushActivity a = Robolectric.buildActivity(PushActivity.class, i).setup().get();
        ViewGroup tabs = a.findViewById(R.id.fragment_container);
        PullToRefreshListView alarms = (PullToRefreshListView) tabs.getChildAt(0), opens = (PullToRefreshListView) tabs.getChildAt(1);
        waitFor(() -> rows(alarms) > 0);
        assertEquals("密码错误", cause(alarms, 0));
        click(a, R.id.tv_jl);
        // The first page must hold exactly 20 rows, so any row past the 20th can only come from
        // the load-more pull.
        waitFor(() -> rows(opens) == 20);
        assertEquals("开箱", cause(opens, 0));
        pull(opens, true);
        waitFor(() -> rows(opens) > 20);
        pull(opens, true);
        // A second pull finds nothing more and must say so with a toast.
        waitFor(() -> "数据已经加载完了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshThatFailsAndRecreatedScreen() throws Exception {
        // Six open records are enough for the open list to have rows before the failing refresh.
        for (int i = 0; i < 6; i++) assertTrue(DetailTest.keypad("SB0002", SAFE_PWD).contains("021450010000000101"));
        account("13800160021", "pw9", "SB0002");
        ActivityController<PushActivity> c = Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("deviceCode", "SB0002")).setup();
        // Recreating right after setup checks that the restored screen still holds exactly two
        // lists, not duplicates.
        c.recreate();
        PushActivity a = c.get();
        ViewGroup tabs = a.findViewById(R.id.fragment_container);
        assertEquals(2, tabs.getChildCount());
        PullToRefreshListView opens = (PullToRefreshListView) tabs.getChildAt(1);
        click(a, R.id.tv_jl);
        waitFor(() -> opens.isShown() && rows(opens) > 0);
        HttpUri.Uri += "/down"; // the records request now answers 404
        // A downward pull from the top starts a refresh against the address that now fails.
        pull(opens, false);
        ListView lv = opens.getRefreshableView();
        drag(lv, lv.getHeight() - 5, -1); // and scrolls the list while it reloads
        waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed reload, the list must show no rows at all rather than keep the old
        // ones.
        assertEquals(0, lv.getCount());
    }
}
