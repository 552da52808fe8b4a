package com.selrorel.qixin.utils;

public class Constance {
	public static final String RemmberLOGIN = "RemmberLOGIN";
}
