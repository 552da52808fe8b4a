/*
 * Keeps one loading dialog in a static field. show() closes any current dialog before building and
 * showing a new one for the given context; CancleDilog() closes it and clears the field.
 */
package com.selrorel.qixin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.comix.safebox.R;

/**
 * 全局唯一的加载进度框
 */
public class CustomProgress extends Dialog {
    /**
     * Holds the shown dialog, and with it that dialog's context, until CancleDilog() runs.
     */
    private static CustomProgress dialog;

    private CustomProgress(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
    }

    public static CustomProgress show(Context context, CharSequence message, boolean cancelable,
            OnCancelListener cancelListener) {
        // Closing first makes a second show() replace the current dialog instead of stacking a new
        // one on top.
        CancleDilog();
        dialog = new CustomProgress(context);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        // Touches outside never close it; only the back key does, and only when cancelable is
        // true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static void CancleDilog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 所在窗口已销毁
            }
        }
        // Cleared even when nothing was showing or dismiss threw, so the next show() starts fresh.
        dialog = null;
    }
}
