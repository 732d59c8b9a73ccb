/*
 * Shows a public user's profile: a logo with a blurred backdrop, name and id, an intro row, an
 * action list and a follow toggle. The profile either arrives serialized in the launching Intent
 * or is fetched by id through PublicEventService, and either way bindData fills the views from the
 * shared publicUser field. Follow and unfollow requests update that field's follow flag, redraw
 * the button and broadcast the changed profile. Action rows either open the schedule screen, or
 * save the displayed logo to disk and start SocialShareActivity with that file's path.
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.service.api.PublicEventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.ImageLoaderUtil;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReadPublicUserInfoActivity extends MyBaseActivity implements View.OnClickListener {
	
	/**
	 * Read from the launching Intent; when true, the schedule action finishes this screen instead
	 * of starting a new schedule activity.
	 */
	private boolean fromReadPublicUserEvent = false;
	
    private ImageView backImageView;
    private ProgressBar progressBar;
    private ImageView blurLogoImageView;
    private ImageView logoImageView;
    private TextView nameTextView;
    private TextView userIdTextView;
    private ListView introListView;
    private ListView actionListView;
    private LinearLayout focusLayout;
	private TextView focusTextView;
    
    
	/**
	 * The signed-in user's id from AuthStore, sent as user_id with every request this screen
	 * makes.
	 */
	private String userId;
    /**
     * Null until it is supplied by the Intent or by a successful fetch; every listener and request
     * builder dereferences it.
     */
    private PublicUserBrief publicUser;
    /**
     * Id from the "user_id" extra, used only when no serialized profile was passed.
     */
    private String publicUserId;
    // Crops and blurs the loaded logo for the header background
    private SimpleImageLoadingListener logoLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Skips recycled bitmaps and views that are not ImageViews, so this listener leaves
            // such views unchanged.
            if (loadedImage != null && !loadedImage.isRecycled() && view != null && view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // Reassigning loadedImage makes the blur work on the cropped bitmap rather than
                // the original one.
                loadedImage = BitmapUtils.cropToRatio(loadedImage, 2.0F);
                Bitmap blurBitmap = BitmapUtils.blur(ReadPublicUserInfoActivity.this, loadedImage, 4);
                imageView.setImageBitmap(blurBitmap);
            }
        }
    };
	/**
	 * The intro list holds a single row, so any click opens ReadUserMoreActivity with the full
	 * "more" text as its "value" extra.
	 */
	private AdapterView.OnItemClickListener introItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ReadPublicUserInfoActivity.this, ReadUserMoreActivity.class);
        	intent.putExtra("value",  publicUser.getMore());
			startActivity(intent);
		}
   	
    };
    
    private AdapterView.OnItemClickListener actionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 is the schedule entry; every other row takes the save-and-share path.
			if (position == 0) {
				openSchedule(publicUser);
			} else {
				// Enabling the drawing cache lets getDrawingCache return the logo as currently
				// drawn, which may still be the default drawable. It is saved under the md5 of the
				// logo URL, the same key shareUserInfo uses to rebuild the path, so saving has to
				// happen before sharing.
				logoImageView.setDrawingCacheEnabled(true);
				BitmapUtils.saveLogo(logoImageView.getDrawingCache(),Md5Utils.md5(StringUtil.toUserLogoUrl(publicUser.getLogo())));
				logoImageView.setDrawingCacheEnabled(false);
				shareUserInfo();
			}
		}
    
    };
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_public_userinfo_view);
		// initViews must run before loadIntentData, because bindData writes into the views it
		// looks up.
		initViews();
		loadIntentData();
		// Fetches only when the Intent carried an id but no profile; with neither, the screen
		// stays empty and the follow button stays hidden.
		if (publicUser == null && publicUserId != null) {
			fetchPublicUser(publicUserId);
		}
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
		backImageView = (ImageView)findViewById(R.id.read_public_userinfo_view_back_imageview);
		backImageView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.read_public_userinfo_view_progressbar);
		// The progress bar and the follow layout start hidden; fetchPublicUser shows the bar and
		// updateFollowButton reveals the layout.
		progressBar.setVisibility(View.GONE);
		blurLogoImageView = (ImageView) findViewById(R.id.read_public_userinfo_view_blur_logo_imageview);
		logoImageView = (ImageView) findViewById(R.id.read_public_userinfo_view_logo_imageview);
		nameTextView = (TextView)findViewById(R.id.read_public_userinfo_view_name_textview);
		userIdTextView = (TextView)findViewById(R.id.read_public_userinfo_view_userid_textview);
		introListView = (ListView) findViewById(R.id.read_public_userinfo_view_intro_listview);
		actionListView = (ListView) findViewById(R.id.read_public_userinfo_view_action_listview);
		focusLayout = (LinearLayout) findViewById(R.id.read_public_userinfo_view_focus_ll);
		focusLayout.setVisibility(View.GONE);
		focusTextView = (TextView) findViewById(R.id.read_public_userinfo_view_focus_textview);
		focusTextView.setOnClickListener(this);
    }
    
    private void loadIntentData() {
    	userId = AuthStore.getUserId(this);
    	Intent intent = getIntent();
    	// getSerializableExtra returns null when the extra is absent, which leaves the fetch path
    	// to supply the profile.
    	publicUser = (PublicUserBrief) intent.getSerializableExtra("public_user");
    	publicUserId = intent.getStringExtra("user_id");
    	fromReadPublicUserEvent = intent.getBooleanExtra("from_read_public_user_event", false);
    	bindData();
    }
    
    /**
     * Does nothing while publicUser is null; it runs once from loadIntentData and again after a
     * successful fetch.
     */
    private void bindData() {
    	if (publicUser != null) {
    		nameTextView.setHint(getString(R.string.name_unset));
    		nameTextView.setText(publicUser.getName());
			userIdTextView.setText(String.valueOf(publicUser.getUser_id()));
			List<HashMap<String, Object>> introList = new ArrayList<HashMap<String,Object>>();
			String[] introTitles = getResources().getStringArray(R.array.read_publicuser_intro_array);
			// introDetails has one entry, so the loop runs once and pairs the first intro title
			// with getMore(). Any further titles in the array are ignored, but the array needs at
			// least one entry.
			String[] introDetails = new String[] {publicUser.getMore()};
			for (int i = 0; i < introDetails.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", introTitles[i]);
				item.put("detail", introDetails[i]);
				introList.add(item);
			}
			introListView.setAdapter(new ReadPublicUserIntroAdapter(this, introList));
			ListViewUtils.measureAndSetListHeight(introListView);
			introListView.setOnItemClickListener(introItemClickListener);
			
			List<HashMap<String, Object>> actionList = new ArrayList<HashMap<String,Object>>();
			String[] actionTitles = getResources().getStringArray(R.array.read_publicuser_action_array);
			for (int i = 0; i < actionTitles.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", actionTitles[i]);
				actionList.add(item);
			}
			actionListView.setAdapter(new ReadPublicUserActionAdapter(this, actionList));
			ListViewUtils.measureAndSetListHeight(actionListView);
			actionListView.setOnItemClickListener(actionItemClickListener);
			// Any positive follow value shows the followed state here.
			updateFollowButton(publicUser.getMyfollow() > 0);
			String logoUrl = StringUtil.toUserLogoUrl(publicUser.getLogo());
        	ImageLoaderUtil.displayImage(this, logoImageView, logoUrl, R.drawable.icon_person_logo_default);
        	// The same URL is loaded twice: into the plain logo with a default drawable, and into
        	// the backdrop with 0 in that slot and logoLoadListener to crop and blur it.
        	ImageLoaderUtil.displayImageFallbackWithListener(this, blurLogoImageView, logoUrl, 0, logoLoadListener);
    	} 
    }
    
    /**
     * Also makes the follow layout visible, so the button first appears once data is bound. The
     * red label is shown while following and the blue one otherwise.
     */
    private void updateFollowButton(boolean isFollow) {
    	focusLayout.setVisibility(View.VISIBLE);
		if (isFollow) {
			focusTextView.setText("取消关注");
			focusTextView.setTextColor(getResources().getColor(R.color.red));
		} else {
			focusTextView.setText("关注");
			focusTextView.setTextColor(getResources().getColor(R.color.blue));
		}
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.read_public_userinfo_view_back_imageview:
			finish();
			break;
		case R.id.read_public_userinfo_view_focus_textview:
			// Only an exact follow value of 1 asks for confirmation before unfollowing; any other
			// value sends a follow request at once.
			if (publicUser.getMyfollow() == 1) {
				confirmUnfollow();
			} else {
				followUser();
			}
			break;
		}
	}
	
    /**
     * The parameter is the id string and shadows the field, which is why onSuccess assigns through
     * ReadPublicUserInfoActivity.this.
     */
    private void fetchPublicUser(String publicUser) {
    	progressBar.setVisibility(View.VISIBLE);
    	ContentValues params = new ContentValues();
    	params.put("user_id", userId);
    	params.put("public_user_id", publicUser);
		PublicEventService.getPublicUserInfo(this, params, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				progressBar.setVisibility(View.GONE);
				// The result is cast to PublicUserBrief. Both callbacks hide the progress bar
				// before doing anything else.
				ReadPublicUserInfoActivity.this.publicUser = (PublicUserBrief) result;
		    	bindData();
			}
			
			@Override
			public void onFailure(String message) {
				progressBar.setVisibility(View.GONE);
				ToastUtil.showToast(ReadPublicUserInfoActivity.this, message.toString(), Toast.LENGTH_SHORT);
			}
		});
    }
    
    private void openSchedule(PublicUserBrief publicUser) {
    	if (fromReadPublicUserEvent) {
    		finish();
    	} else {
	    	Intent intent = new Intent(this, ReadPublicUserScheduleActivity.class);
	    	intent.putExtra("public_user", publicUser);
	    	intent.putExtra("from_read_public_user_info", true);
	    	startActivity(intent);
    	}
    }
    
    private void shareUserInfo() {
    	// The content text reuses the title, which is built from the user's name and the
    	// share_event_theme string.
    	String title = "分享\"" + publicUser.getName() + "\"的公开日程" + getString(R.string.share_event_theme);
    	String content = title;
    	// The share URL ends with getUid, not with the getUser_id value shown on screen.
    	String url = "http://calendar.example/" + publicUser.getUid();
    	// Rebuilds the path from the same md5 key that saveLogo used, so it points to the file
    	// just written. file_path is attached only when that path is non-blank.
    	String filePath = BitmapUtils.getLogoPath(Md5Utils.md5(StringUtil.toUserLogoUrl(publicUser.getLogo())));
    	Intent intent = new Intent(this, SocialShareActivity.class);
    	intent.putExtra("share_type", 3);
    	intent.putExtra("user_logo", publicUser.getLogo());
    	intent.putExtra("title", title);
    	intent.putExtra("content", content);
    	intent.putExtra("url", url);
    	if (!StringUtil.isBlank(filePath)) {
    		intent.putExtra("file_path", filePath);
    	}
    	startActivity(intent);
    }
    
    private void followUser() {
    	ProgressDialog.showProgressRes(this, R.string.in_progressing);
    	ContentValues params = new ContentValues();
    	params.put("user_id", userId);
    	// Follow and unfollow requests identify the public user by getUid, sent as public_uid.
    	params.put("public_uid", publicUser.getUid());
    	PublicEventService.followUser(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ReadPublicUserInfoActivity.this, getString(R.string.follow_public_user_sccuss), Toast.LENGTH_LONG);
				// Setting the flag to 1 matches the exact check in onClick, so the next tap asks
				// to unfollow. The broadcast carries the updated profile under "public_user".
				publicUser.setMyfollow(1);
				updateFollowButton(true);
				Intent intent = new Intent("com.melderio.eventship.ACTION_FOLLOW_PUBLIC_USER_NOTICE");
            	intent.putExtra("public_user", publicUser);
            	sendBroadcast(intent);
			}
			
			@Override
			public void onFailure(String message) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ReadPublicUserInfoActivity.this, message, Toast.LENGTH_SHORT);
			}
    	});
    }
    
    private void unfollowUser() {
    	ProgressDialog.showProgressRes(this, R.string.in_progressing);
    	ContentValues params = new ContentValues();
    	params.put("user_id", userId);
    	params.put("public_uid", publicUser.getUid());
    	PublicEventService.unfollowUser(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ReadPublicUserInfoActivity.this, getString(R.string.unfollow_public_user_sccuss), Toast.LENGTH_LONG);
				// Resetting to 0 makes the next tap send a follow request. The unfollow broadcast
				// carries the updated profile the same way.
				publicUser.setMyfollow(0);
            	updateFollowButton(false);
				Intent intent = new Intent("com.melderio.eventship.ACTION_UNFOLLOW_PUBLIC_USER_NOTICE");
            	intent.putExtra("public_user", publicUser);
            	sendBroadcast(intent);
			}
			
			@Override
			public void onFailure(String message) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ReadPublicUserInfoActivity.this, message, Toast.LENGTH_SHORT);
			}
    	});
    }
    
    /**
     * The cancel button only dismisses the dialog; the confirm button dismisses it and then sends
     * the unfollow request.
     */
    private void confirmUnfollow() {
    	 ConfirmDialog.showConfirm(this,
         		R.string.prompt,
         		R.string.is_sure_unfollow_public_user,
         		R.string.cancel,
         		new DialogInterface.OnClickListener() {
                     
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                         dialog.dismiss();
                     }
                 },
                 R.string.sure,
                 new DialogInterface.OnClickListener() {
                     
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                    	 dialog.dismiss();
                    	 unfollowUser();
                     }
                 }
         );
    }

    /**
     * Each row shows the "title" entry and, as its detail, the "detail" entry, or a fixed unset
     * label when that value is null or empty.
     */
    private class ReadPublicUserIntroAdapter extends BaseItemAdapter<HashMap<String, Object>> {

        public ReadPublicUserIntroAdapter(Context context, List<HashMap<String, Object>> list) {
            super(context, R.layout.listview_item_memo, list);
        }

        @Override
        public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {
            holder.setText(R.id.listview_item_textview, item.get("title").toString());
            Object detailValue = item.get("detail");
            String detail = detailValue == null ? null : detailValue.toString();
            holder.setText(R.id.listview_item_detail_textview, TextUtils.isEmpty(detail) ? "未设置" : detail);
        }
    }
    
    /**
     * Action rows show only their "title" entry; the row position decides the action in
     * actionItemClickListener.
     */
    private class ReadPublicUserActionAdapter extends BaseItemAdapter<HashMap<String, Object>> {

        public ReadPublicUserActionAdapter(Context context, List<HashMap<String, Object>> list) {
            super(context, R.layout.listview_item_default, list);
        }

        @Override
        public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {
            holder.setText(R.id.listview_item_textview, item.get("title").toString());
        }
    }

}
