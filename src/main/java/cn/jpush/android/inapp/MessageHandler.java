/*
 * Turns push payload JSON into message objects and hands each one to its handler. buildMessage
 * parses a payload into a PushMessage, reading the id, kind, required flag and version, some URL
 * and text fields and, when a hint is present, a nested object that marks the message resolved.
 * dispatchMessage then takes that PushMessage and does one of two things. For kind 2 it starts a
 * PushFetchThread. For kinds 1, 3 and 4 it picks one of four PushMessage2 subclasses from a type
 * number and lets that object parse and initialize itself. pushMessage does a narrower version of
 * the same dispatch straight from raw JSON. Every JSON key, report label and the URL pattern come
 * from the strings array built by the static initializer.
 */
package cn.jpush.android.inapp;

import android.content.Context;
import android.text.TextUtils;

import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.PushDeviceHelper;
import cn.jpush.android.storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息对象解读话类
 *
 */
public final class MessageHandler
{

    /**
     * A null context throws IllegalArgumentException before any parsing. Returns null for an empty
     * payload, after reporting 996 under label strings[10], or for unparsable JSON, which
     * parseJson reports under strings[15]. bannerUrl and buttonText are copied from the arguments,
     * not read from the JSON.
     */
    public static PushMessage buildMessage(Context context, String messageJson, String bannerUrl, String buttonText)
    {
        PushMessage pushMessage = null;
        new StringBuilder(strings[18]).append(messageJson).toString();
        Logger.debug();
        if (context == null)
            throw new IllegalArgumentException(strings[2]);
        if (TextUtils.isEmpty(messageJson))
        {
            Logger.error();
            ServiceInterface.reportMessageStatus(strings[10], 996, context);
            return pushMessage;
        }
        JSONObject jsonObject = parseJson(context, strings[15], messageJson);
        if (jsonObject == null)
            return pushMessage;
        // The id is read from key strings[8] and falls back to strings[11] when that value is
        // missing or empty. If both are absent the id is an empty string.
        String msgId = jsonObject.optString(strings[8], "");
        if (StringUtils.isEmpty(msgId))
            msgId = jsonObject.optString(strings[11], "");
        // Only a value of exactly 1 under strings[14] marks the message required. In that case the
        // version is read from strings[19]; otherwise it is forced to 0. Example: strings[14]=1
        // and strings[19]=4 gives required=true and version 4, while strings[14]=2 gives
        // required=false and version 0.
        boolean isEssentialMsg = false;
        int essentialMsgVersion = jsonObject.optInt(strings[14], 0);
        isEssentialMsg = essentialMsgVersion == 1;
        if (isEssentialMsg)
            essentialMsgVersion = jsonObject.optInt(strings[19], 0);
        else
            essentialMsgVersion = 0;
        pushMessage = new PushMessage();
        pushMessage.msgId = msgId;
        pushMessage.json = jsonObject;
        // A missing kind defaults to 3, which dispatchMessage handles in the same branch as kinds
        // 1 and 4.
        pushMessage.kind = jsonObject.optInt(strings[7], 3);
        pushMessage.required = isEssentialMsg;
        pushMessage.version = essentialMsgVersion;
        pushMessage.hint = jsonObject.optString(strings[21], "");
        pushMessage.iconUrl = jsonObject.optString(strings[25], "");
        pushMessage.imageUrl = jsonObject.optString(strings[20], "");
        pushMessage.category = jsonObject.optString(strings[23], "");
        pushMessage.bannerUrl = bannerUrl;
        pushMessage.buttonText = buttonText;
        pushMessage.msgKey = jsonObject.optString(strings[16], "");
        // The nested object under strings[17] is read only when the hint is non-empty. If that
        // object is absent or not an object, the message is still returned, but setDownloadPath
        // and setResolved are never called on it.
        if (!StringUtils.isEmpty(pushMessage.hint))
        {
            JSONObject content = getNestedObject(context, msgId, jsonObject, strings[17]);
            if (content != null)
            {
                pushMessage.setDownloadPath(content.optString(strings[24], ""));
                pushMessage.sourceTag = content.optString(strings[22], "");
                pushMessage.setResolved(true);
            }
        }
        return pushMessage;
    }

