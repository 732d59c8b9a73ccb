// Stand-in for the Umeng social SDK's WeChat handler (com.umeng.socialize.weixin.controller).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    private String appId;
    private String appSecret;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(5659);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Only stored here, whereas in the real SDK true makes this the handler for WeChat moments
     * instead of chats.
     */
    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }
}
