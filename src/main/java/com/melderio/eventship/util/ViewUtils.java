/*
 * Caches child-view lookups in a SparseArray kept as the convertView's tag.
 */
package com.melderio.eventship.util;

import android.util.SparseArray;
import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewCached(View convertView, int viewId) {
		// The tag must be unset or already this array, or the cast fails.
		SparseArray<View> array = (SparseArray<View>) convertView.getTag();
		if (array == null) {
			array = new SparseArray<View>();
			convertView.setTag(array);
		}
		View childView = array.get(viewId);
		if (childView == null) {
			childView = convertView.findViewById(viewId);
			// A missing id stores null, so it is looked up again on every call.
			array.put(viewId, childView);
		}
		return (T) childView;
	}
}
