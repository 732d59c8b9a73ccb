package com.melderio.eventship.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.c.a.b.c_2;
import com.c.a.b.d_2;
import com.melderio.eventship.R;

public class ImageLoaderUtil {
	/**
	 * 默认的人头图像显示Options，如果图片URL为空或不能获取图片显示默认的人头像图片。
	 */
	private static c_2 DEFAULT_OPTIONS = new c_2.a_2()
	.a(true)
	.a(R.drawable.icon_person_logo_default)
	.c(R.drawable.icon_person_logo_default)
	.d(R.drawable.icon_person_logo_default)
	.e(R.drawable.icon_person_logo_default)
	.d(true)
	.b(true)
	.a(Bitmap.Config.ARGB_8888)
	.a(new com.c.a.b.c.c())
	.d();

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
			int defaultImageResId, com.c.a.b.f.a_2 listener) {
		displayImage(mcontext, imageView, url, defaultImageResId, DEFAULT_OPTIONS, listener);
	}

	public static void displayImageFallback(Context mcontext, ImageView imageView, String url,
			int defaultImageResId) {
		// A fresh options object is built on every call, using defaultImageResId in place of the
		// person icon.
		displayImage(mcontext, imageView, url, defaultImageResId, new c_2.a_2()
				.a(defaultImageResId)
				.a(true)
				.d(true)
				.b(true)
				.a(Bitmap.Config.ARGB_8888)
				.d(), null);
	}

	public static void displayImageFallbackWithListener(Context mcontext, ImageView imageView,
			String url, int defaultImageResId, com.c.a.b.f.a_2 listener) {
		displayImage(mcontext, imageView, url, defaultImageResId, new c_2.a_2()
				.a(defaultImageResId)
				.a(true)
				.d(true)
				.b(true)
				.a(Bitmap.Config.ARGB_8888)
				.d(), listener);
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
			int defaultImageResId, c_2 options, com.c.a.b.f.a_2 listener) {
		// listener may be null, as the overloads without one pass null.
		d_2.a().a(url, imageView, options, listener);
	}
}
