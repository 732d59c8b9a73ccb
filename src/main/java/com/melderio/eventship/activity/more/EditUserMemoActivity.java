/*
 * Lets the signed-in user edit a free-text memo and save it to the server as the "more" field of
 * their profile. Setup reads the user id from AuthStore and the starting text from the "value"
 * intent extra, then fills and focuses the text box. Tapping save reads the box, shows a progress
 * dialog and calls UserApi.updateProfile. Success closes the screen, and failure keeps it open
 * with the error shown as a toast. The text is not checked, so an empty memo is sent as an empty
 * string.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

public class EditUserMemoActivity extends MyBaseActivity implements OnClickListener{

	private ImageView backImageView;
	private ImageView saveImageView;
	private EditText contentEditText;
	
	private String userId;
	private String memoText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo_memo_view);
		
		// initData must run first because initViews copies memoText into the text box; in the
		// other order the box would be filled before the extra is read.
		initData();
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
	
	private void initData(){
		userId = AuthStore.getUid(this);
		// A missing extra leaves memoText null, and the box then starts empty.
		memoText = getIntent().getStringExtra("value");
	}
	
	private void initViews(){
		backImageView = (ImageView)findViewById(R.id.edit_userinfo_memo_view_back_imageview);
		saveImageView = (ImageView)findViewById(R.id.edit_userinfo_memo_view_save_imageview);
		backImageView.setOnClickListener(this);
		saveImageView.setOnClickListener(this);
		
		contentEditText = (EditText)findViewById(R.id.edit_userinfo_memo_view_edittext);
		contentEditText.setText(memoText);
		contentEditText.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_userinfo_memo_view_back_imageview:
				finish();
				break;
			case R.id.edit_userinfo_memo_view_save_imageview:
				saveMemo();
				break;
			default:	
				break;
		}
	}
	
	private void saveMemo(){
		memoText = contentEditText.getText().toString();
		// Stays up until one of the two callbacks below dismisses it.
		ProgressDialog.showProgressRes(this, R.string.in_saving);
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("uid", userId);
		contentValues.put("more", memoText);
			
		UserApi.updateProfile(this, contentValues, new ResultCallback() {	
			@Override
			public void onSuccess(Object data) {
				ProgressDialog.dismissProgress();
				finish();
			}
			
			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
			}
		});
		
	}
	
}
