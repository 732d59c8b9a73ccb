/*
 * Downloads the file attached to a pushed message inside an IntentService and shows progress and
 * results as status-bar notifications. onHandleIntent reads the serialized task from the intent,
 * checks external storage, adds the task to the static pendingTasks queue, picks a notification id
 * and a show-immediately flag, then passes them to a Downloader with a DownloadCallback built on
 * this service. updateProgress, showResultNotification, showTaskNotification and
 * handleDownloadedTask are not called within this class; they expose the progress, result and
 * completion steps. onCreate has to run before any of them, because it sets notificationManager
 * and resolves the layout ids that updateProgress depends on.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushContext;
import cn.jpush.android.api.NotificationHelper;
import cn.jpush.android.inapp.DownloadReporter;
import cn.jpush.android.inapp.InAppMessage;
import cn.jpush.android.inapp.MessageHandler;
import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.PushDeviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {

	/**
	 * Filled once by the static initializer; every key, action, log prefix, resource name and
	 * message text in this class is read from it by index.
	 */
	static final String[] strings;

	Handler handler = new DownloadHandler(this);
	/**
	 * Static, so one Bundle is created by the first onCreate and handed to every Downloader across
	 * service instances.
	 */
	private static Bundle bundle;

	public DownloadService() {
		// The worker thread name comes from the table, which the static initializer fills before
		// any constructor runs.
		super(strings[10]);
	}

	/**
	 * Shared by all instances and threads; onHandleIntent adds a task only when no equal task is
	 * already queued.
	 */
	public static ConcurrentLinkedQueue<PushMessage2> pendingTasks;

	/**
	 * Drains the whole queue, cancels each cancelable task through ServiceInterface.cancelTask,
	 * and puts the rest back in their original order.
	 */
	public static void dispatchPendingTasks(Context context) {
		int size = pendingTasks.size();
		new StringBuilder(strings[5]).append(size).toString();
		Logger.debug();
		ArrayList<PushMessage2> arraylist = new ArrayList<PushMessage2>();
		for (PushMessage2 task = null; (task = pendingTasks
				.poll()) != null;) {
			if (task.cancelable) {
				new StringBuilder(strings[4]).append(task.msgId).toString();
				Logger.debug();
				ServiceInterface.cancelTask(context, task);
				continue;
			}
			Logger.verbose();
			arraylist.add(task);
		}
		PushMessage2 task2;
		// The offer sits in the loop's update clause, so each kept task is re-queued after it is
		// read; for a queue of A (cancelable), B, C, A is cancelled and the queue ends as B, C.
		for (Iterator iterator = arraylist.iterator(); iterator.hasNext(); pendingTasks
				.offer(task2)) {
			task2 = (PushMessage2) iterator.next();
		}
	}

	/**
	 * Built on the first updateProgress call and reused by every later one, so all progress
	 * updates change the same notification.
	 */
	private Notification notification;
	NotificationManager notificationManager;
	/**
	 * These ids stay 0 until onCreate resolves them; a layoutId above 0 makes updateProgress use
	 * the custom RemoteViews layout.
	 */
	private Integer layoutId = 0;
	private Integer titleViewId = 0;
	private Integer progressViewId = 0;
	private Integer iconViewId = 0;
	private Integer percentViewId = 0;
	private RemoteViews remoteViews;
	PushMessage2 currentTask;

	/**
	 * Creates the ongoing notification once, then on each call works out a percentage and posts it
	 * again under the same notificationId, which replaces the previous one.
	 */
	final void updateProgress(PushMessage2 task, int notificationId,
			long current, long total) {
		if (notification == null) {
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.when = System.currentTimeMillis();
			// 2 is Notification.FLAG_ONGOING_EVENT, so the progress entry cannot be swiped away
			// while the download runs.
			notification.flags = 2;
			notification.defaults = 4;
			Intent intent = new Intent();
			PendingIntent pendingintent = PendingIntent.getActivity(
					getApplicationContext(), notificationId, intent, 134217728);
			notification.contentIntent = pendingintent;
		}
		String title = task.fallbackUrl;
		String text = strings[13];
		// For current 512 and total 2048 this gives 25; the first call from onHandleIntent passes
		// 0 and 0, where 0/0 is NaN and casts to 0, and the text gets no number because total is
		// not above 0.
		int percent = (int) ((float) current / (float) total * 100F);
		if (total > 0L) {
			text = text + percent + "";
		}
		if ((layoutId != null) && (layoutId.intValue() > 0)) {
			// The custom view is built only once with its title and icon; after that, each call
			// changes only the percent text and the progress bar.
			if (remoteViews == null) {
				remoteViews = new RemoteViews(getPackageName(),
						layoutId.intValue());
				remoteViews.setTextViewText(titleViewId, title);
				remoteViews.setImageViewResource(iconViewId, PushContext.iconResId);
			}
			remoteViews.setTextViewText(percentViewId, percent + "");
			remoteViews.setProgressBar(progressViewId, 100, percent, false);
			notification.contentView = remoteViews;
		} else {
			Intent intent = new Intent();
			PendingIntent pendingintent1 = PendingIntent.getActivity(
					getApplicationContext(), notificationId, intent, 134217728);
			// Without a custom layout, the notification is rebuilt from the previous one on each
			// call with the current title and text.
			notification = Notification.Builder.recoverBuilder(this, notification).setContentTitle(title).setContentText(text).setContentIntent(pendingintent1).build();
		}
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * In-app messages that do not wake the app are routed to PushReceiver with the task attached,
	 * and rich content is chosen by the silent flag; every other case uses PushDeviceHelper's
	 * intent and turns rich off.
	 */
	final void showTaskNotification(PushMessage2 task, boolean awakenApp) {
		boolean rich = true;
		boolean silence = task.isSilent();
		Intent intent = null;
		if (task.isInAppMessage() && !awakenApp) {
			intent = new Intent();
			intent.putExtra(strings[1], task);
			intent.setClass(getApplicationContext(), PushReceiver.class);
			intent.setAction(strings[8]);
			if (task.isSilent()) {
				task.richContent = strings[9];
			} else {
				task.richContent = strings[7];
			}
		} else {
			intent = PushDeviceHelper.buildMessageIntent(getApplicationContext(),
					task, false);
			rich = false;
		}
		int notificationId = NotificationHelper.getNotificationId(task, 0);
		Notification n = NotificationHelper.buildNotification(getApplicationContext(), notificationId, intent,
				task, silence, rich);
		if (n != null) {
			notificationManager.notify(notificationId, n);
		} else {
			Logger.error();
		}
	}

	/**
	 * Does nothing for status 0 or urgent tasks; statuses 1, 2 and 3 each pick a message, any
	 * other status returns early, and only status 1 switches flags to 2 (ongoing).
	 */
	static void showResultNotification(DownloadService service, int notificationId,
			PushMessage2 task, int status) {
		if (status != 0 && !task.isUrgent()) {
			int flags = 4;
			String text;
			if (2 == status) {
				text = strings[3];
			} else if (3 == status) {
				text = strings[2];
			} else {
				if (1 != status) {
					return;
				}
				text = strings[0];
				flags = 2;
			}
			String title = task.fallbackUrl;
			Intent intent = new Intent();
			// a retryable result restarts the download when the notification is tapped
			if (Downloader.isRetryable(status)) {
				intent.setClass(service.getApplicationContext(), DownloadService.class);
				// The task is serialized into the intent after this reset, so the restarted
				// service receives it with downloadState -1.
				task.downloadState = -1;
				intent.putExtra(strings[1], task);
			}
			Notification n = new Notification();
			n.icon = android.R.drawable.stat_sys_download_done;
			n.when = System.currentTimeMillis();
			n.flags = flags;
			PendingIntent pendingintent = PendingIntent.getService(service,
					notificationId, intent, 134217728);
			n = Notification.Builder.recoverBuilder(service.getApplicationContext(), n).setContentTitle(title).setContentText(text).setContentIntent(pendingintent).build();
			service.notificationManager.notify(notificationId, n);
		}
	}

	/**
	 * Called for a finished download: urgent tasks go straight to processMessage, in-app messages
	 * with a file get reported and then notified or installed, file-type tasks with a path get a
	 * notification, and anything else is only logged.
	 */
	static void handleDownloadedTask(DownloadService service, PushMessage2 task) {
		if (task.isUrgent()) {
			PushDeviceHelper.processMessage(service.getApplicationContext(), task);
		} else {
			String path = task.getFilePath();
			if (task.isInAppMessage() && !TextUtils.isEmpty(path)) {
				InAppMessage message = (InAppMessage) task;
				String label = message.hasLabel ? message.label : strings[12];
				PackageInfo info = null;
				try {
					info = service.getPackageManager().getPackageArchiveInfo(path, 16384);
				} catch (Exception e) {
					Logger.exception();
				}
				String packageName;
				// When the archive cannot be parsed, the package name is empty, and the report
				// falls back to the message's own packageName if that is set.
				if (info != null) {
					packageName = info.packageName;
				} else {
					packageName = "";
				}
				DownloadReporter.report(service, task,
						TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(message.packageName)
								? message.packageName : packageName, label);
				if (MessageHandler.shouldShowNotification(message.checkPermission,
						message.displayType, service.getApplicationContext())) {
					// Passing awakenApp true sends showTaskNotification down the PushDeviceHelper
					// intent path instead of the PushReceiver one.
					service.showTaskNotification(task, true);
				} else {
					if (message.notifyOnDone) {
						service.showTaskNotification(task, false);
					}
					if (message.autoInstall) {
						PushDeviceHelper.installApk(service.getApplicationContext(), path);
					}
					// With neither flag set, the file is reported but nothing is shown or
					// installed.
					if (!message.notifyOnDone && !message.autoInstall) {
						Logger.debug();
					}
				}
			} else if (task.isFileType() && !TextUtils.isEmpty(path)) {
				service.showTaskNotification(task, false);
			} else {
				new StringBuilder(strings[11]).append(path).toString();
				Logger.debug();
			}
		}
	}

	public static boolean hasPendingTasks() {
		return pendingTasks.size() > 0;
	}

	private TaskHandler taskHelper;

	/**
	 * Order matters: taskHelper and notificationManager are used by onHandleIntent and the
	 * notification methods, and the shared bundle is created only if an earlier instance has not
	 * made it.
	 */
	@Override
	public void onCreate() {
		Logger.debug();
		super.onCreate();
		taskHelper = new TaskHandler(this, getApplicationContext());
		notificationManager = (NotificationManager) getSystemService(strings[15]);
		if (bundle == null) {
			bundle = new Bundle();
		}
		try {
			// The ids are looked up only while layoutId is still 0; an empty map leaves every id
			// at 0, which keeps updateProgress on the builder path.
			if (layoutId.intValue() == 0) {
				HashMap<String, Integer> rlMap = NotificationHelper.getResourceIds(strings[18], new String[]{strings[14]});
				if (rlMap.size() > 0) {
					layoutId = rlMap.get(strings[14]);
				}
				HashMap<String, Integer> widgetMap = NotificationHelper.getResourceIds(strings[21], new String[]{strings[19], strings[16], strings[20], strings[17]});
				if (widgetMap.size() > 0) {
					titleViewId = widgetMap.get(strings[19]);
					progressViewId = widgetMap.get(strings[16]);
					iconViewId = widgetMap.get(strings[20]);
					percentViewId= widgetMap.get(strings[17]);
				}
			}
		} catch (Exception e) {
			// A failed lookup leaves the ids at their defaults, so progress falls back to the
			// standard notification style.
			Logger.exception();
		}
		
	}

	@Override
	public void onDestroy() {
		Logger.debug();
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Logger.debug();
		currentTask = (PushMessage2) intent
				.getSerializableExtra(strings[1]);
		if (currentTask == null) {
			Logger.warn();
			return;
		}
		// When storage is not in the required state, the task is dropped and taskHelper is sent
		// message 0 instead.
		if (!Environment.getExternalStorageState().equals(strings[6])) {
			Logger.warn();
			taskHelper.sendEmptyMessage(0);
			return;
		}
		// Tasks flagged autoDownload leave here before being queued or downloaded.
		if (currentTask.autoDownload) {
			Logger.debug();
			return;
		}
		if (currentTask.needReport) {
			ServiceInterface.reportStatus(currentTask.msgId, 1012, this);
		}
		// contains relies on equals, so a task sent a second time is not added twice.
		if (!pendingTasks.contains(currentTask)) {
			pendingTasks.offer(currentTask);
		}
		int notificationId = NotificationHelper.getNotificationId(currentTask, 1);
		boolean isUrgent = currentTask.isUrgent();
		PushMessage2 task = currentTask;
		boolean showImmediately = false;
		// showImmediately ends up true for urgent tasks, for in-app messages that should show a
		// notification, and for file-type tasks; an in-app message that is not shown right away
		// gets a 0% progress notification instead.
		if (isUrgent) {
			showImmediately = true;
		} else {
			if (task.isInAppMessage()) {
				InAppMessage message = (InAppMessage) task;
				if (!MessageHandler.shouldShowNotification(message.checkPermission,
						message.displayType, this)) {
					updateProgress(task, notificationId, 0L, 0L);
				} else {
					showImmediately = true;
				}
			}
			if (showImmediately || task.isFileType()) {
				showImmediately = true;
			}
		}
		// 1 is Thread.MIN_PRIORITY, which lowers the worker thread for the rest of this download.
		Thread.currentThread().setPriority(1);
		DownloadCallback loader2 = new DownloadCallback(this, showImmediately, notificationId);
		// The Downloader instance is not kept; only its construction is relied on here.
		new Downloader(this, currentTask, bundle, loader2, 3000);
		return;
	}

	static {
		String as[] = new String[22];
		int i = -1;
		String s = "";
		// decodes the string table, one entry per pass
		decode: do {
			char ach[] = s.toCharArray();
			int length = ach.length;
			int k = 0;
			do {
				char c = ach[k];
				char d;
				switch (k % 5) {
					case 0: d = 'w'; break;
					case 1: d = '6'; break;
					case 2: d = '6'; break;
					case 3: d = 'L'; break;
					default: d = '\002'; break;
				}
				ach[k] = (char) (c ^ d);
				k++;
			} while (k < length);
			String s1 = new String(ach).intern();
			// The first pass hits the default branch because i starts at -1 and fills slot 0; each
			// later pass fills the next slot, and filling slot 21 leaves the loop.
			switch (i) {
			case 0:
				as[1] = s1;
				i = 1;
				s = "";
				continue;
			case 1:
				as[2] = s1;
				i = 2;
				s = "";
				continue;
			case 2:
				as[3] = s1;
				i = 3;
				s = "";
				continue;
			case 3:
				as[4] = s1;
				i = 4;
				s = "";
				continue;
			case 4:
				as[5] = s1;
				i = 5;
				s = "";
				continue;
			case 5:
				as[6] = s1;
				i = 6;
				s = "";
				continue;
			case 6:
				as[7] = s1;
				i = 7;
				s = "";
				continue;
			case 7:
				as[8] = s1;
				i = 8;
				s = "";
				continue;
			case 8:
				as[9] = s1;
				i = 9;
				s = "";
				continue;
			case 9:
				as[10] = s1;
				i = 10;
				s = "";
				continue;
			case 10:
				as[11] = s1;
				i = 11;
				s = "";
				continue;
			case 11:
				as[12] = s1;
				i = 12;
				s = "";
				continue;
			case 12:
				as[13] = s1;
				i = 13;
				s = "";
				continue;
			case 13:
				as[14] = s1;
				i = 14;
				s = "";
				continue;
			case 14:
				as[15] = s1;
				i = 15;
				s = "";
				continue;
			case 15:
				as[16] = s1;
				i = 16;
				s = "";
				continue;
			case 16:
				as[17] = s1;
				i = 17;
				s = "";
				continue;
			case 17:
				as[18] = s1;
				i = 18;
				s = "";
				continue;
			case 18:
				as[19] = s1;
				i = 19;
				s = "";
				continue;
			case 19:
				as[20] = s1;
				i = 20;
				s = "";
				continue;
			case 20:
				as[21] = s1;
				break decode;

			default:
				as[0] = s1;
				i = 0;
				s = "";
				break;
			}
		} while (true);
		strings = as;
		// The queue is created in the same initializer, after the table, so it exists before any
		// static method can use it.
		pendingTasks = new ConcurrentLinkedQueue<cn.jpush.android.inapp.PushMessage2>();
	}
}
