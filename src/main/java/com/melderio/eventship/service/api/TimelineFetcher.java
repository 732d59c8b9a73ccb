/*
 * Runs the timeline API requests on worker threads and mirrors each result into the local feed and
 * message tables. Every public method follows the same path. It builds a handler from the callback
 * and starts a new Thread. The thread adds the common parameters, posts to one endpoint, and stops
 * early when handleTimeout returns true. An ok status leads to parsing, a write through
 * FeedUpdateDao or EventMessageDao, and an object message; anything else leads to an error
 * message. The two feed-list fetches share saveFeedUpdates, which carries has_new flags across
 * refreshes.
 */
package com.melderio.eventship.service.api;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melderio.eventship.service.database.EventMessageDao;
import com.melderio.eventship.service.database.FeedUpdateDao;
import com.melderio.eventship.util.CollectionUtil;
import com.melderio.eventship.util.HttpClient;
import com.melderio.eventship.util.JsonUtils;
import com.melderio.eventship.util.LogUtils;
import com.melderio.eventship.javabean.EventMessage;
import com.melderio.eventship.javabean.FeedUpdate;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/** 时间线相关的接口请求 */
public class TimelineFetcher extends RequestHelper{
    private static final String LOG_TAG = TimelineFetcher.class.getSimpleName();

