/*
 * A ListView with a pull-down header that asks a listener to refresh and a clickable footer that
 * asks it to load more. The header row is hidden by a negative top padding equal to its measured
 * height. Touch events drive a header state machine that reveals the header as the finger moves
 * down from the top row and, on a far enough release, locks it in LV_LOADING and calls onRefresh.
 * The footer keeps its own state, and each side blocks the other's action while it is loading.
 * Header loading ends only through resetHeader and footer loading only through setFooterOver.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.eventship.R;

/**
 * 自定义listview
 */
public class MsgListView extends ListView implements View.OnClickListener, AbsListView.OnScrollListener {

	public static final int VIEW_TYPE_ITEM = 1;
	public static final int VIEW_TYPE_FOOTER = VIEW_TYPE_ITEM + 1;
	private enum FooterState {LV_NORMAL, LV_LOADING, LV_OVER};
	private enum HeaderState {LV_NORMAL, LV_PULL_REFRESH, LV_RELEASE_REFRESH, LV_LOADING};
	 
	private Context context;
	private View headerView;
	private View footerView;
	private ImageView headerProgressBar;
	private AnimationDrawable headerAnimation;
	private int headerHeight;
	private View footerClickArea;
	private TextView footerPromptView;
	private View footerLoadingView;
	/**
	 * Index of the first visible row, header included, as reported by onScroll; it starts at -1 so
	 * a pull is not armed until the list reports the header row at the top.
	 */
	private int firstVisibleItem = -1;
	private boolean pulling = false;
	private int pullStartY;
	private int pullCurrentY;
	/**
	 * Touch Y values are divided by this, so a larger rate makes the header follow the finger more
	 * slowly: at 1.3 a 260 px drag scales to 200, and the halving in handleActionMove turns that
	 * into 100.
	 */
	private float headerMoveRate = 1.3f;
	private HeaderState headerState = HeaderState.LV_NORMAL;
	private FooterState footerState = FooterState.LV_NORMAL;
	private boolean headerReady = false;
	private RefreshLoadingMoreListener refreshListener;
	private boolean touchEnabled = true;
	private String lastUpdateTime;
	private boolean footerEnabled = true;
	private CharSequence bottomText;
	
	public interface RefreshLoadingMoreListener {
		void onRefresh();
		void onLoadMore();
	}
	
	public MsgListView(Context context) {
		super(context, null);
		init(context);
	}

	public MsgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public float getHeaderMoveRate() {
		return headerMoveRate;
	}

	public void setHeaderMoveRate(float headerMoveRate) {
		this.headerMoveRate = headerMoveRate;
	}
	
	public String getLastUpdateTime() {
		return lastUpdateTime;
	}
	public String getLoadMoreTextView(){
		return footerPromptView.getText().toString();
	}
	public void setLoadMoreTextView(String text){
		footerPromptView.setText(text);
	}
	public CharSequence getBottomCharSequence(){
		return bottomText;
	}
	
	public void setBottomCharSequence(CharSequence cs){
		bottomText=cs;
		footerPromptView.setText(cs);
	}
	
	public void setOnRefreshLoadingMoreListener(RefreshLoadingMoreListener listener) {
		this.refreshListener = listener;
	}

	public RefreshLoadingMoreListener getOnRefreshLoadingMoreListener() {
		return refreshListener;
	}
	
	public boolean isFooterEnabled() {
		return footerEnabled;
	}

	public void setOnBottomStyle(boolean enabled) {
		if (this.footerEnabled != enabled) {
			this.footerEnabled = enabled;
			updateFooter();
		}
	}
	
	private void init(Context context) {
		this.context = context;
		initHeader();
		updateFooter();
		// The call goes through super so the list itself receives onScroll; a later outside
		// setOnScrollListener call replaces this listener, and firstVisibleItem then stops
		// updating.
		super.setOnScrollListener(this);
	}
	
	private void initHeader() {
		lastUpdateTime = "";
		
		headerView = LayoutInflater.from(this.context).inflate(R.layout.msglistview_header, null);
		headerProgressBar = (ImageView) headerView.findViewById(R.id.msglistview_header_progressbar);
		headerAnimation = (AnimationDrawable) headerProgressBar.getBackground();
		
		// The header is measured by hand because it has not been laid out yet, and its height is
		// needed now to hide it.
		measureView(headerView);
		headerHeight = headerView.getMeasuredHeight();
		this.addHeaderView(headerView, null, false);
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
	}

