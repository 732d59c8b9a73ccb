/*
 * Constructed per message from a context and the PushMessage2 its page displays.
 */
package cn.jpush.android.ui;

import android.content.Context;

import cn.jpush.android.inapp.PushMessage2;

/**
 * The object a message's page sees from its script.
 */
public class WebJavascriptInterface {

    public WebJavascriptInterface(Context context, PushMessage2 message) {
    }
}
