/*
 * Fetches a user's brief profile over HTTP on a pool thread, stores it through UsersBriefDao, then
 * notifies a BriefListener on the handler's thread. Each instance owns its own pool, so it needs
 * no setup beyond the constructor. A failed fetch or parse stores nothing and notifies no one.
 */
package com.melderio.eventship.util;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.melderio.eventship.javabean.UsersBrief;
import com.melderio.eventship.service.api.BriefListener;
import com.melderio.eventship.service.database.UsersBriefDao;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoLoader {
    private static final String TAG = UserInfoLoader.class.getSimpleName();
	private static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors() + 2;
	
	private ExecutorService executor;
	private Handler handler;
	private UsersBriefDao store;

    public UserInfoLoader(Context context) {
    	this(context, THREAD_COUNT);
    }
    
    public UserInfoLoader(Context context, int threadCount) {
    	// The handler binds to the looper of the thread that runs this constructor; listeners run
    	// there.
    	executor = Executors.newFixedThreadPool(threadCount);
    	handler = new Handler();
    	store = UsersBriefDao.getInstance(context);
    }
    
    /**
     * The executor is not recreated, so loadUserBrief after this fails with
     * RejectedExecutionException.
     */
    public void shutdown() {
    	if (executor != null && !executor.isShutdown()) {
    		executor.shutdown();
    	}
    }
    
    public void loadUserBrief(final Context context, final long uid, final BriefListener listener) {
    	executor.submit(new Runnable() {
			@Override
			public void run() {
				final UsersBrief brief = fetchUserBrief(context, uid);
				if (brief != null) {
					// The brief is persisted before the listener hears of it, so a listener
					// reading the store sees the new row.
					store.insertOrUpdate(brief);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onBriefLoaded(brief, uid);
							}
						}
					});
				}
			}
		});
    }

	private UsersBrief fetchUserBrief(Context context, long uid) {
		ContentValues params = new ContentValues();
		params.put("users", uid);
		String json = null;
		String url = "http://api.appservice.example/user/basic_info";
		json = HttpClient.get(url, params);
		try {
			UsersBrief brief = null;
			JSONObject o = new JSONObject(json);
			int status = o.getInt("status");
			// Only status 1 yields a brief; any other status returns null.
			if (1 == status) {
				JSONArray jUsers = o.getJSONArray("users");
				List<UsersBrief> list = null;
				String items = jUsers.toString();
				list = JsonUtils.readEntityList(items, UsersBrief.class);
				// Only the first user is used; an empty array makes this throw, which the catch
				// turns into null.
				brief = list.get(0);
			}
			return brief;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.logInfo(TAG, "loadUsersBriefInfoFromUrl:" + e.toString());
		}
		return null;
	}
}
