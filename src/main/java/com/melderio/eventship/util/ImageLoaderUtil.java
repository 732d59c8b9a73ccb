/*
 * Routes every display request to Universal Image Loader's singleton through the six-argument
 * displayImage, which hands over the URL, view, options and listener. The two plain variants use
 * the shared DEFAULT_OPTIONS. Those options show the default person icon while loading, for empty
 * URLs and on failure, and draw the result as a circle. The Fallback variants build fresh options
 * on each call instead.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.melderio.eventship.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderUtil {
	/**
	 * 默认的人头图像显示Options，如果图片URL为空或不能获取图片显示默认的人头像图片。
	 */
	private static DisplayImageOptions DEFAULT_OPTIONS = new DisplayImageOptions.Builder()
	.resetViewBeforeLoading(true)
	.showImageOnLoading(R.drawable.icon_person_logo_default)
	.showImageForEmptyUri(R.drawable.icon_person_logo_default)
	.showImageOnFail(R.drawable.icon_person_logo_default)
	.showStubImage(R.drawable.icon_person_logo_default)
	.cacheOnDisk(true)
	.cacheInMemory(true)
	.bitmapConfig(Bitmap.Config.ARGB_8888)
	.displayer(new CircleBitmapDisplayer())
	.build();

	/**
	 * 显示图片，使用默认的人头像options
	 * 
	 * @param mcontext
	 *            要显示的Context，一般为当前的Activity对象。
	 * @param imageView
	 *            要显示的ImageView
	 * @param url
	 *            图片URL
	 * @param defaultImageResId
	 *            默认显示的图片资源ID
	 */
	public static void displayImage(Context mcontext, ImageView imageView, String url,
			int defaultImageResId) {
		displayImage(mcontext, imageView, url, defaultImageResId, DEFAULT_OPTIONS, null);
	}

	public static void displayImageWithListener(Context mcontext, ImageView imageView, String url,
			int defaultImageResId, ImageLoadingListener listener) {
		displayImage(mcontext, imageView, url, defaultImageResId, DEFAULT_OPTIONS, listener);
	}

	public static void displayImageFallback(Context mcontext, ImageView imageView, String url,
			int defaultImageResId) {
		// These options show defaultImageResId only while loading, use no circle displayer, and
		// set no image for an empty URL or a failed load; the view is still reset before loading,
		// and results are cached in memory and on disk.
		displayImage(mcontext, imageView, url, defaultImageResId, new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImageResId)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build(), null);
	}

	public static void displayImageFallbackWithListener(Context mcontext, ImageView imageView,
			String url, int defaultImageResId, ImageLoadingListener listener) {
		displayImage(mcontext, imageView, url, defaultImageResId, new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultImageResId)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build(), listener);
	}

	/**
	 * 显示图片
	 * 
	 * @param mcontext
	 *            要显示的Context，一般为当前的Activity对象。
	 * @param imageView
	 *            要显示的ImageView
	 * @param url
	 *            图片URL
	 * @param defaultImageResId
	 *            默认显示的图片资源ID
	 * @param options
	 *            选项
	 * @param listener
	 */
	public static void displayImage(Context mcontext, ImageView imageView, String url,
			int defaultImageResId, DisplayImageOptions options, ImageLoadingListener listener) {
		// ImageLoader must already be initialised with a configuration, or this call throws; the
		// load runs asynchronously, and listener, when non-null, receives its callbacks.
		ImageLoader.getInstance().displayImage(url, imageView, options, listener);
	}
}
