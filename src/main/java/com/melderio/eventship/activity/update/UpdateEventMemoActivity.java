/*
 * Lets the user edit an event's memo and send it to the server. onCreate reads the user id from
 * AuthStore and the event id and current memo from the launching Intent, then fills and focuses
 * the text field. Tapping save sends the field's text through EventService.updateEvent. On success
 * the activity returns RESULT_OK and closes; on failure it stays open with the error shown so the
 * user can try again.
 */
package com.melderio.eventship.activity.update;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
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

public class UpdateEventMemoActivity extends MyBaseActivity implements View.OnClickListener{
	
	private ImageView backImageView;
	private ImageView saveImageView;
	private EditText memoEditText;
	
	private String userId;
	private String eventId;
	private String memo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_event_memo_view);
		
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
	
	/**
	 * Must run before initViews, which puts memo into the field; a missing "memo" extra leaves
	 * memo null and the field starts blank.
	 */
	private void loadArguments(){
		
		userId = AuthStore.getUserId(this);	
		Intent intent = getIntent();
		eventId = intent.getStringExtra("event_id");
		memo = intent.getStringExtra("memo");
		
	}
	
	private void initViews(){
		
		backImageView = (ImageView) findViewById(R.id.update_event_memo_view_back_imageview);
		backImageView.setOnClickListener(this);
		saveImageView = (ImageView) findViewById(R.id.update_event_memo_view_save_imageview);
		saveImageView.setOnClickListener(this);
		memoEditText = (EditText) findViewById(R.id.update_event_memo_view_edittext);
		memoEditText.setText(memo);
		memoEditText.requestFocus();

	}
	
	/**
	 * The text is sent as typed, with no check, so an empty memo is sent too. Only the memo is
	 * included alongside the user and event ids, and the progress dialog is dismissed on both
	 * callbacks.
	 */
	private void saveMemo(){
		memo = memoEditText.getText().toString();
		ProgressDialog.showProgressRes(this, R.string.in_saving);
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("event_id", eventId);
		values.put("memo", memo);
		
		EventService.updateEvent(this, values, new ResultCallback() {

			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), result.toString(), Toast.LENGTH_SHORT);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
			}
		});
	}
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		// Back finishes without calling setResult, so the caller gets RESULT_CANCELED rather than
		// RESULT_OK.
		case R.id.update_event_memo_view_back_imageview:
			finish();
			break;
		case R.id.update_event_memo_view_save_imageview:
			this.saveMemo();
			break;		
		}
	}
}
