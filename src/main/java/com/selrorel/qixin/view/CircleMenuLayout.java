/*
 * Lays out a centre button plus up to six device items on a ring around it, and forwards their
 * clicks to the listener. setMenuItemIconsAndTexts rebuilds every child and tags each with its
 * slot number or CENTER. onMeasure sizes each child to a quarter of the layout's shorter side, and
 * onLayout places each child by its tag. Every child must therefore come from
 * setMenuItemIconsAndTexts, since onLayout casts each tag to Integer.
 */
package com.selrorel.qixin.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.comix.safebox.R;
import com.selrorel.qixin.model.Device;

import java.util.List;

/**
 * 圆环菜单: 6 个设备位 + 中间的添加按钮
 */
public class CircleMenuLayout extends ViewGroup {
    /** 设备依次占用的位置, 位置 0 在正上方, 顺时针编号 */
    private static final int[] FILL_ORDER = {0, 5, 1, 2, 4, 3};
    /**
     * Slots are numbered 0 to 5 clockwise from the top; CENTER tags the middle button.
     */
    private static final int SLOTS = 6, CENTER = -1;
    private OnMenuItemClickListener listener;

    public interface OnMenuItemClickListener {
        void itemClick(View view, int pos);

        void itemSelectClick(int pos);

        void itemCenterClick(View view);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener l) {
        listener = l;
    }

    public void setMenuItemIconsAndTexts(int[] imgs, String[] texts, List<Device> list) {
        // Clearing first means each call fully replaces the previous menu instead of adding to it.
        removeAllViews();
        View center = View.inflate(getContext(), R.layout.view_circle_center, null);
        center.setTag(CENTER);
        center.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.itemCenterClick(v);
            }
        });
        addView(center);
        // For n devices, the first n entries of FILL_ORDER are marked as used; a list longer than
        // six is cut to six.
        boolean[] used = new boolean[SLOTS];
        int n = Math.min(list.size(), SLOTS);
        for (int i = 0; i < n; i++) {
            used[FILL_ORDER[i]] = true;
        }
        // Devices are then handed out in slot order, not fill order. With 3 devices the used slots
        // are 0, 5 and 1, so devices 0, 1 and 2 land in slots 0, 1 and 5.
        int d = 0;
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!used[slot]) continue;
            // imgs and texts are indexed by slot, so each needs an entry for every slot that can
            // be used; an empty nickname falls back to texts[slot].
            String name = list.get(d++).getNickName();
            View item = View.inflate(getContext(), R.layout.view_circle_item, null);
            ((ImageView) item.findViewById(R.id.circle_item_image)).setImageResource(imgs[slot]);
            ((TextView) item.findViewById(R.id.circle_item_text))
                    .setText(TextUtils.isEmpty(name) ? texts[slot] : name);
            item.setTag(slot);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the slot number, not the device's index in the list.
                    if (listener != null) listener.itemClick(v, (Integer) v.getTag());
                }
            });
            addView(item);
        }
    }

    private int diameter() {
        return Math.min(getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 300 dp is the wanted size: resolveSize returns it when the spec is unspecified, caps it
        // at an AT_MOST limit, and gives way to an EXACTLY spec.
        int def = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
        // diameter() reads the measured size just set, so this line must follow
        // setMeasuredDimension.
        int item = MeasureSpec.makeMeasureSpec(diameter() / 4, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(item, item);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int size = diameter() / 4;
        // This radius puts the outer item edges on the boundary of the square. For example,
        // diameter 400 gives 100-pixel items and radius 150, so with cy 200 slot 0 spans 0 to 100
        // vertically.
        double radius = (diameter() - size) / 2.0;
        // The centre is the layout's own middle, so a layout wider than it is tall keeps the ring
        // centred horizontally.
        int cx = (r - l) / 2, cy = (b - t) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int slot = (Integer) child.getTag();
            int x = cx, y = cy;
            if (slot != CENTER) {
                // Subtracting 90° puts slot 0 at the top. Because y grows downward, larger angles
                // run clockwise; for example, slot 1 at -30° sits up and to the right.
                double a = Math.toRadians(slot * 360.0 / SLOTS - 90);
                x += (int) (radius * Math.cos(a));
                y += (int) (radius * Math.sin(a));
            }
            child.layout(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        }
    }
}
