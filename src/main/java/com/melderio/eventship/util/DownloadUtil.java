/*
 * Hands a download from source, passed through HttpClient.rewrite, to the system DownloadManager,
 * and records its id. Each call overwrites the stored id, so an earlier download still running is
 * no longer the one looked up.
 */
package com.melderio.eventship.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * Downloads through the system DownloadManager. The id of the last download is kept under
 * SettingsPrefs.DOWN_ATTACHMENT_IMAGE_ID, where TTSDownloadReceiver looks for it to report the
 * saved file.
 */
public class DownloadUtil {

    public static void download(Context context, Uri source, Uri destination) {
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(HttpClient.rewrite(source.toString())));
        request.setDestinationUri(destination);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns at once; the transfer itself runs in the system service.
        long id = manager.enqueue(request);
        SettingsPrefs.putLong(context, SettingsPrefs.DOWN_ATTACHMENT_IMAGE_ID, id);
    }
}
