package cn.jpush.android.inapp;

import android.content.Context;

import org.json.JSONObject;

/**
 * A message as it arrives (MessageHandler.buildMessage): it keeps its JSON and is dispatched to the
 * message type it carries.
 */
public class PushMessage extends PushMessage2 {
    public transient JSONObject json;

    @Override
    public void initialize(Context context) {
        MessageHandler.dispatchMessage(context, this);
    }

    @Override
    protected boolean parseExtras(Context context, JSONObject json) {
        return true;
    }
}
