// Stand-in for baoyz SwipeMenuListView: a ListView whose rows reveal menu buttons when swiped left.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private final int slop;
    private SwipeMenuCreator creator;
    private OnMenuItemClickListener menuListener;
    private OnSwipeListener swipeListener;
    private Row row, openRow;
    private float downX, downY, base;
    private int state; // 0 undecided, 1 swiping, 2 not a swipe

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        this.creator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        openRow = null;
        super.setAdapter(adapter == null ? null : new ListAdapter() {
            public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
            public boolean isEnabled(int p) { return adapter.isEnabled(p); }
            public void registerDataSetObserver(DataSetObserver o) { adapter.registerDataSetObserver(o); }
            public void unregisterDataSetObserver(DataSetObserver o) { adapter.unregisterDataSetObserver(o); }
            public int getCount() { return adapter.getCount(); }
            public Object getItem(int p) { return adapter.getItem(p); }
            public long getItemId(int p) { return adapter.getItemId(p); }
            public boolean hasStableIds() { return adapter.hasStableIds(); }
            public int getItemViewType(int p) { return adapter.getItemViewType(p); }
            public int getViewTypeCount() { return adapter.getViewTypeCount(); }
            public boolean isEmpty() { return adapter.isEmpty(); }

            public View getView(int p, View convertView, ViewGroup parent) {
                Row r = convertView instanceof Row ? (Row) convertView : new Row(getContext());
                r.bind(p, adapter.getView(p, r.content, parent));
                return r;
            }
        });
    }

    private void close() {
        if (openRow != null) {
            openRow.offset(0);
            openRow = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                state = 0;
                View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                row = v instanceof Row ? (Row) v : null;
                if (openRow != null && (row != openRow || downX < getWidth() - openRow.menuWidth)) {
                    close();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                if (state == 0 && (Math.abs(dx) > slop || Math.abs(dy) > slop)) {
                    state = Math.abs(dx) > Math.abs(dy) && row != null && row.menuWidth > 0 ? 1 : 2;
                    if (state == 1) {
                        base = row == openRow ? -row.menuWidth : 0;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (swipeListener != null) {
                            swipeListener.onSwipeStart(row.position);
                        }
                    }
                }
                if (state == 1) {
                    row.offset(Math.max(-row.menuWidth, Math.min(0, base + dx)));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == 1) {
                    state = 0;
                    close();
                    // In this stub, any release left of the down point opens the menu fully. The
                    // library opens it only after a fling or a drag past half the menu width, and
                    // otherwise closes it.
                    if (ev.getX() < downX) {
                        row.offset(-row.menuWidth);
                        openRow = row;
                    }
                    if (swipeListener != null) {
                        swipeListener.onSwipeEnd(row.position);
                    }
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private class Row extends FrameLayout {
        View content;
        LinearLayout menuView;
        SwipeMenu menu;
        int position, menuWidth;

        Row(Context context) {
            super(context);
        }

        void bind(int p, View v) {
            position = p;
            if (v != content) {
                removeView(content);
                content = v;
                addView(v, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            if (menuView == null && creator != null) {
                buildMenu();
            }
            if (this == openRow) {
                openRow = null;
            }
            offset(0);
        }

        private void buildMenu() {
            // This stub builds the menu once per row view with no view type. The library sets the
            // item's view type on each menu so the creator can vary the buttons per type.
            menu = new SwipeMenu();
            creator.create(menu);
            menuView = new LinearLayout(getContext());
            for (int i = 0; i < menu.items.size(); i++) {
                SwipeMenuItem item = menu.items.get(i);
                TextView button = new TextView(getContext());
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                button.setText(item.title);
                button.setTextSize(item.titleSize);
                button.setTextColor(item.titleColor);
                final int index = i;
                button.setOnClickListener(b -> {
                    if (menuListener != null) {
                        menuListener.onMenuItemClick(position, menu, index);
                    }
                    close();
                });
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
                menuWidth += item.width;
            }
            addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }

        /**
         * The offset takes effect at once here, while the library animates opening and closing
         * with a scroller.
         */
        void offset(float x) {
            content.setTranslationX(x);
            if (menuView != null) {
                menuView.setTranslationX(menuWidth + x);
            }
        }
    }
}
