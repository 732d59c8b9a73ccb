/*
 * Shows one chat picture full size in a layout that stacks a zoomable TouchImageView over a thin
 * horizontal progress bar. loadImage starts a DownloadTask, whose background step first tries the
 * ttsharing/middle_photo cache. Failing that, it streams the image over HTTP, publishes percent
 * progress to the bar, and saves the decoded bitmap back to the cache. On the UI thread the
 * result, or a placeholder when nothing decoded, goes into the image view, which is then shown
 * while the bar is hidden. The screen size read at construction sets the requested image width and
 * the targets for the sample-size calculation.
 */
package com.melderio.eventship.activity.read;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melderio.eventship.R;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.view.TouchView.ProgressInputStream;
import com.melderio.eventship.view.TouchView.TouchImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Encapsulate progressbar and TouchImageView.
 */
class ChatPictureTouchImageView extends RelativeLayout{

    protected Context context;
    protected ProgressBar progressBar;
    protected TouchImageView touchImageView;
    /**
     * Screen pixel size is captured once in initViews. It is later used as the width passed to the
     * download URL and as the targets in computeSampleSize.
     */
    private int screenWidth;
    private int screenHeight;

    public ChatPictureTouchImageView(Context context) {
        super(context);

        this.context = context;
        initViews();
    }

    public ChatPictureTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initViews();
    }

    public TouchImageView getTouchImageView() {
        return this.touchImageView;
    }

    protected void initViews() {
        // The context must be an Activity, because the window manager is reached through this
        // cast; any other Context throws ClassCastException here.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;

        this.touchImageView = new TouchImageView(this.context);
        LayoutParams imageLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.touchImageView.setLayoutParams(imageLp);
        addView(this.touchImageView);
        // The image view starts GONE, so only the progress bar shows until showBitmap swaps the
        // two.
        this.touchImageView.setVisibility(GONE);

        // This is a determinate horizontal bar, 3 px tall and centered vertically with 30 px side
        // margins (layout params are in pixels). Its 0 to 100 range matches the percent values
        // DownloadTask publishes.
        this.progressBar = new ProgressBar(this.context, null,
                android.R.attr.progressBarStyleHorizontal);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, 3);
        lp.addRule(CENTER_VERTICAL);
        lp.setMargins(30, 0, 30, 0);
        this.progressBar.setLayoutParams(lp);
        this.progressBar.setIndeterminate(false);
        this.progressBar.setMax(100);
        addView(this.progressBar);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener is registered on both the inner image view and this layout, so a click
        // reaches it whichever of the two receives it. The null check skips forwarding when the
        // image view does not exist yet.
        if (this.touchImageView != null) {
            this.touchImageView.setOnClickListener(l);
        }
        super.setOnClickListener(l);
    }

    /**
     * Each call runs a separate DownloadTask for the given image key.
     */
    public void loadImage(String url) {
        new DownloadTask().execute(url);
    }

    /**
     * Raises the sample size one step at a time until both decoded dimensions fall below the
     * screen size, reading only the bounds. Example: a 4000x3000 file on a 1080x1920 screen fails
     * at 1, 2 and 3 (4000/3 = 1333 is still at least 1080) and stops at 4 (1000 and 750). An image
     * already smaller than the screen gives 1.
     */
    protected int computeSampleSize(String pathName) {
        int widthTarget = this.screenWidth;
        int heightTarget = this.screenHeight;

        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, option);
        int width = option.outWidth;
        int height = option.outHeight;

        int sampleSize = 1;
        while (width / sampleSize >= widthTarget || height / sampleSize >= heightTarget) {
            sampleSize++;
        }

        return sampleSize;
    }

    /**
     * doInBackground runs on a worker thread, and its publishProgress calls arrive in
     * updateProgress on the UI thread. onPostExecute hands the result to showBitmap on the UI
     * thread, and both UI methods touch the outer layout's views directly.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        protected Bitmap downloadBitmap(String... params) {
            Bitmap bitmap = null;
            InputStream in;
            ProgressInputStream pin;
            URL url;
            String imageKey = params[0];


            try {
                // Cache first: a bitmap already stored under this key skips the network entirely.
                bitmap = BitmapUtils.loadExternalFile("ttsharing/middle_photo", imageKey);
                if (bitmap == null) {
                    String urlString = QiniuHelper.getImageDownloadUrl(imageKey, screenWidth);
                    // No URL for the key means no bitmap; the null result then makes showBitmap
                    // use the placeholder.
                    if (urlString == null) {
                        return bitmap;
                    }
                    url = new URL(HttpClient.rewrite(urlString));
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    in = conn.getInputStream();
                    // getContentLength returns -1 when the server sends no length. The value is
                    // passed as the total to the progress stream.
                    int length = conn.getContentLength();

                    pin = new ProgressInputStream(in, 8192, length);
                    pin.setProgressListener(new ProgressInputStream.ProgressListener() {
                        @Override
                        public void onProgress(float progressFloat, long sizeRead, long totalLength) {
                            // progressFloat is a fraction, so 0.37 becomes 37 on the 0 to 100 bar;
                            // the cast truncates rather than rounds.
                            int percent = (int) (progressFloat * 100);
                            publishProgress(percent);
                        }
                    });

                    bitmap = BitmapFactory.decodeStream(pin);

                    pin.close();
                    in.close();

                    // Only a successful decode is cached, so a failed download goes back to the
                    // network on the next load.
                    if (bitmap != null) {
                        BitmapUtils.saveExternalDefault(bitmap, "ttsharing/middle_photo", imageKey);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, is only logged. Whatever
                // bitmap was obtained so far, usually null, is returned and shown.
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            if (bitmap == null) {
                // The placeholder is drawn centered and unscaled, while a real image uses MATRIX
                // so it is drawn through the image view's matrix.
                touchImageView.setScaleType(ImageView.ScaleType.CENTER);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_photo);
                touchImageView.setImageBitmap(bitmap);
            } else {
                touchImageView.setScaleType(ImageView.ScaleType.MATRIX);
                touchImageView.setImageBitmap(bitmap);
            }
            touchImageView.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }

        protected void updateProgress(Integer[] percent) {
            // Only the first value is read; each publishProgress call here sends exactly one
            // percent.
            progressBar.setProgress(percent[0]);
        }

    }

}
