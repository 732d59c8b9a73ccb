/*
 * Walks a newly registered user through setting a display name and, optionally, an avatar, then
 * sends them to the main screen. Tapping the avatar opens a menu that starts either the gallery or
 * the camera. Either result is passed to a crop screen, whose bitmap is scaled, saved to
 * tempImageFile's location and shown as a circle. The set button saves the name through
 * UserApi.updateProfile and, only if a crop succeeded, then uploads tempImageFile through
 * UserApi.updateLogo. Back logs out and returns to LoginActivity; the ignore link skips straight
 * to the main screen.
 */
package com.melderio.eventship.activity.account;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.BitmapRecycler;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.io.File;
import java.util.HashMap;

public class NewUserGuideActivity extends MyBaseActivity implements View.OnClickListener {

	private static final String TAG = NewUserGuideActivity.class.getSimpleName();
	
	/**
	 * Request codes that tell the three results apart in onActivityResult; pick and capture both
	 * lead on to a crop, and only the crop result changes the avatar.
	 */
	private static final int REQUEST_PICK_IMAGE = 0;
	private static final int REQUEST_CAPTURE_IMAGE = 1;
	private static final int REQUEST_CROP_IMAGE = 2;
	private ImageView logoImageView;
	private int logoSize;
	/**
	 * Single file shared by capture, crop saving and upload; it stays null when external storage
	 * is not mounted, which blocks the camera and makes crop results be ignored.
	 */
	private File tempImageFile;
	private EditText nameEditText;
	private TextView ignoreTextView;
	private Button setButton;
	
