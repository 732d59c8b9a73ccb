/*
 * Lets the user rename an event and send the new title to the server. The user id comes from
 * AuthStore and the event id and current title from the launching Intent; they are loaded before
 * the views, so the field opens prefilled and focused. Save reads the field, rejects an empty
 * title locally and otherwise calls EventService.updateEvent. Success returns RESULT_OK and
 * closes, while failure keeps the screen open with the message.
 */
package com.melderio.eventship.activity.update;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.service.api.EventService;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

public class UpdateEventTitleActivity extends MyBaseActivity implements View.OnClickListener{
	
	private ImageView backImageView;
	private ImageView saveImageView;
	private EditText titleEditText;
	private String userId;
	private String eventId;
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_event_title_view);
		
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
	
	private void loadArguments(){
		userId = AuthStore.getUserId(this);	
		Intent intent = getIntent();
		eventId = intent.getStringExtra("event_id");
		title = intent.getStringExtra("title");
	}
	
	private void initViews(){
		
		backImageView = (ImageView) findViewById(R.id.update_event_title_view_back_imageview);
		backImageView.setOnClickListener(this);
		saveImageView = (ImageView) findViewById(R.id.update_event_title_view_save_imageview);
		saveImageView.setOnClickListener(this);
		titleEditText = (EditText) findViewById(R.id.update_event_title_view_edittext);
		titleEditText.setText(title);
		titleEditText.requestFocus();

	}
	
	/**
	 * The field is read again on each save, so title holds the latest text. TextUtils.isEmpty
	 * treats both null and an empty string as empty, and in that case only a toast is shown; no
	 * request is made and no progress dialog is started.
	 */
	private void saveTitle(){
		title = titleEditText.getText().toString();
		if(TextUtils.isEmpty(title)){
			ToastUtil.showToast(this, getString(R.string.event_title_cannot_empty), Toast.LENGTH_SHORT);
		}else{
			ProgressDialog.showProgressRes(this, R.string.in_saving);
			ContentValues values = new ContentValues();
			values.put("user_id", userId);
			values.put("event_id", eventId);
			// The title goes under the "event" key alongside the user and event ids; no other
			// event fields are sent.
			values.put("event", title);	
			
			EventService.updateEvent(this, values, new ResultCallback() {

				@Override
				public void onSuccess(Object result) {
					ProgressDialog.dismissProgress();
					ToastUtil.showToast(UpdateEventTitleActivity.this.getApplicationContext(), result.toString(), Toast.LENGTH_SHORT);
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(String errorMsg) {
					ProgressDialog.dismissProgress();
					ToastUtil.showToast(UpdateEventTitleActivity.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
				}
			});
		}
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		// Closes without calling setResult, so the caller sees RESULT_CANCELED.
		case R.id.update_event_title_view_back_imageview:
			finish();
			break;
		case R.id.update_event_title_view_save_imageview:
			this.saveTitle();
			break;		
		}
	}
}
