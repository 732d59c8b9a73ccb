/*
 * Draws a row or column of page dots for a ViewPager and keeps them in step by becoming the
 * pager's page-change listener. setViewPager must come first: it takes the pager's listener slot,
 * reads the current item and asks for a new layout. After that, the pager's callbacks update
 * currentPage, snapPage, pageOffset and scrollState, and onDraw paints from those fields. Every
 * callback is passed on to the listener given to setOnPageChangeListener, which is how other code
 * still hears page changes. onMeasure and onDraw use the same spacing: each dot takes three radii
 * along the long axis.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.melderio.eventship.R;

/**
 * One circle per page of the bound ViewPager; the current page's circle is filled. Colours,
 * radius, stroke, orientation, centering and snapping come from the CirclePageIndicator
 * attributes, with the default_circle_indicator_* resources as defaults.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels of every circle. Spacing and measured size both scale with it.
     */
    private float radius;
    private int orientation;
    private boolean centered;
    private boolean snap;
    private ViewPager viewPager;
    /**
     * Receives every pager callback after this view has handled it, since the pager itself only
     * talks to this view.
     */
    private ViewPager.OnPageChangeListener listener;
    /**
     * Page at the left or top of the current swipe, as reported by onPageScrolled.
     */
    private int currentPage;
    /**
     * Page the fill rests on in snap mode. Only onPageSelected and setCurrentItem change it.
     */
    private int snapPage;
    /**
     * Fraction, from 0 up to 1, of the way from currentPage to the next page.
     */
    private float pageOffset;
    /**
     * Last scroll state from the pager. onPageSelected checks it to decide whether to move the
     * fill.
     */
    private int scrollState;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        // Passes vpiCirclePageIndicatorStyle so a theme can style every indicator. Values set in
        // the layout still win.
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        // Each value comes from the layout attributes, then the default style, then the
        // default_circle_indicator_* resource given as fallback.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
        centered = a.getBoolean(R.styleable.CirclePageIndicator_centered,
                res.getBoolean(R.bool.default_circle_indicator_centered));
        // Only LinearLayout.HORIZONTAL lays out a row. Every other value gives a column.
        orientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation,
                res.getInteger(R.integer.default_circle_indicator_orientation));
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor,
                res.getColor(R.color.default_circle_indicator_page_color)));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor,
                res.getColor(R.color.default_circle_indicator_stroke_color)));
        strokePaint.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth,
                res.getDimension(R.dimen.default_circle_indicator_stroke_width)));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor,
                res.getColor(R.color.default_circle_indicator_fill_color)));
        radius = a.getDimension(R.styleable.CirclePageIndicator_radius,
                res.getDimension(R.dimen.default_circle_indicator_radius));
        snap = a.getBoolean(R.styleable.CirclePageIndicator_snap,
                res.getBoolean(R.bool.default_circle_indicator_snap));
        if (a.hasValue(R.styleable.CirclePageIndicator_android_background)) {
            setBackground(a.getDrawable(R.styleable.CirclePageIndicator_android_background));
        }
        // Hands the TypedArray back to its pool. No value may be read from a after this.
        a.recycle();
    }

    private int pageCount() {
        // Without a pager or an adapter the count is 0, so onDraw draws nothing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        if (count == 0) {
            return;
        }
        boolean horizontal = orientation == LinearLayout.HORIZONTAL;
        int longSize = horizontal ? getWidth() : getHeight();
        int longPaddingBefore = horizontal ? getPaddingLeft() : getPaddingTop();
        int longPaddingAfter = horizontal ? getPaddingRight() : getPaddingBottom();
        int shortPaddingBefore = horizontal ? getPaddingTop() : getPaddingLeft();
        // One diameter plus a gap of one radius. onMeasure uses the same spacing.
        float threeRadius = radius * 3;
        float shortOffset = shortPaddingBefore + radius;
        float longOffset = longPaddingBefore + radius;
        if (centered) {
            // Example: width 100, no padding, 3 pages, radius 4. longOffset is 4 + 50 - 18 = 36,
            // so the centres are 36, 48 and 60, and the group is centred on 48.
            longOffset += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
        }
        // The stroke is centred on the circle's edge, so shrinking the fill by half the stroke
        // width makes it meet the stroke's inner edge.
        float pageRadius = strokePaint.getStrokeWidth() > 0 ? radius - strokePaint.getStrokeWidth() / 2.0f : radius;
        for (int i = 0; i < count; i++) {
            float along = longOffset + (i * threeRadius);
            float x = horizontal ? along : shortOffset;
            float y = horizontal ? shortOffset : along;
            // A fully transparent page colour skips this draw call.
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(x, y, pageRadius, pagePaint);
            }
            // pageRadius differs from radius only when the stroke width is above 0, so a
            // zero-width stroke is never drawn.
            if (pageRadius != radius) {
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }
        // With snap the fill jumps between pages; otherwise it follows the swipe.
        float along = (snap ? snapPage : currentPage) * threeRadius;
        // Example: radius 4, currentPage 1, pageOffset 0.5. along is 12 + 6 = 18, halfway between
        // the dots at 12 and 24.
        if (!snap) {
            along += pageOffset * threeRadius;
        }
        float x = horizontal ? longOffset + along : shortOffset;
        float y = horizontal ? shortOffset : longOffset + along;
        // Drawn last, so the fill sits on top of the page dot and stroke beneath it.
        canvas.drawCircle(x, y, radius, fillPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Count dots of diameter 2r plus count - 1 gaps of r, with 1 extra pixel. For 3 pages,
        // radius 4 and no padding: 24 + 8 + 1 = 33.
        int longSize = (int) (getPaddingLeft() + getPaddingRight() + pageCount() * 2 * radius
                + (pageCount() - 1) * radius + 1);
        int shortSize = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        if (orientation == LinearLayout.HORIZONTAL) {
            // resolveSize lets an exact or at-most spec from the parent cap these natural sizes.
            setMeasuredDimension(resolveSize(longSize, widthMeasureSpec), resolveSize(shortSize, heightMeasureSpec));
        } else {
            setMeasuredDimension(resolveSize(shortSize, widthMeasureSpec), resolveSize(longSize, heightMeasureSpec));
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again returns early, so its listener and state are left as they
        // are.
        if (viewPager == view) {
            return;
        }
        viewPager = view;
        // view must not be null. This setter replaces any listener the pager already had, so other
        // code must register through setOnPageChangeListener.
        viewPager.setOnPageChangeListener(this);
        currentPage = snapPage = viewPager.getCurrentItem();
        // The page count may differ from the last pager's, which changes the measured size.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Needs setViewPager to have been called first, since viewPager is used unchecked.
        viewPager.setCurrentItem(item);
        // Sets both fields, so the fill jumps to the item at once in snap and follow modes alike.
        currentPage = snapPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Call after the adapter's count changes. A new count changes both the size and the dots.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page whose left or top edge is showing, and positionOffset is how far
        // the swipe has gone past it.
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // In follow mode during a swipe, onPageScrolled already moves the fill, so only snap mode
        // or an idle pager moves it here.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored for the next onPageSelected, which checks it.
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