	private String uid;
	private String userId; //手机号码	
	/**
	 * Set only after a crop result has been saved and shown, so saveUserInfo uploads the file only
	 * when it holds a freshly cropped image.
	 */
	private boolean logoChanged;
	/**
	 * Positions follow the order of the userinfo_logo_edit_operate_array entries shown by
	 * MenuDialog: 0 opens the gallery, 1 opens the camera, anything else does nothing.
	 */
	protected AdapterView.OnItemClickListener logoMenuListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (position) {
			case 0:
				openGallery();
				break;
			case 1:
				openCamera();
				break;
			default:
				break;
			}
		}
	};
	
	private TextWatcher nameWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        // Keeps the set button enabled only while the name has at least one character; a name of
        // only spaces still counts, because TextUtils.isEmpty checks length only.
        public void afterTextChanged(Editable s) {
        	setButton.setEnabled(!TextUtils.isEmpty(nameEditText.getText().toString()));
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_new_user_guide_view);
		initData();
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
	
	@Override
	public void onBackPressed() {
		// Leaving this screen by back is treated as logging out, so services are stopped before
		// LoginActivity is reopened with the same user id.
		LogoutServiceStopper.stopServicesOnLogout(this);
		goToLogin();
		super.onBackPressed();
	}
	
	// 通过Activity的结果来调用不同的处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.logInfo(TAG, "onActivityResult");
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_PICK_IMAGE:
				// The picked image is not copied here; its content Uri goes straight to the crop
				// screen, which then returns the bitmap.
				Uri selectedImage = data.getData();
				// 开始裁剪图片
				cropImage(selectedImage);
				break;
			case REQUEST_CAPTURE_IMAGE:
				// The camera was told to write into tempImageFile (see openCamera), so the crop
				// reads that file rather than anything in data.
				if (tempImageFile != null) {
					cropImage(Uri.fromFile(tempImageFile));
				}
				break;
			case REQUEST_CROP_IMAGE:
				Bundle extras = data.getExtras();// 得到Intent的信息
				// The crop screen returns the bitmap in the "data" extra because cropImage asks
				// for return-data; without tempImageFile there is nowhere to save it, so the
				// result is dropped.
				if (extras != null && tempImageFile != null) {
					Bitmap painting = extras.getParcelable("data");
					// 缩放图片
					Bitmap resizedBmp = Bitmap.createScaledBitmap(painting, logoSize, logoSize, true);
					// 保存图片到本地
					BitmapUtils.saveExternalDefault(resizedBmp, "ttsharing/cache", tempImageFile.getName());
					// 显示修改的图片
					logoImageView.setImageBitmap(BitmapUtils.toCircle(resizedBmp));// 设置圆角
					// Both bitmaps are recycled below, so only the circular copy passed to the
					// ImageView stays in use.
					logoChanged = true;
					// 回收
					BitmapRecycler.recycle(painting);
					BitmapRecycler.recycle(resizedBmp);
					System.gc();
				}
				break;
			default:
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void initData() {
		userId = getIntent().getStringExtra("user_id");
		uid = AuthStore.getUid(this);
		logoSize = getResources().getDimensionPixelSize(R.dimen.logo_userinfo_size_large);
		// The temp file is named after the user id, e.g. a user_id extra of 13800000000 gives
		// 13800000000.png in the cache folder.
		if (StorageUtil.isExternalStorageMounted()) {
			String imageName = userId + ".png";
			String imageFilePath = StorageUtil.getExternalFilePathCreated("ttsharing/cache/" + imageName);
			tempImageFile = new File(imageFilePath);
		}
		else {
			ToastUtil.showToast(this, getResources().getString(R.string.nonexistence_sdcard_status), Toast.LENGTH_SHORT);
		}
		logoChanged = false;
	}
	
	private void initViews() {
		logoImageView = (ImageView)findViewById(R.id.account_new_user_guide_view_logo_imageview);
		logoImageView.setOnClickListener(this);
		nameEditText = (EditText)findViewById(R.id.account_new_user_guide_view_name_edittext);
		nameEditText.addTextChangedListener(nameWatcher);
        ignoreTextView = (TextView)findViewById(R.id.account_new_user_guide_view_ingore_textview);
        ignoreTextView.setOnClickListener(this);
        setButton = (Button)findViewById(R.id.account_new_user_guide_view_set_button);
        setButton.setOnClickListener(this);
        // Starts disabled because the name field starts empty and the watcher only runs after the
        // first edit.
        setButton.setEnabled(false);
	}
	
	private void saveUserInfo() {
		// The dialog stays up across both requests; whichever callback ends the chain dismisses
		// it.
		ProgressDialog.showProgressRes(this, R.string.in_saving);
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("uid", uid);
		contentValues.put("name", nameEditText.getText().toString());
		
		UserApi.updateProfile(this, contentValues, new ResultCallback(){

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onSuccess(Object returnValue) {
				// With a new avatar the dialog is left open for uploadAvatar to close; otherwise
				// the flow ends here.
				if (logoChanged) {
					uploadAvatar(NewUserGuideActivity.this, uid, tempImageFile.getAbsolutePath());
				}
				else {
					ProgressDialog.dismissProgress();
					goToMain();
				}
			}
		});
	}
	
	private void uploadAvatar(Context context, String uid, final String avatarPath) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("uid", uid);
		contentValues.put("user_id", userId);
		
		UserApi.updateLogo(context, contentValues, avatarPath, new ResultCallback(){

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onSuccess(Object returnValue) {
				// 头像地址变了，图片也相应改变
				String avatarUrl = ((HashMap)returnValue).get("img").toString();
				// The local image is stored under the MD5 of the new URL, so a later lookup by
				// that URL finds it without downloading it.
				BitmapUtils.saveLogo(BitmapUtils.decodeFile(avatarPath), Md5Utils.md5(avatarUrl));
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), getString(R.string.update_user_profile_success), Toast.LENGTH_SHORT);
				goToMain();
			}
		});
	}

	private void openCamera() {
		// No temp file means no place for the camera to write, so the same missing-storage toast
		// is shown instead.
		if (tempImageFile == null) {
			ToastUtil.showToast(this, getResources().getString(R.string.nonexistence_sdcard_status), Toast.LENGTH_SHORT);
			return;
		}
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo to this file, and the REQUEST_CAPTURE_IMAGE branch
		// reads it back by this Uri.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
		startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
	}
		
	private void openGallery() {
		// Unlike the camera, this path starts even without tempImageFile, but the crop result is
		// then ignored.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,null);
		photoPickerIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE);
	}
	
	// 裁剪图片
	private void cropImage(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri,"image/*");
		// A square 1:1 crop at 180x180 pixels is requested, with the bitmap returned in the result
		// Intent rather than written to a file.
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP_IMAGE);
	}

	private void goToMain() {
		// The login-success broadcast goes out before MainActivity is started, for both the save
		// and the skip paths.
		sendBroadcast(new Intent("com.melderio.eventship.ACTION_LOGIN_SUCCESS"));
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes any activities above an existing MainActivity, and finish closes this
		// screen so back cannot return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
		finish();
	}
	
    private void goToLogin() {
    	Intent intent = new Intent(this, LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Passes the user id back so LoginActivity receives the same user_id extra this screen was
		// started with.
		intent.putExtra("user_id", userId);
		startActivity(intent);
		finish();
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.account_new_user_guide_view_logo_imageview:
			MenuDialog.showMenu(this, 
					R.string.set_user_logo, getResources().getStringArray(R.array.userinfo_logo_edit_operate_array), 
					logoMenuListener);
			break;
		case R.id.account_new_user_guide_view_ingore_textview:
			// Skips saving: neither name nor avatar is sent, and the user goes straight to the
			// main screen.
			goToMain();
			break;
		case R.id.account_new_user_guide_view_set_button:
			saveUserInfo();
			break;
		default:
			break;
		}	
	}
}
