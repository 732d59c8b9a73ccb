/*
 * Drives the event screens end to end under Robolectric. Each test signs in fresh phone numbers
 * and creates events either through the create and update activities or directly through
 * EventService, then checks the local DAOs, started intents, toasts and visible texts. Screens are
 * chained by the helpers open and answer: open builds the activity the previous screen just
 * started from that same intent, and answer hands a finished sub-screen's result back through
 * receiveResult, so each step runs as click, open, act, answer. Server replies arrive
 * asynchronously and are waited for with await, while clicks idle the main looper so posted work
 * runs before any assertion. The only instance state is the list of known numbers, which picks
 * sign-up or re-login; the static counter phones keeps numbers distinct across the fresh instance
 * each test gets.
 */
package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.call;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.activity.create.CreateEventAttendersActivity;
import com.melderio.eventship.activity.create.CreateEventEndRepeatTypeActivity;
import com.melderio.eventship.activity.create.CreateEventMemoActivity;
import com.melderio.eventship.activity.create.CreateEventRepeatPatternActivity;
import com.melderio.eventship.activity.create.CreateEventVisibilityActivity;
import com.melderio.eventship.activity.find.InvitationActivity;
import com.melderio.eventship.activity.find.ScanQRCodeActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.ReadEventAttenderActivity;
import com.melderio.eventship.activity.read.ReadEventMemoActivity;
import com.melderio.eventship.activity.read.ReadShareQRCodeActivity;
import com.melderio.eventship.activity.read.ReadUserInfoActivity;
import com.melderio.eventship.activity.read.ReadUserMoreActivity;
import com.melderio.eventship.activity.read.SocialShareActivity;
import com.melderio.eventship.activity.update.UpdateEventActivity;
import com.melderio.eventship.activity.update.UpdateEventMemoActivity;
import com.melderio.eventship.activity.update.UpdateEventTimeActivity;
import com.melderio.eventship.activity.update.UpdateEventTitleActivity;
import com.melderio.eventship.datetimepicker.WheelView;
import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.HistoryInviteDao;
import com.melderio.eventship.service.database.InvitationDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Create, read, invite to and edit events. */
@RunWith(RobolectricTestRunner.class)
public class EventJobsTest {

    /**
     * Static so it keeps counting across test instances, and seeded from nanoTime modulo 5000 so
     * separate runs start at different suffixes; nextPhone wraps it modulo 10000 into four digits,
     * e.g. 9999 then 0000.
     */
    private static int phones = (int) (System.nanoTime() % 5000);
    /**
     * The Robolectric application, passed to every DAO, service call and started intent.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * ISO yyyy-MM-dd, the same form the stored startdate and the period and day queries use, so it
     * can be compared and concatenated directly.
     */
    private final String tomorrow = LocalDate.now().plusDays(1).toString();

    @Test
    public void createOneOffEventRejectsEmptyTitleAndEndBeforeStartThenStoresAndOpensIt() {
        // A fresh number is signed up and stays signed in, so it is the user saving the form.
        signIn();
        // has_set_time false is the launch with no preselected slot, unlike the grid launch in the
        // repeating test, which passes start and end.
        Intent fromMain = new Intent(context, CreateEventActivity.class).putExtra("has_set_time", false);
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, fromMain).setup().get();
        // Saving with no title only shows the toast; the screen stays, and only the later save
        // starts the reader.
        create.findViewById(R.id.create_event_view_save_imageview).performClick();
        assertEquals(context.getString(R.string.event_title_cannot_empty), toast());

        type(create, R.id.set_event_base_layout_event_title_edittext, "周会");
        pickDate(create, R.id.set_event_time_layout_startdate_rl, LocalDate.parse(tomorrow));
        pickTime(create, R.id.set_event_time_layout_begintime_rl, 10, 0);
        // An end of 09:00 before the 10:00 begin is refused with a toast, and the next pick of
        // 11:30 is taken.
        pickTime(create, R.id.set_event_time_layout_endtime_rl, 9, 0);
        assertEquals("结束时间不能早于开始时间", toast());
        pickTime(create, R.id.set_event_time_layout_endtime_rl, 11, 30);
        // The GPS row starts a picker; its answer is faked with a place name and integer
        // coordinates, and the stored latitude must come back as the same integer.
        create.findViewById(R.id.set_event_layout_location_setgps_imageview).performClick();
        Intent picked = new Intent().putExtra("location", "三楼会议室").putExtra("latitude", 39900000).putExtra("longitude", 116400000);
        // receiveResult must get the very intent the form started, which nextStarted takes off the
        // started-activity stack.
        shadowOf(create).receiveResult(nextStarted(create), Activity.RESULT_OK, picked);
        setMemoAndVisibility(create, "带电脑", 1);
        // This single click on the attender-visibility row is what makes the stored
        // attendervisibility 0 in the final assertion.
        create.findViewById(R.id.set_event_permission_layout_attender_visibility_rl).performClick();

