package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.toast;
import static com.melderio.eventship.TestSupport.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.message.ChatActivity;
import com.melderio.eventship.activity.message.ChooseLocalFileActivity;
import com.melderio.eventship.activity.message.ChooseLocalPhotoActivity;
import com.melderio.eventship.activity.message.FeedUpdateActivity;
import com.melderio.eventship.activity.message.PreviewCameraImageActivity;
import com.melderio.eventship.activity.message.PreviewSelectedImageActivity;
import com.melderio.eventship.activity.read.ReadChatTextActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.ReadEventFavoritesActivity;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.TTSPushHandleIntentService;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.SettingsPrefs;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

/** Event chat, feeds, favourites and push messages, against the server replacement. */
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        // the app's own logout drops the data singletons, which outlive a test otherwise
        LogoutServiceStopper.stopServicesOnLogout(context);
        server.stop();
        System.clearProperty(HttpClient.SERVER_PROPERTY);
    }

    private JSONObject call(String path, String... kv) {
        return TestSupport.post(server, path, kv);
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

    /** The stored messages in the given unsent state. */
    private ArrayList<EventMessage> stored(int unsent) {
        ArrayList<EventMessage> messages = new ArrayList<EventMessage>();
        for (EventMessage m : stored()) {
            if (m.getUnsent() == unsent) {
                messages.add(m);
            }
        }
        return messages;
    }

    private static void touch(View view, int action, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void chatShowsNewestMessagesAndPullingDownFetchesOlder() throws Exception {
        for (int i = 0; i < 35; i++) {
            taSays("m" + i);
        }
        org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone's screen
        ChatActivity chat = openChat();
        ListView list = chat.findViewById(R.id.message_chat_view_msglistview);
        await(() -> rows(list) == 30);
        assertEquals("m5", stored().get(0).getContent());

        touch(list, MotionEvent.ACTION_DOWN, 3000); // a pull that starts low on the screen
        touch(list, MotionEvent.ACTION_MOVE, 4500);
        touch(list, MotionEvent.ACTION_MOVE, 4500);
        touch(list, MotionEvent.ACTION_UP, 4500);
        await(() -> rows(list) == 35);
        assertEquals("m0", stored().get(0).getContent());
    }

    /** Taps item position of the menu dialog shown last. */
    private static void chooseMenu(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.custom_menu_dialog_view_listview);
        items.performItemClick(items.getChildAt(position), position, position);
    }

    /** Chat row index (after the header) whose message matches text; its view on screen. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getFirstVisiblePosition() + i - list.getHeaderViewsCount();
            Object item = position >= 0 && position < rows(list) ? list.getAdapter().getItem(position + list.getHeaderViewsCount()) : null;
            if (item instanceof EventMessage && text.equals(((EventMessage) item).getContent())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static File picture(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private String storedFile(String key) throws Exception {
        try (InputStream in = new URL(server.url() + "/file/" + URLEncoder.encode(key, "UTF-8")).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    /** Opens the more panel and taps its item (0 photos, 1 camera, 2 file). */
    private static Intent more(ChatActivity chat, int item) {
        chat.findViewById(R.id.message_chat_view_input_more_imageview).performClick();
        await(() -> chat.findViewById(R.id.f_event_chat_view_input_more_gridview) != null);
        GridView grid = chat.findViewById(R.id.f_event_chat_view_input_more_gridview);
        grid.performItemClick(null, item, item);
        return shadowOf(chat).getNextStartedActivity();
    }

    /** The request thread stores the sent message; its placeholder row goes later, on the main looper. */
    private void awaitSent(int contentType, int count) {
        await(() -> {
            int sent = 0, placeholders = 0;
            for (EventMessage m : stored()) {
                sent += m.getContent_type() == contentType && m.getUnsent() == 0 ? 1 : 0;
                placeholders += m.getContent_type() == contentType && m.getUnsent() != 0 ? 1 : 0;
            }
            return sent == count && placeholders == 0;
        });
    }

    @Test
    public void sendingTextWithEmojiAndMentionThenAFailedSendIsRetried() throws Exception {
        taSays("你好");
        ChatActivity chat = openChat();
        ListView list = chat.findViewById(R.id.message_chat_view_msglistview);
        EditText input = chat.findViewById(R.id.message_chat_view_input_edittext);
        View send = chat.findViewById(R.id.message_chat_view_send_button);
        await(() -> rows(list) == 1);
        // empty input: the send button is not shown
        assertTrue(send.getVisibility() != View.VISIBLE);

        await(() -> row(list, "你好").findViewById(R.id.listview_item_chat_icon_imageview).performLongClick()
                && input.getText().toString().contains("@TA"));
        input.getText().append("晚上见");
        chat.findViewById(R.id.message_chat_view_input_emotion_imageview).performClick();
        ViewPager pager = chat.findViewById(R.id.message_chat_view_input_emotion_pager);
        await(() -> pager.getChildAt(0) != null);
        ((GridView) pager.getChildAt(0)).performItemClick(null, 1, 1);
        String text = input.getText().toString();
        assertEquals(" @TA 晚上见[调皮]", text);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        assertEquals(1, stored().get(1).getUnsent());
        awaitSent(0, 2);
        assertEquals(text, stored().get(1).getContent());
        assertEquals("", input.getText().toString());

        System.setProperty(HttpClient.SERVER_PROPERTY, "http://127.0.0.1:9");
        input.setText("再说一遍");
        send.performClick();
        await(() -> stored(2).size() == 1);
        list.setSelection(list.getCount() - 1);  // scrolled down to it
        await(() -> row(list, "再说一遍") != null && row(list, "再说一遍")
                .findViewById(R.id.listview_item_chat_unsent_status_imageview).getVisibility() == View.VISIBLE);
        View retry = row(list, "再说一遍").findViewById(R.id.listview_item_chat_unsent_status_imageview);
        System.setProperty(HttpClient.SERVER_PROPERTY, server.url());
        retry.performClick();
        awaitSent(0, 3);
        assertEquals("再说一遍", stored().get(2).getContent());
        assertEquals(0, stored(2).size());
    }

    /** The phone's pictures, as MediaStore lists them. */
    public static class Media extends ContentProvider {
        static MatrixCursor rows;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void photosFromGalleryAndCameraAreScaledUploadedAndSent() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        Media.rows = new MatrixCursor(new String[] { "_data", "_size", "datetaken", "date_added", "date_modified",
                "latitude", "longitude" });
        for (int i = 0; i < 4; i++) {
            File photo = picture(new File(dcim, "p" + i + ".png"), 1200);
            Media.rows.addRow(new Object[] { photo.getPath(), photo.length(), System.currentTimeMillis(), 0, 0, 0, 0 });
        }
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // a token the file store no longer takes: dropped, a new one fetched, the upload retried
        QiniuHelper.saveUploadToken(context, "expired");
        ChatActivity chat = openChat();

        Intent pick = more(chat, 0);
        ChooseLocalPhotoActivity picker = Robolectric.buildActivity(ChooseLocalPhotoActivity.class, pick).setup().get();
        GridView grid = picker.findViewById(R.id.choose_local_photo_view_gridview);
        await(() -> grid.getAdapter() != null);
        // none was taken in the event's time: the grid holds only "more", which shows all
        grid.performItemClick(null, 0, 0);
        for (int i = 0; i < 4; i++) {
            grid.performItemClick(null, i, i);
        }
        assertEquals("最多支持选择3张图片", toast());
        picker.findViewById(R.id.choose_local_photo_view_preview_textview).performClick();
        Intent previewIntent = shadowOf(picker).getNextStartedActivity();
        // a copy, as the extras would be parcelled across screens
        Intent parcelled = new Intent(previewIntent).putStringArrayListExtra("selected_list",
                new ArrayList<String>(previewIntent.getStringArrayListExtra("selected_list")));
        PreviewSelectedImageActivity preview = Robolectric.buildActivity(PreviewSelectedImageActivity.class,
                parcelled).setup().get();
        ((android.widget.CheckBox) preview.findViewById(R.id.preview_local_selected_photo_view_checkbox)).setChecked(false);
        preview.findViewById(R.id.preview_local_selected_photo_view_back_imageview).performClick();
        shadowOf(picker).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        picker.findViewById(R.id.choose_local_photo_save_imageview).performClick();
        await(picker::isFinishing);
        Intent picked = shadowOf(picker).getResultIntent();
        ArrayList<String> keys = picked.getStringArrayListExtra("key_list");
        assertEquals(2, keys.size());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ttsharing/cache/" + keys.get(0)).exists());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        awaitSent(1, 2);
        assertEquals(read(new File(picked.getStringArrayListExtra("file_path_list").get(0))), storedFile(keys.get(0)));

        Intent camera = more(chat, 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800);
        // the chat screen is rebuilt from its saved state while the camera is in front
        Bundle saved = new Bundle();
        ReflectionHelpers.callInstanceMethod(chat, "onSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, saved));
        chat = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup(saved).get();
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Intent previewCamera = shadowOf(chat).getNextStartedActivity();
        PreviewCameraImageActivity shot = Robolectric.buildActivity(PreviewCameraImageActivity.class, previewCamera)
                .setup().get();
        shot.findViewById(R.id.preview_camera_photo_view_save_imageview).performClick();
        await(shot::isFinishing);
        shadowOf(chat).receiveResult(previewCamera, Activity.RESULT_OK, shadowOf(shot).getResultIntent());
        awaitSent(1, 3);
        String key = shadowOf(shot).getResultIntent().getStringExtra("key");
        assertEquals(key, stored().get(2).getContent());
        assertTrue(storedFile(key).length() > 0);
    }

    @Test
    public void aFileIsChosenFromItsFolderUploadedAndSent_overTenMegabytesRefused() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.bin"), "rw")) {
            big.setLength(11L * 1024 * 1024);
        }
        File doc = new File(root, "docs/plan.txt");
        doc.getParentFile().mkdirs();
        java.nio.file.Files.write(doc.toPath(), "agenda".getBytes("UTF-8"));
        ChatActivity chat = openChat();

        Intent choose = more(chat, 2);
        ChooseLocalFileActivity chooser = Robolectric.buildActivity(ChooseLocalFileActivity.class, choose).setup().get();
        ListView files = chooser.findViewById(R.id.choose_local_file_view_listview);
        tapFile(files, "big.bin");
        assertEquals(chooser.getString(R.string.file_size_no_support), toast());
        tapFile(files, "docs");
        tapFile(files, "plan.txt");
        chooser.findViewById(R.id.choose_local_file_view_save_imageview).performClick();
        shadowOf(chat).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        awaitSent(9, 1);
        EventMessage sent = stored().get(0);
        assertEquals("plan.txt", sent.getFilename());
        assertEquals(6, sent.getSize());
        assertEquals("agenda", storedFile(sent.getContent()));
    }

    private static void tapFile(ListView files, String name) {
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (name.equals(((java.util.Map<?, ?>) files.getAdapter().getItem(i)).get("name"))) {
                files.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void copyMarkImportantAndTheEventsFavouritesWhereTheCreatorRemovesOne() throws Exception {
        taSays("记住这个");
        TestSupport.sendFile(server, taToken, eventId, 1, "a.png", "PNGDATA".getBytes());
        ChatActivity chat = openChat();
        ListView list = chat.findViewById(R.id.message_chat_view_msglistview);
        await(() -> row(list, "记住这个") != null && row(list, "ka.png") != null);
        row(list, "记住这个").findViewById(R.id.listview_item_chat_content_rl).performLongClick();
        chooseMenu(0);
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("记住这个", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        row(list, "记住这个").findViewById(R.id.listview_item_chat_content_rl).performLongClick();
        chooseMenu(1);
        await(() -> chat.getString(R.string.add_to_favorites_success).equals(toast()));
        row(list, "ka.png").findViewById(R.id.listview_item_chat_content_rl).performLongClick();
        chooseMenu(0);
        await(() -> stored().get(1).getStatus() == 9);

        chat.findViewById(R.id.message_chat_view_favorites_ll).performClick();
        ReadEventFavoritesActivity favourites = Robolectric.buildActivity(ReadEventFavoritesActivity.class,
                nextStarted(chat)).setup().get();
        ListView favouriteList = favourites.findViewById(R.id.read_event_favorites_view_draglistview);
        await(() -> rows(favouriteList) == 2);
        // one page held them all; the footer still offers to look for more
        assertEquals(favourites.getString(R.string.drop_down_list_footer_default_text), ((TextView) favouriteList
                .findViewById(R.id.draglistview_footer_prompt_textview)).getText().toString());
        favourites.findViewById(R.id.read_event_favorites_view_title_textview).performClick();
        ListView tabs = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.quick_action_view_listview);
        tabs.performItemClick(null, 1, 1);
        // the picture tab's first visit reloads the shared page; let it land before acting on rows
        await(() -> !(Boolean) ReflectionHelpers.getField(favourites, "loadingPicture"));
        com.melderio.eventship.view.XListView pictures = favourites.findViewById(R.id.read_event_favorites_view_picture_xlistview);
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals(1, pictures.getAdapter().getCount());
        tabs.performItemClick(null, 0, 0);
        // a list refresh that lands after the picture tab was chosen leaves that tab shown
        ((com.melderio.eventship.view.DragListView) favouriteList).startRefresh();
        tabs.performItemClick(null, 1, 1);
        await(() -> !(Boolean) ReflectionHelpers.getField(favourites, "loadingList"));
        assertEquals(View.VISIBLE, pictures.getVisibility());
        assertEquals(View.GONE, favouriteList.getVisibility());
        tabs.performItemClick(null, 0, 0);

        int text = favouriteList.getHeaderViewsCount() + ("记住这个".equals(((EventMessage) favouriteList.getAdapter()
                .getItem(favouriteList.getHeaderViewsCount())).getContent()) ? 0 : 1);
        favouriteList.performItemClick(null, text, text);
        ReadChatTextActivity reader = Robolectric.buildActivity(ReadChatTextActivity.class, nextStarted(favourites))
                .setup().get();
        assertTrue(visibleTexts(reader).contains("记住这个"));
        favouriteList.getOnItemLongClickListener().onItemLongClick(favouriteList, null, text, text);
        chooseMenu(0);
        await(() -> rows(favouriteList) == 1);
        assertEquals(0, call("/timeline/get_message", "access_token", myToken, "message_id",
                String.valueOf(stored().get(0).getId())).getJSONObject("message").getInt("status"));
    }

    private Intent push(String action, String extra) {
        Intent intent = new Intent(action);
        intent.putExtra(JPushInterface.EXTRA_TITLE, "标题");
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, "内容");
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void customPushMessagesNotifyByPushType() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":0,\"event_id\":\"" + eventId + "\"}");
        Intent event = opens(shadowOf(nm).getNotification(1));
        assertEquals(ReadEventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(String.valueOf(eventId), event.getStringExtra("event_id"));
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":2}");
        assertEquals(MainActivity.class.getName(), opens(shadowOf(nm).getNotification(1)).getComponent().getClassName());
        nm.cancelAll();
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":5}");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        SettingsPrefs.putBoolean(context, "setting_receive_new_push", false);
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"push_type\":2}");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}");
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushedChatMessageIsFetchedStoredAndItsNotificationOpensTheChat() throws Exception {
        taSays("先到");
        long feedId = call("/timeline/my", "access_token", myToken).getJSONArray("feeds").getJSONObject(0).getLong("id");
        Intent open = new Intent(context, ChatActivity.class).putExtra("feed_id", feedId)
                .putExtra("event_id", String.valueOf(eventId));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // the chat is on top, the screen locked; it is noon (no quiet hours)
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName(context, ChatActivity.class);
        shadowOf((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(task));
        shadowOf((android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", ((12 - hour + 36) % 24) - 12)));
        long id = taSays("@我 开会了").getLong("id");

        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"message\":" + id + ",\"event_id\":" + eventId
                + ",\"push_type\":2}");
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TTSPushHandleIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(TTSPushHandleIntentService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(nm).getNotification(0) != null);
        Notification notification = shadowOf(nm).getNotification(0);
        assertTrue(notification.sound != null);
        assertEquals("@我 开会了", EventMessageDao.getInstance(context).find(id).getContent());
        assertEquals("@我 开会了", FeedUpdateDao.getInstance(context).find(feedId).getMessage());
        boolean changed = false;
        for (Intent b : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            changed |= "com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE".equals(b.getAction());
        }
        assertTrue(changed);

        Intent chatAgain = opens(notification);
        assertEquals(ChatActivity.class.getName(), chatAgain.getComponent().getClassName());
        ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, chatAgain).setup().get();
        ListView list = opened.findViewById(R.id.message_chat_view_msglistview);
        await(() -> row(list, "@我 开会了") != null);
        assertTrue(visibleTexts(opened).contains("聚会"));
    }

    @Test
    public void feedListRefreshesMarksNewPinsHidesLoadsMoreAndOpens() throws Exception {
        long other = call("/event/create", "access_token", taToken, "event", "球赛", "startdate", "2030-06-01",
                "begintime", "09:00:00", "untildate", "2030-06-01", "endtime", "10:00:00").getJSONObject("event").getLong("event_id");
        call("/event/invite", "access_token", taToken, "event_id", String.valueOf(other), "attenders", "13800000001");
        taSays("一");
        FeedUpdateActivity feeds = Robolectric.buildActivity(FeedUpdateActivity.class).setup().get();
        ListView list = feeds.findViewById(R.id.feedupdate_view_draglistview);
        await(() -> rows(list) == 2);
        FeedUpdateDao dao = FeedUpdateDao.getInstance(context);
        long chatFeed = dao.findIdByFeedId(eventId);

        // mark all read, then a new message marks its feed again after a pull
        feeds.findViewById(R.id.feedupdate_view_cleanup_imageview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> dao.getNewFeedUpdateCount() == 0);
        taSays("二");
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 3000);
        touch(list, MotionEvent.ACTION_UP, 3000);
        await(() -> { // stored on the request thread; wait for the list that shows it too
            for (int i = 0; i < rows(list); i++) {
                com.melderio.eventship.javabean.FeedUpdate f = (com.melderio.eventship.javabean.FeedUpdate) list.getAdapter()
                        .getItem(list.getHeaderViewsCount() + i);
                if (f.getId() == chatFeed) {
                    // the refresh deletes the stored feeds before it inserts them again
                    com.melderio.eventship.javabean.FeedUpdate stored = dao.find(chatFeed);
                    return stored != null && stored.getHas_new() == 1 && f.getHas_new() == 1 && "二".equals(f.getMessage());
                }
            }
            return false;
        });

        // pin the invitation, then hide it
        int invite = list.getHeaderViewsCount() + (((com.melderio.eventship.javabean.FeedUpdate) list.getAdapter()
                .getItem(list.getHeaderViewsCount())).getId() == chatFeed ? 1 : 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, invite, invite);
        chooseMenu(0);
        await(() -> ((com.melderio.eventship.javabean.FeedUpdate) list.getAdapter().getItem(list.getHeaderViewsCount()))
                .getPriority() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getHeaderViewsCount(), 0);
        chooseMenu(1);
        await(() -> rows(list) == 1);

        list.findViewById(R.id.draglistview_footer_rl).performClick();
        await(() -> feeds.getString(R.string.drop_down_list_footer_no_more_text).equals(((TextView) list
                .findViewById(R.id.draglistview_footer_prompt_textview)).getText().toString()));

        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent chat = nextStarted(feeds);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(eventId), chat.getStringExtra("event_id"));
        assertEquals(chatFeed, chat.getLongExtra("feed_id", 0));
    }
}
