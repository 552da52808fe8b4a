/*
 * Hashes the UTF-8 bytes of a string with MD5 into 32 uppercase hex digits, and returns an empty
 * string on any exception, null input included.
 */
package com.selrorel.qixin.utils;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Md5 {
	public String getMD5ofStr(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032X puts back the leading zeros that the
			// BigInteger drops.
			return String.format("%032X", new BigInteger(1, digest));
		} catch (Exception e) {
			return "";
		}
	}
}
