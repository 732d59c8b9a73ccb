/*
 * Draws a vertically scrolling, pinch-zoomable 24-hour grid for either a Monday-based week
 * (numDays 7) or a single day, with event blocks, shading for past time, a current-time line, a
 * date header and touch-driven cell, event and range selection. The owning activity supplies
 * events through setEventForDrawList and routes taps, long presses, scrolls and flings back into
 * the handle* methods from its own gesture detector, which onTouchEvent feeds; pinch zoom is
 * handled here through ScaleGestureDetector. Vertical position is held in scrollY, cellHeight and
 * hourPitch, which computeLayout and updateScrollIndices keep in step with topHour and topOffset.
 * The shown range is held in currentTime and firstDayJulian, set by updateFirstDay. During a
 * horizontal drag, the activity's other CalendarView is moved to the adjacent range by
 * shiftToAdjacentView and drawn beside this one. NowRefresher reposts itself on five-minute
 * boundaries to move the now line.
 */
package com.melderio.eventship.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.myevent.CalendarActivity;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.EventLayout;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.javabean.EventForDraw;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Implements the scale listener so pinch zoom is handled inside the view, while taps, scrolls and
 * flings arrive from the activity's gesture detector through the public handle* methods.
 */
public class CalendarView extends View implements ScaleGestureDetector.OnScaleGestureListener {
	
	private static final String TAG=CalendarView.class.getSimpleName();
	/**
	 * Size of the textWidths buffer; titles and locations longer than this are cut before being
	 * measured, so getTextWidths never writes past the array.
	 */
	private static final int MAX_TEXT_LENGTH = 500;  
	/**
	 * 300000 ms; NowRefresher and reloadEvents schedule the next refresh at the next multiple of
	 * this interval since the epoch rather than a full interval ahead.
	 */
	private static final int refreshIntervalMillis = 5 * 60 * 1000;
	/**
	 * One-pixel gap between hour rows and day columns; every vertical position uses hourPitch =
	 * cellHeight + gridGap.
	 */
	private static final int gridGap=  1;
	private static final int gridBorder=  1;
	/**
	 * Floor applied to pinch spans so the zoom ratio span / scaleStartSpan cannot jump when the
	 * two fingers start very close together.
	 */
	private static int minScaleSpan=100;
	/**
	 * gestureMode holds STATE_PRESSED after a down event and then one of the GESTURE_ bit flags;
	 * onTouchEvent ignores all input while it equals STATE_BUSY.
	 */
	private static final int STATE_IDLE=0;
	private static final int STATE_PRESSED=1;
	private static final int STATE_BUSY=2	;
	/**
	 * Bit flags tested with & in onDraw, handleFling and onTouchEvent; they do not overlap the
	 * STATE_ values, so STATE_PRESSED tests as neither direction.
	 */
	private static final int GESTURE_VERTICAL = 0x20;
	private static final int GESTURE_HORIZONTAL = 0x40;
	/**
	 * First hour shown when topHour is reset to -1 by setSelectedDay or a new instance.
	 */
	private static final int DEFAULT_TOP_HOUR = 8;
	/**
	 * Hours whose grid line is drawn with the deeper colour and a 1 px stroke.
	 */
	private static final int MORNING_HOUR = 6;
	private static final int NOON_HOUR = 12;
	private static final int EVENING_HOUR = 18;
	
	/**
	 * Set by handleFling and cleared by handleDown; ACTION_UP skips its snap-back and scroll reset
	 * once a fling has taken over.
	 */
	private boolean didFling;
	/**
	 * Totals of the scroll deltas since the current drag began; handleScroll zeroes them on the
	 * first move after a down.
	 */
	private float scrollDistX;
	private float scrollDistY;
	/**
	 * Height of all 24 rows plus the closing gap, in grid coordinates; the grid background is
	 * filled down to here.
	 */
	private int gridBottom;
	/**
	 * Visible grid height, which is the view height minus the header.
	 */
	private int gridHeight;
	private int cellHeight;
	/**
	 * Smallest cell height allowed, the larger of gridHeight / 24 and the resource minimum, so 24
	 * rows never end above the bottom of the view.
	 */
	private int minCellHeightPx;
	/**
	 * Distance from one hour line to the next, cellHeight + gridGap.
	 */
	private int hourPitch;
	/**
	 * scrollY at the moment a vertical drag was classified; the drag sets scrollY to this plus the
	 * accumulated distance.
	 */
	private int scrollYAtDown;
	/**
	 * Sign of the last horizontal drag, so the neighbouring view is re-targeted only when the drag
	 * reverses.
	 */
	private int scrollDirection;
	/**
	 * xdiff from the previous horizontal scroll step, used to detect crossing the switch threshold
	 * in either direction.
	 */
	private int lastScrollX;
	private int cellHeightAtScaleStart;
	private int hoursTextAscent;
	private int weekDateAscent;
	private int eventTitleAscent;
	private int eventTitleHeight;
	private int eventWhereAscent;
	private int eventWhereHeight;
	private int headerHeight;
	/**
	 * Pixels between the top of the visible grid and the first fully visible hour line;
	 * bottomOffset is the part of the last row visible below the last hour line.
	 */
	private int topOffset;
	private int bottomOffset;
	/**
	 * Hour whose line is the last one above the bottom of the visible grid; updateScrollIndices
	 * overwrites this initial value.
	 */
	private int bottomHour = 25;
	private int viewHeight;
	private int viewWidth;
	private int dayColumnWidth;
	/**
	 * Largest scrollY, which is the full grid height minus the visible height.
	 */
	private int maxScrollY;
	/**
	 * Julian day numbers: today, the first column of the shown range and the day of the selected
	 * cell.
	 */
	private int todayJulian;
	private int firstDayJulian;
	private int selectedJulian;
	private int selectedHour;
	/**
	 * Cell remembered by the first tap; a second tap on the same day and hour creates an event. 0
	 * and -1 mean no remembered cell.
	 */
	private int pressedDay;
	private int pressedHour = -1;
	/**
	 * Vertical scroll in pixels from the midnight line to the top of the visible grid.
	 */
	private int scrollY;
	/**
	 * Horizontal drag offset of the grid; positive values shift it left and place the neighbouring
	 * view one width to the right in onDraw.
	 */
	private int scrollX;
	/**
	 * Midnight of currentTime when events were last requested by loadEventsForRange; 0 forces the
	 * next call to request again.
	 */
	private long lastLoadedMillis;	
	
	/**
	 * These sizes and colours are static, so every CalendarView shares them, and each
	 * constructor's loadResources call overwrites them for all instances.
	 */
	private static float eventTextSize;
	private static float eventWhereSize;
	private static float hoursTextSize;
	private static float minutesTextSize;
	private static float weekDateTextSize;
	private static float horizontalScrollThreshold;
	private static float hourHeight;
	private static float weekDateHeight;
	private static float currentTimeLineHeight;
	private static int hoursColumnWidth;
	private static int maxCellHeight;
	private static int minCellHeight;
	private static int clickedEventColor;
	private static int createEventColor;
	private static int attendEventColor;
	private static int eyeOnEventColor;
	private static int eventTextColor;
	private static int eventWhereColor;
	private static int hoursTextColor;
	private static int minutesTextColor;
	private static int weekHeaderTextColor;
	private static int selectedColor;
	private static int selectedAddBgColor;
	private static int addIconColor;
	private static int gridBgColor;
	private static int gridLineColor;
	private static int gridLineDeepenColor;
	private static int gridLineHourColor;
	private static int headerBgColor;
	private static int currentTimeLineColor;
	/**
	 * drawHourLabels reads entries 0 to 23, so the resource array needs at least 24 labels.
	 */
	public String[] timeLabels;
	public EventLongPressListener eventLongPressListener;
	public DateChangeListener dateChangedListener;
	
	/**
	 * Date shown by the view; updateFirstDay moves it back to the first day of the range, and
	 * drawDayHeader offsets it temporarily.
	 */
	public Time currentTime = new Time();
	private Time nowTime = new Time();//当前时间
	/**
	 * Event picked by the last touch; while it is set the cell selection is not drawn and a tap
	 * opens this event.
	 */
	private EventForDraw selectedEvent;
	
	/**
	 * Day and hour line where a long-press drag currently ends; the start of the range stays in
	 * selectedJulian and selectedHour.
	 */
	private int longPressDay = -1;
	private int longPressEndHour = -1;
	/**
	 * -1 makes computeLayout scroll to DEFAULT_TOP_HOUR instead of keeping the current position.
	 */
	private int topHour = -1;
	
	/**
	 * Scratch objects reused on every draw and hit test, so their contents are only valid until
	 * the next helper call overwrites them.
	 */
	private Rect tempRect = new Rect();//临时矩形
	private RectF tempRectF = new RectF();//用于画圆角矩型
	private Rect clipRect  = new Rect();//裁剪矩形
	
	/**
	 * Shared by the grid, selection and header painters; each painter sets the colour it needs
	 * before drawing.
	 */
	private Paint gridPaint = new Paint();
	private Paint eventTextPaint = new Paint();
	private Paint eventWherePaint = new Paint();
	
