/*
 * Provides a dialog without a title bar, holding a title, an optional content view and up to two
 * buttons, filled in by a Builder. The Builder only records settings; create() then makes a fresh
 * dialog through newDialog(), which subclasses override to return their own type. It fills the
 * dialog_base layout from those settings and returns the dialog unshown. Builder.dismiss() closes
 * only the dialog from the most recent create().
 */
package com.selrorel.qixin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.comix.safebox.R;

/**
 * 标题 + 内容 + 按钮的对话框, ErrorDialog/AbnormalDialog/AbnormalDialog1/SelrorelDialog 共用
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        // requestWindowFeature has to come before setContentView, which is why the title is
        // removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);
    }

    public static class Builder {
        protected final Context context;
        private String title, positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;
        private View contentView;
        /**
         * The last dialog produced by create(), kept so that dismiss() can close it.
         */
        private BaseDialog dialog;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public View getContentView() {
            return contentView;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        protected BaseDialog newDialog() {
            return new BaseDialog(context);
        }

        public BaseDialog create() {
            final BaseDialog d = newDialog();
            // Each create() replaces the remembered dialog, so dismiss() no longer reaches earlier
            // ones.
            dialog = d;
            ((TextView) d.findViewById(R.id.dialog_title)).setText(title);
            // With no content view, the content frame stays empty.
            if (contentView != null) {
                // A view can have only one parent, so it is detached first. A second create()
                // therefore moves the same content view out of the earlier dialog into the new
                // one.
                if (contentView.getParent() != null) {
                    ((ViewGroup) contentView.getParent()).removeView(contentView);
                }
                ((FrameLayout) d.findViewById(R.id.dialog_content)).addView(contentView);
            }
            // Both buttons are bound on every create(), so a button whose text was never set ends
            // up hidden.
            bind(d, R.id.dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            bind(d, R.id.dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return d;
        }

        private void bind(final BaseDialog d, int id, String text,
                final DialogInterface.OnClickListener l, final int which) {
            Button b = (Button) d.findViewById(id);
            // A null text hides the button completely instead of showing it blank.
            if (text == null) {
                b.setVisibility(View.GONE);
                return;
            }
            b.setText(text);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener receives the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and
                    // must dismiss the dialog itself; with no listener the click just dismisses.
                    if (l != null) {
                        l.onClick(d, which);
                    } else {
                        d.dismiss();
                    }
                }
            });
        }

        public void dismiss() {
            // Does nothing before create() has run or when the dialog is already hidden.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