    /** 刷新我的信息 */
    public static void fetchMyEvents(final Context context, final ContentValues params, ResultCallback callback){
        // The handler is created on the calling thread before the worker starts, and the callback
        // is used only through it, so results arrive as handler messages.
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                // The caller's ContentValues is passed to addCommonParams and posted from the
                // worker thread after this method has returned, so the caller changing it
                // meanwhile races with the request.
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/my", params);
                // When handleTimeout returns true, this method builds and sends no message.
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        // Unparseable JSON, a missing feeds or has_more key, and database errors
                        // all throw into the catch below and are reported as a network error, not
                        // as a server error.
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            ArrayList<FeedUpdate> feedUpdates = JsonUtils.readEntityList(obj.getJSONArray("feeds")
                                    .toString(), FeedUpdate.class);
                            // Feeds are stored before the reply is built, so a callback that
                            // re-queries FeedUpdateDao already sees the merged has_new flags.
                            saveFeedUpdates(context, feedUpdates);

                            // The payload is a map rather than the feed list: has_more is the
                            // server's integer flag and count is the number of feeds parsed from
                            // this reply.
                            HashMap<String, Object> ret_obj = new HashMap<String, Object>();
                            ret_obj.put("has_more", obj.getInt("has_more"));
                            ret_obj.put("count",CollectionUtil.size(feedUpdates));
                            msg = buildObjectMessage(handler,ret_obj);
                        }else{
                            // A reply that parses but fails isStatusOk is passed whole to
                            // buildErrorMessage.
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_my_event:"+e.toString());
                    }
                    // Reached after success, server error and exception alike, so each request
                    // that was not handled by handleTimeout sends exactly one message.
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 更多我的信息 */
    public static void fetchMyMoreEvents(final Context context,final ContentValues params,ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                // Same flow as fetchMyEvents against the my_more endpoint; this page also goes
                // through the saveFeedUpdates merge, which replaces only the stored rows whose ids
                // appear in it.
                String ret = HttpClient.post("http://api.service.example/timeline/my_more", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            ArrayList<FeedUpdate> feedUpdates = JsonUtils.readEntityList(obj.getJSONArray("feeds")
                                    .toString(), FeedUpdate.class);
                            saveFeedUpdates(context, feedUpdates);

                            HashMap<String, Object> ret_obj = new HashMap<String, Object>();
                            ret_obj.put("has_more", obj.getInt("has_more"));
                            ret_obj.put("count",CollectionUtil.size(feedUpdates));
                            msg = buildObjectMessage(handler, ret_obj);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_my_more_event:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 获取事件消息 */
    public static void fetchEventMessages(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/event", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            // Messages go only to EventMessageDao here; the feed table is not
                            // touched by this fetch.
                            EventMessageDao eventMessageDao = EventMessageDao.getInstance(context);
                            ArrayList<EventMessage> messages = JsonUtils.readEntityList(obj.getJSONArray("messages")
                                    .toString(), EventMessage.class);
                            //获取设置的返回消息限制 默认值为30
                            Integer msgLimit = params.getAsInteger("limit");
                            if(msgLimit == null){
                                msgLimit = 30;
                            }
                            //如果达到了返回的消息限制值 删除该事件已保存的消息
                            if(messages.size() == msgLimit){
                                // Example: with no limit in params and 30 messages returned, every
                                // stored message of that event is deleted and only this page is
                                // inserted; with 29 returned, the page is merged into what is
                                // already stored.
                                eventMessageDao.deleteByEventId(params.getAsLong("event_id"));
                            }
                            //保存消息
                            eventMessageDao.insertOrUpdateMessages(messages);

                            HashMap<String, Object> ret_obj = new HashMap<String, Object>();
                            ret_obj.put("has_more", obj.getInt("has_more"));
                            // count is the size of this parsed page, not the number of messages
                            // stored for the event.
                            ret_obj.put("count",messages.size());
                            msg = buildObjectMessage(handler, ret_obj);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_event_event:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 获取更多事件消息 */
    public static void fetchMoreEventMessages(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/event_more", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            ArrayList<EventMessage> messages = JsonUtils.readEntityList(obj.getJSONArray("messages")
                                    .toString(), EventMessage.class);
                            //保存消息
                            EventMessageDao.getInstance(context).insertOrUpdateMessages(messages);

                            HashMap<String, Object> ret_obj = new HashMap<String, Object>();
                            ret_obj.put("has_more", obj.getInt("has_more"));
                            ret_obj.put("count",messages.size());
                            msg = buildObjectMessage(handler, ret_obj);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_event_event:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 获取单个feed */
    public static void fetchFeed(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/get_feed", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            // One feed object is read from the feed key; a reply without that key
                            // throws and ends as a network error.
                            FeedUpdate feedInfo = JsonUtils.readEntity(obj.getJSONObject("feed")
                                    .toString(), FeedUpdate.class);
                            // Written through insertOrUpdate directly, bypassing saveFeedUpdates,
                            // so its has_new value is whatever the server sent.
                            FeedUpdateDao.getInstance(context).insertOrUpdate(feedInfo);
                            // The parsed FeedUpdate itself is the callback payload.
                            msg = buildObjectMessage(handler, feedInfo);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_feed:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 获取单条消息 */
    public static void fetchMessage(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/get_message", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            EventMessage message = JsonUtils.readEntity(obj.getJSONObject("message")
                                    .toString(), EventMessage.class);
                            // The message is stored before the same parsed object is handed to the
                            // callback.
                            EventMessageDao.getInstance(context).insertOrUpdateMessage(message);
                            msg = buildObjectMessage(handler,message);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_my_event:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 置顶事件 */
    public static void setFeedTop(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/feed_top", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            FeedUpdateDao feedUpdateDao = FeedUpdateDao.getInstance(context);
                            // Only the local row is patched after an ok reply: id comes from the
                            // params id and priority from set_top, and nothing is read back from
                            // the response.
                            ContentValues values = new ContentValues();
                            values.put("id", params.getAsLong("id"));
                            values.put("priority", params.getAsInteger("set_top"));
                            feedUpdateDao.update(values);
                            // Success carries no payload, so the callback receives a null object.
                            msg = buildObjectMessage(handler,null);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "set_feed_top:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 设置消息状态 */
    public static void setMessageStatus(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/message_set_status", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            EventMessageDao messageDao = EventMessageDao.getInstance(context);
                            // Same pattern as setFeedTop: once the server accepts, the local
                            // message row with the params id gets the requested status copied from
                            // params.
                            ContentValues values = new ContentValues();
                            values.put("id", params.getAsLong("id"));
                            values.put("status", params.getAsInteger("status"));
                            messageDao.update(values);
                            msg = buildObjectMessage(handler,null);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "set_message_status:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }
    /** 获取重要消息 */
    public static void fetchImportantMessages(final Context context,final ContentValues params, ResultCallback callback){
        final Handler handler = createHandler(context, callback);
        Thread thread = new Thread() {
            @SuppressWarnings("unchecked")
            @Override public void run() {
                addCommonParams(params, context);
                String ret = HttpClient.post("http://api.service.example/timeline/message_important", params);
                if(!handleTimeout(ret, handler)){
                    Message msg;
                    try {
                        JSONObject obj = new JSONObject(ret);
                        if(isStatusOk(obj)){
                            ArrayList<EventMessage> messages = JsonUtils.readEntityList(obj.getJSONArray("messages")
                                    .toString(), EventMessage.class);
                            EventMessageDao eventMessageDao = EventMessageDao.getInstance(context);
                            //保存消息
                            eventMessageDao.insertOrUpdateMessages(messages);
                            //获取数据库中保存到的消息数据
                            long[] ids = new long[messages.size()];
                            // ids follow the order of the parsed messages; an empty page gives an
                            // empty id array.
                            for(int i = 0;i<ids.length;i++){
                                ids[i] = messages.get(i).getId();
                            }
                            // The callback receives the rows read back from EventMessageDao after
                            // the save, not the parsed objects.
                            ArrayList<EventMessage> saved_messages = eventMessageDao.findListByIds(ids);

                            // Unlike the other list fetches, this reply is paged by page_count
                            // instead of has_more; a missing key throws into the network-error
                            // path.
                            int page_count = obj.getInt("page_count");
                            HashMap<String, Object> ret_obj = new HashMap<String, Object>();
                            ret_obj.put("page_count",page_count);
                            ret_obj.put("messages", saved_messages);
                            msg = buildObjectMessage(handler, ret_obj);
                        }else{
                            msg = buildErrorMessage(handler, obj);
                        }
                    } catch (Exception e) {
                        msg = buildNetworkErrorMessage(handler);
                        e.printStackTrace();
                        LogUtils.logInfo(LOG_TAG, "get_important_message:"+e.toString());
                    }
                    sendMessage(handler, msg);
                }
            }
        };
        thread.start();
    }

    /** 保存事件列表 将最新的事件列表信息同旧的信息相比较 判断是否需要将该事件列表项标记为有新消息 */
    private static void saveFeedUpdates(Context context,ArrayList<FeedUpdate> feedUpdates){
        if(!CollectionUtil.isEmpty(feedUpdates)){
            //保存到数据库
            FeedUpdateDao feedUpdateDao = FeedUpdateDao.getInstance(context);
            // getLatestTime supplies the reference time; -1 is treated as having no earlier data,
            // so nothing is flagged on a first load.
            long recentViewTime = feedUpdateDao.getLatestTime();
            long[] eventIds = new long[feedUpdates.size()];
            for(int i = 0;i<eventIds.length;i++){
                FeedUpdate feedUpdate = feedUpdates.get(i);
                //如果有更新的消息 且不是第一次获取 则设置其为有新消息
                if(feedUpdate.getT()>recentViewTime && recentViewTime != -1){
                    feedUpdate.setHas_new(1);
                }
                eventIds[i] = feedUpdate.getId();
            }
            // findList is asked only for this page's ids, so stored rows for events outside the
            // page are neither compared nor deleted.
            ArrayList<FeedUpdate> savedFeedUpdates = feedUpdateDao.findList(eventIds);
            //如果数据库中已有这些项目 遍历这些项目 对没有更新的项目保留旧的has_new值
            if(CollectionUtil.size(savedFeedUpdates)>0){
                long[] savedIds = new long[savedFeedUpdates.size()];
                for(int i = 0;i<savedIds.length;i++){
                    savedIds[i] = savedFeedUpdates.get(i).getId();
                }
                // Linear search of savedIds for each fetched item, n times m comparisons; index
                // stays 0 on a miss but is read only when hasMatch is true.
                for(int i = 0;i<eventIds.length;i++){
                    boolean hasMatch = false;
                    int index = 0;
                    for(int m = 0;m<savedIds.length;m++){
                        if(eventIds[i] == savedIds[m]){
                            hasMatch = true;
                            index = m;
                            break;
                        }
                    }
                    if(hasMatch){
                        FeedUpdate toSave = feedUpdates.get(i);
                        FeedUpdate saved = savedFeedUpdates.get(index);
                        // Example: a stored t of 1200 with has_new 0 and a fetched t of 1200 gives
                        // has_new 0 even if the first loop set 1; a fetched t of 1300 keeps the
                        // newly computed flag.
                        if(toSave.getT()<=saved.getT()){
                            toSave.setHas_new(saved.getHas_new());
                        }
                    }
                }
                //删除所有存在的旧项目
                feedUpdateDao.deleteByIds(savedIds);
            }
            //将更新后的数据插入
            feedUpdateDao.insertAll(feedUpdates);
        }
    }
}
