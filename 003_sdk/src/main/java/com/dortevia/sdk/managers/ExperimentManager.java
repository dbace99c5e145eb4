/*
 * Coordinates an A/B experiment SDK as one process-wide instance. start() stores the app key and
 * context, builds the device, network and analytics helpers, applies options, loads a cached
 * config and then fetches a fresh one. Each config that arrives goes into experimentConfig, the
 * debug mode is checked again, and variation requests queued while no config existed are replayed.
 * requestVariation finds an experiment's action in the config, picks a variation whose option id
 * the config lists, remaps its attributes, and hands that variation or the baseline to the
 * listener. In debug mode, returning to the foreground opens list dialogs that let a tester force
 * a variation through a new fetch.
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

import com.dortevia.sdk.ActivityLifecycleTracker;
import com.dortevia.sdk.CacheStore;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.analytics.EventTracker;
import com.dortevia.sdk.datatypes.DeviceInfo;
import com.dortevia.sdk.datatypes.ExtendedJSONObject;
import com.dortevia.sdk.datatypes.SectionConfig;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.network.SocketClient;
import com.dortevia.sdk.utils.DorteviaLogger;
import com.dortevia.sdk.utils.StringDecryptor;
import com.dortevia.sdk.utils.Utils;
import com.dortevia.sdk.utils.ViewUtils;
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
 * Implements ShakeDetector.ForegroundListener so the detector started at the end of start() can
 * call onAppForeground on this instance.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExperimentManager implements ShakeDetector.ForegroundListener {

    /**
     * Created eagerly; with the private constructor this is the only instance, and all state below
     * is shared by every caller.
     */
    private static final ExperimentManager INSTANCE = new ExperimentManager();

    private ShakeDetector                       shakeDetector               = null;
    private NetworkClient 		networkClient 				= null;
    private DeviceInfo deviceInfo 				    = null;
    private EventTracker analytics 					= null;

    private String 		    appKey 		= null;

    private boolean 		debuggable 		    = false;
    /**
     * Read only by start(); when true, start() does not register ActivityLifecycleTracker, so it
     * must be set before start() is called.
     */
    private boolean         skipInit            = false;
    /**
     * Makes the first silent updateDebugMode call happen once, even when start() is called again.
     */
    private boolean         initDone            = false;
    private boolean 		started 			= false;
    /**
     * Gates start() after its options are read, fetchExperiments and requestVariation; while
     * false, requestVariation answers every listener with a null baseline.
     */
    private boolean 		enabled 			= true;
    /**
     * When true, onAppForeground never opens the debug dialogs, even in debug mode.
     */
    private boolean         autoShow            = false;
    /**
     * Set once start() receives a Boolean debug option; from then on updateDebugMode leaves
     * debuggable as given.
     */
    private boolean         debugFlagSet        = false;

    private Date            startDate           = null;

    /**
     * Null until a cached or fetched config is stored; while null, non-forced variation requests
     * are queued instead of answered.
     */
    private SectionConfig experimentConfig = null;

    private Context 		context 			= null;
    private Activity 		activity 			= null;
    private FragmentManager fragmentManager 	= null;

    public static ExperimentManager getInstance () {
        return INSTANCE;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isDebuggable()
    {
        return this.debuggable;
    }

    public void setSkipInit(boolean skipInit)
    {
        this.skipInit = skipInit;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public SectionConfig getExperimentConfig() {
        return experimentConfig;
    }

    public NetworkClient getNetworkClient()
    {
        return this.networkClient;
    }

    public DeviceInfo getDeviceInfo() {
        return this.deviceInfo;
    }

    public EventTracker getAnalytics() {
        return this.analytics;
    }

    public Context getContext() {
        return this.context;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * Passing the activity already held returns at once, so repeated calls from lifecycle
     * callbacks do no work. Errors from the platform fragment manager are swallowed, and the
     * support tracker gets the activity only when it is a FragmentActivity with a non-null support
     * fragment manager.
     */
    public void updateActivity (final Activity activity) {
        if (activity == this.activity) {
            return;
        }

        this.activity = activity;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                attachFragmentManager(activity.getFragmentManager());
            } catch (Exception ignored) {}
            if (activity instanceof FragmentActivity &&
                    ((FragmentActivity) activity).getSupportFragmentManager() != null) {
                FragmentActivityTracker.getInstance().setActivity((FragmentActivity) activity);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void attachFragmentManager (final FragmentManager fragmentManager) {
    }

    /**
     * Private, so instances come only from getInstance().
     */
    private ExperimentManager() {
        this.started = false;
    }

    /**
     * Any null context or app key, or a missing permission, returns before a field is set, so a
     * failed start leaves the manager as it was. Options are read even when disabled; the early
     * return at the enabled check skips the cache, fetch, analytics event and shake detector.
     */
    public void start(Context context, String appKey, Map<String, Object> options) {
        Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
        if (context == null || appKey == null) { //Need to have an app key and context.
            Log.d(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return;
        }

        if (!Utils.hasPermission(context, StringDecryptor.decrypt(""))) {
            Log.w(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
            return;
        }

        // Helpers are rebuilt on every successful start() call, replacing any from an earlier
        // call.
        DorteviaLogger.debug(StringDecryptor.decrypt("") + appKey);
        this.appKey = appKey;
        this.context = context;
        this.deviceInfo = new DeviceInfo(context);
        this.networkClient = new NetworkClient(context);
        this.analytics = new EventTracker(context);

        // Lifecycle callbacks need API 14, so on older devices and with skipInit set no tracker is
        // registered.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !skipInit) {
            ActivityLifecycleTracker.register(context);
        }

        // Silent, so this first check sets debuggable without a fetch of its own; the fetch at the
        // end of start() covers it.
        if (!initDone) {
            this.updateDebugMode(true, null);
            this.initDone = true;
        }

        // Stays DEFAULT unless a server type option matches one of the known strings.
        NetworkClient.ServerType mode = NetworkClient.ServerType.DEFAULT;
        if (options != null) {
            Object logging = options.get(StringDecryptor.decrypt(""));
            Object debugged = options.get(StringDecryptor.decrypt(""));
            Object start = options.get(StringDecryptor.decrypt(""));

            Object show = options.get(StringDecryptor.decrypt(""));
            Object serverType = options.get(StringDecryptor.decrypt(""));
            // Each option is applied only when its value has the expected type; a missing or
            // wrongly typed value is ignored and the field keeps its value.
            if (debugged != null && debugged instanceof Boolean) {
                // Marking the flag here keeps this value through every later updateDebugMode call.
                this.debuggable = ((Boolean) debugged);
                debugFlagSet = true;
            }
            if (logging != null && logging instanceof Boolean) {
                DorteviaLogger.getInstance().setEnabled(((Boolean) logging));
            }
            if (start != null && start instanceof Date) {
                this.startDate = ((Date) start);
            }
            if (show != null && show instanceof Boolean) {
                this.autoShow = ((Boolean) show);
            }
            // A matching string selects one of three alternate server types; any other string
            // keeps DEFAULT.
            if (serverType != null && serverType instanceof String) {
                String typeAsString = ((String) serverType);
                if (typeAsString.equals(StringDecryptor.decrypt("")) || serverType.equals(StringDecryptor.decrypt(""))) {
                    mode = NetworkClient.ServerType.PRIMARY_ALTERNATE;
                }
                else if (typeAsString.equals(StringDecryptor.decrypt(""))) {
                    mode = NetworkClient.ServerType.SECONDARY_ALTERNATE;
                }
                else if (typeAsString.equals(StringDecryptor.decrypt(""))){
                    mode = NetworkClient.ServerType.TERTIARY_ALTERNATE;
                }
            }
        }
        if (!this.enabled) {
            return;
        }

        // Set before any fetch, so the first request already goes to the chosen server.
        this.networkClient.setServerType(mode);

        // Stored events are loaded before this method logs its own start event below.
        analytics.loadStoredEvents();
        // Runs alongside the network fetch below; the cache and network callbacks both assign
        // experimentConfig, so whichever stores last is the one in use.
        CacheStore.getInstance().loadJsonData(new CacheStore.JsonDataCallback() {
            @Override
            public void onDataLoaded(SectionConfig data, Exception ex) {
                if (ex != null) {
                    DorteviaLogger.error(StringDecryptor.decrypt(""), ex);
                    return;
                }

                if (data == null) {
                    return;
                }

                final JSONObject settings = data.getSettings();
                // A cached config without the app key setting is ignored, so it can never be
                // checked against the current key.
                if (settings == null || !settings.has(StringDecryptor.decrypt(""))) {
                    return;
                }

                try {
                    final String cachedAppKey = settings.getString(StringDecryptor.decrypt(""));
                    // For example, a cache written while started with key A is cleared when
                    // started with key B, and experimentConfig stays null until the fetch returns.
                    if (cachedAppKey != null && !appKey.equals(cachedAppKey)) {
                        CacheStore.getInstance().clearCache();
                    } else {
                        experimentConfig = data;
                        updateDebugMode(false, data);
                        runPendingExperiments();
                    }
                } catch (Exception e) {
                    DorteviaLogger.error(StringDecryptor.decrypt(""), e);
                }
            }
        });
        // No options and no promise: this fetch only refreshes the config and replays queued
        // requests.
        fetchExperiments(null, null);
        this.getAnalytics().logEvent(StringDecryptor.decrypt(""));

        // Created last, and a new detector is built on each successful start() call.
        shakeDetector = new ShakeDetector();
        shakeDetector.setListener(this);
        shakeDetector.start(context);
    }

    /**
     * Options go to the network client unchanged. On success the config is stored, the debug mode
     * is checked again, queued requests are replayed, a socket is opened in debug mode and the
     * promise resolves; on error the promise is rejected and the old config stays.
     */
    public void fetchExperiments (final Map<String, Object> options, final Promise<?> callback) {
        if (!this.enabled) {
            return;
        }

        this.networkClient.fetchConfig(options, new NetworkClient.ConfigCallback() {
            @Override
            public void onSuccess(SectionConfig data) {
                DorteviaLogger.debug(StringDecryptor.decrypt(""));
                experimentConfig = data;
                // Not silent, so a flip of the debuggable flag starts one more fetch; that fetch
                // finds the flag already matching, so the chain stops there.
                updateDebugMode(false, data);
                runPendingExperiments();

                if (debuggable) {
                    SocketClient.getInstance().connect();
                }
                if (callback != null) {
                    callback.resolve();
                }
            }
            @Override
            public void onError (Exception error) {
                DorteviaLogger.error(StringDecryptor.decrypt(""), error);
                if (callback != null) {
                    callback.reject();
                }
            }
        });
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the app's flags. For example, a debuggable build with
     * debuggable still false sets it to true and, when not silent, fetches again.
     */
    public void updateDebugMode (boolean silent, SectionConfig data) {
        boolean debug = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

        // A debug flag passed to start() takes precedence over the app's debuggable flag.
        if (!this.debugFlagSet) {
            // True only when the value changes, so repeat calls with the same build flag never
            // refetch.
            final boolean update = this.debuggable != debug;
            this.debuggable = debug;

            if (update && !silent) {
                this.fetchExperiments(null, null);
            }
        }
    }

    /**
     * Queued listeners dropped here are never called back.
     */
    public void clearPendingExperiments () {
        this.pendingExperiments.clear();
    }

    /**
     * Each entry holds an experiment name and its listener under two keys. requestVariation adds
     * entries while no config exists, and runPendingExperiments drains them.
     */
    private List<Map<String, Object>> pendingExperiments = new ArrayList<Map<String, Object>>();

    /**
     * Kept as fields so dismissDialogs and isDialogShowing can reach them, and so the back key can
     * step from the variation list back to the experiment list.
     */
    AlertDialog mainDialog;
    AlertDialog experimentDialog;
    AlertDialog variationDialog;

    /**
     * Called just after experimentConfig is assigned; the list is cleared after the loop, so each
     * queued request is replayed once, as not forced.
     */
    private void runPendingExperiments () {
        if (pendingExperiments.size() > 0) {
            for (Map<String, Object> pendingExperiment : pendingExperiments) {
                this.requestVariation((String) pendingExperiment.get(StringDecryptor.decrypt("")),
                        false,
                        (DorteviaCodeExperimentListener) pendingExperiment.get(StringDecryptor.decrypt("")));
            }

            pendingExperiments.clear();
        }
    }

    /**
     * Checks run in order: disabled or null experiment gives a null baseline, null listener is
     * only logged, and no config queues the request unless forced. A forced request with no config
     * finds no action and ends in a null baseline in the finally block.
     */
    public void requestVariation (String experiment, boolean forced, DorteviaCodeExperimentListener listener) {
        if (!this.enabled) { //Dortevia is disabled, so return baseline
            if (listener != null) {
                listener.baselineVariation(null);
            }

            return;
        }
        if (experiment == null) {
            DorteviaLogger.error(StringDecryptor.decrypt(""));
            if (listener != null) {
                listener.baselineVariation(null);
            }
            return;
        }

        if (listener == null) {
            DorteviaLogger.error(StringDecryptor.decrypt(""));
            return;
        }

        // Queued requests keep their listener until a config arrives or the queue is cleared.
        if (experimentConfig == null && !forced) {
            Map<String, Object> pendingExperiment = new HashMap<String, Object>();
            pendingExperiment.put(StringDecryptor.decrypt(""), experiment);
            pendingExperiment.put(StringDecryptor.decrypt(""), listener);

            pendingExperiments.add(pendingExperiment);

            return;
        }

        // experimentVariationId starts from a decrypted default and is replaced only when a
        // variation matches.
        String experimentId = null,
                experimentVariationId = StringDecryptor.decrypt("");

        JSONArray optionName = null;
        boolean hasTriggered = false;
        Map<String, Object> baseline = null;

        try {
            ExtendedJSONObject experimentAction = null;
            // An experiment applies only when the config's actions have a value under its name;
            // otherwise the baseline path below answers with a null map.
            if (experimentConfig != null && experimentConfig.getActions() != null) {
                if (experimentConfig.getActions().hasValue(experiment)) {
                    //This is a valid experiment on the device.
                    experimentAction = experimentConfig.getActions().getObject(experiment);
                }
            }

            ExtendedJSONObject optionDetails = null;

            // Variations can only be matched against the config's option list; without that list
            // the action is only logged and the baseline is used.
            if (experimentAction != null && experimentConfig.getOptions() != null) {
                experimentId = experimentAction.getString(StringDecryptor.decrypt(""));
                if (experimentAction.has(StringDecryptor.decrypt(""))) {
                    optionName = experimentAction.getJSONArray(StringDecryptor.decrypt(""));
                }
                //build up the baseline variation, used when no variation is chosen
                ExtendedJSONObject baselineDetails = experimentAction.getObject(StringDecryptor.decrypt(""));
                // Without the attributes entry in the baseline details, baseline stays null and
                // the listener gets null.
                if (baselineDetails != null &&
                        baselineDetails.hasValue(StringDecryptor.decrypt(""))) {
                    baseline = buildVariationMap(baselineDetails.getJSONObject(StringDecryptor.decrypt("")), optionName);
                }

                // A missing variations array leaves optionDetails null, which sends the request to
                // the baseline path.
                JSONArray variations = experimentAction.hasValue(StringDecryptor.decrypt("")) ? experimentAction.getJSONArray(StringDecryptor.decrypt("")) : null;

                //find the chosen variation
                if (variations != null) {
                    // The first variation in array order whose option id is in the options list
                    // wins. For example, with variations [A, B] and options listing both B and A,
                    // A is chosen.
                    for (int i = 0; i < variations.length(); i++) {
                        ExtendedJSONObject potentialVariation = new ExtendedJSONObject(variations.getJSONObject(i));
                        if (potentialVariation != null && potentialVariation.hasValue(StringDecryptor.decrypt("")) && Utils.jsonArrayContains(experimentConfig.getOptions(), potentialVariation.getString(StringDecryptor.decrypt("")))) {
                            optionDetails = potentialVariation;
                            experimentVariationId = optionDetails.getString(StringDecryptor.decrypt(""));
                            break;
                        }
                    }
                }
            }
            else if (experimentAction != null) {
                DorteviaLogger.debug(StringDecryptor.decrypt("") + experiment + StringDecryptor.decrypt(""));
            }

            if (optionDetails != null) {
                // Attributes are optional; a null attrs makes buildVariationMap return an empty
                // map.
                ExtendedJSONObject attrs = null;

                if (optionDetails.hasValue(StringDecryptor.decrypt(""))) {
                    attrs = optionDetails.getObject(StringDecryptor.decrypt(""));
                }

                String chosenOption = optionDetails.getString(StringDecryptor.decrypt(""));
                // A chosen variation without an option name falls through to the baseline in the
                // finally block.
                if (chosenOption != null) {
                    DorteviaLogger.debug(StringDecryptor.decrypt("") + chosenOption + StringDecryptor.decrypt("") + experiment);

                    listener.experimentVariation(chosenOption, buildVariationMap(attrs, optionName));
                    // Set only after the listener returns, so the finally block does not deliver a
                    // baseline as well.
                    hasTriggered = true;
                    if (experimentId != null && experimentVariationId != null) {
                        this.analytics.logEvent(experimentId, experimentVariationId);
                    }
                }
            }
        }
        catch (JSONException e) {
            // A JSON error at any step still reaches the finally block; the baseline is null if
            // the error came before it was built.
            DorteviaLogger.error(StringDecryptor.decrypt(""), e);
        }
        finally {
            // The baseline is delivered whenever no variation was, and the event is logged once
            // experimentId is known, so analytics sees both outcomes under the same ids.
            if (!hasTriggered) {
                DorteviaLogger.debug(StringDecryptor.decrypt("") + experiment);
                listener.baselineVariation(baseline);
                if (experimentId != null && experimentVariationId != null) {
                    this.analytics.logEvent(experimentId, experimentVariationId);
                }
            }
        }
    }

    /**
     * Each entry in nestedNames pairs a source name with a target key. For example, an entry
     * naming n with key q and json holding n as 5 gives a map with q as 5. Entries missing either
     * part, or naming a field json lacks, are skipped; a null json or list gives an empty map, and
     * a repeated target key keeps the last value.
     */
    private Map<String, Object> buildVariationMap(JSONObject json, JSONArray nestedNames) throws JSONException{
        Map<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; nestedNames != null && i < nestedNames.length(); i++) {
            ExtendedJSONObject possibleVariation = new ExtendedJSONObject(nestedNames.getJSONObject(i));

            String jsonName = possibleVariation.hasValue(StringDecryptor.decrypt("")) ? possibleVariation.getString(StringDecryptor.decrypt("")) : null;
            String jsonQuery = possibleVariation.hasValue(StringDecryptor.decrypt("")) ? possibleVariation.getString(StringDecryptor.decrypt("")) : null;

            if (jsonName != null && jsonQuery != null) {
                if (json != null && json.has(jsonName)) {
                    result.put(jsonQuery, json.get(jsonName));
                }
            }
        }
        return result;
    }

    /**
     * Sends the experiment and option ids as fetch options so the server returns a config with
     * that variation. When the promise completes, the banner text and selection are updated from
     * name and description.
     */
    public void submitVariation (final String experimentId, final String optionId, final String name, final String description) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(StringDecryptor.decrypt(""), experimentId);
        data.put(StringDecryptor.decrypt(""), optionId);

        Promise<Object> callback = new Promise<Object>();
        callback.addListener(new PromiseListener<Object>() {
            @Override
            public void onComplete() {
                BannerOverlay.getInstance().updateText(name, description);
                SelectionManager.getInstance().setSelection(description);
                super.onComplete();
            }
        });
        ExperimentManager.getInstance().fetchExperiments(data, callback);
    }

    /**
     * Opens the dialogs only in debug mode, with autoShow false and no debug dialog already
     * showing, so repeated foreground events do not stack them.
     */
    @Override
    @SuppressLint("NewApi")
    public void onAppForeground() {
        DorteviaLogger.debug(StringDecryptor.decrypt(""));
        if (!this.isDialogShowing() && !this.autoShow && this.isDebuggable()) {
            this.showDebugDialogs();
        }
    }

    /**
     * Posts to the main looper because the dialogs must be built and shown on the UI thread;
     * callable from any thread.
     */
    public void showDebugDialogs () {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable showDialogs = new Runnable() {
            @Override
            public void run() {
                // Builds the main list with two entries: index 0 opens the experiment list, index
                // 1 resets.
                mainDialog = ViewUtils.createListDialog(StringDecryptor.decrypt(""),
                        new String[]{StringDecryptor.decrypt(""),
                                StringDecryptor.decrypt("")},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // The experiment list needs a config; without one a toast
                                        // on the current activity says so instead.
                                        if (experimentConfig != null) {
                                            experimentDialog = ViewUtils.createListDialog(StringDecryptor.decrypt(""),
                                                    experimentConfig.getExperimentNames(true),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int experimentIndex) {
                                                            // experimentIndex from the name list is used
                                                            // directly as an index into getExperiments() below,
                                                            // so both must list experiments in the same order.
                                                            variationDialog = ViewUtils.createListDialog(StringDecryptor.decrypt(""),
                                                                    experimentConfig.getVariationNames(experimentIndex),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            JSONObject optionJson = (JSONObject) experimentConfig.getExperiments().opt(experimentIndex);
                                                                            String id = optionJson.optString(StringDecryptor.decrypt(""));

                                                                            JSONObject experimentJson = experimentConfig.getExperiment(id);
                                                                            // The option is found by the shown item text, so
                                                                            // variation names must be unique within an
                                                                            // experiment.
                                                                            String optionName = variationDialog.getListView().getItemAtPosition(which).toString();
                                                                            JSONObject option = experimentConfig.getVariation(experimentJson, optionName);

                                                                            // For one special name, the name itself is sent as
                                                                            // the option id and option is never read.
                                                                            submitVariation(experimentJson.optString(StringDecryptor.decrypt("")), optionName.equals(StringDecryptor.decrypt("")) ? optionName : option.optString(StringDecryptor.decrypt("")), id, optionName);
                                                                        }
                                                                    }).create();
                                                            // Back goes from the variation list to the
                                                            // experiment list. Returning true consumes every
                                                            // key, so other keys do nothing while this dialog is
                                                            // open.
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
                                                            // The variation list is shown before the experiment
                                                            // list is dismissed, so the screen is never left
                                                            // empty.
                                                            variationDialog.show();
                                                            experimentDialog.dismiss();
                                                            ViewUtils.setDialogGravity(variationDialog, Gravity.BOTTOM);
                                                        }
                                                    })
                                                    .create();

                                            // The experiment list goes to the bottom after
                                            // showing, and the main list is dismissed only once it
                                            // is up.
                                            experimentDialog.dismiss();
                                            experimentDialog.show();
                                            mainDialog.dismiss();
                                            ViewUtils.setDialogGravity(experimentDialog, Gravity.BOTTOM);
                                        }
                                        else {
                                            try {
                                                Toast toast = Toast.makeText(activity, StringDecryptor.decrypt(""), Toast.LENGTH_LONG);
                                                // Text toasts have no view from Android 11 on.
                                                TextView message = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
                                                if (message != null) {
                                                    message.setGravity(Gravity.CENTER);
                                                }

                                                toast.show();
                                            }
                                            catch (Exception e) {
                                            }
                                        }
                                        break;
                                    // Reset: hides the banner, fetches a config with no forced
                                    // variation and drops queued requests without calling their
                                    // listeners.
                                    case 1:
                                        BannerOverlay.getInstance().hide();
                                        ExperimentManager.getInstance().fetchExperiments(null, null);
                                        BannerOverlay.getInstance().setVisible(false);
                                        pendingExperiments.clear();
                                        break;
                                }
                            }
                        })
                        .create();

                // Gravity is set before showing, so the main list opens at the bottom.
                ViewUtils.setDialogGravity(mainDialog, Gravity.BOTTOM);

                mainDialog.dismiss();
                mainDialog.show();
            }
        };

        mainHandler.post(showDialogs);
    }

    /**
     * Each dialog is dismissed only when it exists and is showing, so this is safe before any
     * dialog was built.
     */
    public void dismissDialogs () {
        if (this.mainDialog != null && this.mainDialog.isShowing()) {
            this.mainDialog.dismiss();
        }

        if (this.experimentDialog != null && this.experimentDialog.isShowing()) {
            this.experimentDialog.dismiss();
        }

        if (this.variationDialog != null && this.variationDialog.isShowing()) {
            this.variationDialog.dismiss();
        }
    }

    /**
     * Used by onAppForeground so an open debug dialog blocks another set.
     */
    private boolean isDialogShowing () {
        return ViewUtils.isShowing(this.mainDialog) || ViewUtils.isShowing(this.experimentDialog) || ViewUtils.isShowing(this.variationDialog);
    }
}
