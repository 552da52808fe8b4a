package com.selrorel.qixin.netUtils;

public class Util {
	public static byte getHigh(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static byte getLow(int value) {
		return (byte) (value & 0xFF);
	}

	public static int getInt(byte b) {
		return b & 0xFF;
	}
}
