package com.dortevia.sdk.datatypes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects app and device data.
 *
 */
public class DataStore {

	private final Context context;

	private final String appName;
	private final String processName;
	private final String versionName;
	private final Integer versionCode;
	private final DisplayMetrics metrics;

	/**
	 * Reads package info and display metrics of the app.
	 */
	public DataStore(Context context) {
		this.context = context;
		final PackageManager packageManager = context.getPackageManager();
		String appName = null, processName = null, versionName = null;
		Integer versionCode = null;

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), 0);
			if (app != null) {
				appName = packageManager.getApplicationLabel(app).toString();
			} else {
				appName = app.processName;
			}
			processName = app.processName;
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(b$a.ഌ(""), b$a.ഌ("") + e.toString());
		}
		this.appName = appName;
		this.processName = processName;
		this.versionName = versionName;
		this.versionCode = versionCode;

		metrics = new DisplayMetrics();

		((WindowManager) context.getSystemService(b$a.ഌ(""))).getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Appends info to the builder.
	 *
	 * @param sb A StringBuilder
	 */
	public void appendInfo(StringBuilder sb) {
		final Map<String, Object> map = getInfoMap();
		SdkUtils.appendMap(map, sb);
	}

	/**
	 * Gets device info as a map.
	 *
	 * @return A map of device info
	 */
	@SuppressWarnings("deprecation")
	public Map<String, Object> getInfoMap() {
		final Map<String, Object> map = new HashMap<String, Object>();
		final ExperimentManager manager = ExperimentManager.getInstance();

		map.put(b$a.ഌ(""), manager.isDebuggable() ? b$a.ഌ("") : b$a.ഌ(""));
		if (manager.getAppKey() != null) {
			map.put(b$a.ഌ(""), ExperimentManager.getInstance().getAppKey());
		}
		if (appName != null)
			map.put(b$a.ഌ(""), appName);

		if (versionName != null)
			map.put(b$a.ഌ(""), versionName);

		if (versionCode != null)
			map.put(b$a.ഌ(""), versionCode);

		map.put(b$a.ഌ(""), b$a.ഌ(""));
		map.put(b$a.ഌ(""), b$a.ഌ(""));

		map.put(b$a.ഌ(""), Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : b$a.ഌ(""));
		map.put(b$a.ഌ(""), Build.MANUFACTURER == null ? b$a.ഌ("") : Build.MANUFACTURER);
        map.put(b$a.ഌ(""), Build.BRAND == null ? b$a.ഌ("") : Build.BRAND);

		map.put(b$a.ഌ(""), Build.MODEL == null ? b$a.ഌ("") : Build.MODEL);
		map.put(b$a.ഌ(""), Locale.getDefault().getLanguage());
		map.put(b$a.ഌ(""), Locale.getDefault().getISO3Language());
		map.put(b$a.ഌ(""), Locale.getDefault().getCountry());
		map.put(b$a.ഌ(""), Locale.getDefault().getISO3Country());
		map.put(b$a.ഌ(""), metrics.densityDpi);
		map.put(b$a.ഌ(""), metrics.heightPixels);
		map.put(b$a.ഌ(""), metrics.widthPixels);
		
		final String networkOperator = getNetworkOperator();
		if (networkOperator != null) {
			map.put(b$a.ഌ(""), networkOperator);
		}
		final String phoneType = getPhoneType();
		if (phoneType != null) {
			map.put(b$a.ഌ(""), phoneType);
		}
		final Map<String, String> idMap = getDeviceIds();
		if (idMap != null) {
			map.put(b$a.ഌ(""), idMap.get(b$a.ഌ("")));
			map.put(b$a.ഌ(""), idMap.get(b$a.ഌ("")));
		}
		map.put(b$a.ഌ(""), getNetworkType());
		
		final SessionInfo sessionInfo = manager.getExperiments();
		if (sessionInfo != null) {
			final JSONObject str = sessionInfo.getData();
			final String id = sessionInfo.getId();
			if (str.has(b$a.ഌ(""))) {
				try {
					map.put(b$a.ഌ(""), str.getString(b$a.ഌ("")));
				} catch (JSONException e) {
					Logger.error(b$a.ഌ(""), e);
				}
			}
			if (id != null) {
				map.put(b$a.ഌ(""), id);
			}
		}

		return map;
	}

	/**
	 * Gets a device identifier and its type.
	 *
	 * @return A map of the device identifier and its type, or null if none is available
	 */
	@SuppressWarnings("deprecation")
	public Map<String, String> getDeviceIds() {
		final Map<String, String> map = new HashMap<String, String>();
		String do_not_use_serial = null;
		String idType = null;

		// First, try getDeviceID().
		if (SdkUtils.hasPermission(context, b$a.ഌ(""))) {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(b$a.ഌ(""));
			try {
				do_not_use_serial = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// Apps without privileged access may not read it on current platform versions
			}
			idType = b$a.ഌ("");
		}
		if (do_not_use_serial == null) {
			// We fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				do_not_use_serial = getSerial();
				idType = b$a.ഌ("");
				if (do_not_use_serial.equalsIgnoreCase(b$a.ഌ(""))) {
					do_not_use_serial = null;
				}
			}

			if (do_not_use_serial == null) {
				do_not_use_serial = Settings.Secure.getString(context.getContentResolver(), b$a.ഌ(""));
				idType = b$a.ഌ("");
			}
		}
		if (do_not_use_serial != null) {
			map.put(b$a.ഌ(""), do_not_use_serial);
			map.put(b$a.ഌ(""), idType);
			
			return map;
		}
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String getSerial() {
		return Build.SERIAL;
	}

	/**
	 * Gets the phone type.
	 *
	 * @return The phone type
	 */
	public String getPhoneType() {
		String phoneTypeString = null;
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(b$a.ഌ(""));
		if (null != telephonyManager) {
			switch (telephonyManager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneTypeString = b$a.ഌ("");
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneTypeString = b$a.ഌ("");
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneTypeString = b$a.ഌ("");
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				phoneTypeString = b$a.ഌ("");
				break;
			default:
				break;
			}
		}
		return phoneTypeString;
	}

	/**
	 * Gets the network operator name.
	 *
	 * @return The name of the network operator
	 */
	public String getNetworkOperator() {
		String networkOperatorName = null;
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(b$a.ഌ(""));
		if (null != telephonyManager) {
			networkOperatorName = telephonyManager.getNetworkOperatorName();
		}
		return networkOperatorName;
	}
	
	/**
	 * Gets the type of network the device is on.
	 * 
	 * @return The type of network the device is on.
	 */
	public String getNetworkType(){
		String networkType = b$a.ഌ("");
		if (SdkUtils.hasPermission(context, b$a.ഌ(""))) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(b$a.ഌ(""));
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if( activeNetwork!= null && activeNetwork.isConnectedOrConnecting()) {
				if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					networkType = b$a.ഌ("");
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					networkType = b$a.ഌ("");
			}
		}
		else {
			Log.e(b$a.ഌ(""), b$a.ഌ(""));
		}
		return networkType;
	}
	
}
