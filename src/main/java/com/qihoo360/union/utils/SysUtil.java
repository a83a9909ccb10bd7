/*
 * Gathers device, network and app facts: a device ID, connection type, operator code, version name
 * and manifest meta-data. getDeviceId2 takes the first valid identifier from a fixed order of
 * sources, prefixes it with a source letter and stores it in a file, so later processes read that
 * value instead of probing again. The network checks query ConnectivityManager and
 * TelephonyManager on each call.
 */
package com.qihoo360.union.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SysUtil {
	
	/**
	 * Holds the resolved ID for the process; it stays null after a failed attempt, so the next
	 * call retries.
	 */
	private static String cachedDeviceId = null;
	
	public static synchronized String getDeviceId2(Context context) {
		if (cachedDeviceId == null) {
			File idFile = new File(context.getFilesDir(), "DEVICE_ID");
			try {
				// Once the file exists its content wins over every source, so the ID survives
				// restarts until the app's data is cleared.
				if (!idFile.exists()) {
					String deviceId = null;
					String imei = null;
					try {
						imei = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					} catch (SecurityException e) {
						// without the phone-state permission the other sources below still count
					}
					// Each source is tried only if the previous one is invalid: device ID as it
					// is, then CPU serial C, build serial S, android_id A, subscriber ID I, MAC M,
					// else a random UUID U; for example a valid android_id abc becomes Aabc.
					if (isInvalidId(context, imei)) {
						String cpuSerial = readCpuSerial();
						if (cpuSerial != null)
							cpuSerial = cpuSerial.toLowerCase();
						if (isInvalidId(context, cpuSerial)) {
							String serial = getSerial();
							if (isInvalidId(context, serial)) {
								String androidId = getAndroidId(context);
								if (isInvalidId(context, androidId)) {
									String subscriberId = getSubscriberId2(context);
									if (isInvalidId(context, subscriberId)) {
										String macAddress = getMacAddress(context);
										if (isInvalidId(context, macAddress))
											deviceId = "U" + generateUuid();
										else
											deviceId = "M" + macAddress;
									} else {
										deviceId = "I" + subscriberId;
									}
								} else {
									deviceId = "A" + androidId;
								}
							} else {
								deviceId = "S" + serial;
							}
						} else {
							deviceId = "C" + cpuSerial;
						}
					} else {
						deviceId = imei;
					}
					// The cache is set before the write, so if writing throws, this process still
					// returns the value while the file stays absent.
					cachedDeviceId = deviceId;
					writeDeviceId(cachedDeviceId, idFile);
				} else {
					cachedDeviceId = readDeviceId(idFile);
				}
			} catch (Exception e) {
				// A failure before the ID is set leaves it null, and an empty string is returned.
				;
			}
		}
		return cachedDeviceId == null ? "" : cachedDeviceId;

	}

	private static String readDeviceId(File f) throws IOException {
		RandomAccessFile aFile;
		byte[] id;
		String deviceID;

		aFile = new RandomAccessFile(f, "r");
		// Reads the whole file and decodes it with the platform default charset, the same encoding
		// getBytes uses in writeDeviceId.
		id = new byte[(int) aFile.length()];
		aFile.readFully(id);
		aFile.close(); 

		deviceID = new String(id);
		return deviceID;
	}
	
	private static void writeDeviceId(String id, File f) throws IOException {
		
		FileOutputStream out = new FileOutputStream(f);
		if (id != null) {
			out.write(id.getBytes());
		} else {
			out.write("invalideid".getBytes());
		}
		out.close();
		
	}

	
	private static boolean isInvalidId(Context context, String id)
	{
		// An ID is invalid when null, empty, or matching one of invalidIdPatterns; for example
		// 000001234 matches 00000.* and 12340000000000 matches .*0000000000.
		if (TextUtils.isEmpty(id)) {
			return true;
		}

		for (int i = 0; i < invalidIdPatterns.length; i++)
		{
			String pattern = invalidIdPatterns[i];
			try
			{
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(id);
				// matches requires the whole ID to fit, so an entry without wildcards rejects only
				// an identical string.
				if (m.matches())
				{
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	/**
	 * Regular expressions, compiled again on every check; a malformed entry is logged and skipped.
	 */
	private static String[] invalidIdPatterns = new String[] { "00000.*", "10000.*", ".*0000000000", "unknown", "9774d56d682e549c", "52443443484950", "739463", "0123456789.*", "004999010640000", "355195000000017", "001068000000006", "8552502717594321", "358673013795895", "355692547693084", "004400152020000", "113456798945455", "012379000772883", "111111111111119", "358701042909755", "358000043654134", "345630000000115", "356299046587760", "135790246811220" };
	
	public static String getSubscriberId2(Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getSubscriberId();
		} catch (SecurityException e) {
			// no phone-state permission: no subscriber ID
			return null;
		}
	}
	
	private static String generateUuid() {
		String str = null;
		try {
			UUID uuid = UUID.randomUUID();
			str = uuid.toString();
			// Removing dashes leaves 32 lowercase hex characters.
			str = str.replaceAll("-", "").replace(":", "").toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	private static String getMacAddress(Context context) {
		String str = null;
		try {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				str = wifiInfo.getMacAddress();
				// Strips separators, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff; any exception
				// yields null, which isInvalidId rejects.
				if (str != null)
					str = str.replaceAll("-", "").replaceAll(":", "").toLowerCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	private static String getAndroidId(Context context) {
		String str = null;
		try {
			// Before API 8 nothing is read and null is returned.
			if (Build.VERSION.SDK_INT >= 8) {
				str = Settings.Secure.getString(context.getContentResolver(), "android_id");
				if (str != null)
					str = str.toLowerCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	private static String getSerial() {
		String str = null;
		try {
			if (Build.VERSION.SDK_INT >= 9) {
				// Read by reflection, so a missing field or any other exception ends in null.
				str = (String)Build.class.getField("SERIAL").get(null);
				if (str != null)
					str = str.toLowerCase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	private static String readCpuSerial() {
		String result = null;

		try {
			// Only IOException is caught here; other exceptions reach the catch in getDeviceId2.
			Process p = Runtime.getRuntime().exec("cat /proc/cpuinfo");

			InputStreamReader ir = new InputStreamReader(p.getInputStream());

			LineNumberReader input = new LineNumberReader(ir);

			String str = "";

			// Scans at most 99 lines; the first lowercased line containing serial and a colon
			// after its first character gives the trimmed text after that colon, so serial : ab12
			// yields ab12.
			for (int i = 1; i < 100; i++) {
				str = input.readLine();
				if (str == null)
					break;

				str = str.toLowerCase();
				int keyIndex = str.indexOf("serial");
				int valueIndex = str.indexOf(":");
				if (keyIndex > -1 && valueIndex > 0) {
					result = str.substring(valueIndex + 1);
					result = result.trim();
					break;
				}
			}
			input.close();
			p.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}
	
	public static String getModel() {
		return Build.MODEL;
	}

	public static String getRelease() {
		return Build.VERSION.RELEASE;
	}
	
	public static boolean isNetworkConnected(Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			Log.w("SysUtil", "couldn't get connectivity manager");
			return false;
		}

		final NetworkInfo[] infos = cm.getAllNetworkInfo();

		if (null != infos) {
			// True as soon as any network reports CONNECTED; a null array counts as no connection.
			for (NetworkInfo info : infos) {
				if (info.getState() == State.CONNECTED) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}

	}
	
	public static boolean isNetworkAvailable(Context context) {
		return isWifiConnected(context) || isMobileDataConnected(context);
	}

	public static String getNetworkType(Context context) {
		String type = null;
		// Order matters: Wi-Fi wins over mobile, only the UMTS subtype counts as 3g, and any other
		// mobile data state is reported as 2g; null means neither.
		if (isWifiConnected(context)) {
			type = "wifi";
		} else if (is3gConnected(context)) {
			type = "3g";
		} else if (isMobileDataConnected(context)) {
			type = "2g";
		} else {
			type = null;
		}
		return type;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) CommonUtils
				.getSystemServiceOf(context, Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}
	
	public static boolean is3gConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) CommonUtils
				.getSystemServiceOf(context, Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (info != null) {
			final int networkType = info.getSubtype();
			// Any other mobile subtype returns false here even when connected.
			if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {
				return info.isConnected();
			}
			return false;
		} else {
			return false;
		}
	}

	private static boolean isMobileDataConnected(Context context) {
		TelephonyManager tm = (TelephonyManager) CommonUtils
				.getSystemServiceOf(context, Context.TELEPHONY_SERVICE);
		int state = tm.getDataState();
		// Every state other than DATA_DISCONNECTED, such as connecting or suspended, counts as
		// connected.
		if (state == TelephonyManager.DATA_DISCONNECTED) {
			return false;
		} else {
			return true;
		}
	}
	
	public static String getOperatorName(Context context) {

		String imsi = getSubscriberId2(context);
		// A missing subscriber ID, one of four or fewer characters, or an unmatched prefix all
		// fall back to CMCC.
		if (imsi == null) {
			return "CMCC";
		} else if (imsi.length() > 4) {
			if (imsi.startsWith("460")) {
				// Length above 4 keeps substring(3, 5) in range; it takes the fourth and fifth
				// characters, so 46001... gives 01 and CUC, and 46003... gives 03 and CTM.
				String sub = imsi.substring(3, 5);
				if (sub.startsWith("00") || sub.startsWith("02") || sub.startsWith("07")) {
					return "CMCC";
				} else if (sub.startsWith("01") || sub.startsWith("06")) {
					return "CUC";
				} else if (sub.startsWith("03") || sub.startsWith("05")) {
					return "CTM";
				}
			}
		}

		return "CMCC";
	}
	
	public static String getVersionName(Context mContext) {
		String versionName = null;
		PackageManager pm = mContext.getPackageManager();

		try {
			PackageInfo pinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public static Bundle getMetaData(Context mContext) {
		ApplicationInfo appInfo = null;

		try {
			appInfo = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {

		}
		// Returns null when the manifest declares no meta-data.
		if (appInfo.metaData == null)
			return null;
		return appInfo.metaData;
	}
	
	public static String getAppKey(Context mContext) {
		Bundle bundle =getMetaData(mContext);
		if(bundle!=null&&bundle.get("360UNION_APPKEY")!=null){
			// toString lets numeric meta-data values work as well as strings.
			String value=bundle.get("360UNION_APPKEY").toString();
			return value;
		}else{
			// A missing bundle or key throws instead of returning null, so callers never get an
			// empty key silently.
			throw new SecurityException("must set the appKey");
		}
	}
}
