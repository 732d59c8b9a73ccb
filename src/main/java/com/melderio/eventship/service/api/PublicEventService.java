/*
 * Wraps the public-event, public-user and version-check endpoints as asynchronous calls that
 * report through a ResultCallback. Each method creates a Handler on the calling thread, then
 * starts a worker thread that adds the shared request fields, posts, parses the JSON reply and
 * sends one message back. When handleTimeout has already posted a message, the worker sends
 * nothing. Results are shaped per endpoint: maps keyed by field name, entity lists parsed through
 * JsonUtils, or localized status strings. Before replying, createAttender saves the returned event
 * locally, and listFriendEvents replaces the cached shared events for the requested date range.
 */
package com.melderio.eventship.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.R;
import com.melderio.eventship.service.database.EventDao;
import com.melderio.eventship.service.database.ShareEventDao;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.util.VersionUtil;
import com.melderio.eventship.javabean.BesideEvent;
import com.melderio.eventship.javabean.Events;
import com.melderio.eventship.javabean.PublicUserBrief;
import com.melderio.eventship.javabean.ShareEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 公共事件相关请求
 */
public class PublicEventService extends RequestHelper {

    private static final String LOG_TAG = PublicEventService.class.getSimpleName();

    /**
     * Returns a map holding the server's count and, when the count is positive, the parsed
     * BesideEvent list.
     */
    public static void getAroundUsers(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                // This call also sends user_id from AuthStore. checkVersion is the only other
                // method here that does so.
                PublicEventService.putUserId(params, context);
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://calendarhub.example/api/public/get_around", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // The map always holds count, but events is added only when count is
                            // positive. Example: count 0 yields {count=0} with no events key,
                            // while count 3 adds the parsed list under events.
                            Map<String, Object> resultMap = new HashMap<>();
                            int count = respJsonObj.getInt("count");
                            resultMap.put("count", count);
                            if (count > 0) {
                                // If count is positive but the events array is missing,
                                // getJSONArray throws and the caller gets the network-error text
                                // instead.
                                String eventStr = respJsonObj.getJSONArray("events").toString();
                                List<BesideEvent> besideEvents = JsonUtils.readEntityList(eventStr,
                                        BesideEvent.class);
                                resultMap.put("events", besideEvents);
                            }
                            resultMessage = buildObjectMessage(handler, resultMap);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        // Any exception in parsing reaches onFailure as the network-error text,
                        // including one from JsonUtils.
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_around:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();

    }

    /**
     * Posts the caller's params without user_id. A successful reply must contain an event object.
     */
    public static void createAttender(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://calendarhub.example/api/public/create_attender", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            String eventStr = respJsonObj.getJSONObject("event").toString();
                            // The returned event is parsed and saved through EventDao before
                            // replying, so the local copy is written by the time onSuccess fires.
                            // If parsing or saving throws, the caller receives the network-error
                            // text even though the server reported success.
                            Events event = JsonUtils.readEntity(eventStr, Events.class);
                            // 持久化
                            EventDao.getInstance(context).insertOrUpdate(event);
                            // onSuccess receives a localized confirmation string, not the event.
                            resultMessage = buildObjectMessage(handler, context.getString(R.string.update_invitation_status_success));
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "create_attender:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();

    }