	protected final Resources resources;
	/**
	 * When true, onDraw runs computeLayout before painting; setting it is how zoom and data
	 * changes reach the layout.
	 */
	private boolean needsLayout = true;
	private boolean isScrolling = false;
	/**
	 * Marks that the next handleScroll starts a new drag and must zero the accumulated distances.
	 */
	private boolean scrollStarted = false;
	private FlingScroll flingScroll = new FlingScroll();
	private NowRefresher nowRefresher = new NowRefresher();
	public ScaleGestureDetector scaleDetector;
	protected final EventLayout eventLayout;
	/**
	 * Non-zero only between onScaleBegin and onScaleEnd; handleLongPress and handleFling check it
	 * to stay out of a pinch.
	 */
	private float scaleStartSpan = 0;
	/**
	 * Grid position under the pinch focus, measured in hour pitches, which onScale keeps under the
	 * fingers as the cells resize.
	 */
	private float focusHourRatio = 0;
	
	/** 是否允许处理点击，缩放或长按事件后关闭 */
	private boolean canTap = true;
	/**
	 * The value 7 selects week mode (header row, Monday start, week resources); other values get
	 * no header and day resources.
	 */
	public int numDays = 7;
	/**
	 * Indexed by column 0 to 6 in drawDayHeader; since the week starts on Monday, entry 0 belongs
	 * to Monday.
	 */
	private String[] weekdayNames = null;
	/**
	 * Per-character widths of the text being wrapped; shared by the title and location painters.
	 */
	private float[] textWidths = new float[MAX_TEXT_LENGTH];
	public ArrayList<EventForDraw> eventsToDraw = null;
	/**
	 * Events hit by the last touch test; selectEventAt picks the nearest one.
	 */
	private ArrayList<EventForDraw> eventsUnderTouch = new ArrayList<EventForDraw>();
	protected CalendarActivity activity;
	
	
	//for day选择，（触屏可见的）
	private enum SelectionState{
		NONE,//没选择
		SELECTED,//已经选择
		LONGPRESS;//长按状态
	}
	
	
	/**
	 * Updates nowTime and todayJulian, then reposts itself for the next five-minute boundary.
	 * Example: 120000 ms past a boundary gives a delay of 300000 - 120000 = 180000 ms.
	 */
	class NowRefresher implements Runnable {
		@Override
		public void run() {
			long now = System.currentTimeMillis();
			nowTime.set(now);

			postDelayed(nowRefresher, refreshIntervalMillis - (now % refreshIntervalMillis));
			todayJulian = Time.getJulianDay(now, nowTime.gmtoff);
			invalidate();
		}
	}
	
	/**
	 * Bounds of the plus button, recorded by drawAddButton each time a selected cell is drawn.
	 */
	private Rect addButtonBounds = new Rect();
	private int gestureMode = 0;
	private SelectionState selectionState = SelectionState.NONE;

	/**
	 * Reads sizes, colours and label arrays into the static fields; week-only values such as
	 * weekDateTextSize are set only when numDays is 7. It must run before initView, which copies
	 * the event text sizes and colours into the paints.
	 */
	private void loadResources(){
		if (numDays == 7) {
			eventTextSize = resources.getDimension(R.dimen.calendarview_week_event_text_fontsize);
			eventWhereSize = resources.getDimension(R.dimen.calendarview_week_event_where_fontsize);
			weekDateTextSize = resources.getDimension(R.dimen.calendarview_week_date_fontsize);
			weekDateHeight = resources.getDimension(R.dimen.calendarview_week_date_height);
			weekHeaderTextColor = resources.getColor(R.color.white);
		}else{
			eventTextSize = resources.getDimension(R.dimen.calendarview_day_event_text_fontsize);
			eventWhereSize = resources.getDimension(R.dimen.calendarview_day_event_where_fontsize);
		}
		hoursTextSize = resources.getDimension(R.dimen.calendarview_hours_fontsize);
		minutesTextSize = resources.getDimension(R.dimen.calendarview_minutes_fontsize);
		hourHeight = resources.getDimension(R.dimen.calendarview_hour_height);
		hoursColumnWidth = (int) resources.getDimension(R.dimen.calendarview_hours_width);
		horizontalScrollThreshold = resources.getDimension(R.dimen.calendarview_horizontal_scroll_threshold);
		currentTimeLineHeight = resources.getDimension(R.dimen.calendarview_current_time_line_height);
		
		
		maxCellHeight = (int) resources.getDimension(R.dimen.calendarview_max_cell_height);
		minCellHeight = (int) resources.getDimension(R.dimen.calendarview_min_cell_height);
		
		
		// Restores the zoom level saved by setCellHeight and onScaleEnd, defaulting to the
		// resource hour height.
		cellHeight = SettingsPrefs.getInt(activity, "view_cell_height", (int) hourHeight);
		
		eventTextColor = resources.getColor(R.color.white);
		eventWhereColor =  resources.getColor(R.color.lighter_grey);
		hoursTextColor = resources.getColor(R.color.dark);
		minutesTextColor = resources.getColor(R.color.lighter_dark);
		selectedColor = resources.getColor(R.color.calendar_selected_color);
		selectedAddBgColor = resources.getColor(R.color.calendar_selected_add_view_bg_color);
		addIconColor= resources.getColor(R.color.white);
		
		gridBgColor = resources.getColor(R.color.calendar_grid_background_color);
		gridLineColor = resources.getColor(R.color.calendar_grid_line_color);
		gridLineDeepenColor = resources.getColor(R.color.calendar_grid_line_color_deepen);
		gridLineHourColor = resources.getColor(R.color.calendar_grid_line_hour_color);
		headerBgColor = resources.getColor(R.color.calendar_head_background_color);
		clickedEventColor = resources.getColor(R.color.calender_event_clicked_color);
		currentTimeLineColor = resources.getColor(R.color.current_time_line);
		createEventColor = resources.getColor(R.color.calendar_event_create_backgroud);
		attendEventColor = resources.getColor(R.color.calendar_event_attend_backgroud);
		eyeOnEventColor = resources.getColor(R.color.calendar_event_eyeon_backgroud);
		
		timeLabels = getResources().getStringArray(R.array.calendar_day_view_time_string_array);
		weekdayNames = getResources().getStringArray(R.array.calender_week_name_string_array);
	}

	/**
	 * Starts the now-time refresher aligned to the five-minute boundary and configures the event
	 * paints from the static values just loaded.
	 */
	private void initView(Context context){
		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
		long timeMillis = System.currentTimeMillis();
		nowTime.set( timeMillis);
		postDelayed(nowRefresher, refreshIntervalMillis - (timeMillis % refreshIntervalMillis));
		todayJulian = Time.getJulianDay(timeMillis, nowTime.gmtoff);
		
		eventTextPaint.setColor(eventTextColor);
		eventTextPaint.setTextSize(eventTextSize);
		eventTextPaint.setTextAlign(Paint.Align.LEFT);
		eventTextPaint.setAntiAlias(true);

		eventWherePaint.setColor(eventWhereColor);
		eventWherePaint.setTextSize(eventWhereSize);
		eventWherePaint.setTextAlign(Paint.Align.LEFT);
		eventWherePaint.setAntiAlias(true);
		
	}
	
	/**
	 * Order matters: resources and the layout helper exist before loadResources, and loadResources
	 * runs before initView reads the text sizes.
	 */
	public CalendarView(CalendarActivity context,int days){
		super(context);
		this.numDays = days;
		activity=context;
		resources = activity.getResources();
		scaleDetector = new ScaleGestureDetector(activity, this);
		eventLayout = new EventLayout();
		loadResources();
		initView(activity);
	}
	
	public ArrayList<EventForDraw> getEventForDrawList() {
		return eventsToDraw;
	}
	/**
	 * Recomputes the first day of the range and marks the layout dirty, so the next onDraw lays
	 * out and draws the new list.
	 */
	public void setEventForDrawList(ArrayList<EventForDraw> list) {
		LogUtils.logInfo(TAG, "setEventForDrawList");
		eventsToDraw = list;
		updateFirstDay();
		needsLayout=true;
		invalidate();
	}
	
	public interface EventLongPressListener {
		public void onEventLongPressed(EventForDraw event);
	}
	
	public EventLongPressListener getOnEventLongPressListener() {
		return eventLongPressListener;
	}
	
	public void setOnEventLongPressListener(EventLongPressListener listener) {
		eventLongPressListener = listener;
	}
	
	private void notifyEventLongPress(EventForDraw event) {//通知长按回调
		if (eventLongPressListener != null) {
			eventLongPressListener.onEventLongPressed(event);
		}
	}
	
	public interface DateChangeListener {
		public void onDateChanged(Date date);
	}
	
	public DateChangeListener getOnCurrentViewDateChangedListener() {
		return dateChangedListener;
	}
	
	public void setOnCurrentViewDateChangedListener(DateChangeListener listener) {
		dateChangedListener = listener;
	}
	
	private void notifyDateChanged(long millis) {
		if (dateChangedListener != null) {
			dateChangedListener.onDateChanged(new Date(millis));
		}
	}
	
