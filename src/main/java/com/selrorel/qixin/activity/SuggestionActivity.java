package com.selrorel.qixin.activity;

import com.comix.safebox.R;

public class SuggestionActivity extends SetNicknameActivity {
	{
		layout = R.layout.activity_feedback;
		key = "content";
		path = "/user/suggestion.do";
		title = "意见反馈";
		hint = "请输入您的意见或建议";
	}
}
