package com.selrorel.qixin.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new InternalListView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView lv = getRefreshableView();
        View first = lv.getChildAt(0);
        return lv.getCount() == 0 || lv.getFirstVisiblePosition() == 0 && first != null
                && first.getTop() >= lv.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView lv = getRefreshableView();
        View last = lv.getChildAt(lv.getChildCount() - 1);
        return lv.getCount() == 0 || lv.getLastVisiblePosition() == lv.getCount() - 1 && last != null
                && last.getBottom() <= lv.getHeight() - lv.getPaddingBottom();
    }

    private class InternalListView extends ListView implements EmptyViewMethodAccessor {
        InternalListView(Context context) {
            super(context);
        }

        /** 空 View 放进外层容器, 与列表同位置 */
        @Override
        public void setEmptyView(View emptyView) {
            if (emptyView.getParent() == null) {
                PullToRefreshListView.this.addView(emptyView, 2, new LinearLayout.LayoutParams(-1, 0, 1f));
            }
            setEmptyViewInternal(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
