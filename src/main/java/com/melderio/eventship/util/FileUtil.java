/*
 * Small file helpers: creating a file along with its folders, readable sizes, extensions, an icon
 * chosen by the MIME type URLConnection guesses from the name, and handing a file to a viewer app.
 * getFileIcon builds on getFileIconRes, and openFile uses the same name-based type guess.
 */
package com.melderio.eventship.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.melderio.eventship.R;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /**
     * Creates the missing parent folders, then the file. Returns false when the file already
     * existed; a failure is thrown.
     */
    public static boolean createFileOrThrow(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked here; a folder that could not be made only shows up
            // when createNewFile runs.
            parent.mkdirs();
        }
        return file.createNewFile();
    }

    public static boolean mkdirs(File dir) {
        return dir.mkdirs();
    }

    /**
     * 1023 gives "1023B", 1536 gives "1.5KB", 1572864 gives "1.5MB".
     */
    public static String formatFileSize(long size) {
        // The pattern keeps at most one decimal and drops a trailing zero, so 1075 bytes, about
        // 1.05 KB, prints as "1KB".
        DecimalFormat df = new DecimalFormat("#0.#");
        if (size < 1024L) {
            return size + "B";
        } else if (size < 1024L * 1024L) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024L * 1024L) {
            return df.format(size / (1024.0 * 1024.0)) + "MB";
        }
        // Anything from 1024^3 bytes up is shown in GB, however large it is.
        return df.format(size / (1024.0 * 1024.0 * 1024.0)) + "GB";
    }

    /**
     * The text after the last dot of the name, e.g. "a.tar.gz" gives "gz"; null when there is
     * none.
     */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // A name ending in a dot has nothing after the dot and gives null. A leading dot still
        // counts, so ".nomedia" gives "nomedia".
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1);
    }

    /**
     * Icon resource for a file of this name, chosen by the type its extension names: pictures,
     * videos, or the plain file icon for anything else.
     */
    public static int getFileIconRes(String fileName) {
        // The name is lowercased before the guess, so "A.JPG" is looked up as "a.jpg". A null name
        // or an unknown extension gets the plain file icon.
        String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName.toLowerCase());
        if (type != null && type.startsWith("image/")) {
            return R.drawable.empty_picture;
        } else if (type != null && type.startsWith("video/")) {
            return R.drawable.video_default;
        }
        return R.drawable.chat_tool_send_file;
    }

    public static Drawable getFileIcon(Context context, String fileName) {
        return context.getResources().getDrawable(getFileIconRes(fileName));
    }

    /**
     * Opens the file in an app that views its type. context may be the application context.
     */
    public static void openFile(Context context, File file) {
        String type = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
        // This flag is needed to start an activity from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app handles the intent, a short toast is shown instead of letting
            // the exception through.
            ToastUtil.showToast(context, "没有找到可以打开此文件的应用", ToastUtil.LENGTH_SHORT);
        }
    }
}
