/*
 * The attacher owns zoom and pan and sends every new matrix through setImageMatrix, where the
 * drawable's bounds are mapped to recompute the two edge flags. Setting a new drawable makes the
 * attacher fit it to the view again at 1x.
 */
package com.melderio.eventship.view.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.melderio.eventship.view.photoview.PhotoViewAttacher;

/**
 * Zoomable ImageView for the picture pagers. atLeftEdge and atRightEdge tell the pager whether
 * the shown image touches that side of the view, so a swipe past it turns the page.
 */
public class TouchImageView extends ImageView {
    public boolean atLeftEdge = true;
    public boolean atRightEdge = true;
    private PhotoViewAttacher attacher;

    public TouchImageView(Context context) {
        super(context);
        attacher = new PhotoViewAttacher(this);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // null while ImageView's constructor runs
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        super.setImageMatrix(matrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Mapping the intrinsic bounds through the new matrix gives where the image lies in
            // view coordinates.
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix.mapRect(rect);
            // One pixel of slack absorbs float rounding; e.g. an image mapped to left -0.5 still
            // counts as touching the left edge.
            atLeftEdge = rect.left >= -1;
            atRightEdge = rect.right <= getWidth() + 1;
        }
    }

    public boolean isOriginalScale() {
        return attacher.isOriginalScale();
    }

    public void resetScale() {
        attacher.resetScale();
    }
}
