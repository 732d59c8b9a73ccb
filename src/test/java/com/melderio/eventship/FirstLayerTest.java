/*
 * Checks, under Robolectric, the helper layer the app relies on: token storage with expiry,
 * current-user lookup through the per-user database, JSON mapping into beans, calendar arithmetic,
 * and the HTTP client's server override and timeout reporting. Each test stands alone against the
 * application context. The HTTP test starts a local server and afterwards restores the client's
 * static timeout and the server property, so later tests see the defaults.
 */
package com.melderio.eventship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.List;

/** The rules of the first layer that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FirstLayerTest {

    /**
     * AuthStore and UsersDao both take this context, so values saved by one call are read back by
     * later calls in the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sessionKeepsTokenUntilItExpiresAndFindsTheCurrentUser() {
        AuthStore.saveAccessToken(context, "t1", 3600);
        assertEquals("t1", AuthStore.getAccessToken(context));
        // A negative lifetime stores a token that has already expired, and it replaces "t1", so
        // the read returns null.
        AuthStore.saveAccessToken(context, "t2", -1);
        assertNull(AuthStore.getAccessToken(context));

        AuthStore.setUserId(context, "70"); // each user's rows live in that user's database
        Users user = new Users();
        user.setUid(7);
        user.setUser_id(70);
        user.setName("张三");
        UsersDao.getInstance(context).insertOrUpdate(user);
        // The current user is found through the stored uid, matching the row saved with uid 7;
        // clearing the uid makes the lookup return null.
        AuthStore.setUid(context, "7");
        assertEquals("张三", AuthStore.getCurrentUser(context).getName());
        AuthStore.setUid(context, null);
        assertNull(AuthStore.getCurrentUser(context));
    }

    @Test
    public void jsonFillsBeanFieldsOfEachType() throws Exception {
        // The 11-digit id is beyond int range, so a long field must be filled; "unknown" has no
        // matching field and must be skipped without an error.
        List<Events> events = JsonUtils.readEntityList("[{\"event_id\":12345678901,\"event\":\"会议\","
                + "\"latitude\":39900000,\"startdate\":\"2014-05-06\",\"unknown\":1}]", Events.class);
        Events event = events.get(0);
        assertEquals(12345678901L, event.getEvent_id());
        assertEquals("会议", event.getEvent());
        assertEquals(39900000, event.getLatitude());
        assertEquals("2014-05-06", event.getStartdate());
    }

    @Test
    public void calendarDateRules() {
        // 2000 is divisible by 400, so it is a leap year; 1900 is divisible by 100 but not by 400,
        // so it is not.
        assertEquals(29, DateUtil2.getDaysOfMonth(DateUtil2.isLeapYear(2000), 2));
        assertEquals(28, DateUtil2.getDaysOfMonth(DateUtil2.isLeapYear(1900), 2));
        // 2014-06-01 is a Sunday: six days before it in a week starting on Monday, six rows.
        assertEquals(6, DateUtil2.getFirstDayOffset(2014, 6));
        Calendar june = Calendar.getInstance();
        june.set(2014, Calendar.JUNE, 1);
        // 6 leading days plus 30 days of June make 36 cells, more than five rows of seven.
        assertEquals(6, DateUtil.getWeeksOfMonth(june));
        Calendar feb2010 = Calendar.getInstance();
        feb2010.set(2010, Calendar.FEBRUARY, 1);
        // February 2010 starts on a Monday and has 28 days, so it fills exactly four rows.
        assertEquals(4, DateUtil.getWeeksOfMonth(feb2010));
        Calendar start = DateUtil.toCalendar("2014-05-06", "23:30:00");
        Calendar end = DateUtil.toCalendar("2014-05-07", "01:00:00");
        // The span crosses midnight: 30 minutes to 00:00 plus 60 more makes 90.
        assertEquals(90, DateUtil.getMinutesBetween(start, end));
    }

    @Test
    public void httpClientSendsToTheServerSettingAndReportsTimeouts() throws Exception {
        // Port 0 lets the system choose a free port. The handler echoes the path and query, so the
        // test sees the exact URL the client sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            if (path.startsWith("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = path.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        int timeout = HttpClient.timeoutMillis;
        try {
            // With this property set, the host in each URL is replaced by the local server. Only
            // the path and the query arrive, and the space in "b c" is encoded as "+".
            System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
            ContentValues params = new ContentValues();
            params.put("a", "b c");
            assertEquals("/user/login?a=b+c", HttpClient.get("http://api.calendar-service.example/user/login", params));
            // 300 ms is shorter than the handler's 1500 ms sleep, so get reports TIME_OUT instead
            // of a body.
            HttpClient.timeoutMillis = 300;
            assertEquals(HttpClient.TIME_OUT, HttpClient.get("http://api.calendar-service.example/slow", null));
        } finally {
            HttpClient.timeoutMillis = timeout;
            System.clearProperty(HttpClient.SERVER_PROPERTY);
            server.stop(0);
        }
    }
}
