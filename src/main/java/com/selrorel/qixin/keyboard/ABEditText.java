package com.selrorel.qixin.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class ABEditText extends EditText {

    public ABEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ABEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
