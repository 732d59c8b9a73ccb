/*
 * Shows one stored chat message read-only: the message is found by its local row id from the
 * intent, then its time, its emoticon-rendered text and its sender are bound to the views. The
 * sender is looked up in the local user table first; if it is not there, UserInfoLoader fetches it
 * and the callback calls bindCreator again, which then takes the local branch. The avatar only
 * becomes clickable after its image has loaded, so a tap on it always finds creatorUser set. The
 * loader is created in loadData and shut down in onDestroy.
 */
package com.melderio.eventship.activity.read;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.api.BriefListener;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.MessageFormatter;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.UserInfoLoader;
import com.melderio.eventship.util.UserInfoNavigator;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 查看TA的聊天字符串内容
 */
public class ReadChatTextActivity extends MyBaseActivity implements View.OnClickListener {
    private ImageView backImageView;
    private ImageView creatorIconImageView;
    private TextView creatorNameTextView;
    private TextView creatorUserIdTextView;
    private TextView timeTextView;
    private TextView contentTextView;
    private EventMessageDao messageManager;
    private UsersBriefDao userManager;

    private EventMessage eventMessage;
    /**
     * Null until found in the local table or delivered by the loader callback; the avatar click
     * handler depends on it being set by then.
     */
    private UsersBrief creatorUser;

    /**
     * Created in loadData and shut down in onDestroy, which checks for null in case loadData never
     * got that far.
     */
    private UserInfoLoader userInfoFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_chat_text_view);
        // Must run before loadData, which writes into the views found here.
        initViews();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (userInfoFetcher != null) {
            userInfoFetcher.shutdown();
        }
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_chat_text_view_back_imageview);
        backImageView.setOnClickListener(this);
        creatorIconImageView = (ImageView) findViewById(R.id.read_chat_text_view_creator_icon_imageview);
        creatorNameTextView = (TextView) findViewById(R.id.read_chat_text_view_creator_name_textview);
        creatorUserIdTextView = (TextView) findViewById(R.id.read_chat_text_view_creator_userid_textview);
        timeTextView = (TextView) findViewById(R.id.read_chat_text_view_time_textview);
        contentTextView = (TextView) findViewById(R.id.read_chat_text_view_content_textview);
    }

    private void loadData() {
        // Falls back to 0 when the extra is missing.
        long _id = getIntent().getLongExtra("_id", 0);
        messageManager = EventMessageDao.getInstance(this.getApplicationContext());
        userManager = UsersBriefDao.getInstance(this.getApplicationContext());

        // The message row must exist, because the next line reads its sender id without a null
        // check.
        eventMessage = messageManager.findByUnderscoreId(_id);
        creatorUser = userManager.findByUserId(eventMessage.getFrom_id());

        userInfoFetcher = new UserInfoLoader(this);
        int emotionSize = getResources().getDimensionPixelSize(R.dimen.chat_content_emotion_size);
        // The stored time is multiplied by 1000 before formatting, so t = 60 becomes 60000; the
        // long literal makes the product a long, so large values cannot overflow int.
        timeTextView.setText("创建于 " + DateUtil2.formatDateTime(eventMessage.getT() * 1000L));
        // Emoticons in the text are drawn as squares of emotionSize pixels on each side.
        contentTextView.setText(MessageFormatter.formatEmotions(this, eventMessage.getContent(),
                emotionSize, emotionSize));
        bindCreator();
    }

    /**
     * Runs at most twice: once with the local lookup, and once more from the loader callback if
     * that lookup found nothing.
     */
    private void bindCreator() {
        if (creatorUser != null) {
            creatorNameTextView.setText(creatorUser.getName());
            creatorUserIdTextView.setText(StringUtil.maskPhone(String.valueOf(creatorUser.getUser_id())));

            // 加载头像
            String userLogo = StringUtil.toUserLogoUrl(creatorUser.getLogo());

            // The default person icon is shown while the image loads and stays if loading fails.
            ImageLoaderUtil.displayImageWithListener(this, creatorIconImageView,
                    userLogo, R.drawable.icon_person_logo_default,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // 头像加载完成后才允许点击查看用户信息
                            creatorIconImageView
                                    .setOnClickListener(ReadChatTextActivity.this);
                        }
                    });
        } else {
            // 加载作者信息
            userInfoFetcher.loadUserBrief(this, eventMessage.getFrom_id(), new BriefListener() {
                @Override
                public void onBriefLoaded(UsersBrief userBrief, Long userId) {
                    // A null result leaves the header empty and the avatar unclickable; nothing
                    // retries.
                    if (userBrief != null) {
                        creatorUser = userBrief;
                        // creatorUser is now non-null, so this call takes the first branch and
                        // does not fetch again.
                        bindCreator();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_chat_text_view_back_imageview:
                finish();
                break;
            case R.id.read_chat_text_view_creator_icon_imageview:
                // creatorUser is set here because this listener is attached only in the non-null
                // branch of bindCreator.
                UserInfoNavigator.openUserInfoById(this, creatorUser.getUser_id());
                break;
        }
    }
}
