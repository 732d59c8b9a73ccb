/*
 * Shows the signed-in user's profile and lets them edit it, change the avatar, change the password
 * or log out. On creation it reads the user ID from AuthStore, loads the stored user from UsersDao
 * into three list views and shows the locally saved avatar. It then asks the server for the
 * profile and rebuilds the lists when the server answers. Avatar loading runs on a worker thread
 * and reports back through the handler, first from local storage and then from the network. A new
 * avatar goes from gallery or camera through the system crop screen into a scaled file that is
 * uploaded. Each list row opens an editing screen, and its changes are re-read from the database
 * when this screen restarts.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.account.LoginActivity;
import com.melderio.eventship.activity.account.UpdatePasswordStepOneActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.BitmapCache;
import com.melderio.eventship.util.BitmapRecycler;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.StorageUtil;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MenuDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查看登录用户信息
 */
public class ReadLoginUserInfoActivity extends MyBaseActivity implements
		OnClickListener {
	// 路径选择
	private static final int LOGO_PICK_ITEM = 0;
	// 拍照选择
	private static final int LOGO_CAPTURE_ITEM = 1;
	// 手机号码
	private static final int CELLPHONE_ITEM = 0;
	// 邮箱
	private static final int EMAIL_ITEM = 1;
	// 备注
	private static final int MEMO_ITEM = 2;
	// 位置1
	private static final int LOCATION_TYPE_1 = 0;
	// 位置2
	private static final int LOCATION_TYPE_2 = 1;
	// 位置3
	private static final int LOCATION_TYPE_3 = 2;
	// 位置索引1
	private static final int LOCATION_INDEX_1 = 0;
	// 位置索引2
	private static final int LOCATION_INDEX_2 = 1;
	// 位置索引3
	private static final int LOCATION_INDEX_3 = 2;
	// 拍照
	private static final int REQUEST_CAPTURE = 1;
	// 裁剪图片
	private static final int REQUEST_CROP = 2;
	// 标识
	private static final String TAG = ReadLoginUserInfoActivity.class
			.getSimpleName();

	/**
	 * Views are bound once in bindViews, and every other method relies on onCreate having run it
	 * first.
	 */
	private RelativeLayout logoLayout;
	private ImageView backImageView;
	private ImageView logoImageView;
	private ListView baseInfoListView;
	private ListView moreInfoListView;
	private ListView locationInfoListView;
	private TextView updatePasswordTextView;
	private TextView logoutTextView;
	private ProgressBar progressBar;

	// 用户UID
	private String uid;
	// 用户ID
	private String userId;
	/**
	 * Profile read from UsersDao, replaced on each updateUserListUI call. It stays null while no
	 * row exists for userId; then the lists stay empty and loadLogo does nothing.
	 */
	private Users user;
	// 临时logo图片
	private File tempLogoFile;
	// logo大小
	private int logoSize;

	/**
	 * 消息Handler
	 */
	private Handler handler = new Handler() {
		// Runs on the thread that created the handler, so the worker thread in loadLogo can hand
		// bitmaps over here for display. The what code tells the two phases apart: REQUEST_CAPTURE
		// carries the locally saved avatar and REQUEST_CROP carries the downloaded one. Neither is
		// used as an activity request code here.
		@Override
		public void handleMessage(Message msg) {
			// Local phase: the saved bitmap is shown if one was found, and the download phase
			// always starts afterwards so a missing or old file gets replaced.
			if (msg.what == REQUEST_CAPTURE) {
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					if (map.containsKey("bitmap")) {
						logoImageView.setImageBitmap(BitmapUtils
								.toCircle((Bitmap) map.get("bitmap")));
					}
				}
				// 从服务器下载图片
				loadLogo(user, REQUEST_CROP);
			} else if (msg.what == REQUEST_CROP) {
				// Network phase: the map always holds logourl, but it has a bitmap entry only when
				// the download succeeded.
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
					if (map.containsKey("bitmap")) {
						logoImageView.setImageBitmap(BitmapUtils
								.toCircle((Bitmap) map.get("bitmap")));
					}
					// 缓存logo图片
					BitmapCache.getInstance().putBitmap(
							(String) map.get("logourl"),
							(Bitmap) map.get("bitmap"));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// bindViews must come before initData, because initData fills the list views through
		// updateUserListUI. The local logo load then uses the user that call found, and the server
		// refresh comes last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.read_login_userinfo_view);
		bindViews();
		initData();
		// 加载本地Logo
		loadLogo(user, REQUEST_CAPTURE);
		// 远程查找用户信息
		updateReadUser(userId);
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
	protected void onRestart() {
		// Returning from an edit screen re-reads the user from the database, so the rows show what
		// that screen changed.
		LogUtils.logInfo(TAG, "onRestart");
		updateUserListUI();
		super.onRestart();
	}

	/**
	 * 绑定视图
	 */
	private void bindViews() {
		backImageView = (ImageView) findViewById(R.id.read_login_userinfo_view_back_imageview);
		backImageView.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.read_login_userinfo_view_progressbar);
		// Hidden by default; updateReadUser shows it only while no stored user is on screen.
		progressBar.setVisibility(View.GONE);
		logoLayout = (RelativeLayout) findViewById(R.id.read_login_userinfo_view_logo_rl);
		logoLayout.setOnClickListener(this);
		logoImageView = (ImageView) findViewById(R.id.read_login_userinfo_view_logo_imageview);
		baseInfoListView = (ListView) findViewById(R.id.read_login_userinfo_view_baseinfo_listview);
		moreInfoListView = (ListView) findViewById(R.id.read_login_userinfo_view_moreinfo_listview);
		locationInfoListView = (ListView) findViewById(R.id.read_login_userinfo_view_locationinfo_listview);
		updatePasswordTextView = (TextView) findViewById(R.id.read_login_userinfo_view_update_password_textview);
		updatePasswordTextView.setOnClickListener(this);
		logoutTextView = (TextView) findViewById(R.id.read_login_userinfo_view_logout_textview);
		logoutTextView.setOnClickListener(this);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		uid = AuthStore.getUid(this);
		userId = AuthStore.getUserId(this);
		// Pixel edge of the square that cropped avatars are scaled to before saving.
		logoSize = this.getResources().getDimensionPixelSize(
				R.dimen.logo_size_default);
		// The camera output file is prepared only when external storage is mounted. Otherwise
		// tempLogoFile stays null, which blocks capture and makes the crop result be ignored.
		if (StorageUtil.isExternalStorageMounted()) {
			// SD卡存在
			String filePath = StorageUtil
					.getExternalFilePathCreated("ttsharing/cache/" + userId + ".png");
			tempLogoFile = new File(filePath);
		} else {
			// SD卡不存在
			ToastUtil.showToast(this, this.getResources().getString(
					R.string.nonexistence_sdcard_status), Toast.LENGTH_SHORT);
		}
		// Sets user here, before onCreate passes it to loadLogo.
		updateUserListUI();
	}

	/**
	 * 刷新用户状态
	 */
	private void updateUserListUI() {
		// 查找用户
		user = UsersDao.getInstance(this).findByUserId(Long.valueOf(userId));
		// userId must parse as a long, because Long.valueOf throws on null or non-numeric text. If
		// no row matches, nothing below runs and any adapters set by an earlier call stay in
		// place.
		if (user != null) {
			// 基本信息
			ArrayList<HashMap<String, Object>> baseInfoItems = new ArrayList<HashMap<String, Object>>();
			String[] baseTitles = this.getResources().getStringArray(
					R.array.read_user_baseinfo_array);
			// Two fixed rows, name then numeric user ID. The loop runs over these two, so the
			// title array needs at least two entries.
			String[] baseDetails = new String[] { user.getName(),
					String.valueOf(user.getUser_id()) };
			for (int i = 0; i < baseDetails.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", baseTitles[i]);
				item.put("detail", baseDetails[i]);
				baseInfoItems.add(item);
			}
			// 其他信息
			ArrayList<HashMap<String, Object>> moreInfoItems = new ArrayList<HashMap<String, Object>>();
			String[] moreTitles = this.getResources().getStringArray(
					R.array.read_user_moreinfo_array);
			// A cellphone of 0 means none and becomes an empty string, which the adapter shows as
			// 未设置. Rows follow the CELLPHONE_ITEM, EMAIL_ITEM and MEMO_ITEM order, and the loop
			// runs over moreTitles, so that array can hold at most three entries.
			String[] moreDetails = new String[] {
					user.getCellphone() == 0 ? "" : String.valueOf(user
							.getCellphone()), user.getEmail(), user.getMore() };
			for (int i = 0; i < moreTitles.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", moreTitles[i]);
				item.put("detail", moreDetails[i]);
				moreInfoItems.add(item);
			}
			// 地址信息
			ArrayList<HashMap<String, Object>> locationItems = new ArrayList<HashMap<String, Object>>();
			String[] locationTitles = this.getResources().getStringArray(
					R.array.read_user_locationinfo_array);
			// Each stored location shows only its third comma-separated field; see
			// getLocationName. As above, the title array can hold at most three entries.
			String[] locationDetails = new String[] {
					getLocationName(user.getLocation1(), ""),
					getLocationName(user.getLocation2(), ""),
					getLocationName(user.getLocation3(), "") };
			for (int i = 0; i < locationTitles.length; i++) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", locationTitles[i]);
				item.put("detail", locationDetails[i]);
				locationItems.add(item);
			}

			BaseInfoAdapter baseAdapter = new BaseInfoAdapter(this, baseInfoItems);
			baseInfoListView.setAdapter(baseAdapter);
			moreInfoListView.setAdapter(new MoreInfoAdapter(this, moreInfoItems));
			locationInfoListView.setAdapter(new SubtitleInfoAdapter(this, locationItems));
			ListViewUtils.measureAndSetListHeight(baseInfoListView);
			ListViewUtils.measureAndSetListHeight(moreInfoListView);
			ListViewUtils.measureAndSetListHeight(locationInfoListView);
			baseInfoListView.setOnItemClickListener(baseInfoItemClickListener);
			moreInfoListView.setOnItemClickListener(moreInfoItemClickListener);
			locationInfoListView.setOnItemClickListener(locationItemClickListener);
		}
	}

	@Override
	public void onClick(View view) {
		// Dispatches by view ID for the four views registered in bindViews.
		switch (view.getId()) {
		case R.id.read_login_userinfo_view_back_imageview:
			finish();
			break;
		// The menu positions map to LOGO_PICK_ITEM and LOGO_CAPTURE_ITEM in
		// pickerItemClickListener.
		case R.id.read_login_userinfo_view_logo_rl:
			// 更新头像
			MenuDialog.showMenu(this, R.string.update_user_logo, this
					.getResources().getStringArray(
							R.array.userinfo_logo_edit_operate_array),
					pickerItemClickListener);
			break;
		case R.id.read_login_userinfo_view_update_password_textview:
			// 修改密码
			gotoUpdatePassword();
			break;
		case R.id.read_login_userinfo_view_logout_textview:
			// 退出系统
			showLogoutDialog();
			break;
		}

	}

	/**
	 * Returns the third comma-separated field, and the split limit of 3 keeps any later commas
	 * inside it. For example, "A,B,C,D" splits into A, B and "C,D", giving "C,D". Null or empty
	 * input, or fewer than three fields such as "A,B", returns defaultValue unchanged.
	 */
	private String getLocationName(String loction, String defaultValue) {
		if (!TextUtils.isEmpty(loction)) {
			try {
				String[] locations = loction.split(",", 3);
				if (locations.length >= 3) {
					defaultValue = locations[2];
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultValue;
	}

	/**
	 * 更新只读用户
	 * 
	 * @param readUserId
	 */
	private void updateReadUser(String readUserId) {
		// The spinner shows only when no stored profile is displayed, so a refresh over existing
		// rows gives no visible loading state.
		progressBar.setVisibility(user == null ? View.VISIBLE : View.GONE);
		ContentValues content = new ContentValues();
		content.put("user_id", userId);
		content.put("read_user_id", readUserId);
		UserApi.readUserProfile(this, content, new ResultCallback() {
			@Override
			public void onFailure(String result) {
				progressBar.setVisibility(View.GONE);
				ToastUtil.showToast(ReadLoginUserInfoActivity.this,
						result.toString(), Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(Object result) {
				progressBar.setVisibility(View.GONE);
				// Rebuilds the lists from UsersDao and reloads the avatar from local storage,
				// which also starts the download through the handler.
				updateUserListUI();
				loadLogo(user, REQUEST_CAPTURE);
			}
		});
	}

	/**
	 * 加载logo
	 * 
	 * @param user
	 * @param from
	 */
	private void loadLogo(final Users user, final int from) {
		// Does nothing when user is null. The from value picks the source: REQUEST_CAPTURE reads
		// the file named by the MD5 of the logo URL, and any other value downloads the URL and
		// saves it under that name. Both paths post a map holding logourl, plus bitmap when one
		// was obtained, with from as the message code.
		if (user != null) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					// This hash ties the file name to the URL, so a saved download is found by the
					// next local load of the same URL.
					String logoUrl = StringUtil.toUserLogoUrl(user.getLogo());
					String logoName = Md5Utils.md5(logoUrl);
					Bitmap bitmap = null;
					if (from == REQUEST_CAPTURE) {
						bitmap = BitmapUtils.loadLogo(logoName);
					} else {
						bitmap = BitmapUtils.downloadBitmap(logoUrl);
						// 保存图片
						if (bitmap != null) {
							BitmapUtils.saveLogo(bitmap, logoName);
						}
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("logourl", logoUrl);
					if (bitmap != null) {
						map.put("bitmap", bitmap);
					}
					Message msg = handler.obtainMessage();
					msg.what = from;
					msg.obj = map;
					handler.sendMessage(msg);
				}
			};
			thread.start();
		}
	}

	/**
	 * 上传Logo
	 * 
	 * @param context
	 * @param uid
	 * @param filePath
	 */
	private void uploadLogo(final Context context, String uid,
			final String filePath) {
		// The progress dialog stays up until either callback dismisses it.
		ProgressDialog.showProgressRes(this, R.string.in_progressing);
		// 上传图片
		ContentValues content = new ContentValues();
		content.put("uid", uid);
		content.put("user_id", userId);
		UserApi.updateLogo(context, content, filePath, new ResultCallback() {
			@Override
			public void onFailure(String result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), result,
						Toast.LENGTH_SHORT);
			}

			@Override
			public void onSuccess(Object result) {
				// 服务器返回的logo地址
				HashMap<String, Object> map = (HashMap<String, Object>) result;
				// The server's img entry is the new logo URL. The cropped file is decoded again
				// and saved under the MD5 of that URL, the same naming scheme loadLogo uses.
				String logoUrl = map.get("img").toString();
				// 重命名logo
				Bitmap bitmap = BitmapUtils.decodeFile(filePath);
				BitmapUtils.saveLogo(bitmap, Md5Utils.md5(logoUrl));
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(),
						getString(R.string.update_logo_success),
						Toast.LENGTH_SHORT);
				// The circle is drawn from the file just decoded, because the bitmaps made in
				// onActivityResult were recycled before the upload.
				logoImageView.setImageBitmap(BitmapUtils.toCircle(bitmap));
			}
		});
	}

	/**
	 * 选择Logo
	 */
	private void pickImageFromGallery() {
		// The result returns to onActivityResult with LOGO_PICK_ITEM, whose value 0 is also this
		// choice's menu position.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(intent, LOGO_PICK_ITEM);
	}

	/**
	 * 拍照
	 */
	private void captureImageFromCamera() {
		// Without external storage there is no file for the camera to write to.
		if (tempLogoFile == null) {
			// SD卡不存在
			ToastUtil.showToast(this, this.getResources().getString(
					R.string.nonexistence_sdcard_status), Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the picture to tempLogoFile instead of returning it, so the capture
		// case reads the image back from that file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempLogoFile));
		startActivityForResult(intent, LOGO_CAPTURE_ITEM);
	}

	/**
	 * 剪切图片
	 * 
	 * @param uri
	 */
	private void cropImage(Uri uri) {
		// 启动裁剪界面
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Asks for a square 180 by 180 crop, returned inline under the data extra, which the
		// REQUEST_CROP case reads.
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		LogUtils.logInfo(TAG, "onActivityResult");
		// Cancelled or failed results do nothing. The request codes 0, 1 and 2 differ, so the
		// three cases cannot collide.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case LOGO_PICK_ITEM:
				// 选择照片，裁减图片
				cropImage(data.getData());
				break;
			case LOGO_CAPTURE_ITEM:
				if (tempLogoFile != null) {
					// 裁减图片
					cropImage(Uri.fromFile(tempLogoFile));
				}
				break;
			case REQUEST_CROP:
				// Needs both the returned extras and tempLogoFile, so without external storage the
				// cropped image is dropped.
				Bundle bundle = data.getExtras();
				if (bundle != null && tempLogoFile != null) {
					// The 180-pixel crop is scaled to logoSize on each side; with a logoSize of
					// 240 the saved image is 240 by 240.
					Bitmap smallBitmap = (Bitmap) bundle.getParcelable("data");
					// 修剪大小
					Bitmap bitmap = Bitmap.createScaledBitmap(smallBitmap,
							logoSize, logoSize, true);
					// 保存logo
					BitmapUtils.saveExternalDefault(bitmap, "ttsharing/cache",
							tempLogoFile.getName());
					// 回收位图内存
					BitmapRecycler.recycle(smallBitmap);
					// Both bitmaps are released before upload, since uploadLogo reads the saved
					// file and not these objects.
					BitmapRecycler.recycle(bitmap);
					System.gc();
					// 上传logo
					uploadLogo(this, uid, tempLogoFile.getAbsolutePath());
				}
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 跳转修改密码
	 */
	private void gotoUpdatePassword() {
		Intent intent = new Intent(this, UpdatePasswordStepOneActivity.class);
		// The password screen receives the user ID under the user_id extra.
		intent.putExtra("user_id", userId);
		startActivity(intent);
	}

	/**
	 * 显示注销窗口
	 */
	private void showLogoutDialog() {
		// Only the confirm button logs out; cancel just closes the dialog.
		ConfirmDialog.showConfirm(this, R.string.prompt, R.string.is_sure_quit,
				R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						logout(getApplication());
					}
				});
	}

	/**
	 * 退出系统
	 */
	private void logout(Context context) {
		// 退出系统
		LogoutServiceStopper.stopServicesOnLogout(context);
		// 注销发送广播
		sendBroadcast(new Intent("com.melderio.eventship.ACTION_LOGOUT_SUCCESS"));
		// 关闭主界面Activity
		sendBroadcast(new Intent("com.melderio.eventship.ACTION_KILL_MAINACTIVITY"));
		// After the services are stopped and both broadcasts are sent, the login screen is brought
		// up with CLEAR_TOP so screens above it in the task are removed. It carries user_id, and
		// this screen then closes.
		Intent intent = new Intent(this, LoginActivity.class);
		//back清空Activity进入栈
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		//添加userId
		intent.putExtra("user_id", userId);
		startActivity(intent);
		finish();
	}

	/**
	 * Logo更新
	 */
	protected OnItemClickListener pickerItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions follow the menu array order: 0 is the gallery and 1 is the camera; any
			// other position does nothing.
			switch (position) {
			case LOGO_PICK_ITEM:
				pickImageFromGallery();
				break;
			case LOGO_CAPTURE_ITEM:
				captureImageFromCamera();
				break;
			}
		}
	};

	/**
	 * 查看用户基本资料
	 */
	private OnItemClickListener baseInfoItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = null;
			switch (position) {
			// Only the name row opens an editor. Position 1, the user ID, opens nothing, which
			// matches the hidden indicator in BaseInfoAdapter.
			case 0:
				// 用户昵称
				intent = new Intent(ReadLoginUserInfoActivity.this,
						EditUserNameActivity.class);
				intent.putExtra("value", user.getName());
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 查看用户更多资料
	 */
	private OnItemClickListener moreInfoItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = null;
			switch (position) {
			case CELLPHONE_ITEM:
				// 手机号码
				intent = new Intent(ReadLoginUserInfoActivity.this,
						EditUserCellphoneActivity.class);
				// The phone number is passed in the same form as it is shown, empty when stored as
				// 0.
				intent.putExtra("value", user.getCellphone() == 0 ? "" : String
						.valueOf(user.getCellphone()));
				break;
			case EMAIL_ITEM:
				// 邮箱
				intent = new Intent(ReadLoginUserInfoActivity.this,
						EditUserEmailActivity.class);
				intent.putExtra("value", user.getEmail());
				break;
			case MEMO_ITEM:
				// 备注
				intent = new Intent(ReadLoginUserInfoActivity.this,
						EditUserMemoActivity.class);
				intent.putExtra("value", user.getMore());
				break;
			}
			startActivity(intent);
		}
	};

	/**
	 * 查看用户位置信息
	 */
	private OnItemClickListener locationItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(ReadLoginUserInfoActivity.this,
					EditUserLocationActivity.class);
			// List positions and type codes share the values 0 to 2, which tells the edit screen
			// which of the three locations to change.
			switch (position) {
			case LOCATION_INDEX_1:
				intent.putExtra("type", LOCATION_TYPE_1);
				break;
			case LOCATION_INDEX_2:
				intent.putExtra("type", LOCATION_TYPE_2);
				break;
			case LOCATION_INDEX_3:
				intent.putExtra("type", LOCATION_TYPE_3);
				break;
			}
			startActivity(intent);
		}
	};

	/**
	 * 基本资料适配器
	 */
	private class BaseInfoAdapter extends
			BaseItemAdapter<HashMap<String, Object>> {

		public BaseInfoAdapter(Context context,
				ArrayList<HashMap<String, Object>> items) {
			super(context, R.layout.listview_item_value1, items);
		}

		@Override
		public void convert(ViewHolder holder,
				HashMap<String, Object> _map, int position) {
			holder.setText(R.id.listview_item_textview,
					_map.get("title").toString());
			// Empty details show 未设置 instead of a blank cell.
			holder.setText(R.id.listview_item_detail_textview, TextUtils
					.isEmpty(_map.get("detail").toString()) ? "未设置" : _map.get(
					"detail").toString());
			// Position 1 is the user ID row, which opens nothing, so its arrow is made invisible
			// while its space is kept and the rows stay aligned.
			holder.setVisibility(R.id.listview_item_indicator_imageview, position == 1 ? View.INVISIBLE : View.VISIBLE); 
		}
	}

	/**
	 * 更多信息适配器
	 */
	private class MoreInfoAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<HashMap<String, Object>> items;

		public MoreInfoAdapter(Context context,
				ArrayList<HashMap<String, Object>> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// The first two rows, phone and email, use the single-line layout, and the memo row
			// uses its own layout. A new view is inflated on every call, so convertView reuse
			// never mixes the two layouts.
			if (i < 2) {
				view = View.inflate(context, R.layout.listview_item_value1,
						null);
			} else {
				view = View.inflate(context, R.layout.listview_item_memo,
						null);
			}
			TextView titleTextView = (TextView) view
					.findViewById(R.id.listview_item_textview);
			TextView detailTextView = (TextView) view
					.findViewById(R.id.listview_item_detail_textview);
			// Each map must hold title and detail, because toString is called on both.
			HashMap<String, Object> map = items.get(i);
			String title = map.get("title").toString();
			String detail = map.get("detail").toString();
			titleTextView.setText(title);
			detailTextView.setText(TextUtils.isEmpty(detail) ? "未设置" : detail);
			return view;
		}
	}

	/**
	 * 位置信息适配器
	 */
	private class SubtitleInfoAdapter extends
			BaseItemAdapter<HashMap<String, Object>> {

		public SubtitleInfoAdapter(Context context,
				ArrayList<HashMap<String, Object>> items) {
			super(context, R.layout.listview_item_subtitle, items);
		}

		@Override
		public void convert(ViewHolder holder,
				HashMap<String, Object> _map, int position) {
			holder.setText(R.id.listview_item_textview,
					_map.get("title").toString());
			TextView detailTextView = (TextView) holder
					.findView(R.id.listview_item_detail_textview);
			// Two lines are reserved so a long location name can wrap.
			detailTextView.setLines(2);
			String detail = _map.get("detail").toString();
			detailTextView
					.setText(TextUtils.isEmpty(detail) ? "未设置" : detail);
		}
	}
}
