/*
 * Replaces the superclass's download with a local decode: setUrl takes a file path, sets the
 * progress bar spinning with no percent, because no byte count is reported, and passes the result
 * to the inherited showBitmap, which shows the empty photo when decoding gives null.
 */
package com.melderio.eventship.view.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.melderio.eventship.util.BitmapUtils;

/**
 * Pager page that shows a local image file, decoded off the UI thread at about the screen width.
 */
public class FileTouchImageView extends UrlTouchImageView {

    public FileTouchImageView(Context context) {
        super(context);
    }

    /**
     * path is a file path.
     */
    @Override
    public void setUrl(String path) {
        progressBar.setIndeterminate(true);
        // Read on the UI thread so that the background task only captures an int.
        final int width = getResources().getDisplayMetrics().widthPixels;
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... paths) {
                return BitmapUtils.decodeSampledByWidth(paths[0], width);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showBitmap(bitmap);
            }
        }.execute(path);
    }
}
