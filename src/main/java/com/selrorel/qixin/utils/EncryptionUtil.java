package com.selrorel.qixin.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtil {
	private static final String KEY = "Sbx#Req!Key2016a";
	private static final String KEY2 = "Sbx#Rsp!Key2016b";

	public static String toAes(String s) {
		return aes(Cipher.ENCRYPT_MODE, KEY, s);
	}

	public static String toAes2(String s) {
		return aes(Cipher.ENCRYPT_MODE, KEY2, s);
	}

	public static String deAes2(String s) {
		return aes(Cipher.DECRYPT_MODE, KEY2, s);
	}

	private static String aes(int mode, String key, String s) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			if (mode == Cipher.ENCRYPT_MODE) {
				byte[] out = cipher.doFinal((s == null ? "" : s).getBytes("UTF-8"));
				return Base64.encodeToString(out, Base64.NO_WRAP);
			}
			return new String(cipher.doFinal(Base64.decode(s, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
