/*
 * Pages through the image paths passed as selected_list and lets the user untick any of them.
 * Rather than building a new selection, it records removed paths in unselectedList. The page
 * listener reads that list to set the checkbox, and the checkbox listener updates it. Leaving by
 * the back icon or the system back key returns the list as unselected_list with RESULT_OK.
 */
package com.melderio.eventship.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.view.GalleryWidget.BasePagerAdapter;
import com.melderio.eventship.view.GalleryWidget.FilePagerAdapter;
import com.melderio.eventship.view.GalleryWidget.GalleryViewPager;

import java.util.ArrayList;

public class PreviewSelectedImageActivity extends MyBaseActivity implements View.OnClickListener{

	private ImageView backImageView;
	private TextView indexTextView;
	private CheckBox checkBox;
	private GalleryViewPager galleryViewPager;
	
	/**
	 * Zero-based page on screen, kept in step by the pager listener and read by the checkbox
	 * listener to know which path a tick applies to.
	 */
	private int currentIndex = 0;
	private ArrayList<String> selectedList;
	private ArrayList<String> unselectedList;

	private FilePagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_local_selected_photo_view);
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

	@SuppressWarnings("unchecked")
	private void readIntentExtras() {
		Intent intent = getIntent();
		selectedList = intent
				.getStringArrayListExtra("selected_list");
		unselectedList = new ArrayList<String>();
	}

	private void initViews() {
		backImageView = (ImageView) findViewById(R.id.preview_local_selected_photo_view_back_imageview);
		backImageView.setOnClickListener(this);
		indexTextView = (TextView) findViewById(R.id.preview_local_selected_photo_view_index_prompt_textview);
		checkBox = (CheckBox) findViewById(R.id.preview_local_selected_photo_view_checkbox);
		checkBox.setOnCheckedChangeListener(checkedChangeListener);
		galleryViewPager = (GalleryViewPager) findViewById(R.id.preview_local_selected_photo_view_galleryview_pager);
		pagerAdapter = new FilePagerAdapter(this, selectedList);
		pagerAdapter.setPageListener(new BasePagerAdapter.OnPageSelectedListener() {

			@Override
			public void onPageSelected(int index) {
				// currentIndex is updated before setChecked below, because setChecked fires the
				// checked-change listener when the state changes and that listener must act on the
				// new page. The prompt is one-based: index 2 of 10 paths shows "3/10".
				currentIndex = index;
				String prompt = new StringBuilder(String.valueOf(index + 1))
						.append("/").append(selectedList.size()).toString();
				indexTextView.setText(prompt);

				// 设置此时checkbox是否选中
				String selectedPath = selectedList.get(index);
				boolean isSelected = !unselectedList.contains(selectedPath);
				checkBox.setChecked(isSelected);
			}
			
		});
		
		// Keeps up to three pages on each side of the current one alive and puts a 20-pixel gap
		// between pages.
		galleryViewPager.setOffscreenPageLimit(3);
		galleryViewPager.setPageMargin(20);
		galleryViewPager.setAdapter(pagerAdapter);
	}
	
	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps unselectedList free of duplicates: ticking removes the path if present,
			// unticking adds it only if absent, so repeated toggles leave at most one entry per
			// path.
			String selectedPath = selectedList.get(currentIndex);
			if(isChecked){
				if(unselectedList.contains(selectedPath)){
					unselectedList.remove(selectedPath);
				}
			} else {
				if(!unselectedList.contains(selectedPath)){
					unselectedList.add(selectedPath);
				}
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.preview_local_selected_photo_view_back_imageview:
			Intent intent = new Intent();
			intent.putStringArrayListExtra("unselected_list", unselectedList);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("unselected_list", unselectedList);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

}
