/*
 * Provides the shared plumbing the service classes use for asynchronous API calls. It adds and
 * removes the common request fields, checks the status of JSON replies, and turns results into
 * Handler messages that reach a ResultCallback. A call creates its Handler with createHandler on
 * the caller's thread, then builds one message on the worker thread with a build method or
 * handleTimeout and sends it. dispatchResult runs on the Handler's thread and maps the message's
 * what and arg1 to onSuccess, onFailure or a token-error redirect.
 */
package com.melderio.eventship.service.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.constants.AuthStore;
import com.melderio.eventship.constants.api.ErrorMessages;
import com.melderio.eventship.util.VersionUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 辅助类
 */
public class RequestHelper {

    private static final String STATUS_KEY = "status";

    private static final String ERROR_CODE_KEY = "error_code";

    private static final int STATUS_OK = 1;

    /**
     * WHAT_STRING carries failures. arg1 0 means obj holds the text to show, and any other arg1 is
     * a server error code.
     */
    protected static final int WHAT_STRING = 0;

    /**
     * WHAT_OBJECT carries a success payload, which may be null.
     */
    protected static final int WHAT_OBJECT = 1;

    /**
     * 异步回调的 {@link Handler}
     */
    protected static Handler createHandler(final Context context, final ResultCallback callback) {
        // A Handler made with no arguments binds to the Looper of the thread that creates it, so
        // this must be called on a thread that has one.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                dispatchResult(context, callback, msg);
            }
        };
    }

    /**
     * 构造类型为Object的消息
     *
     * @param handler
     * @param data
     */
    protected static Message buildObjectMessage(Handler handler, Object data) {
        return handler.obtainMessage(WHAT_OBJECT, data);
    }

    /**
     * 构造类型为String的消息
     *
     * @param handler
     * @param data
     */
    protected static Message buildStringMessage(Handler handler, String data) {
        return handler.obtainMessage(WHAT_STRING, data);
    }

    /**
     * 构造类型为Error的消息
     *
     * @param handler
     * @param data
     */
    protected static Message buildErrorMessage(Handler handler, JSONObject data)
            throws JSONException {
        // Only error_code is kept, in arg1, and obj stays null for dispatchResult to resolve. A
        // missing error_code throws to the caller's catch.
        int errorCode = data.getInt(ERROR_CODE_KEY);
        Message errorMessage = handler.obtainMessage();
        errorMessage.what = WHAT_STRING;
        errorMessage.arg1 = errorCode;
        return errorMessage;
    }

    /**
     * 构造类型为Error的消息
     *
     * @param handler
     */
    protected static Message buildNetworkErrorMessage(Handler handler) {
        // arg1 stays 0, so this fixed text goes straight to onFailure.
        return handler.obtainMessage(WHAT_STRING, "网络不给力,请检查网络后再试");
    }

    /**
     * put请求中的公共参数
     *
     * @param params
     * @param context
     */
    protected static void addCommonParams(ContentValues params, Context context) {
        // Writes into the caller's ContentValues. put replaces existing keys, so calling this
        // again on the same params does not duplicate fields.
        putAccessToken(params, context);
        putAppKey(params);
        putVersion(params, context);
    }

    /**
     * put请求中的user_id参数
     *
     * @param context
     */
    protected static void putUserId(ContentValues params, Context context) {
        params.put("user_id", AuthStore.getUserId(context, ""));
    }

    /**
     * put请求中的access_token参数
     *
     * @param context
     */
    protected static void putAccessToken(ContentValues params, Context context) {
        params.put("access_token", AuthStore.getAccessToken(context, ""));
    }

    /**
     * put请求中的appkey参数
     *
     * @param params
     */
    protected static void putAppKey(ContentValues params) {
        params.put("appkey", 777123);
    }

    /**
     * put请求中的version参数
     *
     * @param context
     */
    protected static void putVersion(ContentValues params, Context context) {
        // This is the installed version code, the same value checkVersion compares against.
        params.put("version", VersionUtil.getVersionCode(context));
    }

    /**
     * remove请求中的公共参数
     */
    protected static void removeCommonParams(ContentValues params) {
        // Removes the three keys that addCommonParams adds.
        removeAccessToken(params);
        removeAppKey(params);
        removeVersion(params);
    }

    /**
     * remove请求中的access_token参数
     */
    protected static void removeAccessToken(ContentValues params) {
        params.remove("access_token");
    }

    /**
     * remove请求中的appkey参数
     */
    protected static void removeAppKey(ContentValues params) {
        params.remove("appkey");
    }

    /**
     * remove请求中的version参数
     */
    protected static void removeVersion(ContentValues params) {
        params.remove("version");
    }

    /**
     * 处理http请求超时的情况
     *
     * @param httpResp
     * @param handler
     */
    protected static boolean handleTimeout(String httpResp, Handler handler) {

        // Returns true only for a body that is exactly time_out. In that case it first posts a
        // message with what 0, equal to WHAT_STRING, and arg1 0, so the text reaches onFailure.
        // Callers must then skip their own send.
        boolean isTimeout = false;
        if (isTimeout(httpResp)) {
            isTimeout = true;
            String timeoutMsg = "网络连接超时，请重试.";
            Message timeoutMessage = handler.obtainMessage(0, timeoutMsg);
            handler.sendMessage(timeoutMessage);
        }
        return isTimeout;
    }

    /**
     * 判断http请求超时的原始响应的返回值为 "time_out"
     *
     * @param httpResp
     */
    protected static boolean isTimeout(String httpResp) {
        return httpResp != null && httpResp.equals("time_out");
    }

    /**
     * 判断请求成功的返回值为 1
     *
     * @throws JSONException
     */
    protected static boolean isStatusOk(JSONObject respJsonObj) throws JSONException {
        // A missing or non-numeric status throws JSONException, which the services report as the
        // network-error text.
        return respJsonObj.getInt(STATUS_KEY) == STATUS_OK;
    }

    /**
     * 处理异步返回的请求
     *
     * @param handler
     * @param message
     */
    protected static void sendMessage(Handler handler, Message message) {
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    protected static void dispatchResult(Context context, ResultCallback callback, Message msg) {
        // With no callback, the message is dropped.
        if (callback != null) {
            switch (msg.what) {
                case WHAT_STRING:
                    int errorCode = msg.arg1;
                    // arg1 0 marks a message whose obj is already the text to show, such as the
                    // timeout or network-error text.
                    if (errorCode == 0) {
                        callback.onFailure((String) msg.obj);
                    } else if (errorCode == 10006 || errorCode == 10007) {
                        // Token错误或验证过期的情况
                        context.sendBroadcast(new Intent("com.melderio.eventship.ACTION_TOKEN_WRONG_OR_EXPIRES_NOTICE"));
                        // The context is cast to Activity to start the main screen, so for these
                        // two codes the context given to createHandler must be an Activity. The
                        // callback is not called on this path.
                        Intent intentMain = new Intent().setClassName(context, "com.melderio.eventship.activity.MainActivity");
                        ((Activity) context).startActivity(intentMain);
                    } else {
                        // Any other code is looked up in ErrorMessages, and a code with no entry
                        // yields empty text.
                        callback.onFailure(ErrorMessages.ERROR_MESSAGES.get(errorCode, ""));
                    }
                    break;
                case WHAT_OBJECT:
                    callback.onSuccess(msg.obj);
                    break;
            }
        }
    }
}
