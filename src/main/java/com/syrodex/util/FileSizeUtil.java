/*
 * Sums file lengths, recursing into folders, then divides the byte count by 1024 once for each
 * unit step above bytes and rounds the result to two decimals.
 */
package com.syrodex.util;

import java.io.File;

/** The size of a file or of a folder's files, in bytes (1), KB (2), MB (3) or GB (4). */
public class FileSizeUtil {

	public static final int SIZETYPE_B = 1;
	public static final int SIZETYPE_KB = 2;
	public static final int SIZETYPE_MB = 3;
	public static final int SIZETYPE_GB = 4;

	public static double getFileOrFilesSize(String filePath, int sizeType) {
		long size = sizeOf(new File(filePath));
		double value = size;
		for (int i = SIZETYPE_B; i < sizeType; i++) {
			value /= 1024;
		}
		// Example: 1536 bytes as KB (type 2) gives 1.5; as MB (type 3) it is about 0.0015, which
		// rounds to 0.0.
		return Math.round(value * 100) / 100.0;
	}

	private static long sizeOf(File file) {
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles gives null for a folder that cannot be read, and that folder then counts as 0
		// bytes.
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				size += sizeOf(f);
			}
		}
		return size;
	}
}
