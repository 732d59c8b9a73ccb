/*
 * Signs the user in with a user id and password, and links to registration and password recovery.
 * A login runs three chained UserApi calls: login with the MD5-hashed password, checkIn with the
 * uid read back from AuthStore, and readUserProfile with the user id from AuthStore. One progress
 * dialog stays open across the chain and closes at its end or on a failure. The user id is saved
 * to AppConfig, a login-success broadcast sent and MainActivity opened only when the profile read
 * succeeds.
 */
package com.melderio.eventship.activity.account;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.MainActivity;
import com.melderio.eventship.activity.MyBaseActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.service.AppConfig;
import com.melderio.eventship.service.EventTracker;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ProgressDialog;

/**
 * User enters user id and password to login, or jump to {@link RegisterStepOneActivity}, {@link ForgetPasswordStepOneActivity}
 * 
 */
public class LoginActivity extends MyBaseActivity implements View.OnClickListener {

	private EditText userIdEditText;
	private EditText passwordEditText;
	private Button loginButton;
	private TextView registerTextView;
	private TextView forgetPasswordTextView;
	/**
	 * User id passed in by the caller, such as ForgetPasswordStepTwoActivity after a reset; null
	 * when the intent has no user_id extra.
	 */
	private String userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_view);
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

	// ////////////////////////////////////////////////////////////////////
	//
	// Private methods
	//
	// ////////////////////////////////////////////////////////////////////

	private void readIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			this.userId = intent.getStringExtra("user_id");
		}
	}

	private void initViews() {
		// initialize user id field
		this.userIdEditText = (EditText) this
				.findViewById(R.id.account_login_view_userid_edittext);
		// The field is prefilled before the watchers are attached, so this setText does not run
		// LoginFieldWatcher, and the login button keeps its starting state until either field is
		// edited.
		this.userIdEditText.setText(this.userId);

		// initialize password field
		this.passwordEditText = (EditText) this
				.findViewById(R.id.account_login_view_password_edittext);

		// initialize buttons
		this.userIdEditText.addTextChangedListener(new LoginFieldWatcher());
		// Each field gets its own watcher instance, but every watcher checks both fields, so an
		// edit in either one updates the button.
		this.passwordEditText.addTextChangedListener(new LoginFieldWatcher());
		this.loginButton = (Button) this
				.findViewById(R.id.account_login_view_login_button);
		this.loginButton.setOnClickListener(this);

		this.registerTextView = (TextView) this
				.findViewById(R.id.account_login_view_register_textview);
		// Html.fromHtml wraps the label in underline and italic spans so it reads as a link.
		this.registerTextView.setText(Html.fromHtml("<u><i>"
				+ this.getString(R.string.i_am_new) + "</i></u>"));
		this.registerTextView.setOnClickListener(this);

		this.forgetPasswordTextView = (TextView) this
				.findViewById(R.id.account_login_view_forgetpassword_textview);
		this.forgetPasswordTextView.setText(Html.fromHtml("<u><i>"
				+ this.getString(R.string.forget_password) + "</i></u>"));
		this.forgetPasswordTextView.setOnClickListener(this);
	}

	private void login(final String userId, String password) {
		ProgressDialog.showProgressText(this, this.getString(R.string.in_logining));
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		params.put("password", Md5Utils.md5(password));
		UserApi.login(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				// The uid comes from AuthStore, not from the data passed to onSuccess, and the
				// progress dialog stays open into the next call.
				String uid = AuthStore.getUid(LoginActivity.this);
				fetchUserInfoById(uid);
			}

			@Override
			public void onFailure(String errorMessage) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMessage,
						Toast.LENGTH_SHORT);
			}
		});
	}

	private void fetchUserInfoById(String uid) {
		ContentValues params = new ContentValues();
		// Long.valueOf needs a decimal string; a null or non-numeric uid throws
		// NumberFormatException here.
		params.put("uid", Long.valueOf(uid));
		// A check-in failure does not stop the login: both outcomes go on to completeLogin with
		// the user id from AuthStore.
		UserApi.checkIn(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				String userId = AuthStore.getUserId(LoginActivity.this);
				completeLogin(userId);
			}

			@Override
			public void onFailure(String errorMessage) {
				String userId = AuthStore.getUserId(LoginActivity.this);
				completeLogin(userId);
			}
		});
	}

	private void completeLogin(final String userId) {
		ContentValues params = new ContentValues();
		params.put("user_id", userId);
		UserApi.readUserProfile(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				// The user id is saved only after the profile read succeeds; a failure leaves the
				// user on this screen with a toast.
				AppConfig.saveUserId(getApplicationContext(), userId);
				ProgressDialog.dismissProgress();
				onLoginSuccess();
			}
			
			@Override
			public void onFailure(String errorMessage) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(getApplicationContext(), errorMessage,
						Toast.LENGTH_SHORT);
			}			
		});

	}
	
	private void onLoginSuccess() {
		// The broadcast goes out before MainActivity starts, and this activity then finishes so
		// back does not return to the login screen.
		sendBroadcast(new Intent("com.melderio.eventship.ACTION_LOGIN_SUCCESS"));
		Intent intent = new Intent(LoginActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void openForgetPassword() {
		Intent intent = new Intent(this, ForgetPasswordStepOneActivity.class);
		this.startActivity(intent);
	}

	private void openRegister() {
		Intent intent = new Intent(this, RegisterStepOneActivity.class);
		startActivity(intent);
	}

	// ////////////////////////////////////////////////////////////////////
	//
	// Private classes
	//
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Watches to enable/disable login button.
	 * 
	 */
	private class LoginFieldWatcher implements TextWatcher {

		/**
		 * The button is enabled only while both fields hold at least one character, e.g. clearing
		 * the password disables it even when a user id is present.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String userId = LoginActivity.this.userIdEditText.getText()
					.toString();
			String password = LoginActivity.this.passwordEditText.getText()
					.toString();
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
				LoginActivity.this.loginButton.setEnabled(true);
			} else {
				LoginActivity.this.loginButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_login_view_login_button:
			// The event is tracked on every press before the fields are read; beyond the watcher's
			// non-empty check, the input is not validated.
			EventTracker.trackEvent(this, "login_button_click");
			String userId = userIdEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			login(userId, password);
			break;
		case R.id.account_login_view_forgetpassword_textview:
			openForgetPassword();
			break;
		case R.id.account_login_view_register_textview:
			openRegister();
			break;
		}
	}
}
