/*
 * Builds a settings screen with three lists: general switches and push-message switches, both
 * saved through SettingsPrefs, and share platforms whose bound state comes from the social SDK's
 * stored OAuth data. onCreate looks up the views first and then fills each list. Each row is a
 * HashMap built by pairing a string-array entry with a pref value, icon or auth flag at the same
 * index. Clicking a switch row flips its flag, saves it and hands the list back to the adapter.
 * Clicking a share row either starts OAuth or asks to unbind, and the async callbacks then update
 * the matching row. onActivityResult passes results to the SDK's SSO handler so a login that
 * returns from another app can complete.
 */
package com.melderio.eventship.activity.more;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.activity.create.CreateEventActivity;
import com.melderio.eventship.service.AppConfig;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SystemSettingsActivity extends MyBaseActivity implements View.OnClickListener {

	private static final String TAG = SystemSettingsActivity.class.getSimpleName();
	
	/**
	 * Positions in the base list. They must match the order of system_settings_topic_base_array
	 * and of defaultBaseCheckValues in initData, because the click handler maps a clicked position
	 * to a pref key through these values.
	 */
	private static final int ROUTE_PLAN_ITEM = 0;
	private static final int CONFIRM_ATTENDER_ITEM = 1;
	private static final int CONFIRM_UPDATE_ITEM = 2;
	
	/**
	 * Positions in the message list, in the same order as system_settings_topic_message_array and
	 * defaultMessageCheckValues.
	 */
	private static final int RECEIVE_PUSH_ITEM = 0;
	private static final int PROTECTION_HARASS_ITEM = 1;
	
	/**
	 * Row order of the share list: position 0 is Sina and 1 is QZone. initData builds icons,
	 * statuses and titles in this same order, and the click and auth callbacks convert between
	 * rows and platforms through this array.
	 */
	private static final SHARE_MEDIA[] SHARE_PLATFORMS = new SHARE_MEDIA[]{
		SHARE_MEDIA.SINA, SHARE_MEDIA.QZONE
	};

	private ImageView backImageView;
	
	private ListView baseListView;
	/**
	 * Each row holds "title" (String) and "flag" (Boolean). CheckboxAdapter reads exactly these
	 * two keys, so a row without them would fail in convert.
	 */
	private ArrayList<HashMap<String, Object>> baseItems;
	
	private ListView messageListView;
	private ArrayList<HashMap<String, Object>> messageItems;
	
	private ListView shareListView;
	/**
	 * Each row holds "icon" and "icon_dark" (Integer drawable ids), "title" and "auth_status"
	 * (Boolean), which SharePlatformAdapter reads.
	 */
	private ArrayList<HashMap<String, Object>> shareItems;
	
	private RelativeLayout aboutLayout;
	private RelativeLayout createShortcutLayout;
	
	/**
	 * Fetched once per activity instance. initData registers SSO handlers on its config, and
	 * onActivityResult looks those handlers up by request code.
	 */
	final UMSocialService socialService= UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_system_settings_view);
		
		// initViews must run first, because initData sets adapters and listeners on the list views
		// it finds.
		initViews();
		initData();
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
	 * Caches the three lists and routes the back arrow, about, shortcut and instruction rows to
	 * this activity's onClick. The instruction row is not stored, since nothing else uses it.
	 */
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.more_system_settings_view_back_imageview);
		backImageView.setOnClickListener(SystemSettingsActivity.this);
		
		baseListView = (ListView) findViewById(R.id.more_system_settings_view_base_listview);
		messageListView = (ListView) findViewById(R.id.more_system_settings_view_message_listview);
		shareListView = (ListView) findViewById(R.id.more_sytem_settings_view_shareplatform_listview);
		
		aboutLayout = (RelativeLayout) findViewById(R.id.more_system_settings_view_about_rl);
		aboutLayout.setOnClickListener(SystemSettingsActivity.this);
		
		createShortcutLayout = (RelativeLayout) findViewById(R.id.more_system_settings_view_create_shortcut_rl);
		createShortcutLayout.setOnClickListener(SystemSettingsActivity.this);
		findViewById(R.id.more_system_settings_view_function_instruction_rl).setOnClickListener(SystemSettingsActivity.this);
	}
	
	private void initData() {
		//初始化分享服务
		socialService.getConfig().setSsoHandler(new SinaSsoHandler());
		// The Sina handler is set on the service config, and the QZone handler registers itself
		// through addToSocialSDK. Both happen before any share-row click can call doOauthVerify.
		String qzoneAppId = "YOUR_QZONE_APP_ID";
		String qzoneAppKey = "YOUR_QZONE_APP_KEY";
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(SystemSettingsActivity.this, qzoneAppId, qzoneAppKey);
		qZoneSsoHandler.addToSocialSDK();
		
		//基本
		String []baseItemTopics = getResources().getStringArray(R.array.system_settings_topic_base_array);
		// Each value defaults to true, so a first launch shows every base switch on. The loop
		// below indexes this array by topic position, so the string array must not have more
		// entries than this one; a fourth topic, for example, would throw
		// ArrayIndexOutOfBoundsException.
		boolean []defaultBaseCheckValues = new boolean[]{
				SettingsPrefs.getBoolean(SystemSettingsActivity.this, "setting_show_route_plan", true),
				SettingsPrefs.getBoolean(SystemSettingsActivity.this, "setting_confirm_attender_msg", true),
				SettingsPrefs.getBoolean(SystemSettingsActivity.this, "setting_confirm_update_public_event_share", true),
		};
		
		baseItems = new ArrayList<HashMap<String,Object>>();
		for (int i = 0, len = baseItemTopics.length; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", baseItemTopics[i]);
			map.put("flag", defaultBaseCheckValues[i]);
			baseItems.add(map);
		}
		
		baseListView.setAdapter(new CheckboxAdapter(SystemSettingsActivity.this, baseItems));
		// Called after setAdapter so there are rows to measure. The list's height is then set from
		// its content.
		ListViewUtils.measureAndSetListHeight(baseListView);
		baseListView.setOnItemClickListener(baseItemClickListener);
		
		//消息推送
		String []messageItemTopics = getResources().getStringArray(R.array.system_settings_topic_message_array);
		// Same default-true and length rules as the base values, with two entries here.
		boolean []defaultMessageCheckValues = new boolean[]{
				SettingsPrefs.getBoolean(SystemSettingsActivity.this, "setting_receive_new_push", true),
				SettingsPrefs.getBoolean(SystemSettingsActivity.this, "setting_new_push_protection_harass", true),
		};
		
		messageItems = new ArrayList<HashMap<String,Object>>();
		for (int i = 0, len = messageItemTopics.length; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("title", messageItemTopics[i]);
			map.put("flag", defaultMessageCheckValues[i]);
			messageItems.add(map);
		}
		
		messageListView.setAdapter(new CheckboxAdapter(SystemSettingsActivity.this, messageItems));
		ListViewUtils.measureAndSetListHeight(messageListView);
		messageListView.setOnItemClickListener(messageItemClickListener);
		
		//分享平台
		String []sharePlatformTopics = getResources().getStringArray(R.array.system_settings_topic_shareplatform_array);
		// Bound state is read from the SDK's stored OAuth records, not from SettingsPrefs, so the
		// list shows existing logins as soon as the screen opens.
		boolean []statuses = new boolean[]{
			OauthHelper.isAuthenticated(SystemSettingsActivity.this, SHARE_MEDIA.SINA),
			OauthHelper.isAuthenticated(SystemSettingsActivity.this, SHARE_MEDIA.QZONE)
		};
		
		int []iconIds = new int[]{
			R.drawable.share_sinaweibo_icon,
			R.drawable.share_qzone_icon
		};
		
		int []iconDarkIds = new int[] {
			R.drawable.share_sinaweibo_dark_icon,
			R.drawable.share_qzone_dark_icon
		};
		
		shareItems = new ArrayList<HashMap<String,Object>>();
		// Topics, statuses and both icon arrays are paired by index. Each array other than the
		// topics has two entries, so a longer topic array would overrun them.
		for (int i = 0, len = sharePlatformTopics.length; i < len; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("icon", iconIds[i]);
			map.put("icon_dark", iconDarkIds[i]);
			map.put("title", sharePlatformTopics[i]);
			map.put("auth_status", statuses[i]);//已绑定的auth_status为true
			shareItems.add(map);
		}
		
		shareListView.setAdapter(new SharePlatformAdapter(SystemSettingsActivity.this, shareItems));
		ListViewUtils.measureAndSetListHeight(shareListView);
		shareListView.setOnItemClickListener(shareItemClickListener);
	}
	
	/**
	 * Flips the clicked row's "flag", saves the new value under that position's key, then calls
	 * replaceAll on the adapter so the checkbox is redrawn. For example, clicking row 0 while it
	 * is checked saves false under setting_show_route_plan. A position outside the three constants
	 * changes only the flag in memory.
	 */
	private AdapterView.OnItemClickListener baseItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> map = baseItems.get(position);
			boolean checked = !((Boolean) map.get("flag"));
			map.put("flag", checked);
			// The map was changed in place, so this puts the same object back into the list.
			baseItems.set(position, map);
			
			switch (position) {
			case ROUTE_PLAN_ITEM:
				SettingsPrefs.putBoolean(SystemSettingsActivity.this, "setting_show_route_plan", checked);
				break;
			case CONFIRM_ATTENDER_ITEM:
				SettingsPrefs.putBoolean(SystemSettingsActivity.this, "setting_confirm_attender_msg", checked);
				break;
			case CONFIRM_UPDATE_ITEM:
				SettingsPrefs.putBoolean(SystemSettingsActivity.this, "setting_confirm_update_public_event_share", checked);
				break;
			default:
				break;
			}
			
			((CheckboxAdapter)parent.getAdapter()).replaceAll(baseItems);
		}
	};
	
	/**
	 * Same toggle-save-redraw flow as the base list, for the two push-message switches.
	 */
	private AdapterView.OnItemClickListener messageItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> map = messageItems.get(position);
			boolean checked = !((Boolean) map.get("flag"));
			map.put("flag", checked);
			messageItems.set(position, map);
			
			switch (position) {
			case RECEIVE_PUSH_ITEM:
				SettingsPrefs.putBoolean(SystemSettingsActivity.this, "setting_receive_new_push", checked);
				break;
			case PROTECTION_HARASS_ITEM:
				SettingsPrefs.putBoolean(SystemSettingsActivity.this, "setting_new_push_protection_harass", checked);
				// Besides saving the pref, the quiet hours are set through AppConfig. Unchecking
				// passes zero for all four hour and minute values, so the pref and the quiet
				// window change together.
				if (checked) {
					 //23:00-7:00
					AppConfig.setQuietHours(getApplicationContext(), 23, 0, 7, 0);
				} else {
					AppConfig.setQuietHours(getApplicationContext(), 0, 0, 0, 0);
				}
				break;
			default:
				break;
			}
			
			((CheckboxAdapter)parent.getAdapter()).replaceAll(messageItems);
		}
	};
	
	/**
	 * Checks the live auth state at click time instead of the row's auth_status. A bound platform
	 * opens the unbind dialog; an unbound one starts OAuth, whose result arrives in authListener.
	 */
	private AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			if (OauthHelper.isAuthenticated(SystemSettingsActivity.this, SHARE_PLATFORMS[position])) {
				SharePlatformAdapter adapter = (SharePlatformAdapter) parent.getAdapter();
				
				showUnbindDialog(position, adapter);
			} else {
				socialService.doOauthVerify(
						SystemSettingsActivity.this, SHARE_PLATFORMS[position], authListener);
			}
		}
	};
	
	/**
	 * Confirms before removing a binding, and Cancel only closes the dialog. Confirm calls
	 * deleteOauth for the row's platform. Only a 200 status marks the row unbound and redraws it;
	 * any other status shows a toast and leaves the row shown as bound.
	 */
	private void showUnbindDialog(final int position, final SharePlatformAdapter adapter) {
		HashMap<String, Object> map = shareItems.get(position);
		String title = getString(R.string.prompt);
		String string = "解除 \"" + map.get("title") + "\" 的绑定？";
		
		ConfirmDialog.showConfirm(SystemSettingsActivity.this, title, string, 
				R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, R.string.remove_bind, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				socialService.deleteOauth(SystemSettingsActivity.this, SHARE_PLATFORMS[position], 
						new SocializeListeners.SocializeClientListener() {
					
					@Override
					public void onStart() {
						LogUtils.logInfo(TAG, "开始解除绑定...");
					}
					
					@Override
					public void onComplete(int status, SocializeEntity entity) {
						if (status == 200) {
							ToastUtil.showToast(SystemSettingsActivity.this, "已解除绑定", Toast.LENGTH_SHORT);
							HashMap<String, Object> map = shareItems.get(position);
							map.put("auth_status", false);
							shareItems.set(position, map);
							
							adapter.replaceAll(shareItems);
						} else {
							ToastUtil.showToast(SystemSettingsActivity.this, "暂无法解除绑定", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}
	
	/**
	 * Shared by every doOauthVerify call from this screen. Success means the returned bundle has a
	 * non-empty "uid"; a null bundle or a missing uid shows the failure toast. onError also shows
	 * a toast, while onCancel only logs.
	 */
	private SocializeListeners.UMAuthListener authListener = new SocializeListeners.UMAuthListener() {
		
		@Override
		public void onStart(SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "开始授权...");
		}
		
		@Override
		public void onError(SocializeException e, SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权出错");
			ToastUtil.showToast(SystemSettingsActivity.this, "授权出错", Toast.LENGTH_SHORT);
		}
		
		@Override
		public void onComplete(Bundle bundle, SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权完成");
			
			if (bundle != null && !TextUtils.isEmpty(bundle.getString("uid"))) {
				// Finds the row for the returned platform by scanning SHARE_PLATFORMS. For QZONE
				// the loop breaks at i = 1. If the platform matched neither entry, index would end
				// at the last position, 1.
				int index = 0;
				for (int i = 0, len = SHARE_PLATFORMS.length; i < len; i++) {
					if (platform == SHARE_PLATFORMS[i]) {
						index = i;
						break;
					}
					index = i;
				}
				
				HashMap<String, Object> map = shareItems.get(index);
				map.put("auth_status", true);
				shareItems.set(index, map);
				((SharePlatformAdapter) shareListView.getAdapter()).replaceAll(shareItems);
			} else {
				ToastUtil.showToast(SystemSettingsActivity.this, "授权失败", Toast.LENGTH_SHORT);
			}
		}
		
		@Override
		public void onCancel(SHARE_MEDIA platform) {
			LogUtils.logInfo(TAG, "授权已取消");
		}
	};
	
	/**
	 * Adds a launcher shortcut that opens CreateEventActivity. Any false result from AppUtil is
	 * reported with the already-has-shortcut message.
	 */
	private void createShortcut() {
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(SystemSettingsActivity.this,
				R.drawable.create_event_shortcut_icon);
						
		if (AppUtil.addLauncherShortcut(SystemSettingsActivity.this, getString(R.string.create_event_shortcut_name), 
				icon, CreateEventActivity.class, false)) {
			ToastUtil.showToast(SystemSettingsActivity.this, 
					getString(R.string.system_view_create_create_event_shortcut_success), Toast.LENGTH_SHORT);
		} else {
			ToastUtil.showToast(SystemSettingsActivity.this, 
					getString(R.string.system_view_already_has_create_event_shortcut), Toast.LENGTH_SHORT);
		}
	}
	
	private void openAbout() {
		startActivity(new Intent(SystemSettingsActivity.this, AboutActivity.class));
	}
	
	/**
	 * Binds the row's "title" to the text view and its Boolean "flag" to the checkbox. The click
	 * listeners change what is shown only through these two map keys.
	 */
	private class CheckboxAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public CheckboxAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			super(context, R.layout.listview_item_checkbox, data);
		}

		@Override
		public void convert(ViewHolder viewholder, HashMap<String, Object> item, int position) {
			viewholder.setText(R.id.listview_item_checkbox_textview, item.get("title").toString());
			viewholder.setChecked(R.id.listview_item_checkbox_checkbox, (Boolean) item.get("flag"));
		}
	}
	
	/**
	 * When auth_status is true, shows the normal icon and the bound text; otherwise shows the dark
	 * icon and the unbind text. The icons are Integer drawable ids stored in the row.
	 */
	private class SharePlatformAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public SharePlatformAdapter(Context context, ArrayList<HashMap<String, Object>> data) {
			super(context, R.layout.listview_item_smsplatform, data);
		}

		@Override
		public void convert(ViewHolder viewholder, HashMap<String, Object> item,
				int position) {
			viewholder.setText(R.id.listview_item_smsplatform_textview, item.get("title").toString());
			ImageView iconImageView = (ImageView) viewholder.findView(R.id.listview_item_smsplatform_imageview);
			TextView detailTextView = (TextView) viewholder.findView(R.id.listview_item_smsplatform_detail_textview);
			if ((Boolean) item.get("auth_status")) {
				iconImageView.setImageResource((Integer) item.get("icon"));
				detailTextView.setText(getString(R.string.binded));
			} else {
				iconImageView.setImageResource((Integer) item.get("icon_dark"));
				detailTextView.setText(getString(R.string.unbind));
			}
		}
	}
	
	/**
	 * Handles the four views registered in initViews. Back closes the screen, and the instruction
	 * row opens FunctionInstructionActivity directly.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_system_settings_view_back_imageview:
			finish();
			break;
		case R.id.more_system_settings_view_create_shortcut_rl:
			createShortcut();
			break;
		case R.id.more_system_settings_view_about_rl:
			openAbout();
			break;
		case R.id.more_system_settings_view_function_instruction_rl:
			startActivity(new Intent(SystemSettingsActivity.this, FunctionInstructionActivity.class));
			break;
		default:
			break;
		}
	}
	
	/**
	 * SSO login runs in another activity and returns its result here. The handler registered for
	 * that request code receives the result so the authorization can finish. A request code with
	 * no registered handler is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode) ;
		if (ssoHandler != null) {
			ssoHandler.getRequstCode();
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
}
