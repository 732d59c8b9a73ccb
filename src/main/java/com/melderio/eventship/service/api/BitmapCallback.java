package com.melderio.eventship.service.api;

import android.graphics.Bitmap;

/**
 * 图片加载的回调
 */
public interface BitmapCallback {

    /**
     * @param bitmap    结果 Bitmap
     * @param imagePath
     */
    void onBitmapLoaded(Bitmap bitmap, String imagePath);
}
