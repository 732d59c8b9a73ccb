/*
 * A ListView that classifies each drag as horizontal or vertical and intercepts only vertical
 * ones, leaving horizontal drags to its rows. The mode is reset on ACTION_DOWN and ACTION_UP and
 * is decided once per gesture.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class MyscheduleListView extends ListView {

	private static final int MODE_NONE = 0;
	private static final int MODE_HORIZONTAL = 1;
	private static final int MODE_VERTICAL = -1;

	// 存储最后一次X放的位置
	private float mLastX;

	// 存储最后一次Y方向的位置
	private float mLastY;

	// 标识X还是Y
	private int mGestureMode = MODE_NONE;

	private int mTouchSlop;

	public MyscheduleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTouchSlop();
	}

	public MyscheduleListView(Context context) {
		super(context);
		initTouchSlop();
	}

	private void initTouchSlop() {
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mGestureMode = MODE_NONE;
			mLastY = ev.getY();
			mLastX = ev.getX();
			// A down event is not classified; the ListView's own interception decision is
			// returned.
			intercept = super.onInterceptTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:

			// 如果模式确定，按确定的模式执行
			if (mGestureMode == MODE_HORIZONTAL) {
				break;
			} else if (mGestureMode == MODE_VERTICAL) {
				intercept = true;
				break;
			}

			// Each axis is measured from the last point where it passed the touch slop. Example
			// with slop 8: a move of 10 px across and 20 px down passes both, dx is below dy, so
			// the mode turns vertical and the list intercepts.
			float currentX = ev.getX();
			int dx = (int) Math.abs(currentX - mLastX); // x轴方向差

			boolean xMoved = dx > mTouchSlop;

			float currentY = ev.getY();
			int dy = (int) Math.abs(currentY - mLastY); // y轴方向差

			boolean yMoved = dy > mTouchSlop;

			// 如果x，y都滑动没到临界值，不处理
			if (xMoved) {
				// 尚未确定模式
				if (dx >= dy) {
					mGestureMode = MODE_HORIZONTAL;
				}
				mLastX = currentX;
			}

			if (yMoved) {
				// 尚未确定模式
				if (dy > dx) {
					mGestureMode = MODE_VERTICAL;
					intercept = true;
				}
				mLastY = currentY;
			}
			break;
		case MotionEvent.ACTION_UP:
			mGestureMode = MODE_NONE; 
			break;
		}

		return intercept;
	}  

}
