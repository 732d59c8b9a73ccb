/*
 * Builds view animations for showing, hiding, fading and sliding. Each method makes a new
 * Animation, sets only its duration through withDuration and returns it, so a caller can add
 * listeners or offsets without touching any other call's animation.
 */
package com.melderio.eventship.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Animations of the given duration in milliseconds.
 */
public class AnimationFactory {

    /** Grows from nothing to full size about the view's centre. */
    public static Animation createShowAnimation(long duration) {
        return withDuration(new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f), duration);
    }

    /** Shrinks from full size to nothing about the view's centre. */
    public static Animation createHideAnimation(long duration) {
        return withDuration(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f), duration);
    }

    /**
     * Fades from fully transparent to fully opaque; a duration of 300 gives a 300 ms fade.
     */
    public static Animation createAlphaInAnimation(long duration) {
        return withDuration(new AlphaAnimation(0f, 1f), duration);
    }

    /**
     * The reverse fade, from opaque to transparent.
     */
    public static Animation createAlphaOutAnimation(long duration) {
        return withDuration(new AlphaAnimation(1f, 0f), duration);
    }

    /** Moves up from one own height below into place. */
    public static Animation createSlideUp(long duration) {
        // Y runs from 1 to 0 own heights, so a 100 px view starts 100 px lower.
        return withDuration(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f), duration);
    }

    /** Moves down from its place by one own height. */
    public static Animation createSlideDown(long duration) {
        return withDuration(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f), duration);
    }

    /**
     * Returns the same object it was given, so the builders can return the call's result directly.
     */
    private static Animation withDuration(Animation animation, long duration) {
        animation.setDuration(duration);
        return animation;
    }
}
