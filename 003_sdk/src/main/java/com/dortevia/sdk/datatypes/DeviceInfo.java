/*
 * Gathers facts about the host app and the Android device into a flat map under decoded string
 * keys. The constructor reads the package label, process name, version name and version code, plus
 * the display metrics, once and keeps them in final fields. getDeviceInfo combines those with
 * values read fresh on every call: build fields, the default locale, telephony data, one device
 * identifier, the connection type, and values from the current experiment section configuration
 * held by the ExperimentManager singleton. appendDeviceInfo writes that map into a caller's
 * StringBuilder through Utils.appendMap, and the helper getters each reach a system service
 * through the stored Context.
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

import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.DorteviaLogger;
import com.dortevia.sdk.utils.Utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DeviceInfo
 * <p/>
 * This class is responsible for getting all of the device information and returning it as an
 * appendable Map<String, Object>.
 */
public class DeviceInfo {

    /**
     * Used by the helper getters for system services, the content resolver and permission checks.
     */
    private final Context context;
    /**
     * Filled once in the constructor, so the reported screen values describe the display as it was
     * when this object was built.
     */
    private final DisplayMetrics displayMetrics;

    /**
     * Read in the constructor; each stays null if the package lookup throws, and getDeviceInfo
     * then leaves its entry out.
     */
    private final String appName;
    private final String processName;
    private final String versionName;
    private final Integer versionCode;

    /**
     * Values are gathered in locals first so each final field is assigned exactly once after the
     * try block, whether or not the lookup succeeds.
     */
    public DeviceInfo(Context c) {
        context = c;
        PackageManager packageManager = c.getPackageManager();

        PackageInfo pkgInfo;

        ApplicationInfo ai;
        String appName = null, processName = null, versionName = null;
        Integer versionCode = null;
        try {
            // Flag 0 requests no optional package sections, which is enough for the version
            // fields.
            pkgInfo = packageManager.getPackageInfo(c.getPackageName(), 0);
            ai = packageManager.getApplicationInfo(
                    c.getPackageName(), 0);

            if (ai != null) {
                // The label is a CharSequence from the manifest, converted to a String for the
                // map.
                appName = packageManager.getApplicationLabel(ai).toString();
            } else {
                appName = ai.processName;
            }
            processName = ai.processName;
            versionName = pkgInfo.versionName;
            // The int version code is boxed so that null can stand for an unread value.
            versionCode = pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup only logs a warning; construction goes on with null package values.
            Log.w(StringDecoder.decode(""), StringDecoder.decode("") + e.toString());
        }

        this.appName = appName;
        this.processName = processName;
        this.versionName = versionName;
        this.versionCode = versionCode;


        // Metrics come from the default display of the window service, looked up by a decoded
        // service name.
        displayMetrics = new DisplayMetrics();
        ((WindowManager) c.getSystemService(StringDecoder.decode("")))
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
    }

    /**
     * appendDeviceInfo Appends the device info onto the string builder that the caller sends over.
     *
     * @param sb Stringbuilder was sent by the caller
     * @return void You're writing data directly into the string builder.
     */
    public void appendDeviceInfo(StringBuilder sb) {
        // The map is rebuilt on every call, so each append reflects the current locale, network
        // and experiment state.
        Map<String, Object> deviceInfo = getDeviceInfo();
        Utils.appendMap(deviceInfo, sb);
    }

