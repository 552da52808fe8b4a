package com.selrorel.qixin.activity;

import android.os.Bundle;
import android.text.InputType;

public class SetAgeActivity extends SetNicknameActivity {
	{
		key = "age";
		title = "修改年龄";
		hint = "请输入年龄";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		et_content.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
