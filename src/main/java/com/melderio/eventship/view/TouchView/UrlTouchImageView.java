/*
 * setUrl starts an AsyncTask that opens the URL after passing it through HttpClient.rewrite, wraps
 * the stream to count bytes, and decodes a bitmap on a worker thread. Progress callbacks arrive on
 * that worker, become whole percents through publishProgress, and reach the bar on the UI thread.
 * onPostExecute then calls showBitmap, which subclasses reuse. The image and the bar are stacked
 * children, and the image stays GONE until showBitmap swaps their visibility.
 */
package com.melderio.eventship.view.TouchView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melderio.eventship.R;
import com.melderio.eventship.util.HttpClient;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * Pager page that downloads the image at a URL, showing the download's progress until the
 * zoomable image replaces it.
 */
public class UrlTouchImageView extends RelativeLayout {
    protected TouchImageView imageView;
    protected ProgressBar progressBar;

    public UrlTouchImageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        imageView = new TouchImageView(getContext());
        imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until a result arrives, so while loading only the bar shows.
        imageView.setVisibility(GONE);
        addView(imageView);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        progressBar.setLayoutParams(params);
        // 100 matches the whole-percent values the task publishes.
        progressBar.setMax(100);
        addView(progressBar);
    }

    public TouchImageView getImageView() {
        return imageView;
    }

    public void setUrl(String url) {
        new ImageLoadTask().execute(url);
    }

    /**
     * Shows the bitmap, or the empty photo when loading failed.
     */
    protected void showBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            // CENTER keeps the placeholder at its own size; the attacher's gestures require
            // MATRIX, so pinch, pan and double tap do nothing on it.
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.empty_photo);
        } else {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            imageView.setImageBitmap(bitmap);
        }
        imageView.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

    private class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                URLConnection conn = new java.net.URL(HttpClient.rewrite(urls[0])).openConnection();
                InputStream in = conn.getInputStream();
                // getContentLength gives -1 when no length is sent, and the bar then stays at 0
                // until decoding ends.
                ProgressInputStream pin = new ProgressInputStream(in, 8192, conn.getContentLength());
                pin.setProgressListener(new ProgressInputStream.ProgressListener() {
                    @Override
                    public void onProgress(float progressFloat, long sizeRead, long totalLength) {
                        // Runs on the worker thread after each read; e.g. 0.437 is published as
                        // 43.
                        publishProgress((int) (progressFloat * 100));
                    }
                });
                // decodeStream returns null for data it cannot decode, which also leads to the
                // empty photo.
                Bitmap bitmap = BitmapFactory.decodeStream(pin);
                pin.close();
                return bitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }
}
