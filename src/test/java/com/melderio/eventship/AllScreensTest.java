/*
 * Seeds one signed-in user, one event and one stored message. It then launches every activity
 * declared under the app's own package through Robolectric's full setup lifecycle, giving each the
 * same shared set of extras. A failure is not thrown at once: the root cause and its first six
 * stack frames go into a buffer, and the loop moves on to the next activity. The test fails only
 * at the end, listing every screen that broke. The seeded ids match the extras, so screens that
 * load by id find real rows.
 */
package com.melderio.eventship;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/** Every screen opens with the extras its callers give, without a missing resource. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The stored uid and user id match the Users row below, so any screen that reads the
        // current user finds this row.
        AuthStore.setUid(context, "1");
        AuthStore.setUserId(context, "100");
        Users me = new Users();
        me.setUid(1);
        me.setUser_id(100);
        me.setName("我");
        UsersDao.getInstance(context).insertOrUpdate(me);
        Events event = new Events();
        // Event id 5 and owner 100 are the values the loop puts in the "event_id" and "user_id"
        // extras, so screens that load by those ids find this event.
        event.setEvent_id(5);
        event.setEvent("会议");
        event.setUser_id(100);
        event.setStartdate("2014-05-06");
        event.setBegintime("09:00:00");
        event.setUntildate("2014-05-06");
        event.setEndtime("10:00:00");
        EventDao.getInstance(context).insertOrUpdate(event);

        EventMessage message = new EventMessage();
        message.setEvent_id(5);
        message.setFrom_id(100);
        message.setContent("你好");
        message.setFilename("a.jpg");
        message.setContent_type(1);
        // The row id from insertMessage becomes the "_id" extra, so a screen that opens a stored
        // message finds this one.
        long messageId = EventMessageDao.getInstance(context).insertMessage(message);
        // the scanner's beep only plays in normal ringer mode; its sound is a device here
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);

        TestSupport.hostActivityGroups(context);
        PackageManager pm = context.getPackageManager();
        // GET_ACTIVITIES fills the activities array with every activity the app's manifest
        // declares.
        ActivityInfo[] activities = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        StringBuilder failures = new StringBuilder();
        for (ActivityInfo info : activities) {
            // Activities that libraries merge into the manifest are skipped.
            if (!info.name.startsWith("com.melderio")) {
                continue;
            }
            // Each activity gets a fresh intent holding the union of extras that callers pass; a
            // screen simply ignores extras it does not read.
            Intent intent = new Intent();
            intent.putExtra("event_id", "5");
            intent.putExtra("user_id", "100");
            intent.putExtra("event", event);
            intent.putExtra("value", "值");
            intent.putExtra("type", 0);
            intent.putExtra("share_type", 1);
            intent.putExtra("memo", "备忘");
            intent.putExtra("title", "会议");
            intent.putExtra("start_date", Calendar.getInstance());
            intent.putExtra("repeat_until_date", Calendar.getInstance());
            intent.putExtra("public_user", new PublicUserBrief());
            intent.putExtra("selected_list", new ArrayList<String>(Arrays.asList("/sdcard/a.jpg")));
            intent.putExtra("repeat_end_value", "1");
            intent.putExtra("file_path", "/sdcard/a.jpg");
            intent.putExtra("start", Calendar.getInstance());
            intent.putExtra("end", Calendar.getInstance());
            intent.putExtra("_id", messageId);
            intent.putExtra("user_logo", "");
            intent.putExtra("phone_number", "13800000000");
            try {
                // setup() runs the lifecycle through create, start, resume and first display, so a
                // failure anywhere in showing the screen lands in the catch.
                Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name), intent).setup();
            } catch (Throwable e) {
                // Walks to the innermost cause, so the report names the real failure rather than a
                // wrapping exception.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // Arrays.copyOf pads with nulls when the trace has fewer than six frames, and
                // trims longer traces to six.
                failures.append(info.name).append(": ").append(cause).append(" at ")
                        .append(java.util.Arrays.toString(java.util.Arrays.copyOf(cause.getStackTrace(), 6))).append('\n');
            }
        }
        // The whole report is the assertion message, so one run shows every failing screen.
        assertTrue(failures.toString(), failures.length() == 0);
    }
}
