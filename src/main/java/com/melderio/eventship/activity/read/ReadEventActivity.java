/*
 * Shows one event built entirely from local DAO data. Most service calls ignore their result
 * objects and, on success, just call showEvent again to rebuild the page; the attender count and
 * invite replies are the exceptions. onCreate starts the server read, and onResume rebuilds from
 * whatever is stored and refreshes the count, so returning from an edit screen shows the edited
 * values. showEvent clears and re-inflates every row, tagging each with its ROW_ type. The shared
 * onClick passes tagged rows to onRowClick, which opens the matching screen with event_id.
 * Inviting is a static method that takes the activity and event as arguments and can text invite
 * codes to unregistered numbers.
 */
package com.melderio.eventship.activity.read;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventAttendersActivity;
import com.melderio.eventship.activity.message.ChatActivity;
import com.melderio.eventship.activity.update.UpdateEventActivity;
import com.melderio.eventship.activity.update.UpdateEventMemoActivity;
import com.melderio.eventship.activity.update.UpdateEventTimeActivity;
import com.melderio.eventship.activity.update.UpdateEventTitleActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.receiver.TTSSmsReceiver;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.QRCodeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 阅读一个活动: 标题、发起人、时间、地点、纪要、参与人和聊天。由此进入聊天、参与人、邀请、
 * 地点、纪要、发起人的修改、发起人资料和分享。
 */
