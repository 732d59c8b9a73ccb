/*
 * Shows the user's followed public accounts in a paged grid of 12 cells per page, first loaded
 * from the server in onCreate. publicUsers is the one list behind the pages. A server load, a
 * follow or unfollow broadcast, or a confirmed unfollow each change it and then call refreshView,
 * which rebuilds every page. A tap opens the account's schedule, and a long press asks whether to
 * unfollow it. The notice receiver is registered in onCreate and unregistered in onDestroy; it is
 * handed noticeHandler, which reads each Message's obj as an Intent.
 */
package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadPublicUserScheduleActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.ScreenUtil;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.CirclePageIndicator;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.EmotionPageAdeapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 已订服务界面
 */
public class SubscriptionActivity extends MyBaseActivity implements View.OnClickListener{
	/**
	 * ROW_COUNT * COLUMN_COUNT = 12 items per page; COLUMN_COUNT also divides the width used for
	 * cell height.
	 */
	private static final int ROW_COUNT = 3;
	private static final int COLUMN_COUNT = 4;
	
	private ImageView backImageView;
	private ImageView addImageView;
	private TextView promptTextView;
	private ProgressBar progressBar;
	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	
	private String userId;
	private List<PublicUserBrief> publicUsers;
	/**
	 * Set on long press and read after the dialog is confirmed and again in the unfollow success
	 * callback; another long press in between replaces it.
	 */
	private PublicUserBrief selectedUser;
	/**
	 * Pixel height given to every grid cell. E.g. on a 1080 px screen where dip2px(138) gives 414
	 * px: (1080 - 414) / 4 = 166 px, with integer division.
	 */
	private int itemWidth;
	
	private TTSBasicBroadcastReceiver noticeReceiver;
	/**
	 * Built in a field initializer, so the no-argument Handler binds to the main thread that
	 * creates the activity.
	 */
	private Handler noticeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			// A null Intent is ignored; a missing "public_user" extra reaches add/removePublicUser
			// as null, and both ignore it.
			if(intent != null){
				String action = intent.getAction();
				PublicUserBrief user = (PublicUserBrief) intent.getSerializableExtra("public_user");
				if(action.equals("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE")){
					addPublicUser(user);
				}else if(action.equals("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE")){
					removePublicUser(user);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_subscription_view);
		
		initViews();
		initData();		
		loadPublicUsers();
		registerNoticeReceiver();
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
		if(noticeReceiver != null){
			unregisterReceiver(noticeReceiver);
		}
	}
	
