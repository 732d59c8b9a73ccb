/*
 * Gathers Android helpers that ask the platform about the device and this app: receiver
 * registration, legacy launcher shortcuts, installed-package and provider lookups, a market
 * search, running-task checks and keyboard hiding. The shortcut path runs from addLauncherShortcut
 * to hasLauncherShortcut to getLauncherAuthority. That chain finds a launcher's provider by
 * permission and queries its favorites table by title before any install broadcast is sent. The
 * methods share no state; each reads what it needs from the Context it is given.
 */
package com.melderio.eventship.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class AppUtil {

	/**
	 * Registers a receiver of the app's own broadcasts. From Android 13 on, other apps can't
	 * send to it.
	 */
	public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returns false without broadcasting when a shortcut with the same title is already found;
	 * true only means the install broadcast was sent, not that any receiver acted on it.
	 */
	public static boolean addLauncherShortcut(Context ctx, String shortcutTitle,
			final Parcelable shortcutIcon, Class<?> cls, boolean duplicate) {
		final boolean hasShortcut = hasLauncherShortcut(ctx, shortcutTitle);
		if (hasShortcut) {
			return false;
		}
		final Intent shortcutIntent = new Intent(ctx.getApplicationContext(), cls);
		shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		final Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		// the name of shortcut
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcutTitle);
		// if shortcut icon will be duplicate
		intent.putExtra("duplicate", duplicate);
		// icon
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortcutIcon);
		// operation
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		ctx.sendBroadcast(intent);
		return true;
	}

	public static boolean hasLauncherShortcut(Context ctx, String label) {
		// The launcher's provider is found by its permission string; when none is found, or the
		// label is null, the check answers false without querying.
		final String authority = getLauncherAuthority(ctx,
				"com.android.launcher.permission.READ_SETTINGS");
		if (label == null || authority == null) {
			return false;
		}
		// Rows of the favorites table whose title column equals label mean the shortcut exists; a
		// null cursor and an empty result both give false.
		final String BASE_URI = "content://" + authority + "/favorites?notify=true";
		final ContentResolver contentResolver = ctx.getContentResolver();
		final Cursor c = contentResolver.query(Uri.parse(BASE_URI), null, "title=?",
				new String[] { label }, null);
		if (c != null) {
			final boolean found = c.moveToFirst();
			c.close();
			if (found) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans every installed package's providers in the order PackageManager returns them and
	 * yields the authority of the first one whose read or write permission equals permission, or
	 * null when none matches or permission is null.
	 */
	public static String getLauncherAuthority(Context ctx, String permission) {
		if (permission == null) {
			return null;
		}
		final List<PackageInfo> packageInfos = ctx.getPackageManager().getInstalledPackages(
				PackageManager.GET_PROVIDERS);
		if (packageInfos != null) {
			for (PackageInfo packageInfo : packageInfos) {
				final ProviderInfo[] providers = packageInfo.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission)
								|| permission.equals(provider.writePermission)) {
							return provider.authority;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Null or empty names give false; otherwise presence is decided by whether getPackageInfo
	 * throws NameNotFoundException.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		if (!TextUtils.isEmpty(packageName)) {
			PackageManager pm = context.getApplicationContext().getPackageManager();
			try {
				pm.getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	public static void openMarketSearch(Context context, String query) {
		// query is appended to the market URI as given; when no activity handles the URI, the
		// error is printed and a short toast is shown instead.
		Uri uri = Uri.parse("market://search?q=" + query);
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException anfe) {
			anfe.printStackTrace();
			ToastUtil.showToast(context, "没有找到适合的市场应用,请自行下载",
					ToastUtil.LENGTH_SHORT);
		}
	}

	/**
	 * Walks the running tasks and returns the top activity class of the first task whose top
	 * activity belongs to this app's package, or null if none does.
	 */
	public static String getTopActivityClassName(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = ctx.getApplicationContext().getPackageName();
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
		if (CollectionUtil.size(runningTaskInfo) > 0) {
			for (ActivityManager.RunningTaskInfo task : runningTaskInfo) {
				if (TextUtils.equals(packageName, task.topActivity.getPackageName())) {
					return task.topActivity.getClassName();
				}
			}
		}
		return null;
	}

	/**
	 * check if app is running in foreground
	 *
	 * @param ctx
	 * @return true if app is running in foreground, false otherwise
	 */
	public static boolean isAppInForeground(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single most recent task is checked: the app counts as foreground when that
		// task's top activity has this context's package.
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
		if (CollectionUtil.size(runningTaskInfo) > 0) {
			if (TextUtils.equals(ctx.getPackageName(), runningTaskInfo.get(0).topActivity.getPackageName())) {
				return true;
			}
		}
		return false;
	}
	
	public static void hideKeyboard(Activity activity) {
		// peekDecorView returns null before the window's decor exists, in which case there is no
		// window token and nothing is hidden.
		View focusView = activity.getWindow().peekDecorView();
		if (focusView != null) {
			InputMethodManager manager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
		}
	}

}
