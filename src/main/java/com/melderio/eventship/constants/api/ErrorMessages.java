/*
 * Maps numeric error codes to user-facing Chinese message strings through one shared,
 * read-only-by-convention SparseArray built once when the class loads. Callers look up a code in
 * ERROR_MESSAGES to get the text to show. The codes are int constants, and the messages are String
 * constants whose names mostly pair with a code. createErrorMessages links each code to its
 * message. The map is built by a static field initializer that appears before the message
 * constants in the source, which works only because those strings are compile-time constants.
 */
package com.melderio.eventship.constants.api;

import android.util.SparseArray;

/**
 * Holds only static members, so it is used without an instance. A new error needs three steps: an
 * ERR_ code, a MSG_ string and a put in createErrorMessages. Without the put, a lookup of the new
 * code finds nothing.
 */
public class ErrorMessages {

    /**
     * This code sits apart from the numeric blocks below and is mapped to MSG_SERVER_ERROR like
     * any other entry.
     */
    public static final int ERR_SERVER_UNAVAILABLE = 99999;
    /**
     * Codes in this block run without gaps from 10001 to 10018. Each is a distinct key, which
     * matters because SparseArray.put on a key that is already present silently replaces the
     * earlier message.
     */
    public static final int ERR_NOT_REGISTERED = 10001;
    public static final int ERR_WRONG_PASSWORD = 10002;
    public static final int ERR_ALREADY_REGISTERED = 10003;
    public static final int ERR_WRONG_VERIFY_CODE = 10004;
    public static final int ERR_UPDATE_PROFILE = 10005;
    public static final int ERR_LONG_SINCE_LOGIN = 10006;
    public static final int ERR_LOGGED_IN_ELSEWHERE = 10007;
    /**
     * This code and ERR_NOT_REGISTERED_3 map to strings with the same text as ERR_NOT_REGISTERED.
     * The codes stay separate keys, so the user sees the same message for any of the three.
     */
    public static final int ERR_NOT_REGISTERED_2 = 10008;
    public static final int ERR_USER_NOT_INVITED = 10009;
    public static final int ERR_WRONG_INVITE_CODE = 10010;
    public static final int ERR_NOT_REGISTERED_3 = 10011;
    public static final int ERR_WRONG_VERIFY_CODE_2 = 10012;
    public static final int ERR_GET_LEVEL = 10013;
    public static final int ERR_GET_VERIFY_CODE = 10014;
    public static final int ERR_UPDATE_AVATAR = 10015;
    public static final int ERR_WRONG_OLD_PASSWORD = 10016;
    public static final int ERR_UNSUPPORTED_FORMAT = 10017;
    public static final int ERR_INVALID_PHONE = 10018;
    /**
     * This block runs from 11001 to 11022, with ERR_BACKEND_BUSY at 11111 further down. All of
     * these codes fall inside the 11000 range, but 11111 does not follow the run.
     */
    public static final int ERR_CREATE_ACTIVITY = 11001;
    public static final int ERR_SEND_INVITE = 11002;
    public static final int ERR_ACTIVITY_ITEM = 11003;
    public static final int ERR_NOT_CREATOR = 11004;
    public static final int ERR_NO_FORWARD = 11005;
    public static final int ERR_ALREADY_INVITED = 11006;
    public static final int ERR_EMPTY_PARTICIPANTS = 11007;
    public static final int ERR_ACTIVITY_NOT_FOUND = 11008;
    public static final int ERR_NOT_INITIATOR = 11009;
    public static final int ERR_START_AFTER_END = 11010;
    public static final int ERR_READ_WEEK_EVENTS = 11011;
    public static final int ERR_READ_MONTH_EVENTS = 11012;
    public static final int ERR_READ_WEEK_FAILED = 11013;
    public static final int ERR_READ_EVENT_FAILED = 11014;
    public static final int ERR_READ_INVITEES_FAILED = 11015;
    public static final int ERR_INVALID_COUNT = 11016;
    public static final int ERR_CREATED_INVITE_FAILED = 11017;
    /**
     * Codes A and B, and C and D further down, map to message constants with identical text. Only
     * the key tells them apart.
     */
    public static final int ERR_SERVER_ERROR_A = 11018;
    public static final int ERR_SERVER_ERROR_B = 11019;
    public static final int ERR_ALREADY_JOINED = 11020;
    public static final int ERR_NOT_APPROVER = 11021;
    public static final int ERR_NO_PUBLIC_ACTIVITY = 11022;
    /**
     * Declared after 11022 but put into the map between the 10xxx and 11xxx entries. Placement
     * makes no difference, because SparseArray keeps its keys sorted whatever the insertion order.
     */
    public static final int ERR_BACKEND_BUSY = 11111;
    /**
     * From here the codes fall in the 12000, 13000, 14000, 17000 and 20000 ranges. Each range
     * starts at x001 and counts up.
     */
    public static final int ERR_ATTACHMENT_NOT_FOUND = 12001;
    public static final int ERR_NO_COMMENT_POST_PERMISSION = 12002;
    public static final int ERR_NO_COMMENT_VIEW_PERMISSION = 12003;
    public static final int ERR_FILE_TOO_LARGE = 12004;
    public static final int ERR_FRIEND_LIST_FAILED = 13001;
    public static final int ERR_ADD_FRIEND_FAILED = 13002;
    public static final int ERR_DELETE_FRIEND_FAILED = 13003;
    public static final int ERR_JOIN_FOLLOW_FAILED = 14001;
    public static final int ERR_SERVER_ERROR_C = 14002;
    public static final int ERR_SERVER_ERROR_D = 14003;
    public static final int ERR_NOT_PUBLIC_ACTIVITY = 14004;
    public static final int ERR_MESSAGE_NOT_FOUND = 17001;
    public static final int ERR_MESSAGE_NOT_FOUND_2 = 17002;
    public static final int ERR_NO_PERMISSION = 20001;
    public static final int ERR_INVALID_PARAM = 20002;

