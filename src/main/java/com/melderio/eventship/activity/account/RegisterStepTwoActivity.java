/*
 * Second registration step: requests a verification code for the phone number from step one, then
 * activates the account with that code and an MD5 hash of the password. After a code is sent, a
 * Timer ticks every second on a background thread and posts messages to a Handler, which updates
 * the get-code button on the UI thread until the count reaches zero. Once a code has been sent,
 * leaving the screen asks for confirmation. A successful activation saves the user id and moves on
 * to NewUserGuideActivity.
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
import com.melderio.eventship.service.AppConfig;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.util.AppUtil;
import com.melderio.eventship.util.Md5Utils;
import com.melderio.eventship.util.ToastUtil;
import com.melderio.eventship.view.ConfirmDialog;
import com.melderio.eventship.view.ProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

public class RegisterStepTwoActivity extends MyBaseActivity implements View.OnClickListener {

	private ImageView backImageView;
	private EditText codeEditText;
	private TextView promptTextView;
	private Button getCodeButton;
	private Button activateButton;
	private String phoneNumber;
	private String password;
	/**
	 * Becomes true on the first successful code request and is never reset, so from then on back
	 * and the back icon always go through confirmQuit.
	 */
	private boolean codeSent;
	
	private Timer timer;
	/**
	 * Seconds left before another code may be requested; stopCountdown resets it to 60 so each new
	 * code starts a full wait.
	 */
	private int countdown = 60;
	private TimerTask timerTask;
	/**
	 * Created while the activity is built, so it handles messages on the UI thread; it reads the
	 * countdown field rather than the message payload.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			int what = message.what;
			switch(what) {
			case 1:
				// At zero the timer is cancelled and the button is restored, e.g. after 60 ticks
				// the button text returns to the get-code label.
				if (countdown == 0) {
					stopCountdown();
					getCodeButton.setEnabled(true);
					getCodeButton.setText(R.string.get_invitation_code);
					// Passing null clears the prompt text, removing the "code sent" notice.
					showError(null);
				} else {    
					getCodeButton.setText(countdown + "秒后重新获取");  
				} 
				break;
			default:
				break;
			}
			
			super.handleMessage(message);
		}
	};
	
	private TextWatcher codeWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void afterTextChanged(Editable s) {
        	if (TextUtils.isEmpty(codeEditText.getText().toString())) {
        		activateButton.setEnabled(false);
        	} else {
        		activateButton.setEnabled(true);
        	}
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_register_step_two_view);
		readIntent();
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
	
	@Override
	public void onBackPressed() {
		AppUtil.hideKeyboard(this);
		// The keyboard is hidden first so it does not stay over the confirm dialog or the previous
		// screen.
		if (codeSent) {
			confirmQuit();
		} else {
			super.onBackPressed();
		}
	}
	
	private void readIntent() {
		Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("phone_number");
        password = intent.getStringExtra("password");
        codeSent = false;
	}

	private void initViews() {
		backImageView = (ImageView)findViewById(R.id.account_register_step_two_view_back_imageview);
		backImageView.setOnClickListener(this);
		codeEditText = (EditText)findViewById(R.id.account_register_step_two_view_verifycode_edittext);
		codeEditText.addTextChangedListener(codeWatcher);
		getCodeButton = (Button)findViewById(R.id.account_register_step_two_view_get_verifycode_button);
		getCodeButton.setOnClickListener(this);
		promptTextView = (TextView)findViewById(R.id.account_register_step_two_view_prompt_textview);
		activateButton = (Button) findViewById(R.id.account_register_step_two_view_activate_button);
		activateButton.setOnClickListener(this);
		activateButton.setEnabled(false);
	}
	
	private void requestVerifyCode() {
		ProgressDialog.showProgressRes(this, R.string.getting, true, true);
		// 请求邀请码
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", phoneNumber);
		
			UserApi.getVcodeRegister(this, contentValues, new ResultCallback() {

				@Override
				public void onFailure(String errorMsg) {
					ProgressDialog.dismissProgress();
					ToastUtil.showToast(RegisterStepTwoActivity.this, errorMsg, Toast.LENGTH_SHORT);
				}
	
				@SuppressWarnings("rawtypes")
				@Override
				public void onSuccess(Object returnValue) {
					// Marks that leaving now would abandon a sent code, which turns on the quit
					// confirmation.
					codeSent = true;
					ProgressDialog.dismissProgress();
					showError("邀请码已发送到手机:" + phoneNumber + ",请注意查收");
					getCodeButton.setEnabled(false);
					// The button is disabled and shows the 60-second label right away, because the
					// first timer tick comes only after one second.
					getCodeButton.setText(countdown + "秒后重新获取");
					startCountdown();
				}
			});
	}
    
	private void register(final String userId, String password, String verifyCode) {
    	// Any running countdown is stopped and the button restored before the request, so after a
    	// failed activation the user can ask for a new code at once.
    	stopCountdown();
    	getCodeButton.setEnabled(true);
		getCodeButton.setText(R.string.get_invitation_code);
		showError(null);
		
    	ProgressDialog.showProgressText(this, "正在注册...");
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", userId);
		// Only the MD5 hash of the password is sent, never the plain text.
		contentValues.put("password", Md5Utils.md5(password));
		contentValues.put("verify_code", verifyCode);
		
			UserApi.activate(this, contentValues, new ResultCallback() {

				@Override
				public void onFailure(String errorMsg) {
					ProgressDialog.dismissProgress();
					// Failures appear in the inline prompt, unlike code-request failures, which
					// use a toast.
					showError(errorMsg);
				}

				@SuppressWarnings("rawtypes")
				@Override
				public void onSuccess(Object returnValue) {
					ProgressDialog.dismissProgress();
					// The phone number is stored as the user id before moving on, and the same
					// value goes to the guide screen as its user_id extra.
					AppConfig.saveUserId(getApplicationContext(), userId);
					goToNewUserGuide(userId);
				}
			});
    }
	
	private void goToNewUserGuide(String userId) {
		Intent intent = new Intent(this, NewUserGuideActivity.class);
		intent.putExtra("user_id", userId);
		startActivity(intent);
		// Finishing means back from the guide screen cannot return to this activation step.
		finish();
	}

	private void showError(String promptText) {
		promptTextView.setText(promptText);
	    promptTextView.setTextColor(getResources().getColor(R.color.red));
	}
	
	private void startCountdown() {
		timer = new Timer();
		timerTask = new TimerTask(){
			@Override
			public void run() {
				// Each tick sends message 1 and then lowers countdown by one; the handler does the
				// UI work because a TimerTask runs off the UI thread.
				Message message = handler.obtainMessage(1, countdown);
				handler.sendMessage(message);
				countdown--;
			}
		};
		// The first tick comes after one second and then one arrives every second until
		// stopCountdown cancels the timer.
		timer.schedule(timerTask, 1000, 1000);
	}
	
	private void stopCountdown() {
		// The reset to 60 happens only when a timer exists, so countdown stays at 60 whenever no
		// countdown is running.
		if (timer != null) {
			timer.cancel();
			timer = null;  
			countdown = 60;
		}
	}
	
	private void confirmQuit() {
		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		DialogInterface.OnClickListener confirmButtonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		};
		// The wait button just closes the dialog and keeps the user here; the sure button closes
		// this screen.
		ConfirmDialog.showConfirm(this, R.string.prompt, R.string.is_sure_quit_without_register, R.string.wait, cancelButtonListener, R.string.sure, confirmButtonListener);		
	}
	
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.account_register_step_two_view_back_imageview:
    			AppUtil.hideKeyboard(this);
    			if (codeSent) {
    				confirmQuit();
    			} else {
    				finish();
    			} 			
    			break;
    		case R.id.account_register_step_two_view_get_verifycode_button:
    			requestVerifyCode();
    			break;	
		    case R.id.account_register_step_two_view_activate_button:
		    	String code = codeEditText.getText().toString();
		    		// The code is never empty here, because the watcher enables the activate
		    		// button only while the field has text.
		    		register(phoneNumber, password, code);
		    	break;	
    		default:
    	}
    }
}
