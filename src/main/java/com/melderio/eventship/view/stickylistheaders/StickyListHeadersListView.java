/*
 * Wraps a ListView in a frame where each row shows the item's view, preceded by its section header
 * when the item opens a section. A separate header view, drawn above the list, copies the header
 * of the first visible item. Scrolling drives onScroll, which calls updateStickyHeader with the
 * first visible position. That method asks the adapter for the header, swaps in the pinned view
 * when the adapter hands back a different one, and shifts it up as the next section's first row
 * reaches it. startsSection decides section starts from header ids alone, both for row headers and
 * for that push-up.
 */
package com.melderio.eventship.view.stickylistheaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melderio.eventship.R;

/**
 * ListView wrapper that draws a section header above the first item of each section and keeps
 * the header of the topmost section pinned at the top while it scrolls (attribute
 * hasStickyHeaders, default true). Positions are the adapter's own positions.
 */
public class StickyListHeadersListView extends FrameLayout {

    /**
     * Created in the constructor and added first, so the pinned header added later is drawn on top
     * of it.
     */
    private final ListView list;
    /**
     * The caller's adapter; null until setAdapter, which is why updateStickyHeader checks it.
     */
    private StickyListHeadersAdapter adapter;
    /**
     * The pinned header currently in the frame, also passed back to getHeaderView for reuse; null
     * until the first update that has data.
     */
    private View stickyHeader;
    private boolean hasStickyHeaders;

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickyListHeadersListView);
        hasStickyHeaders = a.getBoolean(R.styleable.StickyListHeadersListView_hasStickyHeaders, true);
        a.recycle();
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateStickyHeader(firstVisibleItem);
            }
        });
    }

    public ListView getWrappedList() {
        return list;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        this.adapter = adapter;
        // Every call wraps the adapter in a new SectionAdapter, which registers its own observer
        // on that adapter.
        list.setAdapter(new SectionAdapter(adapter));
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list.setOnItemClickListener(listener);
    }

    public void setSelection(int position) {
        list.setSelection(position);
    }

    private boolean startsSection(int position) {
        // Position 0 always opens a section; any other position opens one when its header id
        // differs from the previous one, e.g. ids 5,5,9 open sections at 0 and 2.
        return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    private void updateStickyHeader(int first) {
        // Hides the pinned header when the flag is off, no adapter is set, or the position is past
        // the data; this covers an empty adapter, where first is 0 and the count is 0.
        if (!hasStickyHeaders || adapter == null || first >= adapter.getCount()) {
            if (stickyHeader != null) {
                stickyHeader.setVisibility(View.GONE);
            }
            return;
        }
        // stickyHeader goes in as the convert view, so an adapter that reuses it keeps the same
        // view in the frame.
        View header = adapter.getHeaderView(first, stickyHeader, this);
        // A different view replaces the old one and is added last, so it overlays the list at full
        // width and as tall as its content.
        if (header != stickyHeader) {
            if (stickyHeader != null) {
                removeView(stickyHeader);
            }
            stickyHeader = header;
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        stickyHeader.setVisibility(View.VISIBLE);
        // The next section's header pushes the pinned one up as it reaches the top.
        float offset = 0;
        // Child 1 is the row below the top one; the push applies only when that row opens a new
        // section.
        View next = list.getChildAt(1);
        if (next != null && first + 1 < adapter.getCount() && startsSection(first + 1)
                && next.getTop() < stickyHeader.getHeight()) {
            // Example: a header 40 px tall and a next row whose top is at 25 px give an offset of
            // -15, so the pinned header slides 15 px up; once that top reaches 40 or more, the
            // offset stays 0.
            offset = next.getTop() - stickyHeader.getHeight();
        }
        // Setting it on every call also clears any earlier shift back to 0.
        stickyHeader.setTranslationY(offset);
    }

    /**
     * Each row is the item's view, with the section header above it on a section's first item.
     */
    private class SectionAdapter extends BaseAdapter {
        private final StickyListHeadersAdapter delegate;

        SectionAdapter(StickyListHeadersAdapter delegate) {
            this.delegate = delegate;
            // Forwards the delegate's change and invalidation events, so the ListView rebuilds its
            // rows when the caller's data changes.
            delegate.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return delegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return delegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return delegate.getItemId(position);
        }

        @Override
        public int getViewTypeCount() {
            // View types come from the delegate, so a recycled row's old item view is of the type
            // the delegate expects for the position.
            return delegate.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return delegate.getItemViewType(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are always LinearLayouts built here, so a recycled convert view can be cast;
            // its child 0 is the header and child 1 the item.
            LinearLayout row = (LinearLayout) convertView;
            View oldHeader = null;
            View oldItem = null;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            } else {
                oldHeader = row.getChildAt(0);
                oldItem = row.getChildAt(1);
            }
            View header = delegate.getHeaderView(position, oldHeader, row);
            View item = delegate.getView(position, oldItem, row);
            // Children are rebuilt only when the delegate returned new views instead of reusing
            // the old ones, which keeps the header first and the item second.
            if (header != oldHeader || item != oldItem) {
                row.removeAllViews();
                row.addView(header);
                row.addView(item);
            }
            // Every row carries a header; GONE takes it out of layout for rows inside a section,
            // so only rows that open a section show one.
            header.setVisibility(startsSection(position) ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}