	/** Continues a vertical fling with shrinking steps */
	private class FlingScroll implements Runnable {
		/** Pixels moved on each step */
		int remainingDistance;
		/** Time after which the steps start to shrink */
		long deadline;
		/** Step size before truncation, decays after the deadline */
		float velocity;
		/** Direction multiplier */
		int direction;
		
		/** Start the continuous scroll effect. This sets the {@link #deadline} 
		 * and {@link #remainingDistance} */
		public void start(int velocity) {
			LogUtils.logInfo(TAG, "ContinueScroll init");
			// direction stays 0 for a zero velocity, and run then scrolls down by the step like a
			// negative velocity.
			direction = 0;
			if (velocity > 0) {
				direction = 1;
			} else if (velocity < 0) {
				direction = -1;
			}
			
			// The step is capped at 80 px. Example: a fling of 3000 px/s reaches here as 300 and
			// is cut to 80.
			remainingDistance = Math.abs(velocity);
			remainingDistance = Math.min(remainingDistance, maxScrollStep);
			this.velocity = remainingDistance;
			// Steps keep full size for 120 ms before they start to shrink.
			deadline = System.currentTimeMillis() + scrollDelayMillis;
		}

		/** The runnable that runs continuously until there's nothing left to scroll */
		@Override
		public void run() {
			LogUtils.logInfo(TAG, "ContinueScroll run");
			// After the deadline, steps above 10 px shrink by 0.7 each tick and smaller ones lose
			// 2 px. From 80: 56, 39, 27, 19, 13, 9, 7, 5, 3, 1, then 0, one step every 30 ms.
			if (System.currentTimeMillis() > deadline) {
				/** Have reached the deadline 
				 * time to start decreasing velocity */
				if(remainingDistance<=10){
					remainingDistance = remainingDistance - 2;
				}else{
					/** Exponential decay */
					velocity *= scrollFriction;
					remainingDistance = (int) velocity;
				}
			
				if (remainingDistance < 0) {
					remainingDistance = 0;
				}
			}
			
			// A positive velocity lowers scrollY, which moves the content down.
			if (direction == 1) {
				scrollY -= remainingDistance;
			} else {
				scrollY += remainingDistance;
			}
			
			// Reaching either edge ends the fling at once instead of letting it run out.
			if (scrollY < 0) {
				scrollY = 0;
				remainingDistance = 0;
			} else if (scrollY > maxScrollY) {
				scrollY = maxScrollY;
				remainingDistance = 0;
			}
			
			// Keeps topHour and topOffset consistent with scrollY, since computeLayout rebuilds
			// scrollY from them.
			updateScrollIndices();
			
			if (remainingDistance > 0) {
				/** This is not done scrolling yet */
				postDelayed(this, scrollTickMillis);
			} else {
				/** Done with the scrolling */
				isScrolling = false;
			}
			
			invalidate();
		}
		
		private static final float scrollFriction = 0.7f;
		private static final long scrollDelayMillis = 120;//延时120毫秒
		private static final int maxScrollStep  = 80;
		private static final int scrollTickMillis = 30;
	}
	
	/**
	 * Builds the time from currentTime so its timezone is kept, then replaces the date with the
	 * selected day and the time with the selected hour at minute 0.
	 */
	public long getSelectedTimeInMillis() {
		Time time = new Time(currentTime);
		time.setJulianDay(selectedJulian);
		time.hour = selectedHour;
		time.minute = 0;
		return time.normalize(true);
	}
	
	public Time getSelectedTime() {
		Time time = new Time(currentTime);
		time.setJulianDay(selectedJulian);//通过儒略日设置time
		time.hour = selectedHour;
		time.minute = 0;
		time.normalize(true);
		return time;
	}
	
	public int getNumDays() {
		return numDays;
	}
	
