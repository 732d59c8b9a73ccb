/*
 * Second step of password recovery: the user types the code sent to the phone, and it is submitted
 * with the new password carried over from step one. A 60-second countdown starts on creation; a
 * Timer thread posts ticks to timerHandler, which relabels the resend button on the main thread
 * and re-enables it at zero. Resending restarts the countdown, while resetting stops it, sends the
 * hashed password and on success returns to LoginActivity. Leaving before a reset always goes
 * through a confirmation dialog.
 */
package com.melderio.eventship.activity.account;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class ForgetPasswordStepTwoActivity extends MyBaseActivity implements
		View.OnClickListener {

	private ImageView backButton;
	private EditText codeEditText;
	private Button getCodeButton;
	private TextView promptTextView;
	private Button resetButton;
	private Timer countdownTimer;
	private TimerTask countdownTask;

	/**
	 * Seconds left before a new code may be requested; the timer task decrements it and
	 * stopCountdown puts it back to 60.
	 */
	private int countdownSeconds = 60;
	private String phoneNumber;
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_forget_password_step_two_view);
		readIntentExtras();
		initViews();
		// The countdown starts at once because step one only opens this screen after a code was
		// sent.
		startCountdown();
		String prompt = "验证码已发送到手机:" + this.phoneNumber + ",请注意查收";
		showError(prompt);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		AppUtil.hideKeyboard(this);
		this.confirmQuit();
	}

	private void readIntentExtras() {
		Intent intent = this.getIntent();
		this.phoneNumber = intent.getStringExtra("phone_number");
		this.newPassword = intent.getStringExtra("new_password");
	}

	private void initViews() {
		this.backButton = (ImageView) findViewById(R.id.account_forget_password_step_two_view_back_imageview);
		this.backButton.setOnClickListener(this);
		this.codeEditText = (EditText) findViewById(R.id.account_forget_password_step_two_view_verifycode_edittext);
		this.codeEditText.addTextChangedListener(codeWatcher);
		this.getCodeButton = (Button) findViewById(R.id.account_forget_password_step_two_view_get_verifycode_button);
		this.getCodeButton.setOnClickListener(this);
		this.getCodeButton.setEnabled(false);
		this.promptTextView = (TextView) findViewById(R.id.account_forget_password_step_two_view_prompt_textview);
		this.resetButton = (Button) findViewById(R.id.account_forget_password_step_two_view_reset_button);
		this.resetButton.setOnClickListener(this);
		this.resetButton.setEnabled(false);
	}

	private void requestVerifyCode() {
		ProgressDialog.showProgressRes(this, R.string.getting, true, true);
		ContentValues params = new ContentValues();
		params.put("user_id", this.phoneNumber);
		UserApi.getVcodePw(this, params, new ResultCallback() {
			@Override
			public void onSuccess(final Object result) {
				ProgressDialog.dismissProgress();
				String prompt = "验证码已发送到手机:" + phoneNumber + ",请注意查收";
				showError(prompt);
				// The resend button is only enabled after stopCountdown has run, so the count
				// shown here is 60 until the new timer's first tick one second later.
				ForgetPasswordStepTwoActivity.this.getCodeButton
						.setEnabled(false);
				ForgetPasswordStepTwoActivity.this.getCodeButton
						.setText(new StringBuilder().append(countdownSeconds)
								.append("秒后重新获取").toString());
				startCountdown();
			}

			@Override
			public void onFailure(String errorString) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ForgetPasswordStepTwoActivity.this,
						errorString, Toast.LENGTH_SHORT);
			}
		});
	}

	private void resetPassword(final String phone, final String password,
			final String verifyCode) {
		// Stopping the countdown and re-enabling the resend button first means a failed reset
		// leaves the user free to ask for a new code straight away.
		stopCountdown();
		this.getCodeButton.setEnabled(true);
		this.getCodeButton.setText(R.string.get_verify_code);
		showError(null);
		ProgressDialog.showProgressRes(this, R.string.resetting_password);
		ContentValues params = new ContentValues();
		params.put("user_id", phone);
		params.put("verify_code", verifyCode);
		// The new password is sent MD5-hashed, as LoginActivity does for the login password.
		params.put("new_password", Md5Utils.md5(password));
		UserApi.forgetPassword(this, params, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(ForgetPasswordStepTwoActivity.this,
						result.toString(), Toast.LENGTH_SHORT);
				goToLogin();
			}

			@Override
			public void onFailure(String errorString) {
				ProgressDialog.dismissProgress();
				showError(errorString);
			}
		});

	}

	private void goToLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// clear all other account related activities from task stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// LoginActivity reads user_id in readIntentExtras and prefills its user id field with this
		// phone number.
		intent.putExtra("user_id", this.phoneNumber);
		this.startActivity(intent);
		this.finish();
	}

	private void startCountdown() {
		// A new Timer is created for each countdown; its task first runs after 1000 ms, then every
		// 1000 ms, on the Timer's own thread.
		this.countdownTimer = new Timer();
		this.countdownTask = new TimerTask() {

			@Override
			public void run() {
				// Views may only change on the main thread, so each tick is posted to
				// timerHandler. The field is decremented after posting: the first tick carries 60
				// and leaves the field at 59.
				Message msg = timerHandler.obtainMessage(1, countdownSeconds);
				timerHandler.sendMessage(msg);
				countdownSeconds--;
			}
		};
		countdownTimer.schedule(this.countdownTask, 1000, 1000);
	}

	private void stopCountdown() {
		// The null check makes repeated calls harmless: only the first call cancels the timer and
		// resets the count to 60.
		if (this.countdownTimer != null) {
			this.countdownTimer.cancel();
			this.countdownTimer = null;
			this.countdownSeconds = 60;
		}
	}

	/**
	 * It is created during construction on the main thread, so its messages run there. It reads
	 * the countdownSeconds field rather than the message payload, so the label shows the field's
	 * value when the message is handled.
	 */
	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// At zero the timer is cancelled, the count returns to 60, and the resend button
				// comes back with its default label.
				if (countdownSeconds == 0) {
					stopCountdown();
					getCodeButton.setEnabled(true);
					getCodeButton.setText(R.string.get_verify_code);
					showError(null);
				} else {
					getCodeButton.setText(new StringBuilder().append(
							countdownSeconds).append("秒后重新获取").toString());
				}
			}
			super.handleMessage(msg);
		}
	};

	private void showError(String errorMessage) {
		this.promptTextView.setText(errorMessage);
		this.promptTextView.setTextColor(this.getResources().getColor(R.color.red));
	}

	/**
	 * The wait button only dismisses the dialog; sure dismisses it and finishes the activity
	 * without resetting.
	 */
	private void confirmQuit() {
		ConfirmDialog
				.showConfirm(
						this,
						R.string.prompt,
						R.string.is_sure_quit_without_reset_password,
						R.string.wait,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}, R.string.sure, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								finish();
							}
						});
	}

	/**
	 * Enables the reset button whenever the code field is non-empty; the code's format is never
	 * checked before it is sent.
	 */
	private TextWatcher codeWatcher = new TextWatcher() {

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
			String code = ForgetPasswordStepTwoActivity.this.codeEditText
					.getText().toString();
			if (TextUtils.isEmpty(code)) {
				ForgetPasswordStepTwoActivity.this.resetButton.setEnabled(false);
			} else {
				ForgetPasswordStepTwoActivity.this.resetButton.setEnabled(true);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_forget_password_step_two_view_back_imageview:
			AppUtil.hideKeyboard(this);
			this.confirmQuit();
			break;
		case R.id.account_forget_password_step_two_view_get_verifycode_button:
			this.requestVerifyCode();
			break;
		case R.id.account_forget_password_step_two_view_reset_button:
			String code = this.codeEditText.getText().toString();
			this.resetPassword(phoneNumber, newPassword, code);
			break;
		}
	}
}
