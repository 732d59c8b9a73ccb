/*
 * First step of changing a password: reads the user id from the intent, checks the new password's
 * length and asks the server, through UserApi.getVcodePw, to send a verification code for that
 * user. Only after that request succeeds are the user id and the new password passed on to
 * UpdatePasswordStepTwoActivity. The new password is not sent to the server in this step.
 */
package com.melderio.eventship.activity.account;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

public class UpdatePasswordStepOneActivity extends MyBaseActivity implements View.OnClickListener {

	private ImageView backImageView;
	private EditText passwordEditText;
	private TextView promptTextView;
	private Button nextButton;
	
	/**
	 * Taken from the user_id extra; it is the only value sent in the code request and is passed on
	 * as phone_number.
	 */
	private String userId;
	
	private TextWatcher passwordWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void afterTextChanged(Editable s) {
        	if (TextUtils.isEmpty(passwordEditText.getText().toString())) {
        		nextButton.setEnabled(false);
        	} else {
        		nextButton.setEnabled(true);
        	}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_update_password_step_one_view);
		
		userId = getIntent().getStringExtra("user_id");
		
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
	
	private void initViews() {
		backImageView = (ImageView)findViewById(R.id.account_update_password_step_one_view_back_imageview);
		backImageView.setOnClickListener(this);
		passwordEditText = (EditText)findViewById(R.id.account_update_password_step_one_view_password_edittext);
		passwordEditText.addTextChangedListener(passwordWatcher);
		promptTextView = (TextView)findViewById(R.id.account_update_password_step_one_view_prompt_textview);
		nextButton = (Button)findViewById(R.id.account_update_password_step_one_view_next_button);
		nextButton.setOnClickListener(this);
		nextButton.setEnabled(false);
	}
	
	private void validateInput() {
		String password = passwordEditText.getText().toString();
		
		// The same 6-to-20 inclusive length rule as registration, e.g. a 21-character password is
		// rejected with the format error.
		if (password.length() < 6 || password.length() > 20) {
			showError(getString(R.string.password_type_error));
		} else {
			requestUpdate(userId, password);
		}
	}
	
	private void requestUpdate(final String userId, final String password) {
		// The dialog stays up until one of the two callbacks dismisses it.
		ProgressDialog.showProgressRes(this, R.string.in_progressing, true, true);
		ContentValues contentValues = new ContentValues();
		// Only the user id goes into this request; the new password stays on the device until step
		// two.
		contentValues.put("user_id", userId);
		UserApi.getVcodePw(this, contentValues, new ResultCallback() {

			@Override
			public void onFailure(String errorMsg) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(UpdatePasswordStepOneActivity.this, errorMsg, Toast.LENGTH_SHORT);
			}

			@SuppressWarnings("rawtypes")
			@Override
			public void onSuccess(Object returnValue) {
				ProgressDialog.dismissProgress();
				// Step two opens only after the code request succeeds, so it always has a code
				// waiting to be entered.
				goToStepTwo(userId, password);
			}
		});
	}
	
	private void goToStepTwo(String userId, String password) {
		Intent intent = new Intent(this, UpdatePasswordStepTwoActivity.class);
		// Extra keys differ from this activity's own input: the user id travels as phone_number
		// and the password as new_password.
		intent.putExtra("phone_number", userId);
		intent.putExtra("new_password", password);
		// This screen stays on the back stack, so returning from step two shows the password field
		// again.
		startActivity(intent);
	}

	private void showError(String promptText) {
		promptTextView.setText(promptText);
	    promptTextView.setTextColor(getResources().getColor(R.color.red));
	}
	
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.account_update_password_step_one_view_back_imageview:
    			finish();
    			break;
		    case R.id.account_update_password_step_one_view_next_button:
		    	validateInput();
		    	break;
    		default:
    	}
    }
}
