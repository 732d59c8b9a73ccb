/*
 * Lists the repeat choices built from the event's start date as radio rows and reports the one
 * picked to the caller. loadArguments builds the pattern maps before initViews hands them to the
 * adapter, whose rows highlight the entry at selectedIndex. A tap on any row closes the screen,
 * but only a tap on a different row sets a result.
 */
package com.melderio.eventship.activity.create;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.DateUtil;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class CreateEventRepeatPatternActivity extends MyBaseActivity implements View.OnClickListener {

	private ImageView backImageView;
	private ListView listView;

	private ArrayList<HashMap<String, Object>> patterns;
	/**
	 * Index of the pattern the caller passed in; it does not change while the screen is open,
	 * because any tap finishes the activity.
	 */
	private int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event_repeatpattern_view);

		loadArguments();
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

	private void loadArguments() {
		Intent intent = getIntent();
		Calendar startDate = (Calendar) intent.getSerializableExtra("start_date");
		selectedIndex = intent.getIntExtra("repeat_pattern_index", 0);
		// Each map must hold describe and repeat_type entries, since both the adapter and the
		// click listener read them with toString.
		patterns = DateUtil.getRepeatPatterns(startDate);
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.create_event_repeatpattern_view_back_imageview);
		backImageView.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.create_event_repeatpattern_view_listview);
		listView.setAdapter(new RepeatPatternAdapter(this, patterns));
		listView.setOnItemClickListener(itemClickListener);

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Tapping the current row again sets no result, so the caller gets RESULT_CANCELED and
			// keeps its value. Otherwise the pattern code, its index and its label are all
			// returned, so the caller can pass the index back next time.
			if (position != selectedIndex) {
				HashMap<String, Object> map = patterns.get(position);
				String describeText = map.get("describe").toString();
				String pattern = map.get("repeat_type").toString();
				Intent intent = new Intent();
				intent.putExtra("repeat_pattern", pattern);
				intent.putExtra("repeat_pattern_index", position);
				intent.putExtra("repeat_pattern_string", describeText); 
				setResult(RESULT_OK, intent);
			}

			finish();
		}
	};

	private class RepeatPatternAdapter extends BaseItemAdapter<HashMap<String, Object>> {

		public RepeatPatternAdapter(Context context,
				ArrayList<HashMap<String, Object>> data) {
			super(context, R.layout.listview_item_radiobutton, data);
		}

		@Override
		public void convert(ViewHolder holder, HashMap<String, Object> info, int position) {
			holder.setText(R.id.listview_item_radiobutton_textview, info.get("describe").toString());
			holder.setTextColor(R.id.listview_item_radiobutton_textview, position == selectedIndex ?
					listView.getResources().getColor(R.color.blue) : listView.getResources().getColor(R.color.dark));
			holder.setChecked(R.id.listview_item_radiobutton_radiobutton, position == selectedIndex);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_event_repeatpattern_view_back_imageview:
			finish();
			break;
		}
	}
}
