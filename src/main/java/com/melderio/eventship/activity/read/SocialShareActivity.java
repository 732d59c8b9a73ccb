/*
 * Shows a share screen that prefills editable text from the launching intent's content and URL,
 * previews an image file or a logo bitmap, and lists three social platforms in a grid. Each grid
 * item is a map holding its icons, title, authorization status and an on/off flag, kept
 * index-aligned with SHARE_PLATFORMS. Tapping an item either toggles its flag or starts
 * installation or OAuth, and authListener marks it authorized afterwards. The share button
 * configures content on the shared umSocialService and then direct-shares to every item that is
 * both authorized and enabled. A separate link hands the text and file to the system share chooser
 * instead.
 */
package com.melderio.eventship.activity.read;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.MyGridView;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @描述：分享
 */

public class SocialShareActivity extends MyBaseActivity implements View.OnClickListener {
	private static final String TAG = SocialShareActivity.class.getSimpleName();

	/**
	 * Read from the "share_type" extra; PREVIEW lets the preview image open a full view, and FILE
	 * makes the WeChat circle content use the shared file instead of the logo.
	 */
	public static final int SHARE_TYPE_PREVIEW = 1;
	public static final int SHARE_TYPE_FILE = 2;
	public static final int SHARE_TYPE_LINK = 3;

	/**
	 * Used when the intent carries no "share_type", so neither PREVIEW nor FILE behaviour applies.
	 */
	private static final int SHARE_TYPE_DEFAULT = 0;

	/**
	 * Order must match the icon, dark icon and title arrays built in initData, because grid
	 * positions are used as indexes into this array.
	 */
	private static final SHARE_MEDIA[] SHARE_PLATFORMS = { SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA,
			SHARE_MEDIA.QZONE };

	private ImageView backImageView;

	private ImageView previewImageView;
	private EditText contentEditText;
	private MyGridView platformGridView;
	private Button shareButton;

	private TextView otherPlatformTextView;

	private File shareFile;
	private String userLogoUrl;
	private String shareTitle;
	private String shareContent;
	private String shareUrl;

	/**
	 * Content and URL joined by a newline; becomes the initial, user-editable text of
	 * contentEditText.
	 */
	private String shareText;

	private Bitmap defaultBitmap;

	private String filePath;
	private int shareType;

	/**
	 * One map per platform with keys icon, icon_dark, title, auth_status and enable; the adapter,
	 * click listener, auth listener and share button all read or rewrite these maps.
	 */
	private ArrayList<HashMap<String, Object>> platformItems;
	private PlatformAdapter platformAdapter;