    /**
     * Parses content into a JSONObject. On JSONException it logs, reports 996 under msgId and
     * returns null. Callers in this class pass a fixed label from strings here, because the real
     * id is only known after parsing.
     */
    private static JSONObject parseJson(Context context, String msgId, String content)
    {
        JSONObject jsonObject = null;
        try
        {
            jsonObject = new JSONObject(content);
        }
        catch (JSONException e)
        {
            Logger.jsonError();
            ServiceInterface.reportMessageStatus(msgId, 996, context);
        }
        return jsonObject;
    }

    /**
     * Returns the JSONObject stored under key, or null in four cases. A null jsonObject is
     * reported as 996. An empty key only logs a warning. A missing key or a JSON null value makes
     * isNull true, and nothing is reported. A value that is not an object makes getJSONObject
     * throw, and 996 is reported.
     */
    public static JSONObject getNestedObject(Context context, String msgId, JSONObject jsonObject, String key)
    {
        JSONObject content = null;
        if (jsonObject == null)
        {
            Logger.warn();
            ServiceInterface.reportMessageStatus(msgId, 996, context);
        }
        else if (TextUtils.isEmpty(key))
        {
            Logger.warn();
        }
        else
        {
            try
            {
                if (!jsonObject.isNull(key))
                    content = jsonObject.getJSONObject(key);
            }
            catch (JSONException e)
            {
                Logger.jsonError();
                ServiceInterface.reportMessageStatus(msgId, 996, context);
            }
        }
        return content;
    }

    /**
     * pushMessage must be non-null, because its fields are read right after the context check.
     * Kind 2 fetches remote content, kinds 1, 3 and 4 build a local handler object, and any other
     * kind is reported as 996.
     */
    public static void dispatchMessage(Context context, PushMessage pushMessage)
    {
        Logger.verbose();
        if (context == null)
            throw new IllegalArgumentException(strings[2]);
        int messageKind = pushMessage.kind;
        JSONObject messageJson = pushMessage.json;
        String msgId = pushMessage.msgId;
        if (messageKind == 2)
        {
            // For kind 2 the value under strings[6] is treated as a URL. It is trimmed and checked
            // against the pattern before a fetch thread starts; an invalid or missing URL is
            // reported instead.
            String remoteUrl = messageJson.optString(strings[6], "").trim();
            if (isValidUrl(remoteUrl))
            {
                startFetchThread(context, remoteUrl, msgId);
            }
            else
            {
                new StringBuilder(strings[5]).append(remoteUrl).toString();
                Logger.debug();
                ServiceInterface.reportMessageStatus(msgId, 996, context);
            }
        }
        else if ((messageKind == 1) || (messageKind == 3) || (messageKind == 4))
        {
            // For the other handled kinds the same key, strings[6], must hold a nested object. A
            // null result means getNestedObject has already logged or reported, so the method ends
            // without further action.
            JSONObject content = getNestedObject(context, msgId, messageJson, strings[6]);
            if (content != null)
            {
                // The type under strings[1] picks the handler class. A missing type reads as -1
                // and, like any value outside 0 to 3, is reported as 996 and ends the method.
                int type = content.optInt(strings[1], -1);
                PushMessage2 message = null;
                switch (type)
                {
                    case 0:
                        message = new NotificationAction();
                        break;
                    case 1:
                        message = new InAppMessage();
                        break;
                    case 2:
                        message = new InAppMessage2();
                        break;
                    case 3:
                        message = new CustomAction();
                        break;
                    default:
                        new StringBuilder(strings[4]).append(type).toString();
                        Logger.warn();
                        ServiceInterface.reportMessageStatus(msgId, 996, context);
                        return;
                }
                // Routing fields and the optional, required, version, banner and key values are
                // copied before parseJson runs, so they are already set while the handler parses.
                // buttonText, the icon and image URLs and the hint are not carried over.
                message.msgId = msgId;
                message.kind = messageKind;
                message.messageType = type;
                message.optional = pushMessage.optional;
                message.required = pushMessage.required;
                message.version = pushMessage.version;
                message.bannerUrl = pushMessage.bannerUrl;
                message.msgKey = pushMessage.msgKey;
                // initialize runs only when parseJson returns true. A false result only logs a
                // warning; nothing is reported from here.
                boolean parsed = message.parseJson(context, content);
                Logger.verbose();
                if (parsed)
                {
                    message.initialize(context);
                    Logger.verbose();
                }
                else
                {
                    Logger.warn();
                }
            }
        }
        else
        {
            new StringBuilder(strings[3]).append(messageKind).toString();
            Logger.debug();
            ServiceInterface.reportMessageStatus(msgId, 996, context);
        }
    }

