/*
 * Loads images by URL through a process-wide memory cache, a file cache in "appservice/cache" and
 * a sized network download, and hands results to a BitmapCallback on the handler's thread. The
 * four loadImage overloads funnel into one. It returns any cached bitmap at once, and on a miss it
 * queues a task that reads the file or downloads, saves and caches, then posts the callback. The
 * memory cache always keys on the original image URL, so requests for different sizes of one URL
 * share a single entry.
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

public class ImageLoader2 {
	private static final String TAG = ImageLoader2.class.getSimpleName();

	private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 2; 

	/**
	 * Created when the class loads, so the handler binds to the looper of the thread that first
	 * touches the class.
	 */
	private static ImageLoader2 INSTANCE = new ImageLoader2();

	private LruCache<String, Bitmap> memoryCache;

	private ExecutorService executor;
	private Handler handler;
    private int imageSize; //经过缩放的图片大小

	private ImageLoader2() {
		// Kilobyte budget of one eighth of the heap limit, matched by bitmapSize below; a 64 MB
		// limit gives 8192 KB.
		final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
		memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}
			
			protected int bitmapSize(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		executor = Executors.newFixedThreadPool(THREAD_COUNT);
		handler = new Handler();
        // Default size for overloads that take none; setImageSize changes it for later calls only.
        imageSize = 160;
	}

	public static ImageLoader2 getInstance() {
		return INSTANCE;
	}

	public void shutdown() {
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			// Cleared so the next miss in loadImage builds a fresh pool.
			executor = null;
		}
	}

    public Bitmap loadImage(final Context context, final String imageUrl, final BitmapCallback callback) {
        return loadImage(context, imageUrl, imageSize, callback);
    }

    public Bitmap loadImage(final Context context, final String imageUrl, int imageSize, final BitmapCallback callback) {
        return loadImage(context, imageUrl, imageSize, false, callback);
    }

    public Bitmap loadImage(final Context context, final String imageUrl, boolean cacheOnly, final BitmapCallback callback) {
        return loadImage(context, imageUrl, imageSize, cacheOnly, callback);
	}

	/**
	 * The imageSize parameter shadows the field; only the download URL uses it, never the cache
	 * key.
	 */
	public Bitmap loadImage(final Context context, final String imageUrl, final int imageSize, boolean cacheOnly, final BitmapCallback callback) {
		Bitmap bitmap = getCachedBitmap(imageUrl);
		if (bitmap == null && !cacheOnly) {

			if (executor == null || executor.isShutdown()) {
				executor = Executors.newFixedThreadPool(THREAD_COUNT);
			}
			executor.submit(new Runnable() {
				@Override
				public void run() {
					// LoadExternal
					Bitmap bitmap = BitmapUtils.loadExternalFile("appservice/cache", imageUrl);
					if (bitmap != null) {
						cacheBitmap(imageUrl, bitmap);
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onBitmapLoaded(getCachedBitmap(imageUrl), imageUrl);
								}
							}
						});
                        // A local hit ends the task here so it does not also download.
                        return;
                    }

                    //download bitmap from server, save external file, and cache it
					String downloadUrl = QiniuHelper.getImageDownloadUrl(imageUrl, imageSize);
					if (downloadUrl != null) {
						Bitmap downloaded = downloadBitmap(downloadUrl);
						if (downloaded != null) {
							BitmapUtils.saveExternalDefault(downloaded, "appservice/cache", imageUrl);
							// Cache It
							cacheBitmap(imageUrl, downloaded);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										// The cache is read again, so the callback gets the entry
										// present when this posted task runs.
										callback.onBitmapLoaded(getCachedBitmap(imageUrl), imageUrl);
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

	protected Bitmap downloadBitmap(String downloadUrl) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(new java.net.URL(HttpClient.rewrite(downloadUrl)).openStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void cacheBitmap(String imageUrl, Bitmap bitmap) {
		Bitmap check = getCachedBitmap(imageUrl);
		if (check == null && bitmap != null) {
			// Put only when absent, so concurrent loads of one URL keep the first bitmap.
			memoryCache.put(imageUrl, bitmap);
		}
	}
	
	private Bitmap getCachedBitmap(String url) {
		return memoryCache.get(url);
	}

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }
}
