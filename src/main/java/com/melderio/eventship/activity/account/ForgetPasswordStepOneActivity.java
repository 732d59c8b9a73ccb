/*
 * Collects a phone number and a new password as the first step of password recovery. One shared
 * inputWatcher keeps the next button enabled only while both fields are non-empty. Pressing next
 * runs validateInput, which checks both values locally and then asks UserApi.getVcodePw to send a
 * verification code. The phone number and password are handed to ForgetPasswordStepTwoActivity
 * through intent extras only when that request succeeds, so step two always starts with a code
 * already sent.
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
import com.melderio.eventship.util.StringUtil;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

public class ForgetPasswordStepOneActivity extends MyBaseActivity implements
		View.OnClickListener {

	private ImageView backButton;
	private EditText phoneEditText;
	private EditText passwordEditText;
	private TextView promptTextView;
	private Button nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_forget_password_step_one_view);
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
		this.backButton = (ImageView) findViewById(R.id.account_forget_password_step_one_view_back_imageview);
		this.backButton.setOnClickListener(this);

		this.phoneEditText = (EditText) findViewById(R.id.account_forget_password_step_one_view_phonenumber_edittext);
		this.phoneEditText.addTextChangedListener(inputWatcher);
		this.passwordEditText = (EditText) findViewById(R.id.account_forget_password_step_one_view_password_edittext);
		this.passwordEditText.addTextChangedListener(inputWatcher);
		this.promptTextView = (TextView) findViewById(R.id.account_forget_password_step_one_view_prompt_textview);
		this.nextButton = (Button) findViewById(R.id.account_forget_password_step_one_view_next_button);
		this.nextButton.setOnClickListener(this);
		// Starts disabled because both fields are empty on creation; inputWatcher enables it once
		// each field holds at least one character.
		this.nextButton.setEnabled(false);
	}

	/**
	 * A single instance is attached to both fields, so it rereads both fields on every edit
	 * instead of using the Editable it is given.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String phone = ForgetPasswordStepOneActivity.this.phoneEditText
					.getText().toString();
			String password = ForgetPasswordStepOneActivity.this.passwordEditText
					.getText().toString();
			if (!TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password)) {
				ForgetPasswordStepOneActivity.this.nextButton.setEnabled(true);
			} else {
				ForgetPasswordStepOneActivity.this.nextButton.setEnabled(false);
			}
		}
	};

	/**
	 * Checks stop at the first failure, whose message goes to the prompt view rather than a toast;
	 * the network request is made only when both checks pass.
	 */
	private void validateInput() {
		String phone = this.phoneEditText.getText().toString();
		String password = this.passwordEditText.getText().toString();

		if (!StringUtil.isPhoneNumber(phone)) {
			showError(this.getString(R.string.mobilephone_number_illegal));
			return;
		}
		// Accepts 6 to 20 characters inclusive: a 5-character password is rejected and a
		// 20-character one passes; the raw text is measured without trimming.
		if (password.length() < 6 || password.length() > 20) {
			showError(this.getString(R.string.password_type_error));
			return;
		}
		checkUserAndProceed(phone, password);
	}

	/**
	 * The phone number is sent as user_id. On success the dialog closes and step two opens; on
	 * failure the server message is toasted and the user stays on this screen.
	 */
	private void checkUserAndProceed(final String phone, final String password) {
		ProgressDialog.showProgressRes(this, R.string.in_progressing, true,
				true);
		ContentValues params = new ContentValues();
		params.put("user_id", phone);
		UserApi.getVcodePw(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				openStepTwo(phone, password);
			}

			@Override
			public void onFailure(String errorMessage) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ForgetPasswordStepOneActivity.this,
						errorMessage, Toast.LENGTH_SHORT);
			}
		});
	}

	private void openStepTwo(String phone, String password) {
		Intent intent = new Intent(this, ForgetPasswordStepTwoActivity.class);
		// These extra keys must match the ones ForgetPasswordStepTwoActivity.readIntentExtras
		// reads.
		intent.putExtra("phone_number", phone);
		intent.putExtra("new_password", password);
		// This activity is not finished, so it stays beneath step two on the back stack.
		this.startActivity(intent);
	}

	private void showError(String errorMessage) {
		this.promptTextView.setText(errorMessage);
		// The text is always painted red, so every message shown here reads as an error.
		this.promptTextView.setTextColor(this.getResources().getColor(R.color.red));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_forget_password_step_one_view_back_imageview:
			this.finish();
			break;
		case R.id.account_forget_password_step_one_view_next_button:
			validateInput();
			break;
		}
	}
}
