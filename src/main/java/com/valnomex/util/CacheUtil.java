/*
 * Adds up file sizes under a folder, formats byte counts, and deletes everything inside the cache
 * folders while keeping the folders themselves.
 */
package com.valnomex.util;

import android.content.Context;

import java.io.File;

// Sizes and clears the app's cache folders for the settings screen.
public class CacheUtil {

	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] files = file.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				size += getFolderSize(files[i]);
			} else {
				size += files[i].length();
			}
		}
		return size;
	}

	/**
	 * Sizes below 1024 KB are shown in KB, even below one kilobyte: 512 bytes gives 0.50KB, 1536
	 * gives 1.50KB and 5242880 gives 5.00MB.
	 */
	public static String formatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1024) {
			return String.format("%.2fKB", kiloByte);
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1024) {
			return String.format("%.2fMB", megaByte);
		}
		return String.format("%.2fGB", megaByte / 1024);
	}

	public static String getCacheSize(File file) throws Exception {
		return formatSize(getFolderSize(file));
	}

	//清除内部和外部缓存目录, 以及给出的其他目录里的文件
	public static void clearAllCache(Context context, String[] filePaths) {
		clearFolder(context.getCacheDir());
		clearFolder(context.getExternalCacheDir());
		for (String filePath : filePaths) {
			clearFolder(new File(filePath));
		}
	}

	private static void clearFolder(File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Each child is emptied before it is deleted, because a directory can only be deleted
			// when it is empty. For a plain file listFiles returns null, which ends the recursion.
			clearFolder(file);
			file.delete();
		}
	}
}