    /**
     * getDeviceInfo
     * <p/>
     * Populates a map of all of the device information that we can gather and returns that map.
     *
     * @return Returns map of all of the device information.
     */
    public Map<String, Object> getDeviceInfo() {
        // HashMap iteration order is not insertion order, so entries do not keep the order in
        // which they are put here.
        Map<String, Object> deviceInfo = new HashMap();

        ExperimentManager manager = ExperimentManager.getInstance();

        // The debug flag is stored as one of two decoded strings rather than as a boolean.
        deviceInfo.put(StringDecoder.decode(""), (manager.isDebuggable()) ? StringDecoder.decode("")
                : StringDecoder.decode(""));
        // Optional values are put only when non-null, so these keys are absent rather than mapped
        // to null.
        if (manager.getAppKey() != null)
            deviceInfo.put(StringDecoder.decode(""), ExperimentManager.getInstance().getAppKey());
        if (appName != null)
            deviceInfo.put(StringDecoder.decode(""), appName);
        if (versionName != null)
            deviceInfo.put(StringDecoder.decode(""), versionName);
        if (versionCode != null)
            deviceInfo.put(StringDecoder.decode(""), versionCode);
        // Two entries with fixed decoded values that do not depend on the device.
        deviceInfo.put(StringDecoder.decode(""), StringDecoder.decode(""));
        deviceInfo.put(StringDecoder.decode(""), StringDecoder.decode(""));
        // Null build fields fall back to decoded defaults, so these keys are always present.
        deviceInfo.put(StringDecoder.decode(""), (Build.VERSION.RELEASE != null) ? Build.VERSION.RELEASE
                : StringDecoder.decode(""));
        deviceInfo.put(StringDecoder.decode(""), (Build.MANUFACTURER == null) ? StringDecoder.decode("")
                : Build.MANUFACTURER);
        deviceInfo.put(StringDecoder.decode(""), (Build.BRAND == null) ? StringDecoder.decode("") : Build.BRAND);
        deviceInfo.put(StringDecoder.decode(""), (Build.MODEL == null) ? StringDecoder.decode("") : Build.MODEL);
        // Language and country are each reported in both their two-letter and three-letter ISO
        // forms.
        deviceInfo.put(StringDecoder.decode(""), Locale.getDefault().getLanguage());
        deviceInfo.put(StringDecoder.decode(""), Locale.getDefault().getISO3Language());
        deviceInfo.put(StringDecoder.decode(""), Locale.getDefault().getCountry());
        deviceInfo.put(StringDecoder.decode(""), Locale.getDefault().getISO3Country());
        // Taken from the constructor snapshot; density is in dots per inch and the sizes are in
        // pixels.
        deviceInfo.put(StringDecoder.decode(""), displayMetrics.densityDpi);
        deviceInfo.put(StringDecoder.decode(""), displayMetrics.heightPixels);
        deviceInfo.put(StringDecoder.decode(""), displayMetrics.widthPixels);

        // Telephony values are skipped when null, for example when the telephony service is
        // unavailable.
        String networkOp = getNetworkOperator();

        if (networkOp != null)
            deviceInfo.put(StringDecoder.decode(""), networkOp);
        String phoneType = getPhoneType();

        if (phoneType != null)
            deviceInfo.put(StringDecoder.decode(""), phoneType);

        // When an identifier exists, both its value and the name of its source are copied into the
        // result.
        Map<String, String> identifiers = getDeviceIdentifiers();

        if (identifiers != null) {
            deviceInfo.put(StringDecoder.decode(""), identifiers.get(StringDecoder.decode("")));
            deviceInfo.put(StringDecoder.decode(""), identifiers.get(StringDecoder.decode("")));
        }

        // Always put, because getConnectionType falls back to a decoded default instead of
        // returning null.
        deviceInfo.put(StringDecoder.decode(""), getConnectionType());


        // Without an experiment configuration, no experiment keys are added.
        SectionConfig sectionConfig = manager.getExperimentConfig();

        if (sectionConfig != null) {
            JSONObject settings = sectionConfig.getSettings();
            JSONObject meta = sectionConfig.getMetadata();
            String label = sectionConfig.getLabel();

            // The has() check skips absent keys; if reading a value still throws, the error is
            // logged, that key is skipped and the rest of the map is kept.
            if (settings != null && settings.has(StringDecoder.decode(""))) {
                try {
                    deviceInfo.put(StringDecoder.decode(""), settings.getString(StringDecoder.decode("")));
                } catch (JSONException e) {
                    DorteviaLogger.error(StringDecoder.decode(""), e);
                }
            }

            if (meta != null && meta.has(StringDecoder.decode(""))) {
                try {
                    deviceInfo.put(StringDecoder.decode(""), meta.getString(StringDecoder.decode("")));
                } catch (JSONException e) {
                    DorteviaLogger.error(StringDecoder.decode(""), e);
                }
            }


            // The section label is added only when the configuration has one.
            if (label != null)
                deviceInfo.put(StringDecoder.decode(""), label);
        }

        return deviceInfo;
    }