	/**
	 * A single SDK service instance shared by the SSO setup, OAuth, share content configuration,
	 * direct sharing and onActivityResult.
	 */
	final UMSocialService umSocialService = UMServiceFactory.getUMSocialService("com.umeng.share",
			RequestType.SOCIAL);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_share_view);
		// initData must run before initViews, since the views read shareText, defaultBitmap,
		// filePath and platformItems that it fills.
		initData();
		initViews();
		// Platform handlers are registered after the views exist but before any click can trigger
		// authorization or sharing.
		initSdkHandlers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			// Missing extras leave shareType at SHARE_TYPE_DEFAULT and the string fields null;
			// shareFile stays null unless a file path is given.
			shareType = intent.getIntExtra("share_type", SHARE_TYPE_DEFAULT);
			userLogoUrl = StringUtil.toUserLogoUrl(intent.getStringExtra("user_logo"));
			shareTitle = intent.getStringExtra("title");
			shareContent = intent.getStringExtra("content");
			shareUrl = intent.getStringExtra("url");
			filePath = intent.getStringExtra("file_path");
			if (filePath != null) {
				shareFile = new File(filePath);
			}
		}
		StringBuilder text = new StringBuilder();
		// For content "a" and URL "b" the resulting text is "a\nb".
		text.append(shareContent).append("\n").append(shareUrl);
		shareText = text.toString();
		// The fallback image is the logo bitmap looked up by the MD5 of the user logo URL; it is
		// used wherever no file is available.
		defaultBitmap = BitmapUtils.loadLogo(Md5Utils.md5(userLogoUrl));

		int[] icons = new int[] { R.drawable.share_weixincircle_icon, R.drawable.share_sinaweibo_icon,
				R.drawable.share_qzone_icon };
		int[] darkIcons = new int[] { R.drawable.share_weixincircle_dark_icon, R.drawable.share_sinaweibo_dark_icon,
				R.drawable.share_qzone_dark_icon };
		String[] titles = new String[] { getString(R.string.winxin_circle), getString(R.string.sina_weibo),
				getString(R.string.qq_zone) };
		platformItems = new ArrayList<HashMap<String, Object>>();

		for (int i = 0, size = icons.length; i < size; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("icon", icons[i]);
			item.put("icon_dark", darkIcons[i]);
			item.put("title", titles[i]);
			// Index 0 is WeChat circle, whose availability is whether the WeChat package is
			// installed; the others use the SDK's stored OAuth state.
			if (i == 0) {
				item.put("auth_status", AppUtil.isPackageInstalled(this, getString(R.string.weixin_package_name)));
			} else {
				item.put("auth_status", OauthHelper.isAuthenticated(this, SHARE_PLATFORMS[i]));
			}
			// Every platform starts switched on; the effective selection is auth_status and enable
			// together.
			item.put("enable", true);
			platformItems.add(item);
		}
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.social_share_view_back_imageview);
		backImageView.setOnClickListener(this);

		previewImageView = (ImageView) findViewById(R.id.social_share_view_preview_imageview);
		previewImageView.setOnClickListener(this);

		contentEditText = (EditText) findViewById(R.id.social_share_view_content_edittext);
		platformGridView = (MyGridView) findViewById(R.id.social_share_view_platform_gridview);

		shareButton = (Button) findViewById(R.id.social_share_view_share_button);
		shareButton.setOnClickListener(this);

		otherPlatformTextView = (TextView) findViewById(R.id.social_share_view_other_platform_textview);
		String text = otherPlatformTextView.getText().toString();
		// Wraps the layout's existing text in underline and italic markup so it reads as a link.
		otherPlatformTextView.setText(Html.fromHtml("<u><i>" + text + "</i></u>"));
		otherPlatformTextView.setOnClickListener(this);

		// A given file path is decoded for the preview; otherwise the logo bitmap is shown.
		if (filePath != null) {
			Bitmap bitmap = BitmapUtils.decodeFile(filePath);
			previewImageView.setImageBitmap(bitmap);
		} else {
			previewImageView.setImageBitmap(defaultBitmap);
		}

		contentEditText.setText(shareText);
		platformAdapter = new PlatformAdapter(this, platformItems);
		platformGridView.setAdapter(platformAdapter);
		platformGridView.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 toggles only when WeChat is installed, otherwise offers a market
			// download; other positions toggle only when authenticated, otherwise start OAuth
			// whose result arrives in authListener.
			if (position == 0) {
				boolean isInstalled = AppUtil.isPackageInstalled(SocialShareActivity.this,
						getString(R.string.weixin_package_name));
				if (isInstalled) {
					HashMap<String, Object> item = platformItems.get(position);
					// Flips the on/off flag and pushes the list back to the adapter so the icon
					// and status text redraw.
					item.put("enable", !(Boolean) item.get("enable"));
					platformItems.set(position, item);
					platformAdapter.replaceAll(platformItems);
				} else {
					showDownloadDialog(getString(R.string.weixin_app_name), getString(R.string.weixin_package_name));
				}
			} else {
				boolean isAuthenticated = OauthHelper.isAuthenticated(SocialShareActivity.this,
						SHARE_PLATFORMS[position]);
				if (isAuthenticated) {
					HashMap<String, Object> item = platformItems.get(position);
					item.put("enable", !(Boolean) item.get("enable"));
					platformItems.set(position, item);
					platformAdapter.replaceAll(platformItems);
				} else {
					umSocialService.doOauthVerify(SocialShareActivity.this, SHARE_PLATFORMS[position], authListener);
				}
			}

		}
	};

	private void initSdkHandlers() {
		// 添加微信平台
		UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// Sends WeChat content to the friends circle rather than to a chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 添加新浪微博
		umSocialService.getConfig().setSsoHandler(new SinaSsoHandler());
		// 添加QQ平台
		QZoneSsoHandler qqSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
	}

	private void shareToPlatforms(String text) {
		// Sets the generic text and image first, then per-platform content objects for WeChat
		// circle, Sina and QZone.
		umSocialService.setShareContent(text);

		if (shareFile != null) {
			UMImage umImage = new UMImage(this, shareFile);
			umSocialService.setShareMedia(umImage);
		} else {
			umSocialService.setShareMedia(new UMImage(this, defaultBitmap));
		}

		CircleShareContent circleShareContent = null;
		// Unlike the generic and Sina media, the circle image depends on shareType rather than on
		// whether shareFile is set.
		if (shareType == SHARE_TYPE_FILE) {
			circleShareContent = new CircleShareContent(new UMImage(this, shareFile));
		} else {
			circleShareContent = new CircleShareContent(new UMImage(this, defaultBitmap));
		}
		circleShareContent.setShareContent(text);
		circleShareContent.setTargetUrl(shareUrl);
		circleShareContent.setTitle(shareTitle);
		umSocialService.setShareMedia(circleShareContent);

		SinaShareContent sinaShareContent = null;
		if (shareFile != null) {
			sinaShareContent = new SinaShareContent(new UMImage(this, shareFile));
		} else {
			sinaShareContent = new SinaShareContent(new UMImage(this, defaultBitmap));
		}
		sinaShareContent.setShareContent(text);
		umSocialService.setShareMedia(sinaShareContent);

		// QZone content carries only the text, no image.
		QZoneShareContent qzoneShareContent = new QZoneShareContent();
		qzoneShareContent.setShareContent(text);
		umSocialService.setShareMedia(qzoneShareContent);
	}

	private void viewBigImage(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			// An empty or null path only shows a toast and opens nothing.
			ToastUtil.showToast(this, "暂无法查看大图", Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(this, ReadShareQRCodeActivity.class);
		intent.putExtra("file_path", filePath);
		startActivity(intent);
	}

	private void showDownloadDialog(String appName, final String packageName) {
		// Cancel just dismisses; the download button dismisses and opens a market search for the
		// given package.
		ConfirmDialog.showConfirm(this, "提示", "\"" + appName + "\"应用没安装或者版本过低，立即下载？", R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.down_now, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppUtil.openMarketSearch(SocialShareActivity.this, packageName);
					}
				});
	}

	/**
	 * Each selected platform gets its own directShare call, issued in the fixed order Sina, QZone,
	 * WeChat circle regardless of the list's order.
	 */
	private void directShareToPlatforms(ArrayList<SHARE_MEDIA> platforms) {
		if (platforms.contains(SHARE_MEDIA.SINA)) {
			umSocialService.directShare(SocialShareActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
					LogUtils.logInfo(TAG, "开始分享到新浪微博");
					ToastUtil.showToast(SocialShareActivity.this, "开始分享到新浪微博...", Toast.LENGTH_SHORT);
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					// A code of 200 is treated as success; any other code shows the failure toast.
					if (eCode == 200) {
						LogUtils.logInfo(TAG, "分享到新浪微博完成");
						ToastUtil.showToast(SocialShareActivity.this, "成功分享到新浪微博", Toast.LENGTH_SHORT);
					} else {
						LogUtils.logInfo(TAG, "暂无法分享到新浪微博");
						ToastUtil.showToast(SocialShareActivity.this, "暂无法分享到新浪微博", Toast.LENGTH_SHORT);
					}
				}
			});
		}
		if (platforms.contains(SHARE_MEDIA.QZONE)) {
			umSocialService.directShare(SocialShareActivity.this, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
					LogUtils.logInfo(TAG, "开始分享到QQ空间");
					ToastUtil.showToast(SocialShareActivity.this, "开始分享到QQ空间...", Toast.LENGTH_SHORT);
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					if (eCode == 200) {
						LogUtils.logInfo(TAG, "分享到QQ空间完成");
						ToastUtil.showToast(SocialShareActivity.this, "成功分享到QQ空间", Toast.LENGTH_SHORT);
					} else {
						LogUtils.logInfo(TAG, "暂无法分享到QQ空间");
						ToastUtil.showToast(SocialShareActivity.this, "暂无法分享到QQ空间", Toast.LENGTH_SHORT);
					}
				}
			});
		}

		if (platforms.contains(SHARE_MEDIA.WEIXIN_CIRCLE)) {
			umSocialService.directShare(SocialShareActivity.this, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
				// WeChat circle results are only logged, with no toast to the user.
				@Override
				public void onStart() {
					LogUtils.logInfo(TAG, "开始分享到微信朋友圈");
				}

				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
					LogUtils.logInfo(TAG, "分享到微信朋友圈完成" + eCode);
				}
			});
		}
	}

	private void systemShare(String text, File shareFile) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// With a file, the intent shares it as an image stream and also sets an "sms_body" extra
		// for messaging apps; without one it is plain text.
		if (shareFile != null) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
			intent.setType("image/*");
			intent.putExtra("sms_body", text);
		} else {
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
		// Wraps the intent in a chooser so the user picks the target app each time.
		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share)));
	}

	private SocializeListeners.UMAuthListener authListener = new SocializeListeners.UMAuthListener() {

		@Override
		public void onStart(SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "开始授权...");
		}

		@Override
		public void onError(SocializeException e, SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权出错");
			ToastUtil.showToast(SocialShareActivity.this, "授权出错", Toast.LENGTH_SHORT);
		}

		@Override
		public void onComplete(Bundle value, SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权完成");
			// A null bundle or a missing "uid" counts as failed authorization and leaves the grid
			// unchanged.
			if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
				ToastUtil.showToast(SocialShareActivity.this, "授权失败", Toast.LENGTH_SHORT);
				return;
			}
			int selectedPosition = 0;
			// Finds the grid index of the authorized platform; if none matches, the else branch
			// leaves the last index, 2, selected.
			for (int i = 0, size = SHARE_PLATFORMS.length; i < size; i++) {
				if (platform == SHARE_PLATFORMS[i]) {
					selectedPosition = i;
					break;
				} else {
					selectedPosition = i;
				}
			}
			HashMap<String, Object> item = platformItems.get(selectedPosition);
			// Only auth_status changes here; enable keeps its earlier value, so an item that
			// started enabled becomes selectable at once.
			item.put("auth_status", true);
			platformItems.set(selectedPosition, item);
			platformAdapter.replaceAll(platformItems);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权已取消");
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.social_share_view_back_imageview:
			this.finish();
			break;
		case R.id.social_share_view_preview_imageview:
			// The preview opens the full image only for the PREVIEW share type; other types ignore
			// the tap.
			if (shareType == SHARE_TYPE_PREVIEW) {
				viewBigImage(filePath);
			}
			break;
		case R.id.social_share_view_share_button:
			ArrayList<SHARE_MEDIA> enablePlatforms = new ArrayList<SHARE_MEDIA>();
			// Collects platforms whose item is both authorized and enabled; for example, with
			// WeChat installed and enabled but Sina and QZone unauthenticated, only WEIXIN_CIRCLE
			// is sent.
			for (int i = 0, size = platformItems.size(); i < size; i++) {
				HashMap<String, Object> item = platformItems.get(i);
				boolean auth_status = (Boolean) item.get("auth_status");
				boolean enable = (Boolean) item.get("enable");
				if (auth_status && enable) {
					enablePlatforms.add(SHARE_PLATFORMS[i]);
				}
			}
			if (enablePlatforms.size() > 0) {
				// The edited text, not the original shareText, is used, and content must be
				// configured before the direct share calls read it.
				shareToPlatforms(contentEditText.getText().toString());
				directShareToPlatforms(enablePlatforms);
			} else {
				ToastUtil.showToast(this, "至少选择一个分享平台", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.social_share_view_other_platform_textview:
			// Uses the current edited text and whatever file came from the intent, possibly null.
			systemShare(contentEditText.getText().toString(), shareFile);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the activity result to the SDK handler registered for this request code so
		// single sign-on flows can complete their authorization.
		UMSsoHandler ssoHandler = umSocialService.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.getRequstCode();
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Binds each platform map to a grid cell, choosing icon and status text from auth_status and
	 * enable.
	 */
	private class PlatformAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public PlatformAdapter(Context context, List<HashMap<String, Object>> list) {
			super(context, R.layout.gridview_item_share_platform, list);
		}

		@Override
		public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {
			holder.setText(R.id.gridview_item_share_platform_title_textview, item.get("title").toString());
			ImageView imageView = (ImageView) holder.findView(R.id.gridview_item_share_platform_imageview);
			TextView statusTextView = (TextView) holder.findView(R.id.gridview_item_share_platform_status_textview);
			// Three states: authorized and enabled shows the bright icon and "binded"; authorized
			// but switched off shows the dark icon and "closed"; unauthorized shows the dark icon
			// and "unbind".
			if ((Boolean) item.get("auth_status")) {
				if ((Boolean) item.get("enable")) {
					imageView.setImageResource((Integer) item.get("icon"));
					statusTextView.setText(getString(R.string.binded));
				} else {
					imageView.setImageResource((Integer) item.get("icon_dark"));
					statusTextView.setText(getString(R.string.closed));
				}
			} else {
				imageView.setImageResource((Integer) item.get("icon_dark"));
				statusTextView.setText(getString(R.string.unbind));
			}
		}
	}
}
