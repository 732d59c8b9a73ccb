/*
 * Supports a push-messaging client: it checks that the host app's manifest declares the needed
 * services, receivers and permissions, builds device-description strings and JSON, and resolves a
 * persistent device identifier. It also opens activities, notifications and broadcasts, manages a
 * shared wake lock and checks time windows. Every text constant is read by index from the static
 * strings table, which the static initializer fills before any other field is set. The device
 * identifier is kept in up to three places: the SettingsStore value, a Settings.System entry and a
 * file on external storage. Whichever copy is found first is copied into the others, and idSource
 * records where it came from.
 */
package cn.jpush.android.storage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.PushContext;
import cn.jpush.android.api.InstrumentedActivity;
import cn.jpush.android.api.InstrumentedListActivity;
import cn.jpush.android.inapp.PushMessage2;
import cn.jpush.android.service.AlarmReceiver;
import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.PushService;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.service.ServiceUtils;
import cn.jpush.android.service.WakeLockManager;
import cn.jpush.android.ui.PushActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; its state is the static tables and the shared receiver, wake lock and
 * idSource, so calls from different threads share them.
 */
public final class PushDeviceHelper {
	/**
	 * Holds 118 entries; every method reads its keys, actions and messages by index, so the
	 * position of each entry must match its uses.
	 */
	private static final String[] strings;
	private static final String idFilePath;
	private static final String sdcardIdPath;
	private static final ArrayList<String> permissions;
	private static final ArrayList<String> optionalPermissions;
	private static final ArrayList<String> optionalReceivers;
	/**
	 * Not final: addInvalidPrefix appends to it at run time, and isValidDeviceId reads it on every
	 * check, so added prefixes affect all later validation.
	 */
	private static List<String> invalidIdPrefixes;
	/**
	 * Created once by registerPushReceiver and reused. unregisterPushReceiver does not clear it,
	 * so a later registration reuses the same instance.
	 */
	private static PushReceiver receiver;
	/**
	 * Holds the ordinal of the DeviceIdSource branch that resolveDeviceId took most recently; it
	 * starts at 1 until that method runs.
	 */
	public static int idSource;
	private static final X500Principal certPrincipal;
	
