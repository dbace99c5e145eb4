/*
 * Collects app, build, locale, screen, telephony, network and device-identifier values into a
 * key/value map for the SDK. The constructor reads package data and display metrics once and keeps
 * them in final fields. buildInfo adds values read fresh on each call, including settings from the
 * DorteviaManager singleton and its experiment config. appendTo passes that map to
 * GeneralUtils.appendParams, and getDeviceIdMap picks an identifier from up to three sources in a
 * fixed order.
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

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.GeneralUtils;
import com.dortevia.sdk.utils.Logger;

public class DeviceInfo {
    private final Context context;

    private final Integer versionCode;
    private final String appName, versionName, processName;
    private final DisplayMetrics displayMetrics;

    /**
     * Keeps the context for the telephony, connectivity and settings lookups made later by the
     * other methods.
     */
    public DeviceInfo(Context context) {
        this.context = context;

        // Locals start as null so that when the package lookup fails, the final fields are still
        // assigned once and buildInfo leaves out their keys.
        Integer versionCode = null;
        String appName = null, versionName = null, processName = null;

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);

            appName = (ai != null) ? pm.getApplicationLabel(ai).toString() : ai.processName;
            processName = ai.processName;
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the failure is only logged and construction continues with
            // the app fields null.
            Log.w(StringDecoder.decrypt(""), StringDecoder.decrypt("") + e.toString());
        }

        this.appName = appName;
        this.processName = processName;
        this.versionName = versionName;
        this.versionCode = versionCode;

        // getMetrics fills this object in place. The screen size is captured at construction, so
        // later display changes are not reflected in buildInfo.
        this.displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(StringDecoder.decrypt(""))).getDefaultDisplay().getMetrics(this.displayMetrics);
    }

    /**
     * Builds a new map on each call, so values such as the network type reflect the state at the
     * time of the call.
     */
    public void appendTo(StringBuilder sb) {
        GeneralUtils.appendParams(buildInfo(), sb);
    }

    /**
     * Optional values are added only when non-null, so a missing app name, version, operator or
     * identifier drops its key instead of storing null.
     */
    public Map<String, Object> buildInfo() {
        Map<String, Object> deviceInfo = new HashMap<String, Object>();
        final DorteviaManager manager = DorteviaManager.getInstance();

        // Stores one of two decoded values chosen by the manager's debuggable flag.
        deviceInfo.put(StringDecoder.decrypt(""), manager.getDebuggable() ? StringDecoder.decrypt("") : StringDecoder.decrypt(""));

        if(manager.getAppKey() != null) {
            deviceInfo.put(StringDecoder.decrypt(""), DorteviaManager.getInstance().getAppKey());
        }

        if (appName != null) {
            deviceInfo.put(StringDecoder.decrypt(""), appName);
        }

        if (versionName != null) {
            deviceInfo.put(StringDecoder.decrypt(""), versionName);
        }

        if (versionCode != null) {
            deviceInfo.put(StringDecoder.decrypt(""), versionCode);
        }

        deviceInfo.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        deviceInfo.put(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        deviceInfo.put(StringDecoder.decrypt(""), (Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : StringDecoder.decrypt("")));
        deviceInfo.put(StringDecoder.decrypt(""), (Build.MANUFACTURER == null ? StringDecoder.decrypt("") : Build.MANUFACTURER));
        deviceInfo.put(StringDecoder.decrypt(""), (Build.BRAND == null ? StringDecoder.decrypt("") : Build.BRAND));
        deviceInfo.put(StringDecoder.decrypt(""), (Build.MODEL == null ? StringDecoder.decrypt("") : Build.MODEL));

        // Both the two-letter and three-letter forms of the default locale's language and country
        // are sent. getISO3Language and getISO3Country throw MissingResourceException when no
        // three-letter code exists, and it is not caught here.
        deviceInfo.put(StringDecoder.decrypt(""), Locale.getDefault().getLanguage());
        deviceInfo.put(StringDecoder.decrypt(""), Locale.getDefault().getISO3Language());
        deviceInfo.put(StringDecoder.decrypt(""), Locale.getDefault().getCountry());
        deviceInfo.put(StringDecoder.decrypt(""), Locale.getDefault().getISO3Country());

        deviceInfo.put(StringDecoder.decrypt(""), displayMetrics.densityDpi);
        deviceInfo.put(StringDecoder.decrypt(""), displayMetrics.heightPixels);
        deviceInfo.put(StringDecoder.decrypt(""), displayMetrics.widthPixels);

        String net = getNetworkOperator();
        if(net != null) {
            deviceInfo.put(StringDecoder.decrypt(""), net);
        }

        String phone = getPhoneTypeName();
        if(phone != null) {
            deviceInfo.put(StringDecoder.decrypt(""), phone);
        }

        // The id map adds two entries, the identifier and a label for its source. Both are skipped
        // together when getDeviceIdMap returns null.
        Map<String, String> deviceId = getDeviceIdMap();
        if (deviceId != null) {
            deviceInfo.put(StringDecoder.decrypt(""), deviceId.get(StringDecoder.decrypt("")));
            deviceInfo.put(StringDecoder.decrypt(""), deviceId.get(StringDecoder.decrypt("")));
        }

        deviceInfo.put(StringDecoder.decrypt(""), getNetworkType());

        // Each of the three config values is added only if its JSON object and field are present.
        // A JSONException is logged, that key is skipped, and the remaining keys are still
        // processed.
        final ConfigPayload config = manager.getExperimentConfig();
        if(config != null) {
            JSONObject user = config.getUser();
            JSONObject extras = config.getExtras();
            String hash = config.getName();
            if(user != null) {
                if (user.has(StringDecoder.decrypt(""))) {
                    try {
                        final String userId = user.getString(StringDecoder.decrypt(""));
                        deviceInfo.put(StringDecoder.decrypt(""), userId);
                    } catch (JSONException e) {
                        Logger.error(StringDecoder.decrypt(""), e);
                    }
                }
            }
            if(extras != null) {
                if (extras.has(StringDecoder.decrypt(""))) {
                    try {
                        deviceInfo.put(StringDecoder.decrypt(""), extras.getString(StringDecoder.decrypt("")));
                    } catch (JSONException e) {
                        Logger.error(StringDecoder.decrypt(""), e);
                    }
                }
            }
            if (hash != null) {
                deviceInfo.put(StringDecoder.decrypt(""), hash);
            }
        }

        // Returns a new HashMap on every call, so the caller may change it freely.
        return deviceInfo;
    }

    /**
     * Tries three sources in order: the telephony device id when the permission check passes, then
     * Build.SERIAL on Gingerbread or later, then a Settings.Secure string. Each step runs only if
     * the previous one left the id null.
     */
    public Map<String, String> getDeviceIdMap() {
        String deviceId = null;
        String deviceIdType = null;
        final Map<String, String> deviceIdMap = new HashMap<String, String>();

        if (GeneralUtils.hasPermission(context, StringDecoder.decrypt(""))) {
            try {
                deviceId = ((TelephonyManager) context.getSystemService(StringDecoder.decrypt(""))).getDeviceId();
            } catch (SecurityException e) {
                // Apps without privileged access may not read it on current platform versions
            }
            // The type is set even if getDeviceId threw and left the id null. In that case a later
            // fallback overwrites it, so the label always matches the source that produced the id.
            deviceIdType = StringDecoder.decrypt("");
        }

        if (deviceId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            deviceId = getSerial();
            deviceIdType = StringDecoder.decrypt("");
            // A serial equal to the decoded sentinel, compared case-insensitively, is treated as
            // absent so that the Settings fallback runs.
            if (deviceId.equalsIgnoreCase(StringDecoder.decrypt(""))) {
                deviceId = null;
            }
        }

        if (deviceId == null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), StringDecoder.decrypt(""));
            deviceIdType = StringDecoder.decrypt("");
        }

        if (deviceId != null) {
            deviceIdMap.put(StringDecoder.decrypt(""), deviceId);
            deviceIdMap.put(StringDecoder.decrypt(""), deviceIdType);
        }

        // Returns null rather than an empty map, and buildInfo relies on that to skip both
        // entries.
        return deviceId == null ? null : deviceIdMap;
    }

    /**
     * Kept as a separate method so the API-level annotation applies only to the Build.SERIAL read.
     * Its caller guards it with the SDK_INT check.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getSerial() {
        return Build.SERIAL;
    }

    public String getPhoneTypeName() {
        String phoneTypeName = null;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(StringDecoder.decrypt(""));
        if (null != tm) {
            final int phoneType = tm.getPhoneType();
            // There is no default case, so any phone type other than these four returns null and
            // buildInfo omits the key.
            switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                phoneTypeName = StringDecoder.decrypt("");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                phoneTypeName = StringDecoder.decrypt("");
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                phoneTypeName = StringDecoder.decrypt("");
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                phoneTypeName = StringDecoder.decrypt("");
                break;
            }
        }
        return phoneTypeName;
    }

    /**
     * Returns null only when the telephony service is unavailable. Otherwise it passes on whatever
     * operator name the service reports.
     */
    public String getNetworkOperator() {
        String operator = null;
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(StringDecoder.decrypt(""));
        if (null != tm) {
            operator = tm.getNetworkOperatorName();
        }
        return operator;
    }

    public String getNetworkType() {
        // This default label is kept when the permission check fails, when there is no active
        // network, when it is neither connected nor connecting, or when its type is neither Wi-Fi
        // nor mobile.
        String networkTypeName = StringDecoder.decrypt("");
        if (GeneralUtils.hasPermission(context, StringDecoder.decrypt(""))) {
            final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(StringDecoder.decrypt(""));
            NetworkInfo info = cm.getActiveNetworkInfo();

            // isConnectedOrConnecting also accepts a network that is still connecting, so it may
            // be reported before it is usable.
            if (info != null && info.isConnectedOrConnecting()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    networkTypeName = StringDecoder.decrypt("");
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkTypeName = StringDecoder.decrypt("");
                }
            }
        } else {
            // Without the permission, an error is logged on every call and the default label is
            // returned.
            Log.e(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        }
        return networkTypeName;
    }
}
