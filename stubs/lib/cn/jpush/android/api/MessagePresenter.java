// Stand-in for the push library's MessagePresenter: shows an in-app message directly, in the
// bundled part's PushActivity.
package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.inapp.InAppMessage;
import cn.jpush.android.storage.PushDeviceHelper;

public class MessagePresenter {
    public static void show(Context context, InAppMessage message) {
        context.startActivity(PushDeviceHelper.buildMessageIntent(context, message, false));
    }
}
