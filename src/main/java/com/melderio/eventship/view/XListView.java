/*
 * Lays out every adapter item as a child up front and scrolls by moving the whole content with
 * scrollTo. onMeasure computes itemRects, footerTop and contentHeight from headerVisible and
 * footerPull, and onLayout places the children from those results. Touch handling changes
 * headerVisible, footerPull or the scroll and then requests a layout. The flags refreshing,
 * loading and loadOver gate each other: load-more can't start during a refresh, or after loadOver
 * until stopLoadMore(false). Callers must call stopRefresh and stopLoadMore when their work ends,
 * or the header and footer stay busy.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.OverScroller;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.view.lib.internal.PLA_AdapterView;

import java.util.ArrayList;

/**
 * Waterfall list: items go in two columns, each into the shorter one. Pulling down at the top
 * past the header's height and releasing calls onRefresh; pulling up at the bottom or tapping
 * the footer calls onLoadMore (layouts xlistview_header and xlistview_footer).
 */
public class XListView extends PLA_AdapterView<ListAdapter> {

    private static final int COLUMNS = 2;
    /** Finger distance is divided by this while pulling the header or footer. */
    private static final float PULL_RATE = 1.8f;
    /**
     * Pixels of footer pull, after PULL_RATE, that a release must exceed to start a load-more.
     */
    private static final int LOAD_MORE_PULL = 50;

    public interface XListViewListener {
        void onRefresh();
        void onLoadMore();
    }

    private ListAdapter adapter;
    /**
     * itemViews and itemRects are parallel lists indexed by adapter position; itemRects is rebuilt
     * on every measure.
     */
    private final ArrayList<View> itemViews = new ArrayList<View>();
    private final ArrayList<Rect> itemRects = new ArrayList<Rect>();
    private XListViewListener listener;

    private View headerView;
    private View headerContent;
    private View headerArrow;
    private View headerProgressBar;
    private TextView headerHintView;
    private TextView headerTimeView;
    private int headerHeight;
    /**
     * Pixels of the header currently showing: 0 when closed, headerHeight while refreshing, and up
     * to the pulled distance during a drag.
     */
    private int headerVisible;
    private View footerView;
    private View footerProgressBar;
    private TextView footerHintView;
    private int footerTop;
    /**
     * Extra space added below the footer while it is pulled up; it goes back to 0 on release.
     */
    private int footerPull;
    private int contentHeight;

    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private boolean loading;
    private boolean loadOver;

    /**
     * Y of the previous touch event, used to compute each move's delta.
     */
    private float lastY = -1;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;

