/*
 * Uses the same confirm layout, with R.id.input made visible and returned by getMessage().
 */
package com.selrorel.qixin.view;

import android.content.Context;

import com.comix.safebox.R;

/**
 * 确认对话框, 提示处为密码输入框
 */
public class CustomDialog4 extends CustomDialog2 {

    public CustomDialog4(Context context) {
        super(context, R.id.input);
    }
}
