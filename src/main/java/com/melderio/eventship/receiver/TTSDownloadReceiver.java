/*
 * Reacts to system download-complete broadcasts, but only for the one download whose id was saved
 * in settings under down_attachment_image_id. For that download it queries the download manager
 * and shows two toasts: one reporting completion and one giving the saved local URI.
 */
package com.melderio.eventship.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.melderio.eventship.util.SettingsPrefs;
import com.melderio.eventship.util.ToastUtil;

public class TTSDownloadReceiver extends BroadcastReceiver {
	private DownloadManager downloadManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing id extra yields -1 and an unset preference yields 0, so the two defaults
			// never match each other.
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			long attachment_image_id = SettingsPrefs.getLong(context, "down_attachment_image_id", 0L);
			if(downId == attachment_image_id) {
				DownloadManager.Query query=new DownloadManager.Query();    
                query.setFilterById(downId);    
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE); 
                Cursor cursor=downloadManager.query(query);
				// The query filters by a single id, so only the first row is read, and nothing is
				// shown when its local URI is null.
				if(cursor.moveToNext()) {
					String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)); 
					if (fileUri != null) {
						ToastUtil.showToast(context, "下载完成.", Toast.LENGTH_SHORT);
						ToastUtil.showToast(context, "已保存到：" + fileUri, Toast.LENGTH_LONG);
					}
				}
			}
		}
	}
}
