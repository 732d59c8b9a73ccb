/*
 * Holds process-wide app state: a singleton reference, the emoji lookup table, the id of the open
 * group or contact, and cached contact and group lists. onCreate runs initApp, which configures
 * analytics and the image loader and fills the emoji table. It then registers a broadcast receiver
 * and contact content observers before the first contact refresh. Login or invite-change
 * broadcasts, and any change in the system contacts, call refreshContacts, which reloads both
 * lists on a background thread; logout or a missing user id empties them. The lists are guarded by
 * this object's monitor, and getters hand out copies rather than the cached lists.
 */
package com.melderio.eventship.activity;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.melderio.eventship.R;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.ContactInfo;
import com.melderio.eventship.receiver.TTSBasicBroadcastReceiver;
import com.melderio.eventship.service.AppConfig;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.ContactLoader;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.LogUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 应用数据控制与存储
 */
public class MyApplication extends Application {

	private final static String TAG = MyApplication.class.getSimpleName();

	public static final int REQUEST_CONTACTS = 91;

	public static final int MAX_SCAN_INTERVAL = 5;

	public static int PAGE_SIZE = 20;

	/**
	 * Set at the start of initApp; getInstance returns null until the platform has called
	 * onCreate.
	 */
	private static MyApplication instance = null;

	// 所有表情表
	private Map<String, Integer> emojiMap = new LinkedHashMap<String, Integer>();

	/**
	 * -1 means no group or contact is selected; clearCurrentId restores that value.
	 */
	private long currentId = -1; // 当前群组或联系人id

	/**
	 * Created lazily by setContactList and then reused as the same object; read and written only
	 * inside synchronized methods.
	 */
	private ArrayList<ContactInfo> contactList; // 联系人列表

	/**
	 * Same ownership as contactList; each element is one map produced by ContactLoader.loadGroups.
	 */
	private ArrayList<HashMap<String, Object>> contactMaps; // 分组联系人列表

	private ContactObserver contactObserver; // 联系人ContentObserver

	// mapping from id to name
	public HashMap<Long, String> nameMap = new HashMap<Long, String>();

	// mapping from id to id
	public HashMap<Long, Long> idMap = new HashMap<Long, Long>();

	/**
	 * True while a reload thread started by refreshContacts is running; set and cleared inside
	 * that thread.
	 */
	private boolean loading = false; // 加载状态

	@Override
	public void onCreate() {
		super.onCreate();
		this.initApp();
	}

	public synchronized static MyApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the live map, not a copy; null only when the table is empty, that is before
	 * initEmojis has run.
	 */
	public Map<String, Integer> getEmojiMap() {
		if (!emojiMap.isEmpty()) {
			return emojiMap;
		} else {
			return null;
		}
	}

	public void setCurrentId(long id) {
		currentId = id;
	}

	public long getCurrentId() {
		return currentId;
	}

	public void clearCurrentId() {
		setCurrentId(-1);
	}

	/**
	 * Builds a new list of item.clone() results, so callers can edit entries without touching the
	 * cache. A null cache and an empty cache both give null, so callers must test for null rather
	 * than for size 0.
	 */
	public synchronized ArrayList<ContactInfo> getContactList() {
		if (!CollectionUtil.isEmpty(this.contactList)) {
			ArrayList<ContactInfo> temp = new ArrayList<ContactInfo>(
					this.contactList.size());
			for (ContactInfo item : this.contactList) {
				temp.add(item.clone());
			}
			return temp;
		} else {
			return null;
		}
	}

	/**
	 * Keeps the same list object and copies the new entries into it; a null or empty argument
	 * leaves the cache empty, which makes getContactList return null.
	 */
	private synchronized void setContactList(ArrayList<ContactInfo> list) {
		if (this.contactList == null) {
			this.contactList = new ArrayList<ContactInfo>();
		}
		this.contactList.clear();
		if (!CollectionUtil.isEmpty(list)) {
			this.contactList.addAll(list);
		}
	}

