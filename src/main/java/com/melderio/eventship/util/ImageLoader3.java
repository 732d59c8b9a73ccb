/*
 * Puts contact photos into ImageViews. display shows a cached bitmap at once; otherwise it shows
 * the default image and queues a load of the photo blob from the contacts Data table on one
 * background thread. The loaded bitmap, after the optional BitmapProcessor, is cached and posted
 * to the main thread, where pending decides whether the view still wants it. display must be
 * called on the main thread because it sets the view, so pending is only ever touched on that
 * thread.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows address-book photos by their photo id (ContactsContract Data row), run through the
 * BitmapProcessor; a contact without a photo shows the default image.
 */
public class ImageLoader3 {

	public interface BitmapProcessor {
		Bitmap process(Bitmap bitmap);
	}

	private final Context context;
	private final int defaultResId;
	private BitmapProcessor processor;
	/**
	 * Holds at most 64 photos, counted by entry rather than by bytes; the cached bitmaps are the
	 * processed ones.
	 */
	private final LruCache<Long, Bitmap> memoryCache = new LruCache<Long, Bitmap>(64);
	/** Which photo each view waits for, so a recycled view drops a photo that comes late. */
	private final Map<ImageView, Long> pending = new WeakHashMap<ImageView, Long>();
	/**
	 * A single thread, so photos load one at a time in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader3(Context context, int defaultResId) {
		// Keeping the application context means the loader does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.defaultResId = defaultResId;
	}

	public void setBitmapProcessor(BitmapProcessor processor) {
		this.processor = processor;
	}

	public void display(final ImageView imageView, final long photoId) {
		Bitmap bitmap = memoryCache.get(photoId);
		if (bitmap != null) {
			// Clearing any earlier wait stops an older load that is still running from replacing
			// this photo.
			pending.remove(imageView);
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(defaultResId);
		// An id of 0 or less means no photo: the default image stays and nothing is queued.
		if (photoId <= 0) {
			pending.remove(imageView);
			return;
		}
		pending.put(imageView, photoId);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap photo = loadPhoto(photoId);
				// A missing row or an undecodable blob gives no callback, so the view keeps the
				// default image.
				if (photo == null) {
					return;
				}
				memoryCache.put(photoId, photo);
				handler.post(new Runnable() {
					@Override
					public void run() {
						Long wanted = pending.get(imageView);
						// Only the last photo requested for this view is set. A view recycled for
						// another contact drops this one, though the photo stays cached.
						if (wanted != null && wanted == photoId) {
							pending.remove(imageView);
							imageView.setImageBitmap(photo);
						}
					}
				});
			}
		});
	}

	private Bitmap loadPhoto(long photoId) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data._ID + "=?", new String[] { String.valueOf(photoId) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			byte[] data = cursor.moveToFirst() ? cursor.getBlob(0) : null;
			if (data == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The processor runs on the loader thread, and its result is what gets cached, so
			// changing the processor later leaves photos already cached as they were.
			return bitmap != null && processor != null ? processor.process(bitmap) : bitmap;
		} finally {
			cursor.close();
		}
	}
}
