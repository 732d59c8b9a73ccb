/*
 * Holds an in-app message that promotes an app, read from a push payload and then shown either by
 * the background service or directly on screen. parseExtras fills the flags on this object and,
 * for messageType 1, the app details on the InAppDetail made in the constructor. initialize checks
 * whether the package named by url is installed, then either reports status 997 or starts a worker
 * thread chosen by sendMode, passing status 995 or 998.
 */
package cn.jpush.android.inapp;

import android.content.Context;

import cn.jpush.android.api.MessagePresenter;
import cn.jpush.android.storage.JsonUtils;
import cn.jpush.android.storage.Logger;
import cn.jpush.android.storage.PushDeviceHelper;
import cn.jpush.android.storage.StringUtils;
import cn.jpush.android.service.ServiceInterface;

import org.json.JSONObject;

public class InAppMessage extends PushMessage2
{
	private static final String[] strings;
	public InAppDetail detail;
	public boolean hasAction;
	public String extra;
	public String imageUrl2;
	public String title2;
	/**
	 * Defaults to true, so a message stays visible until parseExtras reads a flag other than 1.
	 */
	public boolean visible = true;
	public String content;
	public String url;
	public int sendMode;
	public boolean clickable;
	public int displayType;
	public boolean checkPermission;
	public boolean showNow;
	public boolean enabled;
	public boolean detailEnabled;
	public boolean hasLabel;
	public String label;
	public String packageName;
	public boolean notifyOnDone;
	public boolean autoInstall;

	static
	{
		strings = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
				decode("") };
	}

	// XOR-decodes an obfuscated string constant.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int pos = 0; pos < chars.length; pos++)
		{
			int key;
			switch (pos % 5)
			{
				case 0:
					key = 102;
					break;
				case 1:
					key = 33;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 27;
					break;
				default:
					key = 122;
					break;
			}
			chars[pos] = (char) (key ^ chars[pos]);
		}
		return new String(chars).intern();
	}

	public InAppMessage()
	{
		this.messageType = 1;
		// The detail keeps a reference to this message; parseExtras writes detailEnabled back
		// through it.
		this.detail = new InAppDetail(this);
	}

	// Hands the message to the service when allowed and available, otherwise shows it directly.
	static void dispatchMessage(InAppMessage owner, InAppMessage message, Context context)
	{
		// The service is tried only when shouldShowNotification passes. If the service is missing,
		// checkPermission is cleared before the direct show. When the check fails, the message is
		// shown directly with its flags unchanged.
		if (MessageHandler.shouldShowNotification(message.checkPermission, message.displayType, context))
		{
			if (PushDeviceHelper.isServiceAvailable(context))
			{
				ServiceInterface.deliverMessage(context, message);
				return;
			}
			message.checkPermission = false;
		}
		MessagePresenter.show(context, message);
	}

	@Override
	public void initialize(Context context)
	{
		Logger.trace();
		// url is the package looked up. For example, showNow false and not installed keeps status
		// 995 and, with the default sendMode 1, starts DefaultModeThread.
		boolean installed = PushDeviceHelper.isPackageInstalled(context, this.url);
		int status = 995;
		if (!this.showNow && installed)
		{
			Logger.debug();
			ServiceInterface.reportMessageStatus(this.msgId, 997, context);
		}
		else
		{
			if (this.showNow && installed)
			{
				Logger.debug();
				status = 998;
			}
			// Only sendMode 1 and 0 start a thread. Any other value just logs, and nothing is
			// shown.
			if (this.sendMode == 1)
				new DefaultModeThread(this, this, context, status).start();
			else if (this.sendMode == 0)
				new AlternateModeThread(this, context, status, this).start();
			else
			{
				new StringBuilder(strings[0]).append(this.sendMode).toString();
				Logger.warn();
			}
		}
	}

	@Override
	public boolean parseExtras(Context context, JSONObject json)
	{
		Logger.trace();
		this.url = json.optString(strings[20], "");
		// A flag counts as true when it is above zero, so 2 is true. visible instead defaults to 1
		// and is true only for exactly 1.
		this.showNow = (json.optInt(strings[4], 0) > 0);
		this.checkPermission = (json.optInt(strings[18], 0) > 0);
		this.displayType = json.optInt(strings[8], 0);
		this.clickable = (json.optInt(strings[17], 0) > 0);
		this.sendMode = json.optInt(strings[10], 1);
		this.title2 = json.optString(strings[9], "").trim();
		this.imageUrl2 = json.optString(strings[26], "");
		this.content = json.optString(strings[16], "");
		this.hasAction = (json.optInt(strings[13], 0) > 0);
		this.visible = (json.optInt(strings[14], 1) == 1);
		if (this.messageType == 1)
		{
			JSONObject detailJson = MessageHandler.getNestedObject(context, this.msgId, json, strings[7]);
			// A missing nested object fails the whole parse. Other messageType values skip the
			// details and succeed.
			if (detailJson == null)
				return false;
			InAppDetail appDetail = this.detail;
			Logger.trace();
			appDetail.appName = detailJson.optString(strings[5], "");
			appDetail.iconUrl = detailJson.optString(strings[15], "").trim();
			appDetail.appVersion = detailJson.optString(strings[3], "");
			appDetail.appSize = detailJson.optString(strings[23], "");
			// showInfo and hasScreenshots are true when their flag is 0 or absent, while
			// detailEnabled needs exactly 1.
			appDetail.showInfo = (detailJson.optInt(strings[6], 0) == 0);
			appDetail.description = detailJson.optString(strings[19], "");
			appDetail.developer = detailJson.optString(strings[1], "");
			appDetail.imageUrl = detailJson.optString(strings[12], "").trim();
			appDetail.downloadUrl = detailJson.optString(strings[11], "").trim();
			int detailFlag = detailJson.optInt(strings[2], 0);
			boolean detailEnabled = false;
			if (detailFlag == 1)
				detailEnabled = true;
			appDetail.message.detailEnabled = detailEnabled;
			int screenshotFlag = detailJson.optInt(strings[27], 0);
			boolean hasScreenshots = false;
			if (screenshotFlag == 0)
				hasScreenshots = true;
			appDetail.hasScreenshots = hasScreenshots;
			if (appDetail.hasScreenshots)
				appDetail.screenshots = JsonUtils.parseArray(detailJson.optJSONArray(strings[21]));
			// appId and packageName keep any value already set. packageName falls back to the key
			// at strings[22] when the one at strings[25] gives an empty string.
			if (StringUtils.isEmpty(appDetail.appId))
				appDetail.appId = detailJson.optString(strings[24], "").trim();
			if (StringUtils.isEmpty(appDetail.packageName))
				appDetail.packageName = detailJson.optString(strings[25], "").trim();
			if (StringUtils.isEmpty(appDetail.packageName))
				appDetail.packageName = detailJson.optString(strings[22], "").trim();
		}
		return true;
	}
}
