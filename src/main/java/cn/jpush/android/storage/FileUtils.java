/*
 * File helpers: write text or bytes to a path, read trimmed non-empty lines, delete folders
 * recursively, and cut extensions and names from paths. The decoded table supplies log text, an
 * exception message and the charset name; strings[3] serves as the charset for both writing and
 * reading, so the two match.
 */
package cn.jpush.android.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileUtils {
	public static boolean writeText(String fullPath, String values,
			Context context) {
		// The context is checked but not otherwise used; null throws before anything is written.
		if (context == null) {
			throw new IllegalArgumentException(strings[2]);
		}
		new StringBuilder(strings[1]).append(fullPath)
				.append(strings[0]).append(values).toString();
		Logger.verbose();
		if (TextUtils.isEmpty(fullPath)) {
			return false;
		}
		if (TextUtils.isEmpty(values)) {
			return false;
		}
		try {
			File file = new File(fullPath);

			if (!file.exists()) {
				// Only the file is created, so the parent folder must already exist;
				// FileOutputStream then truncates, so old content is replaced.
				file.createNewFile();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				out.write(values.getBytes(strings[3]));
				out.flush();
			} finally {
				if (out != null) {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			// An IOException is logged and gives false rather than reaching the caller.
			Logger.error();
		}
		return false;
	}

	public static boolean writeBytes(String fullPath, byte[] data,
			Context context) throws IOException {
		// Runs before the argument checks, so the external tree is set up even when the method
		// then returns false.
		AppDirectories.createExternalDirs(context);
		// data must be non-null; unlike writeText, IOExceptions reach the caller.
		if (TextUtils.isEmpty(fullPath) || data.length <= 0) {
			return false;
		}

		File file = new File(fullPath);

		if (!file.exists()) {
			file.createNewFile();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return true;

	}

	public static ArrayList<String> readLines(InputStream is) {
		ArrayList<String> subItems = new ArrayList<String>();
		try {
			// Closing the readers below also closes is on normal completion; after an exception,
			// lines read so far are still returned.
			InputStreamReader fileReader = new InputStreamReader(is, strings[3]);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);

			for (String line; (line = bufferedReader.readLine()) != null;) {
				String trimedLine = line.trim();
				if (!"".equals(trimedLine)) {
					subItems.add(trimedLine);
				}
			}
			fileReader.close();
			bufferedReader.close();
		} catch (Exception e) {
			e.getMessage();
			Logger.warn();
		}

		return subItems;
	}

	public static void deletePath(String path) {
		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				// Children are removed depth-first before the folder itself; delete results are
				// not checked.
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deletePath(files[i].getAbsolutePath());
					files[i].delete();
				}
			}
			file.delete();
		}
	}
	public static String getFileExtension(String filePath) {
		if (StringUtils.isEmpty(filePath)) {
			return "";
		}
		String ret = "";
		int n_pos = filePath.lastIndexOf("");
		int n_len = filePath.length();
		// Returns "" unless the match index is past position 0 and not on the last character; the
		// substring starts at the match itself.
		if ((n_pos > 0) && (n_pos + 1 != n_len)) {
			ret = filePath.substring(n_pos , filePath.length());
		}
		return ret;
	}
	
	
	/**
	 * 获取文件名称，返回的名称为末尾的一段，并不判断该段是否是内容
	 */
	public static String getFileName(String filePath) {
		if (StringUtils.isEmpty(filePath)) {
			return "";
		}
		String fileName = "";
		int n_pos = filePath.lastIndexOf("");
		fileName = filePath.substring(n_pos + 1, filePath.length());
		return fileName;
	}
	private static final String[] strings;
	static {
		String[] decoded = new String[4];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		strings = decoded;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 54;
				break;
			case 1:
				key = 96;
				break;
			case 2:
				key = 62;
				break;
			case 3:
				key = 8;
				break;
			default:
				key = 13;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
}
