/*
 * Drives the main screen's week grid, the day, week and agenda pages, and the drawer against a
 * FakeServer that each test starts and stops. HttpClient reaches that server through a system
 * property. Each test seeds events over the server's HTTP API, either as the app's own user or as
 * a second account. It then starts a screen, sends it synthetic touches, clicks and menu picks,
 * and checks four things: what the view draws, which intent starts, what EventDao stores, and what
 * the server still lists. The helpers read CalendarView's private geometry by reflection to turn a
 * day column and an hour into touch coordinates. They idle the main looper after each gesture so
 * posted work runs before the assertions.
 */
package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.myevent.CalendarActivity;
import com.melderio.eventship.activity.myevent.CalendarDayActivity;
import com.melderio.eventship.activity.myevent.CalendarWeekActivity;
import com.melderio.eventship.activity.myevent.MyGroupActivity;
import com.melderio.eventship.activity.myevent.MyscheduleActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventForDraw;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.view.CalendarView;
import com.melderio.eventship.view.HorizonView;
import com.melderio.eventship.view.RefreshableView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The main screen's week grid, its menus and drawer, and the day, week and agenda pages. */
@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * ISO yyyy-MM-dd from LocalDate, the same form sent as startdate. JUnit builds a new instance
     * for each test, so this and the fields below are set per test.
     */
    private final String today = LocalDate.now().toString();
    /**
     * Started in signIn and stopped in stopServer, so no state carries over between tests.
     */
    private FakeServer server;
    /**
     * The token the app stored when it signed in, used to seed events owned by the app's user.
     */
    private String myToken;
    /**
     * The second account's token; its events reach the app's user only through invitations.
     */
    private String otherToken;

    @Before
    public void signIn() throws Exception {
        server = new FakeServer(0).start();
        // The property is set before any sign-in, so every request the app makes goes to this
        // server.
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        LogoutServiceStopper.stopServicesOnLogout(context);
        // The second account only registers over HTTP; the app never signs in as it.
        otherToken = signUp("13800000002", "他").getString("access_token");
        TestSupport.signIn(context, server, "13800000001", "secret");
        // Read after TestSupport.signIn, so it is the token the app itself holds.
        myToken = AuthStore.getAccessToken(context);
        TestSupport.hostActivityGroups(context);
    }

    @After
    public void stopServer() {
        // Both properties are cleared so a later test neither reaches this stopped server nor
        // inherits a location fix.
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        System.clearProperty(LocationManagerProxy.LOCATION_PROPERTY);
        server.stop();
    }

    @Test
    public void weekGridShowsTheWeeksEventsUnderItsTitleWithTheNowLine() {
        create(myToken, "周会", today, "09:00:00", "10:00:00");
        MainActivity main = startMain();
        CalendarView view = main.getCurrentView();
        // The week's events arrive asynchronously, so the test waits until the grid's draw list
        // contains the seeded event.
        await(() -> titles(main).contains("周会"));
        // The title text must equal DateUtil2.formatWeek for this week's Monday.
        assertEquals(DateUtil2.formatWeek(monday(0).getTime()), weekTitle(main));

        int[] lineColor = new int[1];
        // A Canvas subclass counts drawLine calls whose paint has the current_time_line colour;
        // every other drawing call is ignored.
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 800, android.graphics.Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, android.graphics.Paint paint) {
                if (paint.getColor() == context.getResources().getColor(R.color.current_time_line)) {
                    lineColor[0]++;
                }
            }
        });
        // Exactly one line in that colour means the current week draws a single now line.
        assertEquals(1, lineColor[0]);
    }

    @Test
    public void dragFlingTodayAndDatePickerMoveTheWeekFetchingEachRangeOnce() {
        MainActivity main = startMain();
        // Waits for the first fetch, so the event created next is not in it.
        awaitIdleFetch(main);
        create(myToken, "后加的", today, "09:00:00", "10:00:00");

        // The swipe moves 200 px left; its last move comes 1000 ms later, so the velocity is low
        // and it counts as a drag to next week.
        drag(main.getCurrentView(), -200, 1000); // drag left, slowly: next week
        assertEquals(DateUtil2.formatWeek(monday(7).getTime()), weekTitle(main));
        // The same distance with a 10 ms tail is fast, so it counts as a fling back to this week.
        drag(main.getCurrentView(), 200, 10); // fling right: back to this week
        assertEquals(DateUtil2.formatWeek(monday(0).getTime()), weekTitle(main));
        awaitIdleFetch(main);
        // This week's range is not fetched again on return, so the event created after the first
        // fetch is still absent.
        assertFalse(titles(main).contains("后加的")); // this week was fetched once, before the event was added

        drag(main.getCurrentView(), -200, 10);
        // From next week, the today button brings the grid back to the current week.
        main.findViewById(R.id.myevent_calendar_week_view_today_imageview).performClick();
        assertEquals(DateUtil2.formatWeek(monday(0).getTime()), weekTitle(main));

        // A long press opens a DatePickerDialog inside a DialogFragment tagged with the empty
        // string; executePendingTransactions makes the fragment findable.
        main.findViewById(R.id.myevent_calendar_week_view_today_imageview).performLongClick();
        main.getFragmentManager().executePendingTransactions();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog)
                ((android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("")).getDialog();
        // The picker's allowed range runs from 1970 through 2036.
        assertEquals(1970, year(picker.getDatePicker().getMinDate()));
        assertEquals(2036, year(picker.getDatePicker().getMaxDate()));
        // 16 January 2030 is a Wednesday, so the grid moves to the Monday of that week, 14
        // January.
        picker.updateDate(2030, Calendar.JANUARY, 16);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2030-01-14", DateUtil.formatDate(calendarOf(main.getCurrentView())));
    }

    @Test
    public void invitedSwitchShowsAndHidesPendingInvitations() {
        // The other account creates the event and invites the app's user, leaving it pending.
        invite(create(otherToken, "邀请", today, "11:00:00", "12:00:00"));
        MainActivity main = startMain();
        awaitIdleFetch(main);
        assertFalse(titles(main).contains("邀请"));
        main.findViewById(R.id.myevent_calendar_week_view_show_invited_switch).performClick();
        await(() -> titles(main).contains("邀请"));
        // Turning the switch off hides the pending event at once, without waiting for a fetch.
        main.findViewById(R.id.myevent_calendar_week_view_show_invited_switch).performClick();
        assertFalse(titles(main).contains("邀请"));
    }

    @Test
    public void pullToRefreshFetchesAgainAndEndsOnSuccessAndOnFailure() {
        MainActivity main = startMain();
        awaitIdleFetch(main);
        create(myToken, "新活动", today, "09:00:00", "10:00:00");
        RefreshableView refresh = main.findViewById(R.id.myevent_calendar_week_view_refreshablview);
        pull(refresh);
        // The pull must both bring in the newly created event and end the refreshing state.
        await(() -> titles(main).contains("新活动") && !refresh.isRefreshing());

        // Port 1 on localhost has no listener, so the next refresh fails.
        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:1"); // nothing answers
        pull(refresh);
        await(() -> !refresh.isRefreshing());
        // A failed refresh ends the refreshing state and keeps the events already drawn.
        assertTrue(titles(main).contains("新活动"));
    }

    @Test
    public void pinchZoomsTheGridAndKeepsTheCellHeight() {
        MainActivity main = startMain();
        CalendarView view = main.getCurrentView();
        // cellHeight is private, so it is read by reflection before and after the pinch.
        int before = ReflectionHelpers.getField(view, "cellHeight");
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 100));
        // The second pointer's action combines ACTION_POINTER_DOWN with index 1 shifted by
        // ACTION_POINTER_INDEX_SHIFT. Fingers at y 100 and 300 start 200 px apart.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 100, 150, 300));
        for (int step = 1; step <= 5; step++) {
            // Each step spreads the fingers by 40 px; after five steps they sit at 0 and 400,
            // twice the starting distance.
            view.dispatchTouchEvent(touch(t + step * 20, MotionEvent.ACTION_MOVE, 150, 100 - step * 20, 150, 300 + step * 20));
        }
        view.dispatchTouchEvent(touch(t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 0, 150, 400));
        view.dispatchTouchEvent(touch(t + 140, MotionEvent.ACTION_UP, 150, 0));
        int after = ReflectionHelpers.getField(view, "cellHeight");
        assertTrue(after > before);
        // The new height is saved to the view_cell_height setting.
        assertEquals(after, SettingsPrefs.getInt(context, "view_cell_height", 0));
        // A freshly built MainActivity reads the saved height back.
        assertEquals(after, (int) ReflectionHelpers.getField(startMain().getCurrentView(), "cellHeight"));
    }

    @Test
    public void tapACellTwiceOrDragARangeToCreateAtThatTime() {
        MainActivity main = startMain();
        CalendarView view = main.getCurrentView();
        // Two taps land on column 0, which is Monday, at 10:00, with the looper advanced 500 ms
        // between them.
        tap(view, 0, 10);
        idle(500);
        tap(view, 0, 10);
        Intent create = nextStarted(main);
        assertEquals("CreateEventActivity", create.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertTrue(create.getBooleanExtra("has_set_time", false));
        // A tapped cell gives a one-hour slot: Monday 10:00 to 11:00, with has_set_time set.
        assertEquals(at(monday(0), 10), create.getSerializableExtra("start"));
        assertEquals(at(monday(0), 11), create.getSerializableExtra("end"));

        long t = SystemClock.uptimeMillis();
        // Holding for 1000 ms before moving turns the touch into a range selection rather than a
        // scroll.
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cell(view, 0, 10)));
        idle(1000);
        view.dispatchTouchEvent(touch(t + 1100, MotionEvent.ACTION_MOVE, cell(view, 1, 12)));
        view.dispatchTouchEvent(touch(t + 1200, MotionEvent.ACTION_UP, cell(view, 1, 12)));
        create = nextStarted(main);
        assertEquals(at(monday(0), 10), create.getSerializableExtra("start"));
        // The range runs from Monday's 10:00 cell to Tuesday's 12:00 cell, and ends at the close
        // of that cell, 13:00 on Tuesday.
        assertEquals(at(monday(1), 13), create.getSerializableExtra("end"));
    }

    @Test
    public void tapAnEventToOpenIt() {
        long id = create(myToken, "周会", today, "09:00:00", "10:00:00");
        MainActivity main = startMain();
        await(() -> titles(main).contains("周会"));
        // Hour 9 in today's column falls inside the 09:00–10:00 event.
        tap(main.getCurrentView(), todayColumn(main), 9);
        Intent read = nextStarted(main);
        assertEquals("com.melderio.eventship.activity.read.ReadEventActivity", read.getComponent().getClassName());
        // The event id travels as a String extra.
        assertEquals(String.valueOf(id), read.getStringExtra("event_id"));
    }

    @Test
    public void longPressMenusOfMyAttendedAndPendingEventsOnTheMainScreen() throws Exception {
        // Three kinds of event today: one the app's user owns at 09:00, one accepted from the
        // other account at 11:00, and one still pending at 13:00.
        create(myToken, "我的", today, "09:00:00", "10:00:00");
        long attended = create(otherToken, "参加", today, "11:00:00", "12:00:00");
        invite(attended);
        call(myToken, "/event/update_attend_status", "event_id", String.valueOf(attended), "action", "invite_accept");
        long pending = create(otherToken, "邀请", today, "13:00:00", "14:00:00");
        invite(pending);
        MainActivity main = startMain();
        await(() -> titles(main).contains("参加"));
        CalendarView view = main.getCurrentView();
        int day = todayColumn(main);

        // The owned event's menu has three entries. Entry 0 opens attendees, entry 1 opens
        // editing, and entry 2 deletes after a confirmation.
        assertEquals(3, longPress(view, day, 9).getAdapter().getCount());
        menuItem(0);
        assertEquals("ReadEventAttenderActivity", shortName(nextStarted(main)));
        longPress(view, day, 9);
        menuItem(1);
        assertEquals("UpdateEventActivity", shortName(nextStarted(main)));
        longPress(view, day, 9);
        menuItem(2);
        confirm();
        await(() -> !titles(main).contains("我的"));
        // The delete reaches the server as well as the grid.
        assertFalse(serverTitles(myToken).contains("我的"));

        // The accepted event's menu has two entries; entry 1 quits after a confirmation.
        assertEquals(2, longPress(view, day, 11).getAdapter().getCount());
        menuItem(1); // quit
        confirm();
        await(() -> !titles(main).contains("参加"));
        assertFalse(serverTitles(myToken).contains("参加"));

        // The pending event is drawn only with the invited switch on, so the switch is turned on
        // before the long press.
        main.findViewById(R.id.myevent_calendar_week_view_show_invited_switch).performClick();
        awaitIdleFetch(main);
        longPress(view, day, 13);
        menuItem(1); // accept
        // Accepting sets the local row's event_type to 2.
        await(() -> EventDao.getInstance(context).find(pending).getEvent_type() == 2);
    }

    @Test
    public void aRepeatingEventAsksWhichOccurrencesToDelete() throws Exception {
        String lastWeek = LocalDate.now().minusDays(7).toString();
        // The weekly series starts seven days ago and runs three times, so it has occurrences last
        // week, this week and next week.
        call(myToken, "/api/event/create_repeat_event", "event", "例会", "startdate", lastWeek, "untildate", lastWeek,
                "begintime", "09:00:00", "endtime", "10:00:00", "repeatpatten", "weekly", "times", "3");
        MainActivity main = startMain();
        await(() -> titles(main).contains("例会"));
        longPress(main.getCurrentView(), todayColumn(main), 9);
        menuItem(2);
        // After choosing delete, entry 1 of the follow-up menu removes this occurrence and every
        // later one.
        menuItem(1); // this and later
        await(() -> !titles(main).contains("例会"));
        JSONArray left = call(myToken, "/api/event/list_event_period", "begin", lastWeek,
                "end", LocalDate.now().plusDays(7).toString()).getJSONArray("events");
        // Only last week's occurrence is left on the server.
        assertEquals(1, left.length());
        assertEquals(lastWeek, left.getJSONObject(0).getString("startdate"));
    }

    @Test
    public void menuEntriesDoWhatTheySayOnTheWeekAndAgendaPages() {
        create(myToken, "我的", today, "09:00:00", "10:00:00");
        long attended = create(otherToken, "参加", today, "11:00:00", "12:00:00");
        invite(attended);
        call(myToken, "/event/update_attend_status", "event_id", String.valueOf(attended), "action", "invite_accept");
        MyGroupActivity group = startGroup(MyGroupActivity.VIEW_WEEK);
        CalendarWeekActivity week = (CalendarWeekActivity) page(group);
        // The week page inside MyGroupActivity draws the accepted event, and long-pressing it at
        // 09:00 is checked next.
        await(() -> titles(week).contains("参加"));
        longPress(week.getCurrentView(), todayColumn(week), 9);
        menuItem(2);
        assertEquals("ReadEventAttenderActivity", shortName(nextStarted(week)));

        switchPage(group, MyGroupActivity.VIEW_SCHEDULE);
        MyscheduleActivity agenda = (MyscheduleActivity) page(group);
        HorizonView morning = (HorizonView) todayRow(agenda).findViewById(R.id.listview_item_myschedule_right_am_horizonview);
        // The long-click listener is called directly with position 1 and no view, bypassing touch
        // handling in the horizontal list.
        morning.getOnItemLongClickListener().onItemLongClick(morning, null, 1, 0);
        menuItem(2);
        assertEquals("ReadEventAttenderActivity", shortName(nextStarted(agenda)));
        morning.getOnItemLongClickListener().onItemLongClick(morning, null, 1, 0);
        menuItem(3); // quit
        // Quitting from the agenda sets the local event_type to -1 and removes the event on the
        // server.
        await(() -> EventDao.getInstance(context).find(attended).getEvent_type() == -1);
        assertFalse(serverTitles(myToken).contains("参加"));
    }

    @Test
    public void theTitleOpensTheCalendarPagesWhichSwitchAndGoToADate() {
        create(myToken, "周会", today, "09:00:00", "10:00:00");
        MainActivity main = startMain();
        main.findViewById(R.id.myevent_calendar_week_view_title_textview).performClick();
        Intent intent = nextStarted(main);
        assertEquals(MyGroupActivity.class.getName(), intent.getComponent().getClassName());
        // The title starts MyGroupActivity with a non-zero gototime extra.
        assertTrue(intent.getLongExtra("gototime", 0) != 0);

        // Clearing the DAO means the day page can show the event only through its own fetch.
        EventDao.getInstance(context).deleteAll(); // the day page fetches its own day
        // The setting_default_view setting picks the group's first page.
        SettingsPrefs.putInt(context, "setting_default_view", MyGroupActivity.VIEW_DAY);
        MyGroupActivity group = Robolectric.buildActivity(MyGroupActivity.class, intent).setup().get();
        CalendarDayActivity day = (CalendarDayActivity) page(group);
        await(() -> titles(day).contains("周会")); // fetched with list_events_day

        switchPage(group, MyGroupActivity.VIEW_WEEK);
        CalendarWeekActivity week = (CalendarWeekActivity) page(group);
        Calendar target = Calendar.getInstance();
        target.set(2030, Calendar.JANUARY, 16);
        // The broadcast asks the showing week page to jump to 16 January 2030; the grid lands on
        // that week's Monday, 14 January.
        context.sendBroadcast(new Intent(TTSBasicBroadcastReceiver.ACTION_GO_TO_SOME_DATE_NOTICE)
                .putExtra("gototime", target.getTimeInMillis()));
        await(() -> DateUtil.formatDate(calendarOf(week.getCurrentView())).equals("2030-01-14"));
    }

    @Test
    public void theAgendaShowsEachSlotOfTheDayAndGoesBackToToday() {
        create(myToken, "早会", today, "08:00:00", "09:00:00");
        create(myToken, "晚宴", today, "19:00:00", "21:00:00");
        // The agenda reads the events the main screen stored, so the main screen's fetch must
        // finish first.
        awaitIdleFetch(startMain()); // the agenda reads what the main screen stored
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is registered so the agenda has a sensor to listen to.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        MyGroupActivity group = startGroup(MyGroupActivity.VIEW_SCHEDULE);
        MyscheduleActivity agenda = (MyscheduleActivity) page(group);
        View row = todayRow(agenda);
        // The 08:00 event fills the morning slot and the 19:00 event fills the night slot of
        // today's row.
        assertEquals("早会", slot(row, R.id.listview_item_myschedule_right_am_horizonview));
        assertEquals("晚宴", slot(row, R.id.listview_item_myschedule_right_night_horizonview));

        ListView list = agenda.findViewById(R.id.myevent_myschedule_view_myschedulelistview);
        // Today's row index comes from DateUtil.getDayPosition.
        int todayPosition = DateUtil.getDayPosition(Calendar.getInstance());
        // The list scrolls away to row 100 before each way back to today is tested.
        list.setSelection(100);
        agenda.findViewById(R.id.myevent_myschedule_view_today_imageview).performClick();
        await(() -> list.getFirstVisiblePosition() == todayPosition);
        list.setSelection(100);
        // A single accelerometer reading of 20, 0, 9 is sent to the listeners, and the list must
        // return to today's row.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 20, 0, 9 }).build());
        await(() -> list.getFirstVisiblePosition() == todayPosition);
    }

    @Test
    public void theMorningAlarmPostsTodaysCountAndFirstTitle() throws Exception {
        create(myToken, "晨练跑步", today, "07:00:00", "08:00:00");
        create(myToken, "午餐", today, "12:00:00", "13:00:00");
        awaitIdleFetch(startMain());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // The alarm's PendingIntent is sent directly, and the looper is idled so the notification
        // is posted.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The text counts both of today's events and names the 07:00 one.
        assertEquals("你今天有\"晨练跑步\"等2件事需处理", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void eachDrawerRowOpensItsScreen() {
        // The server advertises version 999 named 9.9, so the update check has a newer version to
        // offer.
        server.setLatestVersion(999, "9.9", "更快", "http://download.example/app.apk");
        MainActivity main = startMain();
        // Each row lists the drawer list number, the item position and the expected activity name.
        String[][] rows = { { "1", "0", "FeedUpdateActivity" }, { "2", "0", "SubscriptionActivity" },
                { "2", "1", "NearbyEventActivity" }, { "3", "0", "ScanQRCodeActivity" } };
        // Entry 0 is unused padding, so a list number 1 to 3 indexes straight into this array.
        int[] lists = { 0, R.id.main_view_slidemenu_listview1, R.id.main_view_slidemenu_listview2, R.id.main_view_slidemenu_listview3 };
        for (String[] row : rows) {
            ListView list = main.findViewById(lists[Integer.parseInt(row[0])]);
            list.performItemClick(null, Integer.parseInt(row[1]), 0);
            assertEquals(row[2], shortName(nextStarted(main)));
        }
        main.findViewById(R.id.main_view_slidemenu_bottom_rl).performClick();
        assertEquals("SystemSettingsActivity", shortName(nextStarted(main)));
        main.findViewById(R.id.main_view_slidemenu_userinfo_rl).performClick();
        assertEquals("ReadLoginUserInfoActivity", shortName(nextStarted(main)));

        ((ListView) main.findViewById(R.id.main_view_slidemenu_listview3)).performItemClick(null, 1, 0);
        // Item 1 of the third list runs the update check, which ends in a ConfirmDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof com.melderio.eventship.view.ConfirmDialog);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString().endsWith("9.9"));
    }

    @Test
    public void theMainScreenKeepsTheLastLocationFixAndIgnoresAFailedOne() {
        // The property supplies latitude, longitude and city for the location fix.
        System.setProperty(LocationManagerProxy.LOCATION_PROPERTY, "39.5,116.25,北京市");
        startMain();
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty(LocationManagerProxy.LOCATION_PROPERTY);
        // With the property cleared, the next location request fails.
        startMain(); // no fix: the stand-in reports an error code
        shadowOf(Looper.getMainLooper()).idle();
        // Coordinates are stored as degrees times one million: 39.5 becomes 39500000 and 116.25
        // becomes 116250000. These are the first fix's values, kept after the failed one.
        assertEquals(39500000, SettingsPrefs.getInt(context, "location_latitude", 0));
        assertEquals(116250000, SettingsPrefs.getInt(context, "location_longitude", 0));
        assertEquals("北京市", SettingsPrefs.getString(context, "location_current_city", ""));
    }

    // ---- helpers ----

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MyGroupActivity startGroup(int firstPage) {
        // The setting is written before the build, so the group opens on that page.
        SettingsPrefs.putInt(context, "setting_default_view", firstPage);
        return Robolectric.buildActivity(MyGroupActivity.class).setup().get();
    }

    /** Waits until the screen's first fetch has been stored and drawn. */
    private void awaitIdleFetch(CalendarActivity screen) {
        // The progress bar becomes GONE once the fetch has been stored and drawn.
        await(() -> screen.findViewById(R.id.myevent_calendar_week_view_progressbar).getVisibility() == View.GONE);
    }

    private JSONObject signUp(String phone, String name) throws Exception {
        // Registration takes two steps: request a code, then activate with the code the server
        // hands back through verifyCode.
        call(null, "/user/get_vcode_register", "user_id", phone);
        return call(null, "/api/user/activate", "user_id", phone, "verify_code", server.verifyCode(phone),
                "password", "secret", "name", name);
    }

    private JSONObject call(String token, String path, String... kv) {
        // The access_token pair comes first; a null token is sent as the text "null" through
        // String.valueOf.
        List<String> params = new ArrayList<String>(java.util.Arrays.asList("access_token", String.valueOf(token)));
        params.addAll(java.util.Arrays.asList(kv));
        return TestSupport.post(server, path, params.toArray(new String[0]));
    }

    private long create(String token, String title, String date, String begin, String end) {
        // Returns the event_id from the response's event object; optLong gives 0 when it is
        // missing.
        return call(token, "/event/create", "event", title, "startdate", date, "untildate", date,
                "begintime", begin, "endtime", end).optJSONObject("event").optLong("event_id");
    }

    private void invite(long eventId) {
        // The other account invites the app user's number.
        call(otherToken, "/event/invite", "event_id", String.valueOf(eventId), "attenders", "13800000001");
    }

    private String serverTitles(String token) {
        // Returns today's events as raw JSON text, so the tests check titles as substrings.
        return call(token, "/api/event/list_event_period", "begin", today, "end", today).optJSONArray("events").toString();
    }

    private static List<String> titles(CalendarActivity screen) {
        List<String> titles = new ArrayList<String>();
        List<EventForDraw> shown = screen.getCurrentView().eventsToDraw;
        // eventsToDraw is null before the first fetch and is treated as empty.
        for (EventForDraw e : shown == null ? new ArrayList<EventForDraw>() : shown) {
            titles.add(e.getEvent().getEvent());
        }
        return titles;
    }

    private static String weekTitle(MainActivity main) {
        return ((TextView) main.findViewById(R.id.myevent_calendar_week_view_title_textview)).getText().toString();
    }

    private static String shortName(Intent intent) {
        return intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    private static Calendar monday(int plusDays) {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday (1) to Saturday (7), so (d+5)%7 counts days since Monday.
        // Monday 2 gives 0, Wednesday 4 gives 2, and Sunday 1 gives 6. The time of day is kept.
        c.add(Calendar.DATE, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7) + plusDays);
        return c;
    }

    private static Calendar at(Calendar day, int hour) {
        // Works on a clone so the Monday passed in is not changed. Zeroing minutes, seconds and
        // milliseconds lets the result equal the start and end extras.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar calendarOf(CalendarView view) {
        Calendar c = Calendar.getInstance();
        // The view's currentTime is converted to a Calendar so DateUtil.formatDate can render it.
        c.setTimeInMillis(view.currentTime.toMillis(true));
        return c;
    }

    private static int year(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR);
    }

    private static int todayColumn(CalendarActivity screen) {
        CalendarView v = screen.getCurrentView();
        // The difference between the two Julian day numbers is today's zero-based column in the
        // grid.
        return (int) ReflectionHelpers.getField(v, "todayJulian") - (int) ReflectionHelpers.getField(v, "firstDayJulian");
    }

    /** The middle of the cell of the day column and hour, in view coordinates. */
    private static float[] cell(CalendarView v, int day, int hour) {
        int pitch = ReflectionHelpers.getField(v, "hourPitch");
        int columns = ReflectionHelpers.getField(v, "hoursColumnWidth");
        int width = ReflectionHelpers.getField(v, "dayColumnWidth");
        int top = (int) ReflectionHelpers.getField(v, "headerHeight") - (int) ReflectionHelpers.getField(v, "scrollY");
        // Columns are separated by 1 px. With an hours column of 50, a width of 40 and day 2, x is
        // 50 + 2*41 + 20 = 152. y subtracts the scroll offset so hidden hours still map to view
        // coordinates.
        return new float[] { columns + day * (width + 1) + width / 2, top + hour * pitch + pitch / 2 };
    }

    private static MotionEvent touch(long time, int action, float... xy) {
        // xy holds x,y pairs, one pair per pointer, with pointer ids 0 to n-1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void tap(CalendarView v, int day, int hour) {
        long t = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, on the same cell.
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cell(v, day, hour)));
        v.dispatchTouchEvent(touch(t + 50, MotionEvent.ACTION_UP, cell(v, day, hour)));
    }

    /** A horizontal swipe of dx pixels over the given milliseconds; a slow one is a drag, a quick one a fling. */
    private static void drag(CalendarView v, int dx, long millis) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 150, 200));
        // Four moves within 4 ms cover the whole dx. The last move stays put but comes at
        // t+millis, so millis sets the final velocity.
        for (int step = 1; step <= 4; step++) {
            v.dispatchTouchEvent(touch(t + step, MotionEvent.ACTION_MOVE, 150 + dx * step / 4, 200));
        }
        v.dispatchTouchEvent(touch(t + millis, MotionEvent.ACTION_MOVE, 150 + dx, 200));
        v.dispatchTouchEvent(touch(t + millis + 1, MotionEvent.ACTION_UP, 150 + dx, 200));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's ViewAnimator shadow switches without moving the field ViewSwitcher.getNextView reads.
        ReflectionHelpers.setField(v.getParent(), "mWhichChild", ((android.widget.ViewSwitcher) v.getParent()).getDisplayedChild());
    }

    /** Long-presses the cell and returns the menu that opens. */
    private static ListView longPress(CalendarView v, int day, int hour) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cell(v, day, hour)));
        // Advancing the looper 1000 ms while the finger is down lets the long-press fire before
        // the up event.
        idle(1000);
        v.dispatchTouchEvent(touch(t + 1100, MotionEvent.ACTION_UP, cell(v, day, hour)));
        // Returns the menu list from the newest dialog.
        return ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview);
    }

    private static void menuItem(int position) {
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview);
        menu.performItemClick(null, position, 0);
        // Idling runs the work the item click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pull(RefreshableView refresh) {
        long t = SystemClock.uptimeMillis();
        // onTouchEvent is called directly, pulling down 600 px in two moves.
        refresh.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 100, 0));
        refresh.onTouchEvent(touch(t + 10, MotionEvent.ACTION_MOVE, 100, 300));
        refresh.onTouchEvent(touch(t + 20, MotionEvent.ACTION_MOVE, 100, 600));
        refresh.onTouchEvent(touch(t + 30, MotionEvent.ACTION_UP, 100, 600));
    }

    private static void switchPage(MyGroupActivity group, int page) {
        Activity shown = page(group);
        // Each page keeps its title in a different place: the agenda's is the first child of its
        // top layout, and the day and week pages each have a title view.
        View title = shown instanceof MyscheduleActivity
                ? ((android.view.ViewGroup) shown.findViewById(R.id.myevent_myschedule_view_top_rl)).getChildAt(0)
                : shown.findViewById(shown instanceof CalendarDayActivity ? R.id.myevent_calendar_day_view_title_textview
                        : R.id.myevent_calendar_week_view_title_textview);
        title.performClick();
        ListView popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.quick_action_view_listview);
        // The page constant is used as the popup position, so the VIEW_ values follow the popup's
        // row order.
        popup.performItemClick(null, page, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the group shows; Robolectric's activity shadow keeps its own parent, unset for a group's pages. */
    private static Activity page(MyGroupActivity group) {
        Activity page = group.getLocalActivityManager().getCurrentActivity();
        shadowOf(page).setParent(group);
        return page;
    }

    private static View todayRow(MyscheduleActivity agenda) {
        ListView list = agenda.findViewById(R.id.myevent_myschedule_view_myschedulelistview);
        // Builds today's row fresh from the adapter, with no recycled view.
        return list.getAdapter().getView(DateUtil.getDayPosition(Calendar.getInstance()), null, list);
    }

    private static String slot(View row, int id) {
        // The slot's first adapter item is an Events object; its title is returned.
        return ((Events) ((AdapterView<?>) row.findViewById(id)).getAdapter().getItem(0)).getEvent();
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
