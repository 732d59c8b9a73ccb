/*
 * Shows three two-row checkbox lists (broadcast, route recalculation and display mode) whose
 * checked states are read from and written back to SettingsPrefs under fixed keys. setupLists
 * builds each list from a string array of titles paired by index with stored flags. Each row
 * becomes a map with "describe" and "flag" entries rendered by CheckboxListAdapter. Each list's
 * click listener toggles the tapped row's flag, saves it under the key chosen by its position, and
 * hands the list back to the adapter. The back arrow and the back key both return to
 * ReadEventLocationNavigationActivity, which rereads the same keys when it resumes.
 */
package com.melderio.eventship.activity.navigation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.ListViewUtils;
import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationSettingsActivity extends MyBaseActivity implements
		OnClickListener {

	/**
	 * Row positions within each list, which must match the order of titles in the matching string
	 * array, since a click at a position writes the key mapped here. Traffic and camera belong to
	 * the broadcast list, deviation and jam to the recalculation list, and night mode and
	 * keep-screen-on to the mode list, so each pair reuses 0 and 1.
	 */
	private static final int TRAFFIC_ITEM_INDEX = 0;
	private static final int CAMERA_ITEM_INDEX = 1;
	private static final int DEVIATION_ITEM_INDEX = 0;
	private static final int JAM_ITEM_INDEX = 1;
	private static final int NIGHT_MODE_ITEM_INDEX = 0;
	private static final int KEEP_SCREEN_ON_ITEM_INDEX = 1;
	
	private ImageView backImageView;

	private ListView broadcastListView;
	private ListView recalculationListView;
	private ListView modeListView;

	/**
	 * Row models shared between setupLists and the click listeners; the listeners change these
	 * lists in place, so they must exist before any row can be clicked.
	 */
	private ArrayList<HashMap<String, Object>> broadcastItems;
	private ArrayList<HashMap<String, Object>> recalculationItems;
	private ArrayList<HashMap<String, Object>> modeItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_settings_view);
		bindViews();
		setupLists();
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
	 * Looks up the back arrow and the three lists; must run after setContentView and before
	 * setupLists, which uses the list fields.
	 */
	private void bindViews() {
		backImageView = (ImageView) findViewById(R.id.navigation_settings_view_back_imageview);
		backImageView.setOnClickListener(this);
		broadcastListView = (ListView) findViewById(R.id.navigation_settings_view_broadcast_listview);
		recalculationListView = (ListView) findViewById(R.id.navigation_settings_view_recalculation_listview);
		modeListView = (ListView) findViewById(R.id.navigation_settings_view_mode_listview);
	}

	/**
	 * 初始化播报、算路和导航模式三个设置列表
	 */
	private void setupLists() {
		// 播报设置
		String[] broadcastTitles = getResources().getStringArray(
				R.array.navigation_settings_broadcast_array);
		// Stored values are paired to titles by index, so the broadcast title array must have at
		// most two entries; both defaults are true when a key has never been written.
		boolean[] broadcastFlags = new boolean[] {
				SettingsPrefs.getBoolean(this,
						"setting_nav_traffic_broadcast", true),
				SettingsPrefs.getBoolean(this,
						"setting_nav_camera_broadcast", true) };
		broadcastItems = new ArrayList<HashMap<String, Object>>();
		// With two titles and unset keys this yields two maps such as {describe=first title,
		// flag=true} and {describe=second title, flag=true}.
		for (int i = 0, n = broadcastTitles.length; i < n; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("describe", broadcastTitles[i]); // 标题文字
			map.put("flag", broadcastFlags[i]);
			broadcastItems.add(map);
		}
		broadcastListView.setAdapter(new CheckboxListAdapter(this,
				broadcastItems));
		// Called after setAdapter so the measurement sees the rows just attached.
		ListViewUtils.measureAndSetListHeight(broadcastListView);
		broadcastListView.setOnItemClickListener(broadcastClickListener);
		
		// 算路设置
		String[] recTitles = getResources().getStringArray(
				R.array.navigation_settings_recalculation_array);
		boolean[] recFlags = new boolean[] {
				SettingsPrefs.getBoolean(this,
						"setting_nav_deviation_recalculation", true),
				SettingsPrefs.getBoolean(this,
						"setting_nav_jam_recalculation", true) };
		recalculationItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0, n = recTitles.length; i < n; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("describe", recTitles[i]); // 标题文字
			map.put("flag", recFlags[i]);
			recalculationItems.add(map);
		}
		recalculationListView.setAdapter(new CheckboxListAdapter(this,
				recalculationItems));
		ListViewUtils.measureAndSetListHeight(recalculationListView);
		recalculationListView.setOnItemClickListener(recalculationClickListener);
		
		// 导航模式
		String[] modeTitles = getResources().getStringArray(
				R.array.navigation_settings_mode_array);
		// Night mode defaults to false and keep-screen-on to true, the same defaults
		// ReadEventLocationNavigationActivity uses for these keys, so both screens agree before
		// anything is saved.
		boolean[] modeFlags = new boolean[] {
				SettingsPrefs.getBoolean(this,
						"settins_nav_night_mode", false),
				SettingsPrefs.getBoolean(this,
						"setting_nav_screen_keep_on", true) };
		modeItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0, n = modeTitles.length; i < n; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("describe", modeTitles[i]); // 标题文字
			map.put("flag", modeFlags[i]);
			modeItems.add(map);
		}
		modeListView.setAdapter(new CheckboxListAdapter(this,
				modeItems));
		ListViewUtils.measureAndSetListHeight(modeListView);
		modeListView.setOnItemClickListener(modeClickListener);
	}
	
	/** Listeners */
	private OnItemClickListener broadcastClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = broadcastItems.get(position);
			// Inverts the stored flag; for example, tapping position 1 while its flag is true sets
			// it to false and writes false to setting_nav_camera_broadcast.
			boolean on = !((Boolean) map.get("flag"));
			map.put("flag", on);
			broadcastItems.set(position, map);
			switch (position) {
			case TRAFFIC_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"setting_nav_traffic_broadcast", on);
				break;
			case CAMERA_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"setting_nav_camera_broadcast", on);
				break;
			// A position other than the two known rows only changes the in-memory flag and is not
			// saved.
			default:
				break;
			}
			// The adapter is taken from the clicked list and given the updated model, so the row's
			// checkbox follows the new flag.
			CheckboxListAdapter adpt = (CheckboxListAdapter) parent.getAdapter();
			adpt.replaceAll(broadcastItems);
		}
	};
	
	private OnItemClickListener recalculationClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = recalculationItems.get(position);
			boolean ison = !((Boolean) map.get("flag"));
			map.put("flag", ison);
			recalculationItems.set(position, map);
			switch (position) {
			case DEVIATION_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"setting_nav_deviation_recalculation", ison);
				break;
			case JAM_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"setting_nav_jam_recalculation", ison);
				break;
			default:
				break;
			}
			CheckboxListAdapter adpt = (CheckboxListAdapter) parent.getAdapter();
			adpt.replaceAll(recalculationItems);
		}
	};

	private OnItemClickListener modeClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = modeItems.get(position);
			boolean on = !((Boolean) map.get("flag"));
			map.put("flag", on);
			modeItems.set(position, map);
			switch (position) {
			case NIGHT_MODE_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"settins_nav_night_mode", on);
				break;
			case KEEP_SCREEN_ON_ITEM_INDEX:
				SettingsPrefs.putBoolean(NavigationSettingsActivity.this,
						"setting_nav_screen_keep_on", on);
				break;
			default:
				break;
			}
			CheckboxListAdapter adpt = (CheckboxListAdapter) parent.getAdapter();
			adpt.replaceAll(modeItems);
		}
	};

	/**
	 * 返回到导航界面
	 */
	private void backToReadLocation() {
		// Reorder-to-front brings an existing navigation screen forward instead of stacking a new
		// one, and finishing removes this settings screen from the back stack; the navigation
		// screen's onResume then reapplies the saved flags.
		Intent intent = new Intent(this, ReadEventLocationNavigationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		backToReadLocation();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key and the back arrow both go through backToReadLocation, so every exit from
		// this screen returns to navigation the same way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backToReadLocation();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Binds each row map to the checkbox row layout: the "describe" value becomes the label text
	 * and the "flag" value the checked state. A map missing either entry would fail in convert.
	 */
	private class CheckboxListAdapter extends BaseItemAdapter<HashMap<String, Object>> {
		
		public CheckboxListAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
			super(context, R.layout.listview_item_checkbox, list);
		}

		@Override
		public void convert(ViewHolder holder, HashMap<String, Object> item, int position) {
			holder.setText(R.id.listview_item_checkbox_textview, item.get("describe").toString());
			holder.setChecked(R.id.listview_item_checkbox_checkbox, (Boolean)item.get("flag"));
		}
	}
}