	/**
	 * Each HashMap is copied with clone(), which is shallow: the outer maps are new but their
	 * values are the cached objects. A null or empty cache gives null.
	 */
	public synchronized ArrayList<HashMap<String, Object>> getContactMaps() {
		if (!CollectionUtil.isEmpty(this.contactMaps)) {
			ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
			for (HashMap<String, Object> item : this.contactMaps) {
				temp.add((HashMap<String, Object>) item.clone());
			}
			return temp;
		} else {
			return null;
		}
	}

	/**
	 * Mirrors setContactList: clears and refills the one owned list, so a null or empty argument
	 * leaves it empty.
	 */
	private synchronized void setContactMaps(
			ArrayList<HashMap<String, Object>> list) {
		if (this.contactMaps == null) {
			this.contactMaps = new ArrayList<HashMap<String, Object>>();
		}
		this.contactMaps.clear();
		if (!CollectionUtil.isEmpty(list)) {
			this.contactMaps.addAll(list);
		}
	}

	/**
	 * While this is true the getters still return the previous data, because each list is replaced
	 * only when its loader returns.
	 */
	public boolean isLoading() {
		return loading;
	}

	private synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * 初始化应用属性
	 */
	private void initApp() {
		// Assigned first because the reload thread started by refreshContacts reads the context
		// through getInstance(). The receiver and observers are registered before that first
		// refresh, so a login or contacts change after startup still triggers a reload.
		MyApplication.instance = this;

		// 初始化服务配置
		AppConfig.init(this, false, false, 1);
		// 配置在线参数
		MobclickAgent.updateOnlineConfig(this);
		// 调试模式
		MobclickAgent.setDebugMode(false);

		// 初始化ImageLoader
		initImageLoader(this.getApplicationContext());
		// 配置表情表
		initEmojis();
		// 注册登陆广播
		registerLoginReceiver();
		// 注册通讯录监听器
		registerContactObservers();
		// 内容提供刷新
		refreshContacts();
	}

