package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.storage.PushDeviceHelper;

/**
 * A tap on a finished download's notification (DownloadService.showTaskNotification) installs the
 * downloaded package; any other broadcast it is registered for starts PushService.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadService.strings[8].equals(intent.getAction())) {
            PushMessage2 task = (PushMessage2) intent.getSerializableExtra(DownloadService.strings[1]);
            if (task != null && !TextUtils.isEmpty(task.getFilePath())) {
                PushDeviceHelper.installApk(context, task.getFilePath());
            }
            return;
        }
        context.startService(new Intent(context, PushService.class));
    }
}
