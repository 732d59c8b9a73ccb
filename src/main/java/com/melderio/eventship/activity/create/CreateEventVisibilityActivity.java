/*
 * Shows the visibility options as radio rows with the caller's current choice marked, and returns
 * the tapped row's position as the new visibility. Both the index passed in and the index returned
 * are positions in VisibilityUtils.getVisibilityOptions, so the order of that array defines what
 * each number means.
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
import com.melderio.eventship.util.VisibilityUtils;
import com.melderio.eventship.viewadapter.BaseItemAdapter;
import com.melderio.eventship.viewadapter.ViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

public class CreateEventVisibilityActivity extends MyBaseActivity implements View.OnClickListener {
	
	private ImageView backImageView;
	private ListView listView;

	private String[] visibilityOptions;

	/**
	 * The caller's current visibility index, 0 by default; it stays fixed while the screen is
	 * open.
	 */
	private int selectedIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event_visibility_view);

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
		selectedIndex = intent.getIntExtra("event_visibility", 0);
		visibilityOptions = VisibilityUtils.getVisibilityOptions();
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.create_event_visibility_view_back_imageview);
		backImageView.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.create_event_visibility_view_listview);
		// The array is copied into an ArrayList because the adapter takes a list.
		ArrayList<String> options = new ArrayList<String>(Arrays.asList(visibilityOptions));
		listView.setAdapter(new VisibilityAdapter(this, options));
		listView.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the row that is already selected finishes without a result, so the caller
			// sees RESULT_CANCELED and keeps its value.
			if (position != selectedIndex) {
				// return the new visibility to the caller
				Intent retIntent = new Intent();
				retIntent.putExtra("event_visibility", position);
				setResult(RESULT_OK, retIntent);
			}

			finish();
		}
	};

	private class VisibilityAdapter extends BaseItemAdapter<String> {

		public VisibilityAdapter(Context context, ArrayList<String> data) {
			super(context, R.layout.listview_item_radiobutton, data);
		}

		@Override
		public void convert(ViewHolder holder, String info, int position) {
			holder.setText(R.id.listview_item_radiobutton_textview, info);
			holder.setTextColor(R.id.listview_item_radiobutton_textview, position == selectedIndex ?
					listView.getResources().getColor(R.color.blue) : listView.getResources().getColor(R.color.dark));
			holder.setChecked(R.id.listview_item_radiobutton_radiobutton, position == selectedIndex);
		}
	}

	@Override
	public void onClick(View v) {
		// Back closes the screen without a result.
		switch (v.getId()) {
		case R.id.create_event_visibility_view_back_imageview:
			finish();
			break;
		}
	}
}
