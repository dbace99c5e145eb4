/*
 * Gathers app, device, locale, display, telephony, identifier, network and experiment-session
 * details into one key/value map. The constructor reads package info and display metrics once and
 * keeps them in fields, while getInfoMap reads Build, Locale, the telephony and connectivity
 * services and the ExperimentManager singleton afresh on every call. getDeviceIds, getPhoneType,
 * getNetworkOperator and getNetworkType each supply one part of that map, and appendInfo writes
 * the whole map into a StringBuilder through SdkUtils.appendMap.
 */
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

import com.dortevia.sdk.StringCipher;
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

	/**
	 * Kept for the later system-service lookups and permission checks made by the getter methods.
	 */
	private final Context context;

	/**
	 * Set once in the constructor; each stays null if the package lookup throws
	 * NameNotFoundException.
	 */
	private final String appName;
	private final String processName;
	private final String versionName;
	/**
	 * Boxed so that null can mean unknown, which getInfoMap checks before adding the entry.
	 */
	private final Integer versionCode;
	/**
	 * Filled once at construction, so getInfoMap reports the display values read at that time, not
	 * later ones.
	 */
	private final DisplayMetrics metrics;

	/**
	 * Reads package info and display metrics of the app.
	 */
	public DataStore(Context context) {
		this.context = context;
		final PackageManager packageManager = context.getPackageManager();
		String appName = null, processName = null, versionName = null;
		Integer versionCode = null;

		// Both lookups use this app's own package name; if either throws NameNotFoundException,
		// all four values stay null.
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
			// The failure is only logged, so construction goes on and the metrics are still read.
			Log.w(StringCipher.decrypt(""), StringCipher.decrypt("") + e.toString());
		}
		this.appName = appName;
		this.processName = processName;
		this.versionName = versionName;
		this.versionCode = versionCode;

		metrics = new DisplayMetrics();

		((WindowManager) context.getSystemService(StringCipher.decrypt(""))).getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Appends info to the builder.
	 *
	 * @param sb A StringBuilder
	 */
	public void appendInfo(StringBuilder sb) {
		// A new map is built on each call, so the appended text reflects the current device state.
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
		// Keys come from StringCipher. Entries whose value may be null are either left out or
		// replaced by a fallback string, so the map holds no null values from those sources.
		final Map<String, Object> map = new HashMap<String, Object>();
		final ExperimentManager manager = ExperimentManager.getInstance();

		// The debuggable flag is stored as one of two strings rather than as a Boolean.
		map.put(StringCipher.decrypt(""), manager.isDebuggable() ? StringCipher.decrypt("") : StringCipher.decrypt(""));
		if (manager.getAppKey() != null) {
			map.put(StringCipher.decrypt(""), ExperimentManager.getInstance().getAppKey());
		}
		if (appName != null)
			map.put(StringCipher.decrypt(""), appName);

		if (versionName != null)
			map.put(StringCipher.decrypt(""), versionName);

		if (versionCode != null)
			map.put(StringCipher.decrypt(""), versionCode);

		map.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
		map.put(StringCipher.decrypt(""), StringCipher.decrypt(""));

		map.put(StringCipher.decrypt(""), Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : StringCipher.decrypt(""));
		map.put(StringCipher.decrypt(""), Build.MANUFACTURER == null ? StringCipher.decrypt("") : Build.MANUFACTURER);
        map.put(StringCipher.decrypt(""), Build.BRAND == null ? StringCipher.decrypt("") : Build.BRAND);

		map.put(StringCipher.decrypt(""), Build.MODEL == null ? StringCipher.decrypt("") : Build.MODEL);
		// Read from the default Locale on each call, so a locale change after construction is
		// picked up.
		map.put(StringCipher.decrypt(""), Locale.getDefault().getLanguage());
		map.put(StringCipher.decrypt(""), Locale.getDefault().getISO3Language());
		map.put(StringCipher.decrypt(""), Locale.getDefault().getCountry());
		map.put(StringCipher.decrypt(""), Locale.getDefault().getISO3Country());
		map.put(StringCipher.decrypt(""), metrics.densityDpi);
		map.put(StringCipher.decrypt(""), metrics.heightPixels);
		map.put(StringCipher.decrypt(""), metrics.widthPixels);
		
		// Left out when there is no telephony service or no value for it.
		final String networkOperator = getNetworkOperator();
		if (networkOperator != null) {
			map.put(StringCipher.decrypt(""), networkOperator);
		}
		final String phoneType = getPhoneType();
		if (phoneType != null) {
			map.put(StringCipher.decrypt(""), phoneType);
		}
		// Only two entries are copied from the id map; when getDeviceIds returns null, neither key
		// is present.
		final Map<String, String> idMap = getDeviceIds();
		if (idMap != null) {
			map.put(StringCipher.decrypt(""), idMap.get(StringCipher.decrypt("")));
			map.put(StringCipher.decrypt(""), idMap.get(StringCipher.decrypt("")));
		}
		// Always added, because getNetworkType returns a default string instead of null.
		map.put(StringCipher.decrypt(""), getNetworkType());
		
		// Session fields are added only when a session exists. The data value is read only after
		// has() confirms the key, and a JSONException is logged and that entry skipped.
		final SessionInfo sessionInfo = manager.getExperiments();
		if (sessionInfo != null) {
			final JSONObject data = sessionInfo.getData();
			final String id = sessionInfo.getId();
			if (data.has(StringCipher.decrypt(""))) {
				try {
					map.put(StringCipher.decrypt(""), data.getString(StringCipher.decrypt("")));
				} catch (JSONException e) {
					Logger.error(StringCipher.decrypt(""), e);
				}
			}
			if (id != null) {
				map.put(StringCipher.decrypt(""), id);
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
		// Identifier sources are tried in order: the telephony device id (when the permission is
		// held), then Build.SERIAL on Gingerbread and later, then a Settings.Secure value. idType
		// records which source produced the value.
		final Map<String, String> map = new HashMap<String, String>();
		String do_not_use_serial = null;
		String idType = null;

		// First, try getDeviceID().
		if (SdkUtils.hasPermission(context, StringCipher.decrypt(""))) {
			final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringCipher.decrypt(""));
			try {
				// If a SecurityException is thrown, the value stays null and the fallback sources
				// are tried.
				do_not_use_serial = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// Apps without privileged access may not read it on current platform versions
			}
			// idType is set even when the read failed; a null value means the fallback branch
			// overwrites it.
			idType = StringCipher.decrypt("");
		}
		if (do_not_use_serial == null) {
			// We fallback.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				do_not_use_serial = getSerial();
				idType = StringCipher.decrypt("");
				// A serial equal to this string, ignoring case, is discarded so that the
				// Settings.Secure lookup runs next.
				if (do_not_use_serial.equalsIgnoreCase(StringCipher.decrypt(""))) {
					do_not_use_serial = null;
				}
			}

			if (do_not_use_serial == null) {
				// This lookup may also return null, in which case the method returns null.
				do_not_use_serial = Settings.Secure.getString(context.getContentResolver(), StringCipher.decrypt(""));
				idType = StringCipher.decrypt("");
			}
		}
		// The returned map always holds exactly two entries: the identifier and its source type.
		if (do_not_use_serial != null) {
			map.put(StringCipher.decrypt(""), do_not_use_serial);
			map.put(StringCipher.decrypt(""), idType);
			
			return map;
		}
		return null;
	}
	
	/**
	 * Kept separate so the TargetApi annotation covers the Build.SERIAL read; the only caller in
	 * this class calls it after checking SDK_INT.
	 */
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
		// Returns null when there is no telephony service or the type matches none of the four
		// cases.
		String phoneTypeString = null;
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringCipher.decrypt(""));
		if (null != telephonyManager) {
			switch (telephonyManager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				phoneTypeString = StringCipher.decrypt("");
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				phoneTypeString = StringCipher.decrypt("");
				break;
			case TelephonyManager.PHONE_TYPE_CDMA:
				phoneTypeString = StringCipher.decrypt("");
				break;
			case TelephonyManager.PHONE_TYPE_SIP:
				phoneTypeString = StringCipher.decrypt("");
				break;
			// Any other phone type leaves the result null, so getInfoMap omits it.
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
		// Null when the telephony service is unavailable.
		String networkOperatorName = null;
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(StringCipher.decrypt(""));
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
		// This default is returned when the permission is missing, there is no active network, it
		// is not connecting, or its type is neither Wi-Fi nor mobile.
		String networkType = StringCipher.decrypt("");
		if (SdkUtils.hasPermission(context, StringCipher.decrypt(""))) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringCipher.decrypt(""));
			// getActiveNetworkInfo may return null when no network is active, hence the check
			// below.
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if( activeNetwork!= null && activeNetwork.isConnectedOrConnecting()) {
				if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
					networkType = StringCipher.decrypt("");
				else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
					networkType = StringCipher.decrypt("");
			}
		}
		else {
			// Without the permission, only an error is logged and the default is returned.
			Log.e(StringCipher.decrypt(""), StringCipher.decrypt(""));
		}
		return networkType;
	}
	
}
