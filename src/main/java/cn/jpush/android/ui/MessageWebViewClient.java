/*
 * Holds one PushMessage2. When the view reports a load error, it sends a status detail with that
 * message's id, code 1020, the failing request's URL and the view's context. This onReceivedError
 * overload also fires for subresources, so each failing request is reported separately.
 */
package cn.jpush.android.ui;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.service.ServiceInterface;

/**
 * Keeps a message's links inside its web view and reports a page that fails to load.
 */
public class MessageWebViewClient extends WebViewClient {
    private final PushMessage2 message;

    public MessageWebViewClient(PushMessage2 message) {
        this.message = message;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        ServiceInterface.reportStatusDetail(message.msgId, 1020, request.getUrl().toString(), view.getContext());
    }
}