	static {
		// Each entry is built by passing a literal through toDecryptChars and then decryptString.
		// The table must be assigned before certPrincipal and the permission and receiver lists
		// are built, because those read strings[117], strings[10] and strings[17].
		final String[] obStringKeys = new String[118];
		for (int block = 0; block < obStringKeys.length; block++) {
			obStringKeys[block] = decryptString(toDecryptChars(""));
		}
		strings = obStringKeys;
		invalidIdPrefixes = new ArrayList<>();
		invalidIdPrefixes.add(decryptString(toDecryptChars("")));
		invalidIdPrefixes.add(decryptString(toDecryptChars("")));
		invalidIdPrefixes.add(decryptString(toDecryptChars("")));
		invalidIdPrefixes.add(decryptString(toDecryptChars("")));
		// Built once at class load from strings[117]; isSignedWithDebugCert compares each signing
		// certificate's subject against this principal.
		certPrincipal = new X500Principal(strings[117]);
		// Both paths are fixed at class load from the external storage directory, so a later
		// change of that directory is not picked up.
		idFilePath = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath())
				.append(decryptString(toDecryptChars(""))).toString();
		sdcardIdPath = new StringBuilder().append(Environment.getExternalStorageDirectory().getPath())
				.append(decryptString(toDecryptChars(""))).toString();
		idSource = 1;
		// These lists feed checkPushSetup: each entry in permissions is required, while the
		// entries in optionalPermissions and optionalReceivers only produce warnings.
		permissions = new ArrayList<>();
		optionalPermissions = new ArrayList<>();
		permissions.add(decryptString(toDecryptChars("")));
		permissions.add(decryptString(toDecryptChars("")));
		permissions.add(strings[10]);
		permissions.add(decryptString(toDecryptChars("")));
		optionalPermissions.add(decryptString(toDecryptChars("")));
		optionalPermissions.add(decryptString(toDecryptChars("")));
		optionalReceivers = new ArrayList<>();
		optionalReceivers.add(decryptString(toDecryptChars("")));
		optionalReceivers.add(decryptString(toDecryptChars("")));
		optionalReceivers.add(decryptString(toDecryptChars("")));
		optionalReceivers.add(strings[17]);
	}
	
	/**
	 * Returns true only when both the component check (j) and the app-key check (i) pass. The
	 * labeled block lets each failed required check set j to 0 and skip the rest. The
	 * instrumented-activity check only warns and never changes the result.
	 */
	public static boolean checkPushSetup(Context paramContext) {
		boolean bool1 = true;
		Logger.logDebug(strings[87], strings[82]);
		int j;
		checks: {
			// Checks run in a fixed order, and the first missing service, intent service, receiver
			// or permission stops the block. Later checks are then not logged.
			if (!hasServiceDeclared(paramContext, PushService.class.getCanonicalName())) {
				Logger.logError(strings[87], new StringBuilder(strings[71]).append(PushService.class.getCanonicalName()).toString());
				j = 0;
			} else if (!hasIntentService(paramContext, strings[89], false)) {
				Logger.logError(strings[87], strings[81]);
				j = 0;
			} else if (!hasIntentService(paramContext, strings[73], false)) {
				Logger.logError(strings[87], strings[76]);
				j = 0;
			} else {
				hasServiceDeclared(paramContext, DownloadService.class.getCanonicalName());
				if (hasReceiver(paramContext, PushReceiver.class.getCanonicalName())) {
					if (hasReceiverNamed(paramContext, PushReceiver.class.getCanonicalName(), strings[80]))
						Logger.logWarn(strings[87], strings[72]);
					if (!hasBroadcastReceiver(paramContext, strings[20], true)) {
						Logger.logError(strings[87], strings[86]);
						j = 0;
						break checks;
					}
					if (!hasReceiver(paramContext, AlarmReceiver.class.getCanonicalName())) {
						Logger.logError(strings[87], new StringBuilder(strings[84]).append(AlarmReceiver.class.getCanonicalName()).toString());
						j = 0;
						break checks;
					}
					hasActivityDeclared(paramContext, PushActivity.class.getCanonicalName());
					String str0 = strings[78];
					PackageManager localPackageManager = paramContext.getPackageManager();
					Intent localIntent = new Intent(str0);
					localIntent.addCategory(paramContext.getPackageName());
					if (localPackageManager.queryIntentActivities(localIntent, 0).isEmpty()) {
						// the result of this lookup is not used
					}
					// The required custom permission is the package name followed by strings[70].
					// It must be defined on the device (hasPermissionDeclared) and also granted to
					// the app.
					String str1 = paramContext.getPackageName() + strings[70];
					if (!hasPermissionDeclared(paramContext, str1)) {
						Logger.logError(strings[87], new StringBuilder(strings[79]).append(str1).toString());
						j = 0;
						break checks;
					}
					// Appends to the shared static list, so each call to checkPushSetup adds this
					// permission again and checks it once per copy.
					permissions.add(str1);
					for (String str2 : permissions) {
						if (!hasPermission(paramContext.getApplicationContext(), str2)) {
							Logger.logError(strings[87], new StringBuilder(strings[83]).append(str2).toString());
							j = 0;
							break checks;
						}
					}
					// Apps signed with the certificate matching certPrincipal must also hold the
					// strings[14] permission. Other apps skip this requirement.
					if ((isSignedWithDebugCert(paramContext)) && (!hasPermission(paramContext.getApplicationContext(), strings[14]))) {
						Logger.logError(strings[87], strings[88]);
						j = 0;
						break checks;
					}
					for (String str3 : optionalPermissions) {
						if (!hasPermission(paramContext.getApplicationContext(), str3))
							Logger.logWarn(strings[87], new StringBuilder(strings[85]).append(str3).toString());
					}
					for (String str4 : optionalReceivers) {
						if (!hasPermission(paramContext.getApplicationContext(), str4))
							Logger.logWarn(strings[87], new StringBuilder(strings[85]).append(str4).append(strings[75]).toString());
					}
				} else {
					// A missing manifest PushReceiver is not fatal here. The receiver is
					// registered at run time instead, and j is still set to 1 below.
					Logger.logError(strings[87], new StringBuilder(strings[84]).append(PushReceiver.class.getCanonicalName()).toString());
					registerPushReceiver(paramContext);
				}
				j = 1;
			}
		}
		int i;
		if (!StringUtils.isEmpty(PushContext.appKey)) {
			i = 1;
		} else {
			Logger.logWarn(strings[87], strings[74]);
			i = 0;
		}
		if ((!PushContext.skipInstrumentedActivityCheck) && (!hasInstrumentedActivity(paramContext)))
			Logger.logWarn(strings[87], strings[77]);
		return i == 0 || j == 0 ? false : bool1;
	}
	
	/**
	 * Targets the host package's own activities through action strings[78] plus its package name
	 * as a category. FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start it. The boolean and
	 * message ride as extras strings[116] and strings[115].
	 */
	public static Intent buildMessageIntent(Context paramContext, PushMessage2 paramPushMessage2, boolean paramBoolean)
	{
		Intent localIntent = new Intent();
		localIntent.putExtra(strings[116], paramBoolean);
		localIntent.putExtra(strings[115], paramPushMessage2);
		localIntent.setAction(strings[78]);
		localIntent.addCategory(paramContext.getPackageName());
		localIntent.addFlags(268435456);
		return localIntent;
	}
	
	public static int toUnsignedInt(byte paramByte)
	{
		return paramByte & 0xFF;
	}
	
	public static int getPacketType(byte[] paramArrayOfByte)
	{
		// Treats any array shorter than 6 bytes as invalid and returns -1. Otherwise the type is
		// byte 3, read unsigned, so 0xF0 gives 240 rather than -16.
		return (paramArrayOfByte != null) && (paramArrayOfByte.length >= 6) ? paramArrayOfByte[3] & 0xFF : -1;
	}
	
	/**
	 * Returns 0 for null input or input shorter than 6 bytes. For example, leading bytes 0x01 and
	 * 0x02 give (1 << 8) + 2 = 258.
	 */
	public static int getPacketLength(byte[] paramArrayOfByte)
	{
		int i = 0;
		if ((paramArrayOfByte != null) && (paramArrayOfByte.length >= 6)) {
			// big-endian value of the first two bytes
			for (int j = 0; j < 2; j++)
				i = (paramArrayOfByte[j] & 0xFF) + (i << 8);
		}
		return i;
	}
	
	public static String getScreenSize(Context paramContext)
	{
		DisplayMetrics localDisplayMetrics = paramContext.getResources().getDisplayMetrics();
		// Falls back to strings[103] when no metrics are available; otherwise the result joins
		// width and height in pixels.
		return localDisplayMetrics == null ? strings[103] : localDisplayMetrics.widthPixels + "" + localDisplayMetrics.heightPixels;
	}
	
	/**
	 * Asks PackageManager for the service component in this app's own package; a
	 * NameNotFoundException means it is not declared.
	 */
	private static boolean hasServiceDeclared(Context paramContext, String paramString)
	{
		boolean bool = false;
		PackageManager localPackageManager = paramContext.getPackageManager();
		ComponentName localComponentName = new ComponentName(paramContext.getPackageName(), paramString);
		try
		{
			localPackageManager.getServiceInfo(localComponentName, 128);
			bool = true;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		return bool;
	}
	
	/**
	 * Joins OS release plus SDK level, model, the strings[52] property, device name, deviceInfoTag
	 * (a single space when empty) and the caller's string. Each field is followed by the
	 * strings[61] separator. The last two fields are the install-location flag and the screen
	 * size.
	 */
	public static String buildDeviceInfo(Context paramContext, String paramString)
	{
		String str1 = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
		String str2 = Build.MODEL;
		String str3 = ServiceUtils.getProperty(paramContext, strings[52], strings[53]);
		String str4 = Build.DEVICE;
		String str5 = StringUtils.isEmpty(PushContext.deviceInfoTag) ? " " : PushContext.deviceInfoTag;
		StringBuilder localStringBuilder = new StringBuilder().append(str1).append(strings[61]).append(str2).append(strings[61]).append(str3)
				.append(strings[61]).append(str4).append(strings[61]).append(str5).append(strings[61]).append(paramString).append(strings[61]);
		// The flag is 1 only when the APK path starts with strings[58]. A path starting with
		// strings[60], any other path, and an empty path all give 0.
		String str6 = paramContext.getApplicationInfo().sourceDir;
		int i;
		if (StringUtils.isEmpty(str6)) {
			Logger.error();
			i = 0;
		} else {
			new StringBuilder(strings[59]).append(str6).toString();
			Logger.debug();
			if (str6.startsWith(strings[58])) {
				i = 1;
			} else if (str6.startsWith(strings[60])) {
				i = 0;
			} else {
				Logger.info();
				i = 0;
			}
		}
		return localStringBuilder.append(i != 0 ? 1 : 0).append(strings[61]).append(getScreenSize(paramContext)).toString();
	}
	
	/**
	 * Carries the same fields as buildDeviceInfo plus the network type, but has no install flag or
	 * screen size. A JSONException is swallowed, so the returned JSON can hold only the keys put
	 * before the failure.
	 */
	public static String buildDeviceInfoJson(Context paramContext, String paramString)
	{
		String str1 = Build.VERSION.RELEASE + "" + Integer.toString(Build.VERSION.SDK_INT);
		String str2 = Build.MODEL;
		String str3 = ServiceUtils.getProperty(paramContext, strings[52], strings[53]);
		String str4 = Build.DEVICE;
		String str5 = StringUtils.isEmpty(PushContext.deviceInfoTag) ? " " : PushContext.deviceInfoTag;
		String str6 = getNetworkType(paramContext);
		JSONObject localJSONObject = new JSONObject();
		try
		{
			localJSONObject.put(strings[48], str1);
			localJSONObject.put(strings[46], str2);
			localJSONObject.put(strings[53], str3);
			localJSONObject.put(strings[50], str4);
			localJSONObject.put(strings[51], str5);
			localJSONObject.put(strings[47], str6);
			localJSONObject.put(strings[49], paramString);
		}
		catch (JSONException localJSONException)
		{
		}
		return localJSONObject.toString();
	}
	
	/**
	 * Uses the digest named by strings[24]. Each char is cast to a byte, keeping only its low 8
	 * bits, so chars above 255 collide with lower ones. Each digest byte becomes
	 * Integer.toHexString of its unsigned value, and any exception yields "".
	 */
	public static String toHexDigest(String paramObject)
	{
		String s;
		try
		{
			MessageDigest localMessageDigest = MessageDigest.getInstance(strings[24]);
			char[] arrayOfChar = paramObject.toCharArray();
			byte[] bytes = new byte[arrayOfChar.length];
			for (int i = 0; i < arrayOfChar.length; ++i)
				bytes[i] = (byte)arrayOfChar[i];
			byte[] arrayOfByte = localMessageDigest.digest(bytes);
			StringBuffer localStringBuffer = new StringBuffer();
			for (int j = 0; j < arrayOfByte.length; ++j)
			{
				int num = arrayOfByte[j] & 0xFF;
				if (num < 16)
				{
					localStringBuffer.append("");
				}
				localStringBuffer.append(Integer.toHexString(num));
			}
			s = localStringBuffer.toString();
		}
		catch (Exception localException)
		{
			Logger.debug();
			s = "";
		}
		return s;
	}
	
	/**
	 * Unlike toHexDigest, it encodes the input with the charset named by strings[25] before
	 * hashing. The two methods can therefore return different digests for text with non-Latin-1
	 * characters.
	 */
	public static String toHexDigestWithCharset(String paramString)
	{
		String s;
		try
		{
			byte[] arrayOfByte = MessageDigest.getInstance(strings[24]).digest(paramString.getBytes(strings[25]));
			StringBuffer localStringBuffer = new StringBuffer();
			for (int j = 0; j < arrayOfByte.length; ++j)
			{
				int num = arrayOfByte[j] & 0xFF;
				if (num < 16)
				{
					localStringBuffer.append("");
				}
				localStringBuffer.append(Integer.toHexString(num));
			}
			s = localStringBuffer.toString();
		}
		catch (Exception localException)
		{
			Logger.debug();
			s = "";
		}
		return s;
	}
	
	/**
	 * Returns null when the array is null or empty, or when any put fails. The timestamp is in
	 * whole seconds, so 12345678 ms is stored as 12345.
	 */
	public static JSONObject buildPayload(String paramString, JSONArray paramJSONArray)
	{
		JSONObject localJSONObject = null;
		if ((paramJSONArray != null) && (paramJSONArray.length() != 0))
			try
			{
				localJSONObject = new JSONObject();
				localJSONObject.put(strings[112], paramJSONArray);
				localJSONObject.put(strings[93], paramString);
				long num = System.currentTimeMillis() / 1000L;
				localJSONObject.put(strings[113], num);
			}catch (Exception localException){
			localJSONObject = null;
			localException.getMessage();
			Logger.error();
		}
		return localJSONObject;
	}
	
	/**
	 * The broadcast reaches only receivers holding the permission formed by putting bannerUrl into
	 * the strings[6] format. bannerUrl is also added as the intent category. The tag extra is
	 * added only when the message reports isResolved().
	 */
	public static void sendMessageBroadcast(Context paramContext, PushMessage2 paramPushMessage2)
	{
		try
		{
			Intent localIntent = new Intent(strings[7]);
			localIntent.putExtra(strings[8], paramPushMessage2.buttonText);
			localIntent.putExtra(strings[9], paramPushMessage2.hint);
			localIntent.putExtra(strings[0], paramPushMessage2.iconUrl);
			localIntent.putExtra(strings[2], paramPushMessage2.imageUrl);
			localIntent.putExtra(strings[1], paramPushMessage2.category);
			localIntent.putExtra(strings[5], paramPushMessage2.msgId);
			if (paramPushMessage2.isResolved()) {
				localIntent.putExtra(strings[4], paramPushMessage2.tag);
			}
			localIntent.addCategory(paramPushMessage2.bannerUrl);
			paramContext.sendBroadcast(localIntent, String.format(strings[6], paramPushMessage2.bannerUrl));
			new StringBuilder(strings[3]).append(String.format(strings[6], paramPushMessage2.bannerUrl)).toString();
			Logger.info();
			// Status 1018 is reported only after sendBroadcast returns. Any exception from
			// building, sending or reporting is logged and swallowed.
			ServiceInterface.reportMessageStatus(paramPushMessage2.msgId, 1018, paramContext);
		}
		catch (Exception localException)
		{
			localException.getMessage();
			Logger.error();
		}
	}
	
	/**
	 * Returns null when the package is not installed or has no launch intent, which lets
	 * startActivityByName fall back to an explicit class.
	 */
	private static Intent getLaunchIntent(Context paramContext, String paramString)
	{
		try
		{
			PackageManager localPackageManager = paramContext.getPackageManager();
			if (localPackageManager.getPackageInfo(paramString, 256) != null)
				return localPackageManager.getLaunchIntentForPackage(paramString);
		}catch (PackageManager.NameNotFoundException localNameNotFoundException){
		}
		return null;
	}
	
	/**
	 * Throws IllegalArgumentException for a null Context. It returns false for an empty package
	 * name, or for no launch intent and no class name. Otherwise it starts the package's launch
	 * intent, or an explicit package/class intent with category strings[54]. A start failure is
	 * reported and also gives false.
	 */
	public static boolean startActivityByName(Context paramContext, String paramString1, String paramString2)
	{
		boolean bool = false;
		if (paramContext == null) {
			throw new IllegalArgumentException(strings[111]);
		}
		if (TextUtils.isEmpty(paramString1)){
			new StringBuilder(strings[110]).append(paramString1).toString();
			Logger.warn();
		}else{
			Intent intent = getLaunchIntent(paramContext, paramString1);
			try{
				if (intent == null) {
					if (TextUtils.isEmpty(paramString2)) {
						Logger.debug();
						return bool;
					}
					intent = new Intent();
					intent.setClassName(paramString1, paramString2);
					intent.addCategory(strings[54]);
				}
				// setFlags replaces any flags already on the launch intent with
				// FLAG_ACTIVITY_NEW_TASK, which a non-activity Context needs to start it.
				intent.setFlags(268435456);
				paramContext.startActivity(intent);
				bool = true;
			}catch(Exception e){
				Logger.reportFailure();
			}
		}
		return bool;
	}
	
	/**
	 * Any receiver that matches the action with this package name as a category counts, whatever
	 * its package.
	 */
	public static boolean hasBroadcastReceiver(Context paramContext, String paramString, boolean paramBoolean){
		PackageManager localPackageManager = paramContext.getPackageManager();
		Intent localIntent = new Intent(paramString);
		localIntent.addCategory(paramContext.getPackageName());
		return !localPackageManager.queryBroadcastReceivers(localIntent, 0).isEmpty();
	}
	
	/**
	 * Resolves the activity for action strings[55] with category strings[54] in this package,
	 * loads its class and checks it extends either instrumented base class. A failed resolve or
	 * class load is caught and gives false.
	 */
	private static boolean hasInstrumentedActivity(Context paramContext)
	{
		boolean bool = false;
		try
		{
			Intent localIntent = new Intent(strings[55]);
			localIntent.setPackage(paramContext.getPackageName());
			localIntent.addCategory(strings[54]);
			ActivityInfo localActivityInfo = paramContext.getPackageManager().resolveActivity(localIntent, 0).activityInfo;
			if (localActivityInfo != null)
			{
				Class localClass = Class.forName(localActivityInfo.name);
				if ((localClass != null) && ((InstrumentedActivity.class.isAssignableFrom(localClass)) || (InstrumentedListActivity.class.isAssignableFrom(localClass))))
				{
					bool = true;
				}
			}
		}
		catch (Exception localException)
		{
		}
		return bool;
	}
	
	/**
	 * Registers the one shared receiver for five filters. The two plain actions are registered
	 * first. The other three sit in a try, so a failure there leaves the earlier registrations in
	 * place. The last filter gets priority 1000 and this package as its category.
	 */
	private static void registerPushReceiver(Context paramContext)
	{
		Logger.info();
		if (receiver == null) {
			receiver = new PushReceiver();
		}
		paramContext.registerReceiver(receiver, new IntentFilter(strings[21]));
		paramContext.registerReceiver(receiver, new IntentFilter(strings[23]));
		try
		{
			IntentFilter localIntentFilter1 = new IntentFilter(strings[18]);
			localIntentFilter1.addDataScheme(strings[19]);
			IntentFilter localIntentFilter2 = new IntentFilter(strings[22]);
			localIntentFilter2.addDataScheme(strings[19]);
			IntentFilter localIntentFilter3 = new IntentFilter(strings[20]);
			localIntentFilter3.setPriority(1000);
			localIntentFilter3.addCategory(paramContext.getPackageName());
			paramContext.registerReceiver(receiver, localIntentFilter1);
			paramContext.registerReceiver(receiver, localIntentFilter2);
			paramContext.registerReceiver(receiver, localIntentFilter3);
		}
		catch (Exception localException)
		{
		}
	}
	
	/**
	 * Opens the file at filepath through a file Uri with type strings[33] and action strings[34].
	 * startActivity is not guarded, so an exception from it reaches the caller.
	 */
	public static void installApk(Context localContext, String filepath){
		Intent intent = new Intent();
		intent.addFlags(268435456);
		intent.setAction(strings[34]);
		intent.setDataAndType(Uri.fromFile(new File(filepath)),
				strings[33]);
		localContext.startActivity(intent);	
	}
	
	/**
	 * Throws IllegalArgumentException for a null Context or an empty name. A result of 0 is
	 * PackageManager.PERMISSION_GRANTED for this app's package.
	 */
	public static boolean hasPermission(Context paramContext, String paramString)
	{
		boolean bool = false;
		if ((paramContext == null) || (TextUtils.isEmpty(paramString)))
		{
			throw new IllegalArgumentException(strings[31]);
		}
		if (paramContext.getPackageManager().checkPermission(paramString, paramContext.getPackageName()) == 0)
			bool = true;
		return bool;
	}
	
	/**
	 * Tests whether the permission is defined on the device, not whether it is granted.
	 * checkPushSetup uses it before hasPermission for the app's own custom permission.
	 */
	private static boolean hasPermissionDeclared(Context paramContext, String paramString)
	{
		boolean bool = false;
		if ((paramContext == null) || (TextUtils.isEmpty(paramString)))
		{
			throw new IllegalArgumentException(strings[31]);
		}
		PackageManager localPackageManager = paramContext.getPackageManager();
		try
		{
			localPackageManager.getPermissionInfo(paramString, 128);
			bool = true;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		return bool;
	}
	
	public static boolean hasReceiver(Context paramContext, String paramString)
	{
		boolean bool = false;
		PackageManager localPackageManager = paramContext.getPackageManager();
		ComponentName localComponentName = new ComponentName(paramContext.getPackageName(), paramString);
		try
		{
			localPackageManager.getReceiverInfo(localComponentName, 128);
			bool = true;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		return bool;
	}
	
	/**
	 * Lists receivers in this package that answer action paramString2. It returns true when one of
	 * them has the class name paramString1.
	 */
	private static boolean hasReceiverNamed(Context paramContext, String paramString1, String paramString2)
	{
		PackageManager localPackageManager = paramContext.getPackageManager();
		Intent localIntent = new Intent(paramString2);
		localIntent.setPackage(paramContext.getPackageName());
		for (ResolveInfo localResolveInfo : localPackageManager.queryBroadcastReceivers(localIntent, 0))
		{
			ActivityInfo localActivityInfo = localResolveInfo.activityInfo;
			if ((localActivityInfo != null) && (localActivityInfo.name.equals(paramString1)))
				return true;
		}
		return false;
	}
	
	/**
	 * Makes a new wake lock on every call and releases the previously stored one first, so at most
	 * one lock from this method is held at a time. The lock is acquired with no timeout and stays
	 * held until releaseWakeLock runs.
	 */
	public static void acquireWakeLock(Context paramContext){
		PowerManager localPowerManager = (PowerManager)paramContext.getSystemService(strings[30]);
		PowerManager.WakeLock localWakeLock = localPowerManager.newWakeLock(536870913, strings[40]);
		releaseWakeLock();
		WakeLockManager.getInstance().setWakeLock(localWakeLock);
		if (!WakeLockManager.getInstance().getWakeLock().isHeld())
			WakeLockManager.getInstance().getWakeLock().acquire();	
		Logger.debug();		
	}
	
	/**
	 * Does nothing when no lock has been stored. It releases only a held lock, so calling it twice
	 * is harmless.
	 */
	public static void releaseWakeLock(){
		PowerManager.WakeLock localWakeLock = WakeLockManager.getInstance().getWakeLock();
		if(localWakeLock != null){
			if(localWakeLock.isHeld())
				localWakeLock.release();
			Logger.debug();
		}
	}
	
	/**
	 * The cast truncates rather than rounds: 10 dp at density 2.625 gives 26.25, returned as 26.
	 */
	public static int dipToPx(Context paramContext, float paramFloat){	
		DisplayMetrics localDisplayMetrics = paramContext.getResources().getDisplayMetrics();
		float f = localDisplayMetrics.density * paramFloat;
		return (int)f;
	}
	
	private static boolean hasActivityDeclared(Context paramContext, String paramString)
	{
		boolean bool = false;
		PackageManager localPackageManager = paramContext.getPackageManager();
		ComponentName localComponentName = new ComponentName(paramContext.getPackageName(), paramString);
		try
		{
			localPackageManager.getActivityInfo(localComponentName, 128);
			bool = true;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		return bool;
	}
	
	private static boolean hasIntentService(Context paramContext, String paramString, boolean paramBoolean){
		PackageManager localPackageManager = paramContext.getPackageManager();
		Intent localIntent = new Intent(paramString);
		return !localPackageManager.queryIntentServices(localIntent, 0).isEmpty();
	}
	
	/**
	 * Returns the caller's default unless the strings[17] permission is granted and the Wi-Fi MAC
	 * is non-empty. Failures are reported and also fall back to the default.
	 */
	public static String getMacOrDefault(Context paramContext, String paramString)
	{
		if (hasPermission(paramContext, strings[17])){
			String str;
			try
			{
				str = ((WifiManager)paramContext.getSystemService(strings[16])).getConnectionInfo().getMacAddress();
				if (!StringUtils.isEmpty(str))
					paramString = str;
			}
			catch (Exception localException)
			{
				Logger.reportException();
			}
		}
		return paramString;
	}
	
	public static short getStoredShort(Context paramContext)
	{
		return SettingsStore.nextSequenceNumber(paramContext);
	}
	
	/**
	 * Uses strings[44] when there is no active network or its type name is null; otherwise the
	 * result is the type name joined with the subtype name when that exists.
	 */
	public static String getNetworkType(Context paramContext)
	{
		NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService(strings[35])).getActiveNetworkInfo();
		String str1;
		if (localNetworkInfo == null)
		{
			str1 = strings[44];
		}
		else
		{
			str1 = localNetworkInfo.getTypeName();
			String str2 = localNetworkInfo.getSubtypeName();
			if (str1 == null)
				str1 = strings[44];
			else if (str2 != null)
				str1 = str1 + "" + str2;
		}
		return str1;
	}
	
	public static String getNetworkTypeUpper(Context paramContext)
	{
		NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService(strings[35])).getActiveNetworkInfo();
		// Returns "" when there is no active network; otherwise the type name in upper case for
		// the default locale.
		return localNetworkInfo == null ? "" : localNetworkInfo.getTypeName().toUpperCase(Locale.getDefault());
	}
	
	/**
	 * The app must have an activity matching action strings[55] and category strings[54], because
	 * the resolved info is used without a null check. The intent is then made explicit with that
	 * class and FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void launchMainActivity(Context paramContext)
	{
		Intent localIntent = new Intent(strings[55]);
		String str = paramContext.getPackageName();
		localIntent.setPackage(str);
		if (!StringUtils.isEmpty(null)) {
			localIntent.putExtra(strings[1], (String) null);
		}
		localIntent.addCategory(strings[54]);
		ResolveInfo localResolveInfo = paramContext.getPackageManager().resolveActivity(localIntent, 0);
		new StringBuilder(strings[63]).append(localResolveInfo.activityInfo.name).toString();
		Logger.info();
		localIntent.setClassName(str, localResolveInfo.activityInfo.name);
		localIntent.setFlags(268435456);
		paramContext.startActivity(localIntent);
	}
	
	public static boolean isPackageInstalled(Context paramContext, String paramString)
	{
		boolean bool = false;
		try
		{
			paramContext.getPackageManager().getApplicationInfo(paramString, 0);
			bool = true;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		return bool;
	}
	
	public static String getAndroidId(Context paramContext)
	{
		return Settings.Secure.getString(paramContext.getContentResolver(), strings[37]);
	}
	
	/**
	 * Returns the caller's default when permission strings[57] is missing; otherwise the
	 * TelephonyManager device id, which can itself be null.
	 */
	public static String getImei(Context paramContext, String paramString)
	{
		if (hasPermission(paramContext, strings[57])){
			TelephonyManager localTelephonyManager = (TelephonyManager)paramContext.getSystemService(strings[56]);
			return localTelephonyManager.getDeviceId();
		}
		return paramString;
	}
	
	/**
	 * registerReceiver with a null receiver only returns the current sticky intent for the filter
	 * and registers nothing.
	 */
	public static int getStatusLevel(Context paramContext)
	{
		// sticky broadcast: the level extra is only read for status 2 or 5
		Intent localIntent = paramContext.registerReceiver(null, new IntentFilter(strings[42]));
		int i = localIntent.getIntExtra(strings[43], -1);
		return (i == 2 || i == 5) ? localIntent.getIntExtra(strings[41], -1) : -1;
	}
	
	/**
	 * Prefers PushContext.appKey. When that is empty, it reads manifest meta-data key strings[62],
	 * and it returns null if the key or the package info is missing.
	 */
	public static String getAppKey(Context paramContext)
	{
		String str = PushContext.appKey;
		if (StringUtils.isEmpty(str))
		{
			PackageManager localPackageManager = paramContext.getPackageManager();
			try
			{
				ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(paramContext.getPackageName(), 128);
				if ((localApplicationInfo != null) && (localApplicationInfo.metaData != null))
					str = localApplicationInfo.metaData.getString(strings[62]);
			}
			catch (PackageManager.NameNotFoundException localNameNotFoundException)
			{
			}
		}
		return str;
	}
	
	/**
	 * The PendingIntent broadcasts action strings[68] to PushReceiver, using request code 0 and
	 * FLAG_UPDATE_CURRENT. Later calls therefore update the extras of the same PendingIntent. The
	 * icon is the app's own when found, otherwise ic_menu_share.
	 */
	public static void showNotification(Context paramContext, String paramString1, String paramString2, int paramInt)
	{
		Intent localIntent = new Intent(paramContext, PushReceiver.class);
		localIntent.setAction(strings[68]);
		localIntent.putExtra(strings[66], true);
		localIntent.putExtra(strings[91], paramString2);
		localIntent.putExtra(strings[93], paramInt);
		PendingIntent localPendingIntent = PendingIntent.getBroadcast(paramContext, 0, localIntent, 134217728);
		NotificationManager localNotificationManager = (NotificationManager)paramContext.getSystemService(strings[67]);
		int i = -1;
		try
		{
			PackageManager localPackageManager = paramContext.getPackageManager();
			String str1 = paramContext.getPackageName();
			PackageInfo localPackageInfo = localPackageManager.getPackageInfo(str1, 256);
			i = localPackageInfo.applicationInfo.icon;
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		if (i < 0)
			i = android.R.drawable.ic_menu_share;
		String str2 = strings[90];
		String str3 = strings[92];
		long l = System.currentTimeMillis();
		Notification localNotification = new Notification(i, paramString1, l);
		// Flags 34 is FLAG_ONGOING_EVENT plus FLAG_NO_CLEAR, so the user cannot swipe the
		// notification away.
		localNotification.flags = 34;
		localNotification = Notification.Builder.recoverBuilder(paramContext, localNotification).setContentTitle(str2).setContentText(str3).setContentIntent(localPendingIntent).build();
		// The id is the ticker text's hash, so a second call with the same text replaces the first
		// notification instead of adding one.
		localNotificationManager.notify(paramString1.hashCode(), localNotification);		
	}
	
	/**
	 * Builds the same kind of ongoing notification as showNotification, with paramString2 under
	 * strings[64]. It shows nothing unless the app is signed with the certificate matching
	 * certPrincipal.
	 */
	public static void showCertNotification(Context paramContext, String paramString1, String paramString2)
	{
		if (isSignedWithDebugCert(paramContext))
		{
			Logger.debug();
			Intent localIntent = new Intent(paramContext, PushReceiver.class);
			localIntent.setAction(strings[68]);
			localIntent.putExtra(strings[66], true);
			localIntent.putExtra(strings[64], paramString2);
			PendingIntent localPendingIntent = PendingIntent.getBroadcast(paramContext, 0, localIntent, 134217728);
			NotificationManager localNotificationManager = (NotificationManager)paramContext.getSystemService(strings[67]);
			int i = -1;
			try
			{
				i = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 256).applicationInfo.icon;
			}
			catch (PackageManager.NameNotFoundException localNameNotFoundException)
			{
			}
			if (i < 0)
				i = android.R.drawable.ic_menu_share;
			String str2 = strings[65];
			String str3 = strings[69];
			long l = System.currentTimeMillis();
			Notification localNotification = new Notification(i, paramString1, l);
			localNotification.flags = 34;
			localNotification = Notification.Builder.recoverBuilder(paramContext, localNotification).setContentTitle(str2).setContentText(str3).setContentIntent(localPendingIntent).build();
			localNotificationManager.notify(paramString1.hashCode(), localNotification);
		}
	}
	
	public static boolean isNetworkAvailable(Context paramContext)
	{
		ConnectivityManager localConnectivityManager = (ConnectivityManager)paramContext.getSystemService(strings[35]);
		NetworkInfo localNetworkInfo = localConnectivityManager.getActiveNetworkInfo();
		return (localNetworkInfo != null) && (localNetworkInfo.isConnected());
	}
	
	public static boolean isScreenOn2(Context paramContext)
	{
		PowerManager localPowerManager = (PowerManager)paramContext.getSystemService(strings[30]);
		boolean screenOn = localPowerManager.isScreenOn();
		return screenOn;
	}
	
	/**
	 * Ignores empty ids. Otherwise it writes the id to Settings.System, the external file and the
	 * SettingsStore key strings[15]. The first two writes may fail silently when a permission or
	 * storage is missing.
	 */
	public static void saveDeviceId(Context paramContext, String paramString)
	{
		if (!StringUtils.isEmpty(paramString))
		{
			writeIdToSettings(paramContext, paramString);
			writeIdToFile(paramContext, paramString);
			SettingsStore.writeString(paramContext, strings[15], paramString);
		}
	}
	
	/**
	 * Keeps its own value under strings[45], separate from the strings[15] key used by
	 * resolveDeviceId. A missing or invalid stored value is replaced by resolveFallbackId and
	 * saved.
	 */
	public static String getOrCreateDeviceId(Context paramContext){
		String deviceId = SettingsStore.readString(paramContext, strings[45], "");
		if (StringUtils.isEmpty(deviceId) || (!isValidDeviceId(deviceId))) {
			deviceId = resolveFallbackId(paramContext);
			SettingsStore.writeString(paramContext, strings[45], deviceId);
		}
		return deviceId;
	}
	
	/**
	 * Looks for the id in this order: SettingsStore key strings[15], then Settings.System, then
	 * the external file. When an id is found, it is copied into the stores that lacked it, and
	 * idSource records which source supplied it.
	 */
	public static String resolveDeviceId(Context paramContext)
	{
		boolean bool = false;
		String str1 = SettingsStore.readString(paramContext, strings[15], null);
		if (!StringUtils.isEmpty(str1)) {
			idSource = DeviceIdSource.STORED.ordinal();
		} else {
			str1 = readIdFromSettings(paramContext, str1);
			if (!StringUtils.isEmpty(str1)) {
				idSource = DeviceIdSource.SETTINGS.ordinal();
				writeIdToFile(paramContext, str1);
				SettingsStore.writeString(paramContext, strings[15], str1);
			} else {
				str1 = readIdFromFile(paramContext);
				if (!StringUtils.isEmpty(str1)) {
					idSource = DeviceIdSource.SD_CARD.ordinal();
					writeIdToSettings(paramContext, str1);
					SettingsStore.writeString(paramContext, strings[15], str1);
				} else {
					// Chooses between a generated id and the fallback. With neither permission,
					// the fallback is used. With only the settings permission, the fallback is
					// used when saveIdToSettings fails. With file access, an id is always
					// generated.
					boolean canWriteSettings = hasPermission(paramContext, strings[14]);
					boolean canWriteFile = hasPermission(paramContext, strings[10]) && isExternalStorageMounted();
					boolean useFallback;
					if (!canWriteSettings && !canWriteFile)
						useFallback = !bool;
					else if (!canWriteFile)
						useFallback = !saveIdToSettings(paramContext);
					else
						useFallback = false;
					if (useFallback) {
						idSource = DeviceIdSource.FALLBACK.ordinal();
						str1 = getFallbackDeviceId(paramContext);
					} else {
						// At this point str1 is still empty, so getImei returns that when the
						// phone permission is missing. The new id is the digest of IMEI, Android
						// ID, MAC and a random UUID; the raw UUID is kept only when the digest
						// comes back empty.
						String str2 = getImei(paramContext, str1);
						String str3 = getAndroidId(paramContext);
						String str4 = getMacOrDefault(paramContext, "");
						str1 = UUID.randomUUID().toString();
						String str5 = toHexDigest(str2 + str3 + str4 + str1);
						if (!StringUtils.isEmpty(str5))
							str1 = str5;
						String str6 = writeIdToSettings(paramContext, str1);
						// The generated id is kept only if at least one of the Settings.System or
						// file writes succeeded. Otherwise the fallback id replaces it and is not
						// stored here.
						if (StringUtils.isEmpty(writeIdToFile(paramContext, str1)) && StringUtils.isEmpty(str6)) {
							idSource = DeviceIdSource.FALLBACK.ordinal();
							Logger.debug();
							str1 = getFallbackDeviceId(paramContext);
						} else {
							new StringBuilder(strings[38]).append(str1).toString();
							Logger.debug();
							SettingsStore.writeString(paramContext, strings[15], str1);
							idSource = DeviceIdSource.GENERATED.ordinal();
						}
					}
				}
			}
		}
		return str1;
	}
	
	/**
	 * Tries Android ID, then Build.SERIAL (API 9 and above), then the IMEI, accepting the first
	 * that passes isValidDeviceId. A random UUID is the last resort, so a new value can appear on
	 * each call.
	 */
	private static String getFallbackDeviceId(Context paramContext)
	{
		String str = getAndroidId(paramContext);
		if (StringUtils.isEmpty(str) || !isValidDeviceId(str)) {
			if (Build.VERSION.SDK_INT >= 9)
				str = Build.SERIAL;
			else
				str = null;
			if (StringUtils.isEmpty(str) || !isValidDeviceId(str)) {
				str = getImei(paramContext, " ");
				if (StringUtils.isEmpty(str) || !isValidDeviceId(str))
					str = UUID.randomUUID().toString();
			}
		}
		return str;
	}
	
	/**
	 * Rejects null, empty and ids shorter than 10 characters. It also rejects any id that starts
	 * with an entry in invalidIdPrefixes; an exact match is a special case of startsWith.
	 */
	private static boolean isValidDeviceId(String paramString)
	{
		boolean bool = false;
		if (!StringUtils.isEmpty(paramString) && paramString.length() >= 10) {
			for (int i = 0; i < invalidIdPrefixes.size(); ++i)
				if ((paramString.equals(invalidIdPrefixes.get(i))) || (paramString.startsWith(invalidIdPrefixes.get(i))))
					return bool;
			bool = true;
		}
		return bool;
	}
	
	/**
	 * Tries IMEI, then Android ID, then the hashed Wi-Fi MAC, then getFileOrPrefsId. Android ID is
	 * also rejected when its lower-case form equals strings[36]. An exception anywhere jumps
	 * straight to getFileOrPrefsId.
	 */
	private static String resolveFallbackId(Context paramContext){
		String str1;
		try{
			str1 = getImei(paramContext, "");
			if (!isValidDeviceId(str1)){
				str1 = getAndroidId(paramContext);
				if ((StringUtils.isEmpty(str1)) || (!isValidDeviceId(str1))||(strings[36].equals(str1.toLowerCase(Locale.getDefault()))))
				{
					str1 = getWifiMacId(paramContext);
					if ((StringUtils.isEmpty(str1)) || (!isValidDeviceId(str1))){
						str1 = getFileOrPrefsId(paramContext);
						if (str1 == null)
							str1 = "";
					}
				}
			}
		}catch (Exception localException)
		{
			Logger.reportException();
			str1 = getFileOrPrefsId(paramContext);
		}
		return str1;
	}
	
	/**
	 * Returns null without the strings[17] permission, for an empty or null MAC, or on error.
	 * Otherwise it returns the hex digest of the MAC joined with Build.MODEL, so the raw MAC is
	 * not returned.
	 */
	private static String getWifiMacId(Context paramContext){
		String str1;
		String str2;
		if(!hasPermission(paramContext, strings[17])) {
			str1 = null;
		} else {
			try{
				str2 = ((WifiManager)paramContext.getSystemService(strings[16])).getConnectionInfo().getMacAddress();
				if(str2 != null && !str2.equals("")){
					new StringBuilder(strings[39]).append(str2).toString();
					Logger.info();
					str1 = toHexDigest(str2 + Build.MODEL);
				}else{
					str1 = null;
				}
			}catch (Exception e){
				Logger.reportException();
				str1 = null;
			}
		}
		return str1;
	}
	
	/**
	 * Checks the strings[101] shared preference first. With external storage it then uses the
	 * strings[100] SettingsStore value or the first line of the idFilePath file. If neither
	 * exists, it creates an id from the current time and saves it to both. Without external
	 * storage, it stores a random UUID in preferences.
	 */
	private static String getFileOrPrefsId(Context paramContext){
		Logger.debug();
		String str1 = paramContext.getSharedPreferences(strings[99], 0).getString(strings[101], null);
		if (!StringUtils.isEmpty(str1))
			return str1;
		if(isExternalStorageMounted()){
			str1 = SettingsStore.readString(paramContext, strings[100], null);
			if(str1 == null){
				File localFile = new File(idFilePath);
				if(localFile.exists()){
					try{
						ArrayList<String> str2 = FileUtils.readLines(new FileInputStream(localFile));
						if(str2.size() > 0){
							str1 = str2.get(0);
							SettingsStore.writeString(paramContext, strings[100], str1);
							new StringBuilder(strings[102]).append(str1).toString();
							Logger.info();
							return str1;
						}
					}catch (FileNotFoundException e)
					{
					}
				}
				// nameUUIDFromBytes gives the same UUID for the same input bytes, so two calls in
				// the same millisecond produce the same id.
				str1 = StringUtils.formatId(UUID.nameUUIDFromBytes(("" + System.currentTimeMillis()).getBytes()).toString());
				SettingsStore.writeString(paramContext, strings[100], str1);
				
				FileOutputStream i;
				try {
					// When the file cannot be created, the new id is still returned. It has
					// already been saved to SettingsStore, so later calls find it there.
					localFile.createNewFile();
					i = null;
				} catch (IOException e) {
					Logger.reportException();
					return str1;
				}
				
				try {
					i = new FileOutputStream(localFile);
					i.write(str1.getBytes());
					i.flush();
					Logger.info();
				} catch (IOException e) {
					Logger.reportException();
				} finally {
					if (i != null) {
						try {
							i.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}else{
			SharedPreferences i = paramContext.getSharedPreferences(strings[99], 0);
			str1 = i.getString(strings[101], null);
			if (str1 == null)
			{
				str1 = UUID.randomUUID().toString();
				SharedPreferences.Editor localEditor = i.edit();
				localEditor.putString(strings[101], str1);
				localEditor.commit();
			}
		}
		return str1;
	}
	
	/**
	 * Needs mounted external storage and permission strings[10]. It returns the first line of the
	 * sdcard file, or null when the file is missing, empty or cannot be opened.
	 */
	private static String readIdFromFile(Context paramContext)
	{
		String str;
		if (isExternalStorageMounted() && hasPermission(paramContext, strings[10])) {
			File localFile = new File(sdcardIdPath);
			if (localFile.exists()) {
				try {
					ArrayList<String> localArrayList = FileUtils.readLines(new FileInputStream(localFile));
					if (localArrayList.size() > 0) {
						str = localArrayList.get(0);
						new StringBuilder(strings[13]).append(str).toString();
						Logger.info();
						return str;
					}
				} catch (FileNotFoundException e) {
					return null;
				}
			}
			str = null;
		} else {
			Logger.error();
			str = null;
		}
		return str;
	}
	
	public static boolean isExternalStorageMounted()
	{
		// Compares the storage state with strings[98]; any other state, such as a read-only mount,
		// counts as not mounted.
		boolean bool = Environment.getExternalStorageState().equals(strings[98]);
		if (!bool)
			Logger.debug();
		return bool;
	}
	
	/**
	 * Returns the caller's value unchanged without permission strings[14] or when reading fails. A
	 * successful read can still return null when the entry is absent.
	 */
	private static String readIdFromSettings(Context paramContext, String paramString)
	{
		if (hasPermission(paramContext, strings[14])) {
			try
			{
				paramString = Settings.System.getString(paramContext.getContentResolver(), strings[15]);
			}
			catch (Exception localException)
			{
				Logger.error();
			}
		}
		return paramString;
	}
	
	/**
	 * Returns the id only when permission strings[14] is held and putString reports success;
	 * resolveDeviceId treats null as a failed write.
	 */
	private static String writeIdToSettings(Context paramContext, String paramString)
	{
		if (hasPermission(paramContext, strings[14])) {
			try
			{
				if (Settings.System.putString(paramContext.getContentResolver(), strings[15], paramString))
					return paramString;
			}
			catch (Exception localException)
			{
				Logger.error();
			}
		}
		return null;
	}
	
	/**
	 * Deletes any existing file before creating a new one, so the file holds only the new id. It
	 * returns the id after a successful write and flush, and null on any earlier failure.
	 */
	private static String writeIdToFile(Context paramContext , String paramString)
	{
		String str = null;
		FileOutputStream i = null;		
		if (isExternalStorageMounted() && hasPermission(paramContext, strings[10])) {			
			File localFile = new File(sdcardIdPath);
			boolean bool = localFile.exists();
			
			if (bool) {
				try {
					localFile.delete();
				} catch (SecurityException e) {
					return str;
				}
			}		
			
			try {
				localFile.createNewFile();
			} catch (IOException localIOException6) {
				Logger.reportException();
				return str;
			}
			
			try {
				i = new FileOutputStream(localFile);
				i.write(paramString.getBytes());
				i.flush();
				str = paramString;
				Logger.info();
			}
			catch (IOException localIOException3) {
				Logger.reportException();
			} finally {
				if (i != null) {
					try {
						i.close();
					} catch (IOException localIOException2) {
					}
				}
			}
		}
		return str;
	}
	
	/**
	 * Keeps an existing strings[114] entry and rewrites it unchanged. When the entry is empty, it
	 * stores the IMEI, or "" without the phone permission. It returns false only when
	 * Settings.System throws.
	 */
	private static boolean saveIdToSettings(Context paramContext){
		try {
			String imei = Settings.System.getString(paramContext.getContentResolver(), strings[114]);
			String str1 = TextUtils.isEmpty(imei) ? getImei(paramContext, "") : imei;
			Settings.System.putString(paramContext.getContentResolver(), strings[114], str1);
		}
		catch (Exception localException3) {
			Logger.error();
			return false;
		}		
		Logger.info();
		return true;
	}
	
	/**
	 * Flag 64 is GET_SIGNATURES. The first certificate whose subject equals certPrincipal returns
	 * true. Any lookup or parse error leaves false.
	 */
	public static boolean isSignedWithDebugCert(Context paramContext)
	{
		boolean signBool = false;
		try
		{
			Signature[] arrayOfSignature = paramContext.getPackageManager()
				.getPackageInfo(paramContext.getPackageName(), 64).signatures;
			CertificateFactory localCertificateFactory = CertificateFactory.getInstance(strings[32]);
			for (int i = 0; i < arrayOfSignature.length; ++i) {
				signBool = ((X509Certificate) localCertificateFactory.generateCertificate(new ByteArrayInputStream(arrayOfSignature[i]
						.toByteArray()))).getSubjectX500Principal().equals(certPrincipal);
				if (signBool)
					return signBool;
			}
		}
		catch (PackageManager.NameNotFoundException localNameNotFoundException)
		{
		}
		catch (Exception localException)
		{
		}
		return signBool;
	}
	
	/**
	 * Unregisters only when no PushReceiver is declared in the manifest, which is the case in
	 * which checkPushSetup registered it at run time. An error from unregistering is logged and
	 * swallowed.
	 */
	public static void unregisterPushReceiver(Context paramContext)
	{
		if (receiver != null) {
			if (!hasReceiver(paramContext, PushReceiver.class.getCanonicalName())) {
				try
				{
					paramContext.unregisterReceiver(receiver);
				}
				catch (Exception localException)
				{
					localException.getMessage();
					Logger.error();
				}
			}
		}
	}
	
	/**
	 * Reads the file named by strings[12] line by line and appends a trimmed part of each line
	 * that contains strings[11]. Parts are joined with no separator. The result is "" when the
	 * file is missing or reading fails.
	 */
	public static String readCpuSerial(){
		String temp = null;
		StringBuffer sb = new StringBuffer();	
		File localFile = new File(strings[12]);
		if(localFile.exists()){			
			try {
				BufferedReader br = new BufferedReader(new FileReader(
						new File(strings[12])));
				while ((temp = br.readLine()) != null) {
					if (temp.contains(strings[11])) {
						int i = temp.indexOf("");
						if (i >= 0 && i < temp.length() - 1) {
							i += 1;
							sb.append(temp.substring(i).trim());
						}
					}	
				}
				br.close();
			} catch (IOException e){
			}
		}
		return sb.toString();	
	}
	
	/**
	 * Prefixes added here are never removed and apply to every later isValidDeviceId call in this
	 * process.
	 */
	public static void addInvalidPrefix(String paramString)
	{
		invalidIdPrefixes.add(paramString);
	}
	
	/**
	 * Lists every installed package with its label, package name, versionName and versionCode. A
	 * JSONException stops the loop and returns the entries built so far.
	 */
	public static JSONArray getInstalledApps(Context paramContext)
	{
		ArrayList<AppInfo> localArrayList = new ArrayList<>();
		List<PackageInfo> installedPackages = paramContext.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < installedPackages.size(); i++) {
			PackageInfo localPackageInfo = installedPackages.get(i);
			AppInfo localAppInfo = new AppInfo();
			localAppInfo.name = localPackageInfo.applicationInfo.loadLabel(paramContext.getPackageManager()).toString();
			localAppInfo.packageName = localPackageInfo.packageName;
			localAppInfo.versionName = localPackageInfo.versionName;
			localAppInfo.versionCode = localPackageInfo.versionCode;
			localArrayList.add(localAppInfo);
		}
		JSONArray localJSONArray = new JSONArray();
		try
		{
			for (AppInfo localAppInfo : localArrayList) {
				JSONObject localJSONObject = new JSONObject();
				localJSONObject.put(strings[97], localAppInfo.name);
				localJSONObject.put(strings[95], localAppInfo.packageName);
				localJSONObject.put(strings[94], localAppInfo.versionName);
				localJSONObject.put(strings[96], localAppInfo.versionCode);
				localJSONArray.put(localJSONObject);
			}
		}
		catch (JSONException localJSONException)
		{
		}
		return localJSONArray;
	}
	
	/**
	 * Returns false when the strings[29] setting is empty, and true when it is set but the
	 * strings[27] rule is empty. Any parse error also gives true.
	 */
	public static boolean isInDndWindow(Context paramContext)
	{
		boolean bool1;
		try
		{
			bool1 = false;
			if (SettingsStore.readString(paramContext, strings[29], "").equals("")) {
				Logger.info();
			} else {
				String str1 = SettingsStore.readString(paramContext, strings[27], "");
				if (StringUtils.isEmpty(str1))
				{
					Logger.info();
					bool1 = true;
				}
				else
				{
					new StringBuilder(strings[28]).append(str1).toString();
					Logger.info();
					// The rule's first part lists days as digits, and each digit d matches
					// Calendar DAY_OF_WEEK d+1, so 0 is Sunday and 1 is Monday. The second part,
					// split on strings[26], holds start and end hours, both inclusive. For
					// example, days 135 with hours 8 to 20 match Monday at 20:40.
					String[] arrayOfString = str1.split("");
					String str2 = arrayOfString[0];
					String str3 = arrayOfString[1];
					char[] arrayOfChar = str2.toCharArray();
					String[] arrayOfString1 = str3.split(strings[26]);
					Calendar localCalendar = Calendar.getInstance();
					int j = localCalendar.get(7);
					int k = localCalendar.get(11);
					for (char c : arrayOfChar) {
						if (j == Integer.valueOf(String.valueOf(c)).intValue() + 1) {
							int i3 = Integer.valueOf(arrayOfString1[0]).intValue();
							int i4 = Integer.valueOf(arrayOfString1[1]).intValue();
							if (k >= i3 && k <= i4) {
								return true;
							}
						}
					}
				}
			}
		}catch (Exception localException){
			bool1 = true;
		}
		return bool1;
	}
	
	/**
	 * The JSON holds start hour and minute (strings[109], strings[106]) and end hour and minute
	 * (strings[108], strings[105]). A missing or out-of-range value, or unreadable JSON, gives
	 * false.
	 */
	public static boolean isInPushTimeWindow(Context paramContext)
	{
		boolean bool = false;
		String str = SettingsStore.readString(paramContext, strings[107], "");
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				JSONObject localJSONObject = new JSONObject(str);
				int i = localJSONObject.optInt(strings[109], -1);
				int j = localJSONObject.optInt(strings[106], -1);
				int k = localJSONObject.optInt(strings[108], -1);
				int l = localJSONObject.optInt(strings[105], -1);
				if ((i >= 0) && (j >= 0) && (k >= 0) && (l >= 0) && (j <= 59) && (l <= 59) && (k <= 23) && (i <= 23))
				{
					Calendar localCalendar = Calendar.getInstance();
					int i1 = localCalendar.get(11);
					int i2 = localCalendar.get(12);
					// A start hour before the end hour is a same-day window. For example, 9:00 to
					// 17:30 matches 12:00 and 17:30 but not 17:31.
					if (i < k)
					{
						if ((i1 > i && i1 < k) || (i1 == i && i2 >= j) || (i1 == k && i2 <= l))
							bool = true;
					}
					else if (i == k)
					{
						if ((i1 == i) && (i2 >= j) && (i2 <= l))
							bool = true;
					}
					else if ((i > k) && ((i1 > i && i1 <= 23) || (i1 >= 0 && i1 < k) || (i1 == i && i2 >= j) || (i1 == k && i2 <= l)))
					{
						bool = true;
					}
				}
			}
			catch (JSONException localJSONException)
			{
			}
		}
		return bool;
	}
	
	/**
	 * Reports whether DownloadService is declared in this app's manifest.
	 */
	public static boolean isServiceAvailable(Context paramContext)
	{
		return hasServiceDeclared(paramContext, DownloadService.class.getCanonicalName());
	}
	
	// detail of a failed download: the URL and the network it was tried on
	public static String describeUrl(Context paramContext, String paramString)
	{
		return paramString + ", " + getNetworkType(paramContext);
	}
	
	/**
	 * Returns the id kept under strings[45] by getOrCreateDeviceId, not the one from
	 * resolveDeviceId.
	 */
	public static String getDeviceParameter(Context paramContext)
	{
		return getOrCreateDeviceId(paramContext);
	}
	
	// shows the message in PushActivity
	public static void processMessage(Context paramContext, PushMessage2 paramPushMessage2)
	{
		paramContext.startActivity(buildMessageIntent(paramContext, paramPushMessage2, true));
	}
	
	/**
	 * Returns the long from PushService.getRegistrationId unchanged.
	 */
	public static long getPushServiceStartTime(Context paramContext)
	{
		return PushService.getRegistrationId(paramContext);
	}
	
	public static String getPushServiceToken(Context paramContext)
	{
		return PushService.getRegistrationToken(paramContext);
	}
	
	/**
	 * Returns "" when the strings[104] value has never been stored.
	 */
	public static String getStoredAppKey(Context paramContext)
	{
		return SettingsStore.readString(paramContext, strings[104], "");
	}
	
	/**
	 * XORs each char in place with a key chosen by its index modulo 5. For example, index 7 gives
	 * 7 % 5 = 2, key 87. The input array is changed. The result is interned, so equal results
	 * share one String instance.
	 */
	private static String decryptString(char[] chars)
	{
		int length = chars.length;
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 89;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 87;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 119;
				break;
			}
			chars[index] = (char) (key ^ chars[index]);
			index++;
		} while (length > index);
		return new String(chars).intern();
	}
	
	/**
	 * Returns arrays of two or more chars unchanged. A single char is first XORed with 0x77, and
	 * decryptString then XORs it again with its index-0 key.
	 */
	private static char[] toDecryptChars(String value)
	{
		char[] chars = value.toCharArray();
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x77;
		return chars;
	}
}
