/*
 * Starts the right profile screen for a user id. It compares the id with the signed-in user's id
 * from AuthStore and launches from the given context.
 */
package com.melderio.eventship.util;

import android.content.Context;
import android.content.Intent;

import com.melderio.eventship.activity.more.ReadLoginUserInfoActivity;
import com.melderio.eventship.activity.read.ReadUserInfoActivity;
import com.melderio.eventship.constants.AuthStore;

/**
 * Opens a user's profile: the signed-in user's own profile, or another user's public one.
 */
public class UserInfoNavigator {

	public static void openUserInfo(Context context, String userId) {
		Intent intent;
		// A null id never matches, so it opens the public profile with a null user_id extra.
		if (userId != null && userId.equals(AuthStore.getUserId(context))) {
			intent = new Intent(context, ReadLoginUserInfoActivity.class);
		} else {
			intent = new Intent(context, ReadUserInfoActivity.class);
			intent.putExtra("user_id", userId);
		}
		context.startActivity(intent);
	}

	public static void openUserInfoById(Context context, long userId) {
		// The number is compared as decimal text, so it matches only if AuthStore holds the same
		// digits.
		openUserInfo(context, String.valueOf(userId));
	}
}
