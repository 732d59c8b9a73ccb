/*
 * Shows one child view per adapter item, laid out left to right from x = 0, and scrolls them
 * sideways with a GestureDetector that receives every touch. A DataSetObserver rebuilds the
 * children whenever the adapter reports a change. onMeasure sums the child widths into
 * contentWidth, which the scroll handler uses to clamp scrollX. Every item keeps its child view
 * even when scrolled out of sight. Taps and long presses are mapped to a position from their x
 * coordinate.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Horizontal AdapterView: the adapter's items stand side by side and scroll sideways. A tap or
 * a long press on an item reaches the item click and long-click listeners with this view as
 * parent.
 */
public class HorizonView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Sum of the children's measured widths from the last onMeasure, and 0 before the first one.
     */
    private int contentWidth;
    private final GestureDetector gestureDetector;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // onTouchEvent returns this result for ACTION_DOWN. Returning false would stop the
                // rest of the gesture from reaching this view.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int position = positionAt(e.getX());
                // A tap past the last child hits no item and is not consumed.
                if (position < 0) {
                    return false;
                }
                // performItemClick returns false when no item click listener is set.
                return performItemClick(getChildAt(position), position, adapter.getItemId(position));
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e.getX());
                // Does nothing when the press hits no item or no long-click listener is set.
                if (position >= 0 && getOnItemLongClickListener() != null) {
                    getOnItemLongClickListener().onItemLongClick(HorizonView.this, getChildAt(position),
                            position, adapter.getItemId(position));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Example: contentWidth 500, width 300, so max is 200. scrollX 190 plus distanceX
                // 30 gives 220, which clamps to 200. Content narrower than the view gives max 0
                // and no scrolling.
                int max = Math.max(0, contentWidth - getWidth());
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) distanceX)), 0);
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // Unregisters from the old adapter so its changes no longer rebuild this view.
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter starts scrolled back to the left edge.
        scrollTo(0, 0);
        populate();
    }

    @Override
    public View getSelectedView() {
        // No item is ever selected, so the selection calls do nothing.
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The child already at this index is passed to getView as the view to reuse.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = adapter.getView(i, old, this);
            // When the adapter returns a different view, it replaces the old child at the same
            // index.
            if (view != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    // Views without layout params take their natural width and the full height.
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // The true flag skips a layout request per child. The single requestLayout below
                // covers them all.
                addViewInLayout(view, i, params, true);
            }
        }
        // Drops leftover children when the count shrinks. With a null adapter, every child is
        // removed.
        if (getChildCount() > count) {
            removeViewsInLayout(count, getChildCount() - count);
        }
        requestLayout();
        invalidate();
    }

    private int positionAt(float x) {
        // Children sit in content coordinates, so the scroll offset is added. Example: scrollX 200
        // and a tap at x 50 test 250.
        int left = (int) x + getScrollX();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (left >= child.getLeft() && left < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        contentWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // An unspecified width lets each child take its natural width. The height follows the
            // parent's spec as WRAP_CONTENT.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.WRAP_CONTENT));
            contentWidth += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize lets an exact or at-most spec from the parent cap the natural size.
        setMeasuredDimension(resolveSize(contentWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Padding is not applied. The first child starts at x 0, and every child's top is 0.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    /**
     * Since every touch is taken here, item views never get touches of their own, and their own
     * click listeners do not fire.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch goes to onTouchEvent, which tells taps, long presses and scrolls apart.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestureDetector.onTouchEvent(ev);
    }
}
