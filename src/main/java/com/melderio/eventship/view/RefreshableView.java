/*
 * A vertical container that adds a pull-to-refresh header above one content view, which it expects
 * as its second child. The header is child 0, hidden by a negative top margin.
 * onInterceptTouchEvent takes over a downward drag once the content is at its top, and
 * onTouchEvent then moves the header's top margin through a three-state machine that updates the
 * arrow and prompt. On release past offsetTop the listener's onRefresh runs and refreshing is set;
 * in every case a Scroller animates the margin back to targetTop through computeScroll. While
 * refreshing, touches are consumed but ignored until completeRefresh or setRefreshing(false).
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melderio.eventship.R;

/**
 * 支持下拉刷新的View(包括其他View支持下拉刷新)
 */
public class RefreshableView extends LinearLayout {
	private View headerView;
	private ImageView arrowView; // 箭头图片
	private TextView promptView; // 提示信息
	private Animation rotateUpAnimation; // 向上旋转的动画
	private Animation rotateDownAnimation; // 向下旋转的动画
	private boolean refreshing = false; // 是否正在刷新
	private RefreshState headerState = RefreshState.LV_NORMAL;
	private Scroller scroller; // Scroller是一个专门用于处理滚动效果的工具类
	private OnRefreshListener refreshListener;
	private int lastY; // 上一次触摸的Y坐标
	private boolean arrowRotated = false; // 箭头是否调整过方向. true;表示向上;false;表示向下

	private int targetTop;
	private int offsetTop;

	// 刷新状态枚举值
	private enum RefreshState {
		LV_NORMAL, LV_PULL_REFRESH, LV_RELEASE_REFRESH
	};

	// 刷新监听器. 当需要刷新时回调onRefresh()方法
	public interface OnRefreshListener {
		void onRefresh(RefreshableView view);
	}

	/**
	 * Both constructors build the header and animations.
	 */
	public RefreshableView(Context context) {
		super(context);

		initView(context);
		initAnimations();
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
		initAnimations();
	}

	private void initView(Context context) {
		// 使用Scroller来实现平滑过渡
		scroller = new Scroller(context);

		// 组装头部信息
		headerView = View.inflate(context, R.layout.refresh_view_top_item, null);
		arrowView = (ImageView) headerView.findViewById(R.id.refresh_view_top_item_arrow_imageview);
		promptView = (TextView) headerView.findViewById(R.id.refresh_view_top_item_textview);

		targetTop = context.getResources().getDimensionPixelSize(R.dimen.refreshableview_target_top);
		offsetTop = context.getResources().getDimensionPixelSize(R.dimen.refreshableview_offset_top);

		// Height is -targetTop and the top margin is targetTop, so with a targetTop of, say, -60
		// the header is 60 px tall and sits exactly above the visible area.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, -targetTop);
		lp.topMargin = targetTop;
		lp.gravity = Gravity.CENTER;

		addView(headerView, lp);
	}

	private void initAnimations() {
		int duration = 250;
		
		// 旋转的动画, 从上到下
		rotateUpAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(new LinearInterpolator());
		rotateUpAnimation.setDuration(duration);
		rotateUpAnimation.setFillAfter(true);

		// 旋转的动画, 从下到上
		rotateDownAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(new LinearInterpolator());
		rotateDownAnimation.setDuration(duration);
		rotateDownAnimation.setFillAfter(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!refreshing) {
			final int action = event.getAction();
			// Raw screen Y is used, as in onInterceptTouchEvent, because both methods share lastY.
			final int y = (int) event.getRawY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				int delta = y - lastY;
				moveHeader(delta);
				lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				onTouchRelease();
				break;
			}
		}
		
