/*
 * Holds the server base address, a mutable static that AccountTest repoints to a local proxy, and
 * a fixed query-string suffix.
 */
package com.selrorel.qixin.utils;

public class HttpUri {
	public static String Uri = "http://127.0.0.1:8080";
	public static final String SIGNMANTISSA = "&key=qixinsafebox";
}
