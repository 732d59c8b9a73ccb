/*
 * Lets the user pick event invitees from the phone's contacts. A background thread copies contacts
 * and groups from the application object into fields, and a Handler message then rebuilds the
 * group popup, the sectioned contact list and the row of selected bubbles on the UI thread. A
 * ContentObserver on four contacts provider URIs repeats that load whenever the address book
 * changes. Typing on the in-screen digit keypad drives ContactFilter, which matches digits against
 * the number and name-derived strings, highlights the match and, when nothing matches, offers the
 * typed text as a new number. Both adapters read one shared selection list; submitting it saves
 * invite history and returns numbers and names to the caller, sometimes after a confirmation
 * dialog about SMS to unregistered users.
 */
package com.melderio.eventship.activity.create;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyApplication;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.AnimationFactory;
import com.melderio.eventship.util.BitmapUtils;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.ContactSorter;
import com.melderio.eventship.util.ImageLoader3;
import com.melderio.eventship.util.InviteHistory;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.PinyinUtil;
import com.melderio.eventship.util.SetUtil;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.util.ViewUtils;
import com.melderio.eventship.javabean.ContactInfo;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;
import com.melderio.eventship.view.SideBar;
import com.melderio.eventship.view.stickylistheaders.StickyListHeadersAdapter;
import com.melderio.eventship.view.stickylistheaders.StickyListHeadersListView;
import com.melderio.eventship.viewadapter.QuickActionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 选择参与人界面
 */
public class CreateEventAttendersActivity extends MyBaseActivity implements View.OnClickListener{
	/** LOG TAG */
	private static final String TAG = CreateEventAttendersActivity.class
			.getSimpleName();

	/**
	 * Only GROUP_MODE_ALL is read in this class, as the starting value of selectedGroupIndex.
	 */
	private static final int GROUP_MODE_ALL = 0;
	private static final int GROUP_MODE_FILTERED = 1;
	private static final int CONTACT_MODE_NONE = 0;
	private static final int CONTACT_MODE_SELECTED = 1;

	/**
	 * Created on the UI thread, so every message from the loader threads is handled there. It runs
	 * after each contact load, the first one with arg1 0 and reloads with arg1 1. It rebuilds all
	 * three adapters from the fields that loadContactData filled, so it must not run before a load
	 * has finished.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// An empty list after loading usually means contacts could not be read, so the user is
			// shown a one-button hint about the contacts permission.
			if (CollectionUtil.isEmpty(contacts)) {
				ConfirmDialog
						.showConfirm(CreateEventAttendersActivity.this, "提醒",
								"联系人数据为空,请确认是否开启通讯录访问权限(小米等系统可在\"安全中心-授权管理-应用权限管理\"中设置)",
								null, null, "我知道了",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
			}

			// Popup labels take the form title(count). For example, a group titled Work with count
			// 3 is shown as Work(3).
			ArrayList<String> list = new ArrayList<String>(groupItems.size());
			for (HashMap<String, Object> item : groupItems) {
				String title = item.get("title").toString();
				int count = (Integer) item.get("count");
				list.add(title + "(" + count + ")");
			}
			// The highlighted row is selectedGroupIndex, so a reload keeps the popup marking the
			// group that was chosen before it.
			groupAdapter = new QuickActionAdapter(
					CreateEventAttendersActivity.this,
					list.toArray(new String[list.size()]), selectedGroupIndex);
			groupListView.setAdapter(groupAdapter);
			groupListView.setOnItemClickListener(groupClickListener);
			titleTextView.setEnabled(true);

			contactAdapter = new ContactSectionAdapter(
					CreateEventAttendersActivity.this, contacts);
			contactListView.setAdapter(contactAdapter);
			contactListView.setOnItemClickListener(contactClickListener);
			// 初始化已选的人员
			selectedAdapter = new SelectedContactAdapter(
					CreateEventAttendersActivity.this, selectedContacts);
			selectedGridView.setAdapter(selectedAdapter);
			selectedGridView.setOnItemClickListener(selectedClickListener);
			// selectedContacts may already hold entries that loadContactData rebuilt from
			// inviteeNumbers, so the invite button and the bubble row are sized from it here.
			final int size = selectedContacts.size();
			saveTextView.setText("邀请(" + size + ")");
			saveTextView.setEnabled(size > 0);
			// 控件宽度随已选人数变化
			selectedGridView.setColumnWidth(selectedItemWidth);
			selectedGridView.setNumColumns(size);
			selectedGridView.setHorizontalSpacing(0);
			// The grid has one column per selected contact, and its width is set by hand so that
			// it holds exactly that many cells. With 3 contacts and an item width of 100px, w =
			// 300 + 4 = 304.
			int w = size * selectedItemWidth + (size - 1) * 2;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					w, LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedGridView.setLayoutParams(params);
			selectedAdapter.notifyDataSetChanged();

			// The side bar passes a letter. Its char code is the section key, and
			// getPositionForSection scans the current list for the first row whose sort letter
			// starts with that character.
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
						@Override
						public void onTouchingLetterChanged(String s) {
							// 该字母首次出现的位置
							int position = contactAdapter.getPositionForSection(s
									.charAt(0));
							if (position != -1) {
								contactListView.setSelection(position);
							}
						}
					});

			// Closes the progress dialog that onCreate or ContactsObserver.onChange opened before
			// the load began.
			ProgressDialog.dismissProgress();

			searchEditText.requestFocus();

			// After a reload, the old filtered or group list refers to stale data, so the current
			// view is rebuilt from the fresh contacts.
			if (msg.arg1 == 1) {
				// A click on item 0, the "all contacts" entry that loadContactData always adds
				// first, resets the group view to the full list.
				if (selectedGroupIndex != 0) {
					groupListView.performItemClick(groupListView, 0,
							groupListView.getAdapter().getItemId(0));
				} else {
					// Clearing the text and then setting it again fires searchWatcher, so the
					// search is run again against the reloaded contacts.
					String s = searchEditText.getText().toString();
					searchEditText.setText("");
					searchEditText.setText(s);
				}
			}
		}
	};

	/** 搜索框输入监听器 */
	private TextWatcher searchWatcher = new TextWatcher() {
		// Each change to the search text, whether typed, deleted or set in code while this watcher
		// is attached, starts a new filter pass.
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (contactAdapter != null) {
				// The adapter is attached again before filtering, which makes the list pick up the
				// adapter's current data.
				contactListView.setAdapter(contactAdapter);
			}
			// Keeps the cursor at the end, because the keypad handlers replace the whole text with
			// setText.
			searchEditText.setSelection(s.length());
			contactAdapter.getFilter().filter(s);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	/** 分组列表弹出框Item选择监听器 */
	private AdapterView.OnItemClickListener groupClickListener = new AdapterView.OnItemClickListener() {
		// Runs when a row in the group popup is picked. Position 0 is "all contacts", which shows
		// the search box again. Any other position shows only the members of that group, with
		// search hidden.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 隐藏弹出窗口
			groupPopupWindow.dismiss();

			// 已选的项即当前项，直接返回
			if (selectedGroupIndex == position) {
				return;
			}

			// 重置所有联系人的匹配类型和输入内容
			for (ContactInfo c : contacts) {
				// Clears the match state that ContactFilter left on each contact, so getView stops
				// highlighting earlier matches.
				c.type = 0;
				c.input = "";
			}

			// The watcher is removed before the text is cleared, so clearing does not start a
			// filter pass against the full list.
			searchEditText.removeTextChangedListener(searchWatcher);
			searchEditText.setText("");

			// 设置标题显示为已选中的组名称
			selectedGroupIndex = position;
			groupAdapter.setSelectedIndex(position);
			HashMap<String, Object> item = groupItems.get(position);
			int groupId = (Integer) item.get("id");
			String groupTitle = item.get("title").toString();

			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.invite_friend));
			// Id -1 is the synthetic "all" item built in loadContactData. Every other id is a user
			// group id or 0 for the "ungrouped" item.
			if (groupId == -1) {
				sb.append("[全部]");
			} else {
				sb.append("[").append(groupTitle).append("]");
			}
			titleTextView.setText(sb.toString());

