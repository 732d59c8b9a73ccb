/*
 * Adds a pull-down refresh header and a tap-to-load footer to a ListView, each run by a small
 * state machine. onTouchEvent tracks a downward drag that starts while the first row is at the
 * top, moving the header's top padding with the finger. On release it either calls onRefresh and
 * holds the header open, or hides it again. A footer tap calls onLoadMore. startRefresh is refused
 * while a load-more runs, and a footer tap is refused while a refresh runs. The caller must end
 * each run with onRefreshComplete or onLoadMoreComplete; until then the view stays in its loading
 * state.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.eventship.R;

/**
 * Pull-to-refresh ListView with a load-more footer (layouts draglistview_header and
 * draglistview_footer). Pulling the header past its height and releasing calls onRefresh;
 * tapping the footer calls onLoadMore.
 */
public class DragListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * NORMAL is hidden. PULL_REFRESH means pulled less than the header's height. RELEASE_REFRESH
     * means pulled further, so letting go refreshes. LOADING stays open until onRefreshComplete.
     */
    private enum HeaderState {LV_NORMAL, LV_PULL_REFRESH, LV_RELEASE_REFRESH, LV_LOADING};
    /**
     * NORMAL accepts a tap. LOADING waits for onLoadMoreComplete. OVER shows the no-more text and
     * ignores taps until onLoadMoreComplete(false).
     */
    private enum FooterState {LV_NORMAL, LV_LOADING, LV_OVER};

    private View headerView;
    private View headerArrowView;
    private View headerProgressBar;
    private TextView headerPromptView;
    private TextView headerTimeView;
    /**
     * Measured once in the constructor. It is both the hidden offset and the pull distance needed
     * to reach RELEASE_REFRESH.
     */
    private int headerHeight;
    private View footerView;
    private TextView footerPromptView;
    private View footerLoadingView;
    /**
     * Starts true because the constructor already adds the footer. setOnBottomStyle compares
     * against it so the footer is never added twice.
     */
    private boolean footerEnabled = true;
    /**
     * Null means the footer shows the default string resource.
     */
    private CharSequence bottomText;
    /**
     * Set by onScroll. The header is row 0, so 0 means the list is at its top and a pull may
     * begin.
     */
    private int firstVisibleItem = 0;
    private boolean pulling = false;
    /**
     * Y of the touch where the current pull began. Pull distance is measured from here.
     */
    private int pullStartY;
    private HeaderState headerState = HeaderState.LV_NORMAL;
    private FooterState footerState = FooterState.LV_NORMAL;
    private OnRefreshListener refreshListener;

    public interface OnRefreshListener {
        void onRefresh();
        void onLoadMore();
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.draglistview_header, null);
        headerArrowView = headerView.findViewById(R.id.draglistview_header_arrow_imageView);
        headerProgressBar = headerView.findViewById(R.id.draglistview_header_progressbar);
        headerPromptView = (TextView) headerView.findViewById(R.id.draglistview_header_prompt_textView);
        headerTimeView = (TextView) headerView.findViewById(R.id.draglistview_header_update_time_textView);
        // UNSPECIFIED specs give the header's natural height before any layout pass. Without this,
        // getMeasuredHeight would be 0 and the header would not hide.
        headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerView.getMeasuredHeight();
        // A negative top padding equal to its height hides the header; pulling shrinks it.
        headerView.setPadding(0, -headerHeight, 0, 0);
        // Not selectable and with no data, so the header never acts as a list item.
        addHeaderView(headerView, null, false);

        footerView = inflater.inflate(R.layout.draglistview_footer, null);
        footerPromptView = (TextView) footerView.findViewById(R.id.draglistview_footer_prompt_textview);
        footerLoadingView = footerView.findViewById(R.id.draglistview_footer_loading_ll);
        // Taps anywhere on the footer's inner layout reach onClick.
        footerView.findViewById(R.id.draglistview_footer_rl).setOnClickListener(this);
        addFooterView(footerView, null, false);
        // The list listens to its own scroll to keep firstVisibleItem. A caller's
        // setOnScrollListener would replace this listener, and pulls would then go by a stale
        // value.
        super.setOnScrollListener(this);
    }

    public void setOnRefreshLoadingMoreListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    /**
     * false removes the load-more footer, true puts it back.
     */
    public void setOnBottomStyle(boolean enabled) {
        if (footerEnabled != enabled) {
            // Set before the change so repeated calls with the same value do nothing.
            footerEnabled = enabled;
            if (enabled) {
                addFooterView(footerView, null, false);
            } else {
                removeFooterView(footerView);
            }
        }
    }

    /**
     * Text the footer shows while more can be loaded.
     */
    public void setBottomCharSequence(CharSequence text) {
        bottomText = text;
        // In any other state the text is only stored. setFooterState shows it when the footer
        // returns to NORMAL.
        if (footerState == FooterState.LV_NORMAL) {
            footerPromptView.setText(text);
        }
    }

    public void setLastUpdateTime(CharSequence time) {
        headerTimeView.setText(time);
        // Shown from the first call on. Nothing in this view hides it again.
        headerTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the header as refreshing and calls onRefresh, unless a refresh or load-more runs.
     */
    public void startRefresh() {
        if (refreshListener != null && headerState != HeaderState.LV_LOADING
                && footerState != FooterState.LV_LOADING) {
            // Scrolls to the top so the opened header is on screen.
            setSelection(0);
            // Zero top padding shows the whole header.
            headerView.setPadding(0, 0, 0, 0);
            setHeaderState(HeaderState.LV_LOADING);
            refreshListener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        // Hides the header whatever its state. Call it once the work started by onRefresh has
        // finished.
        headerView.setPadding(0, -headerHeight, 0, 0);
        setHeaderState(HeaderState.LV_NORMAL);
    }

    /**
     * Ends a load-more; isOver true means nothing more can be loaded.
     */
    public void onLoadMoreComplete(boolean isOver) {
        // OVER blocks further footer taps until a later call passes false.
        setFooterState(isOver ? FooterState.LV_OVER : FooterState.LV_NORMAL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can only start from the top of the list.
                if (firstVisibleItem == 0) {
                    pullStartY = (int) event.getY();
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Lets a drag that began lower down become a pull once the list reaches its top.
                // The distance then counts from that point, not from where the finger went down.
                if (!pulling && firstVisibleItem == 0) {
                    pullStartY = (int) event.getY();
                    pulling = true;
                }
                if (pulling && headerState != HeaderState.LV_LOADING) {
                    // Half the finger distance moves the header.
                    int distance = ((int) event.getY() - pullStartY) / 2;
                    if (distance > 0) {
                        headerView.setPadding(0, distance - headerHeight, 0, 0);
                        setHeaderState(distance > headerHeight ? HeaderState.LV_RELEASE_REFRESH
                                : HeaderState.LV_PULL_REFRESH);
                    } else if (headerState != HeaderState.LV_NORMAL) {
                        headerView.setPadding(0, -headerHeight, 0, 0);
                        setHeaderState(HeaderState.LV_NORMAL);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so the next gesture has to start a pull again at the top.
                pulling = false;
                // Refreshes only when let go past the threshold. The header then stays open in
                // LOADING until onRefreshComplete.
                if (headerState == HeaderState.LV_RELEASE_REFRESH && refreshListener != null) {
                    headerView.setPadding(0, 0, 0, 0);
                    setHeaderState(HeaderState.LV_LOADING);
                    refreshListener.onRefresh();
                } else if (headerState != HeaderState.LV_LOADING) {
                    headerView.setPadding(0, -headerHeight, 0, 0);
                    setHeaderState(HeaderState.LV_NORMAL);
                }
                break;
        }
        // The list still handles every event, so it scrolls normally while a pull is tracked.
        return super.onTouchEvent(event);
    }

    private void setHeaderState(HeaderState state) {
        headerState = state;
        // The arrow and the progress bar swap, so exactly one of them is visible.
        headerArrowView.setVisibility(state == HeaderState.LV_LOADING ? View.GONE : View.VISIBLE);
        headerProgressBar.setVisibility(state == HeaderState.LV_LOADING ? View.VISIBLE : View.GONE);
        switch (state) {
            case LV_NORMAL:
                headerArrowView.setRotation(0);
                headerPromptView.setText(R.string.drop_down_list_header_default_text);
                break;
            case LV_PULL_REFRESH:
                headerArrowView.setRotation(0);
                headerPromptView.setText(R.string.drop_down_list_header_pull_text);
                break;
            case LV_RELEASE_REFRESH:
                // The arrow is flipped to show that letting go will refresh.
                headerArrowView.setRotation(180);
                headerPromptView.setText(R.string.drop_down_list_header_release_text);
                break;
            case LV_LOADING:
                // LOADING leaves the arrow's rotation as it was, since the arrow is hidden.
                headerPromptView.setText(R.string.drop_down_list_header_loading_text);
                break;
        }
    }

    private void setFooterState(FooterState state) {
        footerState = state;
        // The spinner and the prompt text swap, so exactly one of them shows.
        footerLoadingView.setVisibility(state == FooterState.LV_LOADING ? View.VISIBLE : View.GONE);
        footerPromptView.setVisibility(state == FooterState.LV_LOADING ? View.GONE : View.VISIBLE);
        if (state == FooterState.LV_NORMAL) {
            if (bottomText == null) {
                footerPromptView.setText(R.string.drop_down_list_footer_default_text);
            } else {
                footerPromptView.setText(bottomText);
            }
        } else if (state == FooterState.LV_OVER) {
            footerPromptView.setText(R.string.drop_down_list_footer_no_more_text);
        }
    }

    @Override
    public void onClick(View v) {
        // Load more runs only while no refresh runs and the footer is idle (not loading, not over).
        if (refreshListener != null && headerState != HeaderState.LV_LOADING
                && footerState == FooterState.LV_NORMAL) {
            // The state is set before the call, so a second tap during onLoadMore is ignored.
            setFooterState(FooterState.LV_LOADING);
            refreshListener.onLoadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Kept for onTouchEvent's check of whether the header row is at the top.
        this.firstVisibleItem = firstVisibleItem;
    }
}
