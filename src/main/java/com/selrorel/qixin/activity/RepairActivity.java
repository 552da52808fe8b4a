package com.selrorel.qixin.activity;

public class RepairActivity extends SuggestionActivity {
	{
		path = "/user/repair.do";
		title = "报修";
		hint = "请描述保险箱的故障";
	}
}