	// 初始化界面
	private void initViews(){
		backImageView = (ImageView) findViewById(R.id.find_subscription_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		addImageView = (ImageView) findViewById(R.id.find_subscription_view_add_imageview);
		addImageView.setOnClickListener(this);
		
		promptTextView = (TextView) findViewById(R.id.find_subscription_view_prompt_textview);
		// The prompt and progress bar stay hidden until a load starts or finishes.
		promptTextView.setVisibility(View.GONE);
		
		progressBar = (ProgressBar) findViewById(R.id.find_subscription_view_progressbar);
		progressBar.setVisibility(View.GONE);
		
		viewPager = (ViewPager) findViewById(R.id.find_subscriptioin_view_viewpager);
		
		pageIndicator = (CirclePageIndicator)findViewById(R.id.find_subscription_view_indicator);
	}
	
	// 初始化数据
	private void initData(){
		userId = AuthStore.getUserId(this);
		publicUsers = new ArrayList<PublicUserBrief>();
		itemWidth = (ScreenUtil.getScreenWidth(this) - ScreenUtil.dip2px(this, 138))/COLUMN_COUNT;
	}
	
	// 刷新界面
	private void refreshView(){
		// The empty prompt shows only when the list has no entries.
		promptTextView.setVisibility(publicUsers.size() > 0 ? View.GONE : View.VISIBLE);
		populatePager();
	}
	
	// 填充viewPager
	private void populatePager(){
		viewPager.removeAllViews();
		int totalCount = publicUsers.size();
		// On an empty list the old pages are removed and no new adapter is set.
		if(totalCount == 0){
			return;
		}
		
		// Ceiling division: 25 users give 25 / 12 = 2 with remainder 1, so 3 pages holding items
		// 0-11, 12-23 and 24.
		int pageCount = totalCount / (ROW_COUNT * COLUMN_COUNT) + (totalCount % (ROW_COUNT * COLUMN_COUNT) == 0 ? 0 : 1);
		List<View> pagers = new ArrayList<View>(pageCount);
		for(int i=0; i<pageCount; i++){
			int itemEndIndex = Math.min((i+1)*ROW_COUNT*COLUMN_COUNT, totalCount);
			// Pages hold subList views backed by publicUsers, not copies; every add or remove in
			// this class is followed by refreshView, which replaces them.
			List<PublicUserBrief> pageItems = publicUsers.subList(i*ROW_COUNT*COLUMN_COUNT, itemEndIndex);
			View pagerView = View.inflate(this, R.layout.find_subscription_viewpager_gridview, null);
			GridView gridView = (GridView) pagerView.findViewById(R.id.find_subscription_viewpager_gridview_gridview);
			gridView.setAdapter(new SubscriptionGridAdapter(this, pageItems));
			gridView.setOnItemClickListener(itemClickListener);
			gridView.setOnItemLongClickListener(itemLongClickListener);
			pagers.add(pagerView);
		}
		
		EmotionPageAdeapter emotionPageAdeapter = new EmotionPageAdeapter(pagers);
		viewPager.setAdapter(emotionPageAdeapter);
		pageIndicator.setViewPager(viewPager);
	}
	
	/**
	 * On success the list is replaced by the server's result, and an empty or null result leaves
	 * it empty with the prompt visible. On failure only a toast shows and the list is left as it
	 * was.
	 */
	private void loadPublicUsers(){
		progressBar.setVisibility(View.VISIBLE);
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		PublicEventService.getMyFollow(this, params, new ResultCallback(){
			@Override
			public void onSuccess(Object data) {
				progressBar.setVisibility(View.GONE);
				publicUsers.clear();
				@SuppressWarnings("unchecked")
				List<PublicUserBrief> list = (ArrayList<PublicUserBrief>) data;
				if(!CollectionUtil.isEmpty(list)){
					publicUsers.addAll(list);
				}
				refreshView();
			}

			@Override
			public void onFailure(String errorMsg) {
				progressBar.setVisibility(View.GONE);
				ToastUtil.showToast(SubscriptionActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}
	
	private void registerNoticeReceiver(){
		noticeReceiver = new TTSBasicBroadcastReceiver(noticeHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE");
		AppUtil.registerAppReceiver(this, noticeReceiver, filter);
	}
	
	private void addPublicUser(PublicUserBrief pu){
		if(pu != null){
			// New follows go to the front, so they appear in the first cell of page one;
			// duplicates are not checked, so a repeated notice adds the account twice.
			publicUsers.add(0, pu);
			refreshView();
		}
	}
	
	private void removePublicUser(PublicUserBrief pu){
		if(pu != null){
			// Removes only the first entry whose uid matches the notice, then stops.
			for(int i=0; i<publicUsers.size(); i++){
				PublicUserBrief publicUser = publicUsers.get(i);
				if(publicUser.getUid() == pu.getUid()){
					publicUsers.remove(i);
					refreshView();
					break;
				}
			}
		}
	}
	
	// 打开日程
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The adapter is that page's SubscriptionGridAdapter, so position counts within the
			// page's slice, not the whole list.
			Adapter adapter = (Adapter) parent.getAdapter();
			PublicUserBrief pu = (PublicUserBrief) adapter.getItem(position);
			openSchedule(pu);
		}};
		
	private void openSchedule(PublicUserBrief pu){
		Intent intent = new Intent(this, ReadPublicUserScheduleActivity.class);
		intent.putExtra("public_user", pu);
		startActivity(intent);
	}
		
	// 选择取消订阅
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener(){
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Adapter adapter = (Adapter) parent.getAdapter();
			selectedUser = (PublicUserBrief) adapter.getItem(position);
			showUnfollowDialog();
			return true;
		}};
		
	// 显示确认对话框
	private void showUnfollowDialog(){
		ConfirmDialog.showConfirm(
				this,
				R.string.prompt,
				R.string.is_sure_unfollow_public_user,
				R.string.cancel,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}},
			R.string.sure,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
					unfollowPublicUser();
				}});
	}
	
	private void unfollowPublicUser(){
		ProgressDialog.showProgressRes(this, R.string.in_progressing);
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		params.put("public_uid", selectedUser.getUid());
		PublicEventService.unfollowUser(this, params, new ResultCallback(){
			@Override
			public void onSuccess(Object data) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(SubscriptionActivity.this, getString(R.string.unfollow_public_user_sccuss), Toast.LENGTH_LONG);
				// List.remove(Object) matches by equals on the selected object, whereas the
				// broadcast path matches by uid.
				publicUsers.remove(selectedUser);
				refreshView();
			}

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(SubscriptionActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// onResume does nothing, so returning from AddSubscriptionActivity does not reload; the
		// list changes only through the notices or an unfollow made here.
		case R.id.find_subscription_view_back_imageview:
			finish();
			break;
		case R.id.find_subscription_view_add_imageview:
			startActivity(new Intent(this, AddSubscriptionActivity.class));
			break;
		}		
	}
	
	// 内部类，订阅gridview的adpater
	private class SubscriptionGridAdapter extends BaseItemAdapter<PublicUserBrief>{

		/**
		 * Each cell the base adapter creates gets full width and a height of itemWidth through the
		 * view-init listener.
		 */
		public SubscriptionGridAdapter(Context context,	List<PublicUserBrief> publicUsers) {
			super(context,
					R.layout.gridview_item_subscription,
					publicUsers);
			setListener(new ViewInitListener(){
						@Override
						public void onViewCreated(View view) {
							AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, itemWidth);
							view.setLayoutParams(layoutParams);
						}});
		}

		@Override
		public void convert(ViewHolder helper, PublicUserBrief item, int position) {
			// Loads the account logo from the URL built by StringUtil.toUserLogoUrl, with a
			// default person icon as placeholder, and shows the account name below it.
			ImageView imageView = (ImageView) helper.findView(R.id.gridview_item_subscription_imageview);
			String imageUrl = StringUtil.toUserLogoUrl(item.getLogo());
			ImageLoaderUtil.displayImage(context, imageView, imageUrl, R.drawable.icon_person_logo_default);
			helper.setText(R.id.gridview_item_subscription_textview, item.getName());
		}
		
	}
	
}
