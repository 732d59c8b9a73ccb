/*
 * Sends add-friend and delete-friend requests to the API server on a background thread and reports
 * the outcome through a ResultCallback. Both methods take the same path. A Handler is created on
 * the caller's thread, and the shared auth, app key and version fields are written into the
 * caller's params. The params are posted and the reply becomes one message, which RequestHelper
 * routes to onSuccess or onFailure.
 */
package com.melderio.eventship.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.LogUtils;

import org.json.JSONObject;

/**
 * 加友删友请求
 */
public class FriendService extends RequestHelper {

    private static final String LOG_TAG = FriendService.class.getSimpleName();

    public static void addFriend(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                FriendService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/friend/add", params);
                // A time_out body was already reported by handleTimeout. Every other body is
                // parsed below.
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // A status of 1 carries no payload, so onSuccess is called with null.
                            resultMessage = buildObjectMessage(handler, null);
                        } else {
                            // A status other than 1 forwards the server's error_code in arg1. If
                            // error_code is missing, the JSONException lands in the catch below.
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        // Any exception reaches the caller as the generic network-error text
                        // through onFailure. This covers a body that is not JSON, has no status,
                        // or is null.
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "friend_add:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    public static void deleteFriend(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                FriendService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/friend/del", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // As in addFriend, success is signalled with a null object.
                            resultMessage = buildObjectMessage(handler, null);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "friend_del:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }
}
