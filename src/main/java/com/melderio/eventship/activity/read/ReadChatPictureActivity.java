/*
 * A full-screen, swipeable viewer for every picture message of one event, opening at the message
 * named by the _id extra. loadIntentData builds the message list and start index. initViews wires
 * a GalleryViewPager whose adapter creates one ChatPictureTouchImageView per page and reports page
 * changes back to update the index and size labels. The download and share buttons act on
 * currentIndex: both do their network work on worker threads and report through one main-thread
 * handler keyed by MSG_DOWNLOAD, MSG_SHARE and MSG_ERROR, which also dismisses the progress
 * dialog. Tapping a picture toggles the top and bottom bars.
 */
package com.melderio.eventship.activity.read;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.DownloadUtil;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.GalleryWidget.GalleryViewPager;
import com.melderio.eventship.view.ProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadChatPictureActivity extends MyBaseActivity implements View.OnClickListener {

	/**
	 * These are the what codes for handler messages. They stand for a resolved original URL (with
	 * arg1 holding the page), a saved share-image path as obj, and a failure.
	 */
	private static final int MSG_DOWNLOAD = 0;
	private static final int MSG_SHARE = 1;
	private static final int MSG_ERROR = 2;
	
	private String eventId;
	private String userId;
	
	private RelativeLayout topLayout;
	private RelativeLayout bottomLayout;
	private ImageView backImageView;
	private TextView indexTextView;
	private TextView fileSizeTextView;
	private ImageView downloadImageView;
	private ImageView shareImageView;
	private GalleryViewPager viewPager;
	
	private ArrayList<EventMessage> messages; 
	private ImagePagerAdapter adapter;
	private int currentIndex = 0;
	/**
	 * Holds one flag per message position, set once an original download has been passed to
	 * DownloadUtil. It blocks a second request for that picture while this activity lives.
	 */
	private boolean[] downloadedFlags;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.read_chat_picture_view);
		// This must come before initViews, which reads messages and currentIndex to fill the
		// labels and choose the start page.
		loadIntentData();
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private void loadIntentData() {
		Intent intent = getIntent();
		this.eventId = intent.getStringExtra("event_id");
		long undescoreId = intent.getLongExtra("_id", 0);
		// Integer.MAX_VALUE is the default when no status is given and selects the query without a
		// status filter; any other value also filters by that status. Both queries ask for content
		// type 1.
		int messageStatus = intent.getIntExtra("message_status", Integer.MAX_VALUE);
		this.userId = AuthStore.getUserId(getApplicationContext());
		
		EventMessageDao dao = EventMessageDao.getInstance(this);
		if (messageStatus == Integer.MAX_VALUE) {
			// event_id must be a numeric string, because Long.valueOf parses it here and again in
			// shareToSocial.
			this.messages = dao.findByEventIdAndContentType(Long.valueOf(this.eventId), 1);
		} else {
			this.messages = dao.findByEventIdContentTypeStatus(Long.valueOf(this.eventId), 1, messageStatus);
		}
		
		// A linear search for the opened message. For example, with _id values 5, 9 and 12 and an
		// extra of 9, the loop stops at index 1, which initViews shows as 2/3.
		int index = 0;
		for (EventMessage message : this.messages) {
			if (message.get_id() == undescoreId) {
				break;
			}
			index++;			
		}
		this.currentIndex = index;
		// Sized to the list, so every valid page index has a flag, all false at start.
		this.downloadedFlags = new boolean[this.messages.size()];
	}

	private void initViews() {
		this.topLayout = (RelativeLayout) findViewById(R.id.read_chat_picture_view_top_rl);
		this.bottomLayout = (RelativeLayout) findViewById(R.id.read_chat_picture_view_bottom_rl);
		this.backImageView = (ImageView) findViewById(R.id.read_chat_picture_view_back_imageview);
		this.backImageView.setOnClickListener(this);
		this.shareImageView = (ImageView) findViewById(R.id.read_chat_picture_view_share_imageview);
		this.shareImageView.setOnClickListener(this);
		this.indexTextView = (TextView) findViewById(R.id.read_chat_picture_view_index_prompt_textview);
		this.indexTextView.setText((this.currentIndex + 1) + "/" + this.messages.size());
		this.fileSizeTextView = (TextView) findViewById(R.id.read_chat_picture_view_filesize_textview);
		this.fileSizeTextView.setText(FileUtil.formatFileSize(this.messages.get(this.currentIndex).getSize()));
		this.downloadImageView = (ImageView) findViewById(R.id.read_chat_picture_view_download_imageview);
		this.downloadImageView.setOnClickListener(this);
		this.viewPager = (GalleryViewPager) findViewById(R.id.read_chat_picture_view_galleryviewpager);
		this.adapter = new ImagePagerAdapter(this, this.messages);
		this.adapter.setPageListener(this.pageListener);
		// Keeps up to three pages alive on each side of the current one. Each page's view starts
		// its own image download when instantiated; the 20 px margin separates pages while
		// swiping.
		this.viewPager.setOffscreenPageLimit(3);
		this.viewPager.setPageMargin(20);
		this.viewPager.setAdapter(this.adapter);
		this.viewPager.setCurrentItem(this.currentIndex);
	}
	
	/**
	 * This is assigned by a field initializer, so it already exists when onCreate passes it to the
	 * adapter. It keeps currentIndex in step with the shown page, which the share and download
	 * buttons rely on.
	 */
	private PageChangeListener pageListener = new PageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			indexTextView.setText((currentIndex + 1) + "/" + messages.size());
			fileSizeTextView.setText(FileUtil.formatFileSize(messages.get(currentIndex).getSize()));
		}
	};
	
	public interface PageChangeListener {
		public void onPageSelected(int position);
	}
	
	/**
	 * Shows or hides the two bars together, deciding from the top bar's visibility alone.
	 */
	private View.OnClickListener toggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (topLayout.getVisibility() == View.VISIBLE) {
				topLayout.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
			} else {
				topLayout.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * A pager adapter whose page objects are ChatPictureTouchImageView instances that load their
	 * image by the message content key. It tracks the primary page to reset zoom on page change
	 * and to report the new position through pageListener.
	 */
	class ImagePagerAdapter extends PagerAdapter {
		
		/**
		 * Starts at -1, so the first setPrimaryItem call always counts as a page change.
		 */
		protected int currentPosition = -1;

        protected final Context context;
        protected final List<EventMessage> messages;
		protected PageChangeListener pageListener;

        public ImagePagerAdapter(final Context context, final List<EventMessage> imageUris) {
            this.context = context;
            this.messages = imageUris;
        }
		
		/**
		 * ViewPager calls this repeatedly for the current page, and the position comparison limits
		 * the work to real changes. On a change it resets the zoom of the previous image, notifies
		 * the listener, and records the new page's TouchImageView so the next change can reset it.
		 * The casts require a GalleryViewPager container and the page objects that instantiateItem
		 * returns.
		 */
		@Override
		public void setPrimaryItem(final ViewGroup container, final int position, final Object object) {
			super.setPrimaryItem(container, position, object);
			if (this.currentPosition != position) {
				GalleryViewPager galleryViewPager = ((GalleryViewPager) container);
				if (galleryViewPager.currentImageView != null) {
					galleryViewPager.currentImageView.resetScale();
				}
				this.currentPosition = position;
				if (this.pageListener != null) {
					this.pageListener.onPageSelected(this.currentPosition);
				}
				ChatPictureTouchImageView chatPictureTouchImageView = (ChatPictureTouchImageView) object;
				galleryViewPager.currentImageView = chatPictureTouchImageView.getTouchImageView();
			}
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			// The page also gets toggleListener so taps toggle the bars. The view itself is
			// returned as the page key, matching the equality test in isViewFromObject.
			ChatPictureTouchImageView touchImageView = new ChatPictureTouchImageView(this.context);
			EventMessage message = this.messages.get(position);
			touchImageView.loadImage(message.getContent());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
            touchImageView.setLayoutParams(params);
            touchImageView.setOnClickListener(toggleListener);
            container.addView(touchImageView, 0);
            return touchImageView;
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return this.messages.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view.equals(object);
		}

		@Override
		public void finishUpdate(final ViewGroup arg0) {
		}

		@Override
		public void restoreState(final Parcelable arg0, final ClassLoader arg1) {
		}

		/**
		 * No adapter state is saved, and restoreState ignores whatever it receives.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(final ViewGroup arg0) {
		}
		
		public int getCurrentPosition() {
			return this.currentPosition;
		}

	    public void setPageListener(PageChangeListener pageChangeListener) {
			this.pageListener = pageChangeListener;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_chat_picture_view_back_imageview:
			finish();
			break;
		case R.id.read_chat_picture_view_share_imageview:
			shareImage(currentIndex);
			break;
		case R.id.read_chat_picture_view_download_imageview:
			downloadOriginal(currentIndex);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same path rule and checks as the file screen, but with a per-position flag in place
	 * of a single boolean.
	 */
	private void downloadOriginal(int index) {
		EventMessage message = this.messages.get(index);
		File file = getDownloadFile(message.getFilename());
		if (file == null) {
			ToastUtil.showToast(this, "暂无法下载", Toast.LENGTH_SHORT);
			return;
		}
		String fullFilename = file.getPath();
		// A file of exactly the message size counts as finished, and only its path is reported. A
		// file of any other length, with no request pending, is treated as stale and deleted.
		if (file.exists() && file.length() == message.getSize()) {
			ToastUtil.showToast(this, "原图已下载到:" + fullFilename, Toast.LENGTH_SHORT);
		} else {
			if (this.downloadedFlags[index]) {
				ToastUtil.showToast(this, "已在下载...", Toast.LENGTH_SHORT);
			} else {
				if (file.exists()) {
					file.delete();
				}
				requestOriginalUrl(index);
			}
		}
	}

	private static File getDownloadFile(String filename) {
		String basePath = StorageUtil.getExternalFilePath("ttsharing/downloads");
		File file = new File(basePath + "/" + filename);
		try {
			String dirPath = new File(String.valueOf(basePath)).getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(dirPath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The position travels in arg1, so the handler resolves the same message and flag even if the
	 * user has swiped on meanwhile.
	 */
	private void requestOriginalUrl(final int position) {
		ProgressDialog.showProgressRes(this, R.string.in_progressing);
		new Thread() {
			@Override
			public void run() {
				EventMessage message = messages.get(position);
				String key = message.getContent();
				String url = QiniuHelper.getFileDownloadUrl(key);
				android.os.Message msg = handler.obtainMessage(MSG_DOWNLOAD, url);
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs before the switch, so every outcome, success or error, closes the dialog opened
			// by requestOriginalUrl or shareImage.
			ProgressDialog.dismissProgress();
			switch (msg.what) {
			case MSG_DOWNLOAD:{//download url
				String url = (String) msg.obj;
				if (url != null) {
					int index = msg.arg1;
					EventMessage message = messages.get(index);
					// The path is recomputed here rather than passed along. A null result leaves
					// the switch through the break without touching the flag.
					File file = getDownloadFile(message.getFilename());
					if (file == null) {
						ToastUtil.showToast(ReadChatPictureActivity.this, "暂无法下载", Toast.LENGTH_SHORT);
						break;
					}
					DownloadUtil.download(ReadChatPictureActivity.this, Uri.parse(url), Uri.fromFile(file));
					ToastUtil.showToast(ReadChatPictureActivity.this, "开始下载...", Toast.LENGTH_SHORT);
					// Set only once the download is handed off, so a failed URL lookup leaves this
					// picture free to retry.
					downloadedFlags[index] = true;
				} else {
					String prompt = getString(R.string.network_error_please_retry);
					ToastUtil.showToast(ReadChatPictureActivity.this, prompt, Toast.LENGTH_SHORT);
				}
			}
				break;
			case MSG_SHARE:{
				String filePath = (String) msg.obj;
				shareToSocial(filePath);
			}
				break;
			case MSG_ERROR:{//error
				String prompt = getString(R.string.network_error_please_retry);
				ToastUtil.showToast(ReadChatPictureActivity.this, prompt, Toast.LENGTH_SHORT);
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * A copy already in ttsharing/middle_photo, named by the content key and with a length equal
	 * to the message size, is shared at once. Otherwise a worker thread fetches a screen-width
	 * version, stores it in that folder and posts MSG_SHARE with the saved path. A missing URL, a
	 * failed download or a failed save each post MSG_ERROR instead.
	 */
	private void shareImage(int position) {
		EventMessage message = this.messages.get(position);
		final String content = message.getContent();
		if (StorageUtil.isExternalStorageReadable()) {
			final String filePath = Environment.getExternalStorageDirectory() + "/ttsharing/middle_photo/" + content;
			File file = new File(filePath);
			if (file.exists() && file.length() == message.getSize()) {
				shareToSocial(filePath);
			} else {
		    	DisplayMetrics dm = new DisplayMetrics();
		    	getWindowManager().getDefaultDisplay().getMetrics(dm);
		        // The width is read on the UI thread and captured in a final local so the worker
		        // thread can use it.
		        final int widthTarget = dm.widthPixels;
				ProgressDialog.showProgressRes(this, R.string.in_progressing);
				new Thread() {
					@Override
					public void run() {
						String urlString = QiniuHelper.getImageDownloadUrl(content, widthTarget);
						if (urlString == null) {
							android.os.Message msg = handler.obtainMessage(MSG_ERROR, null);
							handler.sendMessage(msg);
							return;
						}
						Bitmap bitmap = BitmapUtils.downloadBitmap(urlString);
						if (bitmap == null) {
							android.os.Message msg = handler.obtainMessage(MSG_ERROR, null);
							handler.sendMessage(msg);
							return;
						}
						String savedFullPath = BitmapUtils.saveExternalDefault(bitmap, "ttsharing/middle_photo", content);
						if (savedFullPath == null) {
							android.os.Message msg = handler.obtainMessage(MSG_ERROR, null);
							handler.sendMessage(msg);
							return;
						}
						android.os.Message msg = handler.obtainMessage(MSG_SHARE, savedFullPath);
						handler.sendMessage(msg);
					}
				}.start();
			}
		} else {
			ToastUtil.showToast(this, getString(R.string.unavailable_sdcard_status), Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Needs both the event and the current user's brief; if either is missing, only a toast is
	 * shown. eventId and userId must parse as longs.
	 */
	private void shareToSocial(String imageFullPath) {
		final Events event = EventDao.getInstance(this).find(Long.valueOf(this.eventId));
		UsersBrief usersBrief = UsersBriefDao.getInstance(this).findByUserId(Long.valueOf(this.userId));
		if (event != null && usersBrief != null){
			String title = event.getEvent();
			StringBuilder contentStringBuilder = new StringBuilder();
			contentStringBuilder.append("来自 ").append(DateUtil2.formatDate(event.getStartdate()))
				.append(" \"").append(event.getEvent()).append("\" 的活动图片~")
				.append(getString(R.string.share_event_theme));
			StringBuilder urlStringBuilder = new StringBuilder();
			int visibility = event.getVisibility();
			// Visibility values 2, 3 and 4 get an event link carrying the event id and the
			// sharer's user id. Any other value gets the app download text instead; both forms
			// start with a space.
			if (visibility == 2 || visibility == 3 || visibility == 4) {
				urlStringBuilder.append(" ");
				urlStringBuilder.append("http://share.example/index/r");
				urlStringBuilder.append("?id=");
				urlStringBuilder.append(String.valueOf(event.getEvent_id()));
				urlStringBuilder.append("&uid=");
				urlStringBuilder.append(this.userId);
			} else {
				urlStringBuilder.append(" ").append(getString(R.string.app_share_android_download_website));
			}
			// All share data go to SocialShareActivity as extras; file_path is the local image
			// found by the cache check or saved by the worker thread.
			Intent socialIntent = new Intent(this, SocialShareActivity.class);
			socialIntent.putExtra("share_type", 2);//picture
			socialIntent.putExtra("user_logo", usersBrief.getLogo());
			socialIntent.putExtra("title", title);
			socialIntent.putExtra("content", contentStringBuilder.toString());
			socialIntent.putExtra("url", urlStringBuilder.toString());
			socialIntent.putExtra("file_path", imageFullPath);
			startActivity(socialIntent);
		} else {
			ToastUtil.showToast(this, "暂无法分享", Toast.LENGTH_SHORT);
		}
	}
	
}
