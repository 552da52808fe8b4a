/*
 * Returns the hardware address of the interface named wlan0 as colon-separated uppercase hex
 * pairs. It returns an empty string when no such interface has an address or when the lookup
 * throws.
 */
package com.selrorel.qixin.utils;

import java.net.NetworkInterface;
import java.util.Collections;

public class MacUtils {
	public static String getMacAddr() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// %02X prints a byte as its unsigned value, so bytes {0x0A, -1} give "0A:FF";
					// the separator goes before every pair except the first.
					sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
