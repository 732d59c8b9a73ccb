/*
 * Shows the details of one chat file message, found by the _id intent extra, and lets the user
 * open or download it by tapping its name. A tap opens the file when a copy of the expected size
 * already sits in the downloads folder. Otherwise a worker thread resolves a download URL and
 * posts it to the handler, which passes it to DownloadUtil on the main thread. The downloading
 * flag, reset in loadData, stops repeated taps from queuing the same download twice while this
 * activity lives.
 */
package com.melderio.eventship.activity.read;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.util.DateUtil2;
import com.melderio.eventship.util.DownloadUtil;
import com.melderio.eventship.util.FileUtil;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.ToastUtil;

import java.io.File;
import java.io.IOException;

public class ReadChatFileActivity extends MyBaseActivity implements View.OnClickListener {
	
	private ImageView backImageView;
	private ImageView fileIconImageView;
	private TextView fileNameTextView;
	private TextView uploaderTextView;
	private TextView fileSizeTextView;
	private TextView uploadTimeTextView;
	private ProgressBar downloadProgressBar;
	
	private EventMessage message;
	private File downloadFile;
	private boolean downloading;
	
	/**
	 * This handler is created with the activity on the main thread, so handleMessage runs there.
	 * Message 0 carries the URL resolved in startDownload as obj, with null meaning the lookup
	 * failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:{//download url
				// The progress bar shown by startDownload is hidden whichever way the lookup went.
				downloadProgressBar.setVisibility(View.INVISIBLE);
				String url = (String) msg.obj;
				if (url != null) {
					DownloadUtil.download(ReadChatFileActivity.this, Uri.parse(url), Uri.fromFile(downloadFile));
					ToastUtil.showToast(ReadChatFileActivity.this, "开始下载...", Toast.LENGTH_SHORT);
					// The flag is set only after the download has been passed to DownloadUtil, so
					// a failed lookup leaves the next tap free to retry.
					downloading = true;
				} else {
					String prompt = getString(R.string.network_error_please_retry);
					ToastUtil.showToast(ReadChatFileActivity.this, prompt, Toast.LENGTH_SHORT);
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.read_chat_file_view);
		
		initViews();
		// initViews must run before loadData, because loadData fills the views that initViews
		// looks up.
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

	private void initViews() {
		this.backImageView = (ImageView) findViewById(R.id.read_chat_file_view_back_imageview);
		this.backImageView.setOnClickListener(this);
		this.fileIconImageView = (ImageView) findViewById(R.id.read_chat_file_view_fileicon_imageview);
		this.fileNameTextView = (TextView) findViewById(R.id.read_chat_file_view_filename_textview);
		this.fileNameTextView.setOnClickListener(this);
		this.downloadProgressBar = (ProgressBar) findViewById(R.id.read_chat_file_view_downing_progressbar);
		this.downloadProgressBar.setVisibility(View.INVISIBLE);
		this.uploaderTextView = (TextView) findViewById(R.id.read_chat_file_view_uploader_textview);
		this.fileSizeTextView = (TextView) findViewById(R.id.read_chat_file_view_filesize_textview);
		this.uploadTimeTextView = (TextView) findViewById(R.id.read_chat_file_view_upload_time_textview);
	}

	private void loadData() {
		// A missing extra gives id 0. The message found is used without a null check, so the
		// caller must pass the id of an existing row.
		long messageId = getIntent().getLongExtra("_id", 0);
		this.message = EventMessageDao.getInstance(this).findByUnderscoreId(messageId);
		Drawable fileResource = FileUtil.getFileIcon(this, message.getFilename());
		this.fileIconImageView.setImageDrawable(fileResource);
		this.fileNameTextView.setText(Html.fromHtml("<u><em>" + message.getFilename() + "</em></u>"));
		UsersBrief brief = UsersBriefDao.getInstance(getApplicationContext()).findByUserId(message.getFrom_id());
		// The uploader label stays empty when no brief is stored for the sender.
		if (brief != null) {
			this.uploaderTextView.setText(brief.getName());
		}
		this.fileSizeTextView.setText(FileUtil.formatFileSize(message.getSize()));
		// The L suffix keeps the multiplication by 1000 in long arithmetic, so a large time value
		// cannot overflow int before it is formatted.
		this.uploadTimeTextView.setText(DateUtil2.formatDateTime(message.getT() * 1000L));
		
		// This may be null when the name resolves outside the downloads folder; onClick treats
		// null as not downloadable.
		this.downloadFile = getDownloadFile(message.getFilename());
		this.downloading = false;
	}

	/**
	 * Appends the name to the ttsharing/downloads path and accepts it only if its canonical path
	 * still lies inside that folder. For example, a.pdf gives downloads/a.pdf and is returned,
	 * while ../a.pdf canonicalizes to the parent folder and yields null. The separator appended to
	 * dirPath stops a sibling such as downloads2 from passing the prefix test. An IOException also
	 * yields null.
	 */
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.read_chat_file_view_back_imageview:{
			finish();
		}
			break;
		case R.id.read_chat_file_view_filename_textview:{
			// The checks run in this order: first, no usable path. Next, a complete copy (length
			// equal to the message size) is opened even if the flag is still set. Then a download
			// in flight is not repeated. Otherwise a stale or partial file is deleted before a
			// fresh download starts.
			if (downloadFile == null) {
				ToastUtil.showToast(this, "暂无法下载", Toast.LENGTH_SHORT);
			} else if (downloadFile.exists() && downloadFile.length() == message.getSize()) {
				FileUtil.openFile(getApplicationContext(), downloadFile);
			} else if (downloading) {
				ToastUtil.showToast(this, "已在下载...", Toast.LENGTH_SHORT);
			} else {
				if (downloadFile.exists()) {
					downloadFile.delete();
				}
				startDownload();
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the bar, then resolves the URL for the message's content key on a new thread so the UI
	 * thread does not wait. The result returns through handler as message 0.
	 */
	private void startDownload() {
		this.downloadProgressBar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				String key = message.getContent();
				String url = QiniuHelper.getFileDownloadUrl(key);
				android.os.Message msg = handler.obtainMessage(0, url);
				handler.sendMessage(msg);
			}
		}.start();
	}

}
