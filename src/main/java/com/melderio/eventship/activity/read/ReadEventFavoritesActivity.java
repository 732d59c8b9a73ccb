/*
 * Shows the messages of one event that are flagged as important, in two views picked from a title
 * dropdown: a pull-to-refresh list of all of them and a staggered grid of the picture messages
 * alone. onCreate reads the event id from the intent and the signed-in user id, caches that user's
 * brief and the event's creator id, builds the views, then shows the first tab. The first showing
 * of a tab starts its refresh. Each refresh or load-more calls loadMessages with the shared
 * pageIndex, which appends the page to messages, copies picture messages into pictureMessages,
 * merges sender briefs into usersBrief and redraws the current tab through switchTab. When the
 * current user created the event, a long press on a row can clear its important flag, which
 * removes the message from both lists.
 */
package com.melderio.eventship.activity.read;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.api.BitmapCallback;
import com.melderio.eventship.service.api.BriefListener;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.TimelineFetcher;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.ImageLoader2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.MapUtils;
import com.melderio.eventship.util.MessageFormatter;
import com.melderio.eventship.util.ScreenUtil;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.UserInfoLoader;
import com.melderio.eventship.util.ViewUtils;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.view.DragListView.OnRefreshListener;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.XListView;
import com.melderio.eventship.view.lib.internal.PLA_AdapterView;
import com.melderio.eventship.view.widget.ScaleImageView;
import com.melderio.eventship.viewadapter.QuickActionAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * 标题：重点关注界面<br/>
 */
public class ReadEventFavoritesActivity extends MyBaseActivity implements OnClickListener {
    // log标签
    private static final String TAG = ReadEventFavoritesActivity.class.getSimpleName();

    // 下拉菜单选项对应的下标
    private static final int TAB_LIST = 0;
    /**
     * Tab indices double as row positions of the dropdown menu and as indices into titles, so the
     * menu rows must keep this order.
     */
    private static final int TAB_PICTURE = 1;

    // 尺寸
    private static int emotionSize;
    /**
     * Both sizes are static and set from dimension resources in initData, so each onCreate
     * overwrites them; emotionSize scales emoticons in text rows and pictureWidth is the target
     * width handed to the image loader by both adapters.
     */
    private static int pictureWidth;
    // 每页数据条数
    private static final int PAGE_SIZE = 30;

    // 界面控件
    private ImageView backImageView;
    /**
     * Clicking the title opens the dropdown, and the title shows titles[selectedTab].
     */
    private TextView titleTextView;
    /**
     * List tab view: rows come from messages through FavoritesAdapter, and its refresh and
     * load-more both call loadMessages(TAB_LIST).
     */
    private DragListView favoritesListView;
    /**
     * Picture tab view: a staggered grid fed from pictureMessages through PictureAdapter.
     */
    private XListView pictureListView;
    /**
     * Shown in place of the current tab's list when that list is empty and not loading, with a
     * tab-specific message.
     */
    private TextView promptTextView;

    // 下拉菜单
    private View topLayout;
    /**
     * Dropdown holding quickActionListView; its row positions become selectedTab.
     */
    private PopupWindow dropdownPopup;
    private ViewGroup quickActionView;
    private ListView quickActionListView;
    private QuickActionAdapter menuAdapter;
    /**
     * screenWidth and dropdownWidth are used only to centre the dropdown horizontally under the
     * top bar.
     */
    private int screenWidth;
    private int dropdownWidth;
    /**
     * Title strings indexed by selectedTab, so the array needs an entry for every tab index.
     */
    private String titles[];

    // 适配器
    private FavoritesAdapter favoritesAdapter;
    /**
     * The two adapters each hold an image loader that onDestroy shuts down through release().
     */
    private PictureAdapter pictureAdapter;

    // 接口参数
    private String userId; // 当前用户id
    /**
     * Read from the "event_id" extra and parsed with Long.valueOf in initData, which throws
     * NumberFormatException when the extra is missing or not numeric.
     */
    private String eventId; // 事件id
    /**
     * Shared by both tabs and sent as page_id: either refresh listener resets it to 0, and each
     * successful response that carries a list adds 1, so a load-more on one tab continues from
     * wherever the other tab left it.
     */
    private int pageIndex; // 页码

    // 创建者ID
    private String creatorId;

    // 数据表服务接口
    private UsersBriefDao userService;
    /**
     * Used only in initData to look up the event and learn its creator id.
     */
    private EventDao eventService;

    // 数据源
    private ArrayList<EventMessage> messages;
    /**
     * Holds the same EventMessage objects as messages, limited to content type 1, so removing one
     * object from both lists keeps them matched.
     */
    private ArrayList<EventMessage> pictureMessages;
    /**
     * Sender id to brief, read by FavoritesAdapter for names and logos; it starts with the current
     * user, grows after each page and by async lookups, and entries are never removed.
     */
    private HashMap<Long, UsersBrief> usersBrief;

