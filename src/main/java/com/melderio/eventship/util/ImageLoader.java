/*
 * Loads downscaled local images for the UI. loadImage answers from an LRU memory cache; on a miss
 * it decodes on a worker pool, caches the result and posts it to the listener on the main looper.
 * The cache, pool and handler belong to the single instance created when the class loads, and all
 * callers share them.
 */
package com.melderio.eventship.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide loader of thumbnails of local image files, kept in a memory cache by path.
 */
public class ImageLoader {
	/** Thumbnail side used while the cells have not been measured yet (size 0x0). */
	private static final int DEFAULT_SIZE = 100;

	private static ImageLoader INSTANCE = new ImageLoader();

	private LruCache<String, Bitmap> memoryCache;
	private ExecutorService executor;
	private Handler handler;

	public interface OnImageLoadedListener {
		void onImageLoaded(Bitmap bitmap, String path);
	}

	private ImageLoader() {
		// Capacity is in KB, one eighth of the max heap.
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024) / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		// One thread more than the processor count decodes files in parallel.
		executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
		handler = new Handler(Looper.getMainLooper());
	}

	public static ImageLoader getInstance() {
		return INSTANCE;
	}

	public Bitmap loadImage(String path, Point size, OnImageLoadedListener listener) {
		return loadImage(path, size, false, listener);
	}

	/**
	 * Returns the cached thumbnail, or null. On a miss, unless scrolling, the file is decoded off
	 * the UI thread at about size and the listener gets it on the UI thread; a file that does not
	 * decode gives no callback.
	 */
	public Bitmap loadImage(final String path, Point size, boolean scrolling, final OnImageLoadedListener listener) {
		Bitmap bitmap = memoryCache.get(path);
		// While scrolling, a miss only returns null, so the caller must call again after scrolling
		// to get the image.
		if (bitmap == null && !scrolling) {
			final int width = size.x > 0 ? size.x : DEFAULT_SIZE;
			final int height = size.y > 0 ? size.y : DEFAULT_SIZE;
			executor.submit(new Runnable() {
				@Override
				public void run() {
					final Bitmap thumbnail = decodeThumbnail(path, width, height);
					if (thumbnail == null) {
						return;
					}
					// The cache is filled from the worker thread; LruCache's own locking covers
					// this.
					memoryCache.put(path, thumbnail);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onImageLoaded(thumbnail, path);
							}
						}
					});
				}
			});
		}
		return bitmap;
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers width x height.
	 */
	private static Bitmap decodeThumbnail(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads only the bounds; no pixels are decoded.
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// The sample size doubles while the halved image still covers the target. For a 4000x3000
		// file and a 100x100 target it goes 2, 4, 8, 16, then stops because 3000 / 32 = 93 is
		// below 100, giving a 250x187 bitmap. A file that cannot be read leaves outWidth at -1, so
		// the size stays 1 and the final decode returns null.
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
