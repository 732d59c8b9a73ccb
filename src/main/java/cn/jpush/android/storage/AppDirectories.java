/*
 * Works out, creates and clears this app's storage directories. A decoded string table, filled
 * once when the class loads, supplies path segments, a preference key and a file-name pattern.
 * getOrCreateExternalRoot picks a root segment on first use and stores it in the default
 * SharedPreferences, so later calls reuse it. createExternalDirs, getExternalSubDir and
 * getExternalSecondaryDir build fixed subfolders under that root on external storage.
 * getDataDirectory falls back to the internal files dir, with pruning, when storage is not
 * mounted.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppDirectories {
	/**
	 * Index roles as used below: 0 is the preference key for the external root, 2 the base path
	 * segment, 4 and 5 two subfolder segments, 6 the cleanup pattern; 1 and 3 only feed log text
	 * that is built and dropped.
	 */
	private static final String[] strings;
	/**
	 * Wrapped in separators on both sides, so it can follow getFilesDir() directly and be followed
	 * by a child name.
	 */
	public static final String rootDirName;
	
	static {
		String[] decoded = new String[7];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		strings = decoded;
		StringBuilder builder = new StringBuilder().append(File.separator);
		rootDirName = builder.append(decode("")).append(File.separator).toString();
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		// The key depends only on the position modulo 5: index 7 gives 7 % 5 = 2, key 72. XOR
		// undoes itself, so the same routine both encodes and decodes.
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 120;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 68;
				break;
			default:
				key = 74;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}

	public final static String ensureFilesSubDir(Context context, String subDir) {
		// Files dir and subDir are joined with no separator, so subDir must begin with one; mkdir
		// makes only the last level, and the path is returned whether or not it succeeded.
		String programRoot = context.getFilesDir() + "";
		File root = new File(programRoot + subDir);
		if (!root.exists()) {
			root.mkdir();
		}
		return programRoot + subDir + "";
	}
	
	private static String withTrailingSeparator(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return "";
		}

        // Appends a separator unless the last one sits at index 0: "/sdcard" is returned as is,
        // "/storage/emulated/0" becomes "/storage/emulated/0/".
        filePath = filePath.lastIndexOf(File.separator) == 0 ? filePath : filePath + File.separator;
		return filePath;
	}

	public static void createExternalDirs(Context ctx) {
		// Without mounted external storage, nothing is created and only a warning is logged.
		if (!PushDeviceHelper.isExternalStorageMounted()) {
			Logger.warn();
			return;
		}
		// On first use this may write the preference and create the base folder.
		String externalRoot = getOrCreateExternalRoot(ctx);
		// The raw absolute path is joined straight to the root segment, as getOrCreateExternalRoot
		// does when it builds its own path.
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File root = new File(rootPath + externalRoot);
		
		if (!root.isDirectory()) {
			root.mkdirs();
		}

		File deviceDir = new File(rootPath + externalRoot + strings[4]);
		if (!deviceDir.isDirectory()) {
			deviceDir.mkdirs();
		}
		
		File notificationDir = new File(rootPath + externalRoot + strings[5]);
		if (!notificationDir.isDirectory()) {
			notificationDir.mkdirs();
		}
		
		// This folder takes an explicit separator before the package name, unlike the two fixed
		// segments above.
		File storeDir = new File(rootPath + externalRoot + File.separator + ctx.getPackageName());
		if (!storeDir.isDirectory()) {
			storeDir.mkdirs();
		}

	}
	
	private static boolean deleteRecursively(File file) {
		// The result reports only whether the top-level delete succeeded; failures on children are
		// ignored, and an exception is logged and gives false.
		boolean result = false;
		try {
			if (file.exists()) {
				if (file.isFile()) {
					result = file.delete();
				} else {
					String[] files = file.list();
					for (String path : files) {
						File entry = new File(file, path);
						if (entry.isDirectory()) {
							// Subfolders are emptied through recursion before this folder's own
							// delete, which would fail on a non-empty folder.
							deleteRecursively(entry);
						} else {
							entry.delete();
						}
					}
					result = file.delete();
				}
			}
		} catch (Exception e) {
			Logger.warn();
		}
		return result;
	}
	
	public static String getExternalSubDir(Context ctx) {
		// Returns "" when storage is not mounted, so callers must check before using the result as
		// a path.
		if (!PushDeviceHelper.isExternalStorageMounted()) {
			return "";
		}
		
		String externalRoot = getOrCreateExternalRoot(ctx);
		String myAppDirRootPath = withTrailingSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
		myAppDirRootPath = myAppDirRootPath + externalRoot + strings[4];
		File dir = new File(myAppDirRootPath);
		// A missing subfolder triggers createExternalDirs, which builds the whole tree, not just
		// this folder.
		if (!dir.isDirectory()) {
			AppDirectories.createExternalDirs(ctx);
		}
		// Ends with a separator, so a file name can be appended directly; getExternalSecondaryDir
		// returns its path without one.
		return myAppDirRootPath + File.separator;
	}

	// Directory for the given name: on external storage when mounted, otherwise under the
	// internal files dir, where the last sorted entry is removed once there are more than 10.
	public static String getDataDirectory(Context ctx, String s) {
		if (PushDeviceHelper.isExternalStorageMounted()) {
			// The external branch joins strings[2] and the package name directly and does not use
			// the stored root from getOrCreateExternalRoot.
			String path = (new StringBuilder()).append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(strings[2]).append(ctx.getPackageName()).append(File.separator).append(s).append(File.separator).toString();
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return path;
		} else {
			File rootDir = new File(ctx.getFilesDir() + rootDirName);
			if (rootDir.exists() && rootDir.isDirectory()) {
				File[] files = rootDir.listFiles();
				// Prunes only at 11 or more entries and removes one per call, namely the last in
				// FileAgeComparator order; it runs before the new folder is made, so the count can
				// climb back to 11.
				if (files.length > 10) {
					Arrays.sort(files, new FileAgeComparator());
					deleteRecursively(files[files.length - 1]);
				}
			}
			String programRoot = ctx.getFilesDir() + rootDirName + s;
			File root = new File(programRoot);
            if (!root.exists()) {
                root.mkdirs();
            }
			// Unlike the external branch, this path has no trailing separator.
			return programRoot + "";
		}
	}
	
	public static String getExternalSecondaryDir(Context ctx) {
		if (!PushDeviceHelper.isExternalStorageMounted()) {
			return "";
		}
		
		String externalRoot = getOrCreateExternalRoot(ctx);
		String myAppDirRootPath = withTrailingSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
		myAppDirRootPath = myAppDirRootPath + externalRoot + strings[5];
		File dir = new File(myAppDirRootPath);
		if (!dir.isDirectory()) {
			AppDirectories.createExternalDirs(ctx);
		}
		// Same lookup as getExternalSubDir but for segment strings[5].
		return myAppDirRootPath + "";
	}
	
	public static void cleanupFiles(Context ctx) {
		File dir = ctx.getFilesDir();
		File[] files = dir.listFiles();
		for (File f : files) {
			String name = f.getName();
			boolean result = false;
			if (!TextUtils.isEmpty(name)) {
				// matches() needs the whole name to fit the pattern; a partial match is not
				// enough.
				Pattern p = Pattern.compile(strings[6]);
				Matcher m = p.matcher(name);
				result = m.matches();
			}
			if (result) {
				// A match is removed with FileUtils.deletePath, so matching folders go together
				// with their contents.
				FileUtils.deletePath(f.getAbsolutePath());
			}
			
		}
	}

	private static String getOrCreateExternalRoot(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored value means no root has been chosen yet; once saved, the branch below is
        // skipped for good.
        String root = preferences.getString(strings[0], "");
		if (TextUtils.isEmpty(root)) {
			String base = strings[2];
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + base;
			File dir = new File(path);
			if (dir.exists()) {
				List<String> walletDirs = new ArrayList<String>();
				File [] subFiles = dir.listFiles();
				// A null listing is treated as an empty folder.
				for (File f : subFiles != null ? subFiles : new File[0]) {
					if (f.isDirectory()) {
						walletDirs.add(f.getName());
						new StringBuilder(strings[3]).append(f.getName()).toString();
						Logger.verbose();
					}
				}
				int count = walletDirs.size();
				if (count > 0) {
					// Picks the middle entry by index: 5 folders give index 2, 4 folders also give
					// 2. listFiles order is not specified, so the choice can differ across
					// devices.
					int pointFinger = count / 2;
					root = base + walletDirs.get(pointFinger);
				} else {
					// A 5-character UUID prefix, hex digits only, names a new root; that subfolder
					// itself is not created here.
					root = base + UUID.randomUUID().toString().substring(0, 5);
				}
				
			} else {
				dir.mkdirs();
				root = base + UUID.randomUUID().toString().substring(0, 5);
			}
			new StringBuilder(strings[1]).append(root).toString();
			Logger.info();
            // commit() writes synchronously, so the choice is stored before the method returns.
            preferences.edit().putString(strings[0], root).commit();
		}
		return root;
	}
}
