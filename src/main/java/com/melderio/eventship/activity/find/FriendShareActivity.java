/*
 * Shows friends' shared events in a two-page ViewPager. Page 0 lists the previous month and, after
 * each load-more, earlier months. Page 1 lists the current month and, after load-more, later
 * months. Each list is filled from the local ShareEventDao by date range. A pull-refresh or
 * load-more calls PublicEventService.listFriendEvents for a range; on success the code moves its
 * month bounds and re-queries the DAO through refreshPage, without reading the callback result.
 * The Calendar fields are shared by initData, the refresh listeners, the callback and refreshPage,
 * so initViews must run before initData, and both before any refresh starts.
 */
package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.ShareEvent;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.ShareEventDao;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FriendShareActivity extends MyBaseActivity implements View.OnClickListener
{
	private static final String TAG = FriendShareActivity.class.getSimpleName();

	private ImageView backImageView;

	private ViewPager viewPager;
	private PagerTabStrip tabStrip;
	/**
	 * Holds the two inflated page layouts, at index PAGE_BEFORE_MONTH and then PAGE_AFTER_MONTH;
	 * the pager adapter hands out these same instances rather than inflating new ones.
	 */
	private List<View> pageViews;
	/**
	 * Tab titles read by getPageTitle; they start as month names set in initData and are replaced
	 * by a date range each time refreshPage runs.
	 */
	private String[] pageTitles;

	private DragListView beforeMonthListView;
	private DragListView afterMonthListView;
	private Button beforeMonthRetryButton;
	private Button afterMonthRetryButton;
	private ShareEventAdapter beforeMonthAdapter;
	private ShareEventAdapter afterMonthAdapter;
	// 数据模型
	private ArrayList<ShareEvent> beforeMonthEvents;
	private ArrayList<ShareEvent> afterMonthEvents;

	/**
	 * Local store queried by date range; every list fill goes through findByDate on it.
	 */
	private ShareEventDao eventService;

	private static final int PAGE_COUNT = 2; // 页面数量
	private static final int PAGE_BEFORE_MONTH = 0; // 历史页面索引
	private static final int PAGE_AFTER_MONTH = 1; // 当月及未来的分享页面索引

	/**
	 * Updated by onPageSelected; its starting value 1 makes the pager open on the current-month
	 * page.
	 */
	private int currentPage = 1; // 默认显示当月及未来的分享

	// 上个月第一天及最后一天
	private Calendar previousMonthStart;
	private Calendar previousMonthEnd;

	// 上上个月第一天及最后一天
	private Calendar twoMonthsAgoStart;
	/**
	 * The next range the history page fetches on load-more; each successful load-more moves it
	 * back one month, and refreshPage starts the history list on the day after twoMonthsAgoEnd.
	 */
	private Calendar twoMonthsAgoEnd;

	// 当前月第一天及最后一天
	private Calendar currentMonthStart;
	private Calendar currentMonthEnd;

	// 下个月第一天及最后一天
	private Calendar nextMonthStart;
	/**
	 * The next range the current page fetches on load-more; a successful pull-refresh resets it to
	 * next month, and a successful load-more moves it past the range just loaded.
	 */
	private Calendar nextMonthEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		LogUtils.logInfo(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend_share_view);

		initViews();
		initData();

		// Runs after initData so the list already has its adapter and refresh listener; onCreate
		// starts no refresh for the history page, which shows only what the DAO holds until the
		// user refreshes it or taps retry.
		afterMonthListView.startRefresh(); // 刷新本月

	}

	@Override
	public void onStart()
	{
		LogUtils.logInfo(TAG, "onStart");

		super.onStart();
	}

	@Override
	protected void onResume()
	{
		LogUtils.logInfo(TAG, "onResume");
		super.onResume();
	}

	@Override
	protected void onRestart()
	{
		LogUtils.logInfo(TAG, "onRestart");
		// Re-queries both pages from the DAO with the current bounds and makes no network request,
		// so the ranges already loaded are shown again from local data.
		refreshPage(PAGE_BEFORE_MONTH);
		refreshPage(PAGE_AFTER_MONTH);
		super.onRestart();
	}

	@Override
	protected void onPause()
	{
		LogUtils.logInfo(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop()
	{
		LogUtils.logInfo(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		LogUtils.logInfo(TAG, "onDestroy");
		super.onDestroy();
	}

	private void initViews()
	{
		backImageView = (ImageView) findViewById(R.id.find_friend_share_view_back_imageview);
		backImageView.setOnClickListener(this);

		/************************ 设置viewpager初始化数据 *************************/
		View viewPageBeforeMonth = View.inflate(this, R.layout.find_invitation_view_viewpager_before_month, null);
		View viewPageAfterMonth = View.inflate(this, R.layout.find_invitation_view_viewpager_after_month, null);

		// 获取布局中的列表
		beforeMonthListView = (DragListView) viewPageBeforeMonth
				.findViewById(R.id.find_invitation_view_viewpager_before_month_draglistview);
		afterMonthListView = (DragListView) viewPageAfterMonth
				.findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);

		beforeMonthRetryButton = (Button) viewPageBeforeMonth
				.findViewById(R.id.find_invitation_view_viewpager_before_month_retry_button);
		beforeMonthRetryButton.setText(getString(R.string.share_event_retry_button)); // 重试
		beforeMonthRetryButton.setOnClickListener(this);
		// Hidden at start; an empty first history query or a failed refresh on an empty list shows
		// it in place of the list.
		beforeMonthRetryButton.setVisibility(View.GONE);

		afterMonthRetryButton = (Button) viewPageAfterMonth
				.findViewById(R.id.find_invitation_view_viewpager_after_month_retry_button);
		afterMonthRetryButton.setText(getString(R.string.share_event_retry_button)); // 重试
		afterMonthRetryButton.setOnClickListener(this);
		afterMonthRetryButton.setVisibility(View.GONE);

		// The order must match the PAGE_ constants, because the pager adapter indexes this list by
		// position.
		pageViews = new ArrayList<View>();
		pageViews.add(viewPageBeforeMonth);
		pageViews.add(viewPageAfterMonth);

		viewPager = (ViewPager) findViewById(R.id.find_friend_share_view_viewpager);
		tabStrip = (PagerTabStrip) findViewById(R.id.find_friend_share_view_tabstrip);
		tabStrip.setDrawFullUnderline(true);
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.blue));
		tabStrip.setTextColor(getResources().getColor(R.color.dark));
	}

	private void initData()
	{
		eventService = ShareEventDao.getInstance(this); // 获取分享事件service

		// 当月第一天
		currentMonthStart = Calendar.getInstance();
		// Keeps the current time of day and moves only the day to 1; every other bound is cloned
		// from this one.
		currentMonthStart.set(Calendar.DAY_OF_MONTH, 1);

		// 下个月第一天
		nextMonthStart = (Calendar) currentMonthStart.clone();
		nextMonthStart.add(Calendar.MONTH, 1);

		// 当月最后一天
		currentMonthEnd = (Calendar) currentMonthStart.clone();
		// Adds the month length minus one to day 1; for a 30-day month, 1 + 29 gives day 30.
		currentMonthEnd.add(Calendar.DAY_OF_MONTH, currentMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

		// 下个月最后一天
		nextMonthEnd = (Calendar) nextMonthStart.clone();
		// getActualMaximum is read from the clone already set to next month, so the length used is
		// next month's.
		nextMonthEnd.add(Calendar.DAY_OF_MONTH, nextMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

		// 上个月第一天
		previousMonthStart = (Calendar) currentMonthStart.clone();
		previousMonthStart.add(Calendar.MONTH, -1);

		// 上上个月第一天
		twoMonthsAgoStart = (Calendar) previousMonthStart.clone();
		// For example, in June the previous month starts May 1 and two months ago starts April 1.
		twoMonthsAgoStart.add(Calendar.MONTH, -1);

		// 上个月最后一天
		previousMonthEnd = (Calendar) previousMonthStart.clone();
		previousMonthEnd.add(Calendar.DAY_OF_MONTH, previousMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

		// 上上个月最后一天
		twoMonthsAgoEnd = (Calendar) twoMonthsAgoStart.clone();
		twoMonthsAgoEnd.add(Calendar.DAY_OF_MONTH, twoMonthsAgoEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);

		// 初始化标题
		pageTitles = new String[PAGE_COUNT];
		pageTitles[PAGE_BEFORE_MONTH] = DateUtil.formatMonth(previousMonthStart);
		pageTitles[PAGE_AFTER_MONTH] = DateUtil.formatMonth(currentMonthStart);

		// 初始化第一个ListView
		beforeMonthEvents = eventService.findByDate(DateUtil.formatDate(previousMonthStart),
				DateUtil.formatDate(previousMonthEnd), true); // 获取历史数据
		beforeMonthAdapter = new ShareEventAdapter(this, beforeMonthEvents);
		// The footer names the month that load-more will fetch next, here the month two months
		// ago.
		beforeMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>" + DateUtil.formatMonth(twoMonthsAgoStart) + "</b> 的分享"));
		beforeMonthListView.setAdapter(beforeMonthAdapter);
		beforeMonthListView.setOnRefreshLoadingMoreListener(beforeMonthRefreshListener); // 设置刷新或加载更多监听器
		beforeMonthListView.setOnItemClickListener(onItemClickListener);
		// Only the history page swaps to the retry button when its first local query is empty; the
		// current-month page is filled by the refresh started in onCreate instead.
		if (beforeMonthEvents == null || beforeMonthEvents.isEmpty())
		{
			beforeMonthListView.setVisibility(View.GONE);
			beforeMonthRetryButton.setVisibility(View.VISIBLE);
		}

		// 初始化第二个ListView
		afterMonthEvents = eventService.findByDate(DateUtil.formatDate(currentMonthStart), DateUtil.formatDate(currentMonthEnd),
				false); // 当月的分享
		afterMonthAdapter = new ShareEventAdapter(this, afterMonthEvents);
		afterMonthListView.setAdapter(afterMonthAdapter);
		afterMonthListView.setOnRefreshLoadingMoreListener(afterMonthRefreshListener); // 设置刷新或加载更多监听器
		afterMonthListView.setOnItemClickListener(onItemClickListener);

		// Set after pageTitles is filled, so getPageTitle has titles as soon as the pager asks for
		// them.
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(onPageChangeListener);
		viewPager.setCurrentItem(currentPage);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.find_friend_share_view_back_imageview:
				finish();
				break;

			case R.id.find_invitation_view_viewpager_before_month_retry_button:
				beforeMonthListView.setVisibility(View.VISIBLE);
				// Restores the list before starting its refresh; onFailure for a refresh shows
				// this button again if the list is still empty.
				beforeMonthListView.startRefresh();
				beforeMonthRetryButton.setVisibility(View.GONE);
				break;

			case R.id.find_invitation_view_viewpager_after_month_retry_button:
				afterMonthListView.setVisibility(View.VISIBLE);
				afterMonthListView.startRefresh();
				afterMonthRetryButton.setVisibility(View.GONE);
				break;

			default:
				break;
		}

	}

	/**
	 * 刷新页面
	 * 
	 * @param page
	 *            页面号
	 */
	private void refreshPage(int page)
	{
		// Rebuilds one page from the DAO using the bounds left by the last successful load, and
		// writes that range into the tab title.
		Calendar start, end;
		switch (page)
		{
			case PAGE_BEFORE_MONTH:
				// The history range starts on the day after twoMonthsAgoEnd, so it grows back with
				// each load-more. In June, after April is loaded, twoMonthsAgoEnd is March 31 and
				// the range is April 1 to May 31.
				start = (Calendar) twoMonthsAgoEnd.clone();
				start.add(Calendar.DATE, 1);
				end = previousMonthEnd;
				beforeMonthEvents = eventService.findByDate(DateUtil.formatDate(start), DateUtil.formatDate(end), true); // 获取上个月及以前页面数据
				// The field is reassigned as well as the adapter's data, because onFailure tests
				// this field for emptiness.
				beforeMonthAdapter.replaceAll(beforeMonthEvents);
				pageTitles[PAGE_BEFORE_MONTH] = DateUtil.formatDateRange(start, end);
				break;

			case PAGE_AFTER_MONTH:
				start = currentMonthStart;
				// The current range ends the day before nextMonthStart. After a pull-refresh that
				// is the last day of this month; after one load-more in June, nextMonthStart is
				// August 1, so the range ends July 31.
				end = (Calendar) nextMonthStart.clone();
				end.add(Calendar.DAY_OF_MONTH, -1);// 已加载范围的最后一天
				afterMonthEvents = eventService.findByDate(DateUtil.formatDate(start), DateUtil.formatDate(end), false); // 获取当月及以后页面数据
				afterMonthAdapter.replaceAll(afterMonthEvents);
				pageTitles[PAGE_AFTER_MONTH] = DateUtil.formatDateRange(start, end);
				break;

			default:
				break;
		}
		// getPageTitle reads pageTitles, so the tabs show the new range only after this
		// notification.
		pagerAdapter.notifyDataSetChanged(); // 刷新标题
	}

	private PagerAdapter pagerAdapter = new PagerAdapter()
	{
		@Override
		public CharSequence getPageTitle(int position)
		{
			return pageTitles[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Attaches the stored view and returns it as the page key, which isViewFromObject
			// matches by identity.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		// Detaches the stored view without discarding it, so instantiateItem can add the same
		// instance back later.
		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public int getCount()
		{
			return PAGE_COUNT;
		}

	};

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position)
		{
			currentPage = position;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageScrollStateChanged(int state)
		{

		}
	};

	/**
	 * 加载事件
	 * 
	 * @param paramStart
	 *            开始日期
	 * @param paramEnd
	 *            结束日期
	 * @param page
	 *            页面号
	 * @param action
	 *            1->下拉刷新
	 *            2->上拉更多
	 */
	private void loadEvents(Calendar paramStart, Calendar paramEnd, final int page, final int action)
	{
		// Both bounds are sent as formatted date strings together with the signed-in user's id;
		// page and action then decide which list, and which state, the callback updates.
		String start = DateUtil.formatDate(paramStart);
		String end = DateUtil.formatDate(paramEnd);
		ContentValues params = new ContentValues();
		params.put("user_id", AuthStore.getUserId(this));
		params.put("start", start);
		params.put("end", end);

		PublicEventService.listFriendEvents(this, params, new ResultCallback() {

			@Override
			public void onFailure(String strMsg)
			{
				// No date bound is moved on failure, so the next refresh or load-more asks for the
				// same range again.
				switch (action)
				{
					case 1:
						if (page == PAGE_BEFORE_MONTH)
						{
							beforeMonthListView.onRefreshComplete();
							// The list gives way to the retry button only when it has nothing to
							// show; a failed refresh keeps any existing rows.
							if (beforeMonthEvents == null || beforeMonthEvents.isEmpty())
							{
								beforeMonthListView.setVisibility(View.GONE);
								beforeMonthRetryButton.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							afterMonthListView.onRefreshComplete();
							if (afterMonthEvents == null || afterMonthEvents.isEmpty())
							{
								afterMonthListView.setVisibility(View.GONE);
								afterMonthRetryButton.setVisibility(View.VISIBLE);
							}
						}
						break;

					case 2:
						if (page == PAGE_BEFORE_MONTH)
						{
							beforeMonthListView.onLoadMoreComplete(false);
							// The footer is reset to the same month that just failed.
							beforeMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(twoMonthsAgoStart) + "</b> 的分享"));
						}
						else
						{
							afterMonthListView.onLoadMoreComplete(false);
							afterMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(nextMonthStart) + "</b> 的分享"));
						}
						break;

					default:
						break;
				}

				// 返回错误信息
				ToastUtil.showToast(getApplicationContext(), strMsg, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(Object result)
			{

				// The result object is never read. A successful server call only moves the date
				// bounds, and refreshPage then re-reads the DAO for the new range.
				switch (action)
				{
					case 1: // 下拉刷新
						Calendar now = Calendar.getInstance(); // 现在时间
						if (page == PAGE_BEFORE_MONTH) // 第一页刷新
						{
							beforeMonthListView.onRefreshComplete();
							beforeMonthListView.setLastUpdateTime(DateUtil2.formatDateTime(now.getTimeInMillis())); // 更新时间戳
							// A pull-refresh resets the load-more window to the month before
							// previousMonthStart and drops any earlier months a load-more had
							// added, so refreshPage then shows only the previous month.
							twoMonthsAgoStart = (Calendar) previousMonthStart.clone(); // 重新设置上上个月
							twoMonthsAgoStart.add(Calendar.MONTH, -1);
							twoMonthsAgoEnd = (Calendar) twoMonthsAgoStart.clone();
							twoMonthsAgoEnd.add(Calendar.DAY_OF_MONTH, twoMonthsAgoEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1); // 上上个月最后一天
							beforeMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(twoMonthsAgoStart) + "</b> 的分享"));
						}
						else
						// 第二页刷新
						{
							afterMonthListView.onRefreshComplete();
							afterMonthListView.setLastUpdateTime(DateUtil2.formatDateTime(now.getTimeInMillis())); // 更新时间戳
							// Likewise resets load-more to next month, so refreshPage ends the
							// page on the last day of this month.
							nextMonthStart = (Calendar) currentMonthStart.clone(); // 重新设置下个月第一天
							nextMonthStart.add(Calendar.MONTH, 1);
							nextMonthEnd = (Calendar) nextMonthStart.clone();
							nextMonthEnd.add(Calendar.DAY_OF_MONTH, nextMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
							afterMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(nextMonthStart) + "</b> 的分享"));
						}
						break;

					case 2: // 上拉加载更多
						if (page == PAGE_BEFORE_MONTH) // 第一页刷新
						{
							beforeMonthListView.onLoadMoreComplete(false);

							// Moves the history load-more window one month back, for example from
							// April to March, and the footer then offers March.
							twoMonthsAgoStart.add(Calendar.MONTH, -1);
							twoMonthsAgoEnd = (Calendar) twoMonthsAgoStart.clone();
							twoMonthsAgoEnd.add(Calendar.DAY_OF_MONTH, twoMonthsAgoEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1); // 该月最后一天
							beforeMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(twoMonthsAgoStart) + "</b> 的分享"));
						}
						else
						// 第二页刷新
						{
							afterMonthListView.onLoadMoreComplete(false);

							// The next window starts the day after the one just loaded and spans
							// three months. From July 31, the start is August 1; the end is August
							// 1 plus two months, October 1, plus October's 31 days minus one,
							// giving October 31.
							nextMonthStart = (Calendar) nextMonthEnd.clone();
							nextMonthStart.add(Calendar.DAY_OF_MONTH, 1);
							nextMonthEnd = (Calendar) nextMonthStart.clone();
							nextMonthEnd.add(Calendar.MONTH, 2);
							nextMonthEnd.add(Calendar.DAY_OF_MONTH, nextMonthEnd.getActualMaximum(Calendar.DAY_OF_MONTH) - 1);
							afterMonthListView.setBottomCharSequence(Html.fromHtml("查看 <b>"
									+ DateUtil.formatMonth(nextMonthStart) + "</b> 的分享"));
						}
						break;

					default:
						break;
				}
				// Runs for both actions and both pages after the bounds have moved, so the DAO
				// query uses the new ranges.
				refreshPage(page); // 刷新列表及标题
			}
		});
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Reads the item through the clicked list's own adapter, so one listener serves both
			// lists.
			ShareEvent shareEvent = (ShareEvent) ((Adapter) parent.getAdapter()).getItem(position);
			// 分享
			Intent intent = new Intent(FriendShareActivity.this, ReadEventActivity.class);
			// The event id is passed as a string extra under the key event_id.
			intent.putExtra("event_id", String.valueOf(shareEvent.getEvent_id()));
			startActivity(intent);
		}
	};

	private DragListView.OnRefreshListener beforeMonthRefreshListener = new DragListView.OnRefreshListener() {
		@Override
		public void onRefresh()
		{
			// Refresh re-fetches the previous month; load-more fetches the twoMonthsAgoStart/End
			// window, which onSuccess then moves back.
			loadEvents(previousMonthStart, previousMonthEnd, PAGE_BEFORE_MONTH, 1);
		}

		@Override
		public void onLoadMore()
		{
			loadEvents(twoMonthsAgoStart, twoMonthsAgoEnd, PAGE_BEFORE_MONTH, 2);
		}
	};

	private DragListView.OnRefreshListener afterMonthRefreshListener = new DragListView.OnRefreshListener() {
		@Override
		public void onRefresh()
		{
			// Refresh always fetches the current month; load-more fetches the nextMonthStart/End
			// window.
			loadEvents(currentMonthStart, currentMonthEnd, PAGE_AFTER_MONTH, 1);
		}

		@Override
		public void onLoadMore()
		{
			loadEvents(nextMonthStart, nextMonthEnd, PAGE_AFTER_MONTH, 2);
		}
	};

	/**
	 * Binds one ShareEvent to the card layout: the creator logo with a default placeholder, then
	 * name, title, time and location, and a background chosen by whether the event's start is
	 * past.
	 */
	private class ShareEventAdapter extends BaseItemAdapter<ShareEvent>
	{

		public ShareEventAdapter(Context context, List<ShareEvent> list)
		{
			super(context, R.layout.listview_item_find_friend_share_event, list);
		}

		@Override
		public void convert(ViewHolder holder, ShareEvent item, int position)
		{
			ImageView logoImageView = (ImageView) holder.findView(R.id.listview_item_find_friend_share_event_creator_logo_imageview);
			String logoUrl = StringUtil.toUserLogoUrl(item.getCreator_logo());
			ImageLoaderUtil.displayImage(context, logoImageView, logoUrl, R.drawable.icon_person_logo_default);
			holder.setText(R.id.listview_item_find_friend_share_event_creator_name_textview, item.getCreator_name());
			holder.setText(R.id.listview_item_find_friend_share_event_title_textview, item.getEvent());
			// The time text is built from startdate and begintime joined by a single space before
			// formatting.
			holder.setText(
					R.id.listview_item_find_friend_share_event_time_textview,
					DateUtil2.formatEventTime(item.getStartdate() +" "+ item.getBegintime()));
			holder.setText(R.id.listview_item_find_friend_share_event_location_textview, item.getLocation());

			// 判断是否是已过期事件
			if (DateUtil2.isPastTime(item.getStartdate(), item.getBegintime()))
			{
				// Past events get the passtime background and all others the normal one; both
				// branches set it, so each bind decides the background afresh.
				holder.setBackgroundRes(R.id.listview_item_find_friend_share_event_rl,
						R.drawable.listview_card_click_background_passtime);
			}
			else
			{
				holder.setBackgroundRes(R.id.listview_item_find_friend_share_event_rl,
						R.drawable.listview_card_click_background);
			}
		}
	}
}
