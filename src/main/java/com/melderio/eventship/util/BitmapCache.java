/*
 * Keeps one process-wide memory cache of decoded bitmaps keyed by URL, and falls back to a local
 * file and then the network on a miss. loadImage answers from memory at once. On a miss it queues
 * a pool task that tries BitmapUtils.loadLogo, else downloads the image and saves it, then caches
 * the bitmap and posts the callback through the handler. shutdown only pauses work, because the
 * next miss builds a new pool.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.melderio.eventship.service.api.BitmapCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapCache {

	private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 2; 

	/**
	 * Built when the class loads, so the handler binds to the looper of whichever thread first
	 * touches the class, and callbacks run there.
	 */
	private static BitmapCache INSTANCE = new BitmapCache();

	private LruCache<String, Bitmap> cache;

	private ExecutorService executor;
	private Handler handler;

	private BitmapCache() {
		// The budget is in kilobytes, one eighth of the heap limit; a 64 MB limit gives 65536 / 8
		// = 8192 KB.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
		cache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}
			
			protected int bitmapSize(String key, Bitmap bitmap) {
				// Cost uses integer kilobytes to match the budget: 100 rows of 400 bytes give
				// 40000 / 1024 = 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		executor = Executors.newFixedThreadPool(THREAD_COUNT);
		handler = new Handler();
	}

	public static BitmapCache getInstance() {
		return INSTANCE;
	}

	public void shutdown() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			executor = null;
		}
	}

	public Bitmap loadImage(final Context context, final String logoUrl, final BitmapCallback callback) {
		// The file name is the MD5 of the URL, so a given URL always maps to the same local file.
		String logoFileName = Md5Utils.md5(logoUrl);
		return loadImage(context, logoUrl, logoFileName, callback);
	}

	public Bitmap loadImage(final Context context, final String logoUrl, final String fileName, final BitmapCallback callback) {
		return loadImage(context, logoUrl, fileName, false, callback);
	}

	public Bitmap loadImage(final Context context, final String logoUrl, final String fileName, boolean cacheOnly, final BitmapCallback callback) {
		// A null return with cacheOnly false means the bitmap may arrive later through the
		// callback; a failed download never calls back.
		Bitmap bitmap = getCachedBitmap(logoUrl);
		if (bitmap == null && !cacheOnly) {

			if (executor == null || executor.isShutdown()) {
				executor = Executors.newFixedThreadPool(THREAD_COUNT);
			}
			executor.submit(new Runnable() {
				@Override
				public void run() {
					// LoadExternal
					Bitmap bitmap = BitmapUtils.loadLogo(fileName);
					if (bitmap != null) {
						// Cache It
						cacheBitmap(logoUrl, bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									// The cache is read again, so the callback gets whatever it
									// holds for the key when this posted task runs.
									callback.onBitmapLoaded(getCachedBitmap(logoUrl), logoUrl);
								}
							}
						});
					} else {
						// DownloadNet
						bitmap = downloadBitmap(logoUrl);
						if (bitmap != null) {
							BitmapUtils.saveLogo(bitmap, fileName);
							// Cache It
							cacheBitmap(logoUrl, bitmap);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onBitmapLoaded(getCachedBitmap(logoUrl), logoUrl);
									}
								}
							});
						}
					}
				}
			});
		}
		return bitmap;
	}

	protected Bitmap downloadBitmap(String logoUrl) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new java.net.URL(HttpClient.rewrite(logoUrl)).openStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void cacheBitmap(String logoUrl, Bitmap bitmap) {
		Bitmap check = getCachedBitmap(logoUrl);
		// Stores only when absent, so the first bitmap cached for a key is kept if two tasks load
		// the same URL.
		if (check == null && bitmap != null) {
			cache.put(logoUrl, bitmap);
		}
	}
	
	private Bitmap getCachedBitmap(String logoUrl) {
		return cache.get(logoUrl);
	}

	public Bitmap putBitmap(String key, Bitmap bitmap) {
		Bitmap value = null;
        if (key != null && bitmap != null) {
            // Unlike cacheBitmap, this replaces an existing entry and returns the previous one; a
            // null key or bitmap stores nothing and returns null.
            value = cache.put(key, bitmap);
        }
        return value;
	}

}
