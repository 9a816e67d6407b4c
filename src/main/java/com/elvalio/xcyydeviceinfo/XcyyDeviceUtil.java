/*
 * Backs the device-info class with IP lookup, storage totals and network-change notification. The
 * IP address is cached in a static field that the lookup and the broadcast receiver update.
 * querySpace reads storage volumes through reflection, sums their sizes and stores total, used and
 * free values as mebibyte strings, which getDeviceSpaceInfo turns into JSON. Setting the listener
 * registers a connectivity receiver that forwards changes to it, and setUtilStateDestroyed
 * unregisters that receiver.
 */
package com.elvalio.xcyydeviceinfo;

import android.app.usage.StorageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import com.elvalio.xcyysdkcommon.XcyySDKInterface;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class XcyyDeviceUtil {

	/**
	 * Static, so it is shared by every instance and replaced whenever a new helper is built.
	 */
	private static Context mContext;
	// ip地址
	public static String mIPAddress = "";
	// sdk回调接口
	private XcyySDKInterface mSDKInterfaceListener;
	// 总空间
	public String mTotalSpace = "0";
	// 已用空间
	public String mUsedSpace = "0";
	// 可用空间
	public String mFreeSpace = "0";

	public XcyyDeviceUtil(Context context) {
		mContext = context;
	}

	//获取IP地址
	public static String getIPAddress(Context context) {

		// Assumes the connectivity service exists. A missing or disconnected active network
		// returns "" and leaves the cached address unchanged.
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		if (info != null && info.isConnected()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				try {
					for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
						NetworkInterface intf = en.nextElement();
						for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
							InetAddress inetAddress = enumIpAddr.nextElement();
							// Every interface is scanned and each match overwrites the value, so
							// the last non-loopback IPv4 address found wins.
							if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
								mIPAddress = inetAddress.getHostAddress();
							}
						}
					}
                } catch (SocketException e) {
					e.printStackTrace();
				}
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					// The Wi-Fi address arrives as an int with the first octet in the low byte.
					// intIP2StringIP reorders it into dotted form.
					int ipAddress = wifiInfo.getIpAddress();
					mIPAddress = intIP2StringIP(ipAddress);
				}
			}
			// For connected types other than mobile and Wi-Fi, this returns the address cached by
			// an earlier call.
			return mIPAddress;
		} else {
			return "";
		}
	}

	public static String intIP2StringIP(int ip) {
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + (ip >> 24 & 0xFF);
	}

	//SD卡相关 Start
	/**
	 * 获取 内存存储的 总空间 以及 可用空间
	 */
	public void querySpace() {
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		try {
			// 通过反射获取所有存储卷
			Method getVolumes = StorageManager.class.getDeclaredMethod("getVolumes");
			// Any reflection failure here or below is caught at the end, leaving the three space
			// fields as they were.
			List<Object> volumes = (List<Object>) getVolumes.invoke(sm);
			long totalSize = 0;
			long usedSize = 0;
			int disk = 1024;
			for (Object obj : volumes) {
				Field type = obj.getClass().getField("type");
				int tp = type.getInt(obj);
				Log.d("queryTAG", "type: " + tp);
				// Volumes whose reflected type is 1 take their size from the platform where
				// possible. Type 0 volumes use their file-system totals, and other types are
				// skipped.
				if (tp == 1) {
					long volumeSize = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						Method getFsUuid = obj.getClass().getDeclaredMethod("getFsUuid");
						String fsUuid = (String) getFsUuid.invoke(obj);
						volumeSize = getTotalSize(fsUuid);
						// Changes only the unit base used by the log lines. The stored fields are
						// always computed with 1024.
						disk = 1000;
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
						volumeSize = (long) StorageManager.class.getMethod("getPrimaryStorageSize").invoke(sm);
					}
					Method isMountedReadable = obj.getClass().getDeclaredMethod("isMountedReadable");
					if ((boolean) isMountedReadable.invoke(obj)) {
						Method getPath = obj.getClass().getDeclaredMethod("getPath");
						File file = (File) getPath.invoke(obj);
						// Falls back to the file-system total when no volume size was obtained
						// (0, or -1 from getTotalSize).
						if (volumeSize <= 0) {
							volumeSize = file.getTotalSpace();
						}
						// 内部存储总空间
						long total = file.getTotalSpace();
						Log.d("queryTAG", "剩余总存储：" + getUnit(total, disk)
								+ "\n可用存储：" + getUnit(file.getFreeSpace(), disk)
								+ "\n已用存储：" + getUnit(total - file.getFreeSpace(), disk));
						// 已用空间（含系统）
						usedSize += volumeSize - file.getFreeSpace();
						// 总空间
						totalSize += volumeSize;
					}
					Log.d("queryTAG", "totalSize = " + getUnit(volumeSize, disk)
							+ " ,used(with system) = " + getUnit(usedSize, disk)
							+ " ,free = " + getUnit(volumeSize - usedSize, disk));
				} else if (tp == 0) {
					Method isMountedReadable = obj.getClass().getDeclaredMethod("isMountedReadable");
					if ((boolean) isMountedReadable.invoke(obj)) {
						Method getPath = obj.getClass().getDeclaredMethod("getPath");
						File file = (File) getPath.invoke(obj);
						//总空间
						long total = file.getTotalSpace();
						// 已用空间
						usedSize += total - file.getFreeSpace();
						totalSize += total;
					}
				}
			}
			// Integer division truncates to mebibytes, for example 64000000000 bytes gives
			// "61035". Free space is derived as total minus used, not read directly.
			mTotalSpace = String.valueOf(totalSize / 1024 / 1024);
			mUsedSpace = String.valueOf(usedSize / 1024 / 1024);
			long freeSize = totalSize - usedSize;
			mFreeSpace = String.valueOf(freeSize / 1024 / 1024);

			Log.d("queryTAG", "总存储 total = " + getUnit(totalSize, 1000)
					+ " ,已用 used(with system) = " + getUnit(usedSize, 1000)
					+ "\n可用 available = " + getUnit(freeSize, 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long getTotalSize(String fsUuid) {
		try {
			UUID id;
			// A null file-system UUID stands for the default internal volume.
			if (fsUuid == null) {
				id = StorageManager.UUID_DEFAULT;
			} else {
				id = UUID.fromString(fsUuid);
			}
			StorageStatsManager stats = mContext.getSystemService(StorageStatsManager.class);
			return stats.getTotalBytes(id);
		} catch (NoSuchFieldError | NoClassDefFoundError | NullPointerException | IOException e) {
			e.printStackTrace();
		}
		// -1 marks failure, and querySpace then uses the file-system total instead.
		return -1;
	}

	private String[] units = {"B", "KB", "MB", "GB", "TB"};

	/**
	 * 返回 B/KB/MB/GB/TB
	 */
	private String getUnit(float size, int disk) {
		int index = 0;
		// Divides while the size exceeds the base, up to TB. With base 1024, 1536 gives " 1.50
		// KB", and exactly 1024 stays " 1024.00 B". The decimal separator follows the default
		// locale.
		while (size > disk && index < 4) {
			size = size / disk;
			index++;
		}
		return String.format(Locale.getDefault(), " %.2f %s", size, units[index]);
	}

	public String getDeviceSpaceInfo() {
		try {
			JSONObject json = new JSONObject();
			// The values are strings holding mebibyte counts, such as {"totalSpace":"61035",...}.
			// They are "0" until querySpace succeeds.
			json.putOpt("totalSpace", mTotalSpace);
			json.putOpt("usedSpace", mUsedSpace);
			json.putOpt("freeSpace", mFreeSpace);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The caller embeds this text directly as the jsonData value.
		return "error";
	}
	//SD卡相关 End

	/**
	 * 网络连接状态发生变化的广播
	 * */
	BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Refreshes the cached IP, then notifies the listener. The receiver is only registered
			// together with a listener.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mIPAddress = getIPAddress(context);
				mSDKInterfaceListener.sdkDelegateCallBack("networkStatusChange");
			}
		}
	};

	/**
	 * 设置服务间回调接口
	 * */
	public void setInterFaceListener(XcyySDKInterface listener) {
		mSDKInterfaceListener = listener;
		// Calling this again registers the same receiver a second time.
		mContext.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public XcyySDKInterface getInterFace() {
		return mSDKInterfaceListener;
	}

	public void setUtilStateDestroyed() {
		Log.d("XcyyDeviceInfo", "setUtilStateDestroyed");
		// Unregisters only when a listener is set, because registration happens only in
		// setInterFaceListener. Clearing the listener afterwards stops a second call from
		// unregistering again.
		if (mSDKInterfaceListener != null) {
			mContext.unregisterReceiver(netReceiver);
		}
		mSDKInterfaceListener = null;
	}
}
