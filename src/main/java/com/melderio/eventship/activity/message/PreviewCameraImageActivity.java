/*
 * Previews a photo from the path in the launching intent at screen width with pinch zoom. On save
 * it writes two resized copies of the photo to external cache folders before returning. saveImage
 * does the decoding, scaling and writing on a background thread, then messages the handler. The
 * handler dismisses the progress dialog and finishes with RESULT_OK, carrying file_path and the
 * generated key, which reaches the caller only through that result.
 */
package com.melderio.eventship.activity.message;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.BitmapRecycler;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.QiniuHelper;
import com.melderio.eventship.util.ScreenUtil;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.photoview.PhotoViewAttacher;

import java.io.File;

public class PreviewCameraImageActivity extends MyBaseActivity implements
		View.OnClickListener {
	private ImageView backImageView;
	private ImageView saveImageView;
	private ImageView imageView;

	private String filePath;
	private String eventId;
	private String userId;
	private String key;

	/**
	 * Created on the main thread and bound to its looper, so the result and finish run on the UI
	 * thread even though saveImage posts from a worker; the message content is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressDialog.dismissProgress();
			// 把key返回
			Intent intent = new Intent();
			intent.putExtra("file_path", filePath);
			intent.putExtra("key", key);
			PreviewCameraImageActivity.this.setResult(RESULT_OK, intent);
			PreviewCameraImageActivity.this.finish();
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_camera_photo_view);
		readIntentExtras();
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

	/**
	 * event_id and user_id are used only to build the file key in saveImage.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		filePath = intent.getStringExtra("file_path");
		eventId = intent.getStringExtra("event_id");
		userId = intent.getStringExtra("user_id");
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.preview_camera_photo_view_back_imageview);
		backImageView.setOnClickListener(this);
		saveImageView = (ImageView) findViewById(R.id.preview_camera_photo_view_save_imageview);
		saveImageView.setOnClickListener(this);
		imageView = (ImageView) findViewById(R.id.preview_camera_photo_view_imageview);
		int targetWidth = ScreenUtil.getScreenWidth(this);
		Bitmap decodeBitmap = BitmapUtils.decodeSampledByWidth(filePath,
				targetWidth);
		Drawable drawable = BitmapUtils.toDrawable(decodeBitmap);
		// The attacher is not kept, because constructing it on a view that already shows a
		// drawable is what adds zoom and pan; with a null drawable the view stays empty and
		// nothing is attached.
		if (drawable != null) {
			imageView.setImageDrawable(drawable);
			// 给加载过的imageview添加支持动作的对象
			PhotoViewAttacher photoView = new PhotoViewAttacher(imageView);
		}
	}

	private void saveImage() {
		ProgressDialog.showProgressRes(this, R.string.in_progressing);
		Thread thread = new Thread() {

			@Override
			public void run() {

				// 保存到聊天图片缓存文件
				int thumnailWidth = getResources().getDimensionPixelSize(
						R.dimen.chat_content_picture_width_size);
				String fileName = new File(filePath).getName();
				// The key is built from the event, the user and the file name, and both resized
				// copies below are written under it.
				key = QiniuHelper.generateFileName(eventId, userId, fileName);
				Bitmap thumnailBitmap = BitmapUtils.decodeSampledByWidth(
						filePath, thumnailWidth);
				// If the decoded bitmap is still wider than requested, it is scaled to exactly the
				// target width; e.g. a 960-pixel decode with a 480-pixel target becomes 480 wide.
				// Each bitmap is recycled right after it is written.
				if (thumnailBitmap.getWidth() > thumnailWidth) {
					thumnailBitmap = BitmapUtils.scaleToWidth(thumnailBitmap,
							thumnailWidth);
				}

				int quality = 85; // 图片清晰度
				BitmapUtils.saveExternalWithQuality(thumnailBitmap,
						"ttsharing/cache", key, quality);
				BitmapRecycler.recycle(thumnailBitmap);

				// 中等图片大小缓存文件
				int middleWidth = ScreenUtil
						.getScreenWidth(PreviewCameraImageActivity.this);
				Bitmap middleWidthBitmap = BitmapUtils.decodeSampledByWidth(
						filePath, middleWidth);
				if (middleWidthBitmap.getWidth() > middleWidth) {
					middleWidthBitmap = BitmapUtils.scaleToWidth(
							middleWidthBitmap, middleWidth);
				}
				BitmapUtils.saveExternalWithQuality(middleWidthBitmap,
						"ttsharing/middle_photo", key, quality);
				BitmapRecycler.recycle(middleWidthBitmap);

				handler.sendEmptyMessage(0);

			}
		};
		thread.start();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.preview_camera_photo_view_back_imageview:
			finish();
			break;
		case R.id.preview_camera_photo_view_save_imageview:
			saveImage();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the preview bitmap held by the image view when the screen closes.
		BitmapRecycler.recycle(imageView);
		super.onDestroy();
	}
}
