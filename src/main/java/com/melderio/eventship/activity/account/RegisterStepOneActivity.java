/*
 * First registration step: collects a phone number and a password, checks them locally and passes
 * both to RegisterStepTwoActivity as intent extras. No network call happens here. A shared
 * TextWatcher keeps the next button enabled only while both fields are filled, and validation
 * errors appear in red in the prompt view.
 */
package com.melderio.eventship.activity.account;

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

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.util.StringUtil;

public class RegisterStepOneActivity extends MyBaseActivity implements View.OnClickListener {

	private ImageView backImageView;
	private EditText phoneEditText;
	private EditText passwordEditText;
	private TextView promptTextView;
	private Button nextButton;
	
	/**
	 * One watcher serves both fields and checks both on every edit, so clearing either field
	 * disables the button again.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void afterTextChanged(Editable s) {
        	if (TextUtils.isEmpty(phoneEditText.getText().toString()) || 
        			TextUtils.isEmpty(passwordEditText.getText().toString())) {
        		nextButton.setEnabled(false);
        	} else {
        		nextButton.setEnabled(true);
        	}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_step_one_view);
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
		backImageView = (ImageView)findViewById(R.id.account_register_step_one_view_back_imageview);
		backImageView.setOnClickListener(this);
		phoneEditText = (EditText)findViewById(R.id.account_register_step_one_view_phonenumber_edittext);
		phoneEditText.addTextChangedListener(inputWatcher);
		passwordEditText = (EditText)findViewById(R.id.account_register_step_one_view_password_edittext);
		passwordEditText.addTextChangedListener(inputWatcher);
		promptTextView = (TextView)findViewById(R.id.account_register_step_one_view_prompt_textview);
		nextButton = (Button)findViewById(R.id.account_register_step_one_view_next_button);
		nextButton.setOnClickListener(this);
		// Disabled at start because both fields start empty.
		nextButton.setEnabled(false);
	}
	
	private void validateInput() {
    	String phoneNumber = phoneEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		
		// The phone number is checked first, so only one error shows at a time, and the password
		// is checked only once the number passes.
		if (!StringUtil.isPhoneNumber(phoneNumber)) {
			showError(getString(R.string.mobilephone_number_illegal));
		} else if (password.length() < 6 || password.length() > 20) {
			showError(getString(R.string.password_type_error));
		} else {
			goToStepTwo(phoneNumber, password);
		}
	}
	
	private void goToStepTwo(String phoneNumber, String password) {
		Intent intent = new Intent(this, RegisterStepTwoActivity.class);
		intent.putExtra("phone_number", phoneNumber);
		intent.putExtra("password", password);
		// This screen is not finished, so back from step two returns here with both fields still
		// filled in.
		startActivity(intent);
	}

	private void showError(String promptText) {
		promptTextView.setText(promptText);
	    // Errors go to the inline prompt in red rather than a toast.
	    promptTextView.setTextColor(getResources().getColor(R.color.red));
	}
	
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.account_register_step_one_view_back_imageview:
    			finish();
    			break;
		    case R.id.account_register_step_one_view_next_button:
		    	validateInput();
		    	break;
    		default:
    	}
    }
}