	/**
	 * 配置ImageLoader
	 * @param context
	 */
	public static void initImageLoader(Context context) {
		// Uses background priority two below normal and keeps one decoded size per image in the
		// memory cache. Disk file names are MD5 hashes, and LIFO queueing loads the most recently
		// requested image first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(52428800) // 50 MB
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.imageDownloader(new BaseImageDownloader(context) {
					// Images come from the server that the eventship.server setting names.
					@Override
					protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
						// Every image URL passes through HttpClient.rewrite before the superclass
						// opens the connection.
						return super.createConnection(HttpClient.rewrite(url), extra);
					}
				})
				.build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 初始化表情表
	 */
	private void initEmojis() {
		// Keys are bracketed text codes and values are drawable ids. LinkedHashMap keeps insertion
		// order, so anything iterating getEmojiMap sees the emojis in the order listed here.
		emojiMap.put("[呲牙]", R.drawable.f_static_000);
		emojiMap.put("[调皮]", R.drawable.f_static_001);
		emojiMap.put("[流汗]", R.drawable.f_static_002);
		emojiMap.put("[偷笑]", R.drawable.f_static_003);
		emojiMap.put("[再见]", R.drawable.f_static_004);
		emojiMap.put("[敲打]", R.drawable.f_static_005);
		emojiMap.put("[擦汗]", R.drawable.f_static_006);
		emojiMap.put("[猪头]", R.drawable.f_static_007);
		emojiMap.put("[玫瑰]", R.drawable.f_static_008);
		emojiMap.put("[流泪]", R.drawable.f_static_009);
		emojiMap.put("[大哭]", R.drawable.f_static_010);
		emojiMap.put("[嘘]", R.drawable.f_static_011);
		emojiMap.put("[酷]", R.drawable.f_static_012);
		emojiMap.put("[抓狂]", R.drawable.f_static_013);
		emojiMap.put("[委屈]", R.drawable.f_static_014);
		emojiMap.put("[便便]", R.drawable.f_static_015);
		emojiMap.put("[炸弹]", R.drawable.f_static_016);
		emojiMap.put("[菜刀]", R.drawable.f_static_017);
		emojiMap.put("[可爱]", R.drawable.f_static_018);
		emojiMap.put("[色]", R.drawable.f_static_019);
		emojiMap.put("[害羞]", R.drawable.f_static_020);
		emojiMap.put("[得意]", R.drawable.f_static_021);
		emojiMap.put("[吐]", R.drawable.f_static_022);
		emojiMap.put("[微笑]", R.drawable.f_static_023);
		emojiMap.put("[发怒]", R.drawable.f_static_024);
		emojiMap.put("[尴尬]", R.drawable.f_static_025);
		emojiMap.put("[惊恐]", R.drawable.f_static_026);
		emojiMap.put("[冷汗]", R.drawable.f_static_027);
		emojiMap.put("[爱心]", R.drawable.f_static_028);
		emojiMap.put("[示爱]", R.drawable.f_static_029);
		emojiMap.put("[白眼]", R.drawable.f_static_030);
		emojiMap.put("[傲慢]", R.drawable.f_static_031);
		emojiMap.put("[难过]", R.drawable.f_static_032);
		emojiMap.put("[惊讶]", R.drawable.f_static_033);
		emojiMap.put("[疑问]", R.drawable.f_static_034);
		emojiMap.put("[睡]", R.drawable.f_static_035);
		emojiMap.put("[亲亲]", R.drawable.f_static_036);
		emojiMap.put("[憨笑]", R.drawable.f_static_037);
		emojiMap.put("[衰]", R.drawable.f_static_039);
		emojiMap.put("[撇嘴]", R.drawable.f_static_040);
		emojiMap.put("[阴险]", R.drawable.f_static_041);
		emojiMap.put("[奋斗]", R.drawable.f_static_042);
		emojiMap.put("[发呆]", R.drawable.f_static_043);
		emojiMap.put("[右哼哼]", R.drawable.f_static_044);
		emojiMap.put("[拥抱]", R.drawable.f_static_045);
		emojiMap.put("[坏笑]", R.drawable.f_static_046);
		emojiMap.put("[鄙视]", R.drawable.f_static_048);
		emojiMap.put("[晕]", R.drawable.f_static_049);
		emojiMap.put("[大兵]", R.drawable.f_static_050);
		emojiMap.put("[可怜]", R.drawable.f_static_051);
		emojiMap.put("[强]", R.drawable.f_static_052);
		emojiMap.put("[弱]", R.drawable.f_static_053);
		emojiMap.put("[握手]", R.drawable.f_static_054);
		emojiMap.put("[胜利]", R.drawable.f_static_055);
		emojiMap.put("[抱拳]", R.drawable.f_static_056);
		emojiMap.put("[凋谢]", R.drawable.f_static_057);
		emojiMap.put("[饭]", R.drawable.f_static_058);
		emojiMap.put("[蛋糕]", R.drawable.f_static_059);
		emojiMap.put("[西瓜]", R.drawable.f_static_060);
		emojiMap.put("[啤酒]", R.drawable.f_static_061);
		emojiMap.put("[飘虫]", R.drawable.f_static_062);
		emojiMap.put("[勾引]", R.drawable.f_static_063);
		emojiMap.put("[OK]", R.drawable.f_static_064);
		emojiMap.put("[爱你]", R.drawable.f_static_065);
		emojiMap.put("[咖啡]", R.drawable.f_static_066);
		emojiMap.put("[钱]", R.drawable.f_static_067);
		emojiMap.put("[月亮]", R.drawable.f_static_068);
		emojiMap.put("[刀]", R.drawable.f_static_070);
		emojiMap.put("[差劲]", R.drawable.f_static_072);
		emojiMap.put("[拳头]", R.drawable.f_static_073);
		emojiMap.put("[心碎]", R.drawable.f_static_074);
		emojiMap.put("[太阳]", R.drawable.f_static_075);
		emojiMap.put("[礼物]", R.drawable.f_static_076);
		emojiMap.put("[足球]", R.drawable.f_static_077);
		emojiMap.put("[骷髅]", R.drawable.f_static_078);
		emojiMap.put("[闪电]", R.drawable.f_static_080);
		emojiMap.put("[饥饿]", R.drawable.f_static_081);
		emojiMap.put("[困]", R.drawable.f_static_082);
		emojiMap.put("[咒骂]", R.drawable.f_static_083);
		emojiMap.put("[折磨]", R.drawable.f_static_084);
		emojiMap.put("[抠鼻]", R.drawable.f_static_085);
		emojiMap.put("[鼓掌]", R.drawable.f_static_086);
		emojiMap.put("[糗大了]", R.drawable.f_static_087);
		emojiMap.put("[左哼哼]", R.drawable.f_static_088);
		emojiMap.put("[哈欠]", R.drawable.f_static_089);
		emojiMap.put("[快哭了]", R.drawable.f_static_090);
		emojiMap.put("[吓]", R.drawable.f_static_091);
		emojiMap.put("[篮球]", R.drawable.f_static_092);
		emojiMap.put("[乒乓球]", R.drawable.f_static_093);
		emojiMap.put("[NO]", R.drawable.f_static_094);
		emojiMap.put("[闭嘴]", R.drawable.f_static_106);
	}

