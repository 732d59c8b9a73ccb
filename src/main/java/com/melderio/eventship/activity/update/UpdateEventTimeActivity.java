/*
 * Lets the user change an event's start and end, either by hand through date and time pickers or,
 * when the event has attenders, by choosing a slot suggested by the server. updateTimeRange is
 * where startCalendar and endCalendar are committed, durationMinutes kept in step and the four
 * labels refreshed, and the pickers and the slot confirmation all go through it.
 * loadRecommendations gathers slots into recommendList, which is shown three at a time starting at
 * recommendOffset; previous and next page through that list and fetch another stretch of days when
 * they run off either end. saveTime sends the current range through EventService.updateEvent.
 */
package com.melderio.eventship.activity.update;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class UpdateEventTimeActivity extends MyBaseActivity implements
		View.OnClickListener {

	private static final int START_TYPE = 0;
	private static final int END_TYPE = 1;
	private static final int PAGE_SIZE = 3;

	/**
	 * The page currently shown: a subList view of recommendList starting at recommendOffset, at
	 * most PAGE_SIZE long.
	 */
	private List<HashMap<String, Integer>> timeRecommendSubList;

	private ImageView backImageView;
	private ImageView saveImageView;
	private RelativeLayout startDateLayout;
	private RelativeLayout startTimeLayout;
	private RelativeLayout endDateLayout;
	private RelativeLayout endTimeLayout;
	
	private TextView startDateText;
	private TextView startTimeText;
	private TextView endDateText;
	private TextView endTimeText;
	
	private Calendar startCalendar;
	private Calendar endCalendar;

	/**
	 * Length of the current range in minutes, used to carry the end along when a new start passes
	 * it.
	 */
	private int durationMinutes;
	private LinearLayout recommendLayout;

	private ListView recommendListView;
	private RecommendAdapter recommendAdapter;
	private ImageView previousImageView;
	private ImageView nextImageView;
	private ProgressBar progressBar;

	private String attenders;
	private String eventId;
	private String userId;
	/**
	 * Every slot fetched so far, in order, each map holding "start" and "end" ints that
	 * DateUtil.toCalendar turns back into times; null until the first successful fetch.
	 */
	private List<HashMap<String, Integer>> recommendList;
	private int recommendOffset = 0;

	/**
	 * Tapping a slot asks for confirmation instead of applying it, so the current range stays
	 * until the user agrees.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> view, View item, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Integer> map = (HashMap<String, Integer>) view
					.getAdapter().getItem(position);
			
			int start = map.get("start");
			int end = map.get("end");
			Calendar startTime = DateUtil.toCalendar(start);
			Calendar endTime = DateUtil.toCalendar(end);
			confirmTimeChange(startTime, endTime);
			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upate_event_time_view);
		loadArguments();
		initViews();
		// 有参与者时加载推荐时间
		if (!TextUtils.isEmpty(attenders)) {
			// Runs after initViews because loadRecommendations shows progressBar, which is only
			// looked up there. The first fetch covers just the current start day and appends, so
			// it fills the empty list from index 0.
			loadRecommendations(DateUtil.formatDate(startCalendar),
					DateUtil.formatDate((Calendar) startCalendar.clone()), 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The "start" and "end" extras must both be Calendar objects. Seconds are zeroed so minute
	 * arithmetic and formatted times carry no leftover seconds, and the duration taken here is the
	 * one carried along if the first start change passes the end.
	 */
	private void loadArguments() {

		Bundle bundle = getIntent().getExtras();
		startCalendar = (Calendar) bundle.getSerializable("start");
		startCalendar.set(Calendar.SECOND, 0);
		endCalendar = (Calendar) bundle.getSerializable("end");
		endCalendar.set(Calendar.SECOND, 0);
		durationMinutes = DateUtil.getMinutesBetween(startCalendar, endCalendar);

		attenders = bundle.getString("attenders");
		eventId = bundle.getString("event_id");
		userId = bundle.getString("user_id");
	}

	private void initViews() {

		backImageView = (ImageView) findViewById(R.id.upate_event_time_view_back_imageview);
		backImageView.setOnClickListener(this);
		saveImageView = (ImageView) findViewById(R.id.upate_event_time_view_save_imageview);
		saveImageView.setOnClickListener(this);
		
		startDateLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_startdate_rl);
		startDateLayout.setOnClickListener(this);
		startDateText = (TextView) findViewById(R.id.set_event_time_layout_startdate_textview);
		
		startTimeLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_begintime_rl);
		startTimeLayout.setOnClickListener(this);
		startTimeText = (TextView) findViewById(R.id.set_event_time_layout_begintime_textivew);
		
		endDateLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_untildate_rl);
		endDateLayout.setOnClickListener(this);
		endDateText = (TextView) findViewById(R.id.set_event_time_layout_untildate_textview);
		
		endTimeLayout = (RelativeLayout) findViewById(R.id.set_event_time_layout_endtime_rl);
		endTimeLayout.setOnClickListener(this);
		endTimeText = (TextView) findViewById(R.id.set_event_time_layout_endtime_textivew);
		// Fills the four labels from the loaded values; nothing moves unless the loaded start is
		// already after the end.
		updateTimeRange(START_TYPE, startCalendar, endCalendar);

		recommendLayout = (LinearLayout) findViewById(R.id.update_event_time_view_timerecommend_ll);
		// The slot panel and its paging buttons are set up only when attenders is non-empty, and
		// the other recommendation methods are reached only from those buttons or from onCreate
		// under the same check.
		if (!TextUtils.isEmpty(attenders)) {
			recommendLayout.setVisibility(View.VISIBLE); 
			previousImageView = (ImageView) findViewById(R.id.update_event_time_view_previous_imageview);
			nextImageView = (ImageView) findViewById(R.id.update_event_time_view_next_imageview);
			previousImageView.setOnClickListener(this);
			nextImageView.setOnClickListener(this);

			recommendListView = (ListView) findViewById(R.id.update_event_time_view_timerecommend_listview);
			ListViewUtils.measureAndSetListHeight(recommendListView);
			progressBar = (ProgressBar) findViewById(R.id.update_event_time_view_progressbar);
		} else {
			recommendLayout.setVisibility(View.GONE);
		}
	}

	// type(0为更新开始时间,1为更新结束时间)
	private void updateTimeRange(int type, Calendar start, Calendar end) {
		
		// The pair is compared before anything is stored. The start field is replaced by a copy of
		// start even on the refused end path, where callers pass startCalendar itself, so its
		// value does not change.
		boolean isStartAfterEnd = DateUtil.isStartAfter(start, end);
		startCalendar = (Calendar) start.clone();
		
		if (type == START_TYPE) {
			// When DateUtil.isStartAfter(start, end) holds, the end is moved to keep the old duration.
			// For example, with a 60 minute duration and a new start of 12:00, the end becomes
			// 13:00. Otherwise the end stays and the duration is recomputed below.
			if (isStartAfterEnd) {
				endCalendar = (Calendar) startCalendar.clone();
				endCalendar.add(Calendar.MINUTE, durationMinutes);
			}
		} else {
			// An end before the start is refused with a toast and returns before the duration or
			// labels are touched, leaving the previous end in place.
			if (isStartAfterEnd) {
				ToastUtil.showToast(this, "结束时间不能早于开始时间", Toast.LENGTH_SHORT);
				return;
			} else {
				endCalendar = (Calendar) end.clone();
			}
		}
		// Recomputed after every accepted change, so a later start move that passes the end keeps
		// the newest length.
		durationMinutes = DateUtil.getMinutesBetween(startCalendar,endCalendar);
		startDateText.setText(DateUtil.formatDisplayDate(startCalendar));
		startTimeText.setText(DateUtil.formatDisplayTime(startCalendar));
		endDateText.setText(DateUtil.formatDisplayDate(endCalendar));
		endTimeText.setText(DateUtil.formatDisplayTime(endCalendar));
	}

	/**
	 * The dialog opens on the current date of the side being edited. Its listener clones the field
	 * again when the date is set instead of reusing this copy, so hour and minute come from
	 * whatever the range holds at that moment, and only year, month and day change.
	 */
	private void showDatePicker(final int type) {
		Calendar calendar;
		if (type == START_TYPE) {
			calendar = (Calendar) startCalendar.clone();
		} else {
			calendar = (Calendar) endCalendar.clone();
		}
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog view, int year,
							int monthOfYear, int dayOfMonth) {
						
						Calendar calendar;
						if(type == START_TYPE){
							calendar = (Calendar) startCalendar.clone();
						}else{
							calendar = (Calendar) endCalendar.clone();
						}
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						// A new start is paired with the current end and a new end with the
						// current start, so updateTimeRange can check one side against the other.
						if (type == START_TYPE) {
							updateTimeRange(type, calendar, endCalendar);
						} else {
							updateTimeRange(type, startCalendar, calendar);
						}
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.b(2);
		datePickerDialog.setYearRange(1970, 2036);
		datePickerDialog.show(getFragmentManager(), "");
	}

	/**
	 * Opens a 24-hour picker on the edited side's time. The chosen hour and minute replace those
	 * fields with seconds zeroed, leaving the date unchanged, and then pass through
	 * updateTimeRange like the date picker.
	 */
	private void showTimePicker(final int type) {
		Calendar calendar;
		if (type == START_TYPE) {
			calendar = (Calendar) startCalendar.clone();
		} else {
			calendar = (Calendar) endCalendar.clone();
		}
		TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(RadialPickerLayout view, int hourOfDay,
							int minute) {
						
						Calendar calendar;
						if(type == START_TYPE){
							calendar = (Calendar) startCalendar.clone();
						}else{
							calendar = (Calendar) endCalendar.clone();
						}
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						calendar.set(Calendar.SECOND, 0);
						
						if(type == START_TYPE){
							updateTimeRange(type, calendar, endCalendar);
						}else{
							updateTimeRange(type, startCalendar, calendar);
						}
					}
				}, calendar.get(Calendar.HOUR_OF_DAY), calendar
						.get(Calendar.MINUTE), true);
		timePickerDialog.show(getFragmentManager(), "");
	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {	
		case R.id.set_event_time_layout_startdate_rl:
			showDatePicker(START_TYPE);
			break;
		case R.id.set_event_time_layout_begintime_rl:
			showTimePicker(START_TYPE);
			break;
			
		case R.id.set_event_time_layout_untildate_rl:
			showDatePicker(END_TYPE);
			break;
		case R.id.set_event_time_layout_endtime_rl:
			showTimePicker(END_TYPE);
			break;
			
		case R.id.upate_event_time_view_back_imageview:
			finish();
			break;
			
		case R.id.upate_event_time_view_save_imageview:
			saveTime();
			break;
			
		case R.id.update_event_time_view_next_imageview:
			loadNextRecommendations();
			break;
			
		case R.id.update_event_time_view_previous_imageview:
			loadPreviousRecommendations();
			break;
		}
	}

	// 显示上一页，已到已加载的开头时加载前一周的时间段
	private void loadPreviousRecommendations() {

		// A visible progressBar marks a fetch in flight, so a second tap is ignored instead of
		// starting another request whose result would also be inserted.
		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}

		// Offset zero means the first loaded slot is already showing, so earlier slots must be
		// fetched; otherwise the earlier page is taken from memory.
		if (recommendOffset == 0) {

			String startdate;
			String untildate;

			if (recommendList == null || recommendList.size() == 0) {
				startdate = DateUtil.formatDate(startCalendar);
				untildate = DateUtil.formatDate((Calendar) startCalendar.clone());
			} else {
				Calendar start = DateUtil.toCalendar(recommendList.get(0).get("start"));
				Calendar now = Calendar.getInstance();
				// Paging back stops once DateUtil.isStartAfter(now, start) holds for the earliest
				// loaded slot, or that slot is today: the days before it are all past.
				if (DateUtil.isStartAfter(now, start) || DateUtil.isSameDay(now, start)) {
					ToastUtil.showToast(this, "已到达当前时间", Toast.LENGTH_SHORT);
					return;
				} else {
					Calendar end;
					int days = DateUtil.daysBetween(now, start);
					// Fetches the seven days before the first slot. For example, with the first
					// slot on day 20, start is day 13 and end is day 19. With fewer days left, the
					// window runs from start minus days up to the day before the first slot.
					if (days >= 7) {
						start.add(Calendar.DATE, -7);
						end = (Calendar) start.clone();
						end.add(Calendar.DATE, 6);
					} else {
						end = (Calendar) start.clone();
						end.add(Calendar.DATE, -1);
						start.add(Calendar.DATE, -days);
					}
					startdate = DateUtil.formatDate(start);
					untildate = DateUtil.formatDate(end);
				}
			}
			// 前一周需要重新加载
			loadRecommendations(startdate, untildate, START_TYPE);
		} else {
			// Steps back one page, clamped at zero. For example, offset 4 shows indexes 1 to 3 and
			// sets offset 1; offset 2 shows indexes 0 to 1 and sets offset 0.
			timeRecommendSubList = recommendList.subList(Math.max(recommendOffset - PAGE_SIZE, 0), recommendOffset);
			recommendOffset = Math.max(recommendOffset - PAGE_SIZE, 0);
			// A new adapter is built for each page, and the list height is measured again so the
			// ListView fits the new row count.
			recommendAdapter = new RecommendAdapter(this, timeRecommendSubList);
			recommendListView.setAdapter(recommendAdapter);
			ListViewUtils.measureAndSetListHeight(recommendListView);
		}
	}
	
	// 显示下一页，已加载的不够时加载下一周的时间段
	private void loadNextRecommendations() {

		if (progressBar.getVisibility() == View.VISIBLE) {
			return;
		}

		// 还未加载时间信息时
		if (recommendList == null || recommendList.size() == 0) {
			loadRecommendations(DateUtil.formatDate(startCalendar),
					DateUtil.formatDate((Calendar) startCalendar.clone()), 1);
		} else {
			// 显示已经加载的其余的时间段
			// 即当前加载的时间数目满足显示下一页的要求，直接显示，PAGE_SIZE标识的是1页包含的内容数目
			if (recommendOffset + 3 < recommendList.size()) {
				timeRecommendSubList = recommendList.subList(recommendOffset + PAGE_SIZE,
								Math.min(recommendOffset + 2 * PAGE_SIZE, recommendList.size()));
				recommendOffset += PAGE_SIZE;

				recommendAdapter = new RecommendAdapter(this, timeRecommendSubList);
				recommendListView.setAdapter(recommendAdapter);
				ListViewUtils.measureAndSetListHeight(recommendListView);
			} else {
				// 加载下一周的
				Calendar calendar = DateUtil.toCalendar(recommendList.get(
						recommendList.size() - 1).get("start"));
				calendar.add(Calendar.DATE, 1);
				String startdate = DateUtil.formatDate(calendar);
				Calendar end = (Calendar) calendar.clone();
				end.add(Calendar.DATE, 7);
				String untildate = DateUtil.formatDate(end);
				loadRecommendations(startdate, untildate, 1);
			}
		}

	}

	// 确认时间段更改
	private void confirmTimeChange(final Calendar start, final Calendar end) {
		String message = "将活动时间设置为以下？"+"\n\n"+DateUtil.formatRange(start, end)+"\n";
		// Confirming takes the chosen slot's start and end.
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(
				this);
		builder.setTitle(R.string.prompt);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(R.string.sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// endCalendar is set first because updateTimeRange with START_TYPE never
						// takes its end argument and moves the end only when the start passes it;
						// without this step the old end would be kept. The confirmed range is then
						// saved at once.
						endCalendar = (Calendar) end.clone();
						updateTimeRange(START_TYPE, start, end);
						saveTime();
					}
				});
		builder.create().show();
	}

	private void saveTime() {
		// Both times and both dates are sent on every save, read from startCalendar and
		// endCalendar as they stand, so any change must be committed to those fields before this
		// is called.
		ProgressDialog.showProgressRes(this, R.string.in_saving, false, true);
		ContentValues values = new ContentValues();
		values.put("event_id", eventId);
		values.put("user_id", userId);
		values.put("begintime", DateUtil.formatTime(startCalendar));
		values.put("endtime", DateUtil.formatTime(endCalendar));
		values.put("startdate", DateUtil.formatDate(startCalendar));
		values.put("untildate", DateUtil.formatDate(endCalendar));
		EventService.updateEvent(this, values, new ResultCallback() {

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(UpdateEventTimeActivity.this.getApplicationContext(), errorMsg,Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(UpdateEventTimeActivity.this.getApplicationContext(), result.toString(), Toast.LENGTH_SHORT);
				// RESULT_OK is set only here; back finishes with no result set.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	// 加载startdate到untildate之间的推荐时间，type为1时追加到末尾，为0时插入到开头
	private void loadRecommendations(String startdate, String untildate,final int type) {
		// Showing progressBar doubles as the busy flag that the paging methods read; both
		// callbacks hide it again.
		progressBar.setVisibility(View.VISIBLE);
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", eventId);
		values.put("startdate", startdate);
		values.put("untildate", untildate);
		values.put("attenders", attenders);

		EventService.recommendTimes(this, values, new ResultCallback() {

			@Override
			public void onFailure(String errorMsg) {
				progressBar.setVisibility(View.GONE);
				ToastUtil.showToast(UpdateEventTimeActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(Object result) {
				progressBar.setVisibility(View.GONE);
				// The result is cast to a LinkedList of slot maps. recommendList is created
				// lazily, so the first success starts it whichever direction it came from.
				LinkedList<HashMap<String, Integer>> timeRecommends = (LinkedList<HashMap<String, Integer>>) result;
				int size;
				if (recommendList == null) {
					recommendList = new LinkedList<>();
				}
				// Prepending shows the last page of the new items. For example, 5 new slots give
				// indexes 2 to 4 and offset 2, and 2 new slots give indexes 0 to 1 and offset 0.
				// Slots already loaded shift right by the number inserted.
				if (type == START_TYPE) {
					size = timeRecommends.size();
					recommendList.addAll(0, timeRecommends);
					timeRecommendSubList = recommendList.subList(
							Math.max(size - PAGE_SIZE, 0), size);
					recommendOffset = Math.max(size - PAGE_SIZE, 0);
				} else {
					// Appending shows the first page of the new items. For example, 6 slots
					// already loaded plus 4 new give indexes 6 to 8 and offset 6. An empty result
					// gives an empty page with the offset at the old end.
					size = recommendList.size();
					recommendList.addAll(timeRecommends);
					timeRecommendSubList = recommendList.subList(size,
							Math.min(size + PAGE_SIZE, recommendList.size()));
					recommendOffset = size;
				}

				recommendAdapter = new RecommendAdapter(UpdateEventTimeActivity.this, timeRecommendSubList);
				recommendListView.setAdapter(recommendAdapter);
				ListViewUtils.measureAndSetListHeight(recommendListView);
				recommendListView.setOnItemClickListener(itemClickListener);

			}
		});
	}

	// 推荐时间段适配器
	class RecommendAdapter extends BaseItemAdapter<HashMap<String, Integer>> {
		public RecommendAdapter(Context context,List<HashMap<String, Integer>> datas) {
			super(context, R.layout.listview_item_default, datas);
		}

		@Override
		public void convert(ViewHolder holder,HashMap<String, Integer> item, int position) {
			TextView textView = (TextView) holder.findView(R.id.listview_item_textview);
			textView.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL);
			textView.setTextColor(UpdateEventTimeActivity.this.getResources().getColor(R.color.blue));
			// Unboxing requires every map to have both "start" and "end"; a missing key throws a
			// NullPointerException.
			int start = item.get("start");
			int end = item.get("end");
			textView.setText(DateUtil.formatRange(DateUtil.toCalendar(start),
					DateUtil.toCalendar(end)));
		}
	};
}
