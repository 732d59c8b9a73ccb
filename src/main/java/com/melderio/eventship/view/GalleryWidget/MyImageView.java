/*
 * ImageView that reports its measured width and height to an optional listener after each measure
 * pass.
 */
package com.melderio.eventship.view.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    private OnMeasureListener measureListener;

    public void setOnMeasureListener(OnMeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super must run first so getMeasuredWidth and getMeasuredHeight hold this pass's values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (measureListener != null) {
            measureListener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Called on every measure pass, which can happen several times for one layout.
     */
    public interface OnMeasureListener {
        public void onMeasured(int width, int height);
    }
}
