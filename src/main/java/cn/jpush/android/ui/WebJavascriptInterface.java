package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.jpush.android.inapp.PushMessage2;

/**
 * What a message's page may call: close the page.
 */
public class WebJavascriptInterface {
    private final Context context;

    public WebJavascriptInterface(Context context, PushMessage2 message) {
        this.context = context;
    }

    @JavascriptInterface
    public void close() {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
