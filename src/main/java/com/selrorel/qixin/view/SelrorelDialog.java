/*
 * Builds a BaseDialog whose content is the dialog_password layout, inflated in the Builder
 * constructor. newDialog() is overridden to return a SelrorelDialog, which is what makes the cast
 * in create() hold. Calling setContentView later replaces the password view.
 */
package com.selrorel.qixin.view;

import android.content.Context;
import android.view.View;

import com.comix.safebox.R;

/**
 * 输入保险箱密码的对话框, 输入框 id 为 input
 */
public class SelrorelDialog extends BaseDialog {

    public SelrorelDialog(Context context) {
        super(context);
    }

    public static class Builder extends BaseDialog.Builder {
        public Builder(Context context) {
            super(context);
            setContentView(View.inflate(context, R.layout.dialog_password, null));
        }

        @Override
        protected BaseDialog newDialog() {
            return new SelrorelDialog(context);
        }

        @Override
        public SelrorelDialog create() {
            return (SelrorelDialog) super.create();
        }
    }
}
