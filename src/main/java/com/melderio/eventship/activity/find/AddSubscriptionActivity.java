/*
 * Lets the user find public users to follow. On creation it fetches a suggestion list from
 * PublicEventService, and the search button sends the typed text as a query whose results take the
 * suggestions' place on screen. Both lists share one adapter class and one item click listener,
 * which opens the tapped user's profile. A receiver registered in onCreate and released in
 * onDestroy passes follow and unfollow notices to the handler, which swaps the changed user into
 * the lists. The hasSearched flag keeps a late suggestion response from hiding search results.
 */
package com.melderio.eventship.activity.find;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.read.ReadPublicUserInfoActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AddSubscriptionActivity extends MyBaseActivity implements View.OnClickListener, View.OnTouchListener{
	private ImageView backImageView;
	private EditText searchEditText;
	private Button searchButton;
	private LinearLayout suggestLayout;
	private ListView suggestListView;

	private LinearLayout resultLayout;
	private ListView resultListView;
	private ProgressBar progressBar;

	private SubscriptionAdapter suggestAdapter; 
	private SubscriptionAdapter resultAdapter; 
	private ArrayList<PublicUserBrief> suggestions;
	private ArrayList<PublicUserBrief> results;
	
	private TTSBasicBroadcastReceiver receiver;

	private String userId;
	/**
	 * Becomes true after the first successful search and is never reset, so a suggestion response
	 * arriving later leaves the result panel in place.
	 */
	private boolean hasSearched;
	
	/**
	 * Expects msg.obj to be the broadcast Intent; messages without one are ignored, and only the
	 * two follow-state actions lead to a list update.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			if(intent != null) {
				String action = intent.getAction();
				PublicUserBrief publicUser = (PublicUserBrief) intent
						.getSerializableExtra("public_user");

				if (action.equals("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE")
						|| action.equals("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE")) {
					updateUser(publicUser);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_add_subscription_view);
		initData();
		initViews();
		// Suggestions load asynchronously, so a search can finish before them; hasSearched settles
		// which panel wins.
		loadSuggestions();
		registerUpdateReceiver();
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
		if(receiver != null){
			unregisterReceiver(receiver);
		}
	}

	private void initData() {
		userId = AuthStore.getUserId(this);
		hasSearched = false;
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.find_add_subscription_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		searchEditText = (EditText) findViewById(R.id.find_add_subscription_view_search_edittext);
		searchEditText.addTextChangedListener(textWatcher);
		
		searchButton = (Button) findViewById(R.id.find_add_subscription_view_search_button);
		searchButton.setOnClickListener(this);
		// Stays disabled until textWatcher sees at least one character, so an empty query cannot
		// be sent by the button.
		searchButton.setEnabled(false);
		
		suggestLayout = (LinearLayout) findViewById(R.id.find_add_subscription_view_suggest_ll);
		suggestLayout.setVisibility(View.GONE);
		
		suggestListView = (ListView) findViewById(R.id.find_add_subscription_view_suggest_listview);
		// The suggestions and results fields are still null here; both adapters get their contents
		// later through replaceAll.
		suggestAdapter = new SubscriptionAdapter(this, suggestions);
		suggestListView.setAdapter(suggestAdapter);
		suggestListView.setOnItemClickListener(itemClickListener );
		suggestListView.setOnTouchListener(this);
		
		resultLayout = (LinearLayout) findViewById(R.id.find_add_subscription_view_result_ll);
		resultLayout.setVisibility(View.GONE);

		resultListView = (ListView) findViewById(R.id.find_add_subscription_view_result_listview);
		resultAdapter = new SubscriptionAdapter(this, results);
		resultListView.setAdapter(resultAdapter);
		resultListView.setOnItemClickListener(itemClickListener );
		resultListView.setOnTouchListener(this);
		
		progressBar = (ProgressBar) findViewById(R.id.find_add_subscription_view_progressbar);
		progressBar.setVisibility(View.GONE);
	}

	private void search(String key) {
		// The dialog is dismissed in both callbacks, so every request path closes it.
		ProgressDialog.showProgressRes(this, R.string.in_searching, true, true);
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		params.put("search", key);
		
		PublicEventService.listPublicUsers(this, params, new ResultCallback(){

			@Override
			public void onSuccess(Object object) {
				ProgressDialog.dismissProgress();
				hasSearched = true;
				// The field is pointed at the new list so updateUser edits the same list the
				// adapter was last given.
				results = (ArrayList<PublicUserBrief> ) object;
				resultAdapter.replaceAll(results);
				// On an empty result a short toast is shown, and the suggestion panel comes back
				// only if suggestions were loaded.
				if(CollectionUtil.isEmpty(results)){
					ToastUtil.showToast(AddSubscriptionActivity.this, "没有找到结果", Toast.LENGTH_SHORT);
					resultLayout.setVisibility(View.GONE);

					if(!CollectionUtil.isEmpty(suggestions)){
						suggestLayout.setVisibility(View.VISIBLE);
					}
				}else{			
					suggestLayout.setVisibility(View.GONE);

					resultLayout.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFailure(String errMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(AddSubscriptionActivity.this, errMsg, Toast.LENGTH_SHORT);
			}
		});
	}

	private void loadSuggestions() {
		progressBar.setVisibility(View.VISIBLE);
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		PublicEventService.suggestPublicUsers(this, params, new ResultCallback(){

			@Override
			public void onSuccess(Object object) {				
				progressBar.setVisibility(View.GONE);
				suggestions = (ArrayList<PublicUserBrief> ) object;
				suggestAdapter.replaceAll(suggestions);
				// Example: if a search succeeded first, hasSearched is true and the result panel
				// stays visible even with ten suggestions. With no search and an empty suggestion
				// list, the result panel is shown and holds no rows.
				if(CollectionUtil.isEmpty(suggestions) || hasSearched){
					suggestLayout.setVisibility(View.GONE);

					resultLayout.setVisibility(View.VISIBLE);
				}else{
					suggestLayout.setVisibility(View.VISIBLE);
					resultLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(String errMsg) {
				// On failure only the spinner is hidden, so both panels keep their current
				// visibility, which is hidden on first load.
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void registerUpdateReceiver() {
		receiver = new TTSBasicBroadcastReceiver(handler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE");
		filter.addAction("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE");
		AppUtil.registerAppReceiver(this, receiver, filter);
	}
	
	// Replaces the matching entry in both lists after a follow state change
	private void updateUser(PublicUserBrief publicUser){
		// Both lists are scanned because the same user can appear in suggestions and in results.
		// Only the first match in each list is replaced before the loop breaks.
		if(publicUser == null){
			return;
		}
		if(CollectionUtil.size(suggestions) > 0){
			int count = suggestions.size();
			for(int i = 0; i < count; i ++){
				if(suggestions.get(i).getUid() == publicUser.getUid()){
					suggestions.set(i, publicUser);
					suggestAdapter.replaceAll(suggestions);
					break;
				}
			}
		}
		
		if(CollectionUtil.size(results) > 0){
			int count = results.size();
			for(int i = 0; i < count; i ++){
				if(results.get(i).getUid() == publicUser.getUid()){
					results.set(i, publicUser);
					resultAdapter.replaceAll(results);
					break;
				}
			}
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item comes from the clicked list's own adapter, which lets one listener serve
			// both suggestion and result lists.
			PublicUserBrief user =  (PublicUserBrief) parent.getAdapter().getItem(position);
			openUserProfile(user);
		}
	};
	
	private void openUserProfile(PublicUserBrief publicUser){
		Intent intent = new Intent(this, ReadPublicUserInfoActivity.class);
		intent.putExtra("public_user", publicUser);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_add_subscription_view_back_imageview:
			finish();
			break;
		case R.id.find_add_subscription_view_search_button:
			// Hides the suggestion spinner even if suggestions are still loading, since the
			// progress dialog now shows activity. A late suggestion response still updates the
			// panels.
			searchEditText.clearFocus();
			progressBar.setVisibility(View.GONE);
			// The text is sent as typed, so a query made only of spaces still gets through,
			// because the button checks length only.
			search(searchEditText.getText().toString());
			break;
		
		}
	}

	/**
	 * Binds one PublicUserBrief per row: the logo is loaded from a URL built from the logo field,
	 * with a default person icon as fallback, plus the name and numeric user id.
	 */
	private class SubscriptionAdapter extends BaseItemAdapter<PublicUserBrief>{

		public SubscriptionAdapter(Context context,
				List<PublicUserBrief> publicUsers) {
			super(context, R.layout.listview_item_subscription, publicUsers);
		}

		@Override
		public void convert(ViewHolder holder, PublicUserBrief publicUser,
				int position) {
			ImageView logoImageView = (ImageView) holder
					.findView(R.id.listview_item_subscription_logo_imageview);
			
			String imageUrl = StringUtil
					.toUserLogoUrl(publicUser.getLogo());
			ImageLoaderUtil.displayImage(context, logoImageView, imageUrl,
					R.drawable.icon_person_logo_default);
			
			holder.setText(R.id.listview_item_subscription_name_textview, publicUser.getName());
			// String.valueOf is needed so the numeric id is shown as text rather than passed where
			// a resource id could be expected.
			holder.setText(R.id.listview_item_subscription_userid_textview, String.valueOf(publicUser.getUser_id()));
			
		}
	}
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any change that leaves one or more characters enables search; deleting the last
			// character disables it again.
			int length = s.toString().length();
			if (length > 0) {
				searchButton.setEnabled(true);
			} else {
				searchButton.setEnabled(false);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable arg0) {
			
		}
	};

	/**
	 * Hides the keyboard on any touch of either list; returning false leaves the event unconsumed
	 * so scrolling and item clicks still work.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		AppUtil.hideKeyboard(this);
		return false;
	}
}
