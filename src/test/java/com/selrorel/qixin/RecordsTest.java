package com.selrorel.qixin;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.activity.DetailActivity;
import com.selrorel.qixin.activity.PushActivity;
import com.selrorel.qixin.listview.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_cause)).getText().toString();
    }

    /** Scrolls to the end of the list and drags it up past the threshold. */
    static void pullUp(PullToRefreshListView v) {
        ListView lv = v.getRefreshableView();
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() - 5;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int dy = 20; dy <= 300; dy += 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    @Test
    public void alarmAndOpenRecordsWithPaging() throws Exception {
        assertTrue(DetailTest.keypad("SB0002", "999999").contains("021450010000000100"));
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
        waitFor(() -> rows(opens) == 20);
        assertEquals("开箱", cause(opens, 0));
        pullUp(opens);
        waitFor(() -> rows(opens) > 20);
        pullUp(opens);
        waitFor(() -> "数据已经加载完了".equals(ShadowToast.getTextOfLatestToast()));
    }
}
