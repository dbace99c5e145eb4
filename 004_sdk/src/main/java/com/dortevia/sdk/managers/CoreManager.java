/*
 * Sets up and coordinates the SDK as one eagerly created singleton that keeps the app key, the
 * current config payload and the debug state in shared fields. A successful initialize creates the
 * device info, network client and analytics tracker, loads a cached config and then asks the
 * server for a fresh one. Each config that arrives is stored, re-checks the debug state and
 * replays code-experiment requests that were queued while no config existed. Experiment lookups
 * pick the first variation whose id is listed in the config's items and fall back to baseline
 * values otherwise. In debug mode an app-state event opens a chain of bottom-aligned list dialogs
 * for choosing a variation or ending the session.
 */
package com.dortevia.sdk.managers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevia.sdk.ActivityLifecycleHandler;
import com.dortevia.sdk.JsonCache;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.analytics.AnalyticsTracker;
import com.dortevia.sdk.datatypes.ConfigPayload;
import com.dortevia.sdk.datatypes.DeviceInfo;
import com.dortevia.sdk.datatypes.JsonSection;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.network.SocketClient;
import com.dortevia.sdk.utils.GeneralUtils;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.StringDecryptor;
import com.dortevia.sdk.utils.UiUtils;
import com.dortevia.sdk.utils.promises.Promise;
import com.dortevia.sdk.utils.promises.PromiseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the core class of the SDK. Here we make sure everything is set up and
 * tied together to run the SDK. <br><br>
 * There's some helper classes here helping to keep this one focused: <br> <i>
 * {@link NetworkClient} for connecting to the servers<br>
 * {@link DeviceInfo} for the device info <br>
 * {@link SessionManager} for managing the session <br>
 * {@link AnalyticsTracker} for tracking events <br></i>
 * <br>The api will interface with this class and methods here to make sure each call is done properly.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CoreManager implements AppStateMonitor.AppStateListener {
    private String appKey; // <b><i>appKey</i></b> is the app key of the SDK user's app
    private boolean debuggable; // <b><i>debuggable</i></b> dictates whether the debug dialog and the socket connection are used
    private boolean lifecycleRegistered; // Are the life cycle callbacks registered
    private Context appContext; // We want a global access to context, to get any data, or other information we need
    private ConfigPayload experimentConfig; // Our config with all the experiments and their content
    private boolean initialized; // Did the SDK finish initializing?
    private boolean enabled; // Turns off the whole SDK
    /**
     * Set only from the options map passed to initialize; when true, app-state events never open
     * the debug dialog.
     */
    private boolean optedOut;
    /**
     * Becomes true once initialize receives a Boolean debuggable option, and from then on
     * updateDebugState leaves the debuggable field alone.
     */
    private boolean debugOverridden;
    /**
     * Taken from the options map when the value is a Date; nothing else in this class reads it.
     */
    private Date expiryDate;
    /**
     * Used as the Context for the toast shown when the debug dialog is opened without a config.
     */
    private Activity currentActivity;
    // The instance of the network client
    private NetworkClient networkClient = null;
    // The instance of the device info
    private DeviceInfo deviceInfo = null;
    // Instance of the Analytics Tracker
    private AnalyticsTracker analyticsTracker = null;
    // Singleton instance of this class
    private static final CoreManager instance = new CoreManager();

    private FragmentManager fragmentManager = null;

    /**
     * The instance is built when the class loads, so every caller shares the same fields,
     * including the pending-experiment list and the dialog references.
     */
    public static CoreManager getInstance() {
        return instance;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean getDebuggable() {
        return debuggable;
    }

    public void setLifecycleRegistered(boolean registered) {
        this.lifecycleRegistered = registered;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public ConfigPayload getExperimentConfig() {
        return experimentConfig;
    }

    public NetworkClient getNetworkClient() {
        return networkClient;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Only replaces the stored activity when a different object is passed; passing null clears it.
     */
    public void setCurrentActivity(Activity activity) {
        if (activity != currentActivity) {
            currentActivity = activity;
        }
    }

    /**
     * Private so the static instance is the only one; enabled starts true and every other flag
     * starts false.
     */
    private CoreManager() {
        appKey = null;
        debuggable = false;
        lifecycleRegistered = false;
        initialized = false;
        enabled = true;
        optedOut = false;
        debugOverridden = false;
        expiryDate = null;
        experimentConfig = null;
        appContext = null;
        currentActivity = null;
        fragmentManager = null;
    }

    /**
     * Order matters: the context and key are stored before updateDebugState runs, because that
     * method reads appContext. The option flags are applied before the cached and remote configs
     * are requested, and the app state monitor is started last.
     */
    public void initialize(Context context, String inAppKey, Map<String, Object> inOptions) {
        // This method will setup the manager, network client, and config store instances
        Log.d(StringDecryptor.decrypt(""),
                StringDecryptor.decrypt(""));

        // Returns before touching any field, so a call with a null context or key leaves the
        // manager uninitialized and its collaborators null.
        if (context == null || inAppKey == null) {
            Log.d(StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""));
            return;
        }

        // Without the required permission the method also stops here, before any field is
        // assigned.
        if (!GeneralUtils.hasPermission(context, StringDecryptor.decrypt(""))) {
            Log.w(StringDecryptor.decrypt(""),
                    StringDecryptor.decrypt(""));
            return;
        }

        Logger.debug(StringDecryptor.decrypt("")
                + inAppKey);

        // Assigned on every successful call, so a later call with another key replaces the key and
        // context and creates fresh collaborators.
        appKey = inAppKey;
        appContext = context;

        // Create our device info
        deviceInfo = new DeviceInfo(context);

        // Fires up the network client
        networkClient = new NetworkClient(context);

        // We can start our analytics tracker
        analyticsTracker = new AnalyticsTracker(context);

        // API 14+ provides activity life cycle callbacks; register them unless that was already done
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !lifecycleRegistered) {
            // lifecycleRegistered is set from outside through setLifecycleRegistered, so this
            // check prevents the callbacks from being registered twice.
            ActivityLifecycleHandler.register(context);
        }

        // The initial debug state is set only on the first successful call, and silently, so it
        // never starts a config fetch of its own.
        if (!initialized) {
            // Set the initial debug state without fetching the config again
            this.updateDebugState(true, null);
            initialized = true;
        }

        // Stays DEFAULT unless the options hold a server mode string that matches one of the known
        // values.
        NetworkClient.ServerMode serverMode = NetworkClient.ServerMode.DEFAULT;


        // Values of the wrong type are skipped without error, so the matching field keeps its
        // current value.
        if (inOptions != null) {
            Object debugObj = inOptions.get(StringDecryptor.decrypt(""));
            Object isDebuggable = inOptions.get(StringDecryptor.decrypt(""));
            Object expiryDateObj = inOptions.get(StringDecryptor.decrypt(""));
            Object optOutObj = inOptions.get(StringDecryptor.decrypt(""));
            Object serverModeObj = inOptions.get(StringDecryptor.decrypt(""));
            // An explicit debuggable option wins over the manifest flag, because debugOverridden
            // stops updateDebugState from changing the field later.
            if (isDebuggable != null && isDebuggable instanceof Boolean) {
                debuggable = (Boolean) isDebuggable;
                debugOverridden = true;
            }
            if (debugObj != null && debugObj instanceof Boolean) {
                boolean debug = (Boolean) debugObj;
                Logger.getInstance().setDebugEnabled(debug);
            }


            if (expiryDateObj != null && expiryDateObj instanceof Date) {
                expiryDate = (Date) expiryDateObj;
            }

            if (optOutObj != null && optOutObj instanceof Boolean) {
                optedOut = (Boolean) optOutObj;
            }

            // Two different strings both map to LOCAL; any other unrecognised string leaves the
            // mode at DEFAULT.
            if (serverModeObj != null && serverModeObj instanceof String) {
                String serverModeString = (String) serverModeObj;
                if (serverModeString.equals(StringDecryptor.decrypt(""))
                        || serverModeString.equals(StringDecryptor.decrypt(""))) {
                    serverMode = NetworkClient.ServerMode.LOCAL;
                } else if (serverModeString.equals(StringDecryptor.decrypt(""))) {
                    serverMode = NetworkClient.ServerMode.DEVELOPMENT;
                } else if (serverModeString.equals(StringDecryptor.decrypt(""))) {
                    serverMode = NetworkClient.ServerMode.STAGING;
                }
            }
        }
        // When disabled, the collaborators and options are already set up, but no server mode,
        // cache, network or monitor work begins.
        if (!enabled) {
            return;
        }

        networkClient.setServerMode(serverMode);

        analyticsTracker.restoreEvents();

        // The cached payload is used only when its user section holds a key equal to the current
        // app key. A cache without that user entry is ignored and left in place.
        JsonCache.getInstance().loadDefaultCache(new JsonCache.DataCallback() {
            @Override
            public void onDataResult(ConfigPayload configPayload, Exception e) {
                if (e != null) {
                    Logger.error(StringDecryptor.decrypt(""), e);
                } else if (configPayload != null) {
                    JSONObject user = configPayload.getUser();
                    if (user != null && user.has(StringDecryptor.decrypt(""))) {
                        String key;
                        try {
                            key = user.getString(StringDecryptor.decrypt(""));
                            // For example, a cache saved under key "A" that is read while
                            // initializing with "B" is cleared and not applied, so config from
                            // another app is never used.
                            if (key != null && !inAppKey.equals(key)) {
                                JsonCache.getInstance().clearDefaultCache();
                            } else {
                                // Applying the cache follows the same steps as a network success:
                                // store the payload, re-check debug state, then replay queued
                                // requests.
                                experimentConfig = configPayload;
                                updateDebugState(false, configPayload);
                                runPendingExperiments();
                            }
                        } catch (Exception ex) {
                            Logger.error(StringDecryptor.decrypt(""),
                                    ex);
                        }
                    }
                }
            }
        });

        // Kicks off a network request to make sure the latest config is always available
        fetchConfig(null, null);

        // Queue a default load event for this application
        this.getAnalyticsTracker().logEvent(StringDecryptor.decrypt(""));

        // Start the app state monitor
        appStateMonitor = new AppStateMonitor();
        // The manager is registered as the listener, so onAppStateEvent below is called back by
        // the monitor.
        appStateMonitor.setListener(this);
        appStateMonitor.start(context);

    }

    /**
     * Returns at once when disabled, leaving any promise neither resolved nor rejected. Otherwise
     * the network result either replaces the stored config and resolves the promise, or only logs
     * the error and rejects it.
     */
    public void fetchConfig(Map<String, Object> params, final Promise<?> promise) {
        if (!enabled) {
            // Don't do anything if we are disabled
            return;
        }
        networkClient.getConfig(params, new NetworkClient.ConfigCallback() {

            @Override
            public void onSuccess(ConfigPayload payload) {
                Logger.debug(StringDecryptor.decrypt(""));
                // The new payload is stored before pending experiments run, so they are resolved
                // against this config rather than queued again.
                experimentConfig = payload;

                // Not silent here, so a change in the debuggable flag triggers one more fetch.
                // That second fetch does not cause a third, because after the first call the flag
                // already matches.
                updateDebugState(false, payload);

                // Run all code experiments that are still pending.
                runPendingExperiments();

                // The socket connection is opened only in debug mode, after the config is stored
                // and queued experiments have run.
                if (debuggable) {
                    SocketClient.getInstance().connect();
                }
                if (promise != null) {
                    promise.resolve();
                }
            }

            @Override
            public void onError(Exception e) {
                // On failure the stored config is kept, so earlier experiment data stays in use.
                Logger.error(StringDecryptor.decrypt(""),
                        e);
                if (promise != null) {
                    promise.reject();
                }
            }
        });

    }

    /**
     * Example: debuggable is false and the app's manifest marks it debuggable. Then fetch is true,
     * debuggable becomes true, and a non-silent call fetches the config again. Nothing changes
     * once debuggable has been set by an option, and the configPayload argument is not read.
     */
    public void updateDebugState(boolean silent, ConfigPayload configPayload) {
        Context context = appContext;

        // Reads the debuggable bit from the application's manifest flags, so appContext must
        // already be set when this runs.
        boolean appDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (!debugOverridden) {
            boolean fetch = debuggable != appDebuggable;
            debuggable = appDebuggable;
            if (fetch && !silent) {
                fetchConfig(null, null);
            }
        }
    }

    /**
     * Also called from the debug dialog's end-session action, which drops requests still waiting
     * for a config.
     */
    public void clearPendingExperiments() {
        pendingExperiments.clear();
    }

    /**
     * Each entry is a two-key map holding a code key and its listener, stored while no config was
     * available.
     */
    private List<Map<String, Object>> pendingExperiments = new ArrayList<Map<String, Object>>();

    /**
     * Replays each queued request with pending set to false, then empties the list. Callers store
     * experimentConfig before calling this.
     */
    private void runPendingExperiments() {
        if (pendingExperiments.size() > 0) {
            //If there are any pending experiments run them now.
            for (Map<String, Object> pendingExperiment : pendingExperiments) {
                requestCodeExperiment((String) pendingExperiment.get(StringDecryptor.decrypt("")), false, (DorteviaCodeExperimentListener) pendingExperiment.get(StringDecryptor.decrypt("")));
            }
            clearPendingExperiments();
        }
    }

    /**
     * Delivers exactly one callback per accepted request: a variation name with its mapped values,
     * or baseline values. The exception is a request with no config and pending false, which is
     * queued and answered later.
     */
    public void requestCodeExperiment(String codeKey, boolean pending, DorteviaCodeExperimentListener experimentCallback) {
        if (!enabled) {
            // Don't do anything if we are disabled
            if (experimentCallback != null) {
                // When disabled, baseline is reported with a null map so the caller still gets an
                // answer.
                experimentCallback.baselineVariation(null);
            }
            return;
        }
        String pageName = null;
        Map<String, Object> baselineMap = null;
        /*
        Check the input data.
         */
        if (codeKey == null) {
            Logger.error(StringDecryptor.decrypt(""));
            if (experimentCallback != null) {
                experimentCallback.baselineVariation(null);
            }
            return;
        }
        // Without a listener there is nowhere to send a result, so the request is only logged and
        // dropped.
        if (experimentCallback == null) {
            Logger.error(StringDecryptor.decrypt(""));
            return;
        }
        // With no config and pending false, the key and listener are queued and answered once a
        // config arrives. With pending true, execution continues and ends in the baseline branch.
        if (experimentConfig == null) {
            if (!pending) {
                HashMap<String, Object> store = new HashMap<String, Object>();
                store.put(StringDecryptor.decrypt(""), codeKey);
                store.put(StringDecryptor.decrypt(""), experimentCallback);
                pendingExperiments.add(store);
                return;
            }
        }

        boolean foundExperiment = false;
        JsonSection app = null;
        JSONObject baselineVars = null;
        JSONArray jsonPageConfig = null;
        JsonSection variation = null;
        // Default name that is logged with the page name when no variation is matched.
        String variationName = StringDecryptor.decrypt("");

        try {

            /*
            Pull the experiments from the user app config.
             */
            if (experimentConfig != null && experimentConfig.getApp() != null) {
                // Looks up this code key's experiment section in the app part of the config; a
                // missing key leaves app null, so baseline is used.
                app = experimentConfig.getApp().contains(codeKey) ? experimentConfig.getApp().getSection(codeKey) : null;
            }

            /*
            Pull the experiment items and locate an experiment that is active for the users on this device.
             */
            if (app != null && experimentConfig.getItems() != null) {
                // The page name enables the analytics events below; they are skipped when it is
                // null.
                pageName = app.getString(StringDecryptor.decrypt(""));
                if (app.has(StringDecryptor.decrypt(""))) {
                    jsonPageConfig = app.getJSONArray(StringDecryptor.decrypt(""));
                }
                JsonSection vars = app.getSection(StringDecryptor.decrypt(""));

                // Baseline values are mapped first, so they are ready in case no variation matches
                // or a later JSON read fails.
                if ((vars != null) && (vars.contains(StringDecryptor.decrypt("")))) {
                    baselineVars = vars.getJSONObject(StringDecryptor.decrypt(""));
                    baselineMap = buildVariableMap(baselineVars, jsonPageConfig);
                }

                JSONArray variations = app.contains(StringDecryptor.decrypt("")) ? app.getJSONArray(StringDecryptor.decrypt("")) : null;
                if (variations != null) {
                    // Walks the variations in order and stops at the first one whose id appears in
                    // the config's items; later matches are ignored.
                    for (int i = 0; i < variations.length(); i++) {
                        JsonSection candidate = new JsonSection(variations.getJSONObject(i));
                        if (candidate == null) {
                            // Probably never would happen because we're getting the variation from the payload
                            continue;
                        }
                        // A variation with no id field is skipped, and so is one whose id is not
                        // in the items list.
                        if ((candidate.contains(StringDecryptor.decrypt(""))) && (GeneralUtils.jsonArrayContains(experimentConfig.getItems(), candidate.getString(StringDecryptor.decrypt(""))))) {
                            // This experiment is active for this user
                            variation = candidate;
                            variationName = variation.getString(StringDecryptor.decrypt(""));
                            break;
                        }
                    }
                }
            } else {
                if (app != null) {
                    Logger.debug(StringDecryptor.decrypt("")
                            + codeKey + StringDecryptor.decrypt(""));
                }
            }

            if (variation != null) {
                JsonSection vars = variation.contains(StringDecryptor.decrypt("")) ? variation.getSection(StringDecryptor.decrypt("")) : null;
                String vName = variation.getString(StringDecryptor.decrypt(""));
                if (vName != null) {
                    Logger.debug(StringDecryptor.decrypt("")
                            + vName + StringDecryptor.decrypt("")
                            + codeKey);
                    // Returning inside try still runs finally, but foundExperiment is true by
                    // then, so the baseline callback is skipped.
                    experimentCallback.experimentVariation(vName, buildVariableMap(vars, jsonPageConfig));
                    foundExperiment = true;
                    if (pageName != null && variationName != null) {
                        analyticsTracker.logEvent(pageName, variationName);
                    }
                    return;
                }
            }
        } catch (JSONException e) {
            // A malformed section is logged rather than thrown, and finally then reports baseline
            // with whatever baselineMap held at that point, possibly null.
            Logger.error(StringDecryptor.decrypt(""),
                    e);
        } finally {
            // Runs on every path where no variation was delivered, so the listener is always
            // answered, including after a JSON error.
            if (!foundExperiment) {
                Logger.debug(StringDecryptor.decrypt("")
                        + codeKey);
                experimentCallback.baselineVariation(baselineMap);
                if (pageName != null && variationName != null) {
                    analyticsTracker.logEvent(pageName, variationName);
                }
            }
        }
    }

    /**
     * Renames config variables using the page's key/name pairs. Example: vars {"k1": 5} and array
     * [{key "k1", name "speed"}] give {"speed": 5}. Entries that lack either field, or whose key
     * is missing from vars, are skipped, and a null array gives an empty map.
     */
    private Map<String, Object> buildVariableMap(JSONObject vars, JSONArray jsonArray) throws JSONException {
        Map<String, Object> variation = new HashMap<String, Object>();
        JsonSection item;
        String localKey, localName;
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            localKey = null;
            localName = null;

            item = new JsonSection(jsonArray.getJSONObject(i));
            if (item.contains(StringDecryptor.decrypt(""))) {
                localKey = item.getString(StringDecryptor.decrypt(""));
            }
            if (item.contains(StringDecryptor.decrypt(""))) {
                localName = item.getString(StringDecryptor.decrypt(""));
            }
            if (localKey != null && localName != null) {
                if (vars != null && vars.has(localKey)) {
                    // If two entries share a name, the later one overwrites the earlier value in
                    // the map.
                    variation.put(localName, vars.get(localKey));
                }
            }
        }
        return variation;
    }

    /**
     * The page and variation ids are sent as request parameters with a config fetch. The session
     * and tracker are updated only after the server answers with success.
     */
    public void saveVariation(String pageId, String variationId, final String codeKey, final String variationName) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(StringDecryptor.decrypt(""), pageId);
        params.put(StringDecryptor.decrypt(""), variationId);

        Promise<Object> promise = new Promise<Object>();
        promise.addListener(new PromiseListener<Object>() {
            @Override
            public void onResolved() {
                // Runs only when the promise resolves, that is after a successful fetch, so a
                // failed request leaves the session's variation unchanged.
                SessionManager.getInstance().setVariation(codeKey, variationName);
                VariationTracker.getInstance().onVariationChanged(variationName);
                super.onResolved();
            }
        });

        getInstance().fetchConfig(params, promise);

    }

    private AppStateMonitor appStateMonitor;

    /**
     * Called by the app state monitor registered in initialize.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAppStateEvent() {
        // Lets display a dialog to toggle the variations available
        Logger.debug(StringDecryptor.decrypt(""));

        // The dialog opens only in debug mode, for users who have not opted out, and never while
        // one of the three dialogs is already on screen.
        if (!isDialogShowing() && !optedOut && getDebuggable()) {
            showDebugDialog();
        }
    }

    /**
     * Posts to the main looper so the dialogs are built and shown on the UI thread, whatever
     * thread the app-state event came from.
     */
    public void showDebugDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Two fixed choices: index 0 opens the page list and index 1 ends the session.
                String[] listItems = new String[]{StringDecryptor.decrypt(""), StringDecryptor.decrypt("")};
                rootDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), listItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Show them a list of available pages
                                if (experimentConfig != null) {
                                    // Builds the page list from the current config; choosing a
                                    // page opens a third dialog listing that page's items.
                                    experimentDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), experimentConfig.getPageNames(true), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, final int pageIndex) {
                                            // We want now a list of the experiment variations in the page

                                            variationDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), experimentConfig.getPageItems(pageIndex), new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int variationIndex) {
                                                    // The page is found again by the id at the chosen
                                                    // index, and the variation by the text of the tapped
                                                    // row, so both lists must stay in the same order as
                                                    // the config.
                                                    String pageId = ((JSONObject) experimentConfig.getPages().opt(pageIndex)).optString(StringDecryptor.decrypt(""));
                                                    JSONObject page = experimentConfig.findPage(pageId);
                                                    String variationName = variationDialog.getListView().getItemAtPosition(variationIndex).toString();
                                                    JSONObject variation = experimentConfig.findItem(page, variationName);
                                                    // For one special variation name the name itself is
                                                    // sent as the variation id; for any other name the
                                                    // id is read from the found item.
                                                    saveVariation(page.optString(StringDecryptor.decrypt("")), (variationName.equals(StringDecryptor.decrypt("")) ? variationName : variation.optString(StringDecryptor.decrypt(""))), pageId, variationName);
                                                }
                                            }).create();
                                            // Returns true for every key, so the variation dialog
                                            // consumes all key events; back closes it and reopens
                                            // the page list.
                                            variationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                                     KeyEvent event) {
                                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                        variationDialog.dismiss();
                                                        experimentDialog.show();
                                                    }
                                                    return true;
                                                }
                                            });
                                            // The variation dialog is shown before the page list
                                            // is hidden, and gravity is set after show.
                                            variationDialog.show();
                                            experimentDialog.dismiss();
                                            UiUtils.setDialogGravity(variationDialog, Gravity.BOTTOM);
                                        }

                                    }).create();

                                    // Dismissing before show keeps a single visible instance of
                                    // the page list, and the root menu is closed after the list
                                    // appears.
                                    experimentDialog.dismiss();
                                    experimentDialog.show();
                                    rootDialog.dismiss();
                                    UiUtils.setDialogGravity(experimentDialog, Gravity.BOTTOM);
                                } else {

                                    try {
                                        // Any exception while building or showing the toast is
                                        // swallowed, so a missing config only shows this message,
                                        // or nothing.
                                        Toast errorToast = Toast.makeText(currentActivity, StringDecryptor.decrypt(""), Toast.LENGTH_LONG);
                                        // Text toasts have no view from Android 11 on.
                                        TextView text = errorToast.getView() == null ? null : (TextView) errorToast.getView().findViewById(android.R.id.message);
                                        if (text != null) {
                                            text.setGravity(Gravity.CENTER);
                                        }
                                        errorToast.show();
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 1:
                                // End the session, refresh the config and deactivate the session
                                SessionManager.getInstance().endSession();
                                // Ends the session, requests a fresh config, marks the session
                                // inactive and drops queued experiment requests.
                                CoreManager.getInstance().fetchConfig(null, null);

                                SessionManager.getInstance().setActive(false);
                                pendingExperiments.clear();
                                break;
                            default:
                                break;
                        }
                    }


                }).create();
                // The root menu is dismissed and then shown again, so a single copy is visible at
                // the bottom of the screen.
                UiUtils.setDialogGravity(rootDialog, Gravity.BOTTOM);
                rootDialog.dismiss();
                rootDialog.show();
            }
        });

    }

    /**
     * All three dialogs are package-visible fields, so the back-key handler, dismissDialogs and
     * isDialogShowing share the same instances.
     */
    AlertDialog rootDialog;
    AlertDialog experimentDialog;
    AlertDialog variationDialog;

    /**
     * Each dialog is checked for null and visibility on its own, so calling this before any dialog
     * exists does nothing.
     */
    public void dismissDialogs() {
        if (rootDialog != null && rootDialog.isShowing())
            rootDialog.dismiss();
        if (experimentDialog != null && experimentDialog.isShowing())
            experimentDialog.dismiss();
        if (variationDialog != null && variationDialog.isShowing())
            variationDialog.dismiss();
    }

    /**
     * True if any of the three dialogs is showing; onAppStateEvent uses this to avoid opening a
     * second menu.
     */
    private boolean isDialogShowing() {
        return UiUtils.isDialogShowing(rootDialog) || UiUtils.isDialogShowing(experimentDialog) || UiUtils.isDialogShowing(variationDialog);
    }
}
