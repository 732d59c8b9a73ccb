/*
 * onDraw reads the framing rectangle from CameraManager on every pass and paints four mask bands
 * around it. While scanning, it draws the frame, a laser line whose alpha steps through
 * LASER_ALPHA once per draw, and the points collected since the last draw. It then schedules a
 * redraw of only the frame area after 100 ms, which keeps the animation going. Once
 * drawResultBitmap sets a bitmap, onDraw returns before scheduling, so the animation stops until
 * drawViewfinder clears it.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;
import com.melderio.eventship.R;
import com.melderio.eventship.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Darkens the camera preview around the framing box and draws the box, a blinking laser line and
 * the points the decoder found; after a scan it shows the scanned frame in the box.
 */
public final class ViewfinderView extends View {
    private static final long ANIMATION_DELAY = 100L;
    /**
     * Eight steps rise to full and fall back, so one blink takes eight redraws, about 800 ms at
     * the 100 ms delay.
     */
    private static final int[] LASER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private final int resultColor;
    private final int frameColor;
    private final int laserColor;
    private final int resultPointColor;
    private int laserAlphaIndex;
    /**
     * When non-null, onDraw switches to result mode: the mask uses resultColor and this bitmap
     * fills the frame.
     */
    private Bitmap resultBitmap;
    /** Points as fractions of the frame, from 0 to 1. */
    private List<ResultPoint> possibleResultPoints = new ArrayList<ResultPoint>();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskColor = getResources().getColor(R.color.viewfinder_mask);
        resultColor = getResources().getColor(R.color.result_view);
        frameColor = getResources().getColor(R.color.viewfinder_frame);
        laserColor = getResources().getColor(R.color.viewfinder_laser);
        resultPointColor = getResources().getColor(R.color.possible_result_points);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = CameraManager.get().getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        // Bands are above, left of, right of and below the frame; the +1 on right and bottom
        // counts those frame edges as inside the box.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // Alpha is set back to full because the mask colour may be translucent; the bitmap is
            // scaled to fill the frame rectangle.
            paint.setAlpha(255);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }
        paint.setColor(frameColor);
        // Each side of the frame border is two pixels thick.
        canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
        canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
        canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
        canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

        paint.setColor(laserColor);
        paint.setAlpha(LASER_ALPHA[laserAlphaIndex]);
        laserAlphaIndex = (laserAlphaIndex + 1) % LASER_ALPHA.length;
        // The laser is a three-pixel-high bar around the frame's middle row, inset past the
        // border.
        int middle = frame.height() / 2 + frame.top;
        canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);

        List<ResultPoint> points;
        // A fresh list is swapped in under the same lock that addPossibleResultPoint holds, so the
        // decode thread never adds while the list is iterated, and each point is drawn once.
        synchronized (this) {
            points = possibleResultPoints;
            possibleResultPoints = new ArrayList<ResultPoint>();
        }
        paint.setAlpha(255);
        paint.setColor(resultPointColor);
        for (ResultPoint point : points) {
            // Example: a point at x 0.5 in a frame 200 wide with left 60 is drawn at x 160.
            canvas.drawCircle(frame.left + point.getX() * frame.width(),
                    frame.top + point.getY() * frame.height(), 6.0f, paint);
        }
        // Only the frame rectangle is invalidated, since nothing outside it changes between
        // animation frames.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    public void drawViewfinder() {
        resultBitmap = null;
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }

    /**
     * Called from the decode thread.
     */
    public synchronized void addPossibleResultPoint(ResultPoint point) {
        possibleResultPoints.add(point);
    }
}