    /**
     * Takes no params from the caller. The reply reaches onSuccess only when the server reports a
     * newer version.
     */
    public static void checkVersion(final Context context, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                // Builds its own params instead of using the caller's, adding user_id alongside
                // the shared fields.
                ContentValues params = new ContentValues();
                PublicEventService.putUserId(params, context);
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://calendarhub.example/api/public/check_version", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // All four version fields are required. If any one is missing, getInt
                            // or getString throws and the caller gets the network-error text.
                            JSONObject versionObj = respJsonObj.getJSONObject("version");
                            int versionCode = versionObj.getInt("version_code");
                            String versionName = versionObj.getString("version_name");
                            String updateDetail = versionObj.getString("detail");
                            String apkDownUrl = versionObj.getString("url");
                            int mine = VersionUtil.getVersionCode(context);
                            // An update is offered only when the server code is strictly greater
                            // than the installed code, which is the same value putVersion sends.
                            // Example: server 12 against installed 11 yields the map, while 11
                            // against 11 yields the latest-version text.
                            if (versionCode > mine) {
                                Map<String, String> resultMap = new HashMap<>();
                                resultMap.put("version_name", versionName);
                                resultMap.put("update_detail", updateDetail);
                                resultMap.put("down_url", apkDownUrl);
                                // The update map is sent as WHAT_OBJECT, so it reaches onSuccess
                                // as a Map of three strings.
                                resultMessage = handler.obtainMessage(WHAT_OBJECT, resultMap);
                            } else {
                                // The already-latest text is sent as WHAT_STRING with arg1 0.
                                // dispatchResult therefore delivers it through onFailure, not
                                // onSuccess.
                                resultMessage = buildStringMessage(handler, context.getString(R.string.current_version_is_latest));
                            }
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_about_us:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Replaces the locally cached shared events for the requested range with the server's result
     * and reports only a localized status string.
     */
    public static void listFriendEvents(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/search/list_friend_event", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            ShareEventDao dao = ShareEventDao.getInstance(context);
                            // start and end are read back from the caller's params to bound the
                            // deletion by date. They are null if the caller left them out.
                            String start = params.getAsString("start");
                            String end = params.getAsString("end");
                            //获取count
                            int count = respJsonObj.getInt("count");
                            // The branch is chosen by the server's count, not by the array length.
                            // With count 0, any share_event array is ignored. With a positive
                            // count, a missing array throws into the catch.
                            if (count > 0) {
                                String eventsStr = respJsonObj.getJSONArray("share_event").toString();
                                ArrayList<ShareEvent> events = JsonUtils.readEntityList(eventsStr, ShareEvent
                                        .class);
                                int len = events.size();
                                // Collects the event id of each returned entry, in list order, for
                                // deleteByIds.
                                long[] ids = new long[len];
                                for (int i = 0; i < len; i++) {
                                    ids[i] = events.get(i).getEvent_id();
                                }
                                // Both deletions run before insertAll, so neither can remove the
                                // rows just inserted from this reply. deleteByIds gets the ids of
                                // the returned events, and deleteByDate gets the requested range.
                                dao.deleteByIds(ids);
                                //删除在本次请求日期内的所有缓存event
                                dao.deleteByDate(start, end);
                                //将本次结果插入到数据库
                                dao.insertAll(events);
                                // The events stay in ShareEventDao and are not passed in the
                                // message. onSuccess receives only a localized string.
                                resultMessage = buildObjectMessage(handler, context.getString(R.string.get_share_event_success));
                            } else {
                                // With no results, deleteByDate still runs for the range, so the
                                // range's cached rows are cleared before the empty-result text is
                                // sent.
                                dao.deleteByDate(start, end);
                                resultMessage = buildObjectMessage(handler, context.getString(R.string.get_share_event_null));
                            }

                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "list_friend_event:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Returns one day's public events as a map with month_day and count, plus events when any were
     * parsed.
     */
    public static void listPublicEvents(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/search/public_event", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            Map<String, Object> resultMap = new HashMap<>();
                            // month_day is echoed back from the request so the reply names its
                            // day. It is null when the request did not include it.
                            String monthDay = params.getAsString("month_day");
                            resultMap.put("month_day", monthDay);
                            int count = respJsonObj.getInt("count");
                            if (count > 0) {
                                String eventsStr = respJsonObj.getJSONArray("events").toString();
                                List<Events> events = JsonUtils.readEntityList(eventsStr, Events.class);
                                // events is added only when count is positive and the parsed list
                                // is non-empty, while count is always put below.
                                if (!CollectionUtil.isEmpty(events)) {
                                    resultMap.put("events", events);
                                }
                            }
                            resultMap.put("count", count);
                            // The map goes to onSuccess as Object, so callers cast it back to Map
                            // to read it.
                            resultMessage = buildObjectMessage(handler, resultMap);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();

                        LogUtils.logInfo(LOG_TAG, "list_public_event:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Returns the parsed list of followed public users, each marked as followed.
     */
    public static void getMyFollow(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/myfollow", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // The myfollows array must be present even when empty. If it is
                            // absent, getJSONArray throws and the call fails with the
                            // network-error text.
                            String usersStr = respJsonObj.getJSONArray("myfollows").toString();
                            ArrayList<PublicUserBrief> publicUsers = JsonUtils.readEntityList(usersStr, PublicUserBrief
                                    .class);
                            // Each user from the myfollows list gets myfollow set to 1 before
                            // delivery. suggestPublicUsers and listPublicUsers deliver users as
                            // parsed, without this step.
                            if (!CollectionUtil.isEmpty(publicUsers)) {
                                for (PublicUserBrief publicUser : publicUsers) {
                                    publicUser.setMyfollow(1);
                                }
                            }
                            resultMessage = buildObjectMessage(handler, publicUsers);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "myfollow:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Returns the parsed public_users list from the suggest endpoint.
     */
    public static void suggestPublicUsers(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/suggest", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // Delivered as parsed, with no myfollow change, unlike getMyFollow.
                            String usersStr = respJsonObj.getJSONArray("public_users").toString();
                            ArrayList<PublicUserBrief> publicUsers = JsonUtils.readEntityList(usersStr, PublicUserBrief
                                    .class);
                            resultMessage = buildObjectMessage(handler, publicUsers);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "suggest:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Same parsing and delivery as suggestPublicUsers. Only the endpoint differs.
     */
    public static void listPublicUsers(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/list", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            String usersStr = respJsonObj.getJSONArray("public_users").toString();
                            ArrayList<PublicUserBrief> publicUsers = JsonUtils.readEntityList(usersStr, PublicUserBrief
                                    .class);
                            resultMessage = buildObjectMessage(handler, publicUsers);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "list:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Reports only success or failure. Success carries a null object, as in the friend calls.
     */
    public static void followUser(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/follow", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            resultMessage = buildObjectMessage(handler, null);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "follow:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Mirrors followUser against the unfollow endpoint, with the same null-object success.
     */
    public static void unfollowUser(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/unfollow", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            resultMessage = buildObjectMessage(handler, null);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "unfollow:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }

    /**
     * Returns one public user, parsed from the reply's public_user object.
     */
    public static void getPublicUserInfo(final Context context, final ContentValues params, ResultCallback callback) {
        final Handler handler = createHandler(context, callback);
        new Thread() {
            @Override
            public void run() {
                PublicEventService.addCommonParams(params, context);
                String httpResp = HttpClient.post("https://api.calendarhub.example/public/info", params);
                if (!handleTimeout(httpResp, handler)) {
                    Message resultMessage;
                    try {
                        JSONObject respJsonObj = new JSONObject(httpResp);
                        if (isStatusOk(respJsonObj)) {
                            // A missing public_user object makes getJSONObject throw, which is
                            // reported as the network-error text.
                            String userStr = respJsonObj.getJSONObject("public_user").toString();
                            PublicUserBrief publicUserBrief = JsonUtils.readEntity(userStr, PublicUserBrief
                                    .class);
                            resultMessage = buildObjectMessage(handler, publicUserBrief);
                        } else {
                            resultMessage = buildErrorMessage(handler, respJsonObj);
                        }
                    } catch (Exception e) {
                        resultMessage = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_public_user_info:" + e.toString());
                    }
                    sendMessage(handler, resultMessage);
                }
            }
        }.start();
    }
}
