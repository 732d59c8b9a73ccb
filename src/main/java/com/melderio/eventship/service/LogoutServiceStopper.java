/*
 * Clears the logged-in session in one pass. It sets the stored uid, user id and access token to
 * null and resets AppConfig. It then stops the push-handling service, closes the database and
 * releases the database helper and DAO singletons, and finally clears activities through
 * ActivityHelper. Logging marks the start and end of the sequence.
 */
package com.melderio.eventship.service;

import android.content.Context;
import android.content.Intent;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.ActivityHelper;
import com.melderio.eventship.service.database.DatabaseHelper;
import com.melderio.eventship.service.database.AttenderDao;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.InvitationDao;
import com.melderio.eventship.service.database.ShareEventDao;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.HistoryInviteDao;

/**
 * 应用登出时各服务销毁工作辅助类
 */
public class LogoutServiceStopper {
	
	private static final String TAG = LogoutServiceStopper.class.getSimpleName();
	
	public static void stopServicesOnLogout(Context context) {
		LogUtils.logInfo(TAG, "开始进行应用注销登录时的各服务销毁工作...");
		
		// Each credential setter gets the application context rather than the caller's, so the
		// work does not depend on which activity or service started the logout.
		AuthStore.setUid(context.getApplicationContext(), null);
		AuthStore.setUserId(context.getApplicationContext(), null);
		AuthStore.setAccessToken(context.getApplicationContext(), null);
		
		AppConfig.reset(context);
		
		// The push handler caches the user id and DAO instances in its onCreate, so it is stopped
		// before those DAO instances are released below.
		context.stopService(new Intent(context, TTSPushHandleIntentService.class));
		
		// DatabaseHelper 和 各dao类一起关闭和释放实例
		DatabaseHelper.closeDatabase();
		DatabaseHelper.releaseInstance();
		
		AttenderDao.release();
		EventDao.release();
		InvitationDao.release();
		ShareEventDao.release();
		UsersDao.releaseInstance();
		UsersBriefDao.release();
		FeedUpdateDao.release();
		EventMessageDao.release();
		HistoryInviteDao.releaseInstance();
		
		ActivityHelper.clear(context);
		
		LogUtils.logInfo(TAG, "应用注销登录时的各服务销毁工作完成");
	}
}