    /**
     * Any adapter change or invalidation rebinds every item.
     */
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

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.xlistview_header, this, false);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
        headerProgressBar = headerView.findViewById(R.id.xlistview_header_progressbar);
        headerHintView = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTimeView = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        addView(headerView);
        footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerProgressBar = footerView.findViewById(R.id.xlistview_footer_progressbar);
        footerHintView = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addView(footerView);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int x = (int) e.getX();
                // The scroll offset is added because itemRects are in content coordinates.
                int y = (int) e.getY() + getScrollY();
                for (int i = 0; i < itemRects.size(); i++) {
                    if (itemRects.get(i).contains(x, y)) {
                        // i is the adapter position because itemViews follows adapter order.
                        return performItemClick(itemViews.get(i), i, adapter.getItemId(i));
                    }
                }
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a downward swipe must lower the scroll value; the
                // fling range is 0..maxScroll.
                scroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, maxScroll());
                postInvalidateOnAnimation();
                return true;
            }
        });
        // Sets the arrow and hint text before any pull.
        setHeaderState(false);
        setFooterState(false);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        // Unregistering keeps changes in the old adapter from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setXListViewListener(XListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
        requestLayout();
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText(time);
    }

    /**
     * Shows the header as refreshing and calls onRefresh.
     */
    public void startRefresh() {
        // With no listener nothing happens, so refreshing is never set without someone to end it.
        if (pullRefreshEnable && !refreshing && listener != null) {
            refreshing = true;
            // The full header is shown and the scroll goes back to the top so that the header is
            // visible.
            headerVisible = headerHeight;
            setHeaderState(false);
            scrollTo(0, 0);
            requestLayout();
            listener.onRefresh();
        }
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerVisible = 0;
            setHeaderState(false);
            requestLayout();
        }
    }

    /**
     * Ends a load-more; isOver true means nothing more can be loaded.
     */
    public void stopLoadMore(boolean isOver) {
        loading = false;
        loadOver = isOver;
        setFooterState(false);
    }

    private void startLoadMore() {
        // After loadOver, nothing more loads until stopLoadMore(false) clears it.
        if (pullLoadEnable && !loading && !loadOver && !refreshing && listener != null) {
            loading = true;
            setFooterState(false);
            listener.onLoadMore();
        }
    }

    private void setHeaderState(boolean ready) {
        headerArrow.setVisibility(refreshing ? View.INVISIBLE : View.VISIBLE);
        headerProgressBar.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
        // The arrow flips once the pull is far enough that a release would refresh.
        headerArrow.setRotation(ready ? 180 : 0);
        // Refreshing text takes priority over ready text.
        headerHintView.setText(refreshing ? R.string.xlistview_header_hint_loading
                : ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
    }

    private void setFooterState(boolean ready) {
        footerProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        footerHintView.setVisibility(loading ? View.GONE : View.VISIBLE);
        // Over text takes priority over ready text, whatever ready is.
        footerHintView.setText(loadOver ? R.string.xlistview_footer_hint_over
                : ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
    }

    /**
     * Binds one child per adapter item, handing each old child back to getView for reuse.
     */
    private void populate() {
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            // The previous child is passed as convertView so the adapter can reuse it; if the same
            // view comes back, nothing changes for that position.
            View old = i < itemViews.size() ? itemViews.get(i) : null;
            View view = adapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeView(old);
                    itemViews.set(i, view);
                } else {
                    itemViews.add(view);
                }
                addView(view);
            }
        }
        // When the adapter shrinks, surplus children are removed from the end.
        while (itemViews.size() > count) {
            removeView(itemViews.remove(itemViews.size() - 1));
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Header, footer and items are measured with an unspecified height so each takes its
        // natural height.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        headerHeight = headerView.getMeasuredHeight();
        if (refreshing) {
            // A refresh started before the first measure shows the header now.
            headerVisible = headerHeight;
        }
        footerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        // Example: width 721 gives a column width of 360, and the odd pixel is left unused.
        int columnWidth = width / COLUMNS;
        int[] bottoms = new int[COLUMNS];
        itemRects.clear();
        for (View view : itemViews) {
            view.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), unspecified);
            // Picks the shortest column, with ties going to the lower index; e.g. bottoms {300,
            // 250} put the next item in column 1.
            int column = 0;
            for (int c = 1; c < COLUMNS; c++) {
                if (bottoms[c] < bottoms[column]) {
                    column = c;
                }
            }
            // Items start below the visible part of the header, so pulling the header down pushes
            // all content down.
            int top = headerVisible + bottoms[column];
            itemRects.add(new Rect(column * columnWidth, top, (column + 1) * columnWidth,
                    top + view.getMeasuredHeight()));
            bottoms[column] += view.getMeasuredHeight();
        }
        int bottom = 0;
        for (int b : bottoms) {
            bottom = Math.max(bottom, b);
        }
        // The footer goes below the taller column.
        footerTop = headerVisible + bottom;
        contentHeight = footerTop + (footerView.getVisibility() == View.GONE ? 0
                : footerView.getMeasuredHeight()) + footerPull;
        // resolveSize uses contentHeight for wrap_content but respects an exact or at-most size
        // from the parent; maxScroll then compares contentHeight with the real height.
        setMeasuredDimension(width, resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The header slides in from above: only its lowest headerVisible pixels show.
        headerView.layout(0, headerVisible - headerHeight, getWidth(), headerVisible);
        for (int i = 0; i < itemViews.size(); i++) {
            Rect rect = itemRects.get(i);
            itemViews.get(i).layout(rect.left, rect.top, rect.right, rect.bottom);
        }
        footerView.layout(0, footerTop, getWidth(), footerTop + footerView.getMeasuredHeight());
    }

    private int maxScroll() {
        // Example: 2000 pixels of content in an 800-high view can scroll 1200; content shorter
        // than the view gives 0.
        return Math.max(0, contentHeight - getHeight());
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Clamped because contentHeight may change while a fling is running.
            scrollTo(0, Math.min(scroller.getCurrY(), maxScroll()));
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Vertical drags belong to the list; taps still reach clickable children.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
            // The detector is fed the down event here so it has the start of the gesture even when
            // a child consumes the down.
            gestureDetector.onTouchEvent(ev);
            return false;
        }
        // Once a move drifts more than 10 pixels from the down point, the gesture is taken from
        // the child; lastY isn't updated here, so the next move in onTouchEvent measures from the
        // down point.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - lastY) > 10;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch stops any running fling.
                scroller.forceFinished(true);
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - lastY;
                lastY = ev.getY();
                // The header is pulled only at the very top, and only when dragging down or
                // shrinking a header that is already pulled.
                if (getScrollY() == 0 && pullRefreshEnable && !refreshing && (dy > 0 || headerVisible > 0)) {
                    // Example: a 36-pixel downward move adds 20 pixels of header; dragging back up
                    // shrinks it, but not below 0.
                    headerVisible = Math.max(0, headerVisible + (int) (dy / PULL_RATE));
                    setHeaderState(headerVisible > headerHeight);
                    requestLayout();
                } else if (getScrollY() >= maxScroll() && pullLoadEnable && !loading && !loadOver
                        && (dy < 0 || footerPull > 0)) {
                    // dy is negative when the finger moves up, so subtracting grows footerPull;
                    // e.g. dy -90 adds 50.
                    footerPull = Math.max(0, footerPull - (int) (dy / PULL_RATE));
                    setFooterState(footerPull > LOAD_MORE_PULL);
                    requestLayout();
                    // Keeps the view pinned to the new bottom as contentHeight grows by
                    // footerPull.
                    scrollTo(0, maxScroll());
                } else {
                    // Ordinary drag: the content follows the finger, clamped to 0..maxScroll.
                    scrollTo(0, Math.max(0, Math.min(maxScroll(), getScrollY() - (int) dy)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Releasing with more than the full header showing starts a refresh; otherwise a
                // partly pulled header snaps shut unless a refresh is running.
                if (headerVisible > headerHeight && listener != null) {
                    startRefresh();
                } else if (!refreshing && headerVisible > 0) {
                    headerVisible = 0;
                    requestLayout();
                }
                // The footer's extra space is always dropped on release, and a load-more starts
                // only when it was pulled past LOAD_MORE_PULL.
                if (footerPull > LOAD_MORE_PULL) {
                    footerPull = 0;
                    startLoadMore();
                } else if (footerPull > 0) {
                    footerPull = 0;
                    setFooterState(false);
                }
                requestLayout();
                break;
        }
        return true;
    }
}
