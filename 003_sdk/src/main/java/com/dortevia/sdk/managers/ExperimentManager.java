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

@TargetApi(11)
public class ExperimentManager implements ShakeDetector.ForegroundListener {

    private static final ExperimentManager INSTANCE = new ExperimentManager();

    private ShakeDetector                       sensorTracker               = null;
    private NetworkClient 		networkClient 				= null;
    private DeviceInfo config 				    = null;
    private EventTracker analytics 					= null;

    private String 		    appKey 		= null;

    private boolean 		debuggable 		    = false;
    private boolean         skipInit            = false;
    private boolean         initDone            = false;
    private boolean 		started 			= false;
    private boolean 		enabled 			= true;
    private boolean         autoShow            = false;
    private boolean         debugFlagSet        = false;

    private Date            startDate           = null;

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

    public void setSkipInit(boolean _skipInit)
    {
        skipInit = _skipInit;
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

    public DeviceInfo getSettings() {
        return this.config;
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

    @TargetApi(11)
    public void attachFragmentManager (final FragmentManager fragmentManager) {
    }

    private ExperimentManager() {
        this.started = false;
    }

    public void start(Context context, String appKey, Map<String, Object> options) {
        Log.d(c$d$4$1$1$1.섵(""), c$d$4$1$1$1.섵(""));
        if (context == null || appKey == null) { //Need to have an app key and context.
            Log.d(c$d$4$1$1$1.섵(""), c$d$4$1$1$1.섵(""));
            return;
        }

        if (!Utils.hasPermission(context, c$d$4$1$1$1.섵(""))) {
            Log.w(c$d$4$1$1$1.섵(""), c$d$4$1$1$1.섵(""));
            return;
        }

        DorteviaLogger.debug(c$d$4$1$1$1.섵("") + appKey);
        this.appKey = appKey;
        this.context = context;
        this.config = new DeviceInfo(context);
        this.networkClient = new NetworkClient(context);
        this.analytics = new EventTracker(context);

        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !skipInit) {
            ActivityLifecycleTracker.register(context);
        }

        if (!initDone) {
            this.updateDebugMode(true, null);
            this.initDone = true;
        }

        NetworkClient.ServerType mode = NetworkClient.ServerType.DEFAULT;
        if (options != null) {
            Object logging = options.get(c$d$4$1$1$1.섵(""));
            Object debugged = options.get(c$d$4$1$1$1.섵(""));
            Object start = options.get(c$d$4$1$1$1.섵(""));

            Object show = options.get(c$d$4$1$1$1.섵(""));
            Object serverType = options.get(c$d$4$1$1$1.섵(""));
            if (debugged != null && debugged instanceof Boolean) {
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
            if (serverType != null && serverType instanceof String) {
                String typeAsString = ((String) serverType);
                if (typeAsString.equals(c$d$4$1$1$1.섵("")) || serverType.equals(c$d$4$1$1$1.섵(""))) {
                    mode = NetworkClient.ServerType.PRIMARY_ALTERNATE;
                }
                else if (typeAsString.equals(c$d$4$1$1$1.섵(""))) {
                    mode = NetworkClient.ServerType.SECONDARY_ALTERNATE;
                }
                else if (typeAsString.equals(c$d$4$1$1$1.섵(""))){
                    mode = NetworkClient.ServerType.TERTIARY_ALTERNATE;
                }
            }
        }
        if (!this.enabled) {
            return;
        }

        this.networkClient.setServerType(mode);
        final String key = new String(this.appKey);

        analytics.loadStoredEvents();
        CacheStore.getInstance().loadJsonData(new CacheStore.JsonDataCallback() {
            @Override
            public void onDataLoaded(SectionConfig data, Exception ex) {
                if (ex != null) {
                    DorteviaLogger.error(c$c$1.ӊ(""), ex);
                    return;
                }

                if (data == null) {
                    return;
                }

                final JSONObject settings = data.getSettings();
                if (settings == null || !settings.has(c$c$1.ӊ(""))) {
                    return;
                }

                try {
                    final String cachedAppKey = settings.getString(c$c$1.ӊ(""));
                    if (cachedAppKey != null && !key.equals(cachedAppKey)) {
                        CacheStore.getInstance().clearCache();
                    } else {
                        experimentConfig = data;
                        updateDebugMode(false, data);
                        runPendingExperiments();
                    }
                } catch (Exception e) {
                    DorteviaLogger.error(c$c$1.ӊ(""), e);
                }
            }
        });
        fetchExperiments((Map<String, Object>) null, (Promise<?>) null);
        this.getAnalytics().logEvent(c$d$4$1$1$1.섵(""));

        sensorTracker = new ShakeDetector();
        sensorTracker.setListener(this);
        sensorTracker.start(context);
    }

    public void fetchExperiments (final Map<String, Object> options, final Promise<?> callback) {
        if (!this.enabled) {
            return;
        }

        this.networkClient.fetchConfig(options, new NetworkClient.ConfigCallback() {
            @Override
            public void onSuccess(SectionConfig data) {
                DorteviaLogger.debug(c$d$4$1$1$1.섵(""));
                experimentConfig = data;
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
                DorteviaLogger.error(c$d$4$1$1$1.섵(""), error);
                if (callback != null) {
                    callback.reject();
                }
            }
        });
    }

    public void updateDebugMode (boolean silent, SectionConfig data) {
        boolean debug = 0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);

        // A debug flag passed to start() takes precedence over the app's debuggable flag.
        if (!this.debugFlagSet) {
            final boolean update = this.debuggable != debug;
            this.debuggable = debug;

            if (update && !silent) {
                this.fetchExperiments((Map<String, Object>) null, (Promise<?>) null);
            }
        }
    }

    public void clearPendingExperiments () {
        this.pendingExperiments.clear();
    }

    private List<Map<String, Object>> pendingExperiments = new ArrayList<Map<String, Object>>();

    AlertDialog mainDialog;
    AlertDialog firstDialog;
    AlertDialog secondDialog;

    private void runPendingExperiments () {
        if (pendingExperiments.size() > 0) {
            for (Map<String, Object> pendingExperiment : pendingExperiments) {
                this.requestVariation((String) pendingExperiment.get(c$d$4$1$1$1.섵("")),
                        false,
                        (DorteviaCodeExperimentListener) pendingExperiment.get(c$d$4$1$1$1.섵("")));
            }

            pendingExperiments.clear();
        }
    }

    public void requestVariation (String experiment, boolean forced, DorteviaCodeExperimentListener listener) {
        if (!this.enabled) { //Dortevia is disabled, so return baseline
            if (listener != null) {
                listener.baselineVariation(null);
            }

            return;
        }
        if (experiment == null) {
            DorteviaLogger.error(c$c$1.ӊ(""));
            if (listener != null) {
                listener.baselineVariation(null);
            }
            return;
        }

        if (listener == null) {
            DorteviaLogger.error(c$c$1.ӊ(""));
            return;
        }

        if (experimentConfig == null && !forced) {
            Map<String, Object> pendingExperiment = new HashMap<String, Object>();
            pendingExperiment.put(c$c$1.ӊ(""), experiment);
            pendingExperiment.put(c$c$1.ӊ(""), listener);

            pendingExperiments.add(pendingExperiment);

            return;
        }

        String experimentId = null,
                experimentVariationId = c$c$1.ӊ("");

        JSONArray optionName = null;
        boolean hasTriggered = false;
        Map<String, Object> baseline = null;

        try {
            ExtendedJSONObject experimentAction = null;
            if (experimentConfig != null && experimentConfig.getActions() != null) {
                if (experimentConfig.getActions().hasValue(experiment)) {
                    //This is a valid experiment on the device.
                    experimentAction = experimentConfig.getActions().getObject(experiment);
                }
            }

            ExtendedJSONObject optionDetails = null;

            if (experimentAction != null && experimentConfig.getOptions() != null) {
                experimentId = experimentAction.getString(c$c$1.ӊ(""));
                if (experimentAction.has(c$c$1.ӊ(""))) {
                    optionName = experimentAction.getJSONArray(c$c$1.ӊ(""));
                }
                //build up the baseline variation, used when no variation is chosen
                ExtendedJSONObject baselineDetails = experimentAction.getObject(c$c$1.ӊ(""));
                if (baselineDetails != null &&
                        baselineDetails.hasValue(c$c$1.ӊ(""))) {
                    baseline = buildVariationMap(baselineDetails.getJSONObject(c$c$1.ӊ("")), optionName);
                }

                JSONArray variations = experimentAction.hasValue(c$c$1.ӊ("")) ? experimentAction.getJSONArray(c$c$1.ӊ("")) : null;

                //find the chosen variation
                if (variations != null) {
                    for (int i = 0; i < variations.length(); i++) {
                        ExtendedJSONObject potentialVariation = new ExtendedJSONObject(variations.getJSONObject(i));
                        if (potentialVariation != null && potentialVariation.hasValue(c$c$1.ӊ("")) && Utils.jsonArrayContains(experimentConfig.getOptions(), potentialVariation.getString(c$c$1.ӊ("")))) {
                            optionDetails = potentialVariation;
                            experimentVariationId = optionDetails.getString(c$c$1.ӊ(""));
                            break;
                        }
                    }
                }
            }
            else if (experimentAction != null) {
                DorteviaLogger.debug(c$c$1.ӊ("") + experiment + c$c$1.ӊ(""));
            }

            if (optionDetails != null) {
                ExtendedJSONObject attrs = null;

                if (optionDetails.hasValue(c$c$1.ӊ(""))) {
                    attrs = optionDetails.getObject(c$c$1.ӊ(""));
                }

                String chosenOption = optionDetails.getString(c$c$1.ӊ(""));
                if (chosenOption != null) {
                    DorteviaLogger.debug(c$c$1.ӊ("") + chosenOption + c$c$1.ӊ("") + experiment);

                    listener.experimentVariation(chosenOption, buildVariationMap(attrs, optionName));
                    hasTriggered = true;
                    if (experimentId != null && experimentVariationId != null) {
                        this.analytics.logEvent(experimentId, experimentVariationId);
                    }
                }
            }
        }
        catch (JSONException e) {
            DorteviaLogger.error(c$c$1.ӊ(""), e);
        }
        finally {
            if (!hasTriggered) {
                DorteviaLogger.debug(c$c$1.ӊ("") + experiment);
                listener.baselineVariation(baseline);
                if (experimentId != null && experimentVariationId != null) {
                    this.analytics.logEvent(experimentId, experimentVariationId);
                }
            }
        }
    }

    private Map<String, Object> buildVariationMap(JSONObject json, JSONArray nestedNames) throws JSONException{
        Map<String, Object> result = new HashMap<String, Object>();
        for (int i = 0; nestedNames != null && i < nestedNames.length(); i++) {
            ExtendedJSONObject possibleVariation = new ExtendedJSONObject(nestedNames.getJSONObject(i));

            String jsonName = possibleVariation.hasValue(c$d$4$1$1$1.섵("")) ? possibleVariation.getString(c$d$4$1$1$1.섵("")) : null;
            String jsonQuery = possibleVariation.hasValue(c$d$4$1$1$1.섵("")) ? possibleVariation.getString(c$d$4$1$1$1.섵("")) : null;

            if (jsonName != null && jsonQuery != null) {
                if (json != null && json.has(jsonName)) {
                    result.put(jsonQuery, json.get(jsonName));
                }
            }
        }
        return result;
    }

    public void submitVariation (final String experimentId, final String optionId, final String name, final String description) {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put(c$c$1.ӊ(""), experimentId);
        data.put(c$c$1.ӊ(""), optionId);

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

    @Override
    @SuppressLint("NewApi")
    public void onAppForeground() {
        DorteviaLogger.debug(c$c$1.ӊ(""));
        if (!this.isDialogShowing() && !this.autoShow && this.isDebuggable()) {
            this.showDebugDialogs();
        }
    }

    public void showDebugDialogs () {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable showDialogs = new Runnable() {
            @Override
            public void run() {
                mainDialog = ViewUtils.createListDialog(c$c$1.ӊ(""),
                        new String[]{c$c$1.ӊ(""),
                                c$c$1.ӊ("")},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        if (experimentConfig != null) {
                                            firstDialog = ViewUtils.createListDialog(c$d$4$1$1$1.섵(""),
                                                    experimentConfig.getExperimentNames(true),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int a) {
                                                            secondDialog = ViewUtils.createListDialog(c$c$1.ӊ(""),
                                                                    experimentConfig.getVariationNames(a),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            JSONObject optionJson = (JSONObject) experimentConfig.getExperiments().opt(a);
                                                                            String id = optionJson.optString(c$c$1.ӊ(""));

                                                                            JSONObject experimentJson = experimentConfig.getExperiment(id);
                                                                            String optionName = secondDialog.getListView().getItemAtPosition(which).toString();
                                                                            JSONObject option = experimentConfig.getVariation(experimentJson, optionName);

                                                                            submitVariation(experimentJson.optString(c$c$1.ӊ("")), optionName.equals(c$c$1.ӊ("")) ? optionName : option.optString(c$c$1.ӊ("")), id, optionName);
                                                                        }
                                                                    }).create();
                                                            secondDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                                @Override
                                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                    if (keyCode == 4) {
                                                                        secondDialog.dismiss();
                                                                        firstDialog.show();
                                                                    }
                                                                    return true;
                                                                }
                                                            });
                                                            secondDialog.show();
                                                            firstDialog.dismiss();
                                                            ViewUtils.setDialogGravity(secondDialog, Gravity.BOTTOM);
                                                        }
                                                    })
                                                    .create();

