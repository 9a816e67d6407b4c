/*
 * Collects device and app facts for a host that reads them by numeric type code, and opens system
 * screens and share sheets. A single instance is built through getInstance. Its constructor stores
 * the application context in a static field that every static getter reads, starts a background
 * fetch of the advertising ID, and creates the storage and network helper. The advertising ID, the
 * Android ID and a random fallback feed the persisted device UUID. Storage results and
 * connectivity changes reach the host through the listener held by the helper, so
 * setInterFaceListener must run before getDeviceSpaceInfo.
 */
package com.elvalio.xcyydeviceinfo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.safedk.android.utils.Logger;
import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class XcyyDeviceInfo extends Activity {
	/**
	 * Process-wide cache of the device UUID. null means it has not been resolved yet, so the next
	 * getDeviceUuid call reads preferences again.
	 */
	public static String sUUID;
	/**
	 * Written by the background advertising-ID thread and read by other threads, hence volatile.
	 * It stays "" until that fetch succeeds, and it stays "" for good if the fetch throws.
	 */
	public static volatile String m_gaid = "";
	private static final int DEVICE_ANID = 2;
	private static final int DEVICE_IP = 3;
	private static final int DEVICE_NETWORKTYPE = 4;
	private static final int DEVICE_SYSTEM_VERSION = 5;
	private static final int DEVICE_APP_VERSION = 6;
	private static final int DEVICE_PHONE_NAME = 7;
	private static final int DEVICE_NOTIFY_STATUS = 8;
	private static final int DEVICE_TIMEZONE = 9;
	private static final int DEVICE_LANGUAGE = 10;
	private static final int DEVICE_MEMORY = 11;
	private static final int DEVICE_CURR_RAM = 12;

	private final static int DEVICE_GAID = 1;
	public static final int NETWORK_WIFI = 10001; //wifi连接
	public static final int NETWORK_NONE = -1; //未连接网络

	private static String TAG = "XcyyDeviceInfo";

	/**
	 * Static and set by the constructor, so the static getters throw NullPointerException if they
	 * run before getInstance has been called once.
	 */
	private static Context mContext;

	private static XcyyDeviceInfo sInstance = null;
	private XcyyDeviceUtil mXcyyDeviceUtil;

	/**
	 * The application context is kept rather than the activity, so the instance does not hold the
	 * activity. The advertising-ID fetch starts before the helper exists and runs on its own
	 * thread.
	 */
	public XcyyDeviceInfo(Activity activity) {
		mContext = activity.getApplicationContext();
		initGoogleAdvertisingId(mContext);
		mXcyyDeviceUtil = new XcyyDeviceUtil(mContext);
	}

	/**
	 * Synchronized so that concurrent first calls still build only one instance. Later calls
	 * ignore their activity argument.
	 */
	public static synchronized XcyyDeviceInfo getInstance(Activity activity) {
		if (sInstance == null) {
			sInstance = new XcyyDeviceInfo(activity);
		}
		return sInstance;
	}

	/**
	 * Maps codes 1 to 12 to the getters below and returns each result as a string. Code 1 returns
	 * whatever the background fetch has stored so far, which may still be "". Code 4 returns the
	 * network type number as text, for example "-1".
	 */
	public String getPlatformInfo(int type) {
		String ref = "";
		if (type == DEVICE_GAID) {
			ref = m_gaid;
		} else if (type == DEVICE_ANID) {
			ref = getAndroidID();
		} else if (type == DEVICE_IP) {
			ref = getIPAddress();
		} else if (type == DEVICE_NETWORKTYPE) {
			ref = getNetWorkType() + "";
		} else if (type == DEVICE_SYSTEM_VERSION) {
			ref = getSystemVersion();
		} else if (type == DEVICE_APP_VERSION) {
			ref = getAppVersion();
		} else if (type == DEVICE_PHONE_NAME) {
			ref = getPhoneName();
		} else if (type == DEVICE_NOTIFY_STATUS) {
			ref = getNotifyStatus();
		} else if (type == DEVICE_TIMEZONE) {
			ref = getTimeZone();
		} else if (type == DEVICE_LANGUAGE) {
			ref = getPhoneLanguage();
		} else if (type == DEVICE_MEMORY) {
			ref = getDeviceMemory();
		} else if (type == DEVICE_CURR_RAM) {
			ref = getDeviceCurrentlyRam();
		} else {
			// Unknown codes return "" before the log line, so only known codes are logged.
			return "";
		}
		Log.d(TAG, "ref = " + ref);
		return ref;
	}

	public void initGoogleAdvertisingId(final Context context) {
		// The daemon flag keeps this thread from holding the process open. The lookup is done off
		// the caller's thread.
		Thread initThread = new Thread(() -> getGoogleAdvertisingId(context));
		initThread.setDaemon(true);
		initThread.start();
	}

	public static void getGoogleAdvertisingId(Context context) {
		try {
			m_gaid = AdvertisingIdClient.getGoogleAdId(context);
			Log.d(TAG, "GoogleAdId read " + m_gaid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//获取androidID
	public static String getAndroidID() {
		// The settings lookup can return null, which is turned into "" so callers never get null.
		String ANDROID_ID =  Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (ANDROID_ID == null)
			ANDROID_ID = "";
		return ANDROID_ID;
	}

	//获取IP地址
	public static String getIPAddress() {
		return XcyyDeviceUtil.getIPAddress(mContext);
	}

	//获取网络类型
	public static int getNetWorkType() {
		// Returns NETWORK_WIFI, a mobile subtype number, or NETWORK_NONE. The first two branches
		// return NETWORK_NONE when the service or an available active network is missing.
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null)
			return NETWORK_NONE;

		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		if (activeNetInfo == null || !activeNetInfo.isAvailable())
			return NETWORK_NONE;

		// Wi-Fi is checked first, so a device connected on both Wi-Fi and mobile reports
		// NETWORK_WIFI. A CONNECTING state counts as connected.
		NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null) {
			NetworkInfo.State wifiState = netInfo.getState();
			if (wifiState != null && (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING))
				return NETWORK_WIFI;
		}

		netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (netInfo != null) {
			NetworkInfo.State mobileState = netInfo.getState();

			// The subtype comes from the active network, not from the mobile NetworkInfo that is
			// checked on the next line.
			int nMobileNet = activeNetInfo.getSubtype();
			if (mobileState != null && (mobileState == NetworkInfo.State.CONNECTED || mobileState == NetworkInfo.State.CONNECTING))
				return nMobileNet;
		}

		return NETWORK_NONE;
	}

	//获取系统版本：Android4.4.4
	public static String getSystemVersion(){
		return "Android " + Build.VERSION.RELEASE;
	}

	//获取app 当前版本号
	public static String getAppVersion() {
		String versionName;
		try {
			// ---get the package info---
			PackageManager pm = mContext.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			Log.e(TAG, " get AppVersion Exception", e);
			versionName = "";
		}
		return versionName;
	}
	//获取手机名称 , 手机机型 ， 品牌
	public static String getPhoneName(){
		return Build.BRAND + " " + Build.MODEL;
	}

	//获取通知是否开启
	public static String getNotifyStatus(){
		String platFormInfo;
		NotificationManagerCompat manager = NotificationManagerCompat.from(mContext);
		boolean isOpened = manager.areNotificationsEnabled();
		if (isOpened){
			platFormInfo = "open";
		} else {
			platFormInfo = "error";
		}

		return platFormInfo;
	}

	//判断网络是否连接
	public boolean isNetworkConnected() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) {
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
				try{
					if (mContext
							.getPackageManager()
							.checkPermission("android.permission.INTERNET",mContext.getPackageName())
							!=0) {
						Log.d(TAG, "NetworkPermisionDenied");
						return false;
					}
					return true;
				} catch (Exception e) {
					Log.d(TAG, "NetworkPermisionDenied");
				}
			}
		}
		return false;
	}

	//获取时区
	public static String getTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is in milliseconds and integer division keeps whole hours: 28800000 / 3600
		// / 1000 = 8, giving "GMT 8/" followed by the zone ID. Daylight saving is not part of the
		// raw offset.
		String str_tz = "GMT " + tz.getRawOffset() / (3600) / 1000 + "/" + tz.getID();
		return str_tz;
	}

	//获取语言
	public static String getPhoneLanguage() {
		return Locale.getDefault().toString();
	}

	/**
	 判断是否使用VPN；
	 1.获取手机网络接口；
	 2.循环判断以 tun ppp pptp命名的；
	 3.返回true;
	 */
	public boolean getDeviceUseVPN() {
		// Reports true once an interface name contains "tun", "ppp" or "pptp". If the interface
		// list cannot be read, the SocketException is caught and the result is false.
		boolean vpnInuse = false;
		try {
			List<NetworkInterface> niList = Collections.list(NetworkInterface.getNetworkInterfaces());
			String status = "";
			for (NetworkInterface intf : niList) {
				if (intf.isUp())
					status = intf.getName();
				if (status.contains("tun") || status.contains("ppp")|| status.contains("pptp")) {
					vpnInuse = true;
					break;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
			vpnInuse = false;
		}
		return vpnInuse;
	}

	//检查是否安装
	public boolean checkApkExist(String packageName){
		boolean isExist = false;

		// Null and empty names return false before any package lookup.
		if (packageName == null || "".equals(packageName))
			return false;

		// A name containing this substring is checked by resolving a custom-scheme VIEW intent
		// instead of scanning the package list.
		if(packageName.contains("alipay")){
			isExist = checkAliPayInstalled(mContext);
		}else {
			List<PackageInfo> packageInfos = mContext.getPackageManager().getInstalledPackages(0);
			if (packageInfos == null) {
				return false;
			}

			// The match must be exact, so a partial package name is reported as not installed.
			for (int i = 0; i < packageInfos.size(); i++) {
				String s = packageInfos.get(i).packageName;
				if (s.equals(packageName)) {
					return true;
				}
			}
		}

		return isExist;
	}

	public boolean checkAliPayInstalled(Context context) {
		Uri uri = Uri.parse("alipays://platformapi/startApp");
		Intent it = new Intent("android.intent.action.VIEW", uri);
		ComponentName componentName = it.resolveActivity(context.getPackageManager());
		return componentName != null;
	}

	/**
	 判断是否是模拟器的检测方式：

	 判断依据【1】build配置的参数值；

	 判断依据【2】 是否有拨号功能。

	 判断依据【3】手机运营商的名称是否为android
	 */
	public boolean getIsEmulator() {
		boolean isPhone = false;
		// A device with no activity able to handle a dial intent is treated as an emulator by the
		// last condition below.
		Intent intent = new Intent();
		intent.setData(Uri.parse("tel:" + "123456"));
		intent.setAction(Intent.ACTION_DIAL);
		// 是否有能拨打电话的地方
		isPhone = intent.resolveActivity(mContext.getPackageManager()) != null;

		// Any one match makes the result true: a build fingerprint, model, manufacturer,
		// brand/device or product marker, a network operator name equal to "android" in any case,
		// or no dialer.
		return Build.FINGERPRINT.startsWith("generic")
			|| Build.FINGERPRINT.toLowerCase().contains("vbox")
			|| Build.FINGERPRINT.toLowerCase().contains("test-keys")
			|| Build.MODEL.contains("google_sdk")
			|| Build.MODEL.contains("Emulator")
			|| Build.MODEL.contains("Android SDK built for x86")
			|| Build.MANUFACTURER.contains("Genymotion")
			|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
			|| "google_sdk".equals(Build.PRODUCT)
			|| ((TelephonyManager) mContext
			.getSystemService(Context.TELEPHONY_SERVICE))
			.getNetworkOperatorName()
			.toLowerCase()
			.equals("android")
			|| !isPhone;
	}

	//获取总内存
	public String getDeviceMemory() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		// Bytes are converted to whole mebibytes by integer division, for example 4000000000 /
		// 1024 / 1024 = 3814.
		long totalMemorySize = memoryInfo.totalMem/1024/1024;

		return String.valueOf(totalMemorySize);
	}

	//获取剩余内存
	public String getDeviceCurrentlyRam() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		// Available memory uses the same truncating mebibyte conversion as getDeviceMemory,
		// returned as a decimal string.
		long availableMemorySize = memoryInfo.availMem/1024/1024;

		return String.valueOf(availableMemorySize);
	}

	//获取存储空间
	public void getDeviceSpaceInfo(int handler) {
		// querySpace must run first because getDeviceSpaceInfo only serializes the fields it
		// fills. The result is wrapped as {"jsonData":{...}} and sent to the listener with the
		// handler number as text.
		mXcyyDeviceUtil.querySpace();
		String spaceInfoJson = "{\"jsonData\":" + mXcyyDeviceUtil.getDeviceSpaceInfo() + "}";
		mXcyyDeviceUtil.getInterFace().sdkDelegateCallBack("executeLuaBridgeParamHandler", String.valueOf(handler), spaceInfoJson);
	}

	//获取唯一标识uuid（如没实现就生成并存在本地）
	public String getDeviceUuid() {
		// A cached value wins, so stored or generated IDs are read from preferences at most once
		// per process until resetDeviceUuid clears the cache.
		if (sUUID != null) {
			return sUUID;
		}
		final SharedPreferences prefs = mContext.getSharedPreferences("UserSetting", 0);
		sUUID = prefs.getString("UserUUID", "");
		// A value made only of '0', '-' and '|' characters counts as missing, because the bracket
		// pattern is a character class. For example "0000-0000" reduces to "" and falls through to
		// the advertising ID.
		if (sUUID == null || sUUID.equals("") || sUUID.replaceAll("[0|-]", "").trim().length() == 0) {
			sUUID = getPlatformInfo(DEVICE_GAID);
			if (sUUID == null || sUUID.equals("") || sUUID.replaceAll("[0|-]", "").trim().length() == 0) {
				sUUID = getAndroidID();
                // getAndroidID never returns null, so an empty or placeholder Android ID is
                // replaced by millisecond time, a hyphen and a number from 0 to 99999.
                if (sUUID.replaceAll("[0|-]", "").trim().length() == 0){
                    Random random = new Random();
                    sUUID = System.currentTimeMillis() + "-" + random.nextInt(100000);
                }
				// Both the Android-ID and the generated fallback are persisted here and returned
				// early. The advertising-ID path is persisted below.
				prefs.edit().putString("UserUUID", sUUID).apply();
				Log.d(TAG, "getDeviceUuid = " + sUUID);
				return sUUID;
			}
			// Only reached when the advertising ID was usable. A valid stored value returns at the
			// end without being written again.
			prefs.edit().putString("UserUUID", sUUID).apply();
		}

		return sUUID;
	}

	//重置uuid（清除存储，使用时重新生成）
	public void resetDeviceUuid() {
		final SharedPreferences prefs = mContext.getSharedPreferences("UserSetting", 0);
		// Storing "" rather than removing the key still makes the next getDeviceUuid treat the
		// value as missing.
		prefs.edit().putString("UserUUID", "").apply();
		// The cache must be cleared too, or getDeviceUuid would keep returning the old value.
		sUUID = null;

		String after = prefs.getString("UserUUID", "");
		Log.d(TAG, "resetDeviceUuid after uuid = " + after);
	}

	//前往系统通知配置页面
	public void goToNotificationSettings() {
		Intent intent = new Intent();
		// The new-task flag is needed because the activity is started from the application
		// context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			// On API 26 and above the public settings action and extra are used. API 21 to 25 use
			// the action string with "app_package" and "app_uid" extras. Older versions open the
			// app details screen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());

			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
				intent.putExtra("app_package", mContext.getPackageName());
				intent.putExtra("app_uid", mContext.getApplicationInfo().uid);

			} else {
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + mContext.getPackageName()));
			}
			safedk_Context_startActivity(mContext, intent);
		} catch (Exception e) {
			// 打开失败时退回到系统设置首页
			Log.v(TAG, "gotoSysNotification error = " + e);
			// Any failure to start the notification screen, such as no matching activity, falls
			// back to the main settings screen. This second start is not guarded.
			Intent sintent = new Intent(Settings.ACTION_SETTINGS);
			sintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			safedk_Context_startActivity(mContext, sintent);
		}
	}

	//app分享，分享本文（可自选应用）
	public void appShareText(String text) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.putExtra(Intent.EXTRA_TITLE, "Jackpot Friends");
			intent.setType("text/plain");

			// The chooser gets a null title and its own new-task flag, since the flag on the inner
			// intent does not apply to the chooser.
			Intent chooser = Intent.createChooser(intent, null);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			safedk_Context_startActivity(mContext, chooser);
		} catch (Exception e) {
			Log.v(TAG, "appShareText 分享错误 error = " + e.getMessage());
		}
	}

	//app分享，分享本文（指定单个应用）
	public void appShareTextByApp(String text, String packageName) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			intent.setType("text/plain");
			// Limiting the intent to one package means the chooser only lists that app's share
			// targets. If none exist, the failure is caught and logged.
			intent.setPackage(packageName);

			Intent chooser = Intent.createChooser(intent, null);
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			safedk_Context_startActivity(mContext, chooser);
		} catch (Exception e) {
			Log.v(TAG, "appShareTextByApp 分享错误 error = " + e.getMessage());
		}
	}

	/**
	 * 设置服务间回调接口
	 * */
	public void setInterFaceListener(XcyySDKInterface listener) {
		Log.d(TAG, "setInterFaceListener");
		mXcyyDeviceUtil.setInterFaceListener(listener);
	}

	public void destroy() {
		Log.d(TAG, "destroy");
		// Works through the singleton rather than this object. sInstance is not cleared, so
		// getInstance returns the same object afterwards and setInterFaceListener can register the
		// receiver again.
		if (sInstance.mXcyyDeviceUtil != null) {
			sInstance.mXcyyDeviceUtil.setUtilStateDestroyed();
		}
	}

	public static void safedk_Context_startActivity(Context context, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored. Any other intent is started with the given context after the
		// log line.
		if (intent == null) {
			return;
		}
		context.startActivity(intent);
	}

}
