/*
 * Builds a full-width dialog anchored to the bottom of the screen; option rows are added one by
 * one, and a cancel button closes it. builder() must run first, because it creates the dialog and
 * the row container that setCancelable, setCanceledOnTouchOutside, addSheetItem and show all use.
 * Each row dismisses the dialog and then reports its 1-based position to its own listener.
 */
package com.selrorel.qixin.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comix.safebox.R;

/**
 * 底部弹出的选项列表
 */
public class ActionSheetDialog {
    private final Context context;
    private Dialog dialog;
    private LinearLayout items;

    public enum SheetItemColor {
        /**
         * The hex string is parsed with Color.parseColor each time a row is styled.
         */
        Blue("#037BFF");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        dialog = new Dialog(context);
        // The title feature must be dropped before setContentView, or the request is refused.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_action_sheet);
        Window w = dialog.getWindow();
        w.setGravity(Gravity.BOTTOM);
        w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        items = (LinearLayout) dialog.findViewById(R.id.sheet_items);
        // Cancel only dismisses; no listener is told about it.
        dialog.findViewById(R.id.sheet_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color,
            final OnSheetItemClickListener listener) {
        // Position comes from the rows already present, so the first row added reports 1 and the
        // third reports 3.
        final int which = items.getChildCount() + 1;
        // The row layout's root view must be a TextView for this cast to succeed.
        TextView item = (TextView) View.inflate(context, R.layout.view_sheet_item, null);
        item.setText(text);
        item.setTextColor(Color.parseColor(color.color));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is closed before the listener runs, so listeners do not need to close
                // it themselves.
                dialog.dismiss();
                listener.onClick(which);
            }
        });
        items.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
