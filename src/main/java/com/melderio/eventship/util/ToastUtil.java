package com.melderio.eventship.util;

import android.content.Context;

public class ToastUtil {
	/** Lenght of short toast message */
	public static final int LENGTH_SHORT = 0;
	/** Lenght of long toast message */
	public static final int LENGTH_LONG = 1;

	/**
	 * Show toast with string
	 * 
	 * @param ctx
	 * @param text
	 * @param duration
	 */
	public static void showToast(Context ctx, CharSequence text, int duration) {
		CustomToast.makeCustomText(ctx, text, duration).show();
	}

	/**
	 * Show toast with string resource
	 * 
	 * @param ctx
	 * @param resId
	 * @param duration
	 */
	public static void showToastResource(Context ctx, int resId, int duration) {
		// resId must name a string resource, or getString throws Resources.NotFoundException.
		showToast(ctx, ctx.getString(resId), duration);
	}

}
