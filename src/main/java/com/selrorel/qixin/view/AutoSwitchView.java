/*
 * Moves a ViewPager to the next page every 3000 ms while it is attached to a window, wrapping from
 * the last page back to the first with a smooth scroll. Scheduling starts in onAttachedToWindow
 * and stops in onDetachedFromWindow.
 */
package com.selrorel.qixin.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 轮播图: 显示期间每隔几秒切到下一页
 */
public class AutoSwitchView extends ViewPager {
    private static final long INTERVAL = 3000;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // With 3 pages the sequence is 0, 1, 2, 0; with no adapter or fewer than 2 pages
                // the move is skipped.
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            // Reposts itself every time, so the loop keeps running and picks up an adapter that is
            // set later.
            postDelayed(this, INTERVAL);
        }
    };

    public AutoSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        postDelayed(next, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending callback ends the loop once the view leaves the window.
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