    /**
     * Dispatches straight from a raw payload without building a PushMessage. Unlike buildMessage,
     * an empty payload is only logged, not reported, and a missing kind reads as -1 instead of 3.
     */
    public static void pushMessage(Context context, String messageJson)
    {
        new StringBuilder(strings[9]).append(messageJson).toString();
        Logger.verbose();
        if (context == null)
            throw new IllegalArgumentException(strings[2]);
        if (TextUtils.isEmpty(messageJson))
        {
            Logger.error();
            return;
        }
        JSONObject jsonObject = parseJson(context, strings[10], messageJson);
        if (jsonObject == null)
            return;
        String msgId = jsonObject.optString(strings[8], "");
        if (StringUtils.isEmpty(msgId))
            msgId = jsonObject.optString(strings[11], "");
        // Only kind 2 (remote fetch) and kind 1 (nested object) lead anywhere. For any other kind
        // messageObject stays null, and the method returns silently without the 996 report that
        // dispatchMessage makes.
        int messageKind = jsonObject.optInt(strings[7], -1);
        if (messageKind == 2)
        {
            String remoteUrl = jsonObject.optString(strings[6], "").trim();
            if (isValidUrl(remoteUrl))
            {
                startFetchThread(context, remoteUrl, msgId);
            }
            else
            {
                new StringBuilder(strings[5]).append(remoteUrl).toString();
                Logger.debug();
                ServiceInterface.reportMessageStatus(msgId, 996, context);
            }
        }
        else
        {
            JSONObject messageObject = null;
            if (messageKind == 1)
                messageObject = getNestedObject(context, msgId, jsonObject, strings[6]);
            if (messageObject != null)
            {
                int type = messageObject.optInt(strings[1], -1);
                PushMessage2 message = null;
                switch (type)
                {
                    case 0:
                        message = new NotificationAction();
                        break;
                    case 1:
                        message = new InAppMessage();
                        break;
                    case 2:
                        message = new InAppMessage2();
                        break;
                    case 3:
                        message = new CustomAction();
                        break;
                    default:
                        new StringBuilder(strings[4]).append(type).toString();
                        Logger.warn();
                        ServiceInterface.reportMessageStatus(msgId, 996, context);
                        return;
                }
                // Here parseJson runs before this method assigns msgId, kind and messageType, the
                // reverse of the order in dispatchMessage. The optional, required, version, banner
                // and key fields are not set on this path.
                boolean parsed = message.parseJson(context, messageObject);
                Logger.verbose();
                message.msgId = msgId;
                message.kind = messageKind;
                message.messageType = type;
                if (parsed)
                {
                    message.initialize(context);
                    Logger.verbose();
                }
                else
                {
                    Logger.warn();
                }
            }
        }
    }

    /**
     * Null or empty input returns false without a warning. Otherwise the trimmed text must match
     * the pattern strings[13] in full, because String.matches anchors at both ends. A mismatch
     * logs a warning. This trim comes on top of the trim the callers already apply.
     */
    public static boolean isValidUrl(String configurationUrl)
    {
        boolean isValid = false;
        if (!TextUtils.isEmpty(configurationUrl))
        {
            configurationUrl = configurationUrl.trim();
            isValid = configurationUrl.matches(strings[13]);
            if (!isValid)
            {
                new StringBuilder(strings[12]).append(configurationUrl).toString();
                Logger.warn();
            }
        }
        return isValid;
    }

    /**
     * Returns true only when pushEnabled is set and either wifiSwitch is 0, meaning any network,
     * or wifiSwitch is 1 and the current network type equals strings[0] ignoring case. Example:
     * pushEnabled=true and wifiSwitch=1 on a network of another type gives false. Any wifiSwitch
     * other than 0 or 1 always gives false. The network type is looked up even when pushEnabled is
     * false.
     */
    public static boolean shouldShowNotification(boolean pushEnabled, int wifiSwitch, Context context)
    {
        String networkType = PushDeviceHelper.getNetworkType(context);
        boolean isWifi = strings[0].equalsIgnoreCase(networkType);
        return ((pushEnabled) && (wifiSwitch == 0)) || ((pushEnabled) &&
                (wifiSwitch == 1) && (isWifi));
    }

