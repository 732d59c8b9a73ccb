package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.call;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.server;
import static com.melderio.eventship.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.constants.api.ErrorMessages;
import com.melderio.eventship.javabean.BesideEvent;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** Issue 3: the rules of the service layer and the server replacement that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestHelperPassesResultsAndErrorTextsAndSendsTokenErrorsToMain() {
        server();
        signIn(context, "13900000010", "secret");
        assertEquals(context.getString(R.string.login_success), call(cb -> UserApi.login(context, login("secret"), cb)));
        assertEquals(ErrorMessages.MSG_WRONG_PASSWORD,
                failure(cb -> UserApi.login(context, login("wrong"), cb)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        server().expireSessions(); // 10006
        assertTokenErrorGoesToMain(activity);
        AuthStore.saveAccessToken(context, "unknown", 3600); // 10007
        assertTokenErrorGoesToMain(activity);
    }

    @Test
    public void verifyCodeRefusesAWrongCodeAndActivatesWithTheRightOne() {
        String phone = "13900000020";
        call(cb -> UserApi.getVcodeRegister(context, params("user_id", phone), cb));
        String code = server().verifyCode(phone);
        assertEquals(ErrorMessages.MSG_WRONG_VERIFY_CODE,
                failure(cb -> UserApi.activate(context, activate(phone, code + "0"), cb)));
        call(cb -> UserApi.activate(context, activate(phone, code), cb));
        assertEquals(phone, AuthStore.getUserId(context));
        assertNotNull(AuthStore.getAccessToken(context));
    }

    @Test
    public void repeatEventExpandsIntoOneSeriesThatTheCalendarStores() {
        server();
        signIn(context, "13900000030", "secret");
        ContentValues weekly = event("周会", "2030-03-04", 0, 0, 0);
        weekly.remove("untildate"); // as the create screen sends a repeat
        weekly.put("times", 3);
        weekly.put("repeatpatten", "weekly");
        call(cb -> EventService.createRepeatEvent(context, weekly, cb));
        ContentValues daily = event("晨跑", "2030-03-05", 0, 0, 0);
        daily.remove("untildate");
        daily.put("end_date", "2030-03-07");
        daily.put("repeatpatten", "daily");
        call(cb -> EventService.createRepeatEvent(context, daily, cb));

        call(cb -> EventService.listEventPeriod(context,
                params("user_id", "13900000030", "begin", "2030-03-01", "end", "2030-03-31"), cb));
        List<String> dates = new ArrayList<String>();
        Set<String> series = new HashSet<String>();
        for (Events e : EventDao.getInstance(context).findByDate("2030-03-01", "2030-03-31")) {
            dates.add(e.getEvent() + e.getStartdate());
            series.add(e.getSeries());
        }
        assertEquals(2, series.size()); // one series per repeat
        assertEquals(List.of("周会2030-03-04", "晨跑2030-03-05", "晨跑2030-03-06", "晨跑2030-03-07",
                "周会2030-03-11", "周会2030-03-18"), dates);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void invitingAnUnregisteredNumberGivesItAVerifyCodeThatActivatesIt() {
        server();
        signIn(context, "13900000041", "secret");
        signIn(context, "13900000040", "secret");
        Events event = (Events) call(cb -> EventService.createEvent(context, event("聚餐", "2030-04-01", 0, 0, 0), cb));
        Map<String, Object> result = (Map<String, Object>) call(cb -> EventService.inviteAttenders(context,
                params("user_id", "13900000040", "event_id", String.valueOf(event.getEvent_id()),
                        "attenders", "13900000041,13900000042", "attenders_name", "甲,乙"), cb));

        List<HashMap<String, String>> codes = (List<HashMap<String, String>>) result.get("attenders_msg");
        assertEquals(1, codes.size());
        assertEquals("13900000042", codes.get(0).get("user_id"));
        assertEquals(13900000041L, AttenderDao.getInstance(context).findByEventId(event.getEvent_id()).get(0).getUser_id());
        call(cb -> UserApi.activate(context, activate("13900000042", codes.get(0).get("verify_code")), cb));
        assertEquals("13900000042", AuthStore.getUserId(context));
    }

    @Test
    public void getAroundFindsOnlyPublicEventsWithinTheDistanceNearestFirst() {
        server();
        signIn(context, "13900000050", "secret");
        // Near a point no other test uses: 0.5 km and 3.5 km north public, 0.3 km north private.
        call(cb -> EventService.createEvent(context, event("近", "2030-05-01", 2, -40004497, -150000000), cb));
        call(cb -> EventService.createEvent(context, event("远", "2030-05-01", 4, -39977517, -150000000), cb));
        call(cb -> EventService.createEvent(context, event("私", "2030-05-01", 0, -40006296, -150000000), cb));

        assertEquals(List.of("近"), around(1));
        assertEquals(List.of("近", "远"), around(5));
    }

    @SuppressWarnings("unchecked")
    private List<String> around(int distance) {
        Map<String, Object> result = (Map<String, Object>) call(cb -> PublicEventService.getAroundUsers(context,
                params("start", 0, "number", 15, "latitude", -40008993, "longitude", -150000000, "distance", distance), cb));
        List<String> titles = new ArrayList<String>();
        for (BesideEvent e : (List<BesideEvent>) result.getOrDefault("events", new ArrayList<BesideEvent>())) {
            titles.add(e.getEvent());
        }
        assertEquals(titles.size(), result.get("count"));
        return titles;
    }

    private void assertTokenErrorGoesToMain(Activity activity) {
        Object[] answer = new Object[1];
        EventService.listEventPeriod(activity, params("user_id", "13900000010", "begin", "2030-01-01", "end", "2030-01-31"),
                new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        answer[0] = result;
                    }

                    @Override
                    public void onFailure(String message) {
                        answer[0] = message;
                    }
                });
        Intent main = nextStarted(activity);
        assertEquals("com.melderio.eventship.activity.MainActivity", main.getComponent().getClassName());
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.melderio.eventship.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE",
                broadcasts.get(broadcasts.size() - 1).getAction());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        assertNull(answer[0]);
    }

    /** Runs one request and returns the text its failure shows; fails on a success. */
    private static String failure(Consumer<ResultCallback> request) {
        String[] message = new String[1];
        request.accept(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                throw new AssertionError("succeeded: " + result);
            }

            @Override
            public void onFailure(String resultMessage) {
                message[0] = resultMessage;
            }
        });
        await(() -> message[0] != null);
        return message[0];
    }

    private static ContentValues login(String password) {
        return params("user_id", "13900000010", "password", Md5Utils.md5(password));
    }

    private static ContentValues activate(String phone, String code) {
        return params("user_id", phone, "password", Md5Utils.md5("secret"), "verify_code", code);
    }

    /** The fields CreateEventActivity.saveEvent sends; latitude and longitude in degrees times 1E6. */
    private ContentValues event(String title, String date, int visibility, int latitude, int longitude) {
        ContentValues values = params("begintime", "09:00:00", "endtime", "10:00:00", "startdate", date,
                "location", latitude == 0 ? "" : title, "latitude", latitude, "longitude", longitude, "event", title,
                "user_id", AuthStore.getUserId(context), "memo", "", "visibility", visibility,
                "attendervisibility", 1, "relayable", 1);
        values.put("untildate", date);
        return values;
    }

    private static ContentValues params(Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return values;
    }
}
