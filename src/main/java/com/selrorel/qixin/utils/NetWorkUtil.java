/*
 * Supplies per-request values: a 16-character alphanumeric nonce drawn from SecureRandom, and the
 * current Unix time in whole seconds as text.
 */
package com.selrorel.qixin.utils;

import java.security.SecureRandom;

public class NetWorkUtil {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getNonce() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			// Each of the 16 characters is chosen independently from the 62 in CHARS, so repeats
			// are possible.
			sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	public static String getTimestamp() {
		// Integer division truncates; for example, 12345678 ms gives "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
}
