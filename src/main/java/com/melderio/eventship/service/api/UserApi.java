/*
 * Static wrappers around the app server's user endpoints: registration, login, activation,
 * verification codes, profile, password, logo, check-in and friend lookup. Each public method
 * builds a Handler from the caller's Context and ResultCallback, then starts a new thread that
 * adds parameters to the caller's ContentValues, calls HttpClient and turns the JSON reply into
 * one Message for that handler. When isStatusOk accepts the reply the message carries a result
 * object; otherwise it is built from the JSON as an error. Any exception while parsing or storing
 * becomes a network-error message. Some methods first write the reply into AuthStore or the local
 * UsersDao and UsersBriefDao tables, so those writes are done before the callback hears of
 * success.
 */
package com.melderio.eventship.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.R;
import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.javabean.TableEntityHelper;
import com.melderio.eventship.javabean.Users;
import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.database.UsersBriefDao;
import com.melderio.eventship.service.database.UsersDao;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.melderio.eventship.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; every method is static and relies on the handler, parameter and message
 * helpers it inherits from RequestHelper.
 */
public class UserApi extends RequestHelper {
	/**
	 * Log tag for the exception lines written in each catch block below.
	 */
	private final static String TAG = UserApi.class.getSimpleName();
	
	/**
	 * 用户注册
	 */
	public static void register(final Context context, final ContentValues values, ResultCallback callback) {
		// The handler is made on the calling thread before the worker starts, and every result of
		// run goes back through it via sendMessage.
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				// The parameters are added straight into the caller's ContentValues, so the
				// caller's object is changed by this call.
				addCommonParams(values, context);
				String response = HttpClient.post("http://appserver.example/api/user/register_user", values);
				// When handleTimeout returns true the thread ends here and sends no message of its
				// own.
				if (handleTimeout(response, handler)) {
					return;
				} 
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						message = buildObjectMessage(handler, context.getString(R.string.register_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "register_user:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}

	/**
	 * 用户登录
	 */
	public static void login(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				// Login adds only the version and app key, not the full addCommonParams set used
				// by register.
				putVersion(values, context);
				putAppKey(values);
				String response = HttpClient.post("http://api.appserver.example/user/login", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						// All four fields are read before anything is stored, so a missing field
						// throws into the catch block and leaves AuthStore untouched.
						String uid = json.getString("uid");						
						String userId = json.getString("user_id");						
						String access_token = json.getString("access_token");
						int expires_in = json.getInt("expires_in");
						// Credentials are stored before sendMessage runs, so when the success
						// message reaches the callback, AuthStore already holds them.
						AuthStore.setUid(context, uid);
						AuthStore.setUserId(context, userId);
						AuthStore.saveAccessToken(context, access_token, expires_in);
						
						message = buildObjectMessage(handler, context.getString(R.string.login_success) );
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "login:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	/**
	 * 获得注册验证码
	 */
	public static void getVcodeRegister(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				putAppKey(values);
				putVersion(values, context);
				// Sent as a GET, so the parameters go out as a query rather than a request body.
				String response = HttpClient.get("http://api.appserver.example/user/get_vcode_register", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						message = buildObjectMessage(handler, context.getString(R.string.get_vcode_register_success) );
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_vcode_register:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 更改密码验证码
	 */
	public static void getVcodePw(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				putAppKey(values);
				putVersion(values, context);

				// Same flow as getVcodeRegister, but against the password-change code endpoint,
				// with its own success string.
				String response = HttpClient.get("http://appserver.example/api/user/get_vcode_pw", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						message = buildObjectMessage(handler, context.getString(R.string.get_vcode_pw_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "get_vcode_pw:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	/**
	 * 用户激活
	 */
	public static void activate(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				putAppKey(values);
				putVersion(values, context);
				String response = HttpClient.post("http://appserver.example/api/user/activate", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						// Credentials are read and saved exactly as in login, before the user_info
						// object is touched.
						String uid = json.getString("uid");						
						String userId = json.getString("user_id");						
						String access_token = json.getString("access_token");
						int expires_in = json.getInt("expires_in");
						// If user_info is missing or cannot be read as Users, the credentials stay
						// saved but the caller still receives a network-error message.
						AuthStore.setUid(context, uid);
						AuthStore.setUserId(context, userId);
						AuthStore.saveAccessToken(context, access_token, expires_in);
						Users user = JsonUtils.readEntity(json.getJSONObject("user_info").toString(), Users.class);
						UsersDao.getInstance(context).insertOrUpdate(user);
						// The brief row is derived from the full user just stored, so both local
						// tables hold the same account.
						UsersBrief users = TableEntityHelper.translateUsersToUsersBrief(user);
						UsersBriefDao.getInstance(context).insertOrUpdate(users);
						message = buildObjectMessage(handler, context.getString(R.string.activate_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "activate:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	/**
	 * 读取用户信息
	 */
	public static void readUserProfile(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				String response = HttpClient.get("http://appserver.example/api/user/read_user_profile", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						// The profile sits under the "mess" key; unlike most methods here, the
						// success message carries the Users object itself rather than a text.
						Users user = JsonUtils.readEntity(json.getJSONObject("mess").toString(), Users.class);
						UsersDao.getInstance(context).insertOrUpdate(user);
						UsersBrief users = TableEntityHelper.translateUsersToUsersBrief(user);
						UsersBriefDao.getInstance(context).insertOrUpdate(users);
						message = buildObjectMessage(handler, user);
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "read_user_profile:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	/**
	 * 更新用户信息
	 */
	public static void updateProfile(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				String response = HttpClient.post("http://api.appserver.example/user/update_profile", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						// The common parameters are stripped again so that only the profile
						// columns are left in values for the local update.
						removeCommonParams(values);
						UsersDao userDao = UsersDao.getInstance(context);
						// The same values sent to the server update the local users table, so
						// their keys must match that table's columns, including "uid".
						userDao.update(values);
						// The row is read back after the update so the brief table is rebuilt from
						// the merged record, not only the changed fields.
						Users user = userDao.findByUid(values.getAsLong("uid"));
						UsersBrief userBrief = TableEntityHelper.translateUsersToUsersBrief(user);
						UsersBriefDao.getInstance(context).update(userBrief);
						message = buildObjectMessage(handler, context.getString(R.string.update_user_profile_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_user_profile:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 更新密码
	 */
	public static void updatePassword(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				// Only the server call is made; nothing is stored locally on success.
				String response = HttpClient.post("http://appserver.example/api/user/update_password", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						message = buildObjectMessage(handler, context.getString(R.string.update_password_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_password:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 找回密码
	 */
	public static void forgetPassword(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				// The success message reuses the update_password_success string.
				String response = HttpClient.post("http://appserver.example/api/user/forget_password", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						message = buildObjectMessage(handler, context.getString(R.string.update_password_success));
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "forget_password:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 更新用户Logo
	 * @param filePath 上传的图片文件路径
	 */
	public static void updateLogo(final Context context, final ContentValues values, final String filePath, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				// The path and field name arrays are parallel: index 0 pairs filePath with the
				// form field "file_logo"; the last argument is passed as null.
				String response = HttpClient.uploadFiles("http://appserver.example/api/user/update_logo", values, new String[]{filePath}, new String[]{"file_logo"}, null);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						// The server returns the stored logo value under "img", which is written
						// locally and passed back to the caller.
						String img = json.getString("img");
						UsersDao usersDao = UsersDao.getInstance(context);
						// A minimal row holding only uid and logo updates the logo column in both
						// tables without touching other columns.
						ContentValues contentValues = new ContentValues();
						contentValues.put("uid", values.getAsLong("uid"));
						contentValues.put("logo", img);
						usersDao.update(contentValues);
						UsersBriefDao.getInstance(context).insertOrUpdate(contentValues);
						// The result is a map with the single key "img", so the caller can show
						// the new logo without re-reading the database.
						HashMap<String, String> table = new HashMap<String, String>();
						table.put("img", img);
						message = buildObjectMessage(handler,table);
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "update_logo:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 用户签到
	 */
	public static void checkIn(final Context context, final ContentValues values, ResultCallback callback) {
		final Handler handler = createHandler(context, callback);
		Thread thread = new Thread() {
			@Override
			public void run() {
				addCommonParams(values, context);
				// Check-in is a GET; the reply's "vip" flag is the only field read.
				String response = HttpClient.get("http://api.appserver.example/user/checkin", values);
				if (handleTimeout(response, handler)) {
					return;
				}
				Message message;
				try {
					JSONObject json = new JSONObject(response);
					if (isStatusOk(json)) {
						Bundle bundle = new Bundle();
						
						// Only the value 1 means VIP; 0, 2 or any other integer gives false. A
						// missing "vip" key throws and is reported as a network error.
						if(1 == json.getInt("vip")){
							bundle.putBoolean("is_vip", true);
						}else{
							bundle.putBoolean("is_vip", false);
						}
						// The result is a Bundle holding the boolean under "is_vip".
						message = buildObjectMessage(handler, bundle);
					} else {
						message = buildErrorMessage(handler, json);
					}
				} catch (Exception e) {
					message = buildNetworkErrorMessage(handler);
					e.printStackTrace();
					LogUtils.logInfo(TAG, "check_in:" + e.toString());
				}
				sendMessage(handler, message);
			}
		};
		thread.start();
	}
	
	
	/**
	 * 读取用户基本信息
	 */
public static void readUserBasicInfo(final Context context, final ContentValues values, ResultCallback callback) {
	final Handler handler = createHandler(context, callback);
	Thread thread = new Thread() {
		@Override
		public void run() {
			addCommonParams(values, context);
			// Fetches brief records for one or more users as a JSON array under "users".
			String response = HttpClient.get("http://api.appserver.example/user/basic_info", values);
			if (handleTimeout(response, handler)) {
				return;
			}
			Message message;
			try {
				JSONObject json = new JSONObject(response);
				if (isStatusOk(json)) {
					JSONArray array = json.getJSONArray("users");
					// The array is parsed into a list; an empty array gives an empty list, writes
					// nothing and still reports success.
					ArrayList<UsersBrief> users = JsonUtils.readEntityList(array.toString(), UsersBrief.class);
					// Brief rows are stored in one batch first, then each entry is converted to
					// ContentValues and merged into the full users table one by one.
					UsersBriefDao.getInstance(context).insertOrUpdateAll(users);
					UsersDao usersDao = UsersDao.getInstance(context);
					for(UsersBrief user:users){
						// toContentValues carries only the brief fields, so insertOrUpdate on the
						// full table receives only those columns.
						ContentValues cv = TableEntityHelper.toContentValues(user);
						usersDao.insertOrUpdate(cv);
					}
					
					// The caller receives the same list that was stored.
					message = buildObjectMessage(handler, users);
				} else {
					message = buildErrorMessage(handler, json);
				}
			} catch (Exception e) {
				message = buildNetworkErrorMessage(handler);
				e.printStackTrace();
				LogUtils.logInfo(TAG, "read_user_basic_info:" + e.toString());
			}
			sendMessage(handler, message);
		}
	};
	thread.start();
}

/**
 * 获取该用户与我的好友关系
 */
public static void isMyFriend(final Context context, final ContentValues values, ResultCallback callback) {
	final Handler handler = createHandler(context, callback);
	Thread thread = new Thread() {
		@Override
		public void run() {
			addCommonParams(values, context);
			// Asks whether the user named in values is a friend of the logged-in user.
			String response = HttpClient.get("http://api.appserver.example/user/is_my_friend", values);
			if (handleTimeout(response, handler)) {
				return;
			}
			Message message;
			try {
				JSONObject json = new JSONObject(response);
				if (isStatusOk(json)) {
					// As with "vip", only 1 maps to true; every other integer leaves the result
					// false, and the Boolean is sent as the message object.
					Boolean is_friend = false;
					if(json.getInt("is_friend") == 1){
						is_friend = true;
					}
					message = buildObjectMessage(handler, is_friend);
				} else {
					message = buildErrorMessage(handler, json);
				}
			} catch (Exception e) {
				message = buildNetworkErrorMessage(handler);
				e.printStackTrace();
				LogUtils.logInfo(TAG, "is_my_friend:" + e.toString());
			}
			sendMessage(handler, message);
		}
	};
	thread.start();
}





}