                                            firstDialog.dismiss();
                                            firstDialog.show();
                                            mainDialog.dismiss();
                                            ViewUtils.setDialogGravity(firstDialog, Gravity.BOTTOM);
                                        }
                                        else {
                                            try {
                                                Toast toast = Toast.makeText(activity, c$d$4$1$1$1.섵(""), Toast.LENGTH_LONG);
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
                                    case 1:
                                        BannerOverlay.getInstance().hide();
                                        ExperimentManager.getInstance().fetchExperiments((Map<String, Object>) null, (Promise<?>) null);
                                        BannerOverlay.getInstance().setVisible(false);
                                        pendingExperiments.clear();
                                        break;
                                }
                            }
                        })
                        .create();

                ViewUtils.setDialogGravity(mainDialog, Gravity.BOTTOM);

                mainDialog.dismiss();
                mainDialog.show();
            }
        };

        mainHandler.post(showDialogs);
    }

    public void dismissDialogs () {
        if (this.mainDialog != null && this.mainDialog.isShowing()) {
            this.mainDialog.dismiss();
        }

        if (this.firstDialog != null && this.firstDialog.isShowing()) {
            this.firstDialog.dismiss();
        }

        if (this.secondDialog != null && this.secondDialog.isShowing()) {
            this.secondDialog.dismiss();
        }
    }

    private boolean isDialogShowing () {
        return ViewUtils.isShowing(this.mainDialog) || ViewUtils.isShowing(this.firstDialog) || ViewUtils.isShowing(this.secondDialog);
    }
}
