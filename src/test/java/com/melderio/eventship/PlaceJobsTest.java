/*
 * Drives the app's place, map, route and settings screens under Robolectric, against a signed-in
 * account on the TestSupport server, and checks what each screen stores and starts. Every test
 * gets a fresh phone number and a fixed position fix from signIn, and the fix is cleared
 * afterwards. A test builds one screen, clicks a list row or button, takes the Intent it started
 * with nextStarted, and builds the next screen from that Intent. Results go back to the caller
 * through receiveResult. What was saved is checked through serverRead, the local preference and
 * history stores, or the redrawn rows.
 */
package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.call;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewOptions;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.create.ChooseEventLocationActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.activity.create.CreateEventLocationActivity;
import com.melderio.eventship.activity.more.AboutActivity;
import com.melderio.eventship.activity.more.ChooseUserLocationActivity;
import com.melderio.eventship.activity.more.EditUserLocationActivity;
import com.melderio.eventship.activity.more.FunctionInstructionActivity;
import com.melderio.eventship.activity.more.ReadLoginUserInfoActivity;
import com.melderio.eventship.activity.more.SystemSettingsActivity;
import com.melderio.eventship.activity.navigation.NavigationSettingsActivity;
import com.melderio.eventship.activity.navigation.ReadEventLocationNavigationActivity;
import com.melderio.eventship.activity.read.ReadEventLocationActivity;
import com.melderio.eventship.activity.update.EditEventRoutePlanLocationActivity;
import com.melderio.eventship.activity.update.UpdateEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.InviteHistory;
import com.melderio.eventship.util.SettingsPrefs;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;

import cn.jpush.android.api.JPushInterface;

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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;

/** Common addresses, event places, maps, route planning, navigation and system settings. */
@RunWith(RobolectricTestRunner.class)
public class PlaceJobsTest {