    // 当前页签
    private int selectedTab = 0;

    // 首次加载
    private boolean firstLoadList = true;
    /**
     * First-show flags: switchTab starts a refresh only the first time a tab is shown, and later
     * visits redraw from the data already held.
     */
    private boolean firstLoadPicture = true;

    // 加载中
    private boolean loadingList = false;
    /**
     * True while a request started by that tab is in flight; loadMessages sets only the flag of
     * the tab that asked, and switchTab holds back the empty prompt while it is set.
     */
    private boolean loadingPicture = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_event_favorites_view);
        // initData has to run first: the adapters built in initViews read messages and
        // pictureMessages, and switchTab needs the views from initViews.
        initData();
        initViews();
        // selectedTab is 0 here, so this shows the list and, since firstLoadList is still true,
        // starts its refresh.
        switchTab(selectedTab);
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
        LogUtils.logInfo(TAG, "onDestroy");
        super.onDestroy();

        // 释放适配器资源
        if (favoritesAdapter != null) {
            favoritesAdapter.release();
        }

        if (pictureAdapter != null) {
            pictureAdapter.release();
        }

    }

    private void initData() {
        // 初始化尺寸
        emotionSize = getResources().getDimensionPixelSize(R.dimen.chat_content_emotion_size);
        pictureWidth = getResources().getDimensionPixelSize(R.dimen.chat_content_picture_width_size);

        // 获取传递参数
        eventId = getIntent().getStringExtra("event_id");

        // 用户ID
        userId = AuthStore.getUserId(getApplicationContext());

        // 初始化服务接口
        userService = UsersBriefDao.getInstance(getApplicationContext());
        eventService = EventDao.getInstance(getApplicationContext());

        // 构建列表数据源
        messages = new ArrayList<EventMessage>();
        pictureMessages = new ArrayList<EventMessage>();

        // 构建用户简要信息数据源
        usersBrief = new HashMap<Long, UsersBrief>();

        // 初始化用户简要信息数据源
        HashMap<Long, UsersBrief> userMap = null;

        // 自己的头像昵称
        UsersBrief user = null;
        // The signed-in user's own brief goes into usersBrief up front so their rows can show name
        // and logo before any page arrives; Long.valueOf throws when userId is null or not
        // numeric.
        user = userService.findByUserId(Long.valueOf(userId));
        if (user != null) {
            // Nothing is added when the current user's brief is not stored locally;
            // FavoritesAdapter then loads it asynchronously like any unknown sender.
            userMap = new HashMap<Long, UsersBrief>();
            userMap.put(user.getUser_id(), user);
            usersBrief.putAll(userMap);
        }

        // 查找事件创建者ID
        Events event = eventService.find(Long.valueOf(eventId));
        // When the event is not in the local table, creatorId stays null and the long-press
        // listener then offers no removal to anyone.
        if (event != null) {
            creatorId = String.valueOf(event.getUser_id());
        } else {
            creatorId = null;
        }
    }

    private void initViews() {
        // 返回图标
        backImageView = (ImageView) findViewById(R.id.read_event_favorites_view_back_imageview);
        backImageView.setOnClickListener(this);

        // 上下拉刷新列表
        favoritesListView = (DragListView) findViewById(R.id.read_event_favorites_view_draglistview);
        // The adapter constructor installs its own scroll listener on this list to track flinging.
        favoritesAdapter = new FavoritesAdapter(this, favoritesListView);
        favoritesListView.setAdapter(favoritesAdapter);
        favoritesListView.setOnItemClickListener(itemClickListener);
        favoritesListView.setOnItemLongClickListener(itemLongClickListener);
        favoritesListView.setOnRefreshLoadingMoreListener(refreshListener);
        // Both lists and the prompt start hidden; switchTab decides which one to show.
        favoritesListView.setVisibility(View.GONE);

        // 瀑布流列表
        pictureListView = (XListView) findViewById(R.id.read_event_favorites_view_picture_xlistview);
        pictureAdapter = new PictureAdapter(this);
        pictureListView.setAdapter(pictureAdapter);
        // The grid has both pull-to-refresh and load-more on, and both go through
        // pictureRefreshListener.
        pictureListView.setPullRefreshEnable(true);
        pictureListView.setPullLoadEnable(true);
        pictureListView.setXListViewListener(pictureRefreshListener);
        pictureListView.setOnItemClickListener(pictureItemClickListener);
        pictureListView.setVisibility(View.GONE);

        // 提示框
        promptTextView = (TextView) findViewById(R.id.read_favorites_view_prompt_textview);
        promptTextView.setVisibility(View.GONE);

        // 下拉菜单
        screenWidth = ScreenUtil.getScreenWidth(this);
        topLayout = findViewById(R.id.read_event_favorites_view_top_rl);
        quickActionView = (ViewGroup) View.inflate(this, R.layout.quick_action_view, null);
        quickActionListView = (ListView) quickActionView.findViewById(R.id.quick_action_view_listview);
        // titles label the header, while the menu rows take their labels from a separate array;
        // both are indexed by tab position.
        titles = getResources().getStringArray(R.array.event_favorites_title_text_array);
        menuAdapter = new QuickActionAdapter(this, getResources().getStringArray(R.array.event_favorites_title_menu_text_array), 0);
        quickActionListView.setAdapter(menuAdapter);
        quickActionListView.setOnItemClickListener(dropdownItemClickListener);
        dropdownWidth = (int) getResources().getDimension(R.dimen.title_dropdown_width);
        // Focusable popup with fixed width and wrapped height; the transparent background together
        // with setOutsideTouchable lets a touch outside it dismiss the popup.
        dropdownPopup = new PopupWindow(quickActionView, dropdownWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        dropdownPopup.setBackgroundDrawable(new ColorDrawable(0));
        dropdownPopup.setOutsideTouchable(true);

        // 标题
        titleTextView = (TextView) findViewById(R.id.read_event_favorites_view_title_textview);
        titleTextView.setOnClickListener(this);
        titleTextView.setText(titles[selectedTab]);
    }

    // 切换列表
    private void switchTab(int position) {
        // Hides all three views first, so for either tab index exactly one of them ends up
        // visible, and for any other index none is.
        favoritesListView.setVisibility(View.GONE);
        pictureListView.setVisibility(View.GONE);
        promptTextView.setVisibility(View.GONE);
        switch (position) {
            case TAB_LIST:
                favoritesListView.setVisibility(View.VISIBLE);
                if (firstLoadList) {
                    firstLoadList = false;
                    // The first showing of the list only starts a refresh; the prompt check waits
                    // for a later call, which the success path of loadMessages makes through
                    // switchTab.
                    favoritesListView.startRefresh(); // 首次加载
                } else {
                    // 列表为空显示相应的无结果提示信息
                    if (!loadingList) {
                        if (CollectionUtil.isEmpty(messages)) {
                            favoritesListView.setVisibility(View.GONE);
                            promptTextView.setVisibility(View.VISIBLE);
                            promptTextView.setText(getString(R.string.not_found_any_event_favorites));
                        } else {
                            favoritesListView.setVisibility(View.VISIBLE);
                            // Picks up rows appended by loadMessages or removed by removeFavorite.
                            favoritesAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TAB_PICTURE:
                pictureListView.setVisibility(View.VISIBLE);
                if (firstLoadPicture) {
                    firstLoadPicture = false;
                    // Same first-show rule as the list tab, using the grid's own refresh.
                    pictureListView.startRefresh();
                } else {
                    // 列表为空显示相应的无结果提示信息
                    if (!loadingPicture) {
                        // Empty means no picture messages among everything loaded so far, even if
                        // the list tab has rows.
                        if (CollectionUtil.isEmpty(pictureMessages)) {
                            pictureListView.setVisibility(View.GONE);
                            promptTextView.setVisibility(View.VISIBLE);
                            promptTextView.setText(getString(R.string.not_found_picture_event_favorites));
                        } else {
                            pictureListView.setVisibility(View.VISIBLE);
                            pictureAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    // 创建用户信息
    private HashMap<Long, UsersBrief> buildUserMap(ArrayList<EventMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return null;
        } else {
            int size = messages.size();
            // One slot per message, repeats kept: 30 messages from 5 senders give 30 ids, and the
            // map built below collapses them to at most 5 entries.
            long userIds[] = new long[size];
            for (int i = 0; i < size; i++) {
                userIds[i] = messages.get(i).getFrom_id();
            }
            ArrayList<UsersBrief> users = userService.findByUserIds(userIds);
            if (users != null) {
                HashMap<Long, UsersBrief> usersMap = new HashMap<Long, UsersBrief>();
                for (UsersBrief user : users) {
                    // A later brief with the same user id replaces an earlier one.
                    usersMap.put(user.getUser_id(), user);
                }
                return usersMap;
            }
            return null;
        }
    }

    // 加载列表
    private void loadMessages(final int position) {
        // 标记加载中
        switch (position) {
            // Only the requesting tab is flagged, though the response below fills both lists.
            case TAB_LIST:
                loadingList = true;
                break;
            case TAB_PICTURE:
                loadingPicture = true;
                break;

            default:
                break;
        }

        // 组合参数
        ContentValues params = new ContentValues();
        // Request keys: the current user, the event, the page number from pageIndex and a fixed
        // page size of 30.
        params.put("user_id", userId);
        params.put("event_id", eventId);
        params.put("page_id", pageIndex);
        params.put("page_size", PAGE_SIZE);

        // 调用接口
        TimelineFetcher.fetchImportantMessages(this, params, new ResultCallback() {

            // 成功
            @Override
            public void onSuccess(Object result) {
                // The result is expected to be a HashMap with an Integer under page_count and a
                // list under messages; a missing page_count fails on unboxing with a
                // NullPointerException.
                HashMap<String, Object> data = (HashMap<String, Object>) result;
                int pageCount = (Integer) data.get("page_count");
                ArrayList<EventMessage> messageList = (ArrayList<EventMessage>) data.get("messages");
                // 重置数据源
                if (pageIndex == 0) {
                    // pageIndex 0 marks a refresh, so both lists are emptied before the new first
                    // page is added, even when the refresh came from the other tab.
                    messages.clear();
                    pictureMessages.clear();
                }
                if (messageList != null) {
                    messages.addAll(messageList);
                    for (EventMessage message : messageList) {
                        // Content type 1 marks a picture message, the same type that
                        // FavoritesAdapter draws with the picture layout.
                        if (message.getContent_type() == 1) { // 图片消息
                            pictureMessages.add(message);
                        }
                    }
                    // The page advances only when a list came back, so a response without one
                    // leaves the next load-more asking for the same page again.
                    pageIndex++;
                }
                // Both views' indicators are stopped whichever tab asked, because both views show
                // data from this one response.
                favoritesListView.onRefreshComplete();
                // More pages remain while page_count >= pageIndex, checked after the increment;
                // both lists take true for "nothing more to load".
                favoritesListView.onLoadMoreComplete((pageCount >= pageIndex) ? false : true);
                favoritesListView.setLastUpdateTime(DateUtil2.formatDateTime(System.currentTimeMillis()));
                pictureListView.stopRefresh();
                pictureListView.stopLoadMore((pageCount >= pageIndex) ? false : true);
                pictureListView.setRefreshTime(DateUtil2.formatDateTime(System.currentTimeMillis()));
                // Built from the whole messages list, not only this page, so every sender seen so
                // far is looked up again; putAll keeps entries that earlier lookups or async loads
                // added.
                HashMap<Long, UsersBrief> userMap = buildUserMap(ReadEventFavoritesActivity.this.messages);
                if (userMap != null) {
                    usersBrief.putAll(userMap);
                }
                // 加载完成
                switch (position) {
                    case TAB_LIST:
                        // The flag must be cleared before switchTab below, since switchTab shows
                        // the rows or the prompt only when the flag is false.
                        loadingList = false;
                        break;
                    case TAB_PICTURE:
                        loadingPicture = false;
                        break;
                    default:
                        break;
                }
                // Redraws the tab currently shown. With its loading flag cleared, switchTab shows
                // either the rows or the empty prompt.
                switchTab(selectedTab);
            }

            // 失败
            @Override
            public void onFailure(String error) {
                // On failure pageIndex and both lists are left as they were, so the next attempt
                // repeats the same page; switchTab is not called, and the view keeps whatever it
                // showed.
                favoritesListView.onRefreshComplete();
                favoritesListView.onLoadMoreComplete(false);
                ToastUtil.showToast(ReadEventFavoritesActivity.this, error, Toast.LENGTH_SHORT);
                // Clears the loading flag of the tab that asked and stops its view's indicators,
                // leaving load-more enabled.
                switch (position) {
                    case TAB_LIST:
                        favoritesListView.onRefreshComplete();
                        favoritesListView.onLoadMoreComplete(false);
                        loadingList = false;
                        break;
                    case TAB_PICTURE:
                        pictureListView.stopRefresh();
                        pictureListView.stopLoadMore(false);
                        loadingPicture = false;
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 删除重点关注
    private void removeFavorite(final EventMessage message) {
        // The progress dialog stays up until either callback dismisses it.
        ProgressDialog.showProgressRes(this, R.string.in_progressing);

        // 组合参数
        ContentValues params = new ContentValues();
        params.put("user_id", userId);
        // The server call takes the message's id field, while the item click intents send its _id
        // field.
        params.put("id", message.getId());
        // 取消重点关注标记
        params.put("status", 0);

        // 调用服务接口
        TimelineFetcher.setMessageStatus(this, params, new ResultCallback() {

            @Override
            public void onSuccess(Object result) {
                ProgressDialog.dismissProgress();
                // ArrayList.remove(Object) removes the first equal element; since pictureMessages
                // holds the same objects, a picture message leaves both lists, and for other types
                // the second remove just returns false.
                ReadEventFavoritesActivity.this.messages.remove(message);
                pictureMessages.remove(message);
                // Removing the last message makes switchTab show the empty prompt instead of the
                // list.
                switchTab(selectedTab);
                ToastUtil.showToast(ReadEventFavoritesActivity.this, getString(R.string.remove_from_favorites_success), Toast.LENGTH_SHORT);
            }

            @Override
            public void onFailure(String error) {
                ProgressDialog.dismissProgress();
                ToastUtil.showToast(ReadEventFavoritesActivity.this, error, Toast.LENGTH_SHORT);
            }
        });

    }

    /**
     * 标题：图片适配器<br/>
     */
    class PictureAdapter extends BaseAdapter {

        // 图片加载工具
        private ImageLoader2 loader;

        // 上下文
        private Context context;

        // 默认图片
        private Bitmap bitmap = null;

        /**
         * 构造器
         */
        public PictureAdapter(Context context) {
            // The placeholder is decoded once per adapter and reused for every cell whose image is
            // not yet available.
            this.context = context;
            loader = ImageLoader2.getInstance();
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.chat_pictures_empty);
        }

        /**
         * 释放资源
         */
        public void release() {
            // Shuts down the loader this adapter took from ImageLoader2.getInstance().
            if (loader != null) {
                loader.shutdown();
            }
        }

        @Override
        public int getCount() {
            // Item positions map directly into pictureMessages.
            return pictureMessages != null ? pictureMessages.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return pictureMessages != null ? pictureMessages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View contentView, ViewGroup parent) {
            // Every cell uses one layout, so any recycled view can be reused without checks.
            if (contentView == null) {
                contentView = View.inflate(context, R.layout.listview_item_pinterest, null);
            }

            // 找到缓存控件
            ScaleImageView previewImageView = (ScaleImageView) ViewUtils.findViewCached(contentView, R.id.listview_item_pinterest_scaleimageview);

            // 刷新图片
            final EventMessage message = (EventMessage) getItem(position);
            String url = message.getContent();
            // The url tag lets the async callback find the cell still showing this url; if the
            // cell has been recycled to another url, findViewWithTag finds nothing and the late
            // bitmap is dropped.
            previewImageView.setTag(url);

            // When loadImage returns null, the placeholder is shown now and the callback fills in
            // the real image when it arrives.
            Bitmap bitmap = loader.loadImage(context, url, pictureWidth, false, new BitmapCallback() {

                @Override
                public void onBitmapLoaded(Bitmap bitmap, String url) {
                    ScaleImageView imageView = (ScaleImageView) pictureListView.findViewWithTag(url);
                    if (imageView != null && bitmap != null) {
                        setImage(imageView, bitmap);
                        // After putting the bitmap into the found cell, the grid is told its data
                        // changed, which leads to getView running again for visible cells.
                        notifyDataSetChanged();
                    }
                }
            });
            if (bitmap == null) {
                bitmap = this.bitmap;
            }
            setImage(previewImageView, bitmap);
            return contentView;
        }

        private void setImage(ScaleImageView imageView, Bitmap bitmap) {
            // Width and height are given to ScaleImageView before the bitmap itself, taken from
            // the same bitmap.
            imageView.setImageWidth(bitmap.getWidth());
            imageView.setImageHeight(bitmap.getHeight());
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 标题：重要关注适配器<br/>
     */
    class FavoritesAdapter extends BaseAdapter {

        // 视图持有者
        private class ViewHolder {
            /**
             * Fields found in all three row layouts; each subclass adds the views of one layout.
             */
            TextView timeView;
            ImageView iconView;
            TextView nameView;
        }

        /**
         * Used for content types 0, 2, 3, 4 and any type not handled separately.
         */
        private class TextViewHolder extends ViewHolder {
            TextView contentView;
        }

        /**
         * Used for content type 1.
         */
        private class PictureViewHolder extends ViewHolder {
            ImageView pictureView;
        }

        /**
         * Used for content type 9.
         */
        private class FileViewHolder extends ViewHolder {
            ImageView fileIconView;
            TextView fileNameView;
            TextView fileSizeView;
        }

        // 用户信息加载工具
        private UserInfoLoader pictureLoader;

        // 图片缓存工具
        private ImageLoader2 bitmapCache;
        /**
         * Searched by url tag when an async image arrives, to find the row still showing that
         * picture.
         */
        private ListView listView;

        // 是否正在快速滑动
        private boolean loadingFlag;

        // 上下文
        private Context context;

        /**
         * 构造器
         */
        public FavoritesAdapter(Context context, ListView listview) {
            this.context = context;
            this.listView = listview;
            // Attaches scrollListener to the list, so loadingFlag follows the list's fling state
            // from construction on.
            this.listView.setOnScrollListener(scrollListener);
            bitmapCache = ImageLoader2.getInstance();
            pictureLoader = new UserInfoLoader(context);
            loadingFlag = false;
        }

        /**
         * 释放资源
         */
        public void release() {
            // Shuts down both the user-brief loader and the image loader.
            if (pictureLoader != null) {
                pictureLoader.shutdown();
            }
            if (bitmapCache != null) {
                bitmapCache.shutdown();
            }
        }

        /**
         * 设置上下文
         */
        public void setContext(Context context) {
            // setContext only replaces the context used for later inflation and loading; rows
            // already built are not touched.
            this.context = context;
        }

        /**
         * 获取上下文
         */
        @SuppressWarnings("unused")
        public Context getContext() {
            return context;
        }

        @Override
        public int getCount() {
            // Item positions map directly into messages.
            return messages == null ? 0 : messages.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when the list is empty; the click listeners check for null before
            // using the item.
            return CollectionUtil.isEmpty(messages) ? null : messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            ViewHolder holder;
            // getView reads messages directly rather than through getItem.
            EventMessage message = messages.get(position);
            int content_type = message.getContent_type();
            // 以资源ID加内容类型作为视图持有者的标记键
            if (contentView != null && contentView.getTag(2130837821 + content_type) != null) {
                // Each content type keeps its holder under its own tag key, so a view built for
                // type 1 has nothing under the key for type 0 and a new layout is inflated. Types
                // 2, 3 and 4 use the text layout but their own keys, so they do not reuse rows
                // built for type 0.
                holder = (ViewHolder) contentView.getTag(2130837821 + content_type);
            } else {
                // The layout is picked only when a new view is inflated; the content branch below
                // must cast the holder to the class created here for the same type.
                switch (content_type) {
                    case 0: // 文本消息
                        contentView = View.inflate(context, R.layout.listview_item_favorites_text, null);
                        holder = createTextHolder(contentView);
                        break;
                    case 1: // 图片消息
                        contentView = View.inflate(context, R.layout.listview_item_favorites_picture, null);
                        holder = createPictureHolder(contentView);
                        break;
                    case 9: // 文件消息
                        contentView = View.inflate(context, R.layout.listview_item_favorites_file, null);
                        holder = createFileHolder(contentView);
                        break;
                    default:
                        contentView = View.inflate(context, R.layout.listview_item_favorites_text, null);
                        holder = createTextHolder(contentView);
                        break;
                }
                // 缓存视图持有者
                contentView.setTag(content_type + 2130837821, holder);
            }

            // 时间
            holder.timeView.setText(DateUtil2.formatDateTime(message.getT() * 1000L));

            // 名称
            long fromId = message.getFrom_id();
            // A known sender shows name and logo right away.
            UsersBrief user = MapUtils.getValue(usersBrief, fromId);
            if (user != null) {
                holder.nameView.setText(user.getName());
                // 显示头像
                String imageUrl = StringUtil.toUserLogoUrl(user.getLogo());
                ImageLoaderUtil.displayImage(context, holder.iconView, imageUrl, R.drawable.icon_person_logo_default);
            } else {
                // Unknown sender: the name is cleared and the default logo drawn round, then an
                // async brief load starts. Each getView for that sender starts a load until one
                // succeeds, and a success caches the brief and redraws so the row picks it up.
                holder.nameView.setText(null);
                holder.iconView.setImageBitmap(BitmapUtils.toCircle(getResources().getDrawable(R.drawable.icon_person_logo_default)));
                pictureLoader.loadUserBrief(context, fromId, new BriefListener() {

                    @Override
                    public void onBriefLoaded(UsersBrief user, Long userId) {
                        if (user != null) {
                            // Stored under the id the callback reports.
                            usersBrief.put(userId, user);
                            notifyDataSetChanged();
                        }
                    }
                });
            }

            // 内容
            if (message.getContent_type() == 0) { // 文本消息
                ((TextViewHolder) holder).contentView.setText(MessageFormatter.formatEmotions(context, message.getContent(), emotionSize, emotionSize));
            } else if (message.getContent_type() == 1) { // 图片消息
                // Type 1 always got a PictureViewHolder when its view was built, so this cast
                // matches.
                PictureViewHolder pictureHolder = (PictureViewHolder) holder;
                // 显示图片
                String url = message.getContent(); // 图片地址
                pictureHolder.pictureView.setTag(url); // 以地址为标记，便于回调查找
                // loadingFlag is true while the list flings; the callback sets the image on the
                // row still tagged with this url and then refreshes the list.
                Bitmap bitmap = bitmapCache.loadImage(context, url, pictureWidth, loadingFlag, new BitmapCallback() {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, String url) {
                        ImageView imageView = (ImageView) listView.findViewWithTag(url);
                        if (imageView != null && bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                            notifyDataSetChanged();
                        }
                    }
                });
                // The empty-picture drawable stands in until the callback delivers the bitmap.
                if (bitmap != null) {
                    pictureHolder.pictureView.setImageBitmap(bitmap);
                } else {
                    pictureHolder.pictureView.setImageResource(R.drawable.chat_pictures_empty);
                }
            } else if (message.getContent_type() == 2) {
                ((TextViewHolder) holder).contentView.setText(MessageFormatter.formatEmotions(context, message.getContent(), emotionSize, emotionSize));
            } else if (message.getContent_type() == 3) {
                ((TextViewHolder) holder).contentView.setText(MessageFormatter.formatEmotions(context, message.getContent(), emotionSize, emotionSize));
            } else if (message.getContent_type() == 4) {
                ((TextViewHolder) holder).contentView.setText(MessageFormatter.formatEmotions(context, message.getContent(), emotionSize, emotionSize));
            } else if (message.getContent_type() == 9) { // 文件消息
                // Type 9 always got a FileViewHolder when its view was built.
                FileViewHolder fileHolder = (FileViewHolder) holder;
                String filename = message.getFilename();
                long size = message.getSize();
                // The file name drives both the icon and the label, and the size is formatted by
                // FileUtil.
                fileHolder.fileIconView.setImageDrawable(FileUtil.getFileIcon(context, filename));
                fileHolder.fileNameView.setText(filename);
                fileHolder.fileSizeView.setText(FileUtil.formatFileSize(size));
            } else { // 其他
                ((TextViewHolder) holder).contentView.setText(MessageFormatter.formatEmotions(context, message.getContent(), emotionSize, emotionSize));
            }
            return contentView;
        }

        /**
         * Finds the shared views plus the text view for text-style rows.
         */
        private ViewHolder createTextHolder(View contentView) {
            TextViewHolder holder = new TextViewHolder();
            holder.timeView = (TextView) contentView.findViewById(R.id.listview_item_favorites_time_textview);
            holder.iconView = (ImageView) contentView.findViewById(R.id.listview_item_favorites_icon_imageview);
            holder.nameView = (TextView) contentView.findViewById(R.id.listview_item_favorites_creator_name_textview);
            holder.contentView = (TextView) contentView.findViewById(R.id.listview_item_favorites_content_texview);
            return holder;
        }

        /**
         * Finds the shared views plus the picture view.
         */
        private ViewHolder createPictureHolder(View contentView) {
            PictureViewHolder holder = new PictureViewHolder();
            holder.timeView = (TextView) contentView.findViewById(R.id.listview_item_favorites_time_textview);
            holder.iconView = (ImageView) contentView.findViewById(R.id.listview_item_favorites_icon_imageview);
            holder.nameView = (TextView) contentView.findViewById(R.id.listview_item_favorites_creator_name_textview);
            holder.pictureView = (ImageView) contentView.findViewById(R.id.listview_item_favorites_picture_imageview);
            return holder;
        }

        /**
         * Finds the shared views plus the file icon, name and size views.
         */
        private FileViewHolder createFileHolder(View contentView) {
            FileViewHolder holder = new FileViewHolder();
            holder.timeView = (TextView) contentView.findViewById(R.id.listview_item_favorites_time_textview);
            holder.iconView = (ImageView) contentView.findViewById(R.id.listview_item_favorites_icon_imageview);
            holder.nameView = (TextView) contentView.findViewById(R.id.listview_item_favorites_creator_name_textview);
            holder.fileIconView = (ImageView) contentView.findViewById(R.id.listview_item_favorites_fileicon_imageview);
            holder.fileNameView = (TextView) contentView.findViewById(R.id.listview_item_favorites_filename_textview);
            holder.fileSizeView = (TextView) contentView.findViewById(R.id.listview_item_favorites_filesize_textview);
            return holder;
        }

        /**
         * Tracks whether the list is flinging so getView can pass that state to the image loader.
         */
        private OnScrollListener scrollListener = new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Leaving the fling state in any way clears the flag and redraws, so rows drawn
                // during the fling call loadImage again with the flag false.
                if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
                    loadingFlag = true;
                } else {
                    loadingFlag = false;
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    // 下拉菜单监听
    private OnItemClickListener dropdownItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The popup closes on every choice; picking the tab already shown changes nothing
            // else.
            dropdownPopup.dismiss();
            if (selectedTab != position) {
                selectedTab = position;
                // Keeps the menu's highlighted row, the title and the shown view in step with
                // selectedTab.
                menuAdapter.setSelectedIndex(selectedTab);
                titleTextView.setText(titles[selectedTab]);
                switchTab(selectedTab);
            }
        }
    };


    // 列表点击监听
    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter the list reports, and each supported type opens its
            // own detail screen with the event id and the message's local _id.
            EventMessage message = (EventMessage) parent.getAdapter().getItem(position);
            if (message != null) {
                // 处理逻辑
                switch (message.getContent_type()) {
                    // Only types 0, 1 and 9 open a screen; the other types, drawn as text rows, do
                    // nothing on click.
                    case 0: // 文本消息
                        Intent textIntent = new Intent(ReadEventFavoritesActivity.this, ReadChatTextActivity.class);
                        textIntent.putExtra("event_id", eventId);
                        textIntent.putExtra("_id", message.get_id());
                        ReadEventFavoritesActivity.this.startActivity(textIntent);
                        break;
                    case 1: // 图片消息
                        Intent pictureIntent = new Intent(ReadEventFavoritesActivity.this, ReadChatPictureActivity.class);
                        pictureIntent.putExtra("event_id", eventId);
                        pictureIntent.putExtra("_id", message.get_id());
                        // The picture screen also gets message_status 9, the same extra the grid
                        // click sends.
                        pictureIntent.putExtra("message_status", 9);
                        ReadEventFavoritesActivity.this.startActivity(pictureIntent);
                        break;
                    case 9: // 文件消息
                        Intent fileIntent = new Intent(ReadEventFavoritesActivity.this, ReadChatFileActivity.class);
                        fileIntent.putExtra("event_id", eventId);
                        fileIntent.putExtra("_id", message.get_id());
                        ReadEventFavoritesActivity.this.startActivity(fileIntent);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    // 列表长按监听
    private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // 只有创建者才能操作
            if (!TextUtils.isEmpty(creatorId)) {
                // creatorId comes from String.valueOf of a long, so userId has to be in the same
                // decimal form for the match to succeed.
                if (creatorId.equals(userId)) {
                    EventMessage message = (EventMessage) parent.getAdapter().getItem(position);
                    if (message != null) {
                        showOperationDialog(message);
                    }
                }
            }
            // Returns true in every case, which consumes the long press so no click follows, even
            // when no dialog was shown.
            return true;
        }
    };

    // 上下拉刷新监听
    private OnRefreshListener refreshListener = new OnRefreshListener() {

        @Override
        public void onRefresh() {
            // 下拉刷新
            pageIndex = 0;
            // Resetting pageIndex first makes the success handler empty both lists before adding
            // the new first page.
            loadMessages(TAB_LIST);
        }

        // Load-more keeps pageIndex, so it asks for the page after the last one that came back,
        // whichever tab loaded it.
        @Override
        public void onLoadMore() {
            // 上拉加载
            loadMessages(TAB_LIST);
        }
    };

    // 瀑布流监听
    private PLA_AdapterView.OnItemClickListener pictureItemClickListener = new PLA_AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
            // Grid positions map into pictureMessages through PictureAdapter.getItem, and the
            // click always opens the picture screen.
            EventMessage message = (EventMessage) parent.getAdapter().getItem(position);
            Intent pictureIntent = new Intent(ReadEventFavoritesActivity.this, ReadChatPictureActivity.class);
            pictureIntent.putExtra("event_id", eventId);
            pictureIntent.putExtra("_id", message.get_id());
            pictureIntent.putExtra("message_status", 9);
            ReadEventFavoritesActivity.this.startActivity(pictureIntent);
        }
    };

    // 瀑布流刷新监听
    private XListView.XListViewListener pictureRefreshListener = new XListView.XListViewListener() {

        @Override
        public void onRefresh() {
            // Same reset as the list tab's refresh, so a grid refresh also replaces the list tab's
            // rows.
            pageIndex = 0;
            loadMessages(TAB_PICTURE);
        }

        @Override
        public void onLoadMore() {
            // Continues from the shared pageIndex.
            loadMessages(TAB_PICTURE);
        }
    };

    // 显示操作对话框
    private void showOperationDialog(final EventMessage message) {
        // The menu has a single entry, and choosing it calls removeFavorite for the message that
        // was long-pressed.
        MenuDialog.showMenu(this, R.string.choose_operation, new String[]{"取消收藏"}, new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                removeFavorite(message);
            }
        });
    }

    // 点击监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_event_favorites_view_back_imageview:
                finish();
                break;
            case R.id.read_event_favorites_view_title_textview:
                // Centres the popup under the top bar: for a 1080 px screen and a 400 px dropdown
                // the x offset is (1080 - 400) / 2 = 340.
                dropdownPopup.showAsDropDown(topLayout, (screenWidth - dropdownWidth) / 2, 0);
                break;
            default:
                break;
        }
    }
}