		// Every event is consumed, including while refreshing, so nothing falls through to views
		// behind this one.
		return true;
	}

	private void onTouchRelease() {
		arrowRotated = false;

		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		
		// 发生更新
		if (lp.topMargin > offsetTop) {
			triggerRefresh();
		}

		// 重置头部位置
		settleHeader();
	}

	private void settleHeader() {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		int y = lp.topMargin;
		// The scroll runs from the current margin by targetTop minus that margin, so it always
		// ends at targetTop: from 40 with targetTop -60 it moves -100.
		scroller.startScroll(0, y, 0, -y + targetTop); // 调用startScroll()设置一些必要的参数，参数中包括水平滑动距离和竖直滑动距离
		invalidate(); // 刷新，导致View重新绘制，在此过程中会调用父类的computeScroll()方法
	}

	private void triggerRefresh() {
		if (refreshListener != null) {
			setState(RefreshState.LV_NORMAL);
			refreshListener.onRefresh(this);
			refreshing = true;
		}
	}
	
	/**
	 * 为了实现弹性滑动的效果，我们不能用scrollTo/scrollBy，而需要用Scroller。
	 * Scroller本身无法让View弹性滑动，需要和View的computeScroll方法配合使用才能共同完成这个功能。
	 * View每次绘制的时候都会调用computeScroll()，故可通过重写该方法来实现弹性滑动效果
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
			int y = scroller.getCurrY();
			// The margin is clamped at targetTop so the header never rises past its hidden
			// position.
			lp.topMargin = Math.max(y, targetTop);
			headerView.setLayoutParams(lp);
			headerView.invalidate(); // 调用布局的invalidate()方法，把所有View都重绘一次
			invalidate(); // 不刷新布局的话，效果还是不正确
		}
	}

	/**
	 * 响应move
	 */
	private void moveHeader(int deltaY) {
		LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
		// The header moves 30% of the finger delta: a 50 px move from margin -60 gives -45.
		int newTop = (int) (deltaY * 0.3f + lp.topMargin);

		switch (headerState) {
		case LV_NORMAL:
			// From LV_NORMAL the header only moves when the result lies below targetTop.
			if (newTop > targetTop) {
				lp.topMargin = newTop;
				headerView.setLayoutParams(lp);
				headerView.invalidate();
				invalidate();
				setState(RefreshState.LV_PULL_REFRESH);
			}
			break;
		case LV_PULL_REFRESH:
			lp.topMargin = newTop;
			headerView.setLayoutParams(lp);
			headerView.invalidate();
			invalidate();
			if (newTop <= targetTop) {
				setState(RefreshState.LV_NORMAL);
			} else if (newTop > offsetTop) {
				setState(RefreshState.LV_RELEASE_REFRESH);
			}
			break;
		// In LV_RELEASE_REFRESH further downward moves leave the margin unchanged, so the header
		// stops just past offsetTop; moving back to offsetTop or less re-enters LV_PULL_REFRESH
		// with the arrow flagged to rotate back.
		case LV_RELEASE_REFRESH:
			if (newTop <= targetTop) {
				lp.topMargin = newTop;
				headerView.setLayoutParams(lp);
				headerView.invalidate();
				invalidate();
				setState(RefreshState.LV_NORMAL);
			} else if (newTop > targetTop && newTop <= offsetTop) {
				lp.topMargin = newTop;
				headerView.setLayoutParams(lp);
				headerView.invalidate();
				invalidate();
				arrowRotated = true;
				setState(RefreshState.LV_PULL_REFRESH);
			}
			break;
		}
	}

	// 设置刷新状态
	private void setState(RefreshState state) {
		switch (state) {
		case LV_NORMAL:
			promptView.setText(R.string.refresh_down_text);
			arrowView.clearAnimation();
			arrowView.setImageResource(R.drawable.invitedactivities_update_arrow);
			break;
		case LV_PULL_REFRESH:
			promptView.setText(R.string.refresh_down_text);
			arrowView.clearAnimation();
			// arrowRotated is only set on leaving LV_RELEASE_REFRESH, so the down rotation plays
			// once and the flag is then cleared.
			if (arrowRotated) {
				// 清除上次的旋转动画
				arrowRotated = false;
				arrowView.clearAnimation();
				arrowView.startAnimation(rotateDownAnimation);
			}
			break;
		case LV_RELEASE_REFRESH:
			promptView.setText(R.string.refresh_release_text);
			arrowView.clearAnimation();
			// setFillAfter keeps the arrow pointing up until the next clearAnimation.
			arrowView.startAnimation(rotateUpAnimation);
			break;
		}

		headerState = state;
	}

	public void setRefreshing(boolean b) {
		refreshing = b;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setPromptTextColor(int color) {
		promptView.setTextColor(color);
	}
	
	// 刷新完成 回复标识, 刷新控件到正常状态
	public void completeRefresh() {
		setState(RefreshState.LV_NORMAL);
		refreshing = false;
	}
	/*
	 * 需要拦截事件才能捕捉MOVE事件。
	 * 当滑动距离大于一定值时拦截。
	 */
	/*
	 * 拦截触摸事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();

		switch (event.getAction()) {
		/* 按下 */
		case MotionEvent.ACTION_DOWN:
		{
			lastY = y;
		}
		break;
		/* 滑动 */
		case MotionEvent.ACTION_MOVE:
		{
			// 滑动的距离
			int deltaY = y - lastY;

			lastY = y;

			// 当滑动的距离大于6并且顶部可见
			if (deltaY > 6 && isChildAtTop()) {
				return true;
			}
		}
		break;
		}
		return false;
	}

	private boolean isChildAtTop() {
		if (getChildCount() > 1) {
			View childAt = getChildAt(1);

			if (childAt instanceof ListView) {
				// listview是否能能够停止滚动
				View firstChild = ((ListView) childAt).getChildAt(0);
				// The list counts as at its top when it has no child or its first child's top is
				// within 3 px of the list padding, and position 0 is the first visible one.
				boolean canStop = firstChild == null || Math.abs(firstChild.getTop() - ((ListView) childAt).getListPaddingTop()) < 3;
				// 第一个可见项是否为第0项
				boolean blFirst = ((ListView) childAt).getFirstVisiblePosition() == 0;
				boolean blAll = canStop && blFirst;
				return blAll;
			} else if (childAt instanceof ScrollView) {
				return ((ScrollView) childAt).getScrollY() == 0;
			} else if (childAt instanceof ViewSwitcher){
				// The switcher's current view must be a CalendarView; it is at the top when its
				// start Y is 0 and it is neither long-pressed nor scrolling.
				return ((CalendarView)((ViewSwitcher) childAt).getCurrentView()).getViewStartY() == 0 && !((CalendarView) ((ViewSwitcher) childAt).getCurrentView()).isLongPressed() && !((CalendarView)((ViewSwitcher) childAt).getCurrentView()).isScrollingActive();
			}
		}
		// With no content child, or one of another type, a pull never starts.
		return false;
	}
}