    /**
     * Runs before the MSG_ declarations below, yet still receives real strings. Those fields are
     * constant variables with literal initializers, so the compiler inlines them and the JVM sets
     * them before any static initializer runs. If a MSG_ value became a non-constant expression,
     * such as a method call, it would still be null here. The map would then silently hold null
     * for that code.
     */
    public static final SparseArray<String> ERROR_MESSAGES = createErrorMessages();
    /**
     * Paired with ERR_SERVER_UNAVAILABLE. The text differs slightly from MSG_BACKEND_BUSY, which
     * goes with code 11111.
     */
    public static final String MSG_SERVER_ERROR = "后台服务器出状况了,请重试";
    /**
     * Has no ERR_ code and is never put into ERROR_MESSAGES, so no lookup in the map can return
     * it. Code that wants this text must reference the constant directly.
     */
    public static final String MSG_NETWORK_WEAK = "网络不给力,请检查网络后再试";
    public static final String MSG_NOT_REGISTERED = "oh~ 亲还没有注册噢";
    public static final String MSG_WRONG_PASSWORD = "密码不正确噢 再试试吧";
    public static final String MSG_ALREADY_REGISTERED = "亲是老朋友啦 直接登录吧~";
    public static final String MSG_WRONG_VERIFY_CODE = "验证码不正确噢 再看看短信吧";
    public static final String MSG_UPDATE_PROFILE_FAILED = "更新用户资料失败";
    public static final String MSG_LONG_SINCE_LOGIN = "你是不是很久没登录了？退出再登录一下吧.";
    public static final String MSG_LOGGED_IN_ELSEWHERE = "你的账号在其它地点已登录过，请退出重新登录.";
    public static final String MSG_NOT_REGISTERED_2 = "oh~ 亲还没有注册噢";
    public static final String MSG_USER_NOT_INVITED = "该用户尚未被邀请";
    public static final String MSG_WRONG_INVITE_CODE = "邀请码不正确噢 再看看短信吧";
    public static final String MSG_NOT_REGISTERED_3 = "oh~ 亲还没有注册噢";
    public static final String MSG_WRONG_VERIFY_CODE_2 = "验证码不正确噢 再看看短信吧";
    public static final String MSG_GET_LEVEL_FAILED = "获取用户等级失败";
    public static final String MSG_GET_VERIFY_CODE_FAILED = "获取验证码失败，请重试";
    public static final String MSG_UPDATE_AVATAR_FAILED = "无法更新用户头像，请重试";
    public static final String MSG_WRONG_OLD_PASSWORD = "原密码不正确";
    public static final String MSG_UNSUPPORTED_FORMAT = "该文件格式暂不支持";
    public static final String MSG_INVALID_PHONE = "手机号码格式不正确";
    /**
     * Like MSG_NETWORK_WEAK, this has no matching code and is not in the map.
     */
    public static final String MSG_NETWORK_TIMEOUT = "网络连接超时，请重试.";
    public static final String MSG_CREATE_ACTIVITY_FAILED = "创建活动失败.请重试";
    public static final String MSG_SEND_INVITE_FAILED = "发送邀请失败";
    public static final String MSG_ACTIVITY_ITEM_ERROR = "活动条目错误";
    public static final String MSG_DELETE_NOT_CREATOR = "非活动创建者，没有权限删除活动";
    public static final String MSG_NO_FORWARD_PERMISSION = "没有转发权限";
    public static final String MSG_ALREADY_INVITED = "已经邀请过了";
    public static final String MSG_EMPTY_PARTICIPANTS = "选择的参与人为空，请检查.";
    public static final String MSG_ACTIVITY_NOT_EXIST = "不存在活动，可能已被创建者删除";
    public static final String MSG_USER_NOT_INITIATOR = "用户不是发起人或转发人";
    public static final String MSG_START_AFTER_END = "开始时间大于结束时间";
    public static final String MSG_READ_WEEK_UNAVAILABLE = "无法读取周事件，请重试";
    public static final String MSG_READ_MONTH_UNAVAILABLE = "无法读取月事件，请重试";
    public static final String MSG_READ_WEEK_FAILED = "读取周事件失败，请重试";
    public static final String MSG_READ_EVENT_FAILED = "读取事件失败，请重试";
    public static final String MSG_READ_INVITEES_FAILED = "读取活动受邀人列表失败，请重试";
    public static final String MSG_ACTIVITY_COUNT_INVALID = "活动次数设置有误，请检查";
    public static final String MSG_CREATED_INVITE_FAILED = "成功创建活动，但未能成功发出邀请，请检查";
    /**
     * Four MSG_SERVER_BUSY constants hold the same text, one per code from A to D. Changing one
     * does not change the others.
     */
    public static final String MSG_SERVER_BUSY_A = "服务端出状况了，麻烦重试";
    public static final String MSG_SERVER_BUSY_B = "服务端出状况了，麻烦重试";
    public static final String MSG_ALREADY_JOINED = "你已参与了该活动或已报名";
    public static final String MSG_NOT_APPROVER = "不是事件的发起人，无法批准用户的报名申请";
    public static final String MSG_NO_PUBLIC_ACTIVITY = "无公开活动，无法直接参与";
    public static final String MSG_BACKEND_BUSY = "后台出状况了,请重试";
    public static final String MSG_ATTACHMENT_NOT_FOUND = "没有找到附件";
    public static final String MSG_NO_COMMENT_POST_PERMISSION = "没有权限发表评论";
    public static final String MSG_NO_COMMENT_VIEW_PERMISSION = "没有权限查看评论";
    /**
     * The limit in this text is only wording. Nothing in this class checks file sizes.
     */
    public static final String MSG_FILE_TOO_LARGE = "上传文件过大，应在10M之内";
    public static final String MSG_FRIEND_LIST_FAILED = "获取好友列表失败，请重试";
    public static final String MSG_ADD_FRIEND_FAILED = "新增好友失败，请重试";
    public static final String MSG_DELETE_FRIEND_FAILED = "删除好友失败，请重试";
    public static final String MSG_JOIN_FOLLOW_FAILED = "参与或关注该活动失败，请重试";
    public static final String MSG_SERVER_BUSY_C = "服务端出状况了，麻烦重试";
    public static final String MSG_SERVER_BUSY_D = "服务端出状况了，麻烦重试";
    public static final String MSG_NOT_PUBLIC_ACTIVITY = "该活动不是公开活动,可能创建者已更改了活动类型";
    public static final String MSG_MESSAGE_NOT_FOUND = "消息不存在";
    public static final String MSG_MESSAGE_NOT_FOUND_2 = "消息不存在";
    public static final String MSG_NO_OPERATION_PERMISSION = "没有操作权限";
    public static final String MSG_INVALID_PARAMETER = "参数错误";

