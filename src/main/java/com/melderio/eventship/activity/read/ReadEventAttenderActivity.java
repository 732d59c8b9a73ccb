/*
 * Shows who is attending one event, split into people the current user invited directly and
 * everyone else, and lets the event's creator remove attenders. Startup resolves the event and the
 * viewer's role, fills both lists at once from the local database, then asks the server for fresh
 * data and redraws from the database when each request succeeds. The role flags set once at
 * startup decide what is visible, what the invite button does and whether a tap opens a menu.
 * Invitations made on another screen come back through the activity result and trigger a new
 * fetch.
 */
package com.melderio.eventship.activity.read;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventAttendersActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Attenders;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;

/**
 * 活动参与人: 我直接邀请的参与人和其他参与人。参与人不公开时只有发起人能看到其他参与人；
 * 发起人可以删除参与人。
 */
public class ReadEventAttenderActivity extends MyBaseActivity implements View.OnClickListener {

    /**
     * Request code for the invite screen, matched again in onActivityResult so other results are
     * ignored.
     */
    private static final int REQUEST_INVITE = 0;

    /** read_attender_menu_array 的位置 */
    private static final int MENU_READ_USER = 0;
    private static final int MENU_DELETE = 1;

    private ImageView backImageView;
    private ImageView inviteImageView;
    private ProgressBar progressBar;
    private ListView selfListView;
    private ListView otherListView;
    private TextView selfPromptTextView;
    private TextView otherPromptTextView;

    private String eventId;
    private Events event;
    private String currentUserId;
    private boolean isCreator;
    /** 其他参与人是否可见 */
    private boolean canReadOthers;

    private AttenderAdapter selfAdapter;
    private AttenderAdapter otherAdapter;

    /**
     * The order matters: loadArguments sets the event and role flags that initViews and
     * showAttenders read, and local data is shown before the network request so the lists are not
     * empty while it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_event_attender_view);
        loadArguments();
        initViews();
        showAttenders();
        requestAttenders();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed result that carries data counts; the selected invitees travel as the
        // returned extras and are sent through ReadEventActivity.inviteAttenders, after which both
        // lists are fetched again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_INVITE && data != null) {
            ReadEventActivity.inviteAttenders(this, event, data.getExtras(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    requestAttenders();
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtil.showToast(ReadEventAttenderActivity.this, msg, Toast.LENGTH_SHORT);
                }
            });
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadArguments() {
        Bundle extras = getIntent().getExtras();
        eventId = extras.getString("event_id");
        // A serialized event from the caller is used as is; otherwise the event is looked up in
        // the local database by the numeric form of event_id.
        event = (Events) extras.getSerializable("event");
        if (event == null) {
            event = EventDao.getInstance(this).find(Long.valueOf(eventId));
        }
        currentUserId = AuthStore.getUserId(this);
        // The event's numeric owner id is turned into a string because the stored user id is a
        // string; equal text means the viewer created the event.
        isCreator = String.valueOf(event.getUser_id()).equals(currentUserId);
        // The creator always sees other attenders; anyone else sees them only when the event's
        // attender visibility flag is 1.
        canReadOthers = isCreator || event.getAttendervisibility() == 1;
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_event_attender_view_back_imageview);
        backImageView.setOnClickListener(this);
        inviteImageView = (ImageView) findViewById(R.id.read_event_attender_view_invite_imageview);
        inviteImageView.setOnClickListener(this);
        // Inviting is offered to the creator, or to anyone when the event's relayable flag is 1.
        inviteImageView.setVisibility(isCreator || event.getRelayable() == 1 ? View.VISIBLE : View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.read_event_attender_view_progressbar);
        progressBar.setVisibility(View.GONE);
        selfPromptTextView = (TextView) findViewById(R.id.read_event_attender_view_self_prompt_textview);
        otherPromptTextView = (TextView) findViewById(R.id.read_event_attender_view_other_prompt_textview);

        // Both lists share the same click listener, so creator and visitor behaviour is the same
        // for direct and other attenders.
        selfAdapter = new AttenderAdapter(this);
        selfListView = (ListView) findViewById(R.id.read_event_attender_view_self_listview);
        selfListView.setAdapter(selfAdapter);
        selfListView.setOnItemClickListener(attenderClickListener);

        otherAdapter = new AttenderAdapter(this);
        otherListView = (ListView) findViewById(R.id.read_event_attender_view_other_listview);
        otherListView.setAdapter(otherAdapter);
        otherListView.setOnItemClickListener(attenderClickListener);
    }

    /**
     * 用本地数据填充两个列表
     */
    private void showAttenders() {
        AttenderDao attenderDao = AttenderDao.getInstance(this);
        // The event id comes from the event object here, while the server requests use the eventId
        // string from the intent.
        long eid = event.getEvent_id();
        long uid = Long.valueOf(currentUserId);

        ArrayList<Attenders> selfAttenders = attenderDao.findSelfAttender(eid, uid);
        selfAdapter.replaceAll(selfAttenders);
        selfPromptTextView.setVisibility(CollectionUtil.isEmpty(selfAttenders) ? View.VISIBLE : View.GONE);
        selfPromptTextView.setText(R.string.you_not_have_direct_attender);

        // When others are hidden, no database query runs and the adapter gets null, the list is
        // hidden, and the prompt text switches to the no-permission message.
        ArrayList<Attenders> otherAttenders = canReadOthers ? attenderDao.findOtherAttender(eid, uid) : null;
        otherAdapter.replaceAll(otherAttenders);
        otherListView.setVisibility(canReadOthers ? View.VISIBLE : View.GONE);
        otherPromptTextView.setVisibility(CollectionUtil.isEmpty(otherAttenders) ? View.VISIBLE : View.GONE);
        otherPromptTextView.setText(canReadOthers ? R.string.you_not_have_sibling_attender
                : R.string.no_permission_read_attender_prompt);

        // Heights are measured again after every refill because the item count can change between
        // calls.
        ListViewUtils.measureAndSetListHeight(selfListView);
        ListViewUtils.measureAndSetListHeight(otherListView);
    }

