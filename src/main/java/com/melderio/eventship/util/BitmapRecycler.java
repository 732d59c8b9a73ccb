/*
 * Frees bitmap memory directly, either from a given bitmap or from the bitmap drawable that an
 * ImageView shows.
 */
package com.melderio.eventship.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Frees bitmap memory at once instead of waiting for the collector.
 */
public class BitmapRecycler {

    public static void recycle(Bitmap bitmap) {
        // Null and already recycled bitmaps are skipped, so a second call on the same bitmap does
        // nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Takes the bitmap off the view first, so the view never draws a recycled bitmap. */
    public static void recycle(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Drawable drawable = imageView.getDrawable();
        imageView.setImageDrawable(null);
        // A drawable of any other type is still taken off the view but is left as it is.
        if (drawable instanceof BitmapDrawable) {
            recycle(((BitmapDrawable) drawable).getBitmap());
        }
    }
}