    /**
     * Starts a new PushFetchThread on each call and returns at once, without waiting for the
     * fetch. The context check repeats the guard the public callers already made before handing
     * the context to that thread.
     */
    private static void startFetchThread(Context context, String remoteUrl, String msgId)
    {
        new StringBuilder(strings[26]).append(remoteUrl).toString();
        Logger.verbose();
        if (context == null)
            throw new IllegalArgumentException(strings[2]);
        new PushFetchThread(remoteUrl, context, msgId).start();
    }

    /**
     * JSON keys, log prefixes, report labels and the URL pattern used above, in 27 slots written
     * by the static initializer.
     */
    private static final String[] strings;

    /**
     * Same slot-by-slot fill as the database helper's initializer, with its own five XOR constants
     * and 27 slots. Each pass converts one text, interns it, stores it at index and advances index
     * and step.
     */
    static
    {
        String[] res = new String[27];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true)
        {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean flag = 1 < length;
            for (;;)
            {
                if (!flag)
                {
                    int key = pos;
                    char[] target = chars;
                    for (;;)
                    {
                        int code = target[pos];
                        // The position modulo 5 picks the constant, so every fifth character
                        // reuses the same one.
                        switch (key % 5)
                        {
                            case 0:
                                code ^= 0x27;
                                break;
                            case 1:
                                code ^= 0x5d;
                                break;
                            case 2:
                                code ^= 0x21;
                                break;
                            case 3:
                                code ^= 0x66;
                                break;
                            default:
                                code ^= 'Y';
                        }
                        target[pos] = (char) code;
                        pos = key + 1;
                        if (length != 0)
                            break;
                        target = chars;
                        key = pos;
                        pos = length;
                    }
                    flag = true;
                    continue;
                }
                if (length <= pos)
                {
                    String str = new String(chars).intern();
                    switch (step)
                    {
                        case 0:
                            res[index] = str;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            res[index] = str;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            res[index] = str;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            res[index] = str;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue outer;
                        case 4:
                            res[index] = str;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue outer;
                        case 5:
                            res[index] = str;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue outer;
                        case 6:
                            res[index] = str;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue outer;
                        case 7:
                            res[index] = str;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue outer;
                        case 8:
                            res[index] = str;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue outer;
                        case 9:
                            res[index] = str;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue outer;
                        case 10:
                            res[index] = str;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue outer;
                        case 11:
                            res[index] = str;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue outer;
                        case 12:
                            res[index] = str;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue outer;
                        case 13:
                            res[index] = str;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue outer;
                        case 14:
                            res[index] = str;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue outer;
                        case 15:
                            res[index] = str;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue outer;
                        case 16:
                            res[index] = str;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue outer;
                        case 17:
                            res[index] = str;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue outer;
                        case 18:
                            res[index] = str;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue outer;
                        case 19:
                            res[index] = str;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue outer;
                        case 20:
                            res[index] = str;
                            index = 22;
                            encoded = "";
                            step = 21;
                            continue outer;
                        case 21:
                            res[index] = str;
                            index = 23;
                            encoded = "";
                            step = 22;
                            continue outer;
                        case 22:
                            res[index] = str;
                            index = 24;
                            encoded = "";
                            step = 23;
                            continue outer;
                        case 23:
                            res[index] = str;
                            index = 25;
                            encoded = "";
                            step = 24;
                            continue outer;
                        case 24:
                            res[index] = str;
                            index = 26;
                            encoded = "";
                            step = 25;
                            continue outer;
                        case 25:
                            res[index] = str;
                            // strings is published only after slot 26 is written, so no method
                            // sees a partly filled array.
                            strings = res;
                            break outer;
                        default:
                            // The opening pass, with step -1, stores slot 0 here and sets step 0,
                            // so the next pass fills slot 1.
                            res[index] = str;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                flag = false;
            }
        }
    }
}
