/*
 * Central singleton that sets up device info, networking and analytics, holds the latest
 * experiment record and answers variation requests against it. initialize stores the app key and
 * parses the options. It then restores queued analytics, loads a cached record and fetches a fresh
 * one. fetchConfig replaces config on success, re-checks the debug flag and replays requests that
 * getExperimentVariation queued while no config was present. getExperimentVariation reports the
 * first listed option whose id appears in the config's option set, or the baseline, to the
 * listener and logs an analytics event. A shake in a debuggable, non-opted-out app opens a chain
 * of list dialogs on the main thread; a pick there is requested from the server through
 * trackVariation and then applied.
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevia.sdk.ActivityTracker;
import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.analytics.AnalyticsEventQueue;
import com.dortevia.sdk.datatypes.DataBlock;
import com.dortevia.sdk.datatypes.DeviceInfo;
import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.network.NetworkManager;
import com.dortevia.sdk.network.SocketManager;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.MiscUtils;
import com.dortevia.sdk.utils.StringDecryptor;
import com.dortevia.sdk.utils.UiUtils;
import com.dortevia.sdk.utils.promises.DelayedAction;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DorteviaManager implements ShakeDetector.OnShakeListener {
    /**
     * Created eagerly when the class loads, so getInstance never returns null; every field keeps
     * the constructor's values until initialize runs.
     */
    private static final DorteviaManager INSTANCE = new DorteviaManager();

    public static DorteviaManager getInstance() {
        return INSTANCE;
    }

    private NetworkManager networkManager;

    private DeviceInfo deviceInfo;


    private AnalyticsEventQueue analyticsManager;


    private String appKey;

    /**
     * Mirrors the application's debuggable flag unless an option overrides it; it gates the shake
     * menu and the socket connection after a config fetch.
     */
    private boolean debuggable;
    /**
     * Set from outside through setStarted; while true, initialize skips registering the activity
     * tracker.
     */
    private boolean started;
    /**
     * Makes the first, silent debug-state sync happen only once even if initialize is called
     * again.
     */
    private boolean initialized;
    private boolean paused;
    /**
     * Checked in initialize after the options are parsed, in fetchConfig and in
     * getExperimentVariation; when false those return early, and variation requests get the
     * baseline with null values.
     */
    private boolean enabled;
    /**
     * Read from options; when true, a shake never opens the developer menu.
     */
    private boolean optOut;
    /**
     * Set when options carry a Boolean debug value, after which updateDebugState no longer
     * overwrites debuggable.
     */
    private boolean debugOverride;

    private Date lastUpdated;

    /**
     * Most recent experiment record, from the cache or the network; it is null until one arrives,
     * and while it is null, non-forced variation requests are queued.
     */
    private ExperimentRecord config;

    private Context appContext;

    private ShakeDetector shakeDetector;

    /**
     * Used as the context for the toast shown when the shake menu is opened without a config.
     */
    private Activity currentActivity;
    private FragmentManager fragmentManager;

    private DorteviaManager() {
        networkManager = null;
        deviceInfo = null;
        analyticsManager = null;
        appKey = null;
        debuggable = false;
        started = false;
        initialized = false;
        paused = false;
        enabled = true;
        optOut = false;
        debugOverride = false;
        lastUpdated = null;
        config = null;
        appContext = null;
        currentActivity = null;
        fragmentManager = null;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ExperimentRecord getConfig() {
        return config;
    }

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public AnalyticsEventQueue getAnalyticsManager() {
        return analyticsManager;
    }

    public Context getContext() {
        return appContext;
    }

    /**
     * @return the current activity
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Sets the current activity.
     *
     * @param act the activity
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setCurrentActivity(Activity act) {
        // Only a change of activity does any work, so passing the same activity again leaves state
        // untouched. A null act throws inside the try, the exception is swallowed, and the current
        // activity becomes null.
        if (act != currentActivity) {
            try {
                FragmentManager fm = act.getFragmentManager();
                attachFragmentManager(fm);
            } catch (Exception ignored) {
            }

            currentActivity = act;
            // The support-library tracker is only given activities that extend FragmentActivity;
            // other activities just become current.
            if (currentActivity instanceof FragmentActivity) {
                FragmentActivity fa = (FragmentActivity) currentActivity;
                if (fa.getSupportFragmentManager() != null) {
                    FragmentActivityTracker.getInstance().setActivity(fa);
                }
            }
        }
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void attachFragmentManager(FragmentManager fm) {
    }

    /**
     * Returns early, leaving all state untouched, when context or token is null or the permission
     * check fails. Every later step relies on appContext, deviceInfo and the three managers being
     * set here first.
     */
    public void initialize(Context context, String appToken, final Map<String, Object> options) {
        Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));

        if (context == null || appToken == null) {
            Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return;
        }

        if (!MiscUtils.hasPermission(context, StringDecryptor.decrypt(""))) {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return;
        }

        Logger.debug(StringDecryptor.decrypt("") + appToken);

        this.appKey = appToken;


        this.appContext = context;

        this.deviceInfo = new DeviceInfo(context);
        this.networkManager = new NetworkManager(context);
        this.analyticsManager = new AnalyticsEventQueue(context);

        // Activity lifecycle tracking is registered only on Ice Cream Sandwich or newer, and not
        // once setStarted(true) has been called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !started) {
            ActivityTracker.register(context);
        }

        // The first sync is silent, so it cannot start a config request before the options below
        // have chosen the server.
        if (!initialized) {
            updateDebugState(true, null);
            initialized = true;
        }

        NetworkManager.Server server = NetworkManager.Server.DEFAULT;

        //Read in the options from the dictionary
        Object loggingEnabled = null, debugEnabled = null, optedOut = null;
        Object updated = null;
        Object env = null;

        // Each option is applied only when it is present with the expected type. A missing or
        // wrongly typed value keeps the current setting, so a String "true" for the debug flag is
        // ignored.
        if (options != null) {
            loggingEnabled = options.get(StringDecryptor.decrypt(""));
            debugEnabled = options.get(StringDecryptor.decrypt(""));
            updated = options.get(StringDecryptor.decrypt(""));
            optedOut = options.get(StringDecryptor.decrypt(""));
            env = options.get(StringDecryptor.decrypt(""));
        }

        if (debugEnabled != null && debugEnabled instanceof Boolean) {
            debuggable = (Boolean) debugEnabled;
            debugOverride = true;
        }
        if (loggingEnabled != null && loggingEnabled instanceof Boolean) {
            Logger.getInstance().setEnabled((Boolean) loggingEnabled);
        }
        if (updated != null && updated instanceof Date) {
            lastUpdated = (Date) updated;
        }
        if (optedOut != null && optedOut instanceof Boolean) {
            optOut = (Boolean) optedOut;
        }
        // Environment names that match none of the three comparisons keep the default server
        // chosen above.
        if (env != null && env instanceof String) {
            String envName = (String) env;
            if (envName.equals(StringDecryptor.decrypt("")) || envName.equals(StringDecryptor.decrypt(""))) {
                server = NetworkManager.Server.ALTERNATE;
            } else if (envName.equals(StringDecryptor.decrypt(""))) {
                server = NetworkManager.Server.SECONDARY;
            } else if (envName.equals(StringDecryptor.decrypt(""))) {
                server = NetworkManager.Server.TERTIARY;
            }
        }

        // Options are recorded even when disabled, but no server change, analytics restore, cache
        // load, fetch or shake detection starts.
        if (!enabled) {
            return;
        }

        networkManager.setServer(server);

        // Queued analytics events are restored before the tracking call below adds a new one.
        analyticsManager.restoreEvents();

        // A cached record is adopted only if its header names the same app key as the token. A
        // record saved under a different key clears the cache instead, and a header without that
        // entry is ignored. On adoption, debug state is re-checked and the queued variation
        // requests run against the record.
        CacheStore.getInstance().loadDataType(
                new CacheStore.DataTypeCallback() {
                    @Override
                    public void onResult(ExperimentRecord experiment, Exception e) {
                        if (e != null) {
                            Logger.error(StringDecryptor.decrypt(""), e);
                        } else if (experiment != null) {
                            JSONObject header = experiment.getHeader();
                            if (header != null && header.has(StringDecryptor.decrypt(""))) {
                                try {
                                    String oldAppKey = header.getString(StringDecryptor.decrypt(""));
                                    if (oldAppKey != null && !appToken.equals(oldAppKey)) {
                                        CacheStore.getInstance().clearCache();
                                    } else {
                                        config = experiment;
                                        updateDebugState(false, experiment);
                                        runPendingExperiments();
                                    }
                                } catch (Exception e2) {
                                    Logger.error(StringDecryptor.decrypt(""), e2);
                                }
                            }
                        }
                    }
                }
        );

        // Started without waiting for the cache result; whichever of the two callbacks assigns
        // config last decides the record in use.
        fetchConfig(null, null);

        getAnalyticsManager().track(StringDecryptor.decrypt(""));

        // The listener is this manager, so onShake decides whether a shake opens the menu.
        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(this);
        shakeDetector.start(context);
    }

    /**
     * options go to the request as given, null for a plain fetch. When action is supplied it is
     * resolved on success and rejected on failure, so callers such as trackVariation can chain
     * work onto the fetch.
     */
    public void fetchConfig(final Map<String, Object> options, final DelayedAction<?> action) {
        if (!enabled) {
            return;
        }

        networkManager.requestConfig(
                options,
                new NetworkManager.ConfigCallback() {
                    @Override
                    public void onSuccess(ExperimentRecord record) {
                        Logger.debug(StringDecryptor.decrypt(""));
                        // config must be assigned before the pending requests run, otherwise they
                        // would find no config and be queued again.
                        config = record;
                        updateDebugState(false, record);
                        runPendingExperiments();
                        // The live socket is opened only when debuggable is true, whether from the
                        // application flag or the debug option.
                        if (debuggable) SocketManager.getInstance().connect();
                        if (action != null) action.resolve();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Logger.error(StringDecryptor.decrypt(""), e);
                        if (action != null) action.reject();
                    }
                });
    }

    /**
     * Derives debug state from the FLAG_DEBUGGABLE bit and needs appContext, so it can only run
     * after initialize has stored the context. An explicit debug option makes it a no-op. Example:
     * debuggable starts false in a debuggable app, so the silent first call sets it true without
     * fetching. Later calls compare true with true and refetch nothing while the flags stay the
     * same.
     */
    public void updateDebugState(boolean silent, ExperimentRecord config) {
        boolean debugNow = (0 != (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!debugOverride) {
            boolean reloadConfig = debuggable != debugNow;
            debuggable = debugNow;

            if (reloadConfig && !silent) {
                fetchConfig(null, null);
            }
        }
    }


    public void clearPendingExperiments() {
        pendingExperiments.clear();
    }


    /**
     * Each entry holds an experiment name and its listener under two fixed keys. Entries are added
     * while config is null and removed by runPendingExperiments, clearPendingExperiments or the
     * shake menu's reset choice.
     */
    private List<Map<String, Object>> pendingExperiments = new ArrayList<Map<String, Object>>();

    /**
     * Callers assign config just before calling this, so the replayed requests can resolve instead
     * of queueing again. The list is cleared after the loop, not inside it.
     */
    private void runPendingExperiments() {
        if (pendingExperiments.size() > 0) {
            for (Map<String, Object> pending : pendingExperiments) {
                String pendingName = (String) pending.get(StringDecryptor.decrypt(""));
                DorteviaCodeExperimentListener pendingListener = (DorteviaCodeExperimentListener) pending.get(StringDecryptor.decrypt(""));
                getExperimentVariation(pendingName, false, pendingListener);
            }
            pendingExperiments.clear();
        }
    }

    /**
     * A call that passes the checks gives the listener exactly one callback. experimentVariation
     * fires when an active option with a name is found; otherwise the finally block calls
     * baselineVariation, which also happens after a JSONException.
     */
    public void getExperimentVariation(final String experimentName, final boolean forceDownload, final DorteviaCodeExperimentListener listener) {
        if (!enabled) {
            if (listener != null) listener.baselineVariation(null);
            return;
        }

        if (experimentName == null) {
            Logger.warn(StringDecryptor.decrypt(""));
            if (listener != null) listener.baselineVariation(null);
            return;
        } else if (listener == null) {
            Logger.warn(StringDecryptor.decrypt(""));
            return;
        } else if (config == null && !forceDownload) {
            Map<String, Object> pending = new HashMap<String, Object>();
            pending.put(StringDecryptor.decrypt(""), experimentName);
            pending.put(StringDecryptor.decrypt(""), listener);
            pendingExperiments.add(pending);
            return;
        }

        DataBlock settings = null;

        //Defaults if this is baseline
        DataBlock active = null;
        Map<String, Object> variation = null;
        // optionId keeps this default unless an option is matched below, and a baseline event is
        // then logged with it.
        String experimentId = null, optionId = StringDecryptor.decrypt("");

        JSONArray optionValues = null;

        boolean executed = false;

        try {
            //Get the settings
            if (config != null && config.getSettings() != null) {
                settings = config.getSettings().hasValue(experimentName) ? config.getSettings().getDataBlock(experimentName) : null;
            }

            // Options are matched only when the config also carries its own option set; without
            // one the experiment falls through to the baseline.
            if (settings != null && config.getOptions() != null) {
                experimentId = settings.getString(StringDecryptor.decrypt(""));

                if (settings.has(StringDecryptor.decrypt(""))) {
                    optionValues = settings.getJSONArray(StringDecryptor.decrypt(""));
                }

                // The baseline's values are mapped up front so the finally block can pass them to
                // baselineVariation if no option wins.
                DataBlock baseline = settings.getDataBlock(StringDecryptor.decrypt(""));
                if (baseline != null && baseline.hasValue(StringDecryptor.decrypt(""))) {
                    variation = buildVariationMap(baseline.getJSONObject(StringDecryptor.decrypt("")), optionValues);
                }

                JSONArray options = settings.hasValue(StringDecryptor.decrypt("")) ? settings.getJSONArray(StringDecryptor.decrypt("")) : null;

                // The first option, in array order, whose id appears in the config's option set
                // wins; the break leaves later matches unchecked.
                if (options != null) {
                    for (int x = 0; x < options.length(); x++) {
                        DataBlock option = new DataBlock(options.getJSONObject(x));
                        if (option.hasValue(StringDecryptor.decrypt(""))) {
                            String optionValueId = option.getString(StringDecryptor.decrypt(""));
                            if (MiscUtils.jsonContains(config.getOptions(), optionValueId)) {
                                //Use this option
                                active = option;
                                optionId = active.getString(StringDecryptor.decrypt(""));
                                break;
                            }
                        }
                    }
                }
            } else {
                if (settings != null) {
                    Logger.debug(StringDecryptor.decrypt("") + experimentName + StringDecryptor.decrypt(""));
                }
            }

            // An active option without a name is not reported as a variation, so the finally block
            // reports the baseline instead.
            if (active != null) {
                DataBlock values = active.hasValue(StringDecryptor.decrypt("")) ? active.getDataBlock(StringDecryptor.decrypt("")) : null;
                String optionName = active.getString(StringDecryptor.decrypt(""));

                if (optionName != null) {
                    Logger.debug(StringDecryptor.decrypt("") + optionName + StringDecryptor.decrypt("") + experimentName);
                    listener.experimentVariation(optionName, buildVariationMap(values, optionValues));

                    executed = true;

                    // The event is logged once per request: here for a chosen option, or in the
                    // finally block for the baseline. It is never logged in both places, because
                    // executed is already true when this line runs.
                    if (experimentId != null && optionId != null) {
                        analyticsManager.trackStringEvent(experimentId, optionId);
                    }
                }

            }

        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        } finally {
            if (!executed) {
                Logger.debug(StringDecryptor.decrypt("") + experimentName);
                listener.baselineVariation(variation);

                if (experimentId != null && optionId != null) {
                    analyticsManager.trackStringEvent(experimentId, optionId);
                }
            }
        }
    }

    /**
     * Turns a variation's values, keyed by display name, into a map keyed by value id, using
     * values as the list of descriptors. Example: a descriptor whose name entry is color and whose
     * id entry is c1, with variations {color: red}, gives {c1: red}. Descriptors missing either
     * entry, and names absent from variations, are skipped. Null values or null variations give an
     * empty map.
     */
    private Map<String, Object> buildVariationMap(JSONObject variations, JSONArray values) throws JSONException {
        Map<String, Object> variation = new HashMap<String, Object>();
        for (int x = 0; values != null && x < values.length(); x++) {
            DataBlock valueBlock = new DataBlock(values.getJSONObject(x));

            String name = null, id = null;

            //Get the value name
            if (valueBlock.hasValue(StringDecryptor.decrypt(""))) {
                name = valueBlock.getString(StringDecryptor.decrypt(""));
            }

            if (valueBlock.hasValue(StringDecryptor.decrypt(""))) {
                id = valueBlock.getString(StringDecryptor.decrypt(""));
            }

            if (name != null && id != null) {
                if (variations != null && variations.has(name)) {
                    variation.put(id, variations.get(name));
                }
            }
        }
        return variation;
    }

    /**
     * Requests a config for one chosen experiment and option by sending their ids as request
     * options. The callback on the delayed action updates the banner text and applies the option
     * name once fetchConfig resolves the action on success.
     */
    public void trackVariation(final String experimentId, final String optionId, final String experimentName,
                               final String optionName) {
        final Map<String, Object> loadExperiment = new HashMap<String, Object>();
        loadExperiment.put(StringDecryptor.decrypt(""), experimentId);
        loadExperiment.put(StringDecryptor.decrypt(""), optionId);
        DelayedAction<Object> delayedAction = new DelayedAction<Object>();

        delayedAction.addCallback(new PromiseCallback<Object>() {
            @Override
            public void onComplete() {
                BannerOverlay.getInstance().updateText(experimentName, optionName);
                VariationApplier.getInstance().apply(optionName);
                super.onComplete();
            }
        });

        fetchConfig(loadExperiment, delayedAction);
    }

    /**
     * Ignored while any menu dialog is open, so repeated shakes do not stack menus; it also needs
     * a debuggable, non-opted-out app.
     */
    @Override
    @SuppressLint("NewApi")
    public void onShake() {
        Logger.debug(StringDecryptor.decrypt(""));
        if (!dialogsShowing() && !optOut && isDebuggable()) {
            showShakeDialog();
        }

    }

    /**
     * The three menu levels are kept in fields so the nested listeners, the back-key handler,
     * dismissDialogs and dialogsShowing can all reach them.
     */
    AlertDialog mainDialog;
    AlertDialog experimentDialog;
    AlertDialog variationDialog;

    public void showShakeDialog() {
        // Dialogs are built and shown through a main-looper handler, so this method can be called
        // from any thread while Android's UI work stays on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                String[] items = {StringDecryptor.decrypt(""), StringDecryptor.decrypt("")};

                mainDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {

                        switch (choice) {
                            // Choice 0 opens the experiment list built from the config's item
                            // labels, or shows a toast when no config has arrived yet.
                            case 0:
                                if (config != null) {
                                    experimentDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), config.getItemLabels(true), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, final int which) {
                                            // which is the experiment's index in the list, and the
                                            // variation list shows that experiment's option
                                            // labels.
                                            variationDialog = UiUtils.createListDialog(StringDecryptor.decrypt(""), config.getOptionLabels(which), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int subWhich) {
                                                    // The chosen row is mapped back to its experiment
                                                    // item, then to the nested row named like the
                                                    // variation; that row's id is passed to
                                                    // trackVariation.
                                                    JSONObject item = (JSONObject) config.getItems().opt(which);
                                                    String section = item.optString(StringDecryptor.decrypt(""));
                                                    JSONObject itemObj = config.findItem(section);

                                                    String variationName = variationDialog.getListView().getItemAtPosition(subWhich).toString();
                                                    JSONObject row = config.findNested(itemObj, variationName);

                                                    // A label equal to one fixed name is sent as its own
                                                    // option id without reading a row; any other label
                                                    // sends the row's id.
                                                    trackVariation(itemObj.optString(StringDecryptor.decrypt("")),
                                                            (variationName.equals(StringDecryptor.decrypt("")) ? variationName : row.optString(StringDecryptor.decrypt(""))),
                                                            section,
                                                            variationName);
                                                }
                                            }).create();
                                            // The key listener consumes every key, but only Back
                                            // acts: it closes the variation list and reopens the
                                            // experiment list.
                                            variationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                        variationDialog.dismiss();
                                                        experimentDialog.show();
                                                    }
                                                    return true;
                                                }
                                            });
                                            variationDialog.show();
                                            experimentDialog.dismiss();
                                            UiUtils.setDialogGravity(variationDialog, Gravity.BOTTOM);
                                        }
                                    }).create();
                                    experimentDialog.dismiss();
                                    experimentDialog.show();
                                    mainDialog.dismiss();
                                    UiUtils.setDialogGravity(experimentDialog, Gravity.BOTTOM);
                                } else {
                                    // Any exception while building or showing the toast is
                                    // swallowed, so this menu choice then simply ends.
                                    try {
                                        Toast toast = Toast.makeText(currentActivity, StringDecryptor.decrypt(""),
                                                Toast.LENGTH_LONG);

                                        // Text toasts have no view from Android 11 on.
                                        TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                                        if (v != null) v.setGravity(Gravity.CENTER);
                                        toast.show();
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            // Choice 1 hides the banner, refetches a plain config and drops every
                            // queued variation request.
                            case 1:
                                BannerOverlay.getInstance().hide();
                                fetchConfig(null, null);
                                BannerOverlay.getInstance().setVisible(false);
                                pendingExperiments.clear();
                                break;
                        }
                    }
                }).create();

                UiUtils.setDialogGravity(mainDialog, Gravity.BOTTOM);
                mainDialog.dismiss();
                mainDialog.show();
            }
        });
    }

    /**
     * Hides all editor dialogs
     */
    public void dismissDialogs() {
        // Each dialog is checked for null first because any of them may never have been created.
        if (mainDialog != null && mainDialog.isShowing()) {
            mainDialog.dismiss();
        }
        if (experimentDialog != null && experimentDialog.isShowing()) {
            experimentDialog.dismiss();
        }
        if (variationDialog != null && variationDialog.isShowing()) {
            variationDialog.dismiss();
        }
    }

    /**
     * checks to see if either the main, variation, or experiment dialogs are showing
     *
     * @return true if there is a dialog visible, false otherwise
     */
    private boolean dialogsShowing() {
        return UiUtils.isDialogShowing(mainDialog) || UiUtils.isDialogShowing(experimentDialog) || UiUtils.isDialogShowing(variationDialog);
    }
}
