/*
 * Keeps weak references to registered activities, in order of registration, in one static list
 * shared by all callers. Both public methods are synchronized on the class, so a registration and
 * a clear never interleave.
 */
package com.melderio.eventship.util;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keeps the app's open screens so that logout can close them. At most maxCount screens are kept;
 * registering one more finishes the oldest.
 */
public class ActivityHelper {

    /**
     * Weak references let a closed screen be collected even while it is still listed.
     */
    private static final LinkedList<WeakReference<Activity>> activities = new LinkedList<WeakReference<Activity>>();

    public static synchronized void initActivity(Activity activity, int maxCount) {
        // Gone or finishing screens are dropped before counting, so they never push a live one
        // out.
        for (Iterator<WeakReference<Activity>> it = activities.iterator(); it.hasNext(); ) {
            Activity kept = it.next().get();
            if (kept == null || kept.isFinishing()) {
                it.remove();
            }
        }
        activities.add(new WeakReference<Activity>(activity));
        // With maxCount 3 and three live screens, a fourth finishes the first; with maxCount 0,
        // the new screen is finished as well.
        while (activities.size() > maxCount) {
            finish(activities.removeFirst());
        }
    }

    /** Finishes every kept screen. */
    public static synchronized void clear(Context context) {
        while (!activities.isEmpty()) {
            finish(activities.removeFirst());
        }
    }

    private static void finish(WeakReference<Activity> reference) {
        Activity activity = reference.get();
        // Skips screens that are already gone or finishing, so finish is called at most once per
        // screen from here.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
