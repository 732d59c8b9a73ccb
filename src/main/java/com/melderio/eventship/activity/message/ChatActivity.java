/*
 * Shows one event's group chat. Messages are read from the local database into a shared list,
 * drawn by the inner adapter as system, text, picture or file rows, and reread when a broadcast
 * reports that the message table changed or when a server fetch finishes. An outgoing message is
 * first inserted locally as a placeholder row with a numeric unsent state: 1 means sending, 2
 * means the upload or text send failed, and 3 means the file was uploaded but its chat message
 * failed. The row is then uploaded and sent, and it is deleted on success or marked for retry on
 * failure. The input bar switches between the keyboard, an emotion pager and a tool menu whose
 * picker, camera and file screens report back through onActivityResult. The draft text and the
 * open feed id are kept in application-wide maps.
 */
package com.melderio.eventship.activity.message;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyApplication;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.find.ScanQRCodeActivity;
import com.melderio.eventship.activity.read.ReadChatFileActivity;
import com.melderio.eventship.activity.read.ReadChatPictureActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.activity.read.ReadEventFavoritesActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.api.BitmapCallback;
import com.melderio.eventship.service.api.BriefListener;
import com.melderio.eventship.service.api.CdnService;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.TimelineFetcher;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.AnimationFactory;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.ClipboardUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.ImageLoader2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.MapUtils;
import com.melderio.eventship.util.MessageFormatter;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.UserInfoLoader;
import com.melderio.eventship.util.UserInfoNavigator;
import com.melderio.eventship.util.VibrateUtils;
import com.melderio.eventship.view.CirclePageIndicator;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.MsgListView;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.EmotionAdapter;
import com.melderio.eventship.viewadapter.EmotionPageAdeapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ChatActivity extends MyBaseActivity implements OnClickListener {
    private static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. The preview
     * screen started after the camera uses the literal 9 instead of a named constant.
     */
    private static final int REQUEST_PHOTO = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FILE = 2;

    /**
     * Upper limit on the pictures the photo picker may return, sent to it as max_num.
     */
    private static final int MAX_PHOTO_COUNT = 3;
    /**
     * The content_type value for file messages. Throughout this class 0 means text and 1 means
     * picture.
     */
    private static final int CONTENT_TYPE_FILE = 9;

    /**
     * Row count requested per server fetch, for both newer and older pages.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * Pixel sizes read from dimension resources in initData. emotionSize sizes the inline emotion
     * spans in both the input box and the text rows, and pictureWidth is the target width for
     * picture loads. Because both are static, every instance of this activity shares them.
     */
    private static int emotionSize = 0;
    private static int pictureWidth = 0;

    private InputMethodManager inputMethodManager;
    /**
     * Window attributes captured in initViews. dispatchKeyEvent reads their softInputMode when
     * deciding whether Back should only close the input panels.
     */
    private WindowManager.LayoutParams windowLayoutParams;

    private Animation showAnimation;
    private Animation hideAnimation;

    /**
     * Emotion names in the key order of the application's emoji map. A grid click indexes this
     * list, so the name inserted for a cell only matches the icon drawn there if EmotionAdapter
     * uses the same order.
     */
    private List<String> emojiNames;

    private EventDao eventService;
    private FeedUpdateDao feedService;
    private EventMessageDao messageDao;
    private UsersBriefDao usersService;

    /**
     * Loaded in initData from the feed id. It supplies the title shown in the header.
     */
    private FeedUpdate feedUpdate;
    /**
     * feedId and eventId come from the launching intent. eventId and userId are parsed with
     * Long.valueOf wherever they are used, so both must be numeric strings.
     */
    private long feedId;
    private String eventId;
    private String userId;

    /**
     * True when this screen was opened from the event screen. In that case the read-event button
     * just finishes instead of stacking another event screen.
     */
    private boolean fromReadEvent = false;
    /**
     * The output file handed to the camera app. It is kept across recreation through
     * onSaveInstanceState so the camera result can still find it.
     */
    private File cameraImageFile;

    /**
     * Registered in initData and unregistered in onDestroy. It forwards the intents it receives to
     * receiverHandler.
     */
    private TTSBasicBroadcastReceiver receiver;

    private ImageView backImageView;
    private LinearLayout readEventLayout;
    private LinearLayout favoritesLayout;
    private TextView titleView;

    private MsgListView msgListView;

    private EditText inputEdit;
    private Button sendButton;
    private TextView numberPromptView;
    private ImageButton emotionButton;
    private ImageButton moreButton;

    private LinearLayout emotionLayout;
    private ViewPager emotionPager;
    /**
     * emotionVisible and moreVisible mirror the two panels' visibility. The toggles, the touch
     * listener and the Back handling consult only these flags, so every place that hides a panel
     * also resets its flag.
     */
    private boolean emotionVisible = false;
    /**
     * Index of the emotion page on screen. The indicator's page listener keeps it current, and
     * grid clicks use it to turn a cell position into a list index.
     */
    private int emotionPageIndex = 0;

    private LinearLayout moreLayout;
    private ViewPager morePager;
    private boolean moreVisible = false;

    /**
     * Static, like adapter and messages, so that the static updateListState can reach it. Each
     * onCreate replaces it.
     */
    private static TextView emptyPromptView;

    /**
     * Maps a sender id to that sender's brief profile for bindSender. It is filled from the
     * database in initData and after each fetch, and by asynchronous loads for senders not yet
     * known.
     */
    private HashMap<Long, UsersBrief> usersBriefMap;

    private static MessageAdapter adapter;

    /**
     * The current message list. The code treats index 0 as the earliest message and the last
     * element as the latest: the fetches read those two ends, and the scroll-to-bottom calls
     * select the last element.
     */
    private static ArrayList<EventMessage> messages;
    /**
     * One label timestamp per row, in seconds, index-aligned with messages. getView reads
     * messageTimes[position], and bindTime hides the label when the value is not positive.
     */
    private long[] messageTimes;

    /**
     * Receives each intent forwarded by the broadcast receiver in msg.obj. Only the message-table
     * change notice triggers a rebuild; any other action is ignored.
     */
    private Handler receiverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE")) {
                    onDbChanged();
                }
            }
        }
    };

    /**
     * Pulling down the list header asks the server for the page before the earliest shown message.
     * The bottom load-more hook does nothing, and initData turns the bottom style off.
     */
    private MsgListView.RefreshLoadingMoreListener refreshListener = new MsgListView.RefreshLoadingMoreListener() {
        @Override
        public void onRefresh() {
            loadOlderMessages();
        }

        @Override
        public void onLoadMore() {
        }
    };

    private OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions follow the order of the images and titles arrays in initMoreMenu: photo,
            // camera, file and check-in scan.
            switch (position) {
                case 0:
                    Events event = null;
                    Events preEvent = null;
                    String beginTime;
                    String startDate;
                    String endTime;

                    // These defaults give the photo picker a window from zero to now when the
                    // event is not in the local database.
                    long beginTimeMillis = 0;
                    long endTimeMillis = System.currentTimeMillis();

                    event = eventService.find(Long.valueOf(eventId).longValue());
                    if (event != null) {
                        // The window starts at the begin time of the event returned by
                        // findPreEvent for this event's date and time, or at midnight when there
                        // is none. It ends at this event's end time, and both ends are placed on
                        // this event's start date.
                        preEvent = eventService.findPreEvent(event.getStartdate(), event.getBegintime(), false);
                        if (preEvent != null) {
                            beginTime = preEvent.getBegintime();
                        } else {
                            beginTime = "00:00:00";
                        }
                        startDate = event.getStartdate();
                        endTime = event.getEndtime();

                        Calendar beginCal = DateUtil.toCalendar(startDate, beginTime);
                        Calendar endCal = DateUtil.toCalendar(startDate, endTime);
                        beginTimeMillis = beginCal.getTimeInMillis();
                        endTimeMillis = endCal.getTimeInMillis();
                    }

                    // The picker returns the paired lists file_path_list and key_list, which are
                    // handled under REQUEST_PHOTO.
                    Intent intent = new Intent(ChatActivity.this, ChooseLocalPhotoActivity.class);
                    intent.putExtra("begin_time", beginTimeMillis);
                    intent.putExtra("end_time", endTimeMillis);
                    intent.putExtra("max_num", MAX_PHOTO_COUNT);
                    intent.putExtra("event_id", eventId);
                    intent.putExtra("user_id", userId);
                    startActivityForResult(intent, REQUEST_PHOTO);
                    break;
                case 1:
                    // The camera output goes into DCIM/Camera on external storage under a
                    // timestamp file name. Without mounted storage only a toast is shown and
                    // nothing is launched.
                    if (StorageUtil.isExternalStorageMounted()) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                        String dir = StorageUtil.getExternalStorageRoot() + "/DCIM/Camera";
                        String fileName = simpleDateFormat.format(new Date()) + ".jpg";

                        File dirFile = new File(dir);
                        if (!dirFile.exists()) {
                            // Creates the camera folder first, because the capture intent is only
                            // given a file path inside it.
                            FileUtil.mkdirs(dirFile);
                        }
                        // Stored in the field before launching, so onActivityResult can pass its
                        // path to the preview screen.
                        cameraImageFile = new File(dir, fileName);
                        Intent getCameraImageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        getCameraImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile));
                        startActivityForResult(getCameraImageIntent, REQUEST_CAMERA);
                    } else {
                        ToastUtil.showToast(ChatActivity.this, getResources().getString(R.string.unavailable_sdcard_status), Toast.LENGTH_SHORT);
                    }
                    break;
                case 2:
                    // The chooser returns file_path and key, which are handled under REQUEST_FILE.
                    Intent fileIntent = new Intent(ChatActivity.this, ChooseLocalFileActivity.class);
                    fileIntent.putExtra("event_id", eventId);
                    fileIntent.putExtra("user_id", userId);
                    startActivityForResult(fileIntent, REQUEST_FILE);
                    break;
                case 3:
                    // The scan screen is started without expecting a result.
                    Intent checkinIntent = new Intent(ChatActivity.this, ScanQRCodeActivity.class);
                    startActivity(checkinIntent);
                    break;
            }

        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A touch on the input box brings up the keyboard and closes both panels. A touch on
            // the list hides the keyboard and closes both panels as well.
            switch (view.getId()) {
                case R.id.message_chat_view_input_edittext:
                    inputMethodManager.showSoftInput(inputEdit, 0);
                    emotionLayout.setVisibility(View.GONE);
                    emotionButton.setSelected(false);
                    emotionVisible = false;
                    moreLayout.setVisibility(View.GONE);
                    moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                    moreVisible = false;
                    break;
                case R.id.message_chat_view_msglistview:
                    inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    emotionLayout.setVisibility(View.GONE);
                    emotionButton.setSelected(false);
                    emotionVisible = false;
                    moreLayout.setVisibility(View.GONE);
                    moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                    moreVisible = false;
                    break;
                default:
                    break;
            }
            // Returning false lets the edit text and the list keep their normal touch handling,
            // such as placing the cursor and scrolling.
            return false;
        }
    };

    View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the boxed sender id set in bindSender, unboxed here to open that user's
            // profile.
            long user_id = (Long) view.getTag(R.id.listview_item_chat_icon_imageview);
            UserInfoNavigator.openUserInfoById(ChatActivity.this, user_id);
        }
    };

    View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            long user_id = (Long) view.getTag(R.id.listview_item_chat_icon_imageview);
            // Only a sender whose brief is already in usersBriefMap can be mentioned. Otherwise
            // the long press is still consumed but does nothing.
            UsersBrief usersBrief = MapUtils.getValue(usersBriefMap, user_id);
            if (usersBrief != null) {
                VibrateUtils.vibrate(ChatActivity.this, 85L);
                // The mention is padded with a space on each side. For the name Ann this inserts "
                // @Ann ", six characters, at the cursor.
                String insertedString = " @" + usersBrief.getName() + " ";
                int cursor = inputEdit.getSelectionStart();
                Editable editable = inputEdit.getText();
                editable.insert(cursor, insertedString);
                // The cursor moves past the insertion but not beyond 300, the limit the input
                // counter shows. For example, cursor 297 plus 6 gives 303, which is clamped to
                // 300.
                inputEdit.setSelection(Math.min(cursor + insertedString.length(), 300));
            }
            return true;
        }
    };

    View.OnClickListener unsentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 更新数据库，重新发送
            EventMessage eventMessage = (EventMessage) view.getTag(R.id.listview_item_chat_unsent_status_imageview);
            // Setting the row to state 1 first makes the list draw it as sending again before any
            // network work starts.
            ContentValues values = new ContentValues();
            values.put("_id", eventMessage.get_id());
            values.put("unsent", 1);
            messageDao.updateByUnderscoreId(values);

            reloadMessages();
            updateListState();

            // The switch reads the message object stored in the tag, which still holds the state
            // from before the update above. For files and pictures, 2 means the upload never
            // finished, so the file is uploaded again. 3 means it was uploaded, so only the chat
            // message is resent.
            int type = eventMessage.getContent_type();

            switch (type) {
                case 0:
                    // A text retry reuses the same local row id, so that row is deleted or marked
                    // failed again when the send finishes.
                    sendTextMessage(eventMessage.getContent(), eventMessage.get_id());
                    break;
                case CONTENT_TYPE_FILE:
                case 1:
                    // For pictures and files, content holds the storage key and extra1 holds the
                    // local path that saveUnsentMessage recorded.
                    String key = eventMessage.getContent();
                    File file = new File(eventMessage.getExtra1());
                    if (eventMessage.getUnsent() == 2) {
                        uploadFileWithToken(key, file, type, eventMessage.get_id());
                    } else if (eventMessage.getUnsent() == 3) {
                        sendFileMessage(type, key, file, eventMessage.get_id());
                    }
                    break;
            }
        }
    };

    View.OnClickListener contentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only sent rows, in state 0, open a viewer, which is addressed by the local _id. Taps
            // on rows that are still sending or have failed are ignored.
            EventMessage eventMessage = (EventMessage) view.getTag(R.id.listview_item_chat_content_rl);
            switch (eventMessage.getContent_type()) {
                case 1:
                    if (eventMessage.getUnsent() == 0) {
                        Intent pictureIntent = new Intent(ChatActivity.this, ReadChatPictureActivity.class);
                        pictureIntent.putExtra("event_id", eventId);
                        pictureIntent.putExtra("_id", eventMessage.get_id());
                        startActivity(pictureIntent);
                    }
                    break;
                case CONTENT_TYPE_FILE:
                    if (eventMessage.getUnsent() == 0) {
                        Intent fileIntent = new Intent(ChatActivity.this, ReadChatFileActivity.class);
                        fileIntent.putExtra("event_id", eventId);
                        fileIntent.putExtra("_id", eventMessage.get_id());
                        startActivity(fileIntent);
                    }
                    break;
            }
        }
    };

    View.OnLongClickListener contentLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The tag holds the message bound to this row in bindSender. The menu shown depends on
            // its content type and sent state.
            EventMessage eventMessage = (EventMessage) view.getTag(R.id.listview_item_chat_content_rl);
            showMessageMenu(eventMessage);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera path is restored before anything else, so a camera result delivered after
        // recreation can still reach the preview step.
        if (savedInstanceState != null && savedInstanceState.getString("camera_image_file") != null) {
            cameraImageFile = new File(savedInstanceState.getString("camera_image_file"));
        }

        setContentView(R.layout.message_chat_view);

        // The order matters. initViews finds the widgets the later steps use, and initData builds
        // the list and adapter from the database. Only then does loadNewerMessages read the last
        // message and userId to ask the server for anything newer.
        initViews();
        initEmotions();
        initMoreMenu();
        initData();
        loadNewerMessages();
        // Runs after initData because it needs eventId and userId.
        ensureEventExists(eventId);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The feed is marked read on every start, and again on pause and whenever the message
        // table changes.
        markFeedRead();
        // Registers this feed as the one on screen in the application object; onDestroy clears it.
        MyApplication.getInstance().setCurrentId(feedId);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted under id 0.
        notificationManager.cancel(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraImageFile != null) {
            // Only the absolute path is saved. onCreate rebuilds the File from it.
            outState.putString("camera_image_file", cameraImageFile.getAbsolutePath());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen also clears the feed's new-message flag.
        markFeedRead();
        // The draft is kept per feed in the application's nameMap and restored by initData. A
        // blank box deletes any stored draft, and a feed id of 0 is not stored.
        if (StringUtil.isBlank(inputEdit.getText().toString())) {
            MyApplication.getInstance().nameMap.remove(feedId);
        } else {
            if (feedId != 0) {
                MyApplication.getInstance().nameMap.put(feedId, inputEdit.getText().toString());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();
        // Clears the on-screen feed id that onStart set.
        MyApplication.getInstance().clearCurrentId();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (adapter != null) {
            // Shuts down the adapter's picture and user-info loaders.
            adapter.release();
        }
    }

    private void initViews() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The attributes object is read later by dispatchKeyEvent, not changed here.
        windowLayoutParams = getWindow().getAttributes();

        backImageView = (ImageView) findViewById(R.id.message_chat_view_back_imageview);
        backImageView.setOnClickListener(ChatActivity.this);
        titleView = (TextView) findViewById(R.id.message_chat_view_title_textview);
        readEventLayout = (LinearLayout) findViewById(R.id.message_chat_view_read_event_ll);
        readEventLayout.setOnClickListener(ChatActivity.this);
        favoritesLayout = (LinearLayout) findViewById(R.id.message_chat_view_favorites_ll);
        favoritesLayout.setOnClickListener(ChatActivity.this);

        emptyPromptView = (TextView) findViewById(R.id.message_chat_view_empty_message_prompt_textview);
        // Hidden until updateListState decides from the loaded list whether it is needed.
        emptyPromptView.setVisibility(View.GONE);

        msgListView = (MsgListView) findViewById(R.id.message_chat_view_msglistview);
        msgListView.setHeaderMoveRate(1.5f);
        // The same touchListener serves the list and the input box and tells them apart by view
        // id.
        msgListView.setOnTouchListener(touchListener);

        inputEdit = (EditText) findViewById(R.id.message_chat_view_input_edittext);
        inputEdit.setOnTouchListener(touchListener);
        // The watcher swaps the send and more buttons and updates the character counter on each
        // change.
        inputEdit.addTextChangedListener(new InputTextWatcher());
        inputEdit.clearFocus();

        sendButton = (Button) findViewById(R.id.message_chat_view_send_button);
        sendButton.setOnClickListener(ChatActivity.this);

        numberPromptView = (TextView) findViewById(R.id.message_chat_view_input_number_prompt_textview);

        emotionButton = (ImageButton) findViewById(R.id.message_chat_view_input_emotion_imageview);
        emotionButton.setOnClickListener(this);

        emotionLayout = (LinearLayout) findViewById(R.id.message_chat_view_input_emotion_ll);
        emotionPager = (ViewPager) findViewById(R.id.message_chat_view_input_emotion_pager);

        moreButton = (ImageButton) findViewById(R.id.message_chat_view_input_more_imageview);
        moreButton.setOnClickListener(this);

        moreLayout = (LinearLayout) findViewById(R.id.message_chat_view_input_more_ll);
        morePager = (ViewPager) findViewById(R.id.message_chat_view_input_more_pager);

        // Both animations last 80 ms. Only the show animation keeps its end state, so hideView
        // relies on setting the visibility instead.
        showAnimation = AnimationFactory.createShowAnimation(80L);
        showAnimation.setFillAfter(true);

        hideAnimation = AnimationFactory.createHideAnimation(80L);
    }

    private void initEmotions() {
        Set<String> keys = MyApplication.getInstance().getEmojiMap().keySet();
        emojiNames = new ArrayList<String>();

        // The list takes the iteration order of the emoji map's key set, and grid positions are
        // turned into indexes into this order.
        emojiNames.addAll(keys);

        List<View> emotionPagers = new ArrayList<View>();

        // Five pages are built whatever the number of emojis.
        int pageCount = 5;

        for (int index = 0; index < pageCount; index++) {
            emotionPagers.add(createEmotionGrid(index));
        }

        EmotionPageAdeapter emotionPageAdeapter = new EmotionPageAdeapter(emotionPagers);
        emotionPager.setAdapter(emotionPageAdeapter);
        // Starts on page 0, the field's initial value, so emotionPageIndex matches the page shown.
        emotionPager.setCurrentItem(emotionPageIndex);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.message_chat_view_input_emotion_indicator);
        circlePageIndicator.setViewPager(emotionPager);
        emotionPageAdeapter.notifyDataSetChanged();
        // The panel starts hidden, which matches emotionVisible being false.
        emotionLayout.setVisibility(View.GONE);

        // The listener is set on the indicator, which the indicator takes over from the pager. It
        // keeps emotionPageIndex current, and grid clicks depend on that value.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                emotionPageIndex = arg0;
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }

    private GridView createEmotionGrid(int page) {

        int totalHeight = getResources().getDimensionPixelSize(R.dimen.chat_emotion_gridview_height);
        int itemHeight = getResources().getDimensionPixelSize(R.dimen.chat_emotion_icon_height);
        // Spacing is what remains after three icon rows and 20 px, split over the two gaps between
        // rows. For example, a height of 300 with 80 px icons gives (300 - 240 - 20) / 2 = 20.
        int verticalSpacing = (totalHeight - itemHeight * 3 - 20) / 2;

        LogUtils.logInfo(TAG, "totalHeight:" + totalHeight + " ,itemHeight:" + itemHeight +
                " ,verticalSpacing:" + verticalSpacing);

        GridView grid = new GridView(this);
        grid.setNumColumns(7);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setBackgroundColor(Color.TRANSPARENT);
        grid.setCacheColorHint(Color.TRANSPARENT);
        grid.setHorizontalSpacing(1);
        grid.setVerticalSpacing(verticalSpacing);
        // Seven columns, fully transparent selection and background, and 20 px of padding above
        // and below the icons.
        grid.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        grid.setGravity(Gravity.CENTER);
        grid.setPadding(0, 20, 0, 20);

        EmotionAdapter adapter = new EmotionAdapter(this, page);

        grid.setAdapter(adapter);
        // Consumes move events so the grid itself does not scroll, while taps still reach the item
        // click listener.
        grid.setOnTouchListener(new ScrollBlockTouchListener());
        grid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The page comes from emotionPageIndex, not from the page argument, so it is the
                // page on screen when the cell is tapped. With page 2 and position 5 the index is
                // 2 × PAGE_SIZE + 5.
                int emotionIndex = emotionPageIndex * MyApplication.PAGE_SIZE + position;
                // A click at position PAGE_SIZE, the cell just past the page's emotions, or at
                // overall index 91 works as backspace. Every other cell inserts an emotion name.
                if (position == MyApplication.PAGE_SIZE || emotionIndex == 91) {
                    int cursor = inputEdit.getSelectionStart();
                    String content = inputEdit.getText().toString();
                    // With the cursor at 0 there is nothing before it, so nothing is deleted.
                    if (cursor > 0) {
                        // If the character before the cursor is "]", the whole bracketed name is
                        // removed. For "hi[smile]" with the cursor at 9, "[" is found at 2, so 2
                        // to 9 is deleted and "hi" remains.
                        if ("]".equals(content.substring(cursor - 1, cursor))) {
                            // look for the emotion's opening bracket before the cursor only
                            int tempCursor = content.lastIndexOf("[", cursor - 1);
                            if (tempCursor >= 0) {
                                inputEdit.getText().delete(tempCursor, cursor);
                            } else {
                                inputEdit.getText().delete(cursor - 1, cursor);
                            }
                        } else {
                            // Plain characters are deleted one at a time.
                            inputEdit.getText().delete(cursor - 1, cursor);
                        }
                    }
                } else {
                    // The name is inserted into a plain-string copy, because the box text is
                    // rebuilt as emotion spans below.
                    String oldContent = inputEdit.getText().toString();
                    int cursor = inputEdit.getSelectionStart();
                    StringBuilder stringBuilder = new StringBuilder(oldContent);
                    stringBuilder.insert(cursor, emojiNames.get(emotionIndex));
                    String content = stringBuilder.toString();
                    // The result is cut to 300 characters. Inserting a 7-character name at cursor
                    // 298 of a 298-character text gives 305 characters, which is cut to 300.
                    content = content.substring(0, Math.min(content.length(), 300));

                    // setText replaces the whole text with spans rebuilt from the raw string and
                    // resets the cursor, which is why setSelection restores it right after the
                    // inserted name, capped at 300.
                    inputEdit.setText(MessageFormatter.formatEmotions(ChatActivity.this, content, emotionSize, emotionSize));
                    inputEdit.setSelection(Math.min(emojiNames.get(emotionIndex).length() + cursor, 300));
                }
            }
        });
        return grid;
    }

    private void initMoreMenu() {
        // The order of images fixes what each click position means in itemClickListener. The
        // titles resource must hold at least as many entries, because it is indexed by the same
        // counter.
        int[] images = new int[]{
                R.drawable.chat_tool_photo,
                R.drawable.chat_tool_camera,
                R.drawable.chat_tool_send_file,
                R.drawable.chat_tool_checkin};
        String[] titles = getResources().getStringArray(R.array.chat_input_more_menu_strings);

        // Each item is a map with keys "image" and "text", which MoreMenuAdapter.convert reads
        // back.
        ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
        HashMap<String, Object> item;
        for (int index = 0, count = images.length; index < count; index++) {
            item = new HashMap<String, Object>();
            item.put("image", images[index]);
            item.put("text", titles[index]);
            itemList.add(item);
        }

        View moreMenuView = View.inflate(this, R.layout.message_chat_view_viewpager_input_more, null);
        GridView gridView = (GridView) moreMenuView.findViewById(R.id.f_event_chat_view_input_more_gridview);
        gridView.setAdapter(new MoreMenuAdapter(this, itemList));
        gridView.setOnItemClickListener(itemClickListener);

        // The tool menu has a single page, shown through the same pager adapter class used for
        // emotions.
        List<View> morePagers = new ArrayList<View>();
        morePagers.add(moreMenuView);
        EmotionPageAdeapter morePageAdeapter = new EmotionPageAdeapter(morePagers);
        morePager.setAdapter(morePageAdeapter);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.message_chat_view_input_more_indicator);
        circlePageIndicator.setViewPager(morePager);
    }


    private void initData() {
        // These static sizes must be set before any row or draft is formatted, which is why
        // initData computes them first.
        emotionSize = getResources().getDimensionPixelSize(R.dimen.chat_content_emotion_size);
        pictureWidth = getResources().getDimensionPixelSize(R.dimen.chat_content_picture_width_size);

        LogUtils.logInfo(TAG, "initData:" + emotionSize);

        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras leave a feed id of 0, a null eventId and false.
            feedId = intent.getLongExtra("feed_id", 0);
            eventId = intent.getStringExtra("event_id");
            fromReadEvent = intent.getBooleanExtra("from_read_event", false);
        }

        // Parsed with Long.valueOf below and in every adapter row, so it must be a numeric string.
        userId = AuthStore.getUserId(getApplicationContext());

        eventService = EventDao.getInstance(getApplicationContext());
        feedService = FeedUpdateDao.getInstance(getApplicationContext());
        messageDao = EventMessageDao.getInstance(this.getApplicationContext());
        usersService = UsersBriefDao.getInstance(getApplicationContext());

        // Looked up by feed id only to set the header title. A missing feed leaves the title
        // unchanged.
        feedUpdate = feedService.find(feedId);
        if (feedUpdate != null) {
            titleView.setText(feedUpdate.getTitle());
        }

        // Messages are loaded before the brief lookup, which collects the sender ids from them.
        reloadMessages();

        usersBriefMap = new HashMap<Long, UsersBrief>();
        HashMap<Long, UsersBrief> usersBriefs = fetchUsersBrief(messages);

        if (usersBriefs != null) {
            usersBriefMap.putAll(usersBriefs);
        }

        // The user's own brief is added so the user's own rows show a name and avatar even before
        // any other lookup.
        UsersBrief usersBrief = usersService.findByUserId(Long.valueOf(userId).longValue());
        if (usersBrief != null) {
            HashMap<Long, UsersBrief> usersBriefMap = new HashMap<Long, UsersBrief>();
            usersBriefMap.put(usersBrief.getUser_id(), usersBrief);
            this.usersBriefMap.putAll(usersBriefMap);
        }

        // The adapter must exist before updateListState, which calls notifyDataSetChanged on it
        // whenever the list is not empty.
        adapter = new MessageAdapter(this, msgListView);
        msgListView.setAdapter(adapter);
        msgListView.setOnBottomStyle(false);
        msgListView.setOnRefreshLoadingMoreListener(refreshListener);

        updateListState();

        if (!CollectionUtil.isEmpty(messages)) {
            // Starts at the newest message, the last index.
            msgListView.setSelection(messages.size() - 1);
        }

        // The receiver hands intents to receiverHandler, which reacts only to the message-table
        // change notice added to this filter.
        receiver = new TTSBasicBroadcastReceiver(receiverHandler);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE");
        AppUtil.registerAppReceiver(this, receiver, intentFilter);


        //输入框之前内容展示
        String oldContent = MyApplication.getInstance().nameMap.get(feedId);
        // A draft saved by onPause for this feed is restored with its emotion spans formatted
        // again.
        if (oldContent != null) {
            inputEdit.setText(MessageFormatter.formatEmotions(this, oldContent, emotionSize, emotionSize));
        }

    }


    /**
     * Collects the sender id of every message, repeats included, and looks them up with one DAO
     * call. Because each brief is stored under its user_id, repeated senders collapse into one
     * entry. It returns null when the list is null or empty or the lookup returns null, so callers
     * check for null before putAll.
     */
    private HashMap<Long, UsersBrief> fetchUsersBrief(ArrayList<EventMessage> messages) {
        HashMap<Long, UsersBrief> usersBriefMap = null;
        if (messages != null) {
            int M = messages.size();
            if (M > 0) {
                long[] user_ids = new long[M];
                for (int i = 0; i < M; i++) {
                    EventMessage message = messages.get(i);
                    long user_id = message.getFrom_id();
                    user_ids[i] = user_id;
                }

                ArrayList<UsersBrief> usersBriefs = usersService.findByUserIds(user_ids);

                if (usersBriefs != null) {
                    usersBriefMap = new HashMap<Long, UsersBrief>();
                    for (UsersBrief usersBrief : usersBriefs) {
                        usersBriefMap.put(usersBrief.getUser_id(), usersBrief);
                    }
                }
            }
        }
        return usersBriefMap;
    }


    private void showMessageMenu(final EventMessage eventMessage) {
        String[] menuStrings = null;

        // Text rows get one of two menus depending on whether they were sent. Pictures and files
        // get a menu only once sent, and any other content type returns without showing one.
        int contentType = eventMessage.getContent_type();
        switch (contentType) {
            case 0:
                if (eventMessage.getUnsent() == 0) {
                    menuStrings = getResources().getStringArray(R.array.chat_message_text_type_menu_strings);
                } else {
                    menuStrings = getResources().getStringArray(R.array.chat_message_text_type_unsent_menu_strings);
                }
                break;
            case 1:
                if (eventMessage.getUnsent() == 0) {
                    menuStrings = getResources().getStringArray(R.array.chat_message_file_type_menu_strings);
                } else {
                    return;
                }
                break;
            case CONTENT_TYPE_FILE:
                if (eventMessage.getUnsent() == 0) {
                    menuStrings = getResources().getStringArray(R.array.chat_message_file_type_menu_strings);
                } else {
                    return;
                }
                break;
            default:
                return;
        }


        MenuDialog.showMenu(this, R.string.choose_operation, menuStrings,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // The chosen position is read against the content type only. For text,
                        // position 0 copies the content and toasts that it was copied, and any
                        // other position adds the message to favorites by its server id. For
                        // pictures and files, every position adds to favorites.
                        switch (eventMessage.getContent_type()) {
                            case 0:
                                if (position == 0) {
                                    ClipboardUtil.copy(ChatActivity.this, eventMessage.getContent());
                                    ToastUtil.showToast(ChatActivity.this, "已复制到剪切板", Toast.LENGTH_SHORT);
                                } else {
                                    addToFavorites(eventMessage.getId(), userId);
                                }
                                break;
                            case 1:
                                addToFavorites(eventMessage.getId(), userId);
                                break;
                            case CONTENT_TYPE_FILE:
                                addToFavorites(eventMessage.getId(), userId);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    private void loadNewerMessages() {
        // Asks for up to PAGE_SIZE messages after the last message's t, in seconds, or after 0
        // when the list is empty.
        long latest = 0;
        if (!CollectionUtil.isEmpty(messages)) {
            EventMessage message = messages.get(messages.size() - 1);
            latest = message.getT();
        }

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("event_id", eventId);
        values.put("latest", latest);
        values.put("limit", PAGE_SIZE);
        TimelineFetcher.fetchEventMessages(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result object is ignored. The list is reread from the database and briefs
                // are merged for all current senders. A failure is silent.
                reloadMessages();

                HashMap<Long, UsersBrief> usersBriefs = fetchUsersBrief(messages);

                if (usersBriefs != null) {
                    usersBriefMap.putAll(usersBriefs);
                }

                updateListState();
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }

    private void loadOlderMessages() {
        // Converted to seconds to match t. With an empty list the request counts back from the
        // current time.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        long earliest = now;
        if (!CollectionUtil.isEmpty(messages)) {
            EventMessage message = messages.get(0);
            earliest = message.getT();
        }

        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("event_id", eventId);
        values.put("earliest", earliest);
        values.put("limit", PAGE_SIZE);
        TimelineFetcher.fetchMoreEventMessages(this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The pull header is reset on both outcomes, so the list always leaves its
                // refreshing state.
                msgListView.resetHeader();
                reloadMessages();

                HashMap<Long, UsersBrief> usersBriefs = fetchUsersBrief(messages);
                if (usersBriefs != null) {
                    usersBriefMap.putAll(usersBriefs);
                }

                updateListState();
            }

            @Override
            public void onFailure(String msg) {
                msgListView.resetHeader();
            }
        });
    }

    private void ensureEventExists(String eventId) {
        if (eventId != null) {
            // When the event is missing locally, readEvent is called with no callback. Nothing
            // here waits for it.
            Events find = eventService.find(Long.valueOf(eventId).longValue());
            if (find == null) {
                ContentValues values = new ContentValues();
                values.put("event_id", eventId);
                values.put("user_id", userId);
                EventService.readEvent(this, values, null);
            }
        }
    }

    /**
     * Shows the empty prompt when there are no messages. Otherwise it hides the prompt and rebinds
     * the rows; with an empty list the adapter is not notified.
     */
    private static void updateListState() {
        if (CollectionUtil.isEmpty(messages)) {
            emptyPromptView.setVisibility(View.VISIBLE);
        } else {
            emptyPromptView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    private void reloadMessages() {
        // Both arrays are loaded for the same event id and replaced together, which keeps
        // messageTimes index-aligned with messages for getView.
        messages = messageDao.findByEventId(Long.valueOf(eventId));
        messageTimes = messageDao.findTimesByEventId(Long.valueOf(eventId));
        // The raw times are passed through filterTimeLabels with 120, and the array it returns is
        // what bindTime displays.
        messageTimes = DateUtil2.filterTimeLabels(messageTimes, 120);
    }

    /**
     * Runs on each message-table notice. It rereads and rebinds the list, jumps to the last row
     * and clears the feed's new flag, since the messages are now on screen.
     */
    private void onDbChanged() {
        reloadMessages();
        updateListState();
        msgListView.setSelection(messages.size() - 1);
        markFeedRead();
    }

    private void markFeedRead() {
        ContentValues values = new ContentValues();
        // Clears has_new on this feed's row, then broadcasts the feed-table notice so screens that
        // list feeds can refresh.
        values.put("id", feedId);
        values.put("has_new", 0);
        feedService.update(values);

        Intent intent = new Intent("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE");
        sendBroadcast(intent);
    }

    /**
     * Inserts a local row in state 1, stamped with the current time in seconds, and returns the
     * row id from insertMessage. The send and upload steps later use that id as unsentId.
     */
    private long saveUnsentMessage(int contentType, String content, File file) {
        EventMessage message = new EventMessage();

        message.setContent(content);
        message.setEvent_id(Long.valueOf(eventId));
        message.setFrom_id(Long.valueOf(userId));
        message.setMessage_type("chat");
        message.setContent_type(contentType);
        message.setT(System.currentTimeMillis() / 1000);
        message.setUnsent(1);

        // For pictures and files the name, size and absolute path are stored, so a failed upload
        // can be retried from the row alone through extra1.
        if (file != null) {
            if (contentType == 1 || contentType == CONTENT_TYPE_FILE) {
                message.setFilename(file.getName());
                message.setSize(file.length());
                message.setExtra1(file.getAbsolutePath());
            }
        }

        return messageDao.insertMessage(message);
    }

    /**
     * Sends the text through the event service. On success the placeholder row is deleted, the
     * list is reread and scrolled to the end, and the feed-table notice is broadcast.
     */
    private void sendTextMessage(String content, final long unsentId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("event_id", eventId);
        values.put("content_type", 0);
        values.put("content", content);

        EventService.sendChatMessage(ChatActivity.this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                messageDao.deleteByUnderscoreId(unsentId);
                reloadMessages();
                updateListState();
                msgListView.setSelection(messages.size() - 1);

                Intent intent = new Intent("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE");
                sendBroadcast(intent);
            }

            @Override
            public void onFailure(String msg) {
                // A failure sets state 2, so the row shows its failed icon and a tap on it calls
                // this method again with the same id.
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", unsentId);
                contentValues.put("unsent", 2);
                messageDao.updateByUnderscoreId(contentValues);
                reloadMessages();
                updateListState();
                ToastUtil.showToast(ChatActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Sends the chat message for a file or picture that is already uploaded, with the storage key
     * as content plus the file name and size. Success handles the row the same way as a text send.
     */
    private void sendFileMessage(int contentType, String content, File file, final long unsentId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("event_id", eventId);
        values.put("content_type", contentType);
        values.put("content", content);
        values.put("filename", file.getName());
        values.put("size", file.length());

        EventService.sendChatMessage(ChatActivity.this, values, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                messageDao.deleteByUnderscoreId(unsentId);
                reloadMessages();
                updateListState();
                msgListView.setSelection(messages.size() - 1);

                Intent intent = new Intent("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE");
                sendBroadcast(intent);
            }

            @Override
            public void onFailure(String msg) {
                // A failure sets state 3, which the retry listener reads as needing only this step
                // again, not a new upload.
                ContentValues contentValues = new ContentValues();
                contentValues.put("_id", unsentId);
                contentValues.put("unsent", 3);
                messageDao.updateByUnderscoreId(contentValues);

                reloadMessages();
                updateListState();
                ToastUtil.showToast(ChatActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    private void addToFavorites(long id, final String userId) {
        // The progress dialog is dismissed on both outcomes before the toast.
        ProgressDialog.showProgressRes(this, R.string.in_progressing);

        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", userId);
        contentValues.put("id", id);
        // Marks the message for the user with status value 9.
        contentValues.put("status", 9);

        TimelineFetcher.setMessageStatus(this, contentValues, new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ChatActivity.this, ChatActivity.this.getString(R.string.add_to_favorites_success), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ChatActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    private void uploadFileWithToken(final String key, final File file, final int contentType, final long unsentId) {
        // Uses the cached upload token when there is one. Otherwise it asks the CDN service for a
        // token for a fixed bucket, caches it and then uploads.
        String upToken = QiniuHelper.getUploadToken(ChatActivity.this);
        if (upToken == null) {
            // Logs that the upload token is empty before fetching a new one.
            LogUtils.logInfo(TAG, "uptoken为空");

            ContentValues values = new ContentValues();
            values.put("bucket", "ttsfile");

            CdnService.getUpToken(ChatActivity.this, values, new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    LogUtils.logInfo(TAG, "获取uptoken成功");
                    final String upToken = (String) result;
                    QiniuHelper.saveUploadToken(ChatActivity.this, upToken);

                    LogUtils.logInfo(TAG, "开始上传文件到qiniu");
                    uploadToQiniu(upToken, key, file, contentType, unsentId);
                }

                @Override
                public void onFailure(String msg) {
                    LogUtils.logInfo(TAG, msg);

                    // Failing to get a token is treated like a failed upload: state 2, so a retry
                    // uploads the file again.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_id", unsentId);
                    contentValues.put("unsent", 2);
                    messageDao.updateByUnderscoreId(contentValues);

                    reloadMessages();
                    updateListState();
                    ToastUtil.showToast(ChatActivity.this, msg, Toast.LENGTH_SHORT);
                }
            });
        } else {
            LogUtils.logInfo(TAG, "uptoken: cached");
            LogUtils.logInfo(TAG, "开始上传文件到qiniu");

            uploadToQiniu(upToken, key, file, contentType, unsentId);
        }
    }


    private void uploadToQiniu(final String upToken, final String key, final File file, final int contentType, final long unsentId) {
        com.d.c.b opt = new com.d.c.b();
        opt.g = 1;
        // Starts the upload with the token, the storage key and the file. The anonymous callback's
        // three overloads below report byte counts, a response and an exception.
        com.d.c.a_2.a(upToken, key, file, opt, new com.d.a.c() {

            @Override
            public void a(long current, long total) {
                // Percent of bytes done: current 512 of total 2048 gives 25. It is stored in the
                // application's idMap under the local row id, which picture and file rows read
                // while they are in state 1.
                Long progress = (current * 100) / total;
                LogUtils.logInfo(TAG, "onProcess:" + progress);
                MyApplication.getInstance().idMap.put(unsentId, progress);
                updateListState();
            }

            @Override
            public void a(JSONObject response) {
                // Records 100 and goes on to send the chat message, so the row stays in state 1
                // until that send finishes.
                MyApplication.getInstance().idMap.put(unsentId, 100L);
                updateListState();
                sendFileMessage(contentType, key, file, unsentId);
            }

            @Override
            public void a(Exception ex) {
                ex.printStackTrace();

                LogUtils.logInfo(TAG, ex.toString());

                // Marks the row state 2 and drops its progress entry, so the row shows the failed
                // icon without a stale percentage.
                ContentValues values = new ContentValues();
                values.put("_id", unsentId);
                values.put("unsent", 2);
                messageDao.updateByUnderscoreId(values);
                MyApplication.getInstance().idMap.remove(Long.valueOf(unsentId));
                reloadMessages();
                updateListState();
                // An exception message mentioning unauthorized clears the cached token and runs
                // uploadFileWithToken again, which then fetches a fresh token. Other errors are
                // only logged.
                if (ex.getMessage() != null && ex.getMessage().toLowerCase().contains("unauthorized")) {
                    QiniuHelper.saveUploadToken(ChatActivity.this, null);

                    uploadFileWithToken(key, file, contentType, unsentId);
                } else {
                    // Logs that some other error happened during the upload.
                    LogUtils.logInfo(TAG, "文件上传到qiniu时发生了其它的错误");
                }
            }

        });
    }


    private void showView(View view) {
        // Sets VISIBLE before starting the animation. It does nothing when the view is already
        // visible, so repeated text changes do not restart the animation.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            view.setAnimation(showAnimation);
            showAnimation.startNow();
        }
    }

    private void hideView(View view) {
        // Uses INVISIBLE, not GONE, so the view keeps its layout space and the send and more
        // buttons swap in place. It does nothing when the view is already invisible.
        if (view.getVisibility() != View.INVISIBLE) {
            view.setAnimation(hideAnimation);
            hideAnimation.startNow();
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.message_chat_view_back_imageview:
                finish();
                break;

            case R.id.message_chat_view_read_event_ll:
                // When opened from the event screen, finishing returns there instead of opening a
                // second copy.
                if (fromReadEvent) {
                    finish();
                } else {
                    Intent readEventIntent = new Intent(this, ReadEventActivity.class);
                    readEventIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    readEventIntent.putExtra("event_id", eventId);
                    readEventIntent.putExtra("from_chat", true);
                    startActivity(readEventIntent);
                }
                break;

            case R.id.message_chat_view_favorites_ll:
                Intent intent = new Intent(this, ReadEventFavoritesActivity.class);
                intent.putExtra("event_id", eventId);
                startActivity(intent);
                break;

            case R.id.message_chat_view_input_emotion_imageview:
                // Opening one panel first closes the other, so at most one of the two is visible.
                if (moreVisible) {
                    moreLayout.setVisibility(View.GONE);
                    moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                    moreVisible = false;
                }

                if (emotionVisible) {
                    emotionLayout.setVisibility(View.GONE);
                    // Closing the emotion panel brings the keyboard back for typing.
                    inputMethodManager.showSoftInput(inputEdit, 0);
                    emotionButton.setSelected(false);
                    emotionVisible = false;
                } else {
                    inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    try {
                        // Waits 80 ms on the calling thread between asking the keyboard to hide
                        // and showing the panel.
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    emotionLayout.setVisibility(View.VISIBLE);
                    emotionButton.setSelected(true);
                    emotionVisible = true;
                }
                break;

            case R.id.message_chat_view_input_more_imageview:
                if (emotionVisible) {
                    emotionLayout.setVisibility(View.GONE);
                    inputMethodManager.showSoftInput(inputEdit, 0);
                    emotionButton.setSelected(false);
                    emotionVisible = false;
                }
                if (moreVisible) {
                    moreLayout.setVisibility(View.GONE);
                    moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                    moreVisible = false;
                } else {
                    // Same steps as the emotion toggle: hide the keyboard, wait 80 ms, then show
                    // the tool panel and switch the button to its collapse icon.
                    inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                    try {
                        Thread.sleep(80);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    moreLayout.setVisibility(View.VISIBLE);
                    moreButton.setImageResource(R.drawable.chat_input_collapse_normal);
                    moreVisible = true;
                }
                break;

            case R.id.message_chat_view_send_button:
                // The send button is only visible when the box has text, as set by the watcher.
                // The text is sent as typed, without trimming.
                String content = inputEdit.getText().toString();
                // A local row is written and drawn as sending before the network call, so the
                // message appears at once.
                long unsentId = saveUnsentMessage(0, content, null);
                reloadMessages();
                updateListState();

                sendTextMessage(content, unsentId);

                // Clearing the box makes the watcher swap the more button back in. An empty box
                // also means onPause drops the stored draft.
                inputEdit.setText("");
                inputEdit.clearFocus();
                AppUtil.hideKeyboard(this);
                break;

            default:
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean onKey = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // On Back key-down, if the window's soft input mode is SOFT_INPUT_STATE_VISIBLE or
            // either panel is open, both panels are closed and the event is consumed, so the
            // activity is not finished.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (windowLayoutParams.softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE || emotionVisible || moreVisible)) {

                emotionLayout.setVisibility(View.GONE);
                emotionButton.setSelected(false);
                emotionVisible = false;

                moreLayout.setVisibility(View.GONE);
                moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                moreVisible = false;
                onKey = true;
            } else {
                // Key-up events and all other keys go through the default dispatch.
                onKey = super.dispatchKeyEvent(event);
            }
        } else {
            onKey = super.dispatchKeyEvent(event);
        }
        return onKey;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Any successful result closes the tool panel, whichever screen returned it.
            if (moreVisible) {
                moreLayout.setVisibility(View.GONE);
                moreButton.setImageResource(R.drawable.chat_input_more_icon_nor);
                moreVisible = false;
            }

            switch (requestCode) {
                case REQUEST_PHOTO:
                    if (data != null) {
                        ArrayList<String> filePathList = data.getStringArrayListExtra("file_path_list");
                        ArrayList<String> keyList = data.getStringArrayListExtra("key_list");

                        // The two lists are paired by index. Each picture gets its own placeholder
                        // row and upload, and the list is reread once after all of them are
                        // queued.
                        int count = filePathList.size();
                        String filePath;
                        File file;
                        String key;

                        for (int index = 0; index < count; index++) {
                            filePath = filePathList.get(index);
                            key = keyList.get(index);
                            file = new File(filePath);
                            long id = saveUnsentMessage(1, key, file);
                            uploadFileWithToken(key, file, 1, id);
                        }

                        reloadMessages();
                        updateListState();
                    }
                    break;
                case REQUEST_CAMERA:
                    // The camera result is not used directly. The captured file goes to a preview
                    // screen, whose result arrives under request code 9.
                    Intent previewIntent = new Intent(ChatActivity.this, PreviewCameraImageActivity.class);
                    previewIntent.putExtra("file_path", cameraImageFile.getAbsolutePath());
                    previewIntent.putExtra("event_id", eventId);
                    previewIntent.putExtra("user_id", userId);
                    startActivityForResult(previewIntent, 9);

                    break;
                case REQUEST_FILE:
                    if (data != null) {
                        String filePath = data.getStringExtra("file_path");
                        String key = data.getStringExtra("key");
                        File file = new File(filePath);

                        // The placeholder row is shown before the upload starts, so the row exists
                        // when progress callbacks refresh the list.
                        long id = saveUnsentMessage(CONTENT_TYPE_FILE, key, file);
                        reloadMessages();
                        updateListState();

                        uploadFileWithToken(key, file, CONTENT_TYPE_FILE, id);
                    }
                    break;
                // The preview result is handled like a single picture from the picker: a
                // placeholder row, then an upload as content type 1.
                case 9:
                    if (data != null) {
                        String filePath = data.getStringExtra("file_path");
                        String key = data.getStringExtra("key");
                        File file = new File(filePath);
                        long id = saveUnsentMessage(1, key, file);
                        reloadMessages();
                        updateListState();
                        uploadFileWithToken(key, file, 1, id);
                    }
                    break;
            }
        }
        // The result still reaches the base class for every request code and result code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text puts the send button in place of the more button, and an empty box swaps
            // them back. The counter shows the length over 300, for example 12/300.
            int length = s.toString().length();
            if (length > 0) {
                showView(sendButton);
                hideView(moreButton);
            } else {
                hideView(sendButton);
                showView(moreButton);
            }
            numberPromptView.setText(length + "/300");
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    /**
     * Binds rows by reading the activity's messages and messageTimes directly, so once notified it
     * shows whatever reloadMessages last loaded. Each row's holder is stored on its view under a
     * tag key built from kind, side and content type, so a recycled view is reused only for the
     * same kind of row.
     */
    class MessageAdapter extends BaseAdapter {
        private Context context;

        private ListView listView;

        /**
         * The picture loader is a shared instance, while the user-info loader is created for this
         * adapter. release shuts down both.
         */
        private ImageLoader2 bitmapCache;
        private UserInfoLoader imageCache;

        /**
         * Set by scrollListener during a fling and passed to every picture load.
         */
        private boolean scrolling;

        public MessageAdapter(Context context, ListView listView) {
            this.context = context;

            this.listView = listView;
            // The adapter takes over the list's scroll listener, which is why onScroll forwards to
            // MsgListView.
            this.listView.setOnScrollListener(scrollListener);

            bitmapCache = ImageLoader2.getInstance();
            imageCache = new UserInfoLoader(context);

            scrolling = false;
        }

        public void release() {
            if (imageCache != null) {
                imageCache.shutdown();
            }

            if (bitmapCache != null) {
                bitmapCache.shutdown();
            }
        }

        public Context getContext() {
            return context;
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list, so an empty or unloaded chat draws no rows.
            return CollectionUtil.size(messages);
        }

        @Override
        public Object getItem(int position) {
            return messages != null ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id. No stable ids are used.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EventMessage eventMessage = messages.get(position);
            long time = messageTimes[position];
            // Rows whose message_type is "chat" get a message layout. Any other type is drawn as a
            // system notice without a sender.
            View view = eventMessage.getMessage_type().equals("chat") ? getMessageView(convertView, eventMessage, time) : getSystemView(convertView, eventMessage, time);
            return view;
        }

        private View getSystemView(View convertView, EventMessage eventMessage, long time) {
            View view;
            SystemHolder systemHolder;

            // System rows use the key for not-event and not-self, combined with the message's
            // content type.
            if (!hasHolder(convertView, false, false, eventMessage.getContent_type())) {
                view = View.inflate(context, R.layout.listview_item_chat_sys, null);
                systemHolder = createSystemHolder(view);
                setHolder(view, systemHolder, false, false, eventMessage.getContent_type());
            } else {
                view = convertView;
                systemHolder = (SystemHolder) getHolder(view, false, false, eventMessage.getContent_type());
            }

            bindTime(systemHolder, eventMessage, time);
            systemHolder.systemText.setText(eventMessage.getContent());

            return view;
        }

        private View getMessageView(View convertView, EventMessage eventMessage, long time) {
            View view = null;

            // Unknown content types fall back to the text layout. A null message gives a null
            // view.
            if (eventMessage != null) {
                switch (eventMessage.getContent_type()) {
                    case 0:
                        view = getTextView(convertView, eventMessage, time);
                        break;
                    case 1:
                        view = getPictureView(convertView, eventMessage, time);
                        break;
                    case CONTENT_TYPE_FILE:
                        view = getFileView(convertView, eventMessage, time);
                        break;
                    default:
                        view = getTextView(convertView, eventMessage, time);
                        break;
                }
            }
            return view;
        }

        private View getTextView(View convertView, EventMessage eventMessage, long time) {
            View view;
            // A row counts as the user's own when its sender id equals the parsed userId. That
            // choice picks the right-side layout and the status widgets.
            boolean self = eventMessage.getFrom_id() == Long.valueOf(userId).longValue() ? true : false;

            int contentType = eventMessage.getContent_type();
            TextHolder textHolder;

            // A recycled view is reused only when it already carries a holder under the key for
            // this side and type. Otherwise a left or right layout is inflated.
            if (!hasHolder(convertView, true, self, contentType)) {
                if (self) {
                    view = View.inflate(context, R.layout.listview_item_chat_text_right, null);
                } else {
                    view = View.inflate(context, R.layout.listview_item_chat_text_left, null);
                }

                textHolder = createTextHolder(view, self);
                setHolder(view, textHolder, true, self, contentType);
            } else {
                view = convertView;
                textHolder = (TextHolder) getHolder(view, true, self, contentType);
            }

            bindTime(textHolder, eventMessage, time);
            bindSender(textHolder, eventMessage, time);

            textHolder.contentText.setText(
                    MessageFormatter.formatEmotions(context, eventMessage.getContent(), emotionSize, emotionSize));

            // The status widgets exist only in the user's own rows, hence the self check. Text
            // rows show states 0 to 2, and an unknown state leaves the widgets as they were.
            if (self) {
                switch (eventMessage.getUnsent()) {
                    case 0:
                        textHolder.sendingProgress.setVisibility(View.GONE);
                        textHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        textHolder.sendingProgress.setVisibility(View.VISIBLE);
                        textHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                        textHolder.sendingProgress.setVisibility(View.GONE);
                        textHolder.failedIcon.setVisibility(View.VISIBLE);
                        // The failed icon carries the message, which the retry listener reads
                        // back.
                        textHolder.failedIcon.setTag(R.id.listview_item_chat_unsent_status_imageview, eventMessage);
                        textHolder.failedIcon.setOnClickListener(unsentClickListener);
                        break;
                }
            }

            return view;
        }

        private View getPictureView(View convertView, EventMessage eventMessage, long time) {
            View view;
            boolean self = eventMessage.getFrom_id() == Long.valueOf(userId).longValue() ? true : false;
            int contentType = eventMessage.getContent_type();

            PictureHolder pictureHolder;

            if (!hasHolder(convertView, true, self, contentType)) {
                if (self) {
                    view = View.inflate(context, R.layout.listview_item_chat_picture_right, null);
                } else {
                    view = View.inflate(context, R.layout.listview_item_chat_picture_left, null);
                }
                pictureHolder = createPictureHolder(view, self);
                setHolder(view, pictureHolder, true, self, contentType);
            } else {
                view = convertView;
                pictureHolder = (PictureHolder) getHolder(view, true, self, contentType);
            }

            bindTime(pictureHolder, eventMessage, time);
            bindSender(pictureHolder, eventMessage, time);

            String imageUrl = eventMessage.getContent();
            // Tagging the image view with its URL lets the load callback find the view that still
            // shows that URL. If the row was recycled for another picture, findViewWithTag returns
            // null and the bitmap is not applied.
            pictureHolder.pictureView.setTag(imageUrl);

            Bitmap bitmap = bitmapCache.loadImage(context, imageUrl, pictureWidth, scrolling, new BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bm, String imageUrl) {
                    ImageView imageView = (ImageView) listView.findViewWithTag(imageUrl);
                    if (imageView != null && bm != null) {
                        imageView.setImageBitmap(bm);
                        notifyDataSetChanged();
                    }
                }
            });

            // A non-null return from loadImage is shown at once. Otherwise a placeholder picture
            // is shown until the callback fills it in.
            if (bitmap != null) {
                pictureHolder.pictureView.setImageBitmap(bitmap);
            } else {
                pictureHolder.pictureView.setImageResource(R.drawable.chat_pictures_empty);
            }

            if (self) {
                switch (eventMessage.getUnsent()) {
                    case 0:
                        pictureHolder.maskText.setVisibility(View.GONE);
                        pictureHolder.sendingProgress.setVisibility(View.GONE);
                        pictureHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        pictureHolder.maskText.setVisibility(View.VISIBLE);
                        // The upload percent comes from idMap under the local row id. When there
                        // is no entry yet, the mask text is left unchanged.
                        Long progress = MyApplication.getInstance().idMap.get(eventMessage.get_id());
                        if (progress != null) {
                            pictureHolder.maskText.setText(progress + "%");
                        }
                        pictureHolder.sendingProgress.setVisibility(View.VISIBLE);
                        pictureHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                    // States 2 and 3 both show the failed icon. The retry listener decides which
                    // step to redo.
                    case 3:
                        pictureHolder.maskText.setVisibility(View.GONE);
                        pictureHolder.sendingProgress.setVisibility(View.GONE);
                        pictureHolder.failedIcon.setVisibility(View.VISIBLE);
                        pictureHolder.failedIcon.setTag(R.id.listview_item_chat_unsent_status_imageview, eventMessage);
                        pictureHolder.failedIcon.setOnClickListener(unsentClickListener);
                        break;
                }
            }

            return view;
        }

        private View getFileView(View convertView, EventMessage eventMessage, long time) {
            View view;
            boolean self = eventMessage.getFrom_id() == Long.valueOf(userId).longValue() ? true : false;
            int contentType = eventMessage.getContent_type();
            FileHolder fileHolder;

            if (!hasHolder(convertView, true, self, contentType)) {
                if (self) {
                    view = View.inflate(context, R.layout.listview_item_chat_file_right, null);
                } else {
                    view = View.inflate(context, R.layout.listview_item_chat_file_left, null);
                }
                fileHolder = createFileHolder(view, self);
                setHolder(view, fileHolder, true, self, contentType);
            } else {
                view = convertView;
                fileHolder = (FileHolder) getHolder(view, true, self, contentType);
            }

            bindTime(fileHolder, eventMessage, time);
            bindSender(fileHolder, eventMessage, time);

            String filename = eventMessage.getFilename();
            long size = eventMessage.getSize();
            // The icon is chosen from the file name, and the size is formatted for display.
            Drawable fileIcon = FileUtil.getFileIcon(context, filename);
            fileHolder.fileIcon.setImageDrawable(fileIcon);
            fileHolder.fileName.setText(filename);
            fileHolder.fileSize.setText(FileUtil.formatFileSize(size));

            if (self) {
                switch (eventMessage.getUnsent()) {
                    case 0:
                        fileHolder.progressBar.setVisibility(View.GONE);
                        // The status texts read sent, sending and send failed.
                        fileHolder.statusText.setText("已发送");
                        fileHolder.sendingProgress.setVisibility(View.GONE);
                        fileHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 1:
                        fileHolder.progressBar.setVisibility(View.VISIBLE);
                        fileHolder.statusText.setText("发送中...");
                        Long progress = MyApplication.getInstance().idMap.get(eventMessage.get_id());
                        if (progress != null) {
                            // Progress is a 0 to 100 percent from the upload callback, set as an
                            // int on the bar.
                            fileHolder.progressBar.setProgress(progress.intValue());
                        }
                        fileHolder.sendingProgress.setVisibility(View.VISIBLE);
                        fileHolder.failedIcon.setVisibility(View.GONE);
                        break;
                    case 2:
                    case 3:
                        fileHolder.progressBar.setVisibility(View.GONE);
                        fileHolder.statusText.setText("发送失败");
                        fileHolder.sendingProgress.setVisibility(View.GONE);
                        fileHolder.failedIcon.setVisibility(View.VISIBLE);
                        fileHolder.failedIcon.setTag(R.id.listview_item_chat_unsent_status_imageview, eventMessage);
                        fileHolder.failedIcon.setOnClickListener(unsentClickListener);
                        break;
                }
            }

            return view;
        }

        private void bindTime(TimeHolder timeHolder, EventMessage eventMessage, long time) {
            // time is in seconds and is converted to milliseconds for formatting. A value of zero
            // or less hides the label; the filtered label array uses such values for rows without
            // a label.
            if (time > 0) {
                timeHolder.time.setVisibility(View.VISIBLE);
                timeHolder.time.setText(DateUtil2.formatDateTime(time * 1000L));
            } else {
                timeHolder.time.setVisibility(View.GONE);
            }
        }

        private void bindSender(MessageHolder messageHolder, EventMessage eventMessage, long time) {
            long senderId = eventMessage.getFrom_id();

            // A known sender shows its name and loads its logo URL. An unknown sender gets a blank
            // name and the default avatar turned into a circle while its brief is fetched.
            UsersBrief usersBrief = MapUtils.getValue(usersBriefMap, senderId);

            if (usersBrief != null) {
                messageHolder.senderName.setText(usersBrief.getName());
                String logoUrl = StringUtil.toUserLogoUrl(usersBrief.getLogo());
                ImageLoaderUtil.displayImage(context, messageHolder.avatar, logoUrl, R.drawable.icon_person_logo_default);
            } else {
                messageHolder.senderName.setText(null);
                Bitmap bitmap = BitmapUtils.toCircle(getResources().getDrawable(R.drawable.icon_person_logo_default));
                messageHolder.avatar.setImageBitmap(bitmap);

                imageCache.loadUserBrief(context, senderId, new BriefListener() {
                    @Override
                    public void onBriefLoaded(UsersBrief usersBrief, Long userId) {
                        if (usersBrief != null) {
                            // When the brief arrives it is added to usersBriefMap and the adapter
                            // rebinds, so the row then takes the known-sender branch.
                            usersBriefMap.put(userId, usersBrief);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            // The avatar tag holds the sender id and the content layout tag holds the message. The
            // shared click and long-click listeners read these tags back.
            messageHolder.avatar.setTag(R.id.listview_item_chat_icon_imageview, senderId);
            messageHolder.avatar.setOnClickListener(avatarClickListener);
            messageHolder.avatar.setOnLongClickListener(avatarLongClickListener);
            messageHolder.contentLayout.setTag(R.id.listview_item_chat_content_rl, eventMessage);
            messageHolder.contentLayout.setOnClickListener(contentClickListener);
            messageHolder.contentLayout.setOnLongClickListener(contentLongClickListener);
        }


        private boolean hasHolder(View view, boolean isEvent, boolean isSelf, int contentType) {
            // A null view or a view without a holder under this key forces a fresh inflate.
            if (view == null || view.getTag(holderKey(isEvent, isSelf, contentType)) == null) {
                return false;
            }

            return true;
        }

        private void setHolder(View view, TimeHolder timeHolder, boolean isEvent, boolean isSelf, int contentType) {
            int key = holderKey(isEvent, isSelf, contentType);
            // The key from holderKey must pass View.setTag(int, Object)'s check for application
            // resource ids, which rejects a key whose top byte is below 2.
            view.setTag(key, timeHolder);
        }

        private Object getHolder(View view, boolean isEvent, boolean isSelf, int contentType) {
            int key = holderKey(isEvent, isSelf, contentType);
            return view.getTag(key);
        }

        // resource-id based tag key, one per holder kind
        private int holderKey(boolean isEvent, boolean isSelf, int contentType) {
            int i1 = isEvent ? 1 : 0;
            int i2 = isSelf ? 1 : 0;
            // Each combination adds its own offset to the base. A self text row gives base + 1 + 2
            // + 0 = base + 3, another user's picture row gives base + 1 + 0 + 4 = base + 5, and a
            // self file row gives base + 1 + 2 + 36 = base + 39.
            return 2130837821 + i1 + (i2 << 1) + (contentType << 2);
        }

        private SystemHolder createSystemHolder(View view) {
            SystemHolder systemHolder = new SystemHolder();
            systemHolder.time = (TextView) view.findViewById(R.id.listview_item_chat_time_textview);
            systemHolder.systemText = (TextView) view.findViewById(R.id.listview_item_chat_system_message_textview);
            return systemHolder;
        }

        private TextHolder createTextHolder(View view, boolean isSelf) {
            TextHolder textHolder = new TextHolder();
            textHolder.time = (TextView) view.findViewById(R.id.listview_item_chat_time_textview);
            textHolder.avatar = (ImageView) view.findViewById(R.id.listview_item_chat_icon_imageview);
            textHolder.senderName = (TextView) view.findViewById(R.id.listview_item_chat_creator_name_textview);
            textHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.listview_item_chat_content_rl);
            textHolder.contentText = (TextView) view.findViewById(R.id.listview_item_chat_content_texview);
            // Status widgets are looked up only for the user's own layouts. On other rows they
            // stay null, and the binding code touches them only when self is true.
            if (isSelf) {
                textHolder.sendingProgress = (ProgressBar) view.findViewById(R.id.listview_item_chat_sending_status_progressbar);
                textHolder.failedIcon = (ImageView) view.findViewById(R.id.listview_item_chat_unsent_status_imageview);
            }
            return textHolder;
        }

        private PictureHolder createPictureHolder(View view, boolean isSelf) {
            PictureHolder pictureHolder = new PictureHolder();
            pictureHolder.time = (TextView) view.findViewById(R.id.listview_item_chat_time_textview);
            pictureHolder.avatar = (ImageView) view.findViewById(R.id.listview_item_chat_icon_imageview);
            pictureHolder.senderName = (TextView) view.findViewById(R.id.listview_item_chat_creator_name_textview);
            pictureHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.listview_item_chat_content_rl);
            pictureHolder.pictureView = (ImageView) view.findViewById(R.id.f_event_chat_view_listview_item_picture_imageview);
            if (isSelf) {
                // The mask text that shows the upload percent exists only in the user's own
                // picture layout.
                pictureHolder.maskText = (TextView) view.findViewById(R.id.f_event_chat_view_listview_item_picture_masker_textview);
                pictureHolder.sendingProgress = (ProgressBar) view.findViewById(R.id.listview_item_chat_sending_status_progressbar);
                pictureHolder.failedIcon = (ImageView) view.findViewById(R.id.listview_item_chat_unsent_status_imageview);
            }
            return pictureHolder;
        }

        private FileHolder createFileHolder(View view, boolean isSelf) {
            FileHolder fileHolder = new FileHolder();
            fileHolder.time = (TextView) view.findViewById(R.id.listview_item_chat_time_textview);
            fileHolder.avatar = (ImageView) view.findViewById(R.id.listview_item_chat_icon_imageview);
            fileHolder.senderName = (TextView) view.findViewById(R.id.listview_item_chat_creator_name_textview);
            fileHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.listview_item_chat_content_rl);
            fileHolder.fileIcon = (ImageView) view.findViewById(R.id.listview_item_chat_file_icon_imageview);
            fileHolder.fileName = (TextView) view.findViewById(R.id.listview_item_chat_file_name_textview);
            fileHolder.fileSize = (TextView) view.findViewById(R.id.listview_item_chat_file_size_textview);
            fileHolder.statusText = (TextView) view.findViewById(R.id.listview_item_chat_file_status_prompt_textview);
            if (isSelf) {
                // The file layout has two progress bars: the bar inside the file bubble shows the
                // upload percent, and the shared sending spinner shows the sending state.
                fileHolder.progressBar = (ProgressBar) view.findViewById(R.id.listview_item_chat_file_sending_status_progressbar);
                fileHolder.sendingProgress = (ProgressBar) view.findViewById(R.id.listview_item_chat_sending_status_progressbar);
                fileHolder.failedIcon = (ImageView) view.findViewById(R.id.listview_item_chat_unsent_status_imageview);
            }
            return fileHolder;
        }

        private OnScrollListener scrollListener = new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A fling sets scrolling. Any other state clears it and rebinds, so rows bound
                // during the fling are loaded again with the flag off.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This listener replaced MsgListView's own, which needs the first visible row to start a pull.
                ((MsgListView) listView).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        };

        /**
         * sendingProgress and failedIcon are filled only for the user's own rows. On other rows
         * they stay null.
         */
        private class MessageHolder extends TimeHolder {
            protected ImageView avatar;
            protected TextView senderName;
            protected RelativeLayout contentLayout;
            protected ProgressBar sendingProgress;
            protected ImageView failedIcon;
        }

        private class TextHolder extends MessageHolder {
            protected TextView contentText;
        }

        private class PictureHolder extends MessageHolder {
            protected ImageView pictureView;
            protected TextView maskText;
        }

        private class FileHolder extends MessageHolder {
            protected ImageView fileIcon;
            protected TextView fileName;
            protected TextView fileSize;
            protected TextView statusText;
            protected ProgressBar progressBar;
        }


        private class SystemHolder extends TimeHolder {
            protected TextView systemText;
        }

        /**
         * The common base for all holders. setHolder accepts this type so that any row kind can be
         * stored under its key.
         */
        private class TimeHolder {
            protected TextView time;
        }
    }


    private class MoreMenuAdapter extends BaseItemAdapter<HashMap<String, Object>> {
        public MoreMenuAdapter(Context context, List<HashMap<String, Object>> items) {
            // Each grid cell inflates the tool-menu item layout, and convert binds it from the
            // item map.
            super(context, R.layout.gridview_item_chat_input_more, items);
        }

        @Override
        public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {
            // The "image" value is a drawable resource id set as the icon's background, and "text"
            // is the title.
            holder.setBackgroundRes(R.id.gridview_item_chat_input_more_imageview, (Integer) item.get("image"));
            holder.setText(R.id.gridview_item_chat_input_more_textview, item.get("text").toString());
        }

    }


    private class ScrollBlockTouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consumes only move events, so the grid does not scroll, while down and up still
            // produce item clicks.
            return event.getAction() == MotionEvent.ACTION_MOVE;
        }
    }
}
