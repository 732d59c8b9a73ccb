/*
 * Lets the signed-in user change their display name and save it to the server as the "name" field
 * of their profile. The user id comes from AuthStore and the current name from the "value" intent
 * extra, both read before the views are set up, so the text box opens filled and focused. Save
 * rejects empty input with a toast and makes no request. Otherwise it shows a progress dialog and
 * calls UserApi.updateProfile, which closes the screen on success and shows the error as a toast
 * on failure.
 */
package com.melderio.eventship.activity.more;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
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

public class EditUserNameActivity extends MyBaseActivity implements OnClickListener{

	private ImageView backImageView;
	private ImageView saveImageView;
	private EditText contentEditText;
	
	private String userId;
	private String nameText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_userinfo_name_view);
		
		// Order matters because initViews puts nameText into the box, so the extra must already be
		// read.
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
		nameText = getIntent().getStringExtra("value");
	}
	
	private void initViews(){
		backImageView = (ImageView)findViewById(R.id.edit_userinfo_name_view_back_imageview);
		saveImageView = (ImageView)findViewById(R.id.edit_userinfo_name_view_save_imageview);
		backImageView.setOnClickListener(this);
		saveImageView.setOnClickListener(this);
		
		contentEditText = (EditText)findViewById(R.id.edit_userinfo_name_view_edittext);
		contentEditText.setText(nameText);
		contentEditText.requestFocus();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_userinfo_name_view_back_imageview:
				finish();
				break;
			case R.id.edit_userinfo_name_view_save_imageview:
				saveName();
				break;
			default:	
				break;
		}
	}
	
	private void saveName(){
		nameText = contentEditText.getText().toString();
		// isEmpty is true only for null or zero length, so a name of two spaces passes and is sent
		// as it is.
		if(TextUtils.isEmpty(nameText)){
			ToastUtil.showToast(this, getString(R.string.name_cannot_be_empty), Toast.LENGTH_SHORT);
		}else{
			// Shown only after the check passes, so the empty path never leaves a dialog open with
			// nothing to dismiss it.
			ProgressDialog.showProgressRes(this, R.string.in_saving);
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("uid", userId);
			contentValues.put("name", nameText);
				
			UserApi.updateProfile(this, contentValues, new ResultCallback() {	
				@Override
				public void onSuccess(Object data) {
					ProgressDialog.dismissProgress();
					finish();
				}
				
				@Override
				public void onFailure(String errorMsg) {
					ProgressDialog.dismissProgress();
					// The screen stays open with the typed text, so the user can tap save again.
					ToastUtil.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
				}
			});
		}
	}
	
}
