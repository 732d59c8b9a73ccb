/*
 * ViewPager for zoomable images that decides, for each touch event, whether paging may handle it.
 * onInterceptTouchEvent and onTouchEvent both use computeDelta to get movement since the last
 * ACTION_DOWN, and both consult currentImageView, which the pager adapters set to the primary
 * page's image. Paging goes ahead when the image is at its original scale, or when a zoomed image
 * sits at an edge and the finger moves away from that edge. Otherwise the event is left to the
 * image.
 */
package com.melderio.eventship.view.GalleryWidget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.melderio.eventship.view.TouchView.TouchImageView;

public class GalleryViewPager extends ViewPager {
    /**
     * Start point of the current gesture; written on ACTION_DOWN and read on move and up.
     */
    PointF lastPoint;

    public TouchImageView currentImageView;

    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Movement since ACTION_DOWN for up/move events, null for any other action.
    private float[] computeDelta(MotionEvent ev) {
        float[] r;
        // ACTION_DOWN has no break, so it stores the start point and then runs the default branch,
        // returning null.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastPoint = new PointF(ev.getX(0), ev.getY(0));
            default: {
                r = null;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                PointF point = new PointF(ev.getX(0), ev.getY(0));
                r = new float[]{point.x - lastPoint.x, point.y - lastPoint.y};
                break;
            }
        }
        return r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // ACTION_UP is always passed to ViewPager first, even when the checks below withhold the
        // event.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                super.onTouchEvent(ev);
                break;
        }
        boolean r = false;
        float[] delta = computeDelta(ev);
        if (currentImageView.isOriginalScale()) {
            r = super.onTouchEvent(ev);
        } else if (delta != null && currentImageView.atRightEdge && delta[0] < 0) {
            r = super.onTouchEvent(ev);
        } else if (delta != null && currentImageView.atLeftEdge && delta[0] > 0) {
            r = super.onTouchEvent(ev);
        } else if (delta == null && (currentImageView.atLeftEdge || currentImageView.atRightEdge)) {
            r = super.onTouchEvent(ev);
        }
        return r;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Same rules as onTouchEvent. Returning false leaves the gesture with the child image
        // view.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                super.onInterceptTouchEvent(ev);
                break;
        }
        boolean r = false;
        float[] delta = computeDelta(ev);
        if (currentImageView.isOriginalScale()) {
            r = super.onInterceptTouchEvent(ev);
        } else if (delta != null && currentImageView.atRightEdge && delta[0] < 0) {
            r = super.onInterceptTouchEvent(ev);
        } else if (delta != null && currentImageView.atLeftEdge && delta[0] > 0) {
            r = super.onInterceptTouchEvent(ev);
        } else if (delta == null && (currentImageView.atLeftEdge || currentImageView.atRightEdge)) {
            r = super.onInterceptTouchEvent(ev);
        }
        return r;
    }
}