    /**
     * Counter shared by all tests so each signIn uses a new account: the first test signs in as
     * 13913000001, the second as 13913000002; %04d pads only up to 9999, after which the number
     * grows a digit.
     */
    private static int phones;
    /** The fix the location stand-in gives, and the address the geocode stand-in makes of it. */
    private static final String HERE = "31.2304,121.4737,上海市";
    /**
     * The expected address text is the fix's coordinates with six decimals, so every screen that
     * shows a resolved address is compared against this string.
     */
    private static final String HERE_ADDRESS = "31.230400,121.473700";
    /**
     * Degrees times 1E6 cast to int, which truncates, the same micro-degree form the profile and
     * event APIs store; later checks allow a delta of 1 because a product just below a whole
     * number loses one in the cast.
     */
    private static final String HERE_E6 = (int) (31.2304 * 1e6) + "," + (int) (121.4737 * 1e6);

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        // Runs the logout teardown of services before the next account signs in, so each test
        // starts from the same service state whatever the previous test left running.
        LogoutServiceStopper.stopServicesOnLogout(context);
        TestSupport.server();
        TestSupport.signIn(context, "1391300" + String.format("%04d", ++phones), "secret");
        // Set after sign-in and read by LocationManagerProxy, so every location request in the
        // test resolves to HERE.
        System.setProperty(LocationManagerProxy.LOCATION_PROPERTY, HERE);
    }

    @After
    public void clearFix() {
        // Cleared so the fix does not leak into other test classes run in the same JVM.
        System.clearProperty(LocationManagerProxy.LOCATION_PROPERTY);
    }

    // ---- my three common addresses ----

    @Test
    public void commonAddressByMyLocationThenByTypingInMyCityShowsOnProfile() throws Exception {
        // Kept as a controller rather than the bare activity so the profile can later be paused,
        // stopped and restarted to reload its address rows.
        ActivityController<ReadLoginUserInfoActivity> profile = Robolectric.buildActivity(ReadLoginUserInfoActivity.class).setup();
        // Row 0 of the profile's address list edits location1, row 1 location2 (the type extra
        // openAddressEditor checks is the row index).
        EditUserLocationActivity editor = openAddressEditor(profile.get(), 0);
        // Candidate row 1 saves the current fix as the address, which the first server check below
        // confirms.
        clickRow(editor.findViewById(R.id.edit_userinfo_location_view_candidate_listview), 1);
        await(editor::isFinishing);

        editor = openAddressEditor(profile.get(), 1);
        ((EditText) editor.findViewById(R.id.edit_userinfo_location_view_edittext)).setText("人民广场");
        ListView tips = editor.findViewById(R.id.edit_userinfo_location_view_search_result_listview);
        // Typing starts an asynchronous tip search, so the list is polled until its one result
        // arrives.
        await(() -> tips.getCount() == 1);
        // rowText adds a space after each TextView, so a row with the name and the city reads as
        // both followed by a trailing space.
        assertEquals("人民广场 上海市 ", rowText(tips, 0));
        clickRow(tips, 0);
        await(editor::isFinishing);

        // serverRead needs a key besides the token, so a throwaway pair is sent with an empty
        // value.
        JSONObject me = serverRead("/api/user/read_user_profile", "x", "").getJSONObject("mess");
        assertEquals(HERE_E6 + "," + HERE_ADDRESS, me.getString("location1"));
        // The typed tip keeps the fix's coordinates but stores the tip name in place of the
        // address.
        assertEquals(HERE_E6 + ",人民广场", me.getString("location2"));
        // Picking a tip also puts its name first in the local address history.
        assertEquals("人民广场", InviteHistory.getHistoryAddresses(context).get(0).getName());
        // Restarting runs the profile's restart path, which must redraw the rows from the updated
        // profile.
        profile.pause().stop().restart();
        ListView rows = profile.get().findViewById(R.id.read_login_userinfo_view_locationinfo_listview);
        assertTrue(rowText(rows, 0).contains(HERE_ADDRESS));
        assertTrue(rowText(rows, 1).contains("人民广场"));
    }

    @Test
    public void commonAddressFromHistoryClearHistoryAndOnTheMap() throws Exception {
        // Coordinates are micro-degree ints, and they reach the server unchanged as the first two
        // parts of location3.
        InviteHistory.saveHistoryAddress(context, "虹桥站", "上海市闵行区", 31194000, 121320000);
        Activity profile = Robolectric.buildActivity(ReadLoginUserInfoActivity.class).setup().get();
        EditUserLocationActivity editor = openAddressEditor(profile, 2);
        ListView history = editor.findViewById(R.id.edit_userinfo_location_view_history_address_listview);
        clickRow(history, 0);
        await(editor::isFinishing);
        assertEquals("31194000,121320000,虹桥站",
                serverRead("/api/user/read_user_profile", "x", "").getJSONObject("mess").getString("location3"));

        EditUserLocationActivity clearing = openAddressEditor(profile, 2);
        // With one history entry, row 1 is the row after it, which opens a confirm dialog;
        // confirming empties the history and hides the whole history section.
        clickRow(clearing.findViewById(R.id.edit_userinfo_location_view_history_address_listview), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(InviteHistory.getHistoryAddresses(context).isEmpty());
        assertEquals(View.GONE, clearing.findViewById(R.id.edit_userinfo_location_view_history_address_ll).getVisibility());

        // Candidate row 0 opens the map picker instead of saving directly.
        editor = openAddressEditor(profile, 0);
        clickRow(editor.findViewById(R.id.edit_userinfo_location_view_candidate_listview), 0);
        Intent pick = nextStarted(editor);
        ChooseUserLocationActivity map = Robolectric.buildActivity(ChooseUserLocationActivity.class, pick).setup().get();
        TextView prompt = map.findViewById(R.id.edit_userinfo_location_choose_view_prompt_textview);
        map.findViewById(R.id.edit_userinfo_location_choose_view_positioning_imageview).performClick();
        // The positioning button moves the map to the fix, and the prompt shows its address once
        // the geocode returns.
        await(() -> prompt.getText().toString().equals(HERE_ADDRESS));
        // the map reports a pan; a save while that point's address is pending saves nothing
        AMap aMap = ((MapView) map.findViewById(R.id.edit_userinfo_location_choose_view_mapview)).getMap();
        ((AMap.OnCameraChangeListener) ReflectionHelpers.getField(aMap, "cameraChangeListener"))
                .onCameraChangeFinish(new CameraPosition(new LatLng(31.3, 121.5), 17));
        // The pan just reported has no address yet, so the save is refused with a toast and
        // nothing is stored.
        map.findViewById(R.id.edit_userinfo_location_choose_view_save_imageview).performClick();
        assertEquals("请先选择一个点", TestSupport.toast());
        // Positioning again brings the prompt back to a resolved address, after which the save
        // goes through and the picker finishes.
        map.findViewById(R.id.edit_userinfo_location_choose_view_positioning_imageview).performClick();
        await(() -> prompt.getText().toString().equals(HERE_ADDRESS));
        map.findViewById(R.id.edit_userinfo_location_choose_view_save_imageview).performClick();
        await(map::isFinishing);
        // The editor acts on the picker's result code alone, with no data, and finishes once the
        // address is stored.
        shadowOf(editor).receiveResult(pick, shadowOf(map).getResultCode(), null);
        assertTrue(editor.isFinishing());
        assertEquals(HERE_E6 + "," + HERE_ADDRESS,
                serverRead("/api/user/read_user_profile", "x", "").getJSONObject("mess").getString("location1"));
    }

    // ---- an event's place on the create and edit forms ----

    @Test
    public void eventFormsTakeACommonAddressOrAMapPointInMicroDegrees() throws Exception {
        // A profile address has four comma-separated parts: latitude and longitude in
        // micro-degrees, a name and an address.
        ContentValues home = new ContentValues();
        home.put("uid", AuthStore.getUid(context));
        home.put("location1", "31230000,121470000,家,人民路1号");
        call(cb -> UserApi.updateProfile(context, home, cb));
        // An event with no place, needed only so the update form has an event_id to load.
        Events event = createEvent("周会", "10:00:00", "", 0, 0);
        Intent edit = new Intent().putExtra("event_id", String.valueOf(event.getEvent_id()));
        // The same flow is run on the create form and on the update form, so both must read a
        // picked common address the same way.
        for (Activity form : new Activity[] { Robolectric.buildActivity(CreateEventActivity.class).setup().get(),
                Robolectric.buildActivity(UpdateEventActivity.class, edit).setup().get() }) {
            form.findViewById(R.id.set_event_layout_location_setgps_imageview).performClick();
            Intent open = nextStarted(form);
            CreateEventLocationActivity places = Robolectric.buildActivity(CreateEventLocationActivity.class, open).setup().get();
            // Row 0 of the user-location list is location1; the places screen sets its result at
            // once with the stored micro-degree latitude.
            clickRow(places.findViewById(R.id.create_event_location_view_user_location_listview), 0);
            Intent chosen = shadowOf(places).getResultIntent();
            assertEquals(31230000, chosen.getIntExtra("latitude", 0));
            shadowOf(form).receiveResult(open, Activity.RESULT_OK, chosen);
            // The form's location field shows the name and the address joined by a comma.
            assertEquals("家,人民路1号", ((EditText) form.findViewById(R.id.set_event_layout_location_edittext)).getText().toString());
        }

        // Built without extras, so it returns its choice as a result instead of saving it to an
        // event.
        CreateEventLocationActivity places = Robolectric.buildActivity(CreateEventLocationActivity.class).setup().get();
        clickRow(places.findViewById(R.id.create_event_location_view_candidate_listview), 0);
        Intent pick = nextStarted(places);
        ChooseEventLocationActivity map = Robolectric.buildActivity(ChooseEventLocationActivity.class, pick).setup().get();
        TextView address = map.findViewById(R.id.create_event_location_choose_view_location_textview);
        map.findViewById(R.id.create_event_location_choose_view_positioning_imageview).performClick();
        await(() -> address.getText().toString().equals(HERE_ADDRESS));
        map.findViewById(R.id.create_event_location_choose_view_save_imageview).performClick();
        // The map picker returns degrees as a double, not micro-degrees.
        assertEquals(31.2304, shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        // The places screen converts the picker's degrees to micro-degree ints, e.g. 31.2304
        // becomes 31230400, give or take 1 for the int cast.
        shadowOf(places).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        Intent chosen = shadowOf(places).getResultIntent();
        assertEquals(HERE_ADDRESS, chosen.getStringExtra("location"));
        assertEquals(31230400, chosen.getIntExtra("latitude", 0), 1);
        assertEquals(121473700, chosen.getIntExtra("longitude", 0), 1);
    }

    // ---- the event's location screen ----

    @Test
    public void locationScreenShowsTheMarkerAndMyPositionAndTheCreatorSavesANewPlace() throws Exception {
        // An event with a place at 31240000, 121480000 micro-degrees, which the map shows as
        // 31.24, 121.48.
        Events event = createEvent("周会", "10:00:00", "会场", 31240000, 121480000);
        ReadEventLocationActivity screen = openLocationScreen(event);
        AMap map = ((MapView) screen.findViewById(R.id.read_event_location_view_mapview)).getMap();
        // Markers are added asynchronously: the event's marker first, then one at the fix once the
        // location arrives.
        await(() -> map.getMapScreenMarkers().size() == 2);
        Marker place = map.getMapScreenMarkers().get(0);
        assertEquals("会场", place.getTitle());
        assertEquals(31.24, place.getPosition().latitude, 1e-9);
        assertEquals(31.2304, map.getMapScreenMarkers().get(1).getPosition().latitude, 1e-9);
        assertEquals("会场", ((TextView) screen.findViewById(R.id.custom_location_marker_view_detail_textview)).getText().toString());
        screen.findViewById(R.id.read_event_location_view_positioning_imageview).performClick();
        // The positioning button zooms to 17 and centres on the fix, polled because the camera
        // moves asynchronously.
        await(() -> map.getCameraPosition().zoom == 17);
        assertEquals(31.2304, map.getCameraPosition().target.latitude, 1e-9);

        // The edit button opens the places screen with an Intent that names this event.
        screen.findViewById(R.id.read_event_location_view_edit_imageview).performClick();
        Intent edit = nextStarted(screen);
        CreateEventLocationActivity places = Robolectric.buildActivity(CreateEventLocationActivity.class, edit).setup().get();
        // Candidate row 1 takes the current fix; opened from an event, the places screen saves it
        // to the server itself and finishes.
        clickRow(places.findViewById(R.id.create_event_location_view_candidate_listview), 1);
        await(places::isFinishing);
        JSONObject saved = serverRead("/event/read", "event_id", String.valueOf(event.getEvent_id())).getJSONObject("event");
        assertEquals(HERE_ADDRESS, saved.getString("location"));
        assertEquals(31230400, saved.getInt("latitude"), 1);
        // Forwarding the result code makes the location screen reload the event and redraw its
        // detail text.
        shadowOf(screen).receiveResult(edit, shadowOf(places).getResultCode(), null);
        assertEquals(HERE_ADDRESS, ((TextView) screen.findViewById(R.id.custom_location_marker_view_detail_textview)).getText().toString());
    }

    @Test
    public void withoutRoutePlanningNavigateOpensTheMapAppOrTheMarketWhenItIsMissing() throws Exception {
        // With route planning off, the marker's action button goes straight to the external map
        // app.
        SettingsPrefs.putBoolean(context, "setting_show_route_plan", false);
        ReadEventLocationActivity screen = openLocationScreen(createEvent("周会", "10:00:00", "会场", 31240000, 121480000));
        View navigate = screen.findViewById(R.id.custom_location_marker_view_action_imageview);
        navigate.performClick();
        // The map app is not installed yet, so a dialog offers the market; confirming starts a
        // market search for its package.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals("market://search?q=com.autonavi.minimap", nextStarted(screen).getDataString());

        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        // Registers the map app's package so the same button now opens it directly.
        shadowOf(context.getPackageManager()).installPackage(amap);
        navigate.performClick();
        Intent open = nextStarted(screen);
        assertEquals("com.autonavi.minimap", open.getPackage());
        // The navigation URI carries the place's title and its coordinates in degrees, 31240000
        // and 121480000 divided by 1E6.
        assertTrue(open.getDataString(), open.getDataString().startsWith("androidamap://navi?sourceApplication=Eventship&poiname=会场&lat=31.24&lon=121.48"));
    }

    // ---- route planning and in-app navigation ----

    @Test
    public void routePlanFromThePreviousEventOrMyPlaceLeadsToNavigationAndBackToThePlace() throws Exception {
        // An earlier event on the same day, whose place becomes the previous-event start offered
        // by the route planner.
        createEvent("午饭", "12:00:00", "食堂", 31200000, 121400000);
        Events event = createEvent("周会", "14:00:00", "会场", 31240000, 121480000);
        ReadEventLocationActivity screen = openLocationScreen(event);
        // Route planning is on here, so the action button opens the route-plan screen instead of
        // the map app.
        screen.findViewById(R.id.custom_location_marker_view_action_imageview).performClick();
        Intent planIntent = nextStarted(screen);
        assertEquals(EditEventRoutePlanLocationActivity.class.getName(), planIntent.getComponent().getClassName());
        EditEventRoutePlanLocationActivity plan = Robolectric.buildActivity(EditEventRoutePlanLocationActivity.class, planIntent).setup().get();
        EditText start = plan.findViewById(R.id.edit_event_routeplan_location_view_startlocation_edittext);
        // The end point is filled with the event's own place.
        assertEquals("会场", ((EditText) plan.findViewById(R.id.edit_event_routeplan_location_view_endlocation_edittext)).getText().toString());
        // Row 0 of the previous-event list is the 12:00 event, which sets the start to its place.
        clickRow(plan.findViewById(R.id.edit_event_routeplan_location_view_preevent_location_listview), 0);
        assertEquals("食堂", start.getText().toString());

        plan.findViewById(R.id.edit_event_routeplan_location_view_route_type_bus_imageview).performClick();
        plan.findViewById(R.id.edit_event_routeplan_location_view_routeplan_button).performClick();
        String bus = nextStarted(plan).getDataString();
        // The bus route is handed to the external map app, with the start latitude in degrees
        // (31200000 becomes 31.2) and the end named after the event's place.
        assertTrue(bus, bus.startsWith("androidamap://route?") && bus.contains("slat=31.2&") && bus.contains("dname=会场"));

        // Row 1 of the menu list picks my location, which fills in only after the fix arrives, so
        // the start field is polled.
        clickRow(plan.findViewById(R.id.edit_event_routeplan_location_view_menu_location_listview), 1);
        await(() -> start.getText().toString().equals("我的位置"));
        plan.findViewById(R.id.edit_event_routeplan_location_view_route_type_car_imageview).performClick();
        plan.findViewById(R.id.edit_event_routeplan_location_view_routeplan_button).performClick();
        // A car route with my location as start opens in-app navigation instead of the external
        // app.
        Intent naviIntent = nextStarted(plan);
        ReadEventLocationNavigationActivity navigation = Robolectric.buildActivity(ReadEventLocationNavigationActivity.class, naviIntent).setup().get();
        // Cancelling navigation starts the location screen again for the same event id that came
        // through the plan.
        navigation.onNaviCancel();
        Intent back = nextStarted(navigation);
        assertEquals(ReadEventLocationActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(String.valueOf(event.getEvent_id()), back.getStringExtra("event_id"));
        // Checks that the Intent built on cancel is enough to bring up the location screen.
        Robolectric.buildActivity(ReadEventLocationActivity.class, back).setup();
    }

    // ---- navigation settings ----

    @Test
    public void navigationSettingsAreStoredAndUsedByTheNavigationView() {
        ActivityController<ReadEventLocationNavigationActivity> navigation = Robolectric.buildActivity(
                ReadEventLocationNavigationActivity.class, new Intent().putExtra("event_id", "1")).setup();
        navigation.get().onNaviSetting();
        NavigationSettingsActivity settings = Robolectric.buildActivity(NavigationSettingsActivity.class,
                nextStarted(navigation.get())).setup().get();
        // Each list has two switch rows, and clicking both flips them: the first five settings go
        // from on to off and night mode from off to on.
        for (int list : new int[] { R.id.navigation_settings_view_broadcast_listview,
                R.id.navigation_settings_view_recalculation_listview, R.id.navigation_settings_view_mode_listview }) {
            clickRow(settings.findViewById(list), 0);
            clickRow(settings.findViewById(list), 1);
        }
        for (String key : new String[] { "setting_nav_traffic_broadcast", "setting_nav_camera_broadcast",
                "setting_nav_deviation_recalculation", "setting_nav_jam_recalculation", "setting_nav_screen_keep_on" }) {
            assertFalse(key, SettingsPrefs.getBoolean(context, key, true));
        }
        // Night mode is read under this exact key, as both the settings screen and the navigation
        // view use it.
        assertTrue(SettingsPrefs.getBoolean(context, "settins_nav_night_mode", false));
        settings.findViewById(R.id.navigation_settings_view_back_imageview).performClick();
        // Back starts the navigation screen again instead of only finishing.
        Intent back = nextStarted(settings);
        assertEquals(ReadEventLocationNavigationActivity.class.getName(), back.getComponent().getClassName());
        // The navigation screen reads the stored settings into its view options on resume, so
        // pausing and resuming applies them.
        navigation.pause().resume();
        AMapNaviViewOptions options = ((AMapNaviView) navigation.get()
                .findViewById(R.id.read_event_location_navigation_view_naviview)).getViewOptions();
        assertFalse(options.isTrafficInfoUpdateEnabled() || options.isCameraInfoUpdateEnabled()
                || options.isReCalculateRouteForYaw() || options.isReCalculateRouteForTrafficJam()
                || options.isScreenAlwaysBright());
        assertTrue(options.isNaviNight());
    }

    // ---- system settings ----

    @Test
    public void systemSettingsFromTheDrawerStoreSwitchesSetQuietHoursAndBindPlatforms() {
        SystemSettingsActivity settings = openSystemSettings();
        // Base row 0 switches route planning off.
        clickRow(settings.findViewById(R.id.more_system_settings_view_base_listview), 0);
        assertFalse(SettingsPrefs.getBoolean(context, "setting_show_route_plan", true));
        // JPush logs its calls under the JPushInterface tag only in debug mode, which lastPushLog
        // reads.
        JPushInterface.setDebugMode(true);
        ListView message = settings.findViewById(R.id.more_system_settings_view_message_listview);
        // Message row 1 toggles harassment protection: turning it off sets a silence time of
        // 0:0-0:0, turning it back on sets 23:0-7:0.
        clickRow(message, 1);
        assertFalse(SettingsPrefs.getBoolean(context, "setting_new_push_protection_harass", true));
        assertTrue(lastPushLog().endsWith("setSilenceTime 0:0-0:0"));
        clickRow(message, 1);
        assertTrue(lastPushLog().endsWith("setSilenceTime 23:0-7:0"));

        ListView platforms = settings.findViewById(R.id.more_sytem_settings_view_shareplatform_listview);
        // Platform row 0 binds the SINA account; the row label changes once authorisation
        // completes, so it is polled.
        clickRow(platforms, 0);
        await(() -> rowText(platforms, 0).contains("已绑定"));
        assertTrue(OauthHelper.isAuthenticated(context, SHARE_MEDIA.SINA));
        // Clicking a bound platform asks for confirmation and unbinds it on the positive button.
        clickRow(platforms, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> rowText(platforms, 0).contains("未绑定"));
        assertFalse(OauthHelper.isAuthenticated(context, SHARE_MEDIA.SINA));
    }

    @Test
    public void systemSettingsMakeTheShortcutAndOpenAboutAndTheInstructionsPage() {
        SystemSettingsActivity settings = openSystemSettings();
        // The shortcut is requested by broadcast; the first broadcast with the launcher's install
        // action is taken and read.
        settings.findViewById(R.id.more_system_settings_view_create_shortcut_rl).performClick();
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals("新建活动", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(CreateEventActivity.class.getName(),
                ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName());

        settings.findViewById(R.id.more_system_settings_view_about_rl).performClick();
        Activity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(settings)).setup().get();
        assertTrue(visibleTexts(about).contains("版本1.0"));

        settings.findViewById(R.id.more_system_settings_view_function_instruction_rl).performClick();
        Intent open = nextStarted(settings);
        assertEquals(FunctionInstructionActivity.class.getName(), open.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(FunctionInstructionActivity.class, open).setup().get();
        // The instructions page loads the intro page from the same server the tests run against.
        assertEquals(TestSupport.server().url() + "/index/intro",
                shadowOf((WebView) page.findViewById(R.id.more_function_instruction_view_webview)).getLastLoadedUrl());
    }

    // ---- helpers ----

    private EditUserLocationActivity openAddressEditor(Activity profile, int row) {
        // Clicking a profile address row starts the editor with the row index as its type extra,
        // checked here before the editor is built.
        clickRow(profile.findViewById(R.id.read_login_userinfo_view_locationinfo_listview), row);
        Intent intent = nextStarted(profile);
        assertEquals(row, intent.getIntExtra("type", -1));
        return Robolectric.buildActivity(EditUserLocationActivity.class, intent).setup().get();
    }

    private ReadEventLocationActivity openLocationScreen(Events event) {
        Intent intent = new Intent(context, ReadEventLocationActivity.class).putExtra("event_id", String.valueOf(event.getEvent_id()));
        return Robolectric.buildActivity(ReadEventLocationActivity.class, intent).setup().get();
    }

    private SystemSettingsActivity openSystemSettings() {
        // Clicking the drawer's bottom item can start more than one activity, so started Intents
        // are taken in turn until the system settings one comes up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_view_slidemenu_bottom_rl).performClick();
        Intent intent = nextStarted(main);
        while (!SystemSettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = nextStarted(main);
        }
        return Robolectric.buildActivity(SystemSettingsActivity.class, intent).setup().get();
    }

    /**
     * Dates are today so the event belongs to the current day, for the previous-event list and the
     * location screen; latitude and longitude are micro-degree ints, and 0, 0 with an empty
     * location means no place.
     */
    private Events createEvent(String title, String begin, String location, int latitude, int longitude) {
        ContentValues params = new ContentValues();
        params.put("event", title);
        params.put("startdate", LocalDate.now().toString());
        params.put("begintime", begin);
        params.put("untildate", LocalDate.now().toString());
        params.put("endtime", "23:00:00");
        params.put("location", location);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        return (Events) call(cb -> EventService.createEvent(context, params, cb));
    }

    /**
     * Reads the server directly with the current access token, bypassing the service layer, so the
     * checks see what was stored rather than any local cache.
     */
    private JSONObject serverRead(String path, String key, String value) throws Exception {
        ContentValues params = new ContentValues();
        params.put("access_token", AuthStore.getAccessToken(context));
        params.put(key, value);
        return new JSONObject(HttpClient.post("http://api.example" + path, params));
    }

    /**
     * The last message logged under the JPush tag; with no such log, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static String lastPushLog() {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("JPushInterface");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * The row view is made by the adapter with no recycled view, and the click goes to the list's
     * item listener with that view, its position and the adapter's id.
     */
    private static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /** The texts of one row, as its adapter draws it. */
    private static String rowText(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /**
     * Collects text depth first: each TextView, EditText included, adds its text and a space, e.g.
     * a row of two TextViews "a" and "b" gives "a b "; any other non-group view adds nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
