/*
 * Replaces whatever animation a view is running with a new one, so the earlier one cannot carry on
 * alongside it.
 */
package com.melderio.eventship.util;

import android.view.View;
import android.view.animation.Animation;

public class ViewAnimationHelper {

    /** Stops any animation the view is running, then starts the given one. */
    public static void startAnimation(View view, Animation animation) {
        view.clearAnimation();
        view.startAnimation(animation);
    }
}
