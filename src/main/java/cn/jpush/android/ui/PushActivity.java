/*
 * Finds the PushMessage2 by scanning every launch extra for that type rather than by key, so the
 * last match in iteration order wins. If no extra matches, the activity finishes at once. The
 * message drives an InAppView set as the content; the view's button finishes the activity, and a
 * non-empty linkUrl is loaded into it. onDestroy tears down the web view, and its null check
 * covers the early-finish case where view was never created.
 */
package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.jpush.android.inapp.InAppView;
import cn.jpush.android.inapp.PushMessage2;

/**
 * Shows a message (PushDeviceHelper.buildMessageIntent) in an InAppView; the view's button closes it.
 */
public class PushActivity extends Activity {
    private InAppView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PushMessage2 message = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof PushMessage2) {
                    message = (PushMessage2) extras.get(key);
                }
            }
        }
        if (message == null) {
            finish();
            return;
        }
        view = new InAppView(this, message);
        setContentView(view);
        view.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (!TextUtils.isEmpty(message.linkUrl)) {
            view.loadPage(message.linkUrl, false, true);
        }
    }

    @Override
    protected void onDestroy() {
        if (view != null) {
            view.destroyWebView();
        }
        super.onDestroy();
    }
}