			// 根据模式填充数据
			if (groupId == -1) {
				// Only this branch attaches searchWatcher again, so the search stays off for as
				// long as a single group is shown.
				searchEditText.setVisibility(View.VISIBLE);
				contactAdapter.setContacts(contacts);
				contactAdapter.notifyDataSetChanged();
				searchEditText.addTextChangedListener(searchWatcher);
			} else {
				// Membership comes from the groupSet that loadContactData gave each contact.
				// Ungrouped contacts carry id 0, so they match the "ungrouped" item.
				searchEditText.setVisibility(View.GONE);
				ArrayList<ContactInfo> list = new ArrayList<ContactInfo>();
				for (ContactInfo c : contacts) {
					if (SetUtil.setContains(c.groupSet, groupId)) {
						list.add(c);
					}
				}
				contactAdapter.setContacts(list);
				contactAdapter.notifyDataSetChanged();
			}
		}
	};
	/** 联系人列表Item点击事件 */
	private AdapterView.OnItemClickListener contactClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position is an index into the adapter's current list, which may be filtered or
			// limited to one group, not into the activity's full contacts list.
			ContactInfo contact = (ContactInfo) contactAdapter.getItem(position);
			// 对没有电话号码或者电话号码不为手机号码的提示
			if (!StringUtil.isPhoneNumber(contact.number)) {
				ToastUtil.showToast(CreateEventAttendersActivity.this, getResources()
						.getString(R.string.phone_number_illegal),
						Toast.LENGTH_SHORT);
				return;
			}

			// 假如此contact已选，点击此contact则取消选中；假如未选则追加
			if (selectedContacts.contains(contact)) {
				// Clicking a contact toggles it. New picks go to the front, so the bubble row and
				// the saved history show the most recent pick first.
				selectedContacts.remove(contact);
			} else {
				selectedContacts.add(0, contact);
			}

			// 更新按钮显示
			final int size = selectedContacts.size();
			saveTextView.setText("邀请(" + size + ")");
			saveTextView.setEnabled(size > 0);
			// 更新已选气泡界面
			selectedAdapter.setContacts(selectedContacts);
			selectedGridView.setColumnWidth(selectedItemWidth);
			selectedGridView.setNumColumns(size);
			selectedGridView.setHorizontalSpacing(0);
			// Unlike the handler and selectedClickListener, this width adds no 2px gaps, and it
			// matches the spacing of 0 set just above it.
			int w = size * selectedItemWidth;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedGridView.setLayoutParams(params);
			selectedAdapter.notifyDataSetChanged();
			// 更新联系人列表
			contactAdapter.notifyDataSetChanged();

			// Once a search result has been picked, the search is reset so the next pick starts
			// from the full list. The existing comments here give the order of the steps.
			if (searchEditText.getVisibility() == View.VISIBLE
					&& !TextUtils.isEmpty(searchEditText.getText())) {
				// 取消输入监听，防止清空搜索内容时触发过滤
				searchEditText.removeTextChangedListener(searchWatcher);
				// 清空搜索内容
				searchEditText.setText("");
				// 重置ListView数据源
				contactAdapter.setContacts(contacts);
				contactAdapter.notifyDataSetChanged();
				// 定位到当前选中号码及其所在分段
				scrollToNumber(contact.number);
				// 恢复输入监听
				searchEditText.addTextChangedListener(searchWatcher);
			}
		}
	};
	/** 已选Item点击监听器 */
	private AdapterView.OnItemClickListener selectedClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping a bubble removes that contact from the selection. Both adapters are
			// refreshed, so the contact's checkbox in the main list is cleared as well.
			ContactInfo contact = (ContactInfo) selectedAdapter.getItem(position);
			selectedContacts.remove(contact);
			selectedAdapter.setContacts(selectedContacts);

			final int size = selectedContacts.size();
			saveTextView.setText("邀请(" + size + ")");
			saveTextView.setEnabled(size > 0);

			selectedGridView.setNumColumns(size);
			selectedGridView.setHorizontalSpacing(2);
			// This path uses a 2px spacing, so the width adds (size - 1) * 2. For 2 contacts at
			// 100px, w = 202.
			int w = size * selectedItemWidth + (size - 1) * 2;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedGridView.setLayoutParams(params);
			selectedAdapter.notifyDataSetChanged();
			contactAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Index into groupItems of the group being shown. Index 0 is always the "all contacts" entry.
	 */
	private int selectedGroupIndex = GROUP_MODE_ALL;

	/**
	 * Raw group maps taken from the application. Each map has the keys id, title and
	 * raw_contact_id_set.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	/**
	 * Items for the group popup, built by loadContactData, with the keys id, title and count, in
	 * the order all, user groups, ungrouped.
	 */
	private ArrayList<HashMap<String, Object>> groupItems;
	/**
	 * Full contact list, sorted with ContactSorter. The filter always searches this list, even
	 * after the adapter has been switched to a subset.
	 */
	private ArrayList<ContactInfo> contacts;
	/**
	 * The current selection, most recent first. SelectedContactAdapter holds this same list, and
	 * ContactSectionAdapter reads it to tick checkboxes.
	 */
	private ArrayList<ContactInfo> selectedContacts = new ArrayList<ContactInfo>();
	/**
	 * Filled by submitInvitees with numbers that have their country code removed. loadContactData
	 * also turns these entries back into selected contacts.
	 */
	private ArrayList<String> inviteeNumbers = new ArrayList<String>();
	private ArrayList<String> inviteeNames = new ArrayList<String>();

	private QuickActionAdapter groupAdapter;
	private ContactSectionAdapter contactAdapter;
	private SelectedContactAdapter selectedAdapter;

	private ImageView backImageView;// 返回按钮
	private TextView titleTextView;// 标题
	private EditText searchEditText; // 搜索框
	private StickyListHeadersListView contactListView;// 联系人列表
	private TextView createNewContactTextView;
	private SideBar sideBar;// 拼音侧边栏
	private View titleBarView;// 顶部标题栏
	private TextView addToContactTextView;
	private RelativeLayout addNewLayout;// 自增人
	private TextView addNewNumberTextView;// 自增人号码
	private ImageView addNewPhotoImageView;// 自增人头像
	private CheckBox addNewCheckBox;// 自增人 选中
	private LinearLayout addNewActionLayout;
	private GridView selectedGridView; // 选中的人
	private TextView saveTextView; // 邀请按钮

	private ViewGroup groupPopupContent;
	private PopupWindow groupPopupWindow;
	private int screenWidth;
	private int dropdownWidth;
	private ListView groupListView;

	private ContactsObserver contactsObserver; // 联系人数据变了监听

	private View keyboardView; // 键盘view
	private Animation showKeyboardAnim; // 键盘显示动画
	private Animation hideKeyboardAnim; // 键盘隐藏动画

	private ContactSorter contactComparator;

	/**
	 * Whether unregistered invitees should get an SMS. It is read from preferences in initData,
	 * and the confirmation dialog can change the stored value.
	 */
	private boolean allowUnregister = true;

	/**
	 * Width in pixels of one bubble in the selected grid, read from a dimension resource. All
	 * bubble-row width sums use it.
	 */
	private int selectedItemWidth;

	/**
	 * Button ids for the in-screen keypad. Each id lines up by index with KEYBOARD_LABELS, so both
	 * arrays must keep the same length and order.
	 */
	private static final int[] KEYBOARD_IDS = {
			R.id.keyboard_num1, R.id.keyboard_num2,
			R.id.keyboard_num3, R.id.keyboard_num4,
			R.id.keyboard_num5, R.id.keyboard_num6,
			R.id.keyboard_num7, R.id.keyboard_num8,
			R.id.keyboard_num9, R.id.keyboard_star,
			R.id.keyboard_num0 };

	private static final String[] KEYBOARD_LABELS = new String[] { "1", "2",
			"3", "4", "5", "6", "7", "8", "9", "*", "0" };

	/**
	 * Maps a keypad button's view id to the text it appends. It is filled in initKeyboard.
	 */
	private SparseArray<String> keyboardMap = new SparseArray<String>();

	/**
	 * Set each time showConfirmDialog builds its layout. onClick toggles it when its row is
	 * tapped.
	 */
	private CheckBox confirmCheckBox;

	private ImageButton deleteButton;// 删除按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event_attender_view);

		/*
		 * 当联系人数据变化时，重新加载，保证通讯录有改变能够实时更新
		 */
		contactsObserver = new ContactsObserver(handler);
		// The observer is registered on phone, group, contact and data URIs, each with descendants
		// included. Because the observer was built with the UI Handler, onChange runs on the UI
		// thread.
		ContentResolver conResolver = getContentResolver();
		conResolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true,
				contactsObserver);
		conResolver.registerContentObserver(ContactsContract.Groups.CONTENT_URI, true,
				contactsObserver);
		conResolver.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
				contactsObserver);
		conResolver.registerContentObserver(ContactsContract.Data.CONTENT_URI, true,
				contactsObserver);

		// The progress dialog stays open until the handler dismisses it after the first load.
		ProgressDialog.showProgressRes(CreateEventAttendersActivity.this,
				R.string.loading_contact_data, false, true);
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

	@Override
	protected void onDestroy() {
		// Unregistering here stops the observer from starting reloads into a finished activity.
		getContentResolver().unregisterContentObserver(contactsObserver);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = false;
		// When the search box has focus, Back only clears that focus, which hides the in-screen
		// keypad through the focus listener, and the activity stays open.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& searchEditText.hasFocus()) {
			searchEditText.clearFocus();
			res = true;
		} else {
			res = super.dispatchKeyEvent(event);
		}
		return res;
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.create_event_attender_view_back_imageview);
		backImageView.setOnClickListener(this);

		titleBarView = findViewById(R.id.create_event_attender_view_top_rl);

		// The group popup's content is inflated once here. Its list gets an adapter each time the
		// handler rebuilds the group items.
		groupPopupContent = (ViewGroup) View.inflate(this,
				R.layout.quick_action_view, null);
		groupListView = (ListView) groupPopupContent
				.findViewById(R.id.quick_action_view_listview);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels; // 屏幕宽度（像素）
		dropdownWidth = (int) getResources().getDimension(R.dimen.title_dropdown_width);
		// The popup is focusable and touchable outside its bounds, so a tap outside it closes it.
		groupPopupWindow = new PopupWindow(groupPopupContent, dropdownWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		groupPopupWindow.setBackgroundDrawable(new ColorDrawable(0));// 不添加黑色边框
		groupPopupWindow.setOutsideTouchable(true);

		titleTextView = (TextView) findViewById(R.id.create_event_attender_view_title_textview);
		titleTextView.setText(getString(R.string.invite_friend) + "[全部]");
		titleTextView.setOnClickListener(this);
		// The title opens the group popup, so it stays disabled until the handler has built the
		// group items.
		titleTextView.setEnabled(false);

		searchEditText = (EditText) findViewById(R.id.create_event_attender_view_edittext);
		searchEditText.addTextChangedListener(searchWatcher);
		// The input type is briefly set to TYPE_NULL while the touch is passed on, so the tap
		// moves the cursor and gives focus without opening the system keyboard. Text is entered
		// only through the in-screen keypad. Returning true stops further handling of the event.
		searchEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int inType = searchEditText.getInputType(); // backup the input
															// type
				searchEditText.setInputType(InputType.TYPE_NULL); // disable
																	// soft
																	// input
				searchEditText.onTouchEvent(event); // call native handler
				searchEditText.setInputType(inType); // restore input type
				return true;
			}
		});
		// Focus decides whether the in-screen keypad is shown, so any clearFocus call in this
		// class also hides it.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LogUtils.logInfo(TAG, "searchEditText:" + hasFocus);
				if (hasFocus) {
					showKeyboard();
				} else {
					hideKeyboard();
				}
			}
		});
		// 输入框失去焦点
		findViewById(R.id.create_event_attender_view_clearfocus_view).requestFocus();

		// 点击上面空白页面searchEditText失去焦点
		findViewById(R.id.f_event_create_view_who_result_rl)
				.setOnTouchListener(new View.OnTouchListener() {
					// These touch listeners return false, so the touched view still gets the event
					// after focus is cleared.
					public boolean onTouch(View v, MotionEvent event) {
						searchEditText.clearFocus(); // 失去焦点
						return false;
					}
				});

		// 添加的新联系人布局
		addNewLayout = (RelativeLayout) findViewById(R.id.create_event_attender_view_addnew_rl);
		addNewNumberTextView = (TextView) findViewById(R.id.create_event_attender_view_addnew_number_textview);
		addNewPhotoImageView = (ImageView) findViewById(R.id.create_event_attender_view_addnew_photo_imageview);
		addNewCheckBox = (CheckBox) findViewById(R.id.create_event_attender_view_addnew_checkbox);
		addNewLayout.setOnClickListener(this);
		addNewLayout.setVisibility(View.GONE);
		addNewNumberTextView.setVisibility(View.GONE);
		addNewPhotoImageView.setVisibility(View.GONE);
		addNewCheckBox.setVisibility(View.GONE);

		// 更多选项布局
		addNewActionLayout = (LinearLayout) findViewById(R.id.create_event_attender_view_addnew_action_ll);
		createNewContactTextView = (TextView) findViewById(R.id.create_event_attender_view_create_new_contact_textview);
		addToContactTextView = (TextView) findViewById(R.id.create_event_attender_view_add_to_already_contact_textview);
		createNewContactTextView.setOnClickListener(this);
		addToContactTextView.setOnClickListener(this);
		addNewActionLayout.setVisibility(View.GONE);

		contactListView = (StickyListHeadersListView) findViewById(R.id.create_event_attender_view_stickylistheaderlistview);

		// 联系人区域点击
		contactListView.getWrappedList().setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						searchEditText.clearFocus();
						return false;
					}
				});

		sideBar = (SideBar) findViewById(R.id.create_event_attender_view_sidebar);

		TextView textView = (TextView) findViewById(R.id.create_event_attender_view_sidebar_prompt_textview);
		sideBar.setTextView(textView);

		keyboardView = findViewById(R.id.create_event_attender_view_keyboard);
		keyboardView.setVisibility(View.GONE);
		// The slide-up animation keeps its end state through fillAfter. The slide-down one runs
		// while the view is set to GONE.
		showKeyboardAnim = AnimationFactory.createSlideUp(100L);
		showKeyboardAnim.setFillAfter(true);
		hideKeyboardAnim = AnimationFactory.createSlideDown(200L);

		selectedGridView = (GridView) findViewById(R.id.create_event_attender_view_selected_gridview);
		saveTextView = (TextView) findViewById(R.id.create_event_attender_view_save_textview);
		saveTextView.setOnClickListener(this);
		saveTextView.setEnabled(false);
	}

	private void initData() {
		// Starting value for the SMS choice. The default is true when the preference has never
		// been saved.
		allowUnregister = SettingsPrefs.getBoolean(this,
				"setting_default_send_sms_to_unregister", true);

		contactComparator = new ContactSorter();// 创建一个汉字拼音比较器

		// This runs before the load starts, because the handler reads the item width when it sizes
		// the grid.
		selectedItemWidth = (int) getResources().getDimension(R.dimen.invite_choose_gridview_width);

		// The comparator has been created first, because loadContactData sorts with it on the
		// loader thread.
		initKeyboard();
		loadContactsAsync();
	}

	/** 初始化键盘 */
	private void initKeyboard() {
		// Both arrays hold 11 entries, so each keypad id gets the label at the same index.
		final int length = KEYBOARD_IDS.length;
		for (int i = 0; i < length; i++) {
			keyboardMap.put(KEYBOARD_IDS[i], KEYBOARD_LABELS[i]);
		}
		deleteButton = (ImageButton) findViewById(R.id.keyboard_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the last character, or nothing when the field is empty. setText then
				// fires searchWatcher, which filters again.
				StringBuffer sb = new StringBuffer(searchEditText.getText()
						.toString());
				if (sb != null && sb.length() > 0) {
					sb.deleteCharAt(sb.length() - 1);
				}
				searchEditText.setText(sb.toString());
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				searchEditText.setText("");
				return true;
			}
		});
		// Each key appends its label from keyboardMap. For example, pressing the 5 key after "13"
		// sets the text to "135" and starts a filter pass.
		for (int i = 0, l = KEYBOARD_IDS.length; i < l; i++) {
			ImageButton key = (ImageButton) findViewById(KEYBOARD_IDS[i]);
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StringBuffer sb = new StringBuffer(searchEditText.getText()
							.toString()).append(keyboardMap.get(v.getId()));
					searchEditText.setText(sb.toString());
				}
			});
		}

	}

	/**
	 * The load runs off the UI thread because it may wait on the application's own loading. The
	 * results reach the handler as a message.
	 */
	private void loadContactsAsync() {
		new Thread() {
			@Override
			public void run() {
				loadContactData();

				Message msg = handler.obtainMessage();
				msg.what = 1;
				msg.arg1 = 0; // 首次创建
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 加载联系人和分组数据
	 */
	@SuppressWarnings("unchecked")
	private synchronized void loadContactData() {
		// synchronized on the activity, so the first load and an observer reload never rebuild the
		// shared fields at the same time.
		MyApplication app = MyApplication.getInstance();
		// Checks every 50ms until the application reports that it is no longer loading, so the
		// lists read below are complete.
		while (app.isLoading()) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The lists come from the application by reference, so the groupSet values and sorting
		// done below change the same ContactInfo objects that the application holds.
		groups = app.getContactMaps();

		contacts = app.getContactList();
		if (contacts == null) {
			contacts = new ArrayList<ContactInfo>();
		}

		// Each contact gets a groupSet with the ids of the groups whose raw contact id set
		// contains its raw id. A contact in no group gets id 0 and is counted as ungrouped.
		if (!CollectionUtil.isEmpty(groups)) {
			int ungroupedCount = 0;

			for (ContactInfo contact : contacts) {
				contact.groupSet = new HashSet<Integer>();

				// 默认不在任何用户分组
				boolean hasPerson = false;
				for (HashMap<String, Object> g : groups) {
					// 原始联系人属于某个分组
					if (SetUtil.setContains(
							(HashSet<Long>) g.get("raw_contact_id_set"),
							contact.rawContactID)) {
						contact.groupSet.add((Integer) g.get("id"));
						// 设置标志位，不在“未分组”分组下
						hasPerson = true;
					}
				}
				// 若没有在任何用户分组下，则将其添加到未分组分组下
				if (!hasPerson) {
					contact.groupSet.add(0);
					ungroupedCount++;
				}
			}

			// 初始化分组
			groupItems = new ArrayList<HashMap<String, Object>>();

			// 创建全部联系人分组
			HashMap<String, Object> item = new HashMap<String, Object>();
			// Id -1 marks the "all contacts" item, which is always first. Its count is the full
			// list size.
			item.put("id", -1);
			item.put("title", "全部联系人");
			item.put("count", CollectionUtil.size(contacts));
			groupItems.add(item);
			// 拷贝用户定义的分组
			for (HashMap<String, Object> g : groups) {
				int id = (Integer) g.get("id");
				String title = g.get("title").toString();

				int cnt = 0;
				for (ContactInfo contact : contacts) {
					if (SetUtil.setContains(contact.groupSet, id)) {
						cnt++;
					}
				}

				// Groups with no members get no popup item. For example, 10 contacts with 3 in
				// group 5 and 7 in none give all(10), the group(3) and ungrouped(7).
				if (cnt > 0) {
					item = new HashMap<String, Object>();
					item.put("id", id);
					item.put("title", title);
					item.put("count", cnt);
					groupItems.add(item);
				}
			}
			// 创建“未分组”分组
			if (ungroupedCount > 0) {
				// The "ungrouped" item is added last and only when some contact belongs to no
				// group.
				item = new HashMap<String, Object>();
				item.put("id", 0);
				item.put("title", "未分组");
				item.put("count", ungroupedCount);
				groupItems.add(item);
			}

		} else {
			// With no groups, every contact goes into id 0, so the popup shows just "all" and
			// "ungrouped" with equal counts.
			groupItems = new ArrayList<HashMap<String, Object>>();
			int ungroupedCount = 0;
			for (ContactInfo contact : contacts) {
				contact.groupSet = new HashSet<Integer>();
				contact.groupSet.add(0);
				ungroupedCount++;
			}
			// 创建全部联系人分组
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("id", -1);
			item.put("title", "全部联系人");
			item.put("count", CollectionUtil.size(contacts));
			groupItems.add(item);
			// 创建“未分组”分组
			if (ungroupedCount > 0) {
				item = new HashMap<String, Object>();
				item.put("id", 0);
				item.put("title", "未分组");
				item.put("count", ungroupedCount);
				groupItems.add(item);
			}
		}

		// 排序
		Collections.sort(contacts, contactComparator);

		// With the list sorted, each number from inviteeNumbers becomes a selection. The first
		// contact with an equal number is used; otherwise a placeholder is made whose name is the
		// number. The selections are added to what selectedContacts already holds.
		for (String n : inviteeNumbers) {
			boolean inContacts = false;
			for (ContactInfo contact : contacts) {
				if (n.equals(contact.number)) {
					selectedContacts.add(contact);
					inContacts = true;
					break;
				}
			}
			if (!inContacts) {
				ContactInfo contact = new ContactInfo();
				contact.name = n;
				contact.number = n;
				selectedContacts.add(contact);
			}
		}
	}

	/* **************************** 事件监听器 **************************** */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_event_attender_view_back_imageview:
			finish();
			break;
		case R.id.create_event_attender_view_title_textview:
			searchEditText.clearFocus();
			// Centers the popup under the title bar. With a 1080px screen and a 400px dropdown,
			// the x offset is 340.
			groupPopupWindow.showAsDropDown(titleBarView, (screenWidth - dropdownWidth) / 2, 0);
			break;
		case R.id.create_event_attender_view_save_textview:
			submitInvitees();
			break;
		case R.id.create_event_attender_view_addnew_rl: {
			// Toggles the typed number shown in the "add new" panel, which publishResults displays
			// when a search matches no contact.
			String candidate = addNewNumberTextView.getText().toString();
			// 对没有电话号码或者电话号码不为手机号码的提示
			if (!StringUtil.isPhoneNumber(candidate)) {
				ToastUtil.showToast(CreateEventAttendersActivity.this, getResources()
						.getString(R.string.phone_number_illegal),
						Toast.LENGTH_SHORT);
				return;
			}

			// A match is removed inside the loop and the loop stops at once, so the list is not
			// changed while it is still being iterated.
			boolean found = false;
			for (ContactInfo contact : selectedContacts) {
				if (contact.number.equals(candidate)) {
					selectedContacts.remove(contact);
					addNewCheckBox.setChecked(false);
					found = true;
					break;
				}
			}
			if (!found) {
				// The placeholder uses "#" as its sort letter and a last-contact time of 0, and
				// goes to the front like other new picks.
				ContactInfo contact = new ContactInfo();
				contact.name = candidate;
				contact.number = candidate;
				contact.lastConectTime = 0L;// 添加最近联系人的时间
				contact.sortLetters = "#";
				selectedContacts.add(0, contact);
				addNewCheckBox.setChecked(true);
			}

			// 更新按钮显示
			final int size = selectedContacts.size();
			saveTextView.setText("邀请(" + size + ")");
			saveTextView.setEnabled(size > 0);

			// 更新已选气泡界面
			selectedAdapter.setContacts(selectedContacts);
			selectedGridView.setColumnWidth(selectedItemWidth);
			selectedGridView.setNumColumns(size);
			selectedGridView.setHorizontalSpacing(0);
			// Same width rule as a contact click: size * selectedItemWidth with no spacing.
			int w = size * selectedItemWidth;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					w, LinearLayout.LayoutParams.WRAP_CONTENT);
			selectedGridView.setLayoutParams(params);
			selectedAdapter.notifyDataSetChanged();

			// 隐藏该panel
			hideAddNewPanel();
			// The search text is cleared with the watcher removed, then the full list is restored
			// by hand. This skips a filter pass that would show the panel again.
			searchEditText.removeTextChangedListener(searchWatcher);
			searchEditText.setText("");

			// 重置数据源
			contactAdapter.setContacts(contacts);
			contactAdapter.notifyDataSetChanged();
			// 恢复输入框监听器
			searchEditText.addTextChangedListener(searchWatcher);
		}

			break;
		case R.id.create_event_attender_view_create_new_contact_textview: {
			// 创建新联系人
			Intent i = new Intent(Intent.ACTION_INSERT);
			// Opens the system's new-contact screen with the typed number filled in. The result
			// comes back to this activity only through the ContentObserver reload.
			i.setType(ContactsContract.Contacts.CONTENT_TYPE);
			i.putExtra(ContactsContract.Intents.Insert.PHONE, addNewNumberTextView.getText().toString());
			startActivity(i);
		}
			break;
		case R.id.create_event_attender_view_add_to_already_contact_textview: {
			// 进入联系人列表
			Intent i = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			// Request code 0 is handled in onActivityResult, which opens the picked contact for
			// editing.
			startActivityForResult(i, 0);
		}
			break;
		case R.id.dialog_content_with_optional_view_optioinas_ll:
			// Lets a tap on the whole option row in the confirmation dialog toggle its "don't
			// remind again" checkbox.
			if (confirmCheckBox.isChecked()) {
				confirmCheckBox.setChecked(false);
			} else {
				confirmCheckBox.setChecked(true);
			}
			break;
		}
	}

	private void submitInvitees() {
		// Builds the result lists, saves history and then either asks the user about SMS or
		// returns at once. With nothing selected it shows a toast and finishes without setting a
		// result.
		if (selectedContacts.size() != 0) {
			// 重置result
			inviteeNumbers.clear();
			inviteeNames.clear();
			// 把已选联系人添加到邀请历史列表
			ArrayList<HashMap<String, Object>> contactsForHistory = new ArrayList<HashMap<String, Object>>();
			// History entries keep the raw number and name. The returned lists are normalized with
			// StringUtil.
			for (ContactInfo c : selectedContacts) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("number", c.number);
				item.put("name", c.name);
				contactsForHistory.add(item);

				inviteeNumbers.add(StringUtil.removeCountryCode(c.number));
				inviteeNames.add(StringUtil.removePunctuation(c.name));
			}
			// selectedContacts is most recent first, so reversing it hands the history the picks
			// in the order they were made.
			Collections.reverse(contactsForHistory);

			InviteHistory.saveHistory(CreateEventAttendersActivity.this,
					contactsForHistory);

			// 通知邀请历史已变化
			sendBroadcast(new Intent("com.melderio.eventship.ACTION_HISTORY_INVITE_CHANGED_NOTICE"));
			// 首次提示
			if (SettingsPrefs.getBoolean(this,
					"setting_confirm_attender_msg", true)) {
				// The dialog finishes the activity itself from both of its buttons, so nothing
				// after this call sets a result.
				showConfirmDialog();
			} else {
				// Without the dialog, the stored preference read in initData decides
				// allow_unregister.
				if (!allowUnregister) {
					ToastUtil.showToast(this, "未注册的用户将无法收到邀请.",
							Toast.LENGTH_SHORT);
				}
				// The caller gets allow_unregister plus two lists in the same order, so invitees
				// and invitees_name line up by index.
				Intent result = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("allow_unregister",
						allowUnregister);
				bundle.putStringArrayList("invitees",
						inviteeNumbers);
				bundle.putStringArrayList("invitees_name",
						inviteeNames);
				result.putExtras(bundle);
				setResult(RESULT_OK, result);
				finish();
			}
		} else {
			// Any history from an earlier submit stays as it was, because this branch writes
			// nothing.
			ToastUtil.showToast(this, "尚未添加参与人.",
					Toast.LENGTH_SHORT);
			// 假如不需要邀请直接finish，不保存此次添加的未注册用户
			finish();
		}
	}

	/**
	 * Builds a two-button dialog that cannot be cancelled, so the activity ends only through Send
	 * or Cancel. Both buttons return the invitees and differ only in the allow_unregister flag
	 * they send and store.
	 */
	private void showConfirmDialog() {
		ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
		builder.setTitle(R.string.prompt);
		View layout = View.inflate(this,
				R.layout.dialog_content_with_optional_view, null);
		TextView textView = (TextView) layout
				.findViewById(R.id.dialog_contetn_with_optional_view_message_textview);
		LinearLayout select = (LinearLayout) layout
				.findViewById(R.id.dialog_content_with_optional_view_optioinas_ll);
		confirmCheckBox = (CheckBox) layout
				.findViewById(R.id.dialog_content_with_optional_view_checkbox);

		// The checkbox always starts unchecked and only changes through onClick on the option row.
		confirmCheckBox.setChecked(false);// 默认不勾选“不再提醒”
		textView.setText("对于尚未注册的参与人，将通过系统短信发送邀请给TA?");
		select.setOnClickListener(this);
		builder.setCustomView(layout);
		builder.setNegativeButton(R.string.send_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// When "don't remind again" is ticked, the dialog is switched off and
						// sending SMS to unregistered users becomes off by default. The next
						// submit then skips the dialog and uses false.
						if (confirmCheckBox.isChecked()) {
							// 不再提醒
							SettingsPrefs.putBoolean(
									CreateEventAttendersActivity.this,
									"setting_confirm_attender_msg",
									false);
							// 下次默认不发送短信
							SettingsPrefs
									.putBoolean(
											CreateEventAttendersActivity.this,
											"setting_default_send_sms_to_unregister",
											false);
						}
						// Cancel still returns the invitees; it only sends allow_unregister as
						// false.
						ToastUtil.showToast(CreateEventAttendersActivity.this, "未注册的用户将无法收到邀请.",
								Toast.LENGTH_SHORT);
						// 发送邀请
						Intent result = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean(
								"allow_unregister", false);
						bundle.putStringArrayList(
								"invitees",
								inviteeNumbers);
						bundle.putStringArrayList(
								"invitees_name", inviteeNames);
						result.putExtras(bundle);
						setResult(RESULT_OK, result);
						finish();
					}
				});
		builder.setPositiveButton(R.string.send,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Same as the Cancel button, except that the stored default and the
						// returned flag are both true.
						if (confirmCheckBox.isChecked()) {
							// 不再提醒
							SettingsPrefs.putBoolean(
									CreateEventAttendersActivity.this,
									"setting_confirm_attender_msg",
									false);
							// 下次默认短信发送
							SettingsPrefs
									.putBoolean(
											CreateEventAttendersActivity.this,
											"setting_default_send_sms_to_unregister",
											true);
						}
						// 发送邀请
						Intent result = new Intent();
						Bundle bundle = new Bundle();
						bundle.putBoolean(
								"allow_unregister", true);
						bundle.putStringArrayList(
								"invitees",
								inviteeNumbers);
						bundle.putStringArrayList(
								"invitees_name", inviteeNames);
						result.putExtras(bundle);
						setResult(RESULT_OK, result);
						finish();
					}
				});
		// Touches outside the dialog and the Back key are both turned off, so a button press is
		// the only way out.
		ConfirmDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * True while the in-screen keypad is visible.
	 */
	public boolean isKeyboardShown() {
		return keyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * The animation is started before the view is set to GONE, so the slide-down can play as the
	 * keypad hides.
	 */
	public void hideKeyboard() {
		keyboardView.setAnimation(hideKeyboardAnim);
		hideKeyboardAnim.startNow();
		keyboardView.setVisibility(View.GONE);
	}

	/**
	 * The view must be visible before the slide-up starts, or the animation would not show.
	 */
	public void showKeyboard() {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setAnimation(showKeyboardAnim);
		showKeyboardAnim.startNow();
	}

	/** 重置添加号码的panel */
	private void hideAddNewPanel() {
		// Also unticks the checkbox, so the next time the panel is shown it starts from the
		// selection check in publishResults.
		addNewLayout.setVisibility(View.GONE);
		addNewNumberTextView.setVisibility(View.GONE);
		addNewPhotoImageView.setVisibility(View.GONE);
		addNewCheckBox.setChecked(false);
		addNewCheckBox.setVisibility(View.GONE);
		addNewActionLayout.setVisibility(View.GONE);
	}

	/**
	 * 给定号码，在联系人列表找到该号码的位置，并定位分段到该号码
	 * 
	 * @param number
	 */
	private void scrollToNumber(String number) {
		// Searches the activity's full sorted list, which is what the adapter shows again right
		// before this call. The list jumps to the first contact with an equal number. If none has
		// that number, the list stays where it is.
		int n = contacts.size();
		for (int i = 0; i < n; i++) {
			if (contacts.get(i).number.equals(number)) {
				int p = i;
				contactListView.setSelection(p);
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 填充邀请的人的通讯录
			case 0: {
				// The picked contact's id is put into a contact URI. The "phone" extra carries
				// the number typed in the search box.
				Uri result = data.getData();

				// Reads the contact id from the last segment of the returned URI and builds the
				// edit URI from it.
				long id = ContentUris.parseId(result);

				Intent i = new Intent(Intent.ACTION_EDIT,
						Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id)));
				i.putExtra("phone", addNewNumberTextView.getText().toString());

				startActivity(i);
			}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Backs the sticky-header contact list. Rows are grouped by the first character of
	 * sortLetters, the side bar jumps by that character, and ContactFilter swaps this adapter's
	 * list for search results.
	 */
	public class ContactSectionAdapter extends BaseAdapter implements SectionIndexer, StickyListHeadersAdapter {
		/**
		 * Created on first use by getFilter and reused afterwards.
		 */
		private ContactFilter filter;

		private LayoutInflater inflater;
		/** 联系人列表数据源 */
		private ArrayList<ContactInfo> contacts;
		/** 图标加载器 */
		private ImageLoader3 imageLoader;

		/**
		 * The list passed in is kept by reference. setContacts and publishResults replace that
		 * reference later without copying.
		 */
		public ContactSectionAdapter(Context context,
				ArrayList<ContactInfo> contacts) {
			this.inflater = LayoutInflater.from(context);
			this.contacts = contacts;
			// Every loaded photo is cropped to a circle before display, with a default person icon
			// as the placeholder.
			imageLoader = new ImageLoader3(context,
					R.drawable.icon_person_logo_default);
			// 对图像的一些处理，这里代表将图片处理成圆形
			imageLoader.setBitmapProcessor(new ImageLoader3.BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap bitmap) {
					return BitmapUtils.toCircle(bitmap);
				}
			});
		}

		/**
		 * The caller must call notifyDataSetChanged afterwards. This method only swaps the
		 * reference.
		 */
		public void setContacts(ArrayList<ContactInfo> contacts) {
			this.contacts = contacts;
		}

		/**
		 * Both getters return the list currently shown, which may be filtered, not the activity's
		 * full list.
		 */
		public ArrayList<ContactInfo> getContacts() {
			return contacts;
		}

		public ArrayList<ContactInfo> getAllContacts() {
			return contacts;
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(contacts);
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list. For any other list the position must be in range.
			return CollectionUtil.isEmpty(contacts) ? null : contacts
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and findViewCached caches the child views on each row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listview_item_contact,
						parent, false);
			}

			ImageView photo = (ImageView) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_photo_imageview);
			CheckBox check = (CheckBox) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_checkbox);
			TextView name = (TextView) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_name_textview);
			TextView number = (TextView) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_number_textview);
			TextView tip = (TextView) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_pinyin_textview);

			// The match type and input were set on the contact by ContactFilter and cleared by the
			// group picker. They choose which field gets highlighted below.
			ContactInfo contact = contacts.get(position);
			name.setText(contact.name);
			imageLoader.display(photo, contact.photoID);

			// 根据匹配类型高亮号码或拼音中匹配的部分
			switch (contact.type) {
			// Type 1 is a number match, so the matched digits in the number are highlighted and
			// the pinyin is shown as is.
			case 1:
				number.setText(highlightMatch(contact.number, null,
						contact.input, null, contact.type));
				tip.setText(contact.namePy);
				break;
			// Type 2 matched nameToNumber, so the pinyin line is highlighted with letter classes
			// built from the digits.
			case 2:
				number.setText(contact.number);
				tip.setText(highlightMatch(contact.namePy, null, contact.input,
						contact.nameToNumber, contact.type));
				break;
			// Type 4 matched initNameToNumber. The initials are passed as text and the full pinyin
			// as the second argument, so the full pinyin is what gets highlighted.
			case 4:
				number.setText(contact.number);
				tip.setText(highlightMatch(contact.initNamePy, contact.namePy,
						contact.input, contact.initNameToNumber, contact.type));
				break;
			default:
				number.setText(contact.number);
				tip.setText(contact.namePy);
				break;
			}

			// 假如此contact已选，设置checkbox选中
			check.setChecked(selectedContacts.contains(contact));
			return convertView;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.listview_item_contact_header, parent, false);
			}
			// The header shows the whole sortLetters string of the first row in its section.
			String sortStr = contacts.get(position).sortLetters;
			TextView textView = (TextView) ViewUtils.findViewCached(convertView,
					R.id.listview_item_contact_header_textview);
			textView.setText(sortStr);

			return convertView;
		}

		/**
		 * Rows with the same first sort character share a header. For example, "A" gives id 65.
		 */
		@Override
		public long getHeaderId(int position) {
			// 返回分组所表示的字母字符的ascii码表示的int值
			return contacts.get(position).sortLetters.subSequence(0, 1).charAt(
					0);
		}

		/**
		 * 将文本中匹配的部分高亮显示<font color=#ffbb33></font>
		 * 
		 * @param text
		 *            源头串
		 * @param input
		 *            匹配的字符串
		 * @return 返回的是处理好的字符串
		 */
		private CharSequence highlightMatch(String text, String initNamePy,
				String input, String initNameToNumber, int type) {
			// Returns null for any type other than 1, 2 or 4. getView calls it only with those
			// types.
			Spanned s = null;
			switch (type) {
			// Wraps the first literal occurrence of input in a colored font tag. Pattern.quote
			// lets a typed "*" match literally. For example, "13800138000" with input "800"
			// becomes 13<font>800</font>138000.
			case 1: {
				String rep = "<font color=#ffbb33>" + "$1" + "</font>";
				s = Html
						.fromHtml(text.replaceFirst("(" + Pattern.quote(input) + ")", rep));
			}
				break;
			case 2: {
				// 把input转化成每个数字对应字母加上[]的字符串用来匹配
				StringBuffer sb = new StringBuffer();
				try {
					// Each digit becomes a bracketed letter class taken from
					// PinyinUtil.DIGIT_LETTERS at index char - 50, so '2' (code 50) reads index 0
					// and '3' reads index 1. Any exception stops the loop, and the classes built
					// so far are used.
					for (int i = 0; i < input.length(); i++) {
						sb.append("["
								+ PinyinUtil.DIGIT_LETTERS[input.charAt(i) - 50]
								+ "]");
					}
				} catch (Exception e) {
				}
				// The first run of text matching the letter classes is shown in bold and color.
				String rep = "<b><font color=#ffbb33>" + "$1" + "</font></b>";
				s = Html.fromHtml(text
						.replaceFirst("(" + sb + ")", rep));
			}
				break;
			// Finds where input starts in initNameToNumber and takes the same span of the
			// initials. Then it walks the full pinyin and highlights each needed character in
			// order, each one only once. For example, initials "zs" and pinyin "zhangsan"
			// highlight the z at index 0 and the s at index 5.
			case 4: {
				// 查找input在initNameToNumber中的位置，在text中取相同位置、长度为input.length的字符逐个匹配
				int intent = initNameToNumber.indexOf(input);
				// 需要匹配的字符
				char[] initNameToNumberInput = text.substring(intent,
						intent + input.length()).toCharArray();
				char[] namePyTemp = initNamePy.toCharArray();
				int k = 0;
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < initNamePy.length(); i++) {
					if (k < initNameToNumberInput.length
							&& namePyTemp[i] == initNameToNumberInput[k]) {
						// 只匹配一次，防止aa之于(aaa)标红的情况出现
						k++;
						sb.append("<b><font color=#ffbb33>" + namePyTemp[i]
								+ "</font></b>");
					} else {
						sb.append(namePyTemp[i]);
					}
				}
				s = Html.fromHtml(sb.toString());
			}
				break;
			}
			return s;
		}

		/**
		 * The filter is created lazily, and the same instance is used for every search.
		 */
		public Filter getFilter() {
			if (filter == null)
				filter = new ContactFilter();
			return filter;
		}

		@Override
		public Object[] getSections() {
			// No section labels are given, so the section indexer is used only through the two
			// position methods below.
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// A linear scan that compares the uppercased first sort character with the char code
			// passed in. It returns -1 when no row starts with that character, and the side bar
			// listener then does not scroll.
			for (int i = 0, len = getCount(); i < len; i++) {
				String sortStr = contacts.get(i).sortLetters;
				char firstChar = sortStr.toUpperCase(Locale.getDefault())
						.charAt(0);
				if (firstChar == sectionIndex) {
					return i;
				}
			}

			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// The section of a row is the char code of its first sort character, the same key
			// getHeaderId uses.
			return contacts.get(position).sortLetters.charAt(0);
		}

		// 搜索的输入框内容
		class ContactFilter extends Filter {
			/**
			 * Runs a search over the activity's full list each time the text changes. It marks
			 * each hit with a match type and the typed input, and orders the hits by match type
			 * and then by last-contact time.
			 */
			@Override
			protected FilterResults performFiltering(
					CharSequence constraint) {
				FilterResults result = new FilterResults();
				// The search always reads the activity's full list, not the adapter's current one,
				// so a search never narrows an earlier result.
				ArrayList<ContactInfo> original = CreateEventAttendersActivity.this.contacts;
				ArrayList<ContactInfo> newValues = new ArrayList<ContactInfo>();

				// 将输入内容与相关数据进行匹配，将匹配的联系人存入列表中
				for (ContactInfo c : original) {
					// The checks run in order of priority, so each contact gets one type: 4 for
					// initNameToNumber, 2 for nameToNumber, 1 for the number.
					if (c.initNameToNumber.contains(constraint)) {
						c.type = 4; // 姓名首字母+电话号码+相同起始点
						c.input = constraint.toString();
						newValues.add(c);
					} else if (c.nameToNumber.contains(constraint)) {
						// Type 2 is given only when the first typed character also appears in
						// initNameToNumber. Otherwise the contact is left out, even if its number
						// contains the input.
						char[] t = c.initNameToNumber.toCharArray();
						for (char d : t) {
							if (d == constraint.toString().toCharArray()[0]) {
								c.type = 2; // 姓名首字母+电话号码
								c.input = constraint.toString();
								newValues.add(c);
								break;
							}
						}
					} else if (c.number.contains(constraint)) {
						c.type = 1; // 电话号码+电话号码
						c.input = constraint.toString();
						newValues.add(c);
					}
				}

				// 进行type比较,大type在前
				int len = newValues.size();
				// A bubble sort that swaps only on a strict less-than, so higher types come first
				// and contacts with equal types keep their order.
				for (int i = 0; i < len; i++) {
					for (int j = 0; j < len - i - 1; j++) {
						if (newValues.get(j).type < newValues.get(j + 1).type) {
							ContactInfo temp = newValues.get(j + 1);
							newValues.set(j + 1, newValues.get(j));
							newValues.set(j, temp);
						}
					}
				}

				// A second bubble pass by last-contact time, most recent first. Because it swaps
				// only on a strict less-than, contacts with equal times keep the order by type
				// from the first pass.
				len = newValues.size();
				for (int i = 0; i < len; i++) {
					for (int j = 0; j < len - i - 1; j++) {
						if (Long
								.valueOf(newValues.get(j).lastConectTime) < Long
								.valueOf(newValues.get(j + 1).lastConectTime)) {
							ContactInfo temp = newValues.get(j + 1);
							newValues.set(j + 1, newValues.get(j));
							newValues.set(j, temp);
						}
					}
				}

				result.count = newValues.size();
				result.values = newValues;

				return result;
			}

			// 显示搜索的结果
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// 获取到匹配获得值，以结构形式返回
				contacts = (ArrayList<ContactInfo>) results.values;
				// Any hit hides the "add new" panel. No hits leaves the list empty and shows the
				// typed text as a candidate number.
				if (results.count > 0) {
					hideAddNewPanel();
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
					// An empty text never gets here when contacts exist, because every contains
					// check matches an empty string.
					String candidate = constraint.toString();
					// 无匹配结果时显示添加新号码的panel
					addNewLayout.setVisibility(View.VISIBLE);
					addNewPhotoImageView.setVisibility(View.VISIBLE);
					addNewNumberTextView.setVisibility(View.VISIBLE);
					addNewNumberTextView.setText(candidate);
					// The checkbox and the create or add actions are offered only for text that
					// passes the phone number check. For other text, the checkbox is kept
					// invisible so the layout stays the same.
					if (StringUtil.isPhoneNumber(candidate)) {
						addNewCheckBox.setVisibility(View.VISIBLE);
						addNewActionLayout.setVisibility(View.VISIBLE);
						// 检查选中联系人列表中是否包含此候选号码
						boolean found = false;
						for (ContactInfo c : selectedContacts) {
							if (c.number.equals(candidate)) {
								found = true;
								break;
							}
						}
						// The checkbox shows whether this number is already in the selection, for
						// example after the user toggled it and then typed it again.
						addNewCheckBox.setChecked(found);
					} else {
						addNewCheckBox.setVisibility(View.INVISIBLE);
						addNewActionLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * Reloads the contacts whenever any of the registered URIs changes. Its Handler makes onChange
	 * run on the UI thread, so the views can be touched here before the work moves to a new
	 * thread.
	 */
	private final class ContactsObserver extends ContentObserver {
		public ContactsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// 重新加载联系人数据。
			ProgressDialog.showProgressRes(CreateEventAttendersActivity.this, R.string.loading_contact_data, false, true);
			// 通讯录变动时，需要隐藏addNew Panel
			hideAddNewPanel();
			// Sends arg1 1 so the handler also resets the group view or runs the search again once
			// the new data is in place.
			new Thread() {
				@Override
				public void run() {
					loadContactData();
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.arg1 = 1;// 表示联系人变动
					handler.sendMessage(msg);
				}
			}.start();
		}
	}
	
	/**
	 * Feeds the horizontal grid of selected bubbles. The activity sizes the grid's columns and
	 * width to match this adapter's item count.
	 */
	private class SelectedContactAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Refers to the activity's selectedContacts list, so changes to the selection appear after
		 * notifyDataSetChanged.
		 */
		private ArrayList<ContactInfo> contacts;
		private ImageLoader3 imageLoader;

		public SelectedContactAdapter(Context context,
				ArrayList<ContactInfo> contacts) {
			this.inflater = LayoutInflater.from(context);
			this.contacts = contacts;
			imageLoader = new ImageLoader3(context,
					R.drawable.icon_person_logo_default);
			// 对图像的一些处理，这里代表将图片处理成圆形
			imageLoader.setBitmapProcessor(new ImageLoader3.BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap bitmap) {
					return BitmapUtils.toCircle(bitmap);
				}
			});
		}

		public void setContacts(ArrayList<ContactInfo> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return CollectionUtil.size(contacts);
		}

		@Override
		public Object getItem(int position) {
			return CollectionUtil.isEmpty(contacts) ? null : contacts
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.gridview_item_selected_contact, parent, false);
			}
			ImageView photo = (ImageView) ViewUtils.findViewCached(convertView,
					R.id.gridview_item_selected_contact_photo_imageview);
			TextView name = (TextView) ViewUtils.findViewCached(convertView,
					R.id.gridview_item_selected_contact_name_textview);

			// Placeholders made from typed numbers have the number as their name and no photo id
			// set here, so ImageLoader3 gets whatever photoID holds by default.
			ContactInfo contact = contacts.get(position);
			name.setText(contact.name);
			imageLoader.display(photo, contact.photoID);
			return convertView;
		}
	}
}
