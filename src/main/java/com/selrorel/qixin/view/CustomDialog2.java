/*
 * Shows the dialog_confirm layout without a title bar, exposing one view as its message plus click
 * hooks for the two buttons. The protected constructor chooses which view in that layout serves as
 * the message and makes it visible; the public one uses R.id.message.
 */
package com.selrorel.qixin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.comix.safebox.R;

/**
 * 确认对话框: 提示文字 + 确定/取消
 */
public class CustomDialog2 extends Dialog {
    private final TextView message;

    public CustomDialog2(Context context) {
        this(context, R.id.message);
    }

    protected CustomDialog2(Context context, int messageId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        // getMessage() returns this view; the ID passed in must name a TextView in dialog_confirm.
        message = (TextView) findViewById(messageId);
        message.setVisibility(View.VISIBLE);
    }

    public TextView getMessage() {
        return message;
    }

    /**
     * Only sets the click listener; nothing here dismisses the dialog, so the listener has to do
     * it.
     */
    public void setOnPositiveListener(View.OnClickListener l) {
        findViewById(R.id.dialog_positive).setOnClickListener(l);
    }

    public void setOnNegativeListener(View.OnClickListener l) {
        findViewById(R.id.dialog_negative).setOnClickListener(l);
    }
}
