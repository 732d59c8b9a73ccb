/*
 * Splash screen that tries an automatic check-in for a stored account and then opens the login or
 * main screen. onCreate starts the check-in when the stored uid has a local user record. onResume
 * starts a thread that sleeps 1.5 s, waits until checkingIn is false, then posts to
 * navigateHandler, which picks the next Activity on the main thread.
 */
package com.melderio.eventship.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melderio.eventship.R;
import com.melderio.eventship.activity.account.LoginActivity;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.service.LogoutServiceStopper;
import com.melderio.eventship.service.api.ResultCallback;
import com.melderio.eventship.service.api.UserApi;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.LogUtils;

/**
 * 欢迎界面
 */
public class WelcomeActivity extends MyBaseActivity {

	private final static String TAG = WelcomeActivity.class.getSimpleName();

	/**
	 * Created on the main thread, so navigateToNext runs there when the timer thread sends its
	 * empty message.
	 */
	private Handler navigateHandler = new Handler() {
		public void handleMessage(Message msg) {
			navigateToNext();
			super.handleMessage(msg);
		}
	};

	/* 自动登录 */
	private volatile boolean checkingIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.welcome_view);
		this.checkLoginState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The wait loop ends only when checkingIn is false: cleared by either check-in callback,
		// or never set when no check-in began.
		new Thread() {
			@Override
			public void run() {
				try {
					// 等待1.5秒
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					LogUtils.logInfo(TAG, e.toString());
				}
				// 如果正在自动登陆，则等待
				while (checkingIn) {
				}
				// 导航至下一个Activity
				navigateHandler.sendEmptyMessage(0);
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 检查登陆状态, 如果有本地帐号, 则直接签入
	 */
	private void checkLoginState() {
		// Reset first so the splash thread does not wait when there is no stored uid or no local
		// record for it.
		this.checkingIn = false;
		String uid = AuthStore.getUid(this);
		// 如果有本地帐号则尝试签入
		if (uid != null) {
			// uid must be decimal text; Long.valueOf throws NumberFormatException otherwise.
			if (UsersDao.getInstance(this).findByUid(
					Long.valueOf(uid)) != null) {
				checkingIn = true;
				checkIn(uid);
			} else {
				// A stored uid without a local user record gets the logout service shutdown
				// instead of a check-in.
				LogoutServiceStopper.stopServicesOnLogout(this);
			}
		}
	}

	/**
	 * 导航至下一Activity
	 */
	private void navigateToNext() {
		String uid = AuthStore.getUid(this);

		Intent intent = new Intent();
		intent.setClass(this,
				TextUtils.isEmpty(uid) ? LoginActivity.class : MainActivity.class);
		startActivity(intent);
		this.finish();
	}

	/**
	 * 签入
	 * @param uid
	 */
	private void checkIn(String uid) {
		ContentValues params = new ContentValues();
		params.put("uid", Long.valueOf(uid));

		// 调用签入接口
		UserApi.checkIn(this, params, new ResultCallback() {

			@Override
			public void onSuccess(Object response) {
				checkingIn = false;
			}

			@Override
			public void onFailure(String response) {
				LogUtils.logInfo(TAG, "checkin:" + response);
				// Failure also clears the flag, so navigation goes ahead whether or not check-in
				// succeeded; checkingIn is volatile, so the waiting thread sees this write.
				checkingIn = false;
			}

		});
	}

}