	/**
	 * 注册登陆广播接收器
	 */
	private void registerLoginReceiver() {
		// The three actions must match the strings tested in messageHandler; the receiver is given
		// that Handler to pass matching Intents on.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.melderio.eventship.ACTION_LOGIN_SUCCESS");
		intentFilter.addAction("com.melderio.eventship.ACTION_LOGOUT_SUCCESS");
		intentFilter.addAction("com.melderio.eventship.ACTION_HISTORY_INVITE_CHANGED_NOTICE");
		AppUtil.registerAppReceiver(this, new TTSBasicBroadcastReceiver(this.messageHandler),
				intentFilter);
	}

	/**
	 * 注册通讯录监听器
	 */
	private void registerContactObservers() {
		// A null Handler means onChange is invoked on a binder thread, not the main thread. The
		// same observer is registered on four URIs with descendants included, so one address-book
		// edit can fire onChange several times, each starting its own reload.
		this.contactObserver = new ContactObserver(null);
		ContentResolver cr = this.getContentResolver();
		// 监听通讯录的改动
		cr.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
				this.contactObserver);
		cr.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true,
				this.contactObserver);
		cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				this.contactObserver);
		cr.registerContentObserver(ContactsContract.Data.CONTENT_URI, true,
				this.contactObserver);
	}

	/**
	 * 刷新并加载联系人和群组信息
	 */
	private synchronized void refreshContacts() {
		// With no logged-in user, both caches are emptied at once on the calling thread and no
		// thread is started.
		String uid = AuthStore.getUserId(this, null);
		if (uid == null) {
			this.setContactList((ArrayList<ContactInfo>) null);
			this.setContactMaps(null);
		} else {
			// Loading runs off the calling thread. The method's lock only covers starting the
			// thread, and each setter below takes the lock again for its own replacement.
			new Thread() {
				@Override
				public void run() {
					MyApplication.this.setLoading(true);
					try {
						setContactList(ContactLoader.loadContacts(MyApplication
								.getInstance()));
						setContactMaps(ContactLoader.loadGroups(MyApplication
								.getInstance()));
					} catch (Exception e) {
						// A failure in either loader is logged and swallowed; if loadGroups
						// throws, the contact list has already been replaced while the group maps
						// keep their old content.
						e.printStackTrace();
						LogUtils.logInfo(TAG, e.toString());
					} finally {
						// Placed in finally so the flag drops even when a loader throws.
						MyApplication.this.setLoading(false);
					}
				}
			}.start();
		}
	}

	/**
	 * 消息处理
	 */
	private Handler messageHandler = new Handler() {
		// Created during field initialization on the main thread, so messages are handled there;
		// msg.obj is expected to carry the broadcast Intent.
		public void handleMessage(Message msg) {
			Intent intent = (Intent) msg.obj;
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.melderio.eventship.ACTION_LOGIN_SUCCESS")
						|| action
								.equals("com.melderio.eventship.ACTION_HISTORY_INVITE_CHANGED_NOTICE")) {
					refreshContacts();
				} else if (action.equals("com.melderio.eventship.ACTION_LOGOUT_SUCCESS")) {
					// Logout empties both caches, after which both getters return null.
					setContactMaps(null);
					setContactList((ArrayList<ContactInfo>) null);
				}
			}
		};
	};

	/**
	 * 联系人监听器
	 */
	private final class ContactObserver extends ContentObserver {

		public ContactObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Any change under the observed URIs reloads both the contact list and the group list;
			// selfChange is ignored.
			refreshContacts();
		}

	}

}
