/*
 * Shows the signed-in user's feed updates in a pull-to-refresh list read from the local
 * FeedUpdateDao, and lets the user open, pin, unpin or hide an entry and clear unread markers.
 * Network calls through TimelineFetcher fetch newer entries on refresh and older ones on the
 * footer tap. On success they do not touch the list; they send a DB-changed broadcast instead. The
 * activity's own receiver hears that broadcast, the handler calls refreshList, and the list is
 * rebuilt from the database, so the DAO decides what is displayed. The receiver registered in
 * initData is unregistered in onDestroy.
 */
package com.melderio.eventship.activity.message;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyApplication;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadEventActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.FeedUpdate;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.TimelineFetcher;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.MessageFormatter;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.DragListView;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class FeedUpdateActivity extends MyBaseActivity implements View.OnClickListener{

	private final static String logTag = FeedUpdateActivity.class.getSimpleName();
	
	private ImageView backImageView;
	private ImageView cleanupImageView;
	private DragListView listView;
	private TextView emptyMessageTextView;
	
	
	
	private String userId;
	private FeedUpdateDao dataManager;
	private ArrayList<FeedUpdate> feedUpdates;
	private FeedUpdateAdapter adapter;

	/**
	 * Index into feedUpdates of the entry last long-pressed, or -1 before any long press; the
	 * operation menu reads it, so it must be set before the menu is shown.
	 */
	private int selectedPosition = -1; // 从0开始

	/**
	 * Number of entries requested per network page, sent as "limit" in both the newer and the
	 * older fetch.
	 */
	private static int pageSize = 30;
	private TTSBasicBroadcastReceiver receiver;
	
	
	/**
	 * Expects msg.obj to be an Intent and ignores a null obj; both database-change actions lead to
	 * the same reload, so a change to events or to feed updates rebuilds the whole list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent)msg.obj;
			if(intent != null){
				String action = intent.getAction();
				if (action.equals("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE")) {
					onFeedUpdatesChanged();
				} else if (action.equals("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE")) {
					onFeedUpdatesChanged();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.logInfo(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedupdate_view);
		initViews();
		initData();
		// Runs after initData, because the refresh listener and adapter it relies on are set
		// there.
		listView.startRefresh();
		
	}
     
	@Override
	public void onStart() {
		LogUtils.logInfo(logTag, "onStart");
		super.onStart();
		// Reloads from the database each time the activity becomes visible, so changes made while
		// another screen was on top appear on return.
		refreshList();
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
		LogUtils.logInfo(logTag, "onDestroy");
		super.onDestroy();
		if(receiver != null){
			unregisterReceiver(receiver);
		}
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.feedupdate_view_back_imageview);
		backImageView.setOnClickListener(this);
		cleanupImageView = (ImageView) findViewById(R.id.feedupdate_view_cleanup_imageview);
		cleanupImageView.setOnClickListener(this);
		
		listView = (DragListView) findViewById(R.id.feedupdate_view_draglistview);
		emptyMessageTextView = (TextView) findViewById(R.id.feedupdate_view_empty_message_prompt_textview);
		emptyMessageTextView.setVisibility(View.GONE);
	}

	private void initData() {
		userId = AuthStore.getUserId(getApplicationContext());
		dataManager = FeedUpdateDao.getInstance(getApplicationContext());
		// feedUpdates is still null here; rows reach the adapter later through replaceAll in
		// refreshList.
		adapter = new FeedUpdateAdapter(this, feedUpdates);
		listView.setAdapter(adapter);
		
		
		// The footer's tap is the only way to load more (timeline/my_more), so it stays.
		listView.setOnBottomStyle(true);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		listView.setOnRefreshLoadingMoreListener(refreshLoadMoreListener);
		
		//注册值改变广播，来接收是否获取到新消息的提示
		receiver = new TTSBasicBroadcastReceiver(handler);
		// The filter carries the same two actions the handler checks, and every network success
		// path in this class sends the first of them, which is how fetched data reaches the
		// screen.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_FEEDUPDATE_DB_CHANGED_NOTICE");
		AppUtil.registerAppReceiver(this, receiver, filter);	
	}
	
	/**
	 * Reads all rows ordered by priority and time and shows either the empty prompt or the rows.
	 * The cleanup icon is visible only when the list is non-empty and the DAO reports at least one
	 * new update; e.g. 5 rows with 0 new hides it, 5 rows with 2 new shows it.
	 */
	private void refreshList() {
		feedUpdates = dataManager.findAllByPriorityAndTime();
		int newFeedUpdates = dataManager.getNewFeedUpdateCount();
		if(CollectionUtil.isEmpty(feedUpdates)){
			//数据库为空时，清除listview
			emptyMessageTextView.setVisibility(View.VISIBLE);
			cleanupImageView.setVisibility(View.GONE);
			adapter.clear();
		}else{
			//数据不为空时，更新listview
			emptyMessageTextView.setVisibility(View.GONE);
			cleanupImageView.setVisibility(newFeedUpdates>0?View.VISIBLE:View.GONE);
			adapter.replaceAll(feedUpdates);
		}
	}

	private void onFeedUpdatesChanged() {
		refreshList();
	}

	/**
	 * 加载更新的事件
	 */
	private void loadNewerFeedUpdates() {
		
		// Times here are in seconds, and -1 from getLatestTime means no stored entry. In that case
		// the request starts three days back: with now at 1,000,000 s the value sent is 1,000,000
		// − 259,200 = 740,800.
		long newestTime =  dataManager.getLatestTime();
		//控制三天前的事件不加载
		long threeDaysAgoTime = new Date().getTime() / 1000 - 3 * 24 * 60 * 60;
		if(newestTime == -1){
			newestTime = threeDaysAgoTime;
		}
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("latest", newestTime);
		values.put("limit", pageSize);
		TimelineFetcher.fetchMyEvents(FeedUpdateActivity.this, values, new ResultCallback() {

			@SuppressWarnings({ "unchecked" })
			@Override
			public void onSuccess(Object obj) {
				
				// The result object is not read; the broadcast below makes the receiver reload the
				// list from the database. onRefreshComplete runs on both paths so the list always
				// leaves its refresh state.
				listView.onRefreshComplete();
				listView.setLastUpdateTime(DateUtil2.formatDateTime(System.currentTimeMillis()));
				sendBroadcast(new Intent("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE"));
				
			}

			@Override
			public void onFailure(String errorMsg) {
				listView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * 加载更多事件
	 */
	private void loadMoreFeedUpdates() {
		// Uses the oldest stored time in seconds as the cursor for the older page; with no stored
		// rows (-1) it falls back to the current time, so the request starts from now.
		long oldestTime = dataManager.getEarliestTime();
		if(oldestTime == -1){
			oldestTime = Calendar.getInstance().getTimeInMillis() / 1000;
		}
		
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("latest", oldestTime);
		values.put("limit", pageSize);
		TimelineFetcher.fetchMyMoreEvents(FeedUpdateActivity.this, values, new ResultCallback() {

			@SuppressLint("HandlerLeak")
			@Override
			public void onSuccess(Object obj) {	
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) obj;
				// The has_more flag decides what the list is told: a value of 0 passes true to
				// onLoadMoreComplete, any other value passes false. The failure path passes false
				// and shows the server message as a toast.
				Integer hasMore = (Integer)map.get("has_more");
				listView.onLoadMoreComplete(hasMore == 0);
				listView.setLastUpdateTime(DateUtil2.formatDateTime(System.currentTimeMillis()));
				sendBroadcast(new Intent("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE"));
			}

			@Override
			public void onFailure(String errorMsg) {
				listView.onLoadMoreComplete(false);          
				ToastUtil.showToast(FeedUpdateActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Sends a new set_top value for one entry: 0 for unpinning, a positive rank for pinning, and
	 * -1 from the second menu item. On success the DB-changed broadcast reloads the list in its
	 * new order; on failure only a toast is shown.
	 */
	private void setPriority(long feedId, final int priority) {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("id", feedId);
		values.put("set_top", priority);
		TimelineFetcher.setFeedTop(this, values, new ResultCallback() {

			@Override
			public void onSuccess(Object arg0) {                      
				
				sendBroadcast(new Intent("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE"));
			}

			@Override
			public void onFailure(String errorMsg) {
				ToastUtil.showToast(FeedUpdateActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}

	private void openReadEvent(long messageId,String eventId) {
		Intent intent = new Intent(FeedUpdateActivity.this, ReadEventActivity.class);
		intent.putExtra("feed_id", messageId);
		intent.putExtra("event_id", eventId);
		startActivity(intent);
	}

	private void openChat(long messageId, String eventId) {
		Intent intent = new Intent(FeedUpdateActivity.this, ChatActivity.class);
		intent.putExtra("feed_id", messageId);
		intent.putExtra("event_id", eventId);
		startActivity(intent);
	}

	private class FeedUpdateAdapter extends BaseItemAdapter<FeedUpdate> {

		public FeedUpdateAdapter(Context context, List<FeedUpdate> list) {
			super(context, R.layout.listview_item_feedupdate, list);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void convert(ViewHolder holder, FeedUpdate feedUpdate, int position) {
			ImageView iconImageView = (ImageView) holder.findView(R.id.listview_item_feedupdate_icon_imageview);
			String url = StringUtil.toUserLogoUrl(feedUpdate.getIcon());
			ImageLoaderUtil.displayImage(context, iconImageView, url, R.drawable.icon_person_logo_default);
			holder.setText(R.id.listview_item_feedupdate_title_textview, feedUpdate.getTitle());
			String formatClickableMessage = MessageFormatter.format(context, feedUpdate.getMessage(), true);
			holder.setText(R.id.listview_item_feedupdate_content_textview, formatClickableMessage);
			holder.setText(R.id.listview_item_feedupdate_time_textview, DateUtil2.formatRelativeTime(feedUpdate.getT() * 1000L));
			holder.setVisibility(R.id.listview_item_feedupdate_notice_imageview, feedUpdate.getHas_new() == 1 ? View.VISIBLE : View.GONE);
			holder.setVisibility(R.id.listview_item_feedupdate_priority_view, feedUpdate.getPriority() == 0 ? View.GONE : View.VISIBLE);
			boolean isFeedUpdateSent = MyApplication.getInstance().nameMap.get(feedUpdate.getId()) != null;
			holder.setVisibility(R.id.listview_item_feedupdate_status_imageview, isFeedUpdateSent ? View.VISIBLE : View.GONE);
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// Entries of type new_invite or friend_share open ReadEventActivity; an empty type, an
			// empty id or any other type opens ChatActivity. Both screens receive the row id as
			// feed_id and the item's feed id as event_id.
			FeedUpdate item = (FeedUpdate) ((Adapter) parent.getAdapter()).getItem(position);
			LogUtils.logInfo(logTag, item.toString());
			long feedId = item.getId();
			String feedType = item.getFeed_type();
			String eventId = String.valueOf(item.getFeed_id());
			if (TextUtils.isEmpty(feedType)
					|| TextUtils.isEmpty(eventId)) {
				openChat(feedId, eventId);
			} else if (feedType.equals("new_invite")
					|| feedType.equals("friend_share")) {
				openReadEvent(feedId,eventId);
			} else {
				openChat(feedId, eventId);
			}
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Stores the list position minus one as the index operationClickListener later uses
			// with feedUpdates; returning true consumes the long press.
			FeedUpdateActivity.this.selectedPosition = position - 1;
			FeedUpdate feedUpdate = (FeedUpdate) ((Adapter) parent.getAdapter()).getItem(position);
			showOperationMenu(feedUpdate.getPriority());
			return true;
		}
	};
	
	private DragListView.OnRefreshListener refreshLoadMoreListener = new DragListView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			loadNewerFeedUpdates();
		}

		@Override
		public void onLoadMore() {
			loadMoreFeedUpdates();
		}
	};

	/**
	 * Priority 0 picks the menu texts for an unpinned entry and any other value picks the texts
	 * for a pinned one, matching the split operationClickListener makes for its first item.
	 */
	private void showOperationMenu(int priority) {
		String massages[];
		switch (priority) {
		case 0:
			massages = getResources().getStringArray(R.array.feed_update_message_no_priority_status_operate);
			break;
		default:
			massages = getResources().getStringArray(R.array.feed_update_message_has_priority_status_operate);
			break;
		}
		MenuDialog.showMenu(this, R.string.choose_operation, massages, operationClickListener, 1);
	}

	protected AdapterView.OnItemClickListener operationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Acts on the entry stored by the last long press. Item 0 toggles pinning: an unpinned
			// entry gets one more than the DAO's highest priority, e.g. a max of 3 gives 4, and a
			// pinned entry is reset to 0. Item 1 sends -1. Other positions do nothing.
			FeedUpdate feedUpdate = feedUpdates.get(selectedPosition);
			int priority = feedUpdate.getPriority();
			switch (position) {
			case 0: // 置顶 设置置顶或者取消置顶
				int priorityType = 0;
				if (priority == 0) {
					priorityType = dataManager.getMaxPriority() + 1;
					setPriority(feedUpdate.getId(), priorityType);
				}else{
					priorityType = 0;
					setPriority(feedUpdate.getId(), priorityType);
				}
				break;
			case 1:
				priorityType = -1;
				setPriority(feedUpdate.getId(), priorityType);
				break;
			}
		}
	};
	
	private void showCleanupDialog() {
		ConfirmDialog.showConfirm(FeedUpdateActivity.this, R.string.prompt, R.string.is_sure_cleanup_all_unread_reminder, 
				R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
		}, R.string.sure, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				// Clears unread state only on confirm, then broadcasts so refreshList redraws the
				// rows and hides the cleanup icon once no new updates remain.
				dataManager.cleanupUnread();
				sendBroadcast(new Intent("com.melderio.eventship.ACTION_EVENT_MESSAGE_DB_CHANGED_NOTICE"));
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.feedupdate_view_back_imageview:
				finish();
				break;
			
		case R.id.feedupdate_view_cleanup_imageview:
			showCleanupDialog();
			break;
		}
	}
}