	private void updateFooter() {
		if(footerView!=null){
			if (this.footerEnabled) {
				// A footer left in place while no adapter was set is taken off first, so it is not added twice.
				this.removeFooterView(footerView);
				this.addFooterView(footerView);
			} else {
				if(getAdapter()!=null){
					this.removeFooterView(footerView);
				}
			}
		}else{
			if (this.footerEnabled) {
				// The footer is inflated once, the first time it is enabled; later toggles reuse
				// the same view.
				footerView = LayoutInflater.from(this.context).inflate(R.layout.draglistview_footer, null);
				footerClickArea = footerView.findViewById(R.id.draglistview_footer_rl);
				footerPromptView = (TextView) footerView.findViewById(R.id.draglistview_footer_prompt_textview);
				footerLoadingView = (LinearLayout) footerView.findViewById(R.id.draglistview_footer_loading_ll);
				footerClickArea.setOnClickListener(this);
				this.addFooterView(footerView);
			}
		}
	}
	
	/** 
	 * 手动去测量view的宽高
	 */  
	private void measureView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Width comes from an unspecified parent spec; height is exact when the layout params give
        // a positive size and unspecified otherwise, so a wrap_content header reports its natural
        // height.
        int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int height = p.height;
        int childHeightSpec;
        if (height > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        view.measure(width, childHeightSpec);
    }
	 
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handleActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			handleActionMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onActionUp(event);
			break;
		}

		// While touchEnabled is false the event is consumed here and never reaches the list, so it
		// does not scroll after a pull has been pushed back above its start; onActionUp re-enables
		// it.
		return touchEnabled ? super.onTouchEvent(event) : true;
	}

	void handleActionDown(MotionEvent event) {
		// A pull is armed once per gesture and only when the header row is the first visible row;
		// the start Y uses the same scaled units as pullCurrentY.
		if (!this.pulling && this.firstVisibleItem == 0) {
			this.pullStartY = (int) (event.getY() / headerMoveRate);
			this.pulling = true;
		}
	}

	void handleActionMove(MotionEvent event) {
		// Both Ys are divided by the rate. Example: rate 2, start Y 200, current Y 600: 600 / 2 is
		// 300 and 200 / 2 is 100, so distance is (300 - 100) / 2 = 100.
		pullCurrentY = (int)( event.getY()/headerMoveRate);
		
		int distance = (pullCurrentY - this.pullStartY)/2;
		if (headerState == HeaderState.LV_LOADING) {
			return;
		}
		
		switch (headerState) {
		case LV_NORMAL:
			if (distance > 0) {
				// A top padding of distance minus header height uncovers distance pixels of the
				// header: at distance 30 with a 100 px header the padding is -70.
				headerView.setPadding(0, distance - headerHeight, 0, 0);
				setHeaderState(HeaderState.LV_PULL_REFRESH);
			}
			break;
		case LV_PULL_REFRESH:
			if (this.headerAnimation.isRunning()) {
				this.headerAnimation.stop();
			}
			headerView.setPadding(0, distance - headerHeight, 0, 0);
			if (distance < 0) {
				touchEnabled = false;
				setHeaderState(HeaderState.LV_NORMAL);
				break;
			}
			// The release threshold sits 35 px short of the full header height: with a 100 px
			// header the state turns to LV_RELEASE_REFRESH once distance exceeds 65.
			if (distance > headerHeight-35) {
				setHeaderState(HeaderState.LV_RELEASE_REFRESH);
				headerAnimation.start();
			}
			break;
		case LV_RELEASE_REFRESH:
			// Padding is capped at -10, so pulling past the header height pushes it no lower: a
			// 100 px header at distance 150 gives 50, capped to -10.
			int padding = Math.min(distance - headerHeight, -10);
			headerView.setPadding(0, padding, 0, 0);
			if (distance >= 0 && distance <= headerHeight) {
				headerReady = true;
				setHeaderState(HeaderState.LV_PULL_REFRESH);
				break;
			}
			if (distance < 0) {
				setHeaderState(HeaderState.LV_NORMAL);
			}
			break;
		default:
			break;
		}
	}

	public void onActionUp(MotionEvent event) {
		this.pulling = false;
		touchEnabled = true;
		headerReady = false;
		
		if (headerState == HeaderState.LV_LOADING) {
			return;
		}
		
		switch (headerState) {
		case LV_PULL_REFRESH:
			headerView.setPadding(0, -1 * headerHeight, 0, 0);
			setHeaderState(HeaderState.LV_NORMAL);
			break;
		case LV_RELEASE_REFRESH:
			headerView.setPadding(0, -35, 0, 0);
			headerAnimation.start();
			setHeaderState(HeaderState.LV_LOADING);
			triggerLoadMore();
			break;
		default:
			break;
		}
	}
	
	private void setHeaderState(HeaderState headerState) {
		switch (headerState) {
		case LV_PULL_REFRESH:
			if (headerReady) {
				headerReady = false;
			}
			break;
		default:
			break;
		}
		
		this.headerState = headerState;
	}
	
	private void triggerLoadMore() {
		// onRefresh is not called while the footer is loading more; the header is then reset
		// instead of staying in LV_LOADING.
		if (this.refreshListener != null && footerState != FooterState.LV_LOADING) {
			this.refreshListener.onRefresh();
		} else if (footerState == FooterState.LV_LOADING) {
			resetHeader();
		}
	}

	/**
	 * Hides the header, stops the animation and returns to LV_NORMAL; triggerLoadMore also calls
	 * it when a refresh is refused because the footer is busy.
	 */
	public void resetHeader() {
		headerView.setPadding(0, -1 * headerHeight, 0, 0);
		if (this.headerAnimation.isRunning()) {
			this.headerAnimation.stop();
		}
		setHeaderState(HeaderState.LV_NORMAL);
	}
	
	/**
	 * Does nothing while the footer is disabled; otherwise it moves the footer out of LV_LOADING,
	 * to LV_OVER with the end text or to LV_NORMAL with the prompt text.
	 */
	public void setFooterOver(boolean isOver) {
		if (this.footerEnabled) {
			if (isOver) {
				setFooterState(FooterState.LV_OVER);
			} else {
				setFooterState(FooterState.LV_NORMAL);
			}
		}
	}
	
	private void setFooterState(FooterState footerState) {
		switch (footerState) {
			case LV_NORMAL:
				footerLoadingView.setVisibility(View.GONE);
				footerPromptView.setVisibility(View.VISIBLE);
				//set default footer text
				CharSequence cs;
				// A null bottomText falls back to the built-in prompt; text from
				// setBottomCharSequence is restored on every return to normal, while text from
				// setLoadMoreTextView is overwritten.
				if(bottomText==null){
					cs="查看更多";
				}else{
					cs=bottomText;
				}
				footerPromptView.setText(cs);
				break;
			case LV_LOADING:
				footerLoadingView.setVisibility(View.VISIBLE);
				footerPromptView.setVisibility(View.GONE);
				break;
			case LV_OVER:
				footerLoadingView.setVisibility(View.GONE);
				footerPromptView.setVisibility(View.VISIBLE);
				footerPromptView.setText("没有更多了");
				break;
		}
		
		this.footerState = footerState;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
	}
	
	@Override
	public void onClick(View v) {
		// Load more starts only from LV_NORMAL and never while the header is loading, so an
		// LV_OVER footer ignores clicks.
		if (this.refreshListener != null && headerState != HeaderState.LV_LOADING && footerState == FooterState.LV_NORMAL) {
			setFooterState(FooterState.LV_LOADING);
			this.refreshListener.onLoadMore();
		}
	}
	
	public void triggerRefresh() {
		// Programmatic refresh runs only with a listener set and both header and footer idle; it
		// scrolls to the top and shows the header at its loading position before onRefresh is
		// called.
		if (this.refreshListener != null && headerState == HeaderState.LV_NORMAL && footerState == FooterState.LV_NORMAL) {
			setSelection(0);
			headerView.setPadding(0, -35, 0, 0);
			setHeaderState(HeaderState.LV_LOADING);
			triggerLoadMore();
		}
	}
	
}
