package com.selrorel.qixin.fragment;

public class AlarmFragment extends OnOffFragment {
	{
		type = "1";
	}
}