    /**
     * Builds and returns a new SparseArray that pairs each ERR_ code with its MSG_ string. It is
     * called once, from the ERROR_MESSAGES initializer during class loading. SparseArray.get(code)
     * on a code not put here returns null, and get(code, fallback) returns the fallback. Callers
     * that handle arbitrary server codes therefore need one of these two ways to cope with a miss.
     */
    private static SparseArray<String> createErrorMessages() {
        SparseArray<String> errorMessages = new SparseArray<>();
        // Each put inserts by binary search into the sorted key array. Puts in ascending order
        // append cheaply, while an out-of-order put shifts later entries. For example, when 11111
        // is put, no 11xxx key is present yet, so it lands after 10018 at the end. Each later
        // 11xxx put, from 11001 to 11022, then goes in ahead of it and shifts 11111 one slot to
        // the right.
        errorMessages.put(ERR_SERVER_UNAVAILABLE, MSG_SERVER_ERROR);
        errorMessages.put(ERR_NOT_REGISTERED, MSG_NOT_REGISTERED);
        errorMessages.put(ERR_WRONG_PASSWORD, MSG_WRONG_PASSWORD);
        errorMessages.put(ERR_ALREADY_REGISTERED, MSG_ALREADY_REGISTERED);
        errorMessages.put(ERR_WRONG_VERIFY_CODE, MSG_WRONG_VERIFY_CODE);
        errorMessages.put(ERR_UPDATE_PROFILE, MSG_UPDATE_PROFILE_FAILED);
        errorMessages.put(ERR_LONG_SINCE_LOGIN, MSG_LONG_SINCE_LOGIN);
        errorMessages.put(ERR_LOGGED_IN_ELSEWHERE, MSG_LOGGED_IN_ELSEWHERE);
        errorMessages.put(ERR_NOT_REGISTERED_2, MSG_NOT_REGISTERED_2);
        errorMessages.put(ERR_USER_NOT_INVITED, MSG_USER_NOT_INVITED);
        errorMessages.put(ERR_WRONG_INVITE_CODE, MSG_WRONG_INVITE_CODE);
        errorMessages.put(ERR_NOT_REGISTERED_3, MSG_NOT_REGISTERED_3);
        errorMessages.put(ERR_WRONG_VERIFY_CODE_2, MSG_WRONG_VERIFY_CODE_2);
        errorMessages.put(ERR_GET_LEVEL, MSG_GET_LEVEL_FAILED);
        errorMessages.put(ERR_GET_VERIFY_CODE, MSG_GET_VERIFY_CODE_FAILED);
        errorMessages.put(ERR_UPDATE_AVATAR, MSG_UPDATE_AVATAR_FAILED);
        errorMessages.put(ERR_WRONG_OLD_PASSWORD, MSG_WRONG_OLD_PASSWORD);
        errorMessages.put(ERR_UNSUPPORTED_FORMAT, MSG_UNSUPPORTED_FORMAT);
        errorMessages.put(ERR_INVALID_PHONE, MSG_INVALID_PHONE);
        // Inserted before the 11001–11022 entries even though its code is larger. Lookups still
        // work because SparseArray orders its keys internally.
        errorMessages.put(ERR_BACKEND_BUSY, MSG_BACKEND_BUSY);
        errorMessages.put(ERR_CREATE_ACTIVITY, MSG_CREATE_ACTIVITY_FAILED);
        errorMessages.put(ERR_SEND_INVITE, MSG_SEND_INVITE_FAILED);
        errorMessages.put(ERR_ACTIVITY_ITEM, MSG_ACTIVITY_ITEM_ERROR);
        errorMessages.put(ERR_NOT_CREATOR, MSG_DELETE_NOT_CREATOR);
        errorMessages.put(ERR_NO_FORWARD, MSG_NO_FORWARD_PERMISSION);
        errorMessages.put(ERR_ALREADY_INVITED, MSG_ALREADY_INVITED);
        errorMessages.put(ERR_EMPTY_PARTICIPANTS, MSG_EMPTY_PARTICIPANTS);
        errorMessages.put(ERR_ACTIVITY_NOT_FOUND, MSG_ACTIVITY_NOT_EXIST);
        errorMessages.put(ERR_NOT_INITIATOR, MSG_USER_NOT_INITIATOR);
        errorMessages.put(ERR_START_AFTER_END, MSG_START_AFTER_END);
        errorMessages.put(ERR_READ_WEEK_EVENTS, MSG_READ_WEEK_UNAVAILABLE);
        errorMessages.put(ERR_READ_MONTH_EVENTS, MSG_READ_MONTH_UNAVAILABLE);
        errorMessages.put(ERR_READ_WEEK_FAILED, MSG_READ_WEEK_FAILED);
        errorMessages.put(ERR_READ_EVENT_FAILED, MSG_READ_EVENT_FAILED);
        errorMessages.put(ERR_READ_INVITEES_FAILED, MSG_READ_INVITEES_FAILED);
        errorMessages.put(ERR_INVALID_COUNT, MSG_ACTIVITY_COUNT_INVALID);
        errorMessages.put(ERR_CREATED_INVITE_FAILED, MSG_CREATED_INVITE_FAILED);
        errorMessages.put(ERR_SERVER_ERROR_A, MSG_SERVER_BUSY_A);
        errorMessages.put(ERR_SERVER_ERROR_B, MSG_SERVER_BUSY_B);
        errorMessages.put(ERR_ALREADY_JOINED, MSG_ALREADY_JOINED);
        errorMessages.put(ERR_NOT_APPROVER, MSG_NOT_APPROVER);
        errorMessages.put(ERR_NO_PUBLIC_ACTIVITY, MSG_NO_PUBLIC_ACTIVITY);
        errorMessages.put(ERR_ATTACHMENT_NOT_FOUND, MSG_ATTACHMENT_NOT_FOUND);
        errorMessages.put(ERR_NO_COMMENT_POST_PERMISSION, MSG_NO_COMMENT_POST_PERMISSION);
        errorMessages.put(ERR_NO_COMMENT_VIEW_PERMISSION, MSG_NO_COMMENT_VIEW_PERMISSION);
        errorMessages.put(ERR_FILE_TOO_LARGE, MSG_FILE_TOO_LARGE);
        errorMessages.put(ERR_FRIEND_LIST_FAILED, MSG_FRIEND_LIST_FAILED);
        errorMessages.put(ERR_ADD_FRIEND_FAILED, MSG_ADD_FRIEND_FAILED);
        errorMessages.put(ERR_DELETE_FRIEND_FAILED, MSG_DELETE_FRIEND_FAILED);
        errorMessages.put(ERR_JOIN_FOLLOW_FAILED, MSG_JOIN_FOLLOW_FAILED);
        errorMessages.put(ERR_SERVER_ERROR_C, MSG_SERVER_BUSY_C);
        errorMessages.put(ERR_SERVER_ERROR_D, MSG_SERVER_BUSY_D);
        errorMessages.put(ERR_NOT_PUBLIC_ACTIVITY, MSG_NOT_PUBLIC_ACTIVITY);
        errorMessages.put(ERR_MESSAGE_NOT_FOUND, MSG_MESSAGE_NOT_FOUND);
        errorMessages.put(ERR_MESSAGE_NOT_FOUND_2, MSG_MESSAGE_NOT_FOUND_2);
        errorMessages.put(ERR_NO_PERMISSION, MSG_NO_OPERATION_PERMISSION);
        // The last entry has the highest of the 20xxx codes. The map's largest key remains 99999,
        // from the first put. Any key added here that is already present would overwrite that
        // code's earlier message.
        errorMessages.put(ERR_INVALID_PARAM, MSG_INVALID_PARAMETER);
        return errorMessages;
    }
}
