package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.melderio.eventship.activity.message.ChatActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.HttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;

/** Issue 11: event chat, feeds, favourites and push messages, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private FakeServer server;
    private Context context;
    private String myToken;
    private String taToken;
    private long eventId;

    @Before
    public void setUp() throws Exception {
        server = new FakeServer(0).start();
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        context = RuntimeEnvironment.getApplication();
        server.addPublicUser("13800000001", "pw", "我", "");
        server.addPublicUser("13800000002", "pw", "TA", "");
        JSONObject me = call("/user/login", "user_id", "13800000001", "password", "pw");
        myToken = me.getString("access_token");
        taToken = call("/user/login", "user_id", "13800000002", "password", "pw").getString("access_token");
        AuthStore.setUid(context, me.getString("uid"));
        AuthStore.setUserId(context, "13800000001");
        AuthStore.saveAccessToken(context, myToken, me.getInt("expires_in"));
        Users user = new Users();
        user.setUid(me.getLong("uid"));
        user.setUser_id(13800000001L);
        user.setName("我");
        UsersDao.getInstance(context).insertOrUpdate(user);
        UsersBriefDao.getInstance(context).insertOrUpdate(TableEntityHelper.translateUsersToUsersBrief(user));
        eventId = call("/event/create", "access_token", myToken, "event", "聚会", "startdate", "2030-05-06",
                "begintime", "09:00:00", "untildate", "2030-05-06", "endtime", "10:00:00")
                .getJSONObject("event").getLong("event_id");
        call("/event/invite", "access_token", myToken, "event_id", String.valueOf(eventId), "attenders", "13800000002");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    /** Posts form params to the server as another client would; returns its JSON answer. */
    private JSONObject call(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + path).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** TA writes into the event's chat; returns the message. */
    private JSONObject taSays(String text) throws Exception {
        return call("/event/chat", "access_token", taToken, "event_id", String.valueOf(eventId),
                "content_type", "0", "content", text).getJSONObject("message");
    }

    private ChatActivity openChat() {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("feed_id", 0L);
        intent.putExtra("event_id", String.valueOf(eventId));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static int rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private ArrayList<EventMessage> stored() {
        ArrayList<EventMessage> messages = EventMessageDao.getInstance(context).findByEventId(eventId);
        return messages == null ? new ArrayList<EventMessage>() : messages;
    }

    private static void touch(View view, int action, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void chatShowsNewestMessagesAndPullingDownFetchesOlder() throws Exception {
        for (int i = 0; i < 35; i++) {
            taSays("m" + i);
        }
        ChatActivity chat = openChat();
        ListView list = chat.findViewById(R.id.message_chat_view_msglistview);
        await(() -> rows(list) == 30);
        assertEquals("m5", stored().get(0).getContent());

        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 3000);
        touch(list, MotionEvent.ACTION_MOVE, 3000);
        touch(list, MotionEvent.ACTION_UP, 3000);
        await(() -> rows(list) == 35);
        assertEquals("m0", stored().get(0).getContent());
    }
}
