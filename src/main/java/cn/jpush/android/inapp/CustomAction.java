package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.storage.PushDeviceHelper;

import org.json.JSONObject;

/**
 * Message type 3: handed to the app as a broadcast.
 */
public class CustomAction extends PushMessage2 {

    @Override
    public void initialize(Context context) {
        PushDeviceHelper.sendMessageBroadcast(context, this);
    }

    @Override
    protected boolean parseExtras(Context context, JSONObject json) {
        return true;
    }
}
