/*
 * Shows another user's profile: an avatar, a blurred copy of it as a backdrop, the name, a masked
 * id, a three-row list of phone, email and free text, and an add or remove friend button. On
 * create it first fills the screen from the local UsersDao cache, then asks UserApi for the
 * profile and re-reads the cache when that succeeds. At the same time UserApi.isMyFriend fetches
 * the friendship state. The loaded user and the friendship flags are shared by these callbacks, so
 * the button appears only once both results are in, and the add and delete callbacks flip the flag
 * and redraw the button.
 */
package com.melderio.eventship.activity.read;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.api.FriendService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class ReadUserInfoActivity extends MyBaseActivity implements View.OnClickListener {

    private ImageView backImageView;
    private ImageView logoImageView;
    private ImageView blurLogoImageView;// using for blur background imageview
    private TextView nameTextView;
    private TextView userIdTextView;
    private LinearLayout focusLayout;
    private TextView focusTextView;


    /**
     * Id of the signed-in user, read from AuthStore; sent as user_id in every request and compared
     * with userId to skip the friend check on one's own profile.
     */
    private String currentUserId;//当前用户ID
    /**
     * Id of the profile being viewed, taken from the "user_id" intent extra; parsed with
     * Long.valueOf for the cache lookup.
     */
    private String userId;
    /**
     * Cached profile; stays null until UsersDao returns a row, and the list, the row clicks and
     * the friend button all wait on it.
     */
    private Users user;
    private ProgressBar progressBar;

    private ListView listView;
    /**
     * Row positions in the info list: 0 is phone, 1 is email and 2 is free text. Only TYPE_MORE
     * opens a detail page, and the adapter uses the plain layout for positions below TYPE_MORE.
     */
    private static final int TYPE_VALUE = 0;
    private static final int TYPE_DETAIL = 1;
    private static final int TYPE_MORE = 2;

    /**
     * Set once isMyFriend succeeds; together with user != null it decides when the friend button
     * may be shown.
     */
    private boolean friendLoaded = false;
    /**
     * Current friendship state; it picks between the delete confirmation and the add request on
     * click, and is updated after each successful add or delete.
     */
    private boolean isFriend = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_userinfo_view);
        // Views must exist before loadIntentData, because it fills them from the cache. The cache
        // must be read before requestUserInfo, which shows the spinner only when nothing was
        // cached.
        initViews();
        loadIntentData();
        requestUserInfo(userId);
        // On one's own profile the friendship check is skipped, so friendLoaded stays false and
        // the friend button stays hidden.
        if (!currentUserId.equals(userId))//not me
            checkFriendStatus(userId);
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
    }

    private void initViews() {
        backImageView = (ImageView) findViewById(R.id.read_userinfo_view_back_imageview);
        backImageView.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.read_userinfo_view_progressbar);
        // Hidden by default; requestUserInfo shows it only when there is no cached profile.
        progressBar.setVisibility(View.GONE);
        blurLogoImageView = (ImageView) findViewById(R.id.read_userinfo_view_blur_logo_imageview);
        logoImageView = (ImageView) findViewById(R.id.read_userinfo_view_logo_imageview);
        nameTextView = (TextView) findViewById(R.id.read_userinfo_view_name_textview);
        userIdTextView = (TextView) findViewById(R.id.read_userinfo_view_userid_textview);
        listView = (ListView) findViewById(R.id.read_userinfo_view_listview);
        focusLayout = (LinearLayout) findViewById(R.id.read_userinfo_view_focue_ll);
        // Stays hidden until updateFocusButton runs, which needs both the profile and the
        // friendship state.
        focusLayout.setVisibility(View.GONE);
        focusTextView = (TextView) findViewById(R.id.read_userinfo_view_focus_textview);
        focusTextView.setOnClickListener(this);
    }


    private void loadIntentData() {
        currentUserId = AuthStore.getUserId(this);
        userId = getIntent().getStringExtra("user_id");
        loadUserInfo();
    }

    /**
     * Turns the loaded avatar into the backdrop. It skips null or recycled bitmaps and
     * non-ImageView targets, crops the image to a 2.0 ratio with BitmapUtils.cropToRatio, then
     * sets the result of BitmapUtils.blur on the view.
     */
    private SimpleImageLoadingListener blurLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null && !loadedImage.isRecycled()) {
                if (null != view && view instanceof ImageView) {
                    ImageView mImageView = (ImageView) view;
                    Bitmap bitmap = BitmapUtils.cropToRatio(loadedImage, 2.0f);
                    mImageView.setImageBitmap(BitmapUtils.blur(ReadUserInfoActivity.this, bitmap, 4));
                }
            }
        }

    };

    /**
     * Fills the header and list from the local UsersDao row. If no row exists the screen is left
     * unchanged, which is why this runs both at start and again after the profile request
     * succeeds.
     */
    private void loadUserInfo() {
        user = UsersDao.getInstance(this).findByUserId(Long.valueOf(userId));

        if (user != null) {
            String logoUrl = StringUtil.toUserLogoUrl(user.getLogo());
            ImageLoaderUtil.displayImage(this, logoImageView, logoUrl, R.drawable.icon_person_logo_default);
            // The same URL goes to the backdrop view with blurLoadListener, which swaps in a
            // blurred crop once loading completes.
            ImageLoaderUtil.displayImageFallbackWithListener(this, blurLogoImageView, logoUrl, 0, blurLoadListener);

            nameTextView.setHint(getString(R.string.name_unset));
            nameTextView.setText(user.getName());
            userIdTextView.setText(StringUtil.maskPhone(userId));
            // keyArray is indexed up to valueArray's length, so the resource array needs at least
            // three titles, in phone, email, free-text order.
            String[] keyArray = getResources().getStringArray(R.array.read_user_moreinfo_array);
            // A cellphone of 0 means unset and becomes "", which the adapter shows as its
            // placeholder; any other number becomes its decimal string.
            String[] valueArray = new String[]{
                    user.getCellphone() == 0 ? "" : user.getCellphone() + "",
                    user.getEmail(),
                    user.getMore()
            };

            ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            for (int i = 0; i < valueArray.length; i++) {
                HashMap<String, Object> itemMap = new HashMap<String, Object>();
                itemMap.put("title", keyArray[i]);
                itemMap.put("detail", valueArray[i]);
                items.add(itemMap);
            }
            listView.setAdapter(new UserInfoAdapter(this, items));
            // Called after setAdapter so that there are rows to measure.
            ListViewUtils.measureAndSetListHeight(listView);
            // The listener is attached only when a cached row was found, so user is non-null
            // inside it.
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case TYPE_VALUE:
                    break;
                case TYPE_DETAIL:
                    break;
                // Only the free-text row opens a page; its full text is passed as the "value"
                // extra, which ReadUserMoreActivity displays.
                case TYPE_MORE:
                    Intent intent = new Intent(ReadUserInfoActivity.this, ReadUserMoreActivity.class);
                    intent.putExtra("value", user.getMore());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Makes the button visible and styles it: the delete label in red when already friends, the
     * add label in blue otherwise.
     */
    private void updateFocusButton(boolean isFriend) {
        focusLayout.setVisibility(View.VISIBLE);
        if (isFriend) {
            focusTextView.setText("删除好友");
            focusTextView.setTextColor(getResources().getColor(R.color.red));
        } else {
            focusTextView.setText("添加好友");
            focusTextView.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_userinfo_view_back_imageview:
                finish();
                break;
            case R.id.read_userinfo_view_focus_textview:
                // The click follows the last known isFriend: removal asks for confirmation first,
                // while adding sends the request at once with the cached user.
                if (isFriend) {
                    confirmDeleteFriend();
                } else {
                    addFriend(user);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户信息
     */
    private void requestUserInfo(String friendId) {
        // The spinner shows only when nothing was cached; with a cached profile, the old data
        // stays on screen while the request runs.
        if (user == null) progressBar.setVisibility(View.VISIBLE);
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("read_user_id", friendId);
        UserApi.readUserProfile(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                progressBar.setVisibility(View.GONE);
                // Re-reads the cache and redraws. If the friendship state is already known, the
                // button is shown now, because the friendship callback may have run while user was
                // still null.
                loadUserInfo();
                if (friendLoaded)
                    updateFocusButton(isFriend);
            }

            @Override
            public void onFailure(String msg) {
                progressBar.setVisibility(View.GONE);
                // On failure any cached data stays on screen and the message is shown as a short
                // toast.
                ToastUtil.showToast(ReadUserInfoActivity.this, msg.toString(), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * 检查是否有好友关系
     */
    private void checkFriendStatus(String friendId) {
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        params.put("friend_id", friendId);
        UserApi.isMyFriend(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // Either callback may finish first, and whichever finishes second shows the
                // button; here that means waiting for user to be loaded.
                friendLoaded = true;
                isFriend = (Boolean) result;
                if (friendLoaded && user != null)
                    updateFocusButton(isFriend);
            }

            @Override
            public void onFailure(String msg) {
            }
        });
    }

    private void addFriend(final Users _user) {
        // A progress dialog is shown until either callback dismisses it.
        ProgressDialog.showProgressRes(this, R.string.in_progressing);

        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        // friend_id is sent as a Long parsed from the user's id, while deleteFriend sends the id
        // as a string under friend_ids.
        params.put("friend_id", Long.valueOf(_user.getUser_id()));
        params.put("friend_name", _user.getName());
        FriendService.addFriend(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadUserInfoActivity.this, getString(R.string.add_friend_success), Toast.LENGTH_LONG);
                // The local state flips and the button is redrawn only after the server reports
                // success.
                isFriend = true;
                updateFocusButton(isFriend);
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadUserInfoActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }


    private void deleteFriend(String friendIds) {
        ProgressDialog.showProgressRes(this, R.string.in_progressing);
        ContentValues params = new ContentValues();
        params.put("user_id", currentUserId);
        // friend_ids holds a single id here: the viewed user's id, passed in from
        // confirmDeleteFriend.
        params.put("friend_ids", friendIds);
        FriendService.deleteFriend(this, params, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadUserInfoActivity.this, getString(R.string.del_friend_success), Toast.LENGTH_LONG);
                isFriend = false;
                updateFocusButton(isFriend);
            }

            @Override
            public void onFailure(String msg) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadUserInfoActivity.this, msg, Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * Shows a prompt with cancel and confirm buttons. Cancel only closes it; confirm closes it and
     * calls deleteFriend for userId.
     */
    private void confirmDeleteFriend() {
        ConfirmDialog.showConfirm(this, R.string.prompt, R.string.is_sure_del_friend,
                R.string.cancel, new DialogInterface.OnClickListener() {   //取消按钮
                    @Override
                    public void onClick(DialogInterface dialog, int witch) {
                        dialog.dismiss();
                    }
                },
                R.string.sure, new DialogInterface.OnClickListener() {   //确定按钮
                    @Override
                    public void onClick(DialogInterface dialog, int witch) {
                        dialog.dismiss();
                        deleteFriend(userId);
                    }
                }
        );
    }


    /**
     * Binds the title and detail maps built by loadUserInfo to list rows.
     */
    private class UserInfoAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<HashMap<String, Object>> items;

        public UserInfoAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored and a new row is inflated each time; the first two rows use
            // the plain layout and the free-text row uses the memo layout.
            if (position < TYPE_MORE)
                convertView = View.inflate(context, R.layout.listview_item_value1, null);
            else
                convertView = View.inflate(context, R.layout.listview_item_memo, null);

            TextView titleTextView = (TextView) convertView.findViewById(R.id.listview_item_textview);
            TextView detailTextView = (TextView) convertView.findViewById(R.id.listview_item_detail_textview);
            ImageView indicatorImageView = (ImageView) convertView.findViewById(R.id.listview_item_indicator_imageview);
            HashMap<String, Object> item = items.get(position);
            String title = item.get("title").toString();
            // an unset value (e.g. no email) is stored as null
            Object detailValue = item.get("detail");
            // A null or empty detail is shown as placeholder text instead of a blank.
            String detail = detailValue == null ? "" : detailValue.toString();
            titleTextView.setText(title);
            detailTextView.setText(TextUtils.isEmpty(detail) ? "未设置" : detail);
            // INVISIBLE rather than GONE keeps the indicator's space on plain rows; only the
            // free-text row, the one that opens a page, shows it.
            indicatorImageView.setVisibility(position < TYPE_MORE ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }
    }
}
