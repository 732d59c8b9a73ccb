package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.support.v4.view.ViewPager;

import com.amap.api.location.LocationManagerProxy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melderio.eventship.activity.find.AddSubscriptionActivity;
import com.melderio.eventship.activity.find.NearbyEventActivity;
import com.melderio.eventship.activity.find.ScanQRCodeActivity;
import com.melderio.eventship.activity.find.SubscriptionActivity;
import com.melderio.eventship.activity.read.ReadPublicUserInfoActivity;
import com.melderio.eventship.activity.read.ReadPublicUserScheduleActivity;
import com.melderio.eventship.activity.read.ReadShareQRCodeActivity;
import com.melderio.eventship.activity.read.SocialShareActivity;
import com.melderio.eventship.camera.CameraManager;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.viewadapter.CalendarAdapter;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.find.FriendShareActivity;
import com.melderio.eventship.activity.find.InvitationActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.constants.api.ErrorMessages;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.InvitationDao;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.HttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

/** Invitations, friends' shares, nearby events, public calendars, sharing and the QR scanner. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

    private static final String ME = "13900000001";
    private static final String HIM = "13900000002";

    private final Context context = RuntimeEnvironment.getApplication();
    private FakeServer server;
    private String myToken;
    private String hisToken;

    @Before
    public void signIn() throws Exception {
        server = new FakeServer(0).start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        LogoutServiceStopper.stopServicesOnLogout(context);
        hisToken = signUp(HIM, "他");
        TestSupport.signIn(context, server, ME, "pw");
        myToken = AuthStore.getAccessToken(context);
    }

    @After
    public void stopServer() {
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        System.clearProperty(LocationManagerProxy.LOCATION_PROPERTY);
        server.stop();
    }

    // ---- invitations ----

    @Test
    public void invitationsFromTheDrawerAreFilteredAndAnsweredByStatus() throws Exception {
        String day = month(0) + "-15";
        long accept = event(hisToken, "接受我", day, "visibility", "4");
        long deny = event(hisToken, "拒绝我", day, "visibility", "4");
        long open = event(hisToken, "可申请", day, "visibility", "4");
        long joined = event(hisToken, "已加入", day, "visibility", "4");
        call("/event/invite", "access_token", hisToken, "event_id", "" + accept, "attenders", ME);
        call("/event/invite", "access_token", hisToken, "event_id", "" + deny, "attenders", ME);
        call("/event/add_access", "access_token", myToken, "event_id", "" + open); // status 4: may join
        call("/event/join", "access_token", myToken, "event_id", "" + joined); // status 6: accepted
        InvitationActivity screen = open(InvitationActivity.class, fromDrawer(R.id.main_view_slidemenu_listview1, 1));
        ListView list = screen.findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);
        await(() -> titles(list).size() == 4);

        screen.findViewById(R.id.find_invitation_view_title_textview).performClick();
        ListView dropdown = shadowOf((Application) context).getLatestPopupWindow().getContentView()
                .findViewById(R.id.quick_action_view_listview);
        dropdown.performItemClick(null, 1, 1); // pending only
        assertEquals(Arrays.asList("接受我", "拒绝我"), titles(list));
        dropdown.performItemClick(null, 0, 0);

        answer(list, "接受我", 0);
        await(() -> "已参加活动".equals(toast()));
        answer(list, "拒绝我", 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> "已拒绝邀请".equals(toast()));
        answer(list, "可申请", 0);
        await(() -> "已接受邀请".equals(toast()));
        longPress(list, "已加入");
        assertEquals("取消参加", menu().getAdapter().getItem(0)); // status 6 gets its own menu
        menu().performItemClick(null, 0, 0);
        await(() -> "已取消".equals(toast()));

        InvitationDao dao = InvitationDao.getInstance(context);
        assertEquals(2, dao.findById(accept).getStatus());
        assertEquals(-1, dao.findById(deny).getStatus());
        assertEquals(6, dao.findById(open).getStatus());
        assertEquals(-3, dao.findById(joined).getStatus());
        assertEquals(Arrays.asList("接受我", "可申请"), titles(list));
        list.performItemClick(null, 1, 0);
        assertEquals("" + accept, nextStarted(screen).getStringExtra("event_id"));
    }

    @Test
    public void invitationPagesPullAndLoadMoreMonths_aFailedLoadMoreStillNamesTheNextMonth() throws Exception {
        long before = event(hisToken, "上月", month(-1) + "-10");
        long next = event(hisToken, "下月", month(1) + "-10");
        for (long id : new long[] { before, next }) {
            call("/event/invite", "access_token", hisToken, "event_id", "" + id, "attenders", ME);
        }
        InvitationActivity screen = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        ListView after = screen.findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);
        await(() -> footer(after).equals("查看 " + monthTitle(1) + " 的邀请"));
        loadMore(after);
        await(() -> titles(after).equals(Arrays.asList("下月")));

        screen.findViewById(R.id.find_invitation_view_viewpager_before_month_retry_button).performClick();
        ListView beforeList = screen.findViewById(R.id.find_invitation_view_viewpager_before_month_draglistview);
        await(() -> titles(beforeList).equals(Arrays.asList("上月")));

        server.stop(); // the next month's load fails
        loadMore(after);
        await(() -> toast() != null && footer(after).contains("查看"));
        assertEquals("查看 " + monthTitle(2) + " 的邀请", footer(after));
    }

    // ---- friends' shared events ----

    @Test
    public void friendsSharedEventsFromTheDrawerOpenTheEvent() throws Exception {
        call("/friend/add", "access_token", myToken, "friend_id", HIM);
        long shared = event(hisToken, "好友活动", month(0) + "-12", "visibility", "1");
        event(hisToken, "下月分享", month(1) + "-12", "visibility", "1");
        FriendShareActivity screen = open(FriendShareActivity.class, fromDrawer(R.id.main_view_slidemenu_listview1, 2));
        ListView list = screen.findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);
        await(() -> titles(list).equals(Arrays.asList("好友活动")));
        loadMore(list);
        await(() -> titles(list).equals(Arrays.asList("好友活动", "下月分享")));
        list.performItemClick(null, 1, 0);
        Intent read = nextStarted(screen);
        assertEquals(ReadEventActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("" + shared, read.getStringExtra("event_id"));
    }

    // ---- nearby events ----

    @Test
    public void nearbyEventsFromTheDrawerByDistanceTabWithLoadMore() throws Exception {
        String day = month(1) + "-01";
        long near = event(hisToken, "步行可到", day, "visibility", "2", "latitude", "39903000", "longitude", "116400000");
        event(hisToken, "私人的", day, "visibility", "0", "latitude", "39902000", "longitude", "116400000"); // never listed
        event(hisToken, "五公里内", day, "visibility", "2", "latitude", "39930000", "longitude", "116400000");
        for (int i = 0; i < 15; i++) {
            event(hisToken, "同城" + i, day, "visibility", "2", "latitude", "40000000", "longitude", "116400000");
        }
        Intent intent = fromDrawer(R.id.main_view_slidemenu_listview2, 1);
        System.setProperty(LocationManagerProxy.LOCATION_PROPERTY, "39.9,116.4,北京");
        NearbyEventActivity screen = open(NearbyEventActivity.class, intent);
        ListView foot = screen.findViewById(R.id.find_nearby_event_view_viewpager_foot_draglistview);
        await(() -> titles(foot).equals(Arrays.asList("步行可到")));
        assertEquals(39900000, SettingsPrefs.getInt(context, "location_latitude", 0));
        assertEquals("北京", SettingsPrefs.getString(context, "location_current_city", ""));

        ViewPager tabs = screen.findViewById(R.id.find_nearby_event_view_viewpager);
        tabs.setCurrentItem(1);
        ListView district = screen.findViewById(R.id.find_nearby_event_view_viewpager_district_draglistview);
        await(() -> titles(district).equals(Arrays.asList("步行可到", "五公里内")));
        tabs.setCurrentItem(2);
        ListView city = screen.findViewById(R.id.find_nearby_event_view_viewpager_city_draglistview);
        await(() -> titles(city).size() == 15); // one page
        loadMore(city);
        await(() -> titles(city).size() == 17);
        city.performItemClick(null, 1, 0);
        assertEquals("" + near, nextStarted(screen).getStringExtra("event_id"));
    }

    @Test
    public void nearbyWithoutALocationFixShowsTheFailureAndRetries() throws Exception {
        event(hisToken, "步行可到", month(1) + "-01", "visibility", "2", "latitude", "39903000", "longitude", "116400000");
        ActivityController<NearbyEventActivity> controller = Robolectric.buildActivity(NearbyEventActivity.class).setup();
        NearbyEventActivity screen = controller.get();
        await(() -> "定位失败".equals(toast()));
        View retry = screen.findViewById(R.id.find_nearby_event_view_viewpager_foot_retry_button);
        assertEquals(View.VISIBLE, retry.getVisibility());
        System.setProperty(LocationManagerProxy.LOCATION_PROPERTY, "39.9,116.4,北京");
        retry.performClick();
        // left and come back to before the fix arrives: it is asked for again
        controller.pause().resume();
        ListView foot = screen.findViewById(R.id.find_nearby_event_view_viewpager_foot_draglistview);
        await(() -> titles(foot).equals(Arrays.asList("步行可到")));
    }

    // ---- followed public calendars ----

    @Test
    public void followedCalendarsFromTheDrawerPageAndUnfollowByLongPressWithoutOpening() throws Exception {
        for (int i = 0; i < 13; i++) {
            long uid = server.addPublicUser("138000010" + (10 + i), "pw", "日历" + i, "");
            call("/public/follow", "access_token", myToken, "public_uid", "" + uid);
        }
        SubscriptionActivity screen = open(SubscriptionActivity.class, fromDrawer(R.id.main_view_slidemenu_listview2, 0));
        ViewPager pages = screen.findViewById(R.id.find_subscriptioin_view_viewpager);
        await(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2); // 12 a page
        assertTrue(TestSupport.visibleTexts(screen).contains("日历0"));

        touchAndHold(cell(pages, "日历0"));
        assertEquals(null, shadowOf(screen).getNextStartedActivity()); // the long press opens nothing
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> pages.getAdapter().getCount() == 1);
        assertEquals(12, call("/public/myfollow", "access_token", myToken).getJSONArray("myfollows").length());

        PublicUserBrief followed = new PublicUserBrief();
        followed.setUid(99);
        followed.setName("新关注");
        context.sendBroadcast(new Intent("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE").putExtra("public_user", followed));
        await(() -> pages.getAdapter().getCount() == 2);
        context.sendBroadcast(new Intent("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE").putExtra("public_user", followed));
        await(() -> pages.getAdapter().getCount() == 1);

        View tapped = cell(pages, "日历1");
        ((GridView) tapped.getParent()).performItemClick(tapped, ((GridView) tapped.getParent()).indexOfChild(tapped), 0);
        Intent schedule = nextStarted(screen);
        assertEquals(ReadPublicUserScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        assertEquals("日历1", ((PublicUserBrief) schedule.getSerializableExtra("public_user")).getName());
    }

    // ---- find a public calendar ----

    @Test
    public void findAPublicCalendarBySuggestionOrByNameFromTheEmptySubscriptions() throws Exception {
        server.addPublicUser("13800002001", "pw", "天气日历", "每日天气");
        server.addPublicUser("13800002002", "pw", "节日日历", "");
        SubscriptionActivity subscriptions = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        await(() -> TestSupport.visibleTexts(subscriptions).contains("你还没有订阅公众日历"));
        subscriptions.findViewById(R.id.find_subscription_view_add_imageview).performClick();
        AddSubscriptionActivity screen = open(AddSubscriptionActivity.class, nextStarted(subscriptions));
        ListView suggestions = screen.findViewById(R.id.find_add_subscription_view_suggest_listview);
        await(() -> titles(suggestions).equals(Arrays.asList("天气日历", "节日日历")));

        EditText search = screen.findViewById(R.id.find_add_subscription_view_search_edittext);
        search.setText("节日");
        screen.findViewById(R.id.find_add_subscription_view_search_button).performClick();
        ListView results = screen.findViewById(R.id.find_add_subscription_view_result_listview);
        await(() -> titles(results).equals(Arrays.asList("节日日历"))
                && screen.findViewById(R.id.find_add_subscription_view_result_ll).getVisibility() == View.VISIBLE);
        results.performItemClick(null, 0, 0);
        Intent profile = nextStarted(screen);
        assertEquals(ReadPublicUserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("节日日历", ((PublicUserBrief) profile.getSerializableExtra("public_user")).getName());

        search.setText("没有这个");
        screen.findViewById(R.id.find_add_subscription_view_search_button).performClick();
        await(() -> "没有找到结果".equals(toast()));
    }

    // ---- a public user's profile ----

    @Test
    public void publicProfileFollowsAndUnfollowsWithBroadcastsAndSharesTheCalendar() throws Exception {
        long uid = server.addPublicUser("13800002001", "pw", "天气日历", "每日天气");
        PublicUserBrief user = new PublicUserBrief();
        user.setUid(uid);
        user.setUser_id(13800002001L);
        user.setName("天气日历");
        user.setMore("每日天气");
        user.setLogo(""); // as the server sends it
        ReadPublicUserInfoActivity screen = Robolectric.buildActivity(ReadPublicUserInfoActivity.class,
                new Intent().putExtra("public_user", user)).setup().get();
        assertTrue(TestSupport.visibleTexts(screen).containsAll(Arrays.asList("天气日历", "简介", "每日天气")));
        TextView focus = screen.findViewById(R.id.read_public_userinfo_view_focus_textview);
        assertEquals("关注", focus.getText().toString());
        focus.performClick();
        await(() -> "取消关注".equals(focus.getText().toString()));
        assertEquals("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE", lastBroadcast());
        assertEquals(1, call("/public/myfollow", "access_token", myToken).getJSONArray("myfollows").length());
        focus.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> "关注".equals(focus.getText().toString()));
        assertEquals("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE", lastBroadcast());
        assertEquals(0, call("/public/myfollow", "access_token", myToken).getJSONArray("myfollows").length());

        ListView actions = screen.findViewById(R.id.read_public_userinfo_view_action_listview);
        actions.performItemClick(null, 1, 1);
        Intent share = nextStarted(screen);
        assertEquals(SocialShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(3, share.getIntExtra("share_type", 0));
        assertEquals("http://calendar.example/" + uid, share.getStringExtra("url"));
        actions.performItemClick(null, 0, 0);
        assertEquals(ReadPublicUserScheduleActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    // ---- a public user's schedule ----

    @Test
    public void publicScheduleMarksDaysListsADayAndFetchesEachMonthOnce() throws Exception {
        long uid = server.addPublicUser("13800002001", "pw", "天气日历", "");
        String token = call("/user/login", "user_id", "13800002001", "password", "pw").getString("access_token");
        String day = month(0) + "-10";
        event(token, "晚场", day, "begintime", "20:00:00", "endtime", "21:00:00");
        long early = event(token, "早场", day, "begintime", "08:00:00", "endtime", "09:00:00");
        event(token, "另一天", month(0) + "-20");
        PublicUserBrief user = new PublicUserBrief();
        user.setUid(uid);
        user.setName("天气日历");
        ReadPublicUserScheduleActivity screen = Robolectric.buildActivity(ReadPublicUserScheduleActivity.class,
                new Intent().putExtra("public_user", user)).setup().get();
        GridView grid = monthGrid(screen, month(0));
        await(() -> marks(grid).equals(new HashSet<String>(Arrays.asList(day, month(0) + "-20"))));

        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        grid.performItemClick(null, days.getOffset() + 9, 0); // the 10th
        ListView list = screen.findViewById(R.id.read_publicuser_schedule_view_listview);
        assertEquals(Arrays.asList("早场", "晚场"), titles(list));
        list.performItemClick(null, 0, 0);
        assertEquals("" + early, nextStarted(screen).getStringExtra("event_id"));

        event(token, "后加的", month(0) + "-12");
        TextView title = screen.findViewById(R.id.read_publicuser_schedule_view_datetime_textview);
        for (int i = 1; i <= 3; i++) {
            screen.findViewById(R.id.read_publicuser_schedule_view_next_month_imageview).performClick();
            int plus = i;
            await(() -> title.getText().toString().equals(monthTitle(plus)) && !ShadowDialog.getLatestDialog().isShowing());
        }
        for (Object view : (List<?>) ReflectionHelpers.getField(screen, "gridViews")) {
            CalendarAdapter adapter = (CalendarAdapter) ((GridView) view).getAdapter();
            String shown = DateUtil2.formatYearMonth(adapter.getMonth().getTime());
            assertTrue(adapter.getMarks().stream().allMatch(mark -> mark.startsWith(shown))); // no last month's marks
        }
        for (int i = 0; i < 3; i++) {
            screen.findViewById(R.id.read_publicuser_schedule_view_pre_month_imageview).performClick();
        }
        await(() -> title.getText().toString().equals(monthTitle(0)));
        assertEquals(new HashSet<String>(Arrays.asList(day, month(0) + "-20")), marks(monthGrid(screen, month(0)))); // fetched once
    }

    @Test
    public void aPublicCalendarsEventIsJoinedOnceAndThenShowsInTheCalendar() throws Exception {
        Intent fromSchedule = new Intent(context, ReadEventActivity.class).putExtra("event_id", "" + publicCalendarEvent());
        ReadEventActivity read = open(ReadEventActivity.class, fromSchedule);
        ReadEventActivity stale = open(ReadEventActivity.class, fromSchedule);
        View join = read.findViewById(R.id.read_event_view_join_button);
        View staleJoin = stale.findViewById(R.id.read_event_view_join_button);
        await(() -> join.isShown() && staleJoin.isShown() && TestSupport.visibleTexts(read).contains("1人"));

        join.performClick();
        await(() -> context.getString(R.string.attend_event_success).equals(toast()));
        await(() -> !join.isShown() && TestSupport.visibleTexts(read).contains("2人"));
        String day = month(0) + "-10";
        assertEquals(Arrays.asList("观星"), EventDao.getInstance(context).findByDate(day, day).stream().map(e -> e.getEvent()).collect(Collectors.toList()));
        staleJoin.performClick();
        await(() -> ErrorMessages.MSG_ALREADY_JOINED.equals(toast()));
    }

    @Test
    public void aPublicCalendarsEventOpensItsCreatorAsThatCalendar() throws Exception {
        ReadEventActivity read = open(ReadEventActivity.class,
                new Intent(context, ReadEventActivity.class).putExtra("event_id", "" + publicCalendarEvent()));
        await(() -> TestSupport.visibleTexts(read).contains("天气日历"));
        ((LinearLayout) read.findViewById(R.id.read_event_view_content_ll)).getChildAt(1).performClick(); // the creator row
        ReadPublicUserInfoActivity calendar = open(ReadPublicUserInfoActivity.class, nextStarted(read));
        TextView focus = calendar.findViewById(R.id.read_public_userinfo_view_focus_textview);
        await(() -> TestSupport.visibleTexts(calendar).contains("每日天气") && "关注".equals(focus.getText().toString()));
    }

    // ---- share to social platforms ----

    @Test
    public void shareToASignedInPlatformOrTheSystemChooser_noPlatformChosenPrompts() throws Exception {
        Intent intent = new Intent().putExtra("share_type", 3).putExtra("user_logo", "").putExtra("title", "分享").putExtra("content", "看看这个")
                .putExtra("url", "http://calendar.example/7");
        SocialShareActivity screen = Robolectric.buildActivity(SocialShareActivity.class, intent).setup().get();
        EditText text = screen.findViewById(R.id.social_share_view_content_edittext);
        assertEquals("看看这个\nhttp://calendar.example/7", text.getText().toString());
        View share = screen.findViewById(R.id.social_share_view_share_button);
        share.performClick();
        assertEquals("至少选择一个分享平台", toast());

        GridView platforms = screen.findViewById(R.id.social_share_view_platform_gridview);
        platforms.performItemClick(null, 1, 1); // sign in to Sina
        await(() -> platformStatus(platforms, 1).equals("已绑定"));
        assertEquals("未绑定", platformStatus(platforms, 2));
        share.performClick();
        await(() -> "成功分享到新浪微博".equals(toast()));

        screen.findViewById(R.id.social_share_view_other_platform_textview).performClick();
        Intent chooser = nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("看看这个\nhttp://calendar.example/7", send.getStringExtra(Intent.EXTRA_TEXT));

        SocialShareActivity preview = Robolectric.buildActivity(SocialShareActivity.class,
                new Intent().putExtra("share_type", 1).putExtra("user_logo", "").putExtra("file_path", "/sdcard/qr.png")).setup().get();
        preview.findViewById(R.id.social_share_view_preview_imageview).performClick();
        Intent big = nextStarted(preview);
        assertEquals(ReadShareQRCodeActivity.class.getName(), big.getComponent().getClassName());
        assertEquals("/sdcard/qr.png", big.getStringExtra("file_path"));
    }

    // ---- scan a QR code ----

    @Test
    public void scanningAnEventCodeOpensTheEventAndACheckInCodeChecksIn() throws Exception {
        long id = event(hisToken, "签到活动", month(0) + "-15");
        call("/event/invite", "access_token", hisToken, "event_id", "" + id, "attenders", ME);
        // A silent phone: no beep (opening the beep's asset needs java.io opened to the test JVM).
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ScanQRCodeActivity scan = open(ScanQRCodeActivity.class, fromDrawer(R.id.main_view_slidemenu_listview3, 0));
        showCode(scan, "活动\nID:" + id);
        Intent read = nextStarted(scan);
        assertEquals(ReadEventActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("" + id, read.getStringExtra("event_id"));
        assertTrue(scan.isFinishing());

        ScanQRCodeActivity checkIn = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        showCode(checkIn, "check:" + id);
        await(() -> ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "签到成功"));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(checkIn.isFinishing());
        // the second scanner decodes on the first one's thread
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("QRCodeDecode")).count());
        JSONObject attenders = call("/event/attender", "access_token", myToken, "event_id", "" + id);
        assertEquals(1, attenders.getJSONArray("attenders").getJSONObject(1).getInt("checkin"));
    }

    // ---- helpers ----

    private JSONObject call(String path, String... kv) {
        return TestSupport.post(server, path, kv);
    }

    private String signUp(String phone, String name) throws Exception {
        call("/user/get_vcode_register", "user_id", phone);
        return call("/api/user/activate", "user_id", phone, "verify_code", server.verifyCode(phone),
                "password", "pw", "name", name).getString("access_token");
    }

    /** Creates an event at 09:00-10:00 on the day; more params (given later) override. */
    private long event(String token, String title, String day, String... more) throws Exception {
        List<String> kv = new ArrayList<String>(Arrays.asList("access_token", token, "event", title, "startdate", day,
                "untildate", day, "begintime", "09:00:00", "endtime", "10:00:00"));
        kv.addAll(Arrays.asList(more));
        return call("/event/create", kv.toArray(new String[0])).getJSONObject("event").getLong("event_id");
    }

    /** An event of the public calendar 天气日历 on the 10th of this month, public to read; its id. */
    private long publicCalendarEvent() throws Exception {
        server.addPublicUser("13800002001", "pw", "天气日历", "每日天气");
        String token = call("/user/login", "user_id", "13800002001", "password", "pw").getString("access_token");
        return event(token, "观星", month(0) + "-10", "visibility", "2");
    }

    private static String month(int plus) {
        return LocalDate.now().plusMonths(plus).toString().substring(0, 7);
    }

    private static String monthTitle(int plus) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, plus);
        return DateUtil.formatMonth(c);
    }

    /** Taps the drawer row of the main screen and returns what it starts. */
    private Intent fromDrawer(int listId, int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(listId);
        list.performItemClick(null, row, row);
        return nextStarted(main);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The event titles of a list's rows, in order (an empty list while the list is hidden). */
    private static List<String> titles(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            TextView title = findTitle(list.getAdapter().getView(i, null, list));
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    private static TextView findTitle(View row) {
        for (int id : new int[] { R.id.listview_item_find_invitation_event_title_textview,
                R.id.listview_item_find_friend_share_event_title_textview,
                R.id.listview_item_find_nearby_event_title_textview, R.id.listview_item_subscription_name_textview,
                R.id.listview_item_textview }) {
            if (row.findViewById(id) != null) {
                return row.findViewById(id);
            }
        }
        return null;
    }

    /** The laid-out row of the title, scrolled into view. */
    private static View row(ListView list, String title) {
        int position = titles(list).indexOf(title) + list.getHeaderViewsCount();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void longPress(ListView list, String title) {
        row(list, title).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(ListView list, String title, int menuItem) {
        longPress(list, title);
        menu().performItemClick(null, menuItem, menuItem);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView menu() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview);
    }

    private static void loadMore(ListView list) {
        list.findViewById(R.id.draglistview_footer_rl).performClick();
    }

    private static String footer(ListView list) {
        return ((TextView) list.findViewById(R.id.draglistview_footer_prompt_textview)).getText().toString();
    }

    private static View cell(ViewGroup root, String name) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            TextView label = child.findViewById(R.id.gridview_item_subscription_textview);
            if (child.getParent() instanceof GridView && label != null && label.getText().toString().equals(name)) {
                return child;
            }
            if (child instanceof ViewGroup && cell((ViewGroup) child, name) != null) {
                return cell((ViewGroup) child, name);
            }
        }
        return null;
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private static void touchAndHold(View view) {
        View grid = (View) view.getParent();
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 300));
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    private static GridView monthGrid(Activity screen, String month) {
        for (Object view : (List<?>) ReflectionHelpers.getField(screen, "gridViews")) {
            CalendarAdapter adapter = (CalendarAdapter) ((GridView) view).getAdapter();
            if (DateUtil2.formatYearMonth(adapter.getMonth().getTime()).equals(month)) {
                return (GridView) view;
            }
        }
        throw new AssertionError("no grid for " + month);
    }

    private static Set<String> marks(GridView grid) {
        return new HashSet<String>(((CalendarAdapter) grid.getAdapter()).getMarks());
    }

    private static String platformStatus(GridView platforms, int position) {
        View cell = platforms.getAdapter().getView(position, null, platforms);
        return ((TextView) cell.findViewById(R.id.gridview_item_share_platform_status_textview)).getText().toString();
    }

    /** The camera's preview surface comes up and its next frame shows the QR code. */
    private static void showCode(ScanQRCodeActivity scan, String text) throws Exception {
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.find_scan_qrcode_view_preview_surfaceview)).getHolder());
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        byte[] nv21 = new byte[240 * 240 * 3 / 2];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                nv21[y * 240 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        CameraManager.get().deliverFrame(nv21, 240, 240);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

}
