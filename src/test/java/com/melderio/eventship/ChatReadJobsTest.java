/*
 * Drives the chat reading screens end to end against a fake server under Robolectric. setUp signs
 * me into the app, then has ta log in through the server API, create one event and invite me, so
 * every test shares that event. The event's id keys both the chat screen and the files ta sends.
 * The picture test goes from ChatActivity rows into the picture reader, then back to the same chat
 * ListView for the file reader. completeDownload finishes each download by hand, because the
 * shadow DownloadManager only records requests. The second test reaches the same event from the
 * feed list instead of the chat.
 */
package com.melderio.eventship;

import static com.melderio.eventship.TestSupport.await;
import static com.melderio.eventship.TestSupport.nextStarted;
import static com.melderio.eventship.TestSupport.toast;
import static com.melderio.eventship.TestSupport.visibleTexts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.eventship.activity.message.ChatActivity;
import com.melderio.eventship.activity.message.FeedUpdateActivity;
import com.melderio.eventship.activity.read.ReadChatFileActivity;
import com.melderio.eventship.activity.read.ReadChatPictureActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.SocialShareActivity;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.server.FakeServer;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.view.GalleryWidget.GalleryViewPager;
import com.melderio.eventship.view.TouchView.TouchImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

/** Reading picture and file messages; an invitation feed opens its event. */
@RunWith(RobolectricTestRunner.class)
public class ChatReadJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An 11-digit id: the prefix plus a number in 1000000..9999999, so nextInt returning 0 gives
     * 13901000000; the different prefixes keep me and ta apart within a run.
     */
    private final String me = "1390" + (1000000 + new Random().nextInt(9000000));
    private final String ta = "1391" + (1000000 + new Random().nextInt(9000000));
    private FakeServer server;
    private String taToken;
    private long eventId;

    /** I sign in through the app; TA creates an event and invites me. */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.server();
        // Reported as mounted before sign-in, so external storage counts as available for the
        // download destinations used later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.signIn(context, me, "secret1");
        server.addPublicUser(ta, "pw", "TA", "");
        // ta's token comes straight from the server, not from the app, so ta's calls never pass
        // through the signed-in app session.
        taToken = call("/user/login", "user_id", ta, "password", "pw").getString("access_token");
        eventId = call("/event/create", "access_token", taToken, "event", "聚会", "startdate", "2030-05-06",
                "begintime", "09:00:00", "untildate", "2030-05-06", "endtime", "10:00:00")
                .getJSONObject("event").getLong("event_id");
        // This invitation is the only link between me and the event, and it is what the feed test
        // later clicks.
        call("/event/invite", "access_token", taToken, "event_id", String.valueOf(eventId), "attenders", me);
    }

    @After
    public void tearDown() {
        // Runs after every test, so whatever stopServicesOnLogout stops does not carry into the
        // next test.
        LogoutServiceStopper.stopServicesOnLogout(context);
    }

    private JSONObject call(String path, String... kv) {
        return TestSupport.post(server, path, kv);
    }

    /**
     * Sends as ta into the event from setUp; the test below uses contentType 1 for pictures and 9
     * for the plain-text file.
     */
    private void taSends(int contentType, String filename, byte[] bytes) {
        TestSupport.sendFile(server, taToken, eventId, contentType, filename, bytes);
    }

    /**
     * The height is half the width, so png(600) is a 600x300 image; different widths give byte
     * arrays of different lengths, which lets the size label be tied to one picture.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The content view of the chat row showing the message with this content, scrolled to. */
    private static View content(ListView list, String key) {
        // Each position is selected and the main looper idled so the ListView lays out that
        // stretch; only on-screen children carry a tag to compare. Returns null when no row's
        // EventMessage content equals key.
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View view = list.getChildAt(i).findViewById(R.id.listview_item_chat_content_rl);
                Object message = view == null ? null : view.getTag(R.id.listview_item_chat_content_rl);
                if (message instanceof EventMessage && key.equals(((EventMessage) message).getContent())) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * The download manager is a device: it fetches the last enqueued request into its destination and
     * broadcasts the stored id as done. Returns the saved file.
     */
    private File completeDownload(String expectedSource) throws Exception {
        // Picture and file downloads are both found through this one stored id; 0 is only the
        // fallback when nothing was stored.
        long id = SettingsPrefs.getLong(context, SettingsPrefs.DOWN_ATTACHMENT_IMAGE_ID, 0L);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        assertEquals(expectedSource, shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        // Fetches the bytes from the fake server at the request's URI and writes them to the
        // requested destination, which is the file the app reads afterwards.
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
        // The completion broadcast carries the same id, so the app can match it to its stored
        // download and report the saved path.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        await(() -> ("已保存到：" + Uri.fromFile(file)).equals(toast()));
        return file;
    }

    private static void tap(View view, long downTime) {
        // A down and an up 50 ms apart at (50, 50) make one tap; two calls 100 ms apart form the
        // double tap used below.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    @Test
    public void pictureMessagePagesZoomsDownloadsTheOriginalAndShares_fileMessageDownloadsAndOpens() throws Exception {
        // Two pictures and then a text file are sent, so the picture reader pages over exactly two
        // items and the file is not one of them.
        byte[] first = png(600);
        taSends(1, "a.png", first);
        taSends(1, "b.png", png(800));
        taSends(9, "plan.txt", "agenda".getBytes("UTF-8"));
        Intent open = new Intent(context, ChatActivity.class).putExtra("feed_id", 0L)
                .putExtra("event_id", String.valueOf(eventId));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ListView list = chat.findViewById(R.id.message_chat_view_msglistview);
        // Rows are matched by the content the chat holds for each message, which carries a leading
        // k before the file name.
        await(() -> content(list, "kb.png") != null && content(list, "kplan.txt") != null);

        content(list, "kb.png").performClick();
        ReadChatPictureActivity picture = Robolectric.buildActivity(ReadChatPictureActivity.class,
                nextStarted(chat)).setup().get();
        TextView index = picture.findViewById(R.id.read_chat_picture_view_index_prompt_textview);
        // b.png is the later of the two pictures, so the reader opens on page 2 of 2.
        assertEquals("2/2", index.getText().toString());
        GalleryViewPager pager = picture.findViewById(R.id.read_chat_picture_view_galleryviewpager);
        // Taps sent before the current image view has a visible drawable would not zoom anything,
        // so the test waits for it first.
        await(() -> pager.currentImageView != null && pager.currentImageView.getDrawable() != null
                && pager.currentImageView.getVisibility() == View.VISIBLE);
        // a double tap zooms in; paging back shows the first picture and leaves the second unzoomed
        long now = SystemClock.uptimeMillis();
        tap(pager.currentImageView, now);
        tap(pager.currentImageView, now + 100);
        // The zoomed view is kept, because after paging, currentImageView points at the first
        // picture's view.
        TouchImageView zoomed = pager.currentImageView;
        assertFalse(zoomed.isOriginalScale());
        pager.setCurrentItem(0);
        assertEquals("1/2", index.getText().toString());
        // The size label follows the page: it shows the first picture's byte count formatted by
        // FileUtil.
        assertEquals(FileUtil.formatFileSize(first.length), ((TextView) picture.findViewById(R.id.read_chat_picture_view_filesize_textview))
                .getText().toString());
        assertTrue(zoomed.isOriginalScale());

        picture.findViewById(R.id.read_chat_picture_view_download_imageview).performClick();
        await(() -> "开始下载...".equals(toast()));
        // The request points at the k-prefixed original, but it is saved under the plain name
        // a.png with identical bytes.
        File original = completeDownload(server.url() + "/file/ka.png");
        assertEquals("a.png", original.getName());
        assertArrayEquals(first, Files.readAllBytes(original.toPath()));
        // A second click on an original that is already saved enqueues nothing; it only reports
        // the existing path.
        picture.findViewById(R.id.read_chat_picture_view_download_imageview).performClick();
        assertEquals("原图已下载到:" + original.getPath(), toast());

        picture.findViewById(R.id.read_chat_picture_view_share_imageview).performClick();
        Intent share = nextStarted(picture);
        assertEquals(SocialShareActivity.class.getName(), share.getComponent().getClassName());
        // share_type 2, with the event title in the text and a picture file that exists locally.
        assertEquals(2, share.getIntExtra("share_type", 0));
        assertTrue(share.getStringExtra("content").contains("聚会"));
        assertTrue(new File(share.getStringExtra("file_path")).exists());

        // The chat list is still live behind the reader, so the file row is clicked there.
        content(list, "kplan.txt").performClick();
        ReadChatFileActivity file = Robolectric.buildActivity(ReadChatFileActivity.class, nextStarted(chat))
                .setup().get();
        assertTrue(visibleTexts(file).contains("plan.txt"));
        View name = file.findViewById(R.id.read_chat_file_view_filename_textview);
        name.performClick();
        await(() -> "开始下载...".equals(toast()));
        File saved = completeDownload(server.url() + "/file/kplan.txt");
        assertEquals("agenda", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Once the file is saved, the same click opens it instead of downloading it again, as an
        // ACTION_VIEW with the text MIME type.
        name.performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(saved), view.getData());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void anInvitationFeedOpensItsEventNotTheChat() {
        // No chat is opened here; the feed list comes up on its own and holds the invitation made
        // in setUp.
        FeedUpdateActivity feeds = Robolectric.buildActivity(FeedUpdateActivity.class).setup().get();
        ListView list = feeds.findViewById(R.id.feedupdate_view_draglistview);
        // Waits until the list has rows beyond its header and footer.
        await(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // The position equal to the header count is the first data row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent event = nextStarted(feeds);
        assertEquals(ReadEventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(String.valueOf(eventId), event.getStringExtra("event_id"));
        ReadEventActivity read = Robolectric.buildActivity(ReadEventActivity.class, event).setup().get();
        await(() -> visibleTexts(read).contains("聚会"));
    }
}