	/**
	 * The new height is saved to preferences and takes effect when computeLayout next runs.
	 */
	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
		SettingsPrefs.putInt(activity, "view_cell_height", this.cellHeight);
	}
	
	public void resetCellHeight() {
		setCellHeight((int) hourHeight);
	}
	
	/**
	 * Rounds to the nearest hour for the selected cell: 9:45 selects 10, 9:30 selects 9. topHour
	 * is reset to -1 so the next layout scrolls to DEFAULT_TOP_HOUR.
	 */
	public void setSelectedDay(Time time) {
		currentTime.set(time);
		selectedHour = currentTime.hour;
		if (currentTime.minute > 30) {
			selectedHour++;
		}
		
		selectedEvent = null;
		selectedJulian = Time.getJulianDay(currentTime.toMillis(true), currentTime.gmtoff);
		eventsUnderTouch.clear();
		topHour = -1;
		updateFirstDay();
		notifyDateChanged(currentTime.toMillis(true));
		needsLayout = true;
		invalidate();
	}
	
	/**
	 * Unlike getSelectedTime, this starts from a new Time in the default timezone rather than from
	 * a copy of currentTime.
	 */
	public Time getSelectedDay() {
		Time t = new Time();
		t.setJulianDay(selectedJulian);
		t.hour = selectedHour;
		t.minute = 0;
		t.normalize(true);
		return t;
	}
	
	public int getViewStartY() {
		return scrollY;
	}
	
	/**
	 * In week view, moves currentTime back to Monday. weekDay counts from Sunday as 0, so
	 * Wednesday (3) goes back 2 days and Sunday gives -1, wrapped to 6 days back. The first
	 * column's Julian day is then taken from the normalized time.
	 */
	private void updateFirstDay() {
		if (numDays == 7) {//周视图从星期一开始
			int day = currentTime.weekDay - 1;
			if (day != 0) {
				if (day < 0) {
					day += 7;
				}
				currentTime.monthDay -= day;
				currentTime.normalize(true);
			}
		}
		currentTime.normalize(true);
		firstDayJulian = Time.getJulianDay(currentTime.normalize(true), currentTime.gmtoff);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {//测量
		LogUtils.logInfo(TAG, "onSizeChanged");
		viewWidth = w;
		viewHeight = h;
		dayColumnWidth  = (w - hoursColumnWidth - (numDays * gridGap)) / numDays;
		if (numDays == 7) {
			headerHeight = (int) weekDateHeight;
		} else {
			headerHeight = 0;
		}
		
		gridHeight = h - headerHeight;
		// Example: a 1200 px grid gives 50 px, unless the resource minimum is larger.
		minCellHeightPx = Math.max(gridHeight / 24, minCellHeight);//最小高度
		
		Paint tempP = new Paint();
		tempP.setTextSize(weekDateTextSize);
		weekDateAscent = (int) Math.abs(tempP.ascent());
		tempP.setTextSize(hoursTextSize);
		hoursTextAscent = (int)Math.abs(tempP.ascent());
		
		tempP.setTextSize(eventTextSize);
		float len =  - tempP.ascent();
		float len2 = len + tempP.descent();
		eventTitleAscent = (int) Math.ceil(len);
		eventTitleHeight = (int) Math.ceil(len2);
		
		tempP.setTextSize(eventWhereSize);
		len =  - tempP.ascent();
		len2 = len + tempP.descent();
		eventWhereAscent = (int) Math.ceil(len);
		eventWhereHeight = (int) Math.ceil(len2);
		computeLayout(w, h);
	}
	
	/**
	 * Derives the scroll limits from the cell height and rebuilds scrollY from topHour and
	 * topOffset. Example: cellHeight 60 gives hourPitch 61, gridBottom 61 * 24 + 1 = 1465, and
	 * with a 1200 px grid maxScrollY 265.
	 */
	private void computeLayout(int w, int h) {
		hourPitch = cellHeight + gridGap;
		cellHeight = Math.max(cellHeight, minCellHeightPx);//最小高度
		eventLayout.setHourHeight(cellHeight);
		eventLayout.setMinEventHeight(1.0f);
		maxScrollY = hourPitch * 24 + gridGap - gridHeight;
		gridBottom = hourPitch * 24 + gridGap;
		
		if (scrollY > maxScrollY) {
			scrollY = maxScrollY;
			updateScrollIndices();
		}
		
		if (topHour == -1) {
			setDefaultTopHour();
			topOffset = 0;
		}
		// topOffset must stay less than one pitch, otherwise topHour would no longer be the first
		// visible hour line.
		if (topOffset >= cellHeight + gridGap) {
			topOffset = cellHeight + gridGap - 1;
		}
		// Example: topHour 8, topOffset 0 and pitch 61 give scrollY 488.
		scrollY = topHour * hourPitch - topOffset;
	}
	
	/**
	 * Gives the neighbouring view the same zoom and scroll position, so the grids line up while
	 * both are drawn during a horizontal drag.
	 */
	private void copyStateTo(CalendarView other) {
		other.eventsUnderTouch.clear();
		other.topHour = topHour;
		other.topOffset = topOffset;
		other.cellHeight = cellHeight;
		other.computeLayout(getWidth(), getHeight());
		other.selectedEvent = null;
		other.updateFirstDay();
	}
	
	private void setDefaultTopHour() {
		topHour = DEFAULT_TOP_HOUR;
	}
	
	/**
	 * topHour is the first hour line at or below the top edge, found by rounding up. Example:
	 * scrollY 200, pitch 61 gives topHour 260 / 61 = 4 and topOffset 244 - 200 = 44; with a 1200
	 * px grid, bottomHour 1400 / 61 = 22 and bottomOffset 1400 - 1342 = 58.
	 */
	private void updateScrollIndices() {
		topHour = (scrollY + hourPitch - 1) / hourPitch;
		topOffset = topHour * hourPitch - scrollY;
		bottomHour = (scrollY + gridHeight) / hourPitch;
		bottomOffset = (scrollY + gridHeight) - (bottomHour * hourPitch);
	}
	
	/**
	 * Forces the next loadEventsForRange call to request events even if the date has not changed.
	 */
	public void clearLoadedRange() {
		lastLoadedMillis = 0;
	}
	
	/**加载时间范围 */
	public void loadEventsForRange() {
		// Only requests when midnight of currentTime differs from the last request; a week asks
		// for first to first + 6 days, any other count for one day.
		if (activity == null) {
			return;
		}
		selectedEvent = null;
		eventsUnderTouch.clear();
		
		Time time = new Time();
		time.set(currentTime);
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		long millis = time.normalize(true);
		if (millis != lastLoadedMillis) {
			lastLoadedMillis = millis;
			Calendar t = Calendar.getInstance();
			t.setTimeInMillis(currentTime.normalize(true));
			String strFirstDate = DateUtil.formatDate(t);
			
			if (numDays == 7) {
				Calendar c = (Calendar) t.clone();
				c.add(Calendar.DATE, 6);
				String strLastDate = DateUtil.formatDate(c);
				activity.loadEventsInRange(strFirstDate, strLastDate);
			} else {
				activity.loadEventsForDay(strFirstDate);
			}
		}
	}
	
	/**
	 * 重新加载所有事件
	 */
	public void reloadEvents() {
		LogUtils.logInfo(TAG, "reloadEvents");
		if (activity == null) {
			return;
		}
		long timeMillis = System.currentTimeMillis();
		nowTime.set( timeMillis);
		postDelayed(nowRefresher, refreshIntervalMillis - (timeMillis % refreshIntervalMillis));
		todayJulian = Time.getJulianDay(timeMillis, nowTime.gmtoff);
		
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(currentTime.normalize(true));

		String strFirstDate = DateUtil.formatDate(t);
		
		t.add(Calendar.DATE, numDays-1);
		String strLastDate = DateUtil.formatDate(t);
		activity.initEventList(strFirstDate, strLastDate,this);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		LogUtils.logInfo(TAG, "onDraw");
		if (needsLayout) {
			computeLayout(getWidth(), getHeight());
			needsLayout = false;
		}
		canvas.save();//保存画布状态
		// Shifts the canvas so grid y equals scrollY at the bottom edge of the header.
		float yTranslate = headerHeight - scrollY;
		canvas.translate(-scrollX, yTranslate);
		
		Rect r = clipRect;
		r.top = scrollY;
		// Equals viewHeight - headerHeight + scrollY, the grid y at the bottom of the view, so the
		// clip covers exactly the visible rows.
		r.bottom = (int) (viewHeight - yTranslate);
		r.left = 0;
		r.right = viewWidth;
		canvas.save();
		canvas.clipRect(r);
		doDraw(canvas);
		canvas.restore();
		
		int gridxtrans = 0;
		if((gestureMode & GESTURE_HORIZONTAL) != 0 ) {
			// Positive scrollX places the neighbour on the right, negative on the left.
			gridxtrans = (scrollX > 0) ? viewWidth : -viewWidth;//移动距离以查看隐藏部分
			canvas.translate(gridxtrans, -yTranslate);
			CalendarView next = activity.getNextView();
			// Clearing the neighbour's mode stops its onDraw from drawing another neighbour in
			// turn.
			next.gestureMode = 0;
			next.onDraw(canvas);
			// Pops the outer save so the header can be placed with a fresh save, moved only
			// horizontally.
			canvas.restore();
			canvas.save();//再来恢复画面
			canvas.translate(-scrollX, 0);
		}else {
			// Undoes both translations, so the header is drawn at the top of the view.
			canvas.translate(scrollX, -yTranslate);
		}
		
		drawHeader(canvas);
		canvas.restore();
	}
	
	/**
	 * Paints in layers: background and hour labels, then each day's events, shading and now line
	 * on top of them, then the cell selection when no event is selected.
	 */
	private void doDraw(Canvas canvas) {
		LogUtils.logInfo(TAG, "doDraw");
		Paint p = gridPaint;
		Rect r = tempRect;
		
		//draw grid background and hour labels
		drawGridBackground(r, canvas, p);
		drawHourLabels(r, canvas, p);
		
		int xTrans = hoursColumnWidth + gridGap;//xTrans x轴偏移
		int lx = dayColumnWidth + gridGap;
		int date = firstDayJulian;

		for (int day = 0; day < numDays; day++, xTrans += lx, date++) {//draw week event
			drawDayEvents(date, xTrans, gridGap, canvas, p);
			if (date < todayJulian) {
				drawPastShade(r, xTrans, 0, hourPitch * 24, canvas, p);//过去
			} else if (date == todayJulian) {//当日逐次更新
				// Example: 14:30 with pitch 61 gives 14 * 61 + 30 * 61 / 60 = 854 + 30 = 884.
				int lineY = nowTime.hour * hourPitch + nowTime.minute * hourPitch / 60;
				drawPastShade(r, xTrans, 0, lineY, canvas, p);//进度
				drawNowLine(r, xTrans, lineY, canvas, p);//当前时刻
			}
		}

		//draw selection
		if (selectedEvent == null) {//未选中事件时绘制格子选择
			drawSelection(r, canvas, p);
		}
	}
	
	/**
	 * Fills the whole grid, then draws 25 horizontal lines one pitch apart and numDays + 1
	 * vertical lines starting at the hour column. A stroke width of 0 draws hairlines; the 6, 12
	 * and 18 o'clock lines use 1 px and the deeper colour.
	 */
	private void drawGridBackground(Rect r, Canvas canvas, Paint p) {
		Paint.Style savedStyle = p.getStyle();
		
		//背景颜色
		p.setColor(gridBgColor);
		r.top = 0;
		r.bottom = gridBottom;
		r.left = 0;
		r.right = viewWidth;
		canvas.drawRect(r, p);
		
		//格子颜色
		p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0);
		float x = hoursColumnWidth;//x轴偏移
		float lx = (dayColumnWidth + gridGap) * numDays;//格子线距离
		float y = 0;//y轴偏移
        float ly = cellHeight + gridGap;
        
        for(int h=0;h<=24;h++){
        	p.setColor(gridLineHourColor);
        	p.setStrokeWidth(0);
        	canvas.drawLine(0, y, hoursColumnWidth, y, p);//horizontal hour line
        	
        	if(h==MORNING_HOUR||h==NOON_HOUR||h==EVENING_HOUR){
        		p.setColor(gridLineDeepenColor);
        		p.setStrokeWidth(1);
        	}else{
        		p.setColor(gridLineColor);
        		p.setStrokeWidth(0);
        	}
        	canvas.drawLine(x, y, x + lx, y, p);//horizontal time line
        	y += ly;
    	}
        
        p.setColor(gridLineColor);
        y = gridGap + hourPitch * 24;
        lx = dayColumnWidth + gridGap;//列宽度
        for( int d=0;d<=numDays;d++,x+=lx){
        	canvas.drawLine(x, 0, x, y, p);//vertical column line
        }
        p.setStyle(savedStyle);
	}
	
	/**
	 * Draws each hour label a quarter of the column width in and ":00" three quarters in, with the
	 * baseline one ascent below the hour line so the text sits inside its row.
	 */
	private void drawHourLabels(Rect r, Canvas canvas, Paint p) {
		Paint hourTextPaint = new Paint(); //小时时间
		hourTextPaint.setAntiAlias(true);
		hourTextPaint.setTextAlign(Paint.Align.CENTER);
		
		float x1 = hoursColumnWidth / 4.0f;
		float y1 = hoursTextAscent;
		float x2 = hoursColumnWidth / 2.0f;
		float y2 = hoursTextAscent;
		
		for (int h = 0; h < 24; y1 += hourPitch, y2+=hourPitch, h++) {
			hourTextPaint.setColor(hoursTextColor);
			hourTextPaint.setTextSize(hoursTextSize);
			canvas.drawText(timeLabels[h], x1, y1, hourTextPaint);
			
			hourTextPaint.setColor(minutesTextColor);
			hourTextPaint.setTextSize(minutesTextSize);
			canvas.drawText(":00", hoursColumnWidth / 4.0f + x2, y2, hourTextPaint);
		}
	}
	
	/**
	 * A tapped cell gets a highlight in the hour column and the add button in its day column. A
	 * long press draws a range from the press cell to the drag end, choosing a painter by whether
	 * the drag ended on the same, an earlier or a later day.
	 */
	private void drawSelection(Rect r, Canvas canvas, Paint p) {
		Paint.Style savedStyle = p.getStyle();
		if (selectionState == SelectionState.SELECTED) {//已选择
			p.setColor(selectedColor);
			r.top = selectedHour * hourPitch;
			r.bottom = r.top + cellHeight + 2;
			r.left = 0;
			r.right = hoursColumnWidth;
			canvas.drawRect(r, p);
			
			drawAddButton(canvas, r, p);
		} else if (selectionState == SelectionState.LONGPRESS && longPressDay > 0) {
			if (selectedJulian == longPressDay) {//同一天长按
				drawLongPressSameDay(canvas, r, p);
			} else if (selectedJulian > longPressDay) {
				drawForwardRange(canvas, r, p);
			} else {
				drawBackwardRange(canvas, r, p);//op direction
			}
		}
		
		p.setStyle(savedStyle);
	}
	
	/**
	 * The band runs between the selected hour and longPressEndHour's line in whichever order the
	 * drag went. Example: press at 10, drag down to 13 covers rows 10 to 12; the same top and
	 * bottom are reused for the day column.
	 */
	private void drawLongPressSameDay(Canvas canvas, Rect r, Paint p) {
		p.setColor(selectedColor);
		if (selectedHour >= longPressEndHour) {//longpress hour
			r.top = (selectedHour + 1) * hourPitch;
			r.bottom = (longPressEndHour) * hourPitch;
		} else {
			r.top = selectedHour * hourPitch;
			r.bottom = longPressEndHour * hourPitch;
		}
		r.left = 0;
		r.right = hoursColumnWidth;//fixed
		canvas.drawRect(r, p);
		
		drawSelectedDayColumn(canvas, r, p);
	}
	
	/**
	 * The seventh column runs to the view edge, covering the pixels left over by the integer
	 * column width. Example: 120 + 7 * 137 = 1079 on a 1080 px view.
	 */
	private void drawSelectedDayColumn(Canvas canvas, Rect r, Paint p) {//long press hour column
		p.setColor(selectedColor);
		int skippedDays = selectedJulian - firstDayJulian;
		r.left = hoursColumnWidth + (dayColumnWidth + gridGap) * skippedDays;
		if (skippedDays == 6) {//last day
			r.right = viewWidth;
		} else {
			r.right = r.left + dayColumnWidth + gridGap;
		}
		canvas.drawRect(r, p);
	}

	/**
	 * Fills the selected cell, stores its bounds for isAddButtonAt, and then reuses r to draw a
	 * plus sign from two 4 x 24 px bars centred in the cell.
	 */
	private void drawAddButton(Canvas canvas, Rect r, Paint p) {//选择后的Add直接按钮
		p.setColor(selectedAddBgColor);
		int dayStart = (selectedJulian - firstDayJulian) * (dayColumnWidth + gridGap) + hoursColumnWidth;
		r.left = dayStart;
		r.right = r.left + dayColumnWidth + gridGap;
		canvas.drawRect(r, p);
		addButtonBounds = new Rect(r.left, r.top, r.right, r.bottom);
		p.setColor(addIconColor);
		int midX = (r.left + r.right) / 2;
		int midY = (r.top + r.bottom) /2;
		int w = 2;
		int h = 12;
		r.left = midX - w;
		r.right = midX + w ;
		r.top = midY - h;
		r.bottom = midY + h ;
		canvas.drawRect(r, p);
		w = 12;
		h = 2;
		r.left = midX - w ;
		r.right = midX + w;
		r.top = midY - h;
		r.bottom = midY + h;
		canvas.drawRect(r, p);
	}
	
	/**
	 * Used when the drag ended on an earlier day: the drag day from longPressEndHour to midnight,
	 * whole days in between, then the press day from midnight through the press hour's row.
	 */
	private void drawForwardRange(Canvas canvas, Rect r, Paint p) {
		p.setColor(selectedColor);
		r.top = longPressEndHour * hourPitch;
		r.bottom = 24 * hourPitch;
		int skippedDays = longPressDay - firstDayJulian;
		r.left = hoursColumnWidth + skippedDays * (dayColumnWidth + gridGap);
		r.right = r.left + dayColumnWidth;
		canvas.drawRect(r, p);
		
		r.top = 0 * hourPitch;
		r.bottom = 24 * hourPitch;
		for (int day = longPressDay + 1; day < selectedJulian; day++) {
			r.left += dayColumnWidth + gridGap;
			r.right = r.left + dayColumnWidth;
			canvas.drawRect(r, p);
		}
		
		r.left += dayColumnWidth + gridGap;
		if (selectedJulian - firstDayJulian == 6) {
			r.right = viewWidth;
		} else {
			r.right = r.left + dayColumnWidth + gridGap;
		}
		r.bottom = (selectedHour + 1) * hourPitch;
		canvas.drawRect(r, p);
	}
	
	/**
	 * Used when the drag ended on a later day: the press day from the press hour to midnight,
	 * whole days in between, then the drag day through longPressEndHour's row.
	 */
	private void drawBackwardRange(Canvas canvas, Rect r, Paint p) {
		p.setColor(selectedColor);
		r.top = selectedHour * hourPitch;
		r.bottom = 24 * hourPitch;
		int skippedDays = selectedJulian - firstDayJulian;
		r.left = hoursColumnWidth + skippedDays * (dayColumnWidth + gridGap);
		r.right = r.left + dayColumnWidth;
		canvas.drawRect(r, p);
		
		r.top = 0 * hourPitch;
		r.bottom = 24 * hourPitch;
		for (int day = selectedJulian + 1; day < longPressDay; day++) {
			r.left += dayColumnWidth + gridGap;
			r.right = r.left + dayColumnWidth;
			canvas.drawRect(r, p);
		}
		
		r.left += dayColumnWidth + gridGap;
		if (longPressDay - firstDayJulian == 6) {
			r.right = viewWidth;
		} else {
			r.right = r.left + dayColumnWidth + gridGap;
		}
		r.bottom = (longPressEndHour+1) * hourPitch;
		canvas.drawRect(r, p);
	}
	
	/**
	 * Shades with black at alpha 20 from y1 to y2 across one column and its gap; the next setColor
	 * replaces the alpha.
	 */
	private void drawPastShade(Rect r, int xTrans, int y1, int y2, Canvas canvas, Paint p) {
		Paint.Style savedStyle = p.getStyle();
		
		p.setColor(Color.BLACK);
		p.setAlpha(20);
		canvas.drawRect(xTrans, y1, xTrans + dayColumnWidth + gridGap, y2, p);
		p.setStyle(savedStyle);
	}
	
	private void drawNowLine(Rect r,int xTrans, int lineY, Canvas canvas, Paint p){
		Paint.Style savedStyle = p.getStyle();
		p.setColor(currentTimeLineColor);
		p.setStrokeWidth(currentTimeLineHeight);
		canvas.drawLine(xTrans, lineY, xTrans + dayColumnWidth, lineY, p);
		p.setStyle(savedStyle);
	}
	
	/**
	 * Day view has a zero-height header, so only multi-day views draw one.
	 */
	private void drawHeader(Canvas canvas) {
		Paint p = gridPaint;
		Rect r = tempRect;
		if (numDays > 1) {
			drawHeaderRow(r, canvas, p);
		}
	}
	
	/**
	 * Fills the header, draws its bottom border, then one date label per column.
	 */
	private void drawHeaderRow(Rect r, Canvas canvas, Paint p) {
		Paint.Style savedStyle = p.getStyle();
		p.setColor(headerBgColor);
		r.top = 0;
		r.bottom = headerHeight;
		r.left = 0;
		r.right = viewWidth;
		canvas.drawRect(r, p);
		
		p.setColor(gridLineColor);
		p.setStrokeWidth(1);
		canvas.drawLine(0, headerHeight, viewWidth, headerHeight, p);
		
		if (selectionState == SelectionState.SELECTED) {
			p.setColor(selectedColor);
			r.top = 0;
			r.bottom = headerHeight;
			int skippedDays = selectedJulian - firstDayJulian;
			r.left = hoursColumnWidth + skippedDays * (dayColumnWidth + gridGap);
			if (skippedDays == 6) {
				r.right = viewWidth + 1;
			} else {
				r.right = r.left + dayColumnWidth + gridGap + 1;
			}
		} else if (selectionState == SelectionState.LONGPRESS) {
		}
		
		int dayStart = hoursColumnWidth;
		int lx = dayColumnWidth + gridGap;
		int date = firstDayJulian;
		
		for (int day = 0; day < numDays; day++, dayStart += lx, date++) {
			drawDayHeader(day, date, dayStart, canvas, p);
		}
		p.setStyle(savedStyle);
	}
	
	/**
	 * Orders the two days so the highlight runs from the earlier column to the later one,
	 * stretching to the view edge when the later one is the seventh.
	 */
	private void drawHeaderSelection(Canvas canvas, Rect r, Paint p) {
		p.setColor(selectedColor);
		r.top = 0;
		r.bottom = headerHeight;
		
		int stDay = selectedJulian - firstDayJulian;
		int enDay = longPressDay - firstDayJulian;
		
		if (stDay > enDay) {
			stDay = longPressDay - firstDayJulian;
			enDay = selectedJulian - firstDayJulian;
		}
		
		r.left = hoursColumnWidth + stDay * (dayColumnWidth + gridGap);
		r.right = hoursColumnWidth + enDay * (dayColumnWidth + gridGap) + dayColumnWidth + gridGap + 1;
		if (enDay == 6) {
			r.right = viewWidth;
		}
		canvas.drawRect(r, p);
	}

	/**
	 * Moves currentTime forward by the column index to read that day's date, then moves it back so
	 * the range stays unchanged. Example: Monday the 5th is drawn as "05" followed by
	 * weekdayNames[0].
	 */
	private void drawDayHeader(int day, int date, int dayStart, Canvas canvas, Paint p) {
		Paint.Style savedStyle = p.getStyle();
		p.setColor(weekHeaderTextColor);
		p.setTextSize(weekDateTextSize);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setAntiAlias(true);
		
		currentTime.monthDay += day;
		currentTime.normalize(true);
		int dateNum = currentTime.monthDay;
		currentTime.monthDay -= day;
		currentTime.normalize(true);
		
		float x = dayStart + dayColumnWidth / 2.0f;
		// Places the baseline half an ascent below the header's middle, which roughly centres the
		// digits vertically.
		float y = headerHeight / 2.0f + weekDateAscent / 2.0f;
		canvas.drawText(String.format("%02d", dateNum)+weekdayNames[day], x, y, p);
		
		p.setStyle(savedStyle);
	}
	
	public EventForDraw getSelectedEvent() {
		return selectedEvent;
	}
	
	public boolean hasSelectedEvent() {
		return selectedEvent != null;
	}
	
	public boolean isLongPressed() {
		return selectionState == SelectionState.LONGPRESS;
	}
	
	public boolean isScrollingActive() {
		return isScrolling;
	}

	/**
	 * Types 0, 2 and 6 use the attend colour, 1 the eye-on colour, and 3 and any other value the
	 * create colour.
	 */
	private int eventColor(int eventType) {
		int color = createEventColor;
		switch (eventType) {
		case 0:
		case 2:
		case 6:
			color = attendEventColor;
			break;
		case 1:
			color = eyeOnEventColor;
			break;
		case 3:
			color = createEventColor;
			break;
		default:
			color =  createEventColor;
			break;
		}
		return color;
	}
	
	/**
	 * r is set to the selected cell in this column. computeEventRect returns false for events not
	 * shown on this date and otherwise places the block, which is then drawn. On the selected day,
	 * blocks overlapping the selected cell are also added to eventsUnderTouch.
	 */
	private void drawDayEvents(int date, int xOffset, int offset, Canvas canvas, Paint paint) {
		Paint eventTextPaint = this.eventTextPaint;
		int dayYOffset = offset;
		int cellWidth = dayColumnWidth;
		int cellHeight = this.cellHeight;
		
		Rect r = tempRect;
		r.top = selectedHour * hourPitch + dayYOffset;
		r.bottom = r.top + cellHeight;
		r.left = xOffset;
		r.right = r.left + cellWidth;
		
		if (eventsToDraw != null) {
			for (EventForDraw block : eventsToDraw) {
				//判断block是否具备显示条件
				if (!eventLayout.computeEventRect(date, xOffset, offset, cellWidth, block)) {
					continue;//跳过条件
				}
				
				if(date==selectedJulian){
					if (eventLayout.eventIntersectsRect(block,r)){
						eventsUnderTouch.add(block);
					}
				}
				
				RectF background = drawEventBackground(block, canvas, paint);
				float bottom = drawEventTitle(block, background, canvas, eventTextPaint);
				drawEventLocation(block, background, canvas, eventWherePaint, bottom);
			}
		}
	}
	/**
	 * Returns the shared tempRectF inset 2 px on each side for the text painters, so it must be
	 * used before the next block is drawn.
	 */
	private RectF drawEventBackground(EventForDraw block, Canvas canvas, Paint p) {
		
		p.setColor(eventColor(block.getEvent().getEvent_type()));
		if (selectedEvent == block) {//选中的事件用点击颜色
			p.setColor(clickedEventColor);
		}
		
		RectF r = tempRectF;
		r.top = block.getTop()  ;
		r.bottom = block.getBottom();
		r.left = block.getLeft() ;
		r.right = block.getRight();
		
		canvas.drawRoundRect(r, 2, 2, p);
		r.left += 2;
		r.right -= 2;
		return r;
	}
	/**
	 * Replaces a tab or newline followed by a comma with just the comma, then turns the remaining
	 * newlines into spaces. Example: "a\n,b\nc" becomes "a,b c".
	 */
	private String cleanText(String text) {//handle new line
		return Pattern.compile("[\t\n],").matcher(text).replaceAll(",").replace('\n', ' ');
	}
	/**
	 * Word-wraps the title into the block while text remains and another line fits, and returns
	 * the baseline below the last line so the location can follow it.
	 */
	private float drawEventTitle(EventForDraw block, RectF background, Canvas canvas, Paint eventTextPaint) {
		int startX = 0;
		int startY = 0;
		if (numDays > 1) {//week event 文本位置
			startX = 3;
			startY = 5;
		} else {//day event 文本位置
			startX = 9;
			startY = 7;
		}
		
		float width = background.right - background.left;
		float height = background.bottom - background.top;
		
		int textHeight = eventTitleHeight + 1;
		String text = block.getEvent().getEvent();
		text = cleanText(text);
		
		int len = text.length();
		if (len > MAX_TEXT_LENGTH) {
			len = MAX_TEXT_LENGTH;
			text = text.substring(0, len);
		}
		// Fills one width per character; cutting to MAX_TEXT_LENGTH above keeps this within
		// textWidths.
		eventTextPaint.getTextWidths(text, textWidths);
		
		String newText = text;
		
		// The first baseline is one ascent plus the padding below the block top, so the first line
		// sits inside the block.
		float y = eventTitleAscent + background.top;
		y += startY;
		int start = 0;
		while (start < len && height >= textHeight + 1) {
			// on the last line that fits, break inside words instead of at spaces
			boolean lastLine = height < textHeight * 2 + 1;
			
			// skip the spaces at the beginning of the line
			while (text.charAt(start) == ' ' && ++start < len) {
			}
				
			// next records the last space seen, which is the preferred break point.
			int next = start;
			int i = start;
			float w = 0;
			
			while (i < len) {
				if (text.charAt(i) == ' ') {
					next = i;
				}
				
				w += textWidths[i];
				// Example: width 100 and 10 px characters in "meeting with team" overflow at 't'
				// (index 10), so the line breaks at the space at index 7 and draws "meeting".
				if (w > width) {
					if (next > start && !lastLine) {
						newText = text.substring(start, next);
						start = next;
					} else {
						newText = text.substring(start, i);
						start = i;
					}
					break;
				}
				i++;
			}
			// Reached when the rest of the text fits, so it becomes the final line.
			if (w <= width) {
				newText = text.substring(start, len);
				start = len;
			}
			
			canvas.drawText(newText, background.left + startX, y, eventTextPaint);
			y += textHeight;
			height -= textHeight;
		}
		return y;
	}
	
	
	/**
	 * Same wrapping as the title, using the space left between the title's end and the block
	 * bottom.
	 */
	private void drawEventLocation(EventForDraw block, RectF background, Canvas canvas,
			Paint eventTextPaint,float bottom ) {//绘制在标题下方
		int textHeight = eventWhereHeight + 1;
		int startY = 5;
		int startX;
		if (numDays > 1) {
			startX = 3;
		} else {
			startX = 9;
		}
		float width = background.right - background.left;
		float height = background.bottom - bottom;
		String text = block.getEvent().getLocation();
		text = cleanText(text);
		
		int len = text.length();
		if (len > MAX_TEXT_LENGTH) {
			len = MAX_TEXT_LENGTH;
			text = text.substring(0, len);
		}
		eventTextPaint.getTextWidths(text, textWidths);
		
		String newText = text;
		
		float y = eventWhereAscent + bottom;
		y += startY;
		int start = 0;
		while (start < len && height >= textHeight + 1) {
			// on the last line that fits, break inside words instead of at spaces
			boolean lastLine = height < textHeight * 2 + 1;
			
			// skip the spaces at the beginning of the line
			while (text.charAt(start) == ' ' && ++start < len) {
			}
				
			int next = start;
			int i = start;
			float w = 0;
			
			while (i < len) {
				if (text.charAt(i) == ' ') {
					next = i;
				}
				
				w += textWidths[i];
				if (w > width) {
					if (next > start && !lastLine) {
						newText = text.substring(start, next);
						start = next;
					} else {
						newText = text.substring(start, i);
						start = i;
					}
					break;
				}
				i++;
			}
			if (w <= width) {
				newText = text.substring(start, len);
				start = len;
			}
			
			canvas.drawText(newText, background.left + startX, y, eventTextPaint);
			y += textHeight;
			height -= textHeight;
		}
		
	}
	
	/**
	 * Starts a new gesture: allows taps again, stops any running fling and resets the horizontal
	 * offset. The selected cell follows the finger, and the event test runs only when the touch is
	 * inside the day columns.
	 */
	public void handleDown(MotionEvent ev) {//choose
		LogUtils.logInfo(TAG, "doDown()");
		scrollStarted = true;
		canTap = true;
		gestureMode = STATE_PRESSED;//pressed
		scrollX = 0;
		didFling = false;
		getHandler().removeCallbacks(flingScroll);
		
		int mx = (int) ev.getX();//touch x
		int my = (int) ev.getY();//touch y
		if (updateSelection(mx, my) && selectEventAt(mx, my)) {//click event in hour grid
			invalidate();
		}
	}
	
	/**
	 * With an event under the finger the tap opens it. Otherwise the first tap selects a cell, a
	 * tap on the same cell starts a one-hour event there, and a tap on another cell moves the
	 * selection. Ignored after an event long press or pinch, or while scrolling.
	 */
	public void handleSingleTapUp(MotionEvent e) {//on click
		LogUtils.logInfo(TAG, "doSingleTapUp()");
		if(canTap&&!isScrolling){
			if (selectedEvent != null) {//点中事件则打开
				pressedDay = 0;
				pressedHour = -1;
				selectionState=SelectionState.NONE;
				activity.openReadEvent(selectedEvent.getEvent());
			} else if (selectionState == SelectionState.NONE) {//第一次点击空白处，选中格子
				pressedDay = selectedJulian;
				pressedHour = selectedHour;
				selectionState = SelectionState.SELECTED;
				invalidate();
			} else if (selectionState == SelectionState.SELECTED) {
					if (selectedJulian == pressedDay && selectedHour == pressedHour) {//再次点击同一格子则新建
						pressedDay = 0;
						pressedHour = -1;
						selectionState = SelectionState.NONE;
						activity.startCreateEvent(selectedHour, selectedHour + 1, selectedJulian,selectedJulian);
					} else {
						pressedDay = selectedJulian;
						pressedHour = selectedHour;//切换到新选中的格子
						invalidate();
					}
			}
		}
		
	}
	
	/**
	 * On an event, notifies the listener and blocks the tap that would follow. On an empty cell,
	 * starts a range selection of one hour that ACTION_UP turns into a new event. Skipped while
	 * scrolling, pinching or already in range mode.
	 */
	public void handleLongPress(MotionEvent e) {//on long press
		LogUtils.logInfo(TAG, "doLongPress()");
		if (isScrolling || selectionState == SelectionState.LONGPRESS || scaleStartSpan !=0) {
			return;
		}
		int mx = (int) e.getX();
		int my = (int) e.getY();
		if (updateSelection(mx, my)) {
			activity.vibrateFeedback();//vibrate feedback

			if (selectEventAt(mx, my)) {
				notifyEventLongPress(selectedEvent);
				canTap = false;
			} else {
				selectionState = SelectionState.LONGPRESS;
				longPressDay = selectedJulian;
				longPressEndHour = selectedHour + 1;
				invalidate();
				performLongClick();
			}
		}
	}
	
	/**
	 * The first move after a press decides the axis and later moves keep it. Horizontal drags move
	 * the grid and update the announced date; vertical drags move scrollY within its limits. Any
	 * scroll clears the cell selection.
	 */
	public void handleScroll(MotionEvent e1,MotionEvent e2, float dx, float dy) {//滚动事件(slide view)
		LogUtils.logInfo(TAG, "doScroll");
		if (scrollStarted) {//begin scroll
			scrollDistX = 0f;
			scrollDistY = 0f;
			scrollStarted = false;
		}
		
		scrollDistX += dx;//diff in x
		scrollDistY += dy;//diff in y
		int ydiff = (int) scrollDistY;//total scroll y
		int xdiff = (int) scrollDistX;//total scroll x
		
		if (gestureMode == STATE_PRESSED) {//pressed
			int absY = Math.abs(ydiff);
			int absX = Math.abs(xdiff);
			scrollYAtDown = scrollY;//记录yScroll
			lastScrollX = 0;
			scrollDirection = 0;
			// Horizontal only when the x distance is at least twice the y distance. Example: x 40,
			// y 15 is horizontal; x 40, y 25 is vertical.
			if (absX >= absY * 2) {//large x
				gestureMode = GESTURE_HORIZONTAL;
				scrollX = xdiff;
				shiftToAdjacentView(-scrollX);
			} else {
				gestureMode = GESTURE_VERTICAL;
			}
		} else if (gestureMode == GESTURE_HORIZONTAL) {//horizontal scroll
			scrollX = xdiff;
			if (xdiff != 0) {//scroll between two view
				int scrollDirectionNew = xdiff > 0 ? 1 : -1;
				// The neighbour is re-targeted, and its events reloaded, only when the drag
				// changes direction rather than on every move.
				if (scrollDirectionNew != scrollDirection) {
					shiftToAdjacentView(-scrollX);
					scrollDirection = scrollDirectionNew;
				}
			}
			
			// Announces the neighbour's date once when the drag crosses the threshold outward, and
			// this view's date again when it comes back inside.
			if (xdiff >= horizontalScrollThreshold) {//crossed the threshold to the right
				if (lastScrollX < horizontalScrollThreshold) {
					notifyDateChanged(activity.getNextView().currentTime.toMillis(true));
				}
			} else if (xdiff <= -horizontalScrollThreshold) {//crossed the threshold to the left
				if (lastScrollX > -horizontalScrollThreshold) {
					notifyDateChanged(activity.getNextView().currentTime.toMillis(true));
				}
			} else if (lastScrollX >= horizontalScrollThreshold || lastScrollX <= -horizontalScrollThreshold) {
				notifyDateChanged(currentTime.toMillis(true));
			}
			lastScrollX = xdiff;
		} else if (gestureMode == GESTURE_VERTICAL) {//vertical scroll,limit scroll
			scrollY = ydiff + scrollYAtDown;
			
			if (scrollY < 0) {
				scrollY = 0;
			} else if (scrollY > maxScrollY) {
				scrollY = maxScrollY;
			}
			updateScrollIndices();
		}
		
		isScrolling = true;
		
		if (selectionState != SelectionState.NONE) {
			pressedDay = 0;
			pressedHour = -1;
			selectionState = SelectionState.NONE;
		}
		
		invalidate();
	}
	
	/**
	 * A horizontal fling at least horizontalScrollThreshold long, and longer in x than in y,
	 * switches views with animation. A vertical fling outside a pinch starts FlingScroll. Clearing
	 * gestureMode first keeps a failed horizontal fling out of the vertical branch.
	 */
	public void handleFling(MotionEvent e1,MotionEvent e2, float velocityX, float velocityY) {
		LogUtils.logInfo(TAG, "doFiling()");
		pressedDay = 0;
		pressedHour = -1;
		selectionState = SelectionState.NONE;
		didFling = true;
		if ((gestureMode & GESTURE_HORIZONTAL) != 0) {//if horizontal move
			gestureMode = 0;
			int distanceX = (int) e2.getX() - (int) e1.getX();
			int absX = Math.abs(distanceX);
			int absY = Math.abs((int)e2.getY() - (int)e1.getY());
			if(absX >= horizontalScrollThreshold&&absX > absY){
				boolean isLeft = shiftToAdjacentView(distanceX);
				notifyDateChanged(activity.getNextView().currentTime.toMillis(true));
				activity.switchWithAnimation(isLeft,scrollX,viewWidth);
				scrollX=0;
				return;
			}
		}
		
		//if vertical move
		if ((gestureMode & GESTURE_VERTICAL) != 0 && scaleStartSpan ==0) {
			gestureMode = 0;
			scrollX = 0;//disable x scroll
			isScrolling = true;
			// The velocity is cut to int and then divided by 10. Example: 2500 px/s gives 250,
			// which FlingScroll caps at 80.
			flingScroll.start((int) velocityY / 10);//y scroll
			post(flingScroll);
		}
	}
	
	/** Shift the next view to the range beside this one */
	private boolean  shiftToAdjacentView(int distanceX) {
		CalendarView next = activity.getNextView();
		
		Time nextTime = next.currentTime;
		nextTime.set(currentTime);
		boolean isLeft = false;
		if (distanceX > 0) {//to the previous range
			nextTime.monthDay -= numDays;
			next.selectedJulian = selectedJulian-numDays;
			isLeft = false;
		} else {//to the following range
			nextTime.monthDay += numDays;
			next.selectedJulian = selectedJulian+numDays;
			isLeft = true;
		}
		
		nextTime.normalize(true);
		copyStateTo(next);
		next.layout(getLeft(), getTop(), getRight(), getBottom());
		next.reloadEvents();
		return isLeft;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
			LogUtils.logInfo(TAG, "onTouchEvent()");
			int action = ev.getAction();
			if ((gestureMode & GESTURE_HORIZONTAL) == 0) {//非横向划动
				scaleDetector.onTouchEvent(ev);
				if (scaleDetector.isInProgress()) {
					return true;
				}
			}
			
			if (gestureMode != STATE_BUSY) {
				switch (action) {
				case MotionEvent.ACTION_DOWN://:touch down
					LogUtils.logInfo(TAG, "ACTION_DOWN()");
					activity.gestureDetector.onTouchEvent(ev);
					break;
				case MotionEvent.ACTION_MOVE://ACTION_MOVE注意
					LogUtils.logInfo(TAG, "ACTION_MOVE()");
					activity.gestureDetector.onTouchEvent(ev);
					
					// During range selection, moving the finger moves the end of the range.
					if (selectionState == SelectionState.LONGPRESS) {
						updateLongPressTarget((int) ev.getX(), (int) ev.getY());
						invalidate();
					}
					break;
				case MotionEvent.ACTION_UP:
					LogUtils.logInfo(TAG, "ACTION_UP()");
					// After an event long press or a pinch, this up event is swallowed without
					// reaching the gesture detector, so no tap follows it.
					if (!canTap) {
						canTap = true;
						break;
					}
					scrollStarted = false;
					activity.gestureDetector.onTouchEvent(ev);
					
					// Ends range selection by creating an event from the press cell to the drag
					// end across days.
					if (selectionState == SelectionState.LONGPRESS) {
						pressedDay = 0;
						pressedHour = -1;
						selectionState = SelectionState.NONE;
						activity.startCreateEvent(selectedHour, longPressEndHour, selectedJulian,longPressDay);
					} else if (!didFling) {
						// A horizontal drag released past the threshold switches views; a shorter
						// one snaps back and announces this view's date again.
						if (gestureMode == GESTURE_HORIZONTAL) {//horizontal
							gestureMode = 0;
							if (Math.abs(scrollX) > horizontalScrollThreshold) {
								activity.switchWithAnimation(scrollX > 0, scrollX, viewWidth);
								scrollX = 0;
								break;
							}  else {
								updateFirstDay();
								notifyDateChanged(currentTime.toMillis(true));
								invalidate();
								scrollX = 0;
							}
						}
						
						if (isScrolling) {
							isScrolling = false;
							invalidate();
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					LogUtils.logInfo(TAG, "ACTION_CANCEL()");
					activity.gestureDetector.onTouchEvent(ev);
					isScrolling = false;
					break;
					
				default:
					break;
				}
				
			}
			return true;
	}
	
	/**
	 * Maps the finger to a column, clamped to the last one. Near the top or bottom edge it
	 * auto-scrolls 20 px per move and snaps the end hour to the edge hour; otherwise it takes the
	 * hour under the finger. Example: y 500, header 80, topOffset 44, pitch 61, topHour 4 gives
	 * 376 / 61 + 4 = 10. Touches in the hour column are ignored.
	 */
	private void updateLongPressTarget(int mx, int my) {
		if (mx >= hoursColumnWidth) {
			int day = (mx - hoursColumnWidth) / (dayColumnWidth + gridGap);
			if (day >= numDays) {
				day = numDays - 1;
			}

			longPressDay = day + firstDayJulian;
			if (my < headerHeight + topOffset) {//near the top edge, scroll up
				if (scrollY > 20) {
					scrollY -= 20;
					updateScrollIndices();
					longPressEndHour = topHour;
				} else {
					scrollY = 0;
					updateScrollIndices();
					longPressEndHour = topHour;
				}
			} else if (my >= headerHeight + gridHeight - bottomOffset) {//near the bottom edge, scroll down
				if (scrollY < maxScrollY - 20) {
					scrollY += 20;
					updateScrollIndices();
					longPressEndHour = bottomHour;
				} else {
					scrollY = maxScrollY;
					updateScrollIndices();
					longPressEndHour = bottomHour;
				}
			} else {
				longPressEndHour = (my - headerHeight - topOffset) / hourPitch + topHour;
			}
		}
	}
	
	/**
	 * Returns false for touches in the hour column. The hour changes only when the touch is below
	 * the first fully visible hour line, and the range end is reset to one hour later.
	 */
	private boolean updateSelection(int mx, int my) {
		boolean autoCal = true;
		if (mx < hoursColumnWidth) {
			autoCal =  false;//not in grid
		} else {
			int day = (mx - hoursColumnWidth) / (dayColumnWidth + gridGap);
			if (day >= numDays) {
				day = numDays - 1;
			}

			selectedJulian = firstDayJulian + day;
			
			if (my >= headerHeight + topOffset) {
				selectedHour = (my - headerHeight - topOffset) / hourPitch + topHour;
				longPressEndHour = selectedHour + 1;
			}
		}
		return autoCal;
	}
	
	/**
	 * Tests a 10 px square around the touch against the selected day's events and keeps the one
	 * whose shape is nearest the point. viewWidth + viewHeight serves as an upper bound for the
	 * first comparison.
	 */
	private boolean selectEventAt(int mx, int my) {
		boolean eventSel = false;
		selectedEvent = null;
		eventsUnderTouch.clear();
		
		if (eventsToDraw != null) {
			int selJulian = selectedJulian;
			int cellWidth = dayColumnWidth;
			int dayXOffset = hoursColumnWidth + (selectedJulian - firstDayJulian) * (dayColumnWidth + gridGap);
			
			// Converts view y to grid y. Example: y 300, scrollY 200, header 80 gives 420.
			int clickY = my + (scrollY - headerHeight);//点击位置在网格中的y
			
			Rect r = tempRect;
			r.left = mx - 5;
			r.right = mx + 5;
			r.top = clickY - 5;
			r.bottom = clickY + 5 ;
			
			for (EventForDraw block : eventsToDraw) {
				if (!eventLayout.computeEventRect(selJulian, dayXOffset, 0, cellWidth, block)) {
					continue;
				}
				
				if (eventLayout.eventIntersectsRect(block,r)){
					eventsUnderTouch.add(block);//多个再选
				}
			}
			
			if (eventsUnderTouch.size() > 0) {//pick the nearest event
				eventSel = true;
				float minDist = viewWidth + viewHeight;
				EventForDraw er = null;
				int size = eventsUnderTouch.size();
				for (int i = 0; i < size; i++) {
					EventForDraw e = eventsUnderTouch.get(i);
					float dist = eventLayout.pointToEventDistance(mx, clickY, e);
					if (dist < minDist) {
						minDist = dist;
						er = e;
					}
				}
				
				selectedEvent = er;
			}
		}
		return eventSel;
	}
	
	private boolean isAddButtonAt(int mx, int my) {
		return addButtonBounds == null ? false : addButtonBounds.contains(mx, my);
	}
	
	/**
	 * The handler is null when the view is not attached, in which case nothing is pending to
	 * remove.
	 */
	public void pauseRefresh() {
		// stop the current time refresher
		Handler h = getHandler();
		if (h != null) {
			h.removeCallbacks(nowRefresher);
		}
		needsLayout = false;
	}
	
	/**
	 * Runs the refresher at once; it then reposts itself for the next boundary.
	 */
	public void resumeRefresh() {//refresh
		post(nowRefresher);
		invalidate();//invalidate refresh
	}
	
	@Override
	protected void onDetachedFromWindow() {
		pauseRefresh();
		super.onDetachedFromWindow();
	}


	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float span = Math.max(minScaleSpan, Math.abs(detector.getCurrentSpan()));
		
		cellHeight = (int)(cellHeightAtScaleStart * span / scaleStartSpan);
		if (cellHeight <= minCellHeightPx) {
			scaleStartSpan = span;
			cellHeightAtScaleStart = minCellHeightPx;
			cellHeight = minCellHeightPx;
		} else if (cellHeight >= maxCellHeight) {
			scaleStartSpan = span;
			cellHeightAtScaleStart = maxCellHeight;
			cellHeight = maxCellHeight;
		}
		hourPitch = cellHeight + gridGap;
		
		int focusY = (int)detector.getFocusY() - headerHeight;
		
		// Example: ratio 10.5, pitch 91, focus 400 px below the header gives scrollY 955 - 400 =
		// 555.
		scrollY = (int)(focusHourRatio * (cellHeight + gridGap)) - focusY;
		maxScrollY = hourPitch * 24 + gridGap - gridHeight;
		if (scrollY < 0) {
			scrollY = 0;
			focusHourRatio = (float)(scrollY + focusY) / (cellHeight + gridGap);
		} else if (scrollY > maxScrollY) {
			scrollY = maxScrollY;
			focusHourRatio = (float)(scrollY + focusY) / (cellHeight + gridGap);
		}
		updateScrollIndices();
		
		// updateScrollIndices has stored topHour and topOffset, so computeLayout in onDraw
		// rebuilds the same scrollY.
		needsLayout = true;
		invalidate();
		
		return true;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		LogUtils.logInfo(TAG, "onScaleBegin");
		canTap = false;
		focusHourRatio = (detector.getFocusY() - headerHeight + scrollY) / (cellHeight + gridGap);
		
		scaleStartSpan = Math.max(minScaleSpan, Math.abs(detector.getCurrentSpan()));
		cellHeightAtScaleStart = cellHeight;
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		LogUtils.logInfo(TAG, "onScaleEnd");
		scrollYAtDown = scrollY;
		scrollDistY = 0;
		scrollDistX = 0;
		
		scaleStartSpan = 0;
		SettingsPrefs.putInt(activity, "view_cell_height", cellHeight);
	}
}
