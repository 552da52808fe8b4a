/*
 * Gives a BaseDialog.Builder under its own name, adding no behaviour of its own.
 */
package com.selrorel.qixin.view;

import android.content.Context;

public class AbnormalDialog {

    public static class Builder extends BaseDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
