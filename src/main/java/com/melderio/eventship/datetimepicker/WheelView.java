/*
 * Draws a five-row number wheel over a background, takes its items from a WheelAdapter and keeps
 * one current item, drawn black in the centre. A drag adds to scrollOffset, and onTouchEvent turns
 * each whole row of offset into a selectItem call. Dragging, setCurrentItem and the animated turn
 * therefore all pass through selectItem, which clamps or wraps the index and calls the changing
 * listener. scrollOffset is the one value that dragging, the animator and onDraw share, and a
 * release snaps it back to zero.
 */
package com.melderio.eventship.datetimepicker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.melderio.eventship.R;

/**
 * Vertical number wheel. The centred item is the current one; dragging turns the wheel an item
 * at a time, and each change of the current item reaches the changing listener. A cyclic wheel
 * wraps from its last item to the first.
 */
public class WheelView extends View {
    /**
     * Sets the row height, which is the view height divided by five, and the wanted height in
     * onMeasure.
     */
    private static final int VISIBLE_ITEMS = 5;

    public interface OnWheelChangedListener {
        void onChanged(WheelView wheel, int oldValue, int newValue);
    }

    private WheelAdapter adapter;
    /**
     * Stays between zero and count minus one, because selectItem clamps or wraps every index and
     * setAdapter pulls it down.
     */
    private int currentItem;
    private boolean cyclic;
    private OnWheelChangedListener changingListener;
    /** Pixels the items are drawn below their rest position while dragging or animating. */
    private float scrollOffset;
    /**
     * The last touch y, so each move adds only the distance since the previous event.
     */
    private float lastY;
    /**
     * Only one turn runs at a time; a new turn or a touch cancels the one before.
     */
    private ValueAnimator animator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable background;
    private final Drawable centerDrawable;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
                getResources().getDisplayMetrics()));
        background = getResources().getDrawable(R.drawable.datetimepicker_wheel_bg);
        centerDrawable = getResources().getDrawable(R.drawable.datetimepicker_wheel_val);
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // The current item is kept, moved into the new range if it falls outside.
        int count = itemsCount();
        // For a new range of 31 items with current item 40, it becomes 30, and the listener is not
        // called for this change.
        if (count > 0 && currentItem >= count) {
            currentItem = count - 1;
        }
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setChangingListener(OnWheelChangedListener listener) {
        this.changingListener = listener;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        selectItem(index, false);
    }

    /**
     * Makes index the current item (wrapped on a cyclic wheel, else kept in range) and tells the
     * changing listener when it changed. animated turns the wheel to it.
     */
    public void selectItem(int index, boolean animated) {
        int count = itemsCount();
        // With no adapter or an empty range nothing changes and the listener is not called.
        if (count == 0) {
            return;
        }
        if (cyclic) {
            // Adding count before the second modulo keeps negatives in range: with 12 items, -1
            // becomes 11 and 13 becomes 1.
            index = ((index % count) + count) % count;
        } else {
            index = Math.max(0, Math.min(count - 1, index));
        }
        // Picking the current item again neither animates nor calls the listener.
        if (index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        // Before layout the height is zero, so the row height is zero too; the change then shows
        // at once.
        if (animated && getHeight() > 0) {
            if (animator != null) {
                animator.cancel();
            }
            // The offset starts at the distance between the old and new items, so the new item is
            // first drawn where it stood and then slides to the centre: going from 3 to 5 with 40
            // px rows runs from 80 down to 0.
            animator = ValueAnimator.ofFloat((index - old) * itemHeight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollOffset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        }
        invalidate();
        if (changingListener != null) {
            changingListener.onChanged(this, old, index);
        }
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float itemHeight() {
        return (float) getHeight() / VISIBLE_ITEMS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each row gets twice the text size; with a 22 px text the wanted height is 220, and
        // resolveSize lets the parent's spec override it.
        int height = (int) (paint.getTextSize() * 2 * VISIBLE_ITEMS);
        int width = (int) (paint.measureText("000") * 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        background.setBounds(0, 0, getWidth(), getHeight());
        background.draw(canvas);
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        int count = itemsCount();
        // Runs k from -3 to 3, one row more than is shown on each side, so a row moving in from an
        // edge during a drag is already drawn.
        for (int k = -VISIBLE_ITEMS / 2 - 1; k <= VISIBLE_ITEMS / 2 + 1; k++) {
            int index = currentItem + k;
            if (cyclic && count > 0) {
                index = ((index % count) + count) % count;
            }
            // On a non-cyclic wheel an index past either end gets null from the adapter, and its
            // row stays empty.
            String text = adapter == null ? null : adapter.getItem(index);
            if (text != null) {
                float y = centerY + k * itemHeight + scrollOffset;
                paint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
                // ascent is negative, so subtracting half of ascent plus descent moves the
                // baseline down and centres the glyphs on y.
                canvas.drawText(text, getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
            }
        }
        // The centre marker is drawn last, over the text, and is one row high.
        centerDrawable.setBounds(0, (int) (centerY - itemHeight / 2), getWidth(), (int) (centerY + itemHeight / 2));
        centerDrawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float itemHeight = itemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    // Stops a running turn so it no longer writes scrollOffset; the drag goes on
                    // from the offset it had reached.
                    animator.cancel();
                }
                lastY = event.getY();
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Each whole item dragged past the centre moves the current item by one; dragging
                // up (negative offset) moves to the following items.
                int steps = (int) (-scrollOffset / itemHeight);
                // The cast truncates toward zero: with 40 px rows an offset of -90 gives 2 steps
                // and -30 gives none.
                if (steps != 0) {
                    int before = currentItem;
                    selectItem(currentItem + steps, false);
                    // On a non-cyclic wheel the clamp may move fewer rows than asked: from item 8
                    // of 10, a step of 2 moves only 1.
                    int moved = cyclic ? steps : currentItem - before;
                    // Keeps the part of the drag under one row, so the -90 above becomes -10 once
                    // two rows are taken.
                    scrollOffset += moved * itemHeight;
                    if (moved != steps) {
                        // At the end of a non-cyclic wheel the drag stops.
                        scrollOffset = 0;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing past half a row goes one item further: with 40 px rows, an offset of
                // -25 moves to the next item and +15 stays put.
                if (Math.abs(scrollOffset) > itemHeight / 2) {
                    selectItem(currentItem + (scrollOffset < 0 ? 1 : -1), false);
                }
                scrollOffset = 0;
                invalidate();
                break;
        }
        return true;
    }
}
