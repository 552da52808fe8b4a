package com.selrorel.qixin.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

public class DataCleanManager {
	public static String getTotalCacheSize(Context context) throws Exception {
		double size = getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
		String[] units = { "KB", "MB", "GB" };
		size /= 1024;
		if (size < 1) {
			return "0K";
		}
		int i = 0;
		while (size >= 1024 && i < units.length - 1) {
			size /= 1024;
			i++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[i]);
	}

	public static void clearAllCache(Context context) {
		deleteContents(context.getCacheDir());
		deleteContents(context.getExternalCacheDir());
	}

	private static long getFolderSize(File dir) {
		long size = 0;
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getFolderSize(f) : f.length();
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteContents(f);
				f.delete();
			}
		}
	}
}