    /**
     * getDeviceIdentifiers
     * <p/>
     * Grabs an identifier of the device (device id, serial or ANDROID_ID) and its type.
     *
     * @return Map holding the identifier and its type, or null if none was found.
     */
    public Map<String, String> getDeviceIdentifiers() {
        // Sources are tried in order (telephony device id when permitted, then the build serial,
        // then the secure settings value); the first non-null value wins and idType records its
        // source.
        String id = null, idType = null;

        Map<String, String> ids = new HashMap();

        if (Utils.hasPermission(context, StringDecoder.decode(""))) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(StringDecoder.decode(""));
            // A SecurityException is swallowed and leaves id null, so the code falls through to
            // the next source; the idType set below is then overwritten.
            try {
                id = manager.getDeviceId();
            } catch (SecurityException e) {
                // Apps without privileged access may not read it on current platform versions
            }
            idType = StringDecoder.decode("");
        }

        // Build.SERIAL exists only from API 9 (Gingerbread) on, hence the level check before
        // calling getSerial.
        if (id == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            id = getSerial();
            idType = StringDecoder.decode("");
            // A serial equal to a decoded sentinel, compared without regard to case, is treated as
            // no serial.
            if (id.equalsIgnoreCase(StringDecoder.decode("")))
                id = null;
        }

        // The secure settings value is the last source, used only when both earlier sources gave
        // nothing.
        if (id == null) {
            id = Settings.Secure.getString(
                    context.getContentResolver(),
                    StringDecoder.decode(""));
            idType = StringDecoder.decode("");
        }


        // Returns null instead of an empty map, so the caller tests a single null to know that no
        // identifier was found.
        if (id != null) {
            ids.put(StringDecoder.decode(""), id);
            ids.put(StringDecoder.decode(""), idType);
        } else ids = null;

        return ids;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Maps the TelephonyManager radio constant to a decoded name; an unknown constant or a missing
     * service gives null, which getDeviceInfo leaves out.
     */
    public String getPhoneType() {
        String phoneType = null;

        TelephonyManager manager;
        manager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));

        if (null != manager) {
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_CDMA:
                    phoneType = StringDecoder.decode("");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    phoneType = StringDecoder.decode("");
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    phoneType = StringDecoder.decode("");
                    break;
                case TelephonyManager.PHONE_TYPE_NONE:
                    phoneType = StringDecoder.decode("");
                    break;
                default:
                    phoneType = null;
                    break;
            }
        }

        return phoneType;
    }

    /**
     * Returns null only when the telephony service cannot be obtained; otherwise it passes on
     * whatever operator name the manager reports.
     */
    public String getNetworkOperator() {
        String networkOperator = null;

        TelephonyManager manager;

        manager = (TelephonyManager) context.getSystemService(StringDecoder.decode(""));

        if (null != manager)
            networkOperator = manager.getNetworkOperatorName();

        return networkOperator;
    }

    /**
     * Gets the device's connection type (wifi or mobile) when the network state can be read.
     */
    public String getConnectionType() {
        // The default is kept when permission is missing, there is no active network, or the
        // network is neither Wi-Fi nor mobile.
        String connectionType = StringDecoder.decode("");

        if (Utils.hasPermission(context, StringDecoder.decode(""))) {
            ConnectivityManager conn = (ConnectivityManager)
                    context.getSystemService(StringDecoder.decode(""));

            // getActiveNetworkInfo returns null when there is no default network, hence the null
            // check before reading the type.
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null && info.isConnectedOrConnecting()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                    connectionType = StringDecoder.decode("");
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    connectionType = StringDecoder.decode("");
                }
            }
        } else {
            // A missing permission is only logged as an error, and the default connection type is
            // returned.
            Log.e(StringDecoder.decode(""), StringDecoder.decode(""));

        }

        return connectionType;
    }
}