    /**
     * 从服务器刷新我邀请的参与人，参与人可见时再刷新其他参与人
     */
    private void requestAttenders() {
        // Only the direct-attender request controls the progress bar, so it can disappear while
        // the second request is still running.
        progressBar.setVisibility(View.VISIBLE);
        EventService.getSelfAttender(this, attenderParams(), new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                progressBar.setVisibility(View.GONE);
                // Each successful request redraws both lists from the database, so whichever reply
                // arrives last decides the final state.
                showAttenders();
            }

            @Override
            public void onFailure(String msg) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.showToast(ReadEventAttenderActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
        // The second request is skipped when others are not visible, which matches the null list
        // passed in showAttenders.
        if (canReadOthers) {
            EventService.getOtherAttender(this, attenderParams(), new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    showAttenders();
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtil.showToast(ReadEventAttenderActivity.this, msg, Toast.LENGTH_SHORT);
                }
            });
        }
    }

    private ContentValues attenderParams() {
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        // 1: 全部刷新，替换本地记录
        params.put("direction", 1);
        return params;
    }

    /**
     * Non-creators go straight to the tapped attender's profile; the creator first picks an action
     * from a menu.
     */
    private AdapterView.OnItemClickListener attenderClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the tapped list's own adapter, so the same listener works for
            // either list.
            final Attenders attender = (Attenders) parent.getAdapter().getItem(position);
            if (!isCreator) {
                openUserInfo(attender);
                return;
            }
            MenuDialog.showMenu(ReadEventAttenderActivity.this, R.string.choose_operation,
                    getResources().getStringArray(R.array.read_attender_menu_array),
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            switch (position) {
                                case MENU_READ_USER:
                                    openUserInfo(attender);
                                    break;
                                case MENU_DELETE:
                                    confirmDelete(attender);
                                    break;
                            }
                        }
                    });
        }
    };

    private void openUserInfo(Attenders attender) {
        Intent intent = new Intent(this, ReadUserInfoActivity.class);
        // The profile screen gets the attender's user id as a string, not the attendance record
        // id.
        intent.putExtra("user_id", String.valueOf(attender.getUser_id()));
        startActivity(intent);
    }

    /**
     * Deletion happens only through the confirm button; cancel just closes the dialog.
     */
    private void confirmDelete(final Attenders attender) {
        ConfirmDialog.showConfirm(this, R.string.delete_attender, R.string.is_sure_delete,
                R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, R.string.sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAttender(attender);
                    }
                });
    }

    private void deleteAttender(Attenders attender) {
        ProgressDialog.showProgressRes(this, R.string.in_progressing);
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("event_id", eventId);
        // The attendance record's id names the entry to delete, while user_id is the current user
        // making the request.
        params.put("id", attender.getId());
        EventService.deleteEventAttender(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                // The toast shows the success result as text, and the lists are redrawn from the
                // database without a new server fetch.
                ToastUtil.showToast(ReadEventAttenderActivity.this, result.toString(), Toast.LENGTH_SHORT);
                showAttenders();
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadEventAttenderActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_event_attender_view_back_imageview:
                finish();
                break;
            case R.id.read_event_attender_view_invite_imageview:
                // The invite screen opens without event data; its selection comes back through
                // onActivityResult.
                startActivityForResult(new Intent(this, CreateEventAttendersActivity.class), REQUEST_INVITE);
                break;
        }
    }

    /**
     * 参与人条目: 头像、名字和状态
     */
    private class AttenderAdapter extends BaseItemAdapter<Attenders> {

        public AttenderAdapter(Context context) {
            super(context, R.layout.listview_item_event_attender);
        }

        @Override
        public void convert(ViewHolder holder, Attenders item, int position) {
            ImageView logoImageView = holder.findView(R.id.listview_item_imageview);
            ImageLoaderUtil.displayImage(ReadEventAttenderActivity.this, logoImageView,
                    StringUtil.toUserLogoUrl(item.getUser_logo()), R.drawable.icon_person_logo_default);
            holder.setText(R.id.listview_item_textview, item.getUser_name());
            String status;
            // Account state comes before the invitation answer: a user whose activated flag is 0
            // always shows the waiting-for-registration text, even with status -1. Otherwise
            // status 0 means pending, -1 means declined, and any other value, such as 1, shows as
            // attending.
            if (item.getUser_isactivated() == 0) {
                status = getString(R.string.attender_wait_for_register);
            } else if (item.getStatus() == 0) {
                status = "待接受";
            } else if (item.getStatus() == -1) {
                status = "已拒绝";
            } else {
                status = "已参加";
            }
            holder.setText(R.id.listview_item_detail_textview, status);
        }
    }
}
