/*
 * Answers external-storage questions from Environment's state string and turns relative paths into
 * absolute ones under the storage root. The path methods depend on getExternalStorageRoot yielding
 * null unless storage is mounted.
 */
package com.melderio.eventship.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtil {
	/**
	 * storage unit:Byte
	 */
	public static final int UNIT_BYTE = 1;
	/**
	 * storage unit:KB
	 */
	public static final int UNIT_KB = 2;
	/**
	 * storage unit:MB
	 */
	public static final int UNIT_MB = 3;

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Any state except read-only counts as writable, including unmounted states, which is why
		// the path methods also need a mounted root.
		if (!state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			return true;
		}
		return false;
	}

	public static boolean isExternalStorageReadable() {
		return isExternalStorageMounted();
	}

	/**
	 * Returns -1 when storage isn't mounted or unit is not one of the UNIT constants. Example: a
	 * block size of 4096 with 262144 free blocks gives 1073741824 bytes, 1048576 KB or 1024 MB.
	 */
	public static long getExternalStorageAvailableSize(final int unit) {
		long size = -1L;
		if (isExternalStorageReadable()) {
			File root = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(root.getPath());
			long blockSize = statFs.getBlockSize();
			long availableBlocks = statFs.getAvailableBlocks();
			switch (unit) {
			case UNIT_BYTE:
				size = blockSize * availableBlocks;
				break;
			case UNIT_KB:
				size = blockSize * availableBlocks / 1024L;
				break;
			case UNIT_MB:
				size = blockSize * availableBlocks / 1024L / 1024L;
				break;
			}
		}
		return size;
	}

	public static File getExternalStorageRoot() {
		File root = null;
		if (isExternalStorageMounted()) {
			root = Environment.getExternalStorageDirectory();
		}
		return root;
	}

	/**
	 * Returns null when storage is read-only or not mounted. A missing folder is created before its
	 * path is returned.
	 */
	public static String getExternalFilePath(String relativePath) {
		String absPath = null;
		if (isExternalStorageWritable()) {
			File root = getExternalStorageRoot();
			if (root != null) {
				// relativePath is joined to the root with a slash, e.g. root /storage/x and a/b
				// give /storage/x/a/b.
				File file = new File(root + "/" + relativePath);
				if (!file.exists()) {
					FileUtil.mkdirs(file);
				}
				absPath = file.getAbsolutePath();
			}
		}
		return absPath;
	}
	/**
	 * returns the absolute path, creating it if it does not exist;
	 * null if it can't be created
	 * @param relativePath
	 * @return
	 */
	public static String getExternalFilePathCreated(String relativePath) {
		String absPath = null;
		// Requires storage to be both mounted and not read-only; if the path is missing and
		// creating it throws IOException, null is returned.
		if (isExternalStorageMounted() && isExternalStorageWritable()) {
			File root = getExternalStorageRoot();
			if (root != null) {
				File file = new File(root + "/" + relativePath);
				if (!file.exists()) {
					try {
						FileUtil.createFileOrThrow(file);
					} catch (IOException e) {
						return absPath;
					}
				}
				absPath = file.getAbsolutePath();
			}
		}
		return absPath;
	}

}
