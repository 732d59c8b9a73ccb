/*
 * Checks two server rules the screen tests rely on, calling the service layer directly against the
 * TestSupport server. One test expands two repeat events into per-day events and reads them back
 * through the local EventDao after a period listing. The other invites a registered and an
 * unregistered number and activates the unregistered one with the code it was given. The params
 * helper turns key, value pairs into string ContentValues, and event builds the field set a
 * created event needs.
 */
package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.call;
import static com.melderio.eventship.TestSupport.server;
import static com.melderio.eventship.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The rules of the service layer and the server replacement that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void repeatEventExpandsIntoOneSeriesThatTheCalendarStores() {
        server();
        // Signing in must come first, because event reads the user id from AuthStore.
        signIn(context, "13900000030", "secret");
        ContentValues weekly = event("周会", "2030-03-04", 0, 0, 0);
        weekly.remove("untildate"); // as the create screen sends a repeat
        // A weekly repeat counted by times, 3 weeks from 2030-03-04: the 4th, 11th and 18th.
        weekly.put("times", 3);
        weekly.put("repeatpatten", "weekly");
        call(cb -> EventService.createRepeatEvent(context, weekly, cb));
        ContentValues daily = event("晨跑", "2030-03-05", 0, 0, 0);
        daily.remove("untildate");
        // A daily repeat bounded by end_date instead of a count: the 5th to the 7th.
        daily.put("end_date", "2030-03-07");
        daily.put("repeatpatten", "daily");
        call(cb -> EventService.createRepeatEvent(context, daily, cb));

        // Listing the period fills the local EventDao, which is then read in date order.
        call(cb -> EventService.listEventPeriod(context,
                params("user_id", "13900000030", "begin", "2030-03-01", "end", "2030-03-31"), cb));
        List<String> dates = new ArrayList<String>();
        Set<String> series = new HashSet<String>();
        for (Events e : EventDao.getInstance(context).findByDate("2030-03-01", "2030-03-31")) {
            dates.add(e.getEvent() + e.getStartdate());
            series.add(e.getSeries());
        }
        assertEquals(2, series.size()); // one series per repeat
        // The expected order mixes the two series by date, so findByDate sorts by start date, not
        // by series.
        assertEquals(List.of("周会2030-03-04", "晨跑2030-03-05", "晨跑2030-03-06", "晨跑2030-03-07",
                "周会2030-03-11", "周会2030-03-18"), dates);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void invitingAnUnregisteredNumberGivesItAVerifyCodeThatActivatesIt() {
        server();
        // The first sign-in registers 13900000041, the second makes 13900000040 the current user
        // who creates and invites.
        signIn(context, "13900000041", "secret");
        signIn(context, "13900000040", "secret");
        Events event = (Events) call(cb -> EventService.createEvent(context, event("聚餐", "2030-04-01", 0, 0, 0), cb));
        Map<String, Object> result = (Map<String, Object>) call(cb -> EventService.inviteAttenders(context,
                params("user_id", "13900000040", "event_id", String.valueOf(event.getEvent_id()),
                        "attenders", "13900000041,13900000042", "attenders_name", "甲,乙"), cb));

        // Only unregistered numbers come back with a verify code, so the list holds just
        // 13900000042.
        List<HashMap<String, String>> codes = (List<HashMap<String, String>>) result.get("attenders_msg");
        assertEquals(1, codes.size());
        assertEquals("13900000042", codes.get(0).get("user_id"));
        // The registered invitee is stored as an attender of the event, with a long user id.
        assertEquals(13900000041L, AttenderDao.getInstance(context).findByEventId(event.getEvent_id()).get(0).getUser_id());
        call(cb -> UserApi.activate(context, activate("13900000042", codes.get(0).get("verify_code")), cb));
        // Activation signs the phone in, so AuthStore now holds the newly activated number.
        assertEquals("13900000042", AuthStore.getUserId(context));
    }

    private static ContentValues activate(String phone, String code) {
        // The password is sent as its MD5 hash.
        return params("user_id", phone, "password", Md5Utils.md5("secret"), "verify_code", code);
    }

    /** The fields CreateEventActivity.saveEvent sends; latitude and longitude in degrees times 1E6. */
    private ContentValues event(String title, String date, int visibility, int latitude, int longitude) {
        // An event at 0, 0 gets an empty location, so only events with coordinates have a place.
        ContentValues values = params("begintime", "09:00:00", "endtime", "10:00:00", "startdate", date,
                "location", latitude == 0 ? "" : title, "latitude", latitude, "longitude", longitude, "event", title,
                "user_id", AuthStore.getUserId(context), "memo", "", "visibility", visibility,
                "attendervisibility", 1, "relayable", 1);
        values.put("untildate", date);
        return values;
    }

    /**
     * Reads the array as key, value pairs and stores every value as its String.valueOf text; an
     * odd length throws ArrayIndexOutOfBoundsException and a non-String key a ClassCastException.
     */
    private static ContentValues params(Object... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return values;
    }
}
