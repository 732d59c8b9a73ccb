/*
 * Fetches CDN upload and download policies from the API server on a background thread and reports
 * the result through a ResultCallback. Each method creates a Handler on the calling thread and
 * then adds the shared auth, app key and version fields to the caller's params. It posts the
 * params and turns the response into one Handler message. RequestHelper.dispatchResult then
 * delivers that message as onSuccess or onFailure on the Handler's thread.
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
 * cdn相关请求
 */
public class CdnService extends RequestHelper {

    private static final String LOG_TAG = CdnService.class.getSimpleName();

    public static void getUpToken(final Context context, final ContentValues params, ResultCallback callback) {
        // The Handler is built here, before the worker thread starts, so it binds to the caller's
        // Looper. The caller must therefore be on a thread with a Looper, such as the main thread,
        // and the callbacks run there.
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                CdnService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/cdn/policy/qiniu_up", params);
                // For a time_out body, handleTimeout has already posted the failure message, so
                // this call sends nothing more.
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // Only the token field is forwarded, and onSuccess receives it as a
                            // String.
                            String token = respJsonObj.getString("token");
                            resultMessage = buildObjectMessage(handler, token);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_up_token:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * 直接返回七牛cdn的下载地址.
     */
    public static void getDownUrl(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                CdnService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/cdn/policy/qiniu_down", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        // The raw response body goes to onSuccess as a String, with no JSON
                        // parsing and no status check.
                        resultMessage = buildObjectMessage(handler, httpResp);
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_up_token:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }
}
