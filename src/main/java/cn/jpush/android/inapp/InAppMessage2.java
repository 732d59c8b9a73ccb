package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.storage.PushDeviceHelper;

import org.json.JSONObject;

/**
 * Message type 2: shown in the app (PushActivity) once its resources are downloaded.
 */
public class InAppMessage2 extends PushMessage2 {
    public String content;
    public String extra;

    public InAppMessage2() {
        this.messageType = 2;
    }

    @Override
    public void initialize(Context context) {
        if (hasResources && resolveResources(context, this) == null) {
            return;
        }
        PushDeviceHelper.processMessage(context, this);
    }

    @Override
    protected boolean parseExtras(Context context, JSONObject json) {
        return true;
    }
}
