/*
 * Collects facts about the host app, the device, its locale, screen, carrier and network, and any
 * active experiment into a flat key-value map for the SDK. The constructor reads the package
 * details and display metrics once and keeps them. toMap rebuilds everything else on each call: it
 * calls getNetworkOperator, getPhoneType, getDeviceId and getConnectionType, and reads the shared
 * DorteviaManager singleton for the debug flag, the app key and the experiment config. Most
 * optional entries are left out when their source is null rather than stored as null.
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
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.MiscUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private final Context context;
    private final String appName;
    private final String processName;
    private final String versionName;
    /**
     * Filled in place by the constructor from the default display, so the density and pixel sizes
     * are those at construction time and are not refreshed later.
     */
    private final DisplayMetrics displayMetrics;
    /**
     * Boxed so that a failed package lookup can leave it null and toMap can skip the entry.
     */
    private final Integer versionCode;

    public DeviceInfo(final Context context){
        this.context = context;
        PackageManager pm = context.getPackageManager();
        String _appName = null;
        String _processName = null;
        String _versionName = null;
        Integer _versionCode = null;

        // Both lookups use this app's own package name with no flags. If either throws
        // NameNotFoundException, the four package-derived values stay null, a warning is logged,
        // and construction still goes on to the display metrics.
        try{
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(),0);
            ApplicationInfo ainfo = pm.getApplicationInfo(context.getPackageName(), 0);
            _appName = ainfo != null ? pm.getApplicationLabel(ainfo).toString() : ainfo.processName;
            _processName = ainfo.processName;
            _versionName = pinfo.versionName;
            _versionCode = pinfo.versionCode;
        }catch(android.content.pm.PackageManager.NameNotFoundException e){
            Log.w(
                CipherHelper.decrypt(""),
                CipherHelper.decrypt("") + e.toString()
            );
        }

        this.appName = _appName;
        this.processName = _processName;
        this.versionName = _versionName;
        this.versionCode = _versionCode;
        this.displayMetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context.getSystemService(CipherHelper.decrypt(""));
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    }

    public void appendTo(final StringBuilder sb){
        // Builds a fresh map on every call, so live values such as the connection type and the
        // device ID are looked up again each time before MiscUtils.appendEntries writes them into
        // sb.
        MiscUtils.appendEntries(this.toMap(),sb);
    }


    // Method to put device info into an attrs map
    public Map<String,Object> toMap()
    {
        final Map<String,Object> attrs = new HashMap<String, Object>();
        final DorteviaManager dorteviaManager = DorteviaManager.getInstance();

        // Basic
        attrs.put(CipherHelper.decrypt(""), (dorteviaManager.isDebuggable() ? CipherHelper.decrypt("") : CipherHelper.decrypt("")) );
        if(dorteviaManager.getAppKey() != null){
            attrs.put(CipherHelper.decrypt(""), DorteviaManager.getInstance().getAppKey());
        }
        if(appName != null) {
            attrs.put(CipherHelper.decrypt(""), appName);
        }

        // Version name & code
        if(versionName != null){
            attrs.put(CipherHelper.decrypt(""), versionName);
        }
        if(versionCode != null){
            attrs.put(CipherHelper.decrypt(""), versionCode);
        }

        attrs.put(CipherHelper.decrypt(""), CipherHelper.decrypt(""));

        // OS Version & Device Details
        attrs.put(CipherHelper.decrypt(""), CipherHelper.decrypt(""));
        // Each Build field falls back to a fixed default when null, so these four entries are
        // always present.
        attrs.put(CipherHelper.decrypt(""), Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : CipherHelper.decrypt(""));
        attrs.put(CipherHelper.decrypt(""), Build.MANUFACTURER == null ? CipherHelper.decrypt("") : Build.MANUFACTURER);
        attrs.put(CipherHelper.decrypt(""), Build.BRAND == null ? CipherHelper.decrypt("") : Build.BRAND);
        attrs.put(CipherHelper.decrypt(""), Build.MODEL == null ? CipherHelper.decrypt("") : Build.MODEL);

        // Language & Country
        attrs.put(CipherHelper.decrypt(""), Locale.getDefault().getLanguage());
        attrs.put(CipherHelper.decrypt(""), Locale.getDefault().getISO3Language());
        attrs.put(CipherHelper.decrypt(""), Locale.getDefault().getCountry());
        attrs.put(CipherHelper.decrypt(""), Locale.getDefault().getISO3Country());

        // Screen Specs
        attrs.put(CipherHelper.decrypt(""), displayMetrics.densityDpi);
        attrs.put(CipherHelper.decrypt(""), displayMetrics.heightPixels);
        attrs.put(CipherHelper.decrypt(""), displayMetrics.widthPixels);

        // Carrier
        final String networkOperator = getNetworkOperator();
        if(networkOperator != null){
            attrs.put(CipherHelper.decrypt(""), networkOperator);
        }

        // Phone Type
        final String phoneType = getPhoneType();
        if(phoneType != null){
            attrs.put(CipherHelper.decrypt(""), phoneType);
        }

        // Device ID
        final Map<String,String> deviceId = getDeviceId();
        // getDeviceId returns either null or a map holding both the ID and the type of source it
        // came from. Each is copied into attrs under its own key.
        if (deviceId != null){
            attrs.put(CipherHelper.decrypt(""), deviceId.get(CipherHelper.decrypt("")));
            attrs.put(CipherHelper.decrypt(""), deviceId.get(CipherHelper.decrypt("")));
        }

        // Connection Type
        attrs.put(CipherHelper.decrypt(""), getConnectionType());

        // Experiment entries are added only when the manager holds a record. Header and config
        // values are added only if their JSON object exists and has the key.
        final ExperimentRecord experimentRecord = dorteviaManager.getConfig();
        if (experimentRecord != null) {
            final JSONObject jsonHeader = experimentRecord.getHeader();
            final JSONObject jsonConfig = experimentRecord.getConfig();
            final String experimentName = experimentRecord.getName();

            if (jsonHeader != null && jsonHeader.has(CipherHelper.decrypt(""))){
                // A JSONException here is logged and only this entry is skipped; the rest of the
                // map is still built.
                try {
                    attrs.put(CipherHelper.decrypt(""), jsonHeader.getString(CipherHelper.decrypt("")));
                } catch (JSONException e){
                    Logger.error(
                            CipherHelper.decrypt(""),
                            e
                    );
                }
            }
            if (jsonConfig != null && jsonConfig.has(CipherHelper.decrypt(""))){
                // Handled the same way as the header value above.
                try {
                    attrs.put(CipherHelper.decrypt(""), jsonConfig.getString(CipherHelper.decrypt("")));
                } catch (JSONException e){
                    Logger.error(
                            CipherHelper.decrypt(""),
                            e
                    );
                }
            }
            if (experimentName != null){
                attrs.put(CipherHelper.decrypt(""), experimentName);
            }
        }

        return attrs;
    }


    /**
     * Tries three sources in order and stops at the first that yields an ID: the telephony service
     * (only with the checked permission), then the build serial (Gingerbread or later), then a
     * secure settings value. Returns null only when all of them give null.
     */
    public Map<String,String> getDeviceId() {
        Map<String,String> deviceInfo = new HashMap<String, String>();
        String deviceId = null;
        String deviceIdType = null;

        if (MiscUtils.hasPermission(
            context,
            CipherHelper.decrypt("")
        )) {
            final TelephonyManager manager = (TelephonyManager)context.getSystemService(CipherHelper.decrypt(""));
            // A SecurityException is swallowed, which leaves deviceId null so that the serial
            // fallback runs.
            try {
                deviceId = manager.getDeviceId();
            } catch (SecurityException e) {
                // Apps without privileged access may not read it on current platform versions
            }
            // The type is set even if the read failed. Because deviceId is still null in that
            // case, a later tier overwrites it, so the returned type always names the source that
            // produced the ID.
            deviceIdType = CipherHelper.decrypt("");
        }

        // Get the deviceId from Serial if TelephonyManager fails.
        if(deviceId == null){
            // Below Gingerbread this tier is skipped and control goes straight to the secure
            // settings fallback.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                deviceId = getSerial();
                deviceIdType = CipherHelper.decrypt("");
                // A serial equal to a fixed sentinel, compared ignoring case, is discarded so that
                // the next tier is tried.
                if(deviceId.equalsIgnoreCase(CipherHelper.decrypt(""))) {
                    deviceId = null;
                }
            }
        }

        // If all else fails, fall back to the secure settings value
        if(deviceId == null){
            // The last tier. If this also gives null, the method returns null and toMap adds no ID
            // entries.
            deviceId = android.provider.Settings.Secure.getString(
                context.getContentResolver(),
                CipherHelper.decrypt("")
            );
            deviceIdType = CipherHelper.decrypt("");
        }

        if(deviceId != null) {
            deviceInfo.put(CipherHelper.decrypt(""), deviceId);
            deviceInfo.put(CipherHelper.decrypt(""), deviceIdType);
            return deviceInfo;
        }else{
            return null;
        }
    }

    /**
     * Limited to Gingerbread and later. getDeviceId checks SDK_INT before calling it.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getSerial(){
        return Build.SERIAL;
    }

    public String getPhoneType(){
        String type = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(CipherHelper.decrypt(""));
        if(null != manager){
            // Four known phone types map to fixed labels. Any other value leaves type null, so
            // toMap omits the entry.
            switch (manager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    type = CipherHelper.decrypt("");
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    type = CipherHelper.decrypt("");
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    type = CipherHelper.decrypt("");
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    type = CipherHelper.decrypt("");
                    break;
                default:
                    type = null;
                    break;
            }
        }

        return type;
    }

    public String getNetworkOperator(){
        String operator = null;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(CipherHelper.decrypt(""));
        if (null != manager) {
            operator = manager.getNetworkOperatorName();
        }
        return operator;
    }

    public String getConnectionType(){
        // This default is returned when the permission is missing, when there is no active
        // network, when the network is not connected or connecting, or when it is neither Wi-Fi
        // nor mobile. For example, a connected network of some other type still yields the
        // default.
        String type = CipherHelper.decrypt("");
        if(MiscUtils.hasPermission(context, CipherHelper.decrypt(""))) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CipherHelper.decrypt(""));
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    type = CipherHelper.decrypt("");
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = CipherHelper.decrypt("");
                }
            }
        } else {
            // Without the permission, no connectivity query is made; an error is logged and the
            // default is returned.
            Log.e(
                CipherHelper.decrypt(""),
                CipherHelper.decrypt("")
            );
        }
        return type;
    }

}