        create.findViewById(R.id.create_event_view_save_imageview).performClick();
        // A successful save starts ReadEventActivity with the new id as a String extra and also
        // sends the create-success broadcast checked next.
        Intent read = nextStarted(create);
        assertEquals(ReadEventActivity.class.getName(), read.getComponent().getClassName());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.melderio.eventship.ACTION_CREATE_EVENT_SUCCESS".equals(i.getAction())));
        // The id is parsed to a long to look the event up in the local EventDao, proving the save
        // wrote it locally.
        Events stored = EventDao.getInstance(context).find(Long.parseLong(read.getStringExtra("event_id")));
        // Fields are joined with bars into one assertion so a failure shows them all: title, date
        // and begin, end, location, latitude, memo, visibility, attendervisibility.
        assertEquals("周会|" + tomorrow + " 10:00:00|11:30:00|三楼会议室|39900000|带电脑|1|0", stored.getEvent() + "|"
                + stored.getStartdate() + " " + stored.getBegintime() + "|" + stored.getEndtime() + "|" + stored.getLocation()
                + "|" + stored.getLatitude() + "|" + stored.getMemo() + "|" + stored.getVisibility() + "|" + stored.getAttendervisibility());
        // After starting the reader the form finishes itself.
        assertTrue(create.isFinishing());
    }

    @Test
    public void insertIntentAndLauncherShortcutFillTheForm() {
        signIn();
        Calendar begin = Calendar.getInstance();
        // March 4, 2030 at 09:10; the assertion expects the form to show 09:00 and 10:00, dropping
        // the 10 minutes from begin and end.
        begin.set(2030, Calendar.MARCH, 4, 9, 10);
        // These extra keys are the CalendarContract ones for an ACTION_INSERT intent; the end is
        // begin plus 3600000 ms, one hour.
        Intent insert = new Intent(Intent.ACTION_INSERT).setClass(context, CreateEventActivity.class)
                .putExtra("title", "看牙").putExtra("eventLocation", "诊所").putExtra("description", "挂号")
                .putExtra("beginTime", begin.getTimeInMillis()).putExtra("endTime", begin.getTimeInMillis() + 3600000L);
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, insert).setup().get();
        List<String> texts = visibleTexts(create);
        assertTrue(texts.toString(), texts.containsAll(List.of("看牙", "诊所", "09:00", "10:00")));
        // The description lands in the memo row's TextView, so it is checked there directly.
        assertEquals("挂号", ((TextView) create.findViewById(R.id.set_event_memo_layout_memo_textview)).getText().toString());

        Calendar start = Calendar.getInstance();
        // Expected default start for a shortcut launch, rounded up to the next half hour: 14:10
        // gives 14:30, and 14:45 sets minute 60, which the lenient Calendar rolls over to 15:00.
        start.set(Calendar.MINUTE, start.get(Calendar.MINUTE) >= 30 ? 60 : 30);
        // Launched with only this flag and no time extras, so the form chooses its own start.
        Intent shortcut = new Intent(context, CreateEventActivity.class).setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        texts = visibleTexts(Robolectric.buildActivity(CreateEventActivity.class, shortcut).setup().get());
        assertTrue(texts.toString(), texts.contains(String.format("%02d:%02d", start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE))));
    }

    @Test
    public void createRepeatingEventEndingByDateOrCountSendsTheSeriesToTheCalendar() {
        signIn();
        // Start is tomorrow at 08 with the current minutes and seconds; the end is the same date
        // at 09.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 8);
        Calendar end = (Calendar) start.clone();
        end.set(Calendar.HOUR_OF_DAY, 9);
        // has_set_time true makes the form take the start and end Calendars, passed as
        // Serializable extras.
        Intent fromGrid = new Intent(context, CreateEventActivity.class).putExtra("has_set_time", true)
                .putExtra("start", start).putExtra("end", end);
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, fromGrid).setup().get();
        type(create, R.id.set_event_base_layout_event_title_edittext, "晨跑");
        create.findViewById(R.id.create_event_view_repeat_pattern_ll).performClick();
        CreateEventRepeatPatternActivity pattern = open(create, CreateEventRepeatPatternActivity.class);
        // Row 2 of the pattern list; the later check that the third event falls exactly two weeks
        // after tomorrow shows this row gives a weekly series.
        clickItem(pattern.findViewById(R.id.create_event_repeatpattern_view_listview), 2);
        answer(create, pattern);

        create.findViewById(R.id.create_event_view_repeat_end_type_ll).performClick();
        CreateEventEndRepeatTypeActivity endType = open(create, CreateEventEndRepeatTypeActivity.class);
        endType.findViewById(R.id.create_event_end_repeat_type_view_until_by_date_rl).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) picker(endType);
        // updateDate months are 0-based, so JANUARY (0) with day 2 shows as 2036-01-02.
        datePicker.updateDate(2036, Calendar.JANUARY, 2);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer(create, endType);
        assertTrue(visibleTexts(create).contains("直到 2036-01-02"));

        // The end type is changed a second time, to a count: a weekly series ending in 2036 would
        // put five events in the 30-day window (day 0, 7, 14, 21, 28), but only 3 are expected, so
        // the count replaces the date.
        create.findViewById(R.id.create_event_view_repeat_end_type_ll).performClick();
        endType = open(create, CreateEventEndRepeatTypeActivity.class);
        endType.findViewById(R.id.create_event_end_repeat_type_view_until_by_times_rl).performClick();
        Dialog wheels = ShadowDialog.getLatestDialog();
        ((WheelView) wheels.findViewById(R.id.dialog_content_with_number_picker_view_units_wheelview)).setCurrentItem(3);
        wheels.findViewById(R.id.positiveButton).performClick();
        answer(create, endType);
        assertTrue(visibleTexts(create).contains("持续 3 次后"));

        // A repeating event saves back to MainActivity rather than the reader, with gototime at
        // the start time.
        create.findViewById(R.id.create_event_view_save_imageview).performClick();
        Intent main = nextStarted(create);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Compared in whole minutes, because the clicked-through save may not keep the start's
        // seconds and milliseconds.
        assertEquals(start.getTimeInMillis() / 60000, main.getLongExtra("gototime", 0) / 60000);
        ContentValues period = new ContentValues();
        period.put("begin", tomorrow);
        period.put("end", LocalDate.parse(tomorrow).plusDays(30).toString());
        // The series lives on the server; listEventPeriod over the 30 days pulls it into EventDao
        // before findByDate reads it locally.
        call(cb -> EventService.listEventPeriod(context, period, cb));
        ArrayList<Events> series = EventDao.getInstance(context).findByDate(tomorrow, LocalDate.parse(tomorrow).plusDays(30).toString());
        assertEquals(3, series.size());
        // Weekly with a count of 3 gives tomorrow, plus one week and plus two weeks, so index 2 is
        // two weeks out.
        assertEquals(LocalDate.parse(tomorrow).plusWeeks(2).toString(), series.get(2).getStartdate());
    }

    @Test
    public void readEventShowsTheServersEventAndTheFailureForAMissingOne() {
        // The last signIn is the acting user, so me creates the event and other is only invited.
        String other = signIn();
        String me = signIn();
        // Extra fields come in key and value pairs; the memo is HTML, and the reader is expected
        // to show its text without the tags.
        Events event = create("读书会", tomorrow, "19:00:00", "21:00:00", "location", "图书馆", "memo", "<b>第三章</b>");
        invite(event, other);
        ContentValues chat = new ContentValues();
        chat.put("event_id", event.getEvent_id());
        chat.put("content_type", 0);
        chat.put("content", "记得带书");
        // Content type 0 with plain text, so the reader shows the message among the event's texts.
        call(cb -> EventService.sendChatMessage(context, chat, cb));
        // Removing the local copy makes the reader fetch the event from the server; the assertion
        // below shows it is stored again with me as owner.
        EventDao.getInstance(context).delete(event.getEvent_id());

        ReadEventActivity read = readEvent(String.valueOf(event.getEvent_id()));
        // 2 people: the creator plus the one invitee.
        await(() -> visibleTexts(read).contains("2人"));
        assertTrue(visibleTexts(read).toString(), visibleTexts(read).containsAll(List.of("读书会", "图书馆", "第三章", "记得带书")));
        assertEquals(me, String.valueOf(EventDao.getInstance(context).find(event.getEvent_id()).getUser_id()));

        // Both a null id and an unknown id must end with the same not-found prompt shown.
        for (String missing : new String[] { null, "999999" }) {
            ReadEventActivity none = readEvent(missing);
            TextView prompt = none.findViewById(R.id.read_event_view_prompt_textview);
            await(() -> prompt.getVisibility() == View.VISIBLE);
            assertEquals("不存在活动，可能已被创建者删除", prompt.getText().toString());
        }
    }

    @Test
    public void readARepeatingEventShowsTheRepeatChoicesLabel() {
        signIn();
        // Two daily events, at 08:00 tomorrow and the day after.
        createDaily("晨读", 2);
        ContentValues day = new ContentValues();
        day.put("day", tomorrow);
        // listEventsDay fills EventDao for tomorrow, so findByDate can give the id of that day's
        // event.
        call(cb -> EventService.listEventsDay(context, day, cb));
        ReadEventActivity read = readEvent(String.valueOf(EventDao.getInstance(context).findByDate(tomorrow, tomorrow).get(0).getEvent_id()));
        await(() -> visibleTexts(read).contains("晨读"));
        assertTrue(visibleTexts(read).toString(), visibleTexts(read).contains("每天"));
    }

    /** The phone's address book: two people, the second in the group 同事. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; the test sets both numbers before
         * registering it.
         */
        static String registered, unregistered;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The phone rows hold the name, the number, then three integers; the second row's
            // fourth value is 2.
            if (uri.getPath().startsWith("/data/phones")) {
                cursor.addRow(new Object[] { "张三", registered, 0, 1, 0 });
                cursor.addRow(new Object[] { "李丽", unregistered, 0, 2, 0 });
            } else if (uri.getPath().startsWith("/groups")) {
                // A single group with id 7.
                cursor.addRow(new Object[] { 7, "同事" });
            } else {
                // Any other query gets one row holding 2, the same value as the fourth column of
                // the second phone row, which the class comment's group membership relies on.
                cursor.addRow(new Object[] { 2 });
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes do nothing here: insert returns null and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void inviteContactsByGroupT9AndTypedNumberTextsTheUnregisteredAndKeepsHistory() throws Exception {
        // The registered number is signed up so the server knows it, while unregistered and typed
        // are fresh numbers that never sign up.
        Contacts.registered = signIn();
        Contacts.unregistered = nextPhone();
        String typed = nextPhone();
        // A fourth user signs in last and acts as creator and inviter.
        signIn();
        // Registered under the contacts authority, so the app's contact queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // the phone's SIM (a device): the SMS subscription the default manager sends with
        org.robolectric.util.ReflectionHelpers.setField(android.telephony.SmsManager.getDefault(), "mSubId", 1);
        // The login broadcast starts the app loading contacts; the chooser is opened only once
        // getContactList is non-null.
        context.sendBroadcast(new Intent("com.melderio.eventship.ACTION_LOGIN_SUCCESS"));
        await(() -> com.melderio.eventship.activity.MyApplication.getInstance().getContactList() != null);
        Events event = create("聚餐", tomorrow, "18:00:00", "20:00:00");
        ReadEventActivity read = readEvent(String.valueOf(event.getEvent_id()));
        await(() -> visibleTexts(read).contains("聚餐"));

        read.findViewById(R.id.read_event_view_invite_imageview).performClick();
        CreateEventAttendersActivity choose = open(read, CreateEventAttendersActivity.class);
        ListView contacts = ((com.melderio.eventship.view.stickylistheaders.StickyListHeadersListView) choose
                .findViewById(R.id.create_event_attender_view_stickylistheaderlistview)).getWrappedList();
        // Both address-book people must be listed before any filtering.
        await(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
        // The title opens a popup of groups; picking its item 1 leaves only the group's single
        // member.
        choose.findViewById(R.id.create_event_attender_view_title_textview).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.quick_action_view_listview)).performItemClick(null, 1, 1);
        assertEquals(1, contacts.getAdapter().getCount());
        // Clicking the remaining contact opens another popup, from which item 0 is chosen.
        clickItem(contacts, 0);
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.quick_action_view_listview)).performItemClick(null, 0, 0);

        keys(choose, "5454"); // lili, whose initials hold its first digit twice: listed once
        await(() -> contacts.getAdapter().getCount() == 1);
        // A long press on delete clears every typed digit, bringing the list back to both
        // contacts.
        choose.findViewById(R.id.keyboard_delete).performLongClick();
        await(() -> contacts.getAdapter().getCount() == 2);
        keys(choose, "94264"); // zhangs, which no number here holds
        await(() -> contacts.getAdapter().getCount() == 1);
        // The one contact left by the filter is selected.
        clickItem(contacts, 0);
        // The typed number matches no contact, so the add-new row appears and pressing it adds the
        // number as an invitee.
        keys(choose, typed);
        View addNew = choose.findViewById(R.id.create_event_attender_view_addnew_rl);
        await(() -> addNew.getVisibility() == View.VISIBLE);
        addNew.performClick();
        // Save asks for confirmation; the positive button sends the invites before the result goes
        // back to the reader.
        choose.findViewById(R.id.create_event_attender_view_save_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        answer(read, choose);

        // Two attender rows are expected locally, and the one with status 0 must be the registered
        // contact.
        await(() -> AttenderDao.getInstance(context).findByEventId(event.getEvent_id()).size() == 2);
        assertEquals(Contacts.registered, String.valueOf(AttenderDao.getInstance(context).findByEventId(event.getEvent_id()).stream()
                .filter(a -> a.getStatus() == 0).findFirst().get().getUser_id()));
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        await(() -> sms.getLastSentMultipartTextMessageParams() != null);
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        // The text sent to an unregistered number has to contain the verify code the server issued
        // for that exact destination.
        String code = TestSupport.server().verifyCode(sent.getDestinationAddress());
        assertTrue(String.join("", sent.getParts()).contains(code));
        // Either unregistered number may be texted last, so both are accepted.
        assertTrue(List.of(Contacts.unregistered, typed).contains(sent.getDestinationAddress()));
        // Firing the last sent PendingIntent with RESULT_OK reports delivery, and idling lets the
        // app's receiver run.
        sent.getSentIntents().get(sent.getSentIntents().size() - 1).send(Activity.RESULT_OK);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith("content://sms/") && sent.getDestinationAddress()
                        .equals(s.getContentValues().getAsString("address"))));
        // Three history entries, one per invitee.
        assertEquals(3, HistoryInviteDao.getInstance(context).findAll(true).size());
        await(() -> visibleTexts(read).contains("4人")); // the creator and three invitees, two of them unregistered
    }

    @Test
    public void attendersAreHiddenWhenTheCreatorForbidsAndTheCreatorDeletesOne() {
        String guest = signIn();
        String third = signIn();
        // Created last, so the creator is the acting user when the event is made.
        String creator = signIn();
        Events event = create("年会", tomorrow, "18:00:00", "22:00:00", "attendervisibility", "0");
        // Attender numbers are passed as one comma-separated string.
        invite(event, guest + "," + third);

        signIn(guest);
        // Three people: the creator and the two guests.
        ReadEventAttenderActivity asGuest = attenders(event.getEvent_id(), 3);
        // With attendervisibility 0 a guest sees only the two no-permission prompts.
        assertTrue(visibleTexts(asGuest).containsAll(List.of(context.getString(R.string.you_not_have_direct_attender),
                context.getString(R.string.no_permission_read_attender_prompt))));

        signIn(creator);
        ReadEventAttenderActivity asCreator = attenders(event.getEvent_id(), 3);
        ListView mine = asCreator.findViewById(R.id.read_event_attender_view_self_listview);
        await(() -> mine.getAdapter().getCount() == 3); // the other attenders' answer (count 0) keeps these
        // Finds the third user's row by id; the loop relies on that user being listed.
        int thirdAt = 0;
        while (!third.equals(String.valueOf(((Attenders) mine.getAdapter().getItem(thirdAt)).getUser_id()))) {
            thirdAt++;
        }
        clickItem(mine, thirdAt);
        // Menu item 1 on the row then the confirm dialog removes that attender.
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview), 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> mine.getAdapter().getCount() == 2);
        assertEquals(context.getString(R.string.delete_event_attender_success), toast());
        ContentValues count = new ContentValues();
        count.put("event_id", event.getEvent_id());
        // call returns the server's count, 2 after the removal: the creator and the remaining
        // guest.
        assertEquals(2, call(cb -> EventService.getEventAttenderCount(context, count, cb)));
    }

    @Test
    public void answerInvitationsFromTheInvitationList() {
        String guest = signIn();
        signIn();
        // Today at 23:00 so all three events fall in the list being read.
        String today = LocalDate.now().toString();
        Events invited = create("婚礼", today, "23:00:00", "23:30:00");
        invite(invited, guest);
        Events refused = create("加班", today, "23:00:00", "23:30:00");
        invite(refused, guest);
        // Visibility 4 and no invite; the guest reaches it only through addAccess.
        Events open = create("讲座", today, "23:00:00", "23:30:00", "visibility", "4");

        signIn(guest);
        ContentValues access = new ContentValues();
        access.put("event_id", open.getEvent_id());
        call(cb -> EventService.addAccess(context, access, cb));
        InvitationActivity list = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        ListView after = list.findViewById(R.id.find_invitation_view_viewpager_after_month_draglistview);
        await(() -> after.getAdapter().getCount() >= 3);

        // Item 0 on an invitation accepts it, and its status becomes 2, as asserted at the end.
        answer(list, after, invited, 0);
        await(() -> context.getString(R.string.invite_event_attend_success).equals(toast())); // shown after the DAO update
        // Item 1 refuses; it needs the confirm dialog, after which the status is -1.
        answer(list, after, refused, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> status(refused) == -1);
        await(() -> context.getString(R.string.invite_event_deny_success).equals(toast())); // shown after the DAO update
        // Accepting the open event sets status 6, and item 0 a second time cancels it, giving -3.
        answer(list, after, open, 0);
        await(() -> context.getString(R.string.invite_event_accept_success).equals(toast())); // shown after the DAO update
        assertEquals(6, status(open));
        answer(list, after, open, 0);
        await(() -> context.getString(R.string.invite_event_cancel_success).equals(toast())); // shown after the DAO update
        assertEquals(2, status(invited));
        assertEquals(-3, status(open));
        // A missing local event also counts as -3, so either removing the event or marking its
        // type satisfies this.
        assertEquals(-3, EventDao.getInstance(context).find(open.getEvent_id()) == null ? -3
                : EventDao.getInstance(context).find(open.getEvent_id()).getEvent_type());
    }

    @Test
    public void editAllFieldsThenDeleteOneAndARepeatingEventFromThisOneOn() {
        signIn();
        Events event = create("例会", tomorrow, "09:00:00", "10:00:00");
        // The same intent is reused to open the edit screen a second time for deleting.
        Intent fromRead = new Intent(context, UpdateEventActivity.class).putExtra("event_id", String.valueOf(event.getEvent_id()));
        UpdateEventActivity update = Robolectric.buildActivity(UpdateEventActivity.class, fromRead).setup().get();
        type(update, R.id.set_event_base_layout_event_title_edittext, "周例会");
        type(update, R.id.set_event_layout_location_edittext, "二楼");
        // Only the begin moves; the server ends the event at 15:00, keeping the 09:00 to 10:00
        // length of one hour.
        pickTime(update, R.id.set_event_time_layout_begintime_rl, 14, 0);
        setMemoAndVisibility(update, "议程", 2);
        update.findViewById(R.id.update_event_view_save_imageview).performClick();
        // Save finishes the screen only after the server answers, with RESULT_OK.
        await(update::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        Events fromServer = reread(event);
        assertEquals("周例会|二楼|14:00:00|15:00:00|议程|2", fromServer.getEvent() + "|" + fromServer.getLocation() + "|"
                + fromServer.getBegintime() + "|" + fromServer.getEndtime() + "|" + fromServer.getMemo() + "|" + fromServer.getVisibility());

        update = Robolectric.buildActivity(UpdateEventActivity.class, fromRead).setup().get();
        // Deleting a one-off event needs only the confirm dialog and returns to MainActivity with
        // the local row gone.
        update.findViewById(R.id.update_event_view_delete_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(update).getComponent().getClassName());
        assertNull(EventDao.getInstance(context).find(event.getEvent_id()));

        // Three daily events: tomorrow, plus one day and plus two days.
        createDaily("值班", 3);
        ContentValues period = new ContentValues();
        period.put("begin", tomorrow);
        period.put("end", LocalDate.parse(tomorrow).plusDays(2).toString());
        call(cb -> EventService.listEventPeriod(context, period, cb));
        ArrayList<Events> series = EventDao.getInstance(context).findByDate(tomorrow, LocalDate.parse(tomorrow).plusDays(2).toString());
        update = Robolectric.buildActivity(UpdateEventActivity.class, new Intent(context, UpdateEventActivity.class)
                .putExtra("event_id", String.valueOf(series.get(1).getEvent_id()))).setup().get();
        update.findViewById(R.id.update_event_view_delete_textview).performClick();
        // Deleting the middle event shows a menu; item 1 removes it and the one after, so the
        // refreshed three days hold only 1 event.
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview), 1);
        assertEquals(MainActivity.class.getName(), nextStarted(update).getComponent().getClassName());
        call(cb -> EventService.listEventPeriod(context, period, cb));
        assertEquals(1, EventDao.getInstance(context).findByDate(tomorrow, LocalDate.parse(tomorrow).plusDays(2).toString()).size());
    }

    @Test
    public void editOnlyTitleMemoOrTimeFromASuggestedFreeSlot() {
        String guest = signIn();
        signIn();
        Events event = create("评审", tomorrow, "09:00:00", "10:00:00");
        invite(event, guest);
        String id = String.valueOf(event.getEvent_id());

        UpdateEventTitleActivity title = Robolectric.buildActivity(UpdateEventTitleActivity.class,
                new Intent().putExtra("event_id", id).putExtra("title", "评审")).setup().get();
        type(title, R.id.update_event_title_view_edittext, "终审");
        title.findViewById(R.id.update_event_title_view_save_imageview).performClick();
        await(title::isFinishing);
        UpdateEventMemoActivity memo = Robolectric.buildActivity(UpdateEventMemoActivity.class,
                new Intent().putExtra("event_id", id).putExtra("memo", "")).setup().get();
        type(memo, R.id.update_event_memo_view_edittext, "带样品");
        memo.findViewById(R.id.update_event_memo_view_save_imageview).performClick();
        await(memo::isFinishing);

        // The guest is passed as attenders, so suggested slots are computed for the pair.
        UpdateEventTimeActivity time = timeScreen(id, tomorrow, guest);
        ListView slots = time.findViewById(R.id.update_event_time_view_timerecommend_listview);
        // The first page must offer tomorrow at 08:00.
        assertTrue(visibleTexts(time).toString(), visibleTexts(time).contains(slot(LocalDate.parse(tomorrow), 8)));
        // Next page, whose first slot the result shows is 11:00, saved as 11:00 to 12:00.
        time.findViewById(R.id.update_event_time_view_next_imageview).performClick();
        clickItem(slots, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(time::isFinishing);

        // reread fetches from the server, so title, memo and time are all checked as the server
        // stored them.
        Events fromServer = reread(event);
        assertEquals("终审|带样品|11:00:00|12:00:00", fromServer.getEvent() + "|" + fromServer.getMemo() + "|"
                + fromServer.getBegintime() + "|" + fromServer.getEndtime());
    }

    @Test
    public void pagingBackFromTheSuggestedSlotsFetchesTheDaysBeforeTheFirst() {
        String guest = signIn();
        signIn();
        LocalDate day = LocalDate.now().plusDays(3);
        UpdateEventTimeActivity time = timeScreen(String.valueOf(create("评审", day.toString(), "09:00:00", "10:00:00")
                .getEvent_id()), day.toString(), guest);
        time.findViewById(R.id.update_event_time_view_previous_imageview).performClick();
        // Paging back from the first page reaches the day before, offering 19:00 there.
        await(() -> visibleTexts(time).contains(slot(day.minusDays(1), 19)));
    }

    /** The time screen of an event at 09:00-10:00 on the date, once its first page of free slots shows. */
    private UpdateEventTimeActivity timeScreen(String id, String date, String attenders) {
        // Timestamp.valueOf parses yyyy-mm-dd hh:mm:ss in the default time zone, matching how the
        // other Calendars here are built.
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(java.sql.Timestamp.valueOf(date + " 09:00:00").getTime());
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        // An empty user_id and the attenders' numbers go in as extras.
        UpdateEventTimeActivity time = Robolectric.buildActivity(UpdateEventTimeActivity.class, new Intent()
                .putExtra("event_id", id).putExtra("user_id", "").putExtra("start", start).putExtra("end", end)
                .putExtra("attenders", attenders)).setup().get();
        ListView slots = time.findViewById(R.id.update_event_time_view_timerecommend_listview);
        // Ready only when the adapter exists and holds the three slots of a page.
        await(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == 3);
        return time;
    }

    /** A suggested one-hour slot as the time screen shows it. */
    private static String slot(LocalDate day, int hour) {
        // Month and day unpadded, hours padded: March 5 at 8 gives 3月5日 08:00 - 09:00.
        return String.format("%d月%d日 %02d:00 - %02d:00", day.getMonthValue(), day.getDayOfMonth(), hour, hour + 1);
    }

    @Test
    public void readTheMemoAndOpenItsLink() {
        signIn();
        // link_url adds a link, which the memo screen's more-detail row opens.
        Events event = create("展会", tomorrow, "09:00:00", "17:00:00", "memo", "<p>入场须知</p>", "link_url", "http://expo.example/info");
        // A second user signs in, so the event is read by someone other than its creator.
        signIn();
        ReadEventActivity read = readEvent(String.valueOf(event.getEvent_id()));
        await(() -> visibleTexts(read).contains("展会"));
        // Tag 4 is the memo row.
        row(read, 4).performClick();
        ReadEventMemoActivity memo = open(read, ReadEventMemoActivity.class);
        assertEquals(View.VISIBLE, memo.findViewById(R.id.read_event_memo_view_webview).getVisibility());
        assertEquals(View.GONE, memo.findViewById(R.id.read_event_memo_view_prompt_textview).getVisibility());
        // The memo reaches the memo screen as the raw HTML.
        assertEquals("<p>入场须知</p>", memo.getIntent().getStringExtra("memo"));
        memo.findViewById(R.id.read_event_memo_view_more_detail_rl).performClick();
        Intent browser = nextStarted(memo);
        // More detail opens ACTION_VIEW on the event's link.
        assertEquals(Intent.ACTION_VIEW + " http://expo.example/info", browser.getAction() + " " + browser.getData());
    }

    @Test
    public void userProfileFromAnEventAddsAndDeletesTheFriend() {
        // The host is added on the server with a display name and profile text and never signs in
        // on this device.
        String host = nextPhone();
        TestSupport.server().addPublicUser(host, "pw", "主持人", "十年主持经验");
        signIn();
        ReadUserInfoActivity profile = Robolectric.buildActivity(ReadUserInfoActivity.class,
                new Intent().putExtra("user_id", host)).setup().get();
        TextView focus = profile.findViewById(R.id.read_userinfo_view_focus_textview);
        // Waits for the profile to load with the friend button in its add state.
        await(() -> visibleTexts(profile).contains("主持人") && "添加好友".equals(focus.getText().toString()));
        focus.performClick();
        await(() -> "删除好友".equals(focus.getText().toString()));
        focus.performClick();
        // Removing a friend needs confirmation; adding does not.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> "添加好友".equals(focus.getText().toString()));
        assertEquals(context.getString(R.string.del_friend_success), toast());

        // Row 2 opens the screen with the full profile text.
        clickItem(profile.findViewById(R.id.read_userinfo_view_listview), 2);
        ReadUserMoreActivity more = open(profile, ReadUserMoreActivity.class);
        assertEquals("十年主持经验", ((TextView) more.findViewById(R.id.read_userinfo_more_view_textview)).getText().toString());
    }

    @Test
    public void shareAnEventAsAQrImage() {
        // Mounted storage so the share image can be written to a file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        signIn();
        Events event = create("分享会", tomorrow, "09:00:00", "10:00:00", "location", "礼堂");
        ReadEventActivity read = readEvent(String.valueOf(event.getEvent_id()));
        await(() -> visibleTexts(read).contains("分享会"));
        read.findViewById(R.id.read_event_view_share_imageview).performClick();
        SocialShareActivity share = open(read, SocialShareActivity.class);
        assertEquals(SocialShareActivity.SHARE_TYPE_PREVIEW, share.getIntent().getIntExtra("share_type", 0));
        // The share screen gets the path of a non-empty image file it was given.
        assertTrue(new java.io.File(share.getIntent().getStringExtra("file_path")).length() > 0);
        share.findViewById(R.id.social_share_view_preview_imageview).performClick();
        ReadShareQRCodeActivity qr = open(share, ReadShareQRCodeActivity.class);
        // The QR screen must have drawn an image.
        assertTrue(((ImageView) qr.findViewById(R.id.read_share_qrcode_view_qrcode_imageview)).getDrawable() != null);
    }

    @Test
    public void scanningACheckInCodeChecksInAndAnIdCodeOpensTheEvent() {
        String guest = signIn();
        signIn();
        Events event = create("签到会", tomorrow, "09:00:00", "10:00:00");
        invite(event, guest);
        signIn(guest);
        // the scanner's beep only plays in normal ringer mode; its sound is a device here
        ((android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        // A check: prefix with the event id checks the signed-in guest in and ends on a
        // ConfirmDialog with the success message.
        scan.handleDecode(new Result("check:" + event.getEvent_id(), null, null, BarcodeFormat.QR_CODE), null);
        await(() -> ShadowDialog.getLatestDialog() instanceof com.melderio.eventship.view.ConfirmDialog && context.getString(R.string.event_check_in_success)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));

        scan = Robolectric.buildActivity(ScanQRCodeActivity.class).setup().get();
        // Text carrying ID: followed by the event id opens that event in the reader instead.
        scan.handleDecode(new Result("分享会\nID:" + event.getEvent_id(), null, null, BarcodeFormat.QR_CODE), null);
        Intent read = nextStarted(scan);
        assertEquals(ReadEventActivity.class.getName() + " " + event.getEvent_id(),
                read.getComponent().getClassName() + " " + read.getStringExtra("event_id"));
    }

    // ---- helpers ----

    private static String nextPhone() {
        // Fixed prefix plus four digits taken from the counter.
        return "1361010" + String.format("%04d", phones++ % 10000);
    }

    private String signIn() {
        return signIn(nextPhone());
    }

    /** Signs up the number if it is new, else logs in again as it. */
    private String signIn(String phone) {
        // Called and its result dropped, so any setup it does is done before signing in.
        TestSupport.server();
        // A new number is signed up via TestSupport; a known one logs in again through UserApi
        // with the MD5 of the same password.
        if (!known.contains(phone)) {
            TestSupport.signIn(context, phone, "pw");
            known.add(phone);
        } else {
            ContentValues login = new ContentValues();
            login.put("user_id", phone);
            login.put("password", com.melderio.eventship.util.Md5Utils.md5("pw"));
            call(cb -> com.melderio.eventship.service.api.UserApi.login(context, login, cb));
        }
        return phone;
    }

    /**
     * One list per test instance, so numbers from other tests are never in it.
     */
    private final List<String> known = new ArrayList<String>();

    private Events create(String title, String date, String begin, String end, String... fields) {
        // Defaults are a one-day event with attenders visible and relaying allowed; later pairs
        // override them as Strings.
        ContentValues values = new ContentValues();
        values.put("event", title);
        values.put("startdate", date);
        values.put("untildate", date);
        values.put("begintime", begin);
        values.put("endtime", end);
        values.put("attendervisibility", 1);
        values.put("relayable", 1);
        // fields are read as key and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            values.put(fields[i], fields[i + 1]);
        }
        // The created event as the server returns it, id included.
        return (Events) call(cb -> EventService.createEvent(context, values, cb));
    }

    /** A daily series from tomorrow, 08:00-09:00, of the given number of events. */
    private void createDaily(String title, int times) {
        // The repeat key is spelled as the service reads it; untildate equals the start, so times
        // alone sets the length.
        ContentValues repeat = new ContentValues();
        repeat.put("event", title);
        repeat.put("startdate", tomorrow);
        repeat.put("untildate", tomorrow);
        repeat.put("begintime", "08:00:00");
        repeat.put("endtime", "09:00:00");
        repeat.put("repeatpatten", "daily");
        repeat.put("times", times);
        call(cb -> EventService.createRepeatEvent(context, repeat, cb));
    }

    private void invite(Events event, String phones) {
        ContentValues values = new ContentValues();
        values.put("event_id", event.getEvent_id());
        values.put("attenders", phones);
        // The numbers double as the names.
        values.put("attenders_name", phones);
        call(cb -> EventService.inviteAttenders(context, values, cb));
    }

    private Events reread(Events event) {
        ContentValues values = new ContentValues();
        values.put("event_id", event.getEvent_id());
        // Refreshes the local copy from the server, so the DAO read after it reflects the server.
        call(cb -> EventService.readEvent(context, values, cb));
        return EventDao.getInstance(context).find(event.getEvent_id());
    }

    private int status(Events event) {
        // The first invitation for the event; NoSuchElementException if there is none.
        return InvitationDao.getInstance(context).findAll().stream()
                .filter(i -> i.getEvent_id() == event.getEvent_id()).findFirst().get().getStatus();
    }

    /** Long-presses the invitation and picks the menu item. */
    private void answer(InvitationActivity list, ListView after, Events event, int item) {
        // Starts at 1, so position 0 is never examined; the loop relies on the event being listed.
        int position = 1;
        while (((com.melderio.eventship.javabean.Invitation) after.getAdapter().getItem(position)).getEvent_id() != event.getEvent_id()) {
            position++;
        }
        // Status captured first so item 0 can wait for it to change; other items leave the
        // following dialog to the caller.
        int before = status(event);
        // The listener is invoked directly with a null view.
        after.getOnItemLongClickListener().onItemLongClick(after, null, position, position);
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.custom_menu_dialog_view_listview), item);
        if (item == 0) {
            await(() -> status(event) != before);
        }
    }

    private ReadEventActivity readEvent(String eventId) {
        // A null eventId is passed as a null String extra.
        return Robolectric.buildActivity(ReadEventActivity.class, new Intent().putExtra("event_id", eventId)).setup().get();
    }

    /** Opens the attender screen from the event once the event's own attender request has landed (it rewrites them). */
    private ReadEventAttenderActivity attenders(long eventId, int count) {
        // Clearing the local rows and then waiting for the count ensures the reader's own request
        // has written them before the list opens.
        AttenderDao.getInstance(context).deleteByEventId(eventId);
        ReadEventActivity read = readEvent(String.valueOf(eventId));
        await(() -> visibleTexts(read).contains(count + "人"));
        // Tag 5 is the attender row.
        row(read, 5).performClick();
        ReadEventAttenderActivity attenders = open(read, ReadEventAttenderActivity.class);
        // The list is ready once its progress bar is gone.
        await(() -> attenders.findViewById(R.id.read_event_attender_view_progressbar).getVisibility() == View.GONE);
        return attenders;
    }

    /** The first content row of ReadEventActivity of the given type (its tag). */
    private static View row(ReadEventActivity read, int type) {
        LinearLayout content = read.findViewById(R.id.read_event_view_content_ll);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Integer.valueOf(type).equals skips rows with a null or non-Integer tag.
            if (Integer.valueOf(type).equals(content.getChildAt(i).getTag())) {
                return content.getChildAt(i);
            }
        }
        // Fails the test when no row has the tag.
        throw new AssertionError("no row " + type);
    }

    /** Presses the digits on the invite screen's own keypad. */
    private static void keys(Activity choose, String digits) {
        for (char digit : digits.toCharArray()) {
            // digit - '0' indexes the ids; a non-digit character throws
            // ArrayIndexOutOfBoundsException.
            choose.findViewById(new int[] { R.id.keyboard_num0, R.id.keyboard_num1, R.id.keyboard_num2, R.id.keyboard_num3,
                    R.id.keyboard_num4, R.id.keyboard_num5, R.id.keyboard_num6, R.id.keyboard_num7, R.id.keyboard_num8,
                    R.id.keyboard_num9 }[digit - '0']).performClick();
        }
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void clickItem(View list, int position) {
        ((ListView) list).performItemClick(null, position, position);
        // Idling runs work the click posted, such as dialogs and started screens.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        // Idling first lets a pending toast be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return TestSupport.toast();
    }

    private static Dialog picker(Activity activity) {
        // Pending fragment transactions run first so the picker fragment's dialog exists before it
        // is fetched.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pickTime(Activity activity, int row, int hour, int minute) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) picker(activity);
        // The TimePicker is the view set on the AlertDialog, which the shadow returns.
        TimePicker time = (TimePicker) shadowOf(dialog).getView();
        time.setHour(hour);
        time.setMinute(minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(Activity activity, int row, LocalDate date) {
        activity.findViewById(row).performClick();
        DatePickerDialog dialog = (DatePickerDialog) picker(activity);
        // DatePicker months are 0-based, hence minus one.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the screen the activity just started, with the intent it gave. */
    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Asserts the class, then builds the screen with the same intent so its extras carry over.
        Intent next = nextStarted(from);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Hands the finished sub-screen's result back to the screen that started it. */
    private static void answer(Activity from, Activity sub) {
        // Idling lets the finish happen before isFinishing is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sub.isFinishing());
        // The sub-screen was built from the intent the caller started, so sub.getIntent() matches
        // it for receiveResult.
        shadowOf(from).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the event form's memo and visibility through their own screens, as the create and edit forms share them. */
    private void setMemoAndVisibility(Activity form, String text, int visibilityRow) {
        // Memo first, then visibility, each through its own screen with its result returned to the
        // form.
        form.findViewById(R.id.set_event_memo_layout_ll).performClick();
        CreateEventMemoActivity memo = open(form, CreateEventMemoActivity.class);
        type(memo, R.id.create_event_memo_view_edittext, text);
        memo.findViewById(R.id.create_event_memo_view_save_imageview).performClick();
        answer(form, memo);
        form.findViewById(R.id.set_event_permission_layout_event_visibility_ll).performClick();
        CreateEventVisibilityActivity visibility = open(form, CreateEventVisibilityActivity.class);
        // visibilityRow is a row position in the visibility list.
        clickItem(visibility.findViewById(R.id.create_event_visibility_view_listview), visibilityRow);
        answer(form, visibility);
    }
}