public class ReadEventActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = ReadEventActivity.class.getSimpleName();

    /**
     * Request code for CreateEventAttendersActivity; onActivityResult invites the numbers it
     * returns.
     */
    private static final int REQUEST_INVITE = 0;

    /** 内容行的类型，保存在各行的 tag 中 */
    private static final int ROW_TITLE = 0;
    private static final int ROW_CREATOR = 1;
    private static final int ROW_TIME = 2;
    private static final int ROW_LOCATION = 3;
    private static final int ROW_MEMO = 4;
    private static final int ROW_ATTENDER = 5;
    private static final int ROW_CHAT = 6;

    /** organizer_type of a public calendar's event; 1, the default, is a person's */
    private static final int ORGANIZER_PUBLIC = 2;

    private ImageView backImageView;
    private ImageView inviteImageView;
    private ImageView editImageView;
    private ImageView shareImageView;
    private Button joinButton;
    private ProgressBar progressBar;
    private TextView promptTextView;
    private LinearLayout contentLayout;

    /**
     * Taken from the intent. It may be null or empty, in which case showEvent finds no event.
     */
    private String eventId;
    /**
     * 0 means unknown; showEvent then looks the feed up by event id and keeps the result here.
     */
    private long feedId;
    /**
     * Set when the screen was opened from a chat, so the chat row goes back instead of opening
     * another chat.
     */
    private boolean fromChat;
    private String currentUserId;
    /**
     * Reloaded from EventDao on every showEvent; null until the event is found locally.
     */
    private Events event;
    /**
     * isCreator and isPublicCalendar are recomputed in showEvent and gate what onRowClick opens.
     */
    private boolean isCreator;
    private boolean isPublicCalendar;
    /** the server's attender count, -1 until it answers */
    private int attenderCount = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_event_view);
        // Arguments must load before the views and the request, because requestEvent sends eventId
        // and currentUserId.
        loadArguments();
        initViews();
        requestEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 修改标题、时间、纪要、地点后回到此页，重新读取本地数据
        showEvent();
        // The server count is refreshed on every resume, so the attender row picks up changes made
        // elsewhere.
        requestAttenderCount();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an invite result, and only once the event is loaded, because
        // inviteAttenders needs the event's id.
        if (resultCode == RESULT_OK && requestCode == REQUEST_INVITE && data != null && event != null) {
            inviteAttenders(this, event, data.getExtras(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    ToastUtil.showToast(ReadEventActivity.this, "邀请已发送", Toast.LENGTH_SHORT);
                    showEvent();
                    requestAttenderCount();
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtil.showToast(ReadEventActivity.this, msg, Toast.LENGTH_SHORT);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadArguments() {
        Intent intent = getIntent();
        eventId = intent.getStringExtra("event_id");
        feedId = intent.getLongExtra("feed_id", 0);
        fromChat = intent.getBooleanExtra("from_chat", false);
        currentUserId = AuthStore.getUserId(this);
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_event_view_back_imageview);
        backImageView.setOnClickListener(this);
        inviteImageView = (ImageView) findViewById(R.id.read_event_view_invite_imageview);
        inviteImageView.setOnClickListener(this);
        editImageView = (ImageView) findViewById(R.id.read_event_view_edit_imageview);
        editImageView.setOnClickListener(this);
        shareImageView = (ImageView) findViewById(R.id.read_event_view_share_imageview);
        shareImageView.setOnClickListener(this);
        joinButton = (Button) findViewById(R.id.read_event_view_join_button);
        joinButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.read_event_view_progressbar);
        progressBar.setVisibility(View.GONE);
        promptTextView = (TextView) findViewById(R.id.read_event_view_prompt_textview);
        contentLayout = (LinearLayout) findViewById(R.id.read_event_view_content_ll);
    }

    /**
     * 从服务器读取活动，成功后由本地数据刷新；失败时显示返回的错误信息。
     * 没有 event_id 时以空值发送，由服务器回复错误。
     */
    private void requestEvent() {
        progressBar.setVisibility(View.VISIBLE);
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        EventService.readEvent(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                progressBar.setVisibility(View.GONE);
                // showEvent reads the local copy. Attenders are fetched only after the event read
                // succeeds.
                showEvent();
                requestAttenders();
            }

            @Override
            public void onFailure(String msg) {
                progressBar.setVisibility(View.GONE);
                // With nothing shown yet, the error fills the page's prompt; with an event already
                // on screen it is only a toast, so the content stays.
                if (event == null) {
                    promptTextView.setVisibility(View.VISIBLE);
                    promptTextView.setText(msg);
                } else {
                    ToastUtil.showToast(ReadEventActivity.this, msg, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void requestAttenders() {
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        params.put("direction", 1);
        EventService.getEventAttender(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Rebuilds the rows from stored data; a failure is only logged and keeps the last
                // rows.
                showEvent();
            }

            @Override
            public void onFailure(String msg) {
                LogUtils.logInfo(TAG, "get_event_attender: " + msg);
            }
        });
    }

    private void requestAttenderCount() {
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        EventService.getEventAttenderCount(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The reply is cast to Integer. Once it is set, the attender row shows it instead
                // of the local list size.
                attenderCount = (Integer) result;
                showEvent();
            }

            @Override
            public void onFailure(String msg) {
                LogUtils.logInfo(TAG, "get_event_attender_count: " + msg);
            }
        });
    }

    /**
     * 参加公开日程的活动：成功后活动进入日历，重新读取参与人数
     */
    private void joinEvent() {
        ProgressDialog.showProgressRes(this, R.string.in_progressing);
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        PublicEventService.createAttender(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadEventActivity.this, getString(R.string.attend_event_success), Toast.LENGTH_SHORT);
                // After joining, the page rebuilds and the count is fetched again; the join button
                // stays until stored event data reports one of the excluded types.
                showEvent();
                requestAttenderCount();
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadEventActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 用本地数据填充页面
     */
    private void showEvent() {
        // Reloaded on every call. An empty eventId skips the lookup; otherwise the id must parse
        // as a long.
        event = TextUtils.isEmpty(eventId) ? null : EventDao.getInstance(this).find(Long.valueOf(eventId));
        // All rows are removed before rebuilding, so repeated calls never duplicate rows.
        contentLayout.removeAllViews();
        boolean found = event != null;
        contentLayout.setVisibility(found ? View.VISIBLE : View.GONE);
        // The user counts as creator when the event's user_id, as a string, equals the signed-in
        // id. Only creators get edit, title and time changes.
        isCreator = found && String.valueOf(event.getUser_id()).equals(currentUserId);
        editImageView.setVisibility(isCreator ? View.VISIBLE : View.GONE);
        // Invite shows for the creator, or for anyone when relayable is 1.
        inviteImageView.setVisibility(found && (isCreator || event.getRelayable() == 1) ? View.VISIBLE : View.GONE);
        shareImageView.setVisibility(found ? View.VISIBLE : View.GONE);
        // 公开日程的活动，未参加（非创建、接受或已参加）时可参加
        isPublicCalendar = found && event.getOrganizer_type() == ORGANIZER_PUBLIC;
        // A public event with event_type 2, 3 or 6 hides the join button; any other type shows it.
        joinButton.setVisibility(isPublicCalendar && !Arrays.asList(2, 3, 6).contains(event.getEvent_type()) ? View.VISIBLE : View.GONE);
        // With no event, every header action and the content are hidden; the prompt keeps whatever
        // requestEvent put there.
        if (!found) {
            return;
        }
        promptTextView.setVisibility(View.GONE);

        addRow(R.layout.listview_item_read_event_common, ROW_TITLE, event.getEvent(), null);

        UsersBrief creator = UsersBriefDao.getInstance(this).findByUserId(event.getUser_id());
        // An unknown creator shows the raw user id and the default logo.
        View creatorRow = addRow(R.layout.listview_item_read_event_common, ROW_CREATOR,
                creator == null ? String.valueOf(event.getUser_id()) : creator.getName(), "发起人");
        ImageView logoImageView = (ImageView) creatorRow.findViewById(R.id.listview_item_imageview);
        logoImageView.setVisibility(View.VISIBLE);
        ImageLoaderUtil.displayImage(this, logoImageView,
                StringUtil.toUserLogoUrl(creator == null ? null : creator.getLogo()), R.drawable.icon_person_logo_default);

        // 非重复活动只显示开始和结束，重复活动另有重复规则一行
        boolean repeating = !TextUtils.isEmpty(event.getSeries());
        // timeValues below always has three entries and the loop runs over the titles, so each
        // title array may hold at most three.
        String[] timeTitles = getResources().getStringArray(repeating ? R.array.read_event_time_listview_item
                : R.array.read_event_time_listview_item_hide);
        // 重复规则显示为选择时的文字
        String repeatText = event.getRepeatpatten();
        // The stored pattern is matched against the repeat_type values built for the start date. A
        // match swaps in its describe text; otherwise the raw pattern is shown.
        for (HashMap<String, Object> pattern : DateUtil.getRepeatPatterns(DateUtil.toCalendar(event.getStartdate(), "00:00:00"))) {
            if (repeatText.equals(pattern.get("repeat_type"))) {
                repeatText = pattern.get("describe").toString();
            }
        }
        String[] timeValues = new String[] {
                DateUtil2.formatEventTime(event.getStartdate() + " " + event.getBegintime()),
                DateUtil2.formatEventTime(event.getUntildate() + " " + event.getEndtime()),
                repeatText };
        for (int i = 0; i < timeTitles.length; i++) {
            addRow(R.layout.listview_item_read_event_time, ROW_TIME, timeTitles[i], timeValues[i]);
        }

        addRow(R.layout.listview_item_read_event_location, ROW_LOCATION, "地点",
                TextUtils.isEmpty(event.getLocation()) ? getString(R.string.unset_event_place) : event.getLocation());
        addRow(R.layout.listview_item_read_event_memo, ROW_MEMO, getString(R.string.memo),
                TextUtils.isEmpty(event.getMemo()) ? getString(R.string.no_memo_at_the_moment) : StringUtil.stripHtml(event.getMemo()));

        ArrayList<Attenders> attenders = AttenderDao.getInstance(this).findByEventId(event.getEvent_id());
        // attenderCount below 0 means the server has not answered, so the local list's size is
        // used. Three stored attenders and no reply show 3人; a reply of 5 shows 5人.
        addRow(R.layout.listview_item_read_event_attender, ROW_ATTENDER, getString(R.string.event_attender),
                (attenderCount < 0 ? CollectionUtil.size(attenders) : attenderCount) + "人");

        // Looked up only once; the id found is kept in feedId for later rebuilds and for the chat
        // screen.
        if (feedId == 0) {
            feedId = FeedUpdateDao.getInstance(this).findIdByFeedId(event.getEvent_id());
        }
        FeedUpdate feedUpdate = FeedUpdateDao.getInstance(this).find(feedId);
        View chatRow = addRow(R.layout.listview_item_read_event_chat, ROW_CHAT, getString(R.string.chat),
                feedUpdate == null ? null : feedUpdate.getMessage());
        // The notice icon marks unread chat and is shown only when has_new is 1.
        chatRow.findViewById(R.id.listview_item_notice_imageview).setVisibility(
                feedUpdate != null && feedUpdate.getHas_new() == 1 ? View.VISIBLE : View.GONE);

    }

    /**
     * Inflates a row, fills its title and detail, tags it with its ROW_ type and sends its clicks
     * to onClick, whose default branch reads the tag.
     */
    private View addRow(int layoutId, int type, String text, String detail) {
        View row = View.inflate(this, layoutId, null);
        ((TextView) row.findViewById(R.id.listview_item_textview)).setText(text);
        ((TextView) row.findViewById(R.id.listview_item_detail_textview)).setText(detail);
        row.setTag(type);
        row.setOnClickListener(this);
        contentLayout.addView(row);
        return row;
    }

    private void onRowClick(int type) {
        Intent intent;
        switch (type) {
            case ROW_TITLE:
                // For a non-creator, tapping the title or time does nothing.
                if (!isCreator) return;
                intent = new Intent(this, UpdateEventTitleActivity.class);
                intent.putExtra("title", event.getEvent());
                break;
            case ROW_CREATOR:
                // A public-calendar creator is opened by uid, which is null when the creator is
                // not stored; other creators are opened by user_id.
                if (isPublicCalendar) {
                    // 公开日程按 uid 读取
                    UsersBrief creator = UsersBriefDao.getInstance(this).findByUserId(event.getUser_id());
                    intent = new Intent(this, ReadPublicUserInfoActivity.class);
                    intent.putExtra("user_id", creator == null ? null : String.valueOf(creator.getUid()));
                    break;
                }
                intent = new Intent(this, ReadUserInfoActivity.class);
                intent.putExtra("user_id", String.valueOf(event.getUser_id()));
                break;
            case ROW_TIME:
                if (!isCreator) return;
                intent = new Intent(this, UpdateEventTimeActivity.class);
                Calendar start = Calendar.getInstance();
                // Start and end are rebuilt from date and time strings and passed as Calendar
                // extras, together with the attender ids.
                start.setTime(DateUtil2.parseDateTime(event.getStartdate(), event.getBegintime()));
                Calendar end = Calendar.getInstance();
                end.setTime(DateUtil2.parseDateTime(event.getUntildate(), event.getEndtime()));
                intent.putExtra("start", start);
                intent.putExtra("end", end);
                intent.putExtra("user_id", currentUserId);
                intent.putExtra("attenders", getAttenderIds());
                break;
            case ROW_LOCATION:
                intent = new Intent(this, ReadEventLocationActivity.class);
                break;
            case ROW_MEMO:
                if (isCreator) {
                    intent = new Intent(this, UpdateEventMemoActivity.class);
                } else {
                    intent = new Intent(this, ReadEventMemoActivity.class);
                    intent.putExtra("link_url", event.getLink_url());
                }
                // Both memo screens get the raw memo; only the read-only screen also gets
                // link_url.
                intent.putExtra("memo", event.getMemo());
                break;
            case ROW_ATTENDER:
                intent = new Intent(this, ReadEventAttenderActivity.class);
                // The whole event object is passed to the attender list.
                intent.putExtra("event", event);
                break;
            case ROW_CHAT:
                // 从聊天进入时返回聊天
                if (fromChat) {
                    // Finishing returns to the chat underneath instead of stacking a second chat.
                    finish();
                    return;
                }
                intent = new Intent(this, ChatActivity.class);
                intent.putExtra("feed_id", feedId);
                intent.putExtra("from_read_event", true);
                break;
            default:
                return;
        }
        // Every branch that reaches this line adds event_id; the default branch and the early
        // returns start nothing.
        intent.putExtra("event_id", eventId);
        startActivity(intent);
    }

    /**
     * 参与人的用户id，逗号分隔，用于推荐空闲时间
     */
    private String getAttenderIds() {
        ArrayList<Attenders> attenders = AttenderDao.getInstance(this).findByEventId(event.getEvent_id());
        ArrayList<String> ids = new ArrayList<String>();
        if (attenders != null) {
            for (Attenders attender : attenders) {
                ids.add(String.valueOf(attender.getUser_id()));
            }
        }
        // Attenders 101 and 102, for example, give "101,102"; no attenders give an empty string.
        return TextUtils.join(",", ids);
    }

    /**
     * 以二维码图片分享活动
     */
    private void shareEvent() {
        QRCodeView qrCodeView = new QRCodeView(this, event, "ID:" + event.getEvent_id());
        // The bitmap is sized to the view's width and its background rectangle's height, and the
        // view is then drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(qrCodeView.getViewWidth(), qrCodeView.getBackgroundRectHeight(),
                Bitmap.Config.ARGB_8888);
        qrCodeView.draw(new Canvas(bitmap));
        // Saved as a PNG named after the event id, so sharing the same event again reuses the same
        // file name.
        String filePath = BitmapUtils.saveExternalDefault(bitmap, "ttsharing/cache",
                "event_qrcode_" + event.getEvent_id() + ".png");

        UsersBrief creator = UsersBriefDao.getInstance(this).findByUserId(event.getUser_id());
        Intent intent = new Intent(this, SocialShareActivity.class);
        intent.putExtra("share_type", SocialShareActivity.SHARE_TYPE_PREVIEW);
        // An unknown creator sends an empty logo.
        intent.putExtra("user_logo", creator == null ? "" : creator.getLogo());
        intent.putExtra("title", event.getEvent());
        intent.putExtra("content", "邀请你参加 \"" + event.getEvent() + "\" " + getString(R.string.share_event_theme));
        intent.putExtra("url", getString(R.string.app_share_android_download_website));
        intent.putExtra("file_path", filePath);
        startActivity(intent);
    }

    /**
     * 把 CreateEventAttendersActivity 选出的号码邀请到活动；允许时给未注册的号码发短信邀请码。
     */
    @SuppressWarnings("unchecked")
    static void inviteAttenders(final Activity activity, final Events event, Bundle data,
                                final ResultCallback callback) {
        // allow_unregister defaults to false, so no texts are sent unless the picker asked for
        // them.
        final boolean allowUnregister = data.getBoolean("allow_unregister", false);
        ContentValues params = new ContentValues();
        params.put("user_id", AuthStore.getUserId(activity));
        params.put("event_id", String.valueOf(event.getEvent_id()));
        // Invitee numbers and names are joined into comma lists in the same order.
        params.put("attenders", TextUtils.join(",", data.getStringArrayList("invitees")));
        params.put("attenders_name", TextUtils.join(",", data.getStringArrayList("invitees_name")));
        ProgressDialog.showProgressRes(activity, R.string.in_progressing);
        EventService.inviteAttenders(activity, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                // The reply is a map whose attenders_msg list holds one map per unregistered
                // number, with user_id as the number and verify_code as its code.
                ArrayList<HashMap<String, String>> unregistered =
                        (ArrayList<HashMap<String, String>>) ((HashMap<String, Object>) result).get("attenders_msg");
                if (allowUnregister && !CollectionUtil.isEmpty(unregistered)) {
                    // Texts go out before the caller's onSuccess runs, whatever their delivery
                    // outcome.
                    sendInviteSms(activity, event, unregistered);
                }
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                callback.onFailure(msg);
            }
        });
    }

    /**
     * 每个号码一条短信；发送结果由 TTSSmsReceiver 记录，最后一条带 end。
     */
    private static void sendInviteSms(Context context, Events event, ArrayList<HashMap<String, String>> unregistered) {
        SmsManager smsManager = SmsManager.getDefault();
        for (int i = 0, size = unregistered.size(); i < size; i++) {
            String number = unregistered.get(i).get("user_id");
            String content = "邀请你参加 \"" + event.getEvent() + "\"，邀请码 " + unregistered.get(i).get("verify_code")
                    + "，下载: " + context.getString(R.string.app_share_android_download_website);
            Intent sentIntent = new Intent(TTSSmsReceiver.ACTION_SEND_SMS);
            sentIntent.setClass(context, TTSSmsReceiver.class);
            sentIntent.putExtra("number", number);
            sentIntent.putExtra("content", content);
            // end is true only for the last number: with three numbers, indexes 0 and 1 send false
            // and index 2 sends true.
            sentIntent.putExtra("end", i == size - 1);
            // The index is used as the request code because PendingIntents whose intents differ
            // only in extras are otherwise the same one, and FLAG_UPDATE_CURRENT would overwrite
            // earlier numbers' extras.
            PendingIntent sentPendingIntent = PendingIntent.getBroadcast(context, i, sentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // 只有最后一段带回执，每个号码只记录一次
            ArrayList<String> parts = smsManager.divideMessage(content);
            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            // For a message split into three parts, the list is null, null, then the pending
            // intent.
            for (int j = 0; j < parts.size(); j++) {
                sentIntents.add(j == parts.size() - 1 ? sentPendingIntent : null);
            }
            // No delivery intents are passed, so only send results reach TTSSmsReceiver.
            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_event_view_back_imageview:
                finish();
                break;
            case R.id.read_event_view_invite_imageview:
                // The picker's choice comes back through onActivityResult under REQUEST_INVITE.
                startActivityForResult(new Intent(this, CreateEventAttendersActivity.class), REQUEST_INVITE);
                break;
            case R.id.read_event_view_edit_imageview:
                Intent intent = new Intent(this, UpdateEventActivity.class);
                intent.putExtra("event_id", eventId);
                startActivity(intent);
                break;
            case R.id.read_event_view_share_imageview:
                shareEvent();
                break;
            case R.id.read_event_view_join_button:
                joinEvent();
                break;
            default:
                // Any view whose id matches no case is treated as a content row if it carries an
                // Integer tag.
                if (v.getTag() instanceof Integer) {
                    onRowClick((Integer) v.getTag());
                }
                break;
        }
    }
}
