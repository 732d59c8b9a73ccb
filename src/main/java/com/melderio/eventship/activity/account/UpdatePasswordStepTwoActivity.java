/*
 * Second step of a password change: the phone number and the new password arrive as intent extras,
 * and the user enters the verification code sent to that phone. A one-minute resend countdown
 * starts at once. A Timer thread posts what=1 messages to the main-thread handler, which rewrites
 * the resend button text each second. When the count reaches zero the handler cancels the timer
 * and re-enables the button. Resetting the password MD5-hashes the new password and sends it with
 * the code. On success the screen finishes; on failure the server message is shown in the red
 * prompt line.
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

public class UpdatePasswordStepTwoActivity extends MyBaseActivity implements
		View.OnClickListener {

	private ImageView backImageView;
	private EditText verifyCodeEditText;
	private Button getVerifyCodeButton;
	private TextView promptTextView;
	private Button resetButton;
	
	/**
	 * Both values come only from the launching intent's "phone_number" and "new_password" extras;
	 * they are not checked for null here.
	 */
	private String phoneNumber;
	private String newPassword;
	
	private Timer countdownTimer;
	private TimerTask countdownTask;
	/**
	 * Shared between the Timer thread (which decrements it) and the main-thread handler (which
	 * reads it); stopCountdown puts it back to 60.
	 */
	private int countdown = 60;
	// Updates the resend button once per second while the countdown runs
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// The handler reads the shared countdown field, not msg.obj. Starting from 60, the
        	// sixtieth tick decrements it to 0, so after about a minute the handler sees 0, stops
        	// the timer and restores the button.
        	if (msg.what == 1) {
        		if (countdown == 0) {
        			stopCountdown();
        			getVerifyCodeButton.setEnabled(true);
        			getVerifyCodeButton.setText(R.string.get_verify_code);
        			showPrompt(null);
        		} else {
        			getVerifyCodeButton.setText(countdown + "\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
        		}
        	}
            super.handleMessage(msg);
        }
    };
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        	// Only an empty field is rejected; the code's length or format is never checked before
        	// the reset request.
        	if (TextUtils.isEmpty(verifyCodeEditText.getText().toString())) {
        		resetButton.setEnabled(false);
        	} else {
        		resetButton.setEnabled(true);
        	}
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_update_password_step_two_view);
		
		readIntentExtras();
		initViews();
		// The countdown starts without a request from this screen, so it assumes a code was
		// already sent before this activity opened.
		startCountdown();
		showPrompt("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u5230\u624b\u673a:" + phoneNumber + ",\u8bf7\u6ce8\u610f\u67e5\u6536");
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
		showQuitDialog();
	}
	
	private void readIntentExtras() {
		Intent intent = getIntent();
		phoneNumber = intent.getStringExtra("phone_number");
		newPassword = intent.getStringExtra("new_password");
	}
	
	private void initViews() {
		backImageView = (ImageView)findViewById(R.id.account_update_password_step_two_view_back_imageview);
		backImageView.setOnClickListener(this);
		
		verifyCodeEditText = (EditText)findViewById(R.id.account_update_password_step_two_view_verifycode_edittext);
		verifyCodeEditText.addTextChangedListener(mTextWatcher);
		
		getVerifyCodeButton = (Button)findViewById(R.id.account_update_password_step_two_view_get_verifycode_button);
		getVerifyCodeButton.setOnClickListener(this);
		// Disabled until the countdown ends, so only one countdown timer can be running when
		// requestVerifyCode restarts it.
		getVerifyCodeButton.setEnabled(false);
		
		promptTextView = (TextView)findViewById(R.id.account_update_password_step_two_view_prompt_textview);
		
		resetButton = (Button)findViewById(R.id.account_update_password_step_two_view_reset_button);
		resetButton.setOnClickListener(this);
		resetButton.setEnabled(false);
	}
	
	private void requestVerifyCode() {
    	ProgressDialog.showProgressRes(this, R.string.getting, true, true);
    	
    	ContentValues values = new ContentValues();
    	values.put("user_id", phoneNumber);
    	UserApi.getVcodePw(this, values, new ResultCallback() {
			
			@Override
			public void onSuccess(Object data) {
				ProgressDialog.dismissProgress();
				showPrompt("\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u5230\u624b\u673a:" + phoneNumber + ",\u8bf7\u6ce8\u610f\u67e5\u6536");
				
				getVerifyCodeButton.setEnabled(false);
				// Sets the label right away because the first timer tick only arrives after a
				// one-second delay.
				getVerifyCodeButton.setText(countdown + "\u79d2\u540e\u91cd\u65b0\u83b7\u53d6");
				startCountdown();
				
			}
			
			@Override
			public void onFailure(String message) {
				ProgressDialog.dismissProgress();
				ToastUtil.showToast(UpdatePasswordStepTwoActivity.this, message, Toast.LENGTH_SHORT);
			}
		});
    }
	
	private void resetPassword(String phoneNumber, String newPassword, String verifyCode) {
		// Cancelling the countdown and re-enabling the resend button first means that, if the
		// reset fails, the user can request a fresh code immediately.
		stopCountdown();
		getVerifyCodeButton.setEnabled(true);
		getVerifyCodeButton.setText(R.string.get_verify_code);
		showPrompt(null);
		
		ProgressDialog.showProgressRes(this, R.string.updating_password);
		ContentValues values = new ContentValues();
		values.put("user_id", phoneNumber);
		values.put("verify_code", verifyCode);
		// Only the MD5 hash of the new password is sent, never the plain text.
		values.put("new_password", Md5Utils.md5(newPassword));
		UserApi.forgetPassword(UpdatePasswordStepTwoActivity.this, values, new ResultCallback() {
			
			@Override
			public void onSuccess(Object data) {
				ProgressDialog.dismissProgress();
				// On success the server payload's toString() is shown to the user, so data must be
				// non-null.
				ToastUtil.showToast(UpdatePasswordStepTwoActivity.this, data.toString(), Toast.LENGTH_SHORT);
				UpdatePasswordStepTwoActivity.this.finish();
			}
			
			@Override
			public void onFailure(String message) {
				ProgressDialog.dismissProgress();
				showPrompt(message);
			}
		});
	}
	
	private void startCountdown() {
		countdownTimer = new Timer();
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread, so UI changes go through the handler; the value is
				// decremented after the message is queued.
				Message msg = handler.obtainMessage(1, countdown);
		        handler.sendMessage(msg);
				countdown--;
			}
		};  
		// First tick after 1000 ms, then every 1000 ms until cancelled.
		countdownTimer.schedule(countdownTask, 1000, 1000);
	}
	
	private void stopCountdown() {
		// The null check makes this safe to call twice. The counter is reset to 60 only when a
		// timer actually existed.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
			countdown = 60;
		}
	}
	
	private void showPrompt(String prompt) {
		promptTextView.setText(prompt);
		// Every prompt is red, including the informational "code sent" text; passing null clears
		// it.
		promptTextView.setTextColor(getResources().getColor(R.color.red));
	}
	
	private void showQuitDialog() {
		// The first button only closes the dialog; the second closes it and finishes the activity,
		// discarding the change.
		ConfirmDialog.showConfirm(this, R.string.prompt,
				R.string.is_sure_quit_without_update_password, R.string.wait,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}, R.string.sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						UpdatePasswordStepTwoActivity.this.finish();
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.account_update_password_step_two_view_back_imageview:
			AppUtil.hideKeyboard(this);
			showQuitDialog();
			break;
			
		case R.id.account_update_password_step_two_view_get_verifycode_button:
			requestVerifyCode();
			break;
			
		case R.id.account_update_password_step_two_view_reset_button:
			String verifyCode = verifyCodeEditText.getText().toString();
			resetPassword(phoneNumber, newPassword, verifyCode);
			break;

		default:
			break;
		}
		
	}
}
