/*
 * Keeps three matrices: baseMatrix fits the drawable to the view, suppMatrix holds the user's
 * scale and pan on top of that, and drawMatrix is their product given to the ImageView. Every
 * change to suppMatrix goes through apply, which clamps the result and pushes drawMatrix to the
 * view. update rebuilds the fit and clears user zoom; it runs at construction, on size changes and
 * whenever the owner calls it. Scale is read from suppMatrix alone, so 1 always means fitted.
 */
package com.melderio.eventship.view.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to scale (1x to 3x), drag to pan a zoomed image, double tap
 * to switch between 1x and 2x. A single tap counts as a click on the view. The image is fitted
 * to the view at 1x and never panned past its edges.
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {
    private static final float MID_SCALE = 2f;
    private static final float MAX_SCALE = 3f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch array reused by getScale, so no array is allocated per call.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        // MATRIX is needed for the image matrix to take effect, and zoomable checks for it.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float scale = getScale();
                        // The target is clamped to 1x..3x; e.g. at 2.5x a factor of 1.5 would give
                        // 3.75 and is capped at 3.
                        float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                        zoomTo(target, detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning is skipped during a pinch, so two-finger movement only scales; apply
                // then pulls the image back inside the edges.
                if (zoomable() && !scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Anything below 2x, 1x included, goes to 2x; 2x or more returns to 1x, around the
                // tap point.
                zoomTo(getScale() < MID_SCALE ? MID_SCALE : 1f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only confirmed single taps click, so the first tap of a double tap doesn't.
                return PhotoViewAttacher.this.imageView.performClick();
            }
        });
        update();
    }

    private boolean zoomable() {
        return imageView.getScaleType() == ImageView.ScaleType.MATRIX && imageView.getDrawable() != null;
    }

    private float getScale() {
        suppMatrix.getValues(values);
        // Reading only MSCALE_X is enough because suppMatrix only receives equal x and y scale
        // factors and translations.
        return values[Matrix.MSCALE_X];
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        if (zoomable()) {
            // Turns an absolute target into a relative factor; e.g. going from 1.5x to 2x
            // post-scales by about 1.333 around the focus.
            float factor = scale / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
            apply();
        }
    }

    /**
     * Fits the current drawable to the view again at 1x.
     */
    public void update() {
        Drawable drawable = imageView.getDrawable();
        int width = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
        // The reset comes before the early return, so user zoom is dropped even when the view has
        // no size yet.
        suppMatrix.reset();
        // Before the first layout the size is 0 and this returns; onLayoutChange calls update
        // again once the size changes.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        // Example: a 1000x500 image in a 400x400 view becomes 400x200 at y 100.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        apply();
    }

    public boolean isOriginalScale() {
        // The tolerance absorbs float drift from repeated scaling.
        return Math.abs(getScale() - 1f) < 0.01f;
    }

    public void resetScale() {
        suppMatrix.reset();
        apply();
    }

    /**
     * Keeps the image inside the view: centred along a side where it is smaller, edge to edge
     * where it is larger.
     */
    private void apply() {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        float dx = offset(rect.left, rect.right,
                imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight());
        float dy = offset(rect.top, rect.bottom,
                imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom());
        // The correction is also folded into suppMatrix, so the clamped position carries into the
        // next gesture.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.postTranslate(dx, dy);
        imageView.setImageMatrix(drawMatrix);
    }

    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            // An image no larger than the view is centred; e.g. a span from 0 to 200 in 400 pixels
            // moves by 100.
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            // A larger image with a gap at its start edge moves back to that edge; e.g. left 30
            // gives -30.
            return -start;
        } else if (end < size) {
            // A larger image with a gap at its end edge moves out to that edge; e.g. right 350 in
            // 400 pixels gives +50.
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (zoomable()) {
            scaleDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
        // Every event is consumed so the view gets the whole gesture; the scale detector is fed
        // only while zooming is possible.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a size change fits the image again; a move without a resize keeps the user's zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
