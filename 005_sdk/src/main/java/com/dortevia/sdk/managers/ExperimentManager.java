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

import com.dortevia.sdk.ActivityTracker;
import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.analytics.EventQueue;
import com.dortevia.sdk.datatypes.DataStore;
import com.dortevia.sdk.datatypes.ExperimentJson;
import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.network.SocketClient;
import com.dortevia.sdk.utils.DialogUtils;
import com.dortevia.sdk.utils.Logger;
import com.dortevia.sdk.utils.SdkUtils;
import com.dortevia.sdk.utils.promises.Promise;
import com.dortevia.sdk.utils.promises.PromiseCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks the lifecycle of the Dortevia SDK.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExperimentManager implements SessionWatcher.Listener {

	/* Singleton instance */
	private static final ExperimentManager instance;
	static {
		instance = new ExperimentManager();
	}
	
	private SessionWatcher sessionWatcher;
	private NetworkClient networkClient = null;
	private DataStore dataStore = null;
	private EventQueue analytics = null;
	private String appKey = null;
	private boolean debuggable = false;
	private boolean started = false;
	private boolean configFetched = false;
	private boolean ready = false;
	private boolean enabled = true;
	private boolean suppressDialog = false;
	private boolean debugOverridden = false;
	private Date lastUpdate = null;
	private SessionInfo experiments = null;
	private Context context = null;
	private Activity activity = null;
	private FragmentManager fragmentManager = null;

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

	/**
	 * Provides safe access to general experiment data
	 * @return Latest experiment data from Dortevia.
	 */
	public SessionInfo getExperiments() {
		return experiments;
	}
	
	public NetworkClient getNetworkClient() {
		return networkClient;
	}

	public DataStore getDataStore() {
		return dataStore;
	}

	public EventQueue getAnalytics() {
		return analytics;
	}

	/**
	 * Retrieves the stored context
	 * @return The ApplicationContext
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Retrieves the current Activity, set by attachActivity
	 * @return The current tracked activity
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Stores the current activity and passes on its FragmentManager.
	 * @param activity The current activity
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void attachActivity(Activity activity) {
		if (activity == this.activity) { return; }
		try {
			attachFragmentManager(activity.getFragmentManager());
		} catch (Exception e) {
			// The FragmentManager is optional here
		}
		this.activity = activity;
		if (activity instanceof FragmentActivity && ((FragmentActivity)activity).getSupportFragmentManager() != null) {
			SupportActivityTracker.getInstance().attach(((FragmentActivity)activity));
		}
	}

	/**
	 * Receives the FragmentManager of the attached activity. Does nothing here.
	 * @param fragmentManager The current FragmentManager
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void attachFragmentManager(FragmentManager fragmentManager) {}

	/**
	 * Constructor enforces the use of the Singleton instance.
	 */
	private ExperimentManager() {
		this.ready = false;
	}

	/* Lifecycle Management */
	/**
	 * Activates the Dortevia SDK with the given Application Key.
	 * @param appKey Application Key as provided by Dortevia.
	 * @param appReference Reference to the top most Application in the hierarchy.
	 * @param args Optional settings.
	 */
	public void initialize(Context appReference, String appKey, Map<String, Object> args) {
		Log.d(c$d$4$1$1$2.뛫(""),
				c$d$4$1$1$2.뛫(""));
		if (appReference == null || appKey == null) {
			Log.d(c$d$4$1$1$2.뛫(""),
					c$d$4$1$1$2.뛫(""));
			return;
		}
		
		if (!SdkUtils.hasPermission(appReference, c$d$4$1$1$2.뛫(""))) {
			Log.w(c$d$4$1$1$2.뛫(""),
					c$d$4$1$1$2.뛫(""));
			return;
		}
		
		Logger.debug(c$d$4$1$1$2.뛫("") + appKey);
		this.appKey = appKey;
		this.context = appReference;
		
		this.dataStore = new DataStore(appReference);
		this.networkClient = new NetworkClient(appReference);
		this.analytics = new EventQueue(appReference);

		if (Build.VERSION.SDK_INT >= 14 && !started) {
			ActivityTracker.register(appReference);
		}

		if (!configFetched) {
			updateDebugState(true, null);
			configFetched = true;
		}

		NetworkClient.NetworkMode networkMode = NetworkClient.NetworkMode.DEFAULT;
		// Process extra options, if any were provided
		if (args != null) {
			final Object loggingOpt = args.get(c$d$4$1$1$2.뛫(""));
			final Object debugOpt = args.get(c$d$4$1$1$2.뛫(""));
			final Object updateOpt = args.get(c$d$4$1$1$2.뛫(""));
			final Object disableDialogOpt = args.get(c$d$4$1$1$2.뛫(""));
			final Object networkModeOpt = args.get(c$d$4$1$1$2.뛫(""));

			if (debugOpt != null && debugOpt instanceof Boolean) {
				debuggable = (Boolean)debugOpt;
				debugOverridden = true;
			}

			if (loggingOpt != null && loggingOpt instanceof Boolean) {
				Logger.getInstance().setEnabled(((Boolean)loggingOpt).booleanValue());
			}
			
			if (updateOpt != null && updateOpt instanceof Date) {
				lastUpdate = (Date)updateOpt;
			}

			if (disableDialogOpt != null && disableDialogOpt instanceof Boolean) {
				suppressDialog = (Boolean)disableDialogOpt;
			}

			if (networkModeOpt != null && networkModeOpt instanceof String) {
				String modeString = (String)networkModeOpt;
				if (modeString.equals(c$d$4$1$1$2.뛫(""))
						|| networkModeOpt.equals(c$d$4$1$1$2.뛫(""))) {
					networkMode = NetworkClient.NetworkMode.DIRECT;
				} else if (modeString.equals(c$d$4$1$1$2.뛫(""))) {
					networkMode = NetworkClient.NetworkMode.CACHED;
				} else if (modeString.equals(c$d$4$1$1$2.뛫(""))) {
					networkMode = NetworkClient.NetworkMode.HYBRID;
				}
			}
		}

		if (!enabled) { return; }
		networkClient.setNetworkMode(networkMode);

		final String lastAuth = new String(appKey);
		analytics.restoreEvents();
		DataCache.getInstance().loadDatatype(new DataCache.DatatypeCallback() {
			@Override
			public void onResult(SessionInfo result, Exception e) {
				if (e != null) {
					Logger.error(c$d$4$1.㡰(""), e);
				} else if (result != null) {
					JSONObject auth = result.getConfig();
					if (auth != null && auth.has(c$d$4$1.㡰(""))) {
						try {
							String experimentAuth = auth.getString(c$d$4$1.㡰(""));
							if (experimentAuth == null ||
								(experimentAuth != null && lastAuth.equals(experimentAuth))) {
								experiments = result;
								updateDebugState(false, result);
								flushPendingExperiments();
							} else {
								DataCache.getInstance().clearCache();
							}
						} catch (Exception e1) {
							Logger.error(c$d$4$1.㡰(""), e1);
						}
					}
				}
			}
		});
		requestConfig(null, null);
		getAnalytics().trackName(c$d$4$1$1$2.뛫(""));
		sessionWatcher = new SessionWatcher();
		sessionWatcher.setListener(this);
		sessionWatcher.register(appReference);
	}

	/**
	 * Calls server to get experiment defintions, user overrides and all other relevant info.
	 * @param options
	 * @param readyHandler
	 */
	public void requestConfig(Map<String, Object> options, final Promise<?> readyHandler) {
		if (!enabled) { return; }
		networkClient.getConfig(options, new NetworkClient.NetworkCallback() {

			@Override
			public void onSuccess(SessionInfo result) {
				Logger.debug(c$d$4$1$1$2.뛫(""));
				experiments = result;
				updateDebugState(false, result);
				flushPendingExperiments();
				if(debuggable) {
					SocketClient.getInstance().connect();
				}
				if (readyHandler != null)
					readyHandler.resolve();
			}

			@Override
			public void onError(Exception e) {
				Logger.error(c$d$4$1.㡰(""), e);
				if (readyHandler != null)
					readyHandler.reject();
			}
		});
	}

	/**
	 * Checks the debuggable state of the app and reloads the config if it changed
	 */
	public void updateDebugState(boolean skipReload, SessionInfo serverResponse) {
		boolean debuggingOn = 0 != (context.getApplicationInfo().flags &
			ApplicationInfo.FLAG_DEBUGGABLE);

		if (!debugOverridden) {
			boolean oldDebugState = debuggable;
			debuggable = debuggingOn;
			if (oldDebugState != debuggable && skipReload == false) {
				requestConfig(null, null);
			}
		}
	}

	/**
	 * Allows clearing out of pending experiments that are waiting for updated data.
	 */
	public void clearPendingExperiments() {
		pendingExperiments.clear();
	}

	/* Experiment Management */
	private List<Map<String, Object>> pendingExperiments =
		new ArrayList<Map<String, Object>>();
	AlertDialog rootDialog, groupDialog, variantDialog;

	/**
	 * Called after experiments are flushed to notify pending experiments that they are ready.
	 */
	private void flushPendingExperiments() {
		if (pendingExperiments.size() > 0) {
			for (Map<String, Object> experiment : pendingExperiments) {
				getExperimentVariation(
					(String) experiment.get(c$d$4$1$1$2.뛫("")),
					false,
					(DorteviaCodeExperimentListener) experiment.get(c$d$4$1$1$2.뛫(""))
				);
			}

			pendingExperiments.clear();
		}
	}

	/**
	 * Retrieves a copy of the experiment data for the given experiment name, if
	 * available, and reports it to the callback interface.
	 * @param name The name of the experiment to report.
	 * @param pending Is this a pending experiment that will be handled later.
	 * @param callback The callback to notify.
	 */
	public void getExperimentVariation(String name, boolean pending,
									   DorteviaCodeExperimentListener callback) {

		//Stop if SDK is disabled.
		if(!enabled) {
			if (callback != null) { callback.baselineVariation(null); }
			return;
		}
		//Stop if the passed experiment name is null.
		if (name == null) {
			Logger.warn(c$d$4$1$1$2.뛫(""));
			if (callback != null) { callback.baselineVariation(null); }
			return;
		}
		if (callback == null) {
			Logger.warn(c$d$4$1$1$2.뛫(""));
			return;	
		}

		// Queue the request until experiments have been loaded
		if (experiments == null && !pending) {
			Map<String, Object> experimentInfo = new HashMap<String, Object>();
			experimentInfo.put(c$d$4$1$1$2.뛫(""), name);
			experimentInfo.put(c$d$4$1$1$2.뛫(""), callback);
			pendingExperiments.add(experimentInfo);

			return;
		}
		

		ExperimentJson experiment = null;
		ExperimentJson variationData = null;
		String experimentId = null;
		String variationName = c$d$4$1$1$2.뛫("");
		Map<String, Object> data = null;
		JSONArray allExperiments = null;
		
		boolean sentResult = false;
		
		try {
			// Attempt to read characteristics
			if (experiments != null && experiments.getExperimentSet() != null) {
				if (experiments.getExperimentSet().hasExperiment(name)) {
					experiment = experiments.getExperimentSet().getExperiment(name);
				}
			}

			if (experiment != null && experiments.getUserData() != null) {
				experimentId = experiment.getString(c$d$4$1$1$2.뛫(""));
				
				if (experiment.has(c$d$4$1$1$2.뛫(""))) {
					allExperiments = experiment.getJSONArray(c$d$4$1$1$2.뛫(""));
				}

				ExperimentJson baseline = experiment.getChild(c$d$4$1$1$2.뛫(""));
				if (baseline != null && baseline.hasValue(c$d$4$1$1$2.뛫(""))) {
					data = buildVariationMap(baseline.getJSONObject(c$d$4$1$1$2.뛫("")),
											 allExperiments);
				}

				JSONArray groups = null;
				if (experiment.hasValue(c$d$4$1$1$2.뛫(""))) {
					groups = experiment.getJSONArray(c$d$4$1$1$2.뛫(""));
				}

				if (groups != null) {
					ExperimentJson group;
					for (int i = 0; i < groups.length(); i++) {
						group = new ExperimentJson(groups.getJSONObject(i));
						if (group != null && 
							group.hasValue(c$d$4$1$1$2.뛫(""))
							&& SdkUtils.matchesVariant(experiments.getUserData(),
								group.getString(c$d$4$1$1$2.뛫("")))) {
							variationData = group;
							variationName = variationData.getString(c$d$4$1$1$2.뛫(""));
							break;
						}
					}
				}
			} else if (experiment != null) {
				Logger.debug(c$d$4$1$1$2.뛫("") + name + c$d$4$1$1$2.뛫(""));
			}

			if (variationData != null) {
				ExperimentJson additional = null;
				if (variationData.hasValue(c$d$4$1$1$2.뛫(""))) {
					additional = variationData.getChild(c$d$4$1$1$2.뛫(""));
				}

				String experimentName = variationData.getString(c$d$4$1$1$2.뛫(""));
				if (experimentName != null) {
					Logger.debug(c$d$4$1$1$2.뛫("") + experimentName + c$d$4$1$1$2.뛫("") + name);
					callback.experimentVariation(experimentName,
						buildVariationMap(additional, allExperiments));
					sentResult = true;
					
					if (experimentId != null && variationName != null) {
						analytics.trackStringEvent(experimentId, variationName);
					}
				}
			}
		} catch (JSONException e) { Logger.error(c$d$4$1$1$2.뛫(""), e); }
		
		finally {
			if (!sentResult) {
				Logger.debug(c$d$4$1$1$2.뛫("") + name);
				callback.baselineVariation(data);
				if (experimentId != null && variationName != null) {
					analytics.trackStringEvent(experimentId, variationName);
				}
			}
		}
	}

	/**
	 * Contructs a map of values given a name/value description of additional experiments
	 *
	 * @param defaults
	 * @param aEs
	 * @throws JSONException
	 */
	private Map<String, Object> buildVariationMap(JSONObject defaults,
	 											  JSONArray aEs) throws JSONException {
		Map<String, Object> result = new HashMap<String, Object>();
	
		
		ExperimentJson additionalExperiment = null;
		
		for (int i = 0; aEs != null && i < aEs.length(); i++) {
			additionalExperiment = new ExperimentJson(aEs.getJSONObject(i));
			
			String key = additionalExperiment.hasValue(c$d$4$1$1$2.뛫("")) ? additionalExperiment.getString(c$d$4$1$1$2.뛫("")) : null;
			String valueString = additionalExperiment.hasValue(c$d$4$1$1$2.뛫("")) ? additionalExperiment.getString(c$d$4$1$1$2.뛫("")) : null;
			
			if (key != null && valueString != null && defaults != null && defaults.has(key)) {
				result.put(valueString, defaults.get(key));
			}
		}

		return result;
	}

	/**
	 * @see com.dortevia.sdk.managers.SessionWatcher.Listener#onForeground()
	 */
	@Override
	@SuppressLint("NewApi")
	public void onForeground() {
		// Show the debug dialog
		Logger.debug(c$d$4$1.㡰(""));

		// Only when no dialog is open, dialogs are allowed and we are in debug mode
		if (!dialogsShowing() && !suppressDialog && isDebuggable()) {
			showExperimentDialog();
		}
	}

	/**
	 * Display a dialog allowing the user to override variations.
	 */
	public void showExperimentDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
                final String[] INITIAL_OPTIONS = new String[]{
                        c$d$4$1$1$2.뛫(""), c$d$4$1$1$2.뛫("")};
                rootDialog = DialogUtils.buildListDialog(c$d$4$1$1$2.뛫(""), INITIAL_OPTIONS,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // No config has loaded yet: there are no experiments to list
                                        if (experiments == null) break;
                                        groupDialog = DialogUtils.buildListDialog(
                                                c$d$4$1$1$2.뛫(""),
                                                experiments.getExperimentNames(true),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, final int index) {
                                                        variantDialog =
                                                                DialogUtils.buildListDialog(c$d$4$1.㡰(""),
                                                                        experiments.getVariationNames(index),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int position) {
                                                                                JSONObject selectedGroup = (JSONObject) experiments.getExperimentList().opt(index);
                                                                                String groupID = selectedGroup.optString(c$d$4$1$1$2.뛫(""));
                                                                                JSONObject group = experiments.findExperiment(groupID);
                                                                                String selectedVariant =
                                                                                        variantDialog.getListView().getItemAtPosition(position).toString();

                                                                                JSONObject dataForVariant = experiments.findVariation(group, selectedVariant);

                                                                                String experimentName = group.optString(c$d$4$1$1$2.뛫(""));

                                                                                submitExperimentEvent(experimentName,
                                                                                        selectedVariant.equals(c$d$4$1$1$2.뛫("")) ? selectedVariant : dataForVariant.optString(c$d$4$1$1$2.뛫("")),
                                                                                        selectedVariant, groupID);
                                                                            }
                                                                        }
                                                                ).create();
                                                        variantDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                            @Override
                                                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                                    variantDialog.dismiss();
                                                                    groupDialog.show();
                                                                }
                                                                return true;
                                                            }
                                                        });

                                                        variantDialog.show();
                                                        groupDialog.dismiss();
                                                        DialogUtils.setGravity(variantDialog, Gravity.BOTTOM);
                                                    }
                                                }).create();
                                        groupDialog.dismiss();
                                        groupDialog.show();
                                        rootDialog.dismiss();
                                        DialogUtils.setGravity(groupDialog, Gravity.BOTTOM);
                                        break;
                                    case 1:
                                        ViewWatcher.getInstance().reset();
                                        ExperimentManager.getInstance().requestConfig(
                                                null, null);
                                        ViewWatcher.getInstance().setActive(false);
                                        pendingExperiments.clear();
                                        break;
                                }
                            }
                        }
                ).create();
                DialogUtils.setGravity(rootDialog, Gravity.BOTTOM);
                rootDialog.dismiss();
                rootDialog.show();
            }

        });
    }

	/**
	 * Requests a new config with the chosen variation and applies it once loaded.
	 */
	public void submitExperimentEvent(final String experimentName, final String variationName,
									  final String variantID, final String id) {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(c$d$4$1.㡰(""), experimentName);
		args.put(c$d$4$1.㡰(""), variationName);

		Promise<Object> promise = new Promise<Object>();
		promise.addCallback(new PromiseCallback<Object>() {
			@Override
			public void onComplete() {
				ViewWatcher.getInstance().applyVariation(variantID, id);
				EventManager.getInstance().refresh(id);
				super.onComplete();
			}
		});

		ExperimentManager.getInstance().requestConfig(args, promise);
	}

	/**
	 * Closes any dialogs that are showing
	 */
	public void dismissDialogs() {
		if (rootDialog != null && rootDialog.isShowing()) {
			rootDialog.dismiss();
		}
		if (groupDialog != null && groupDialog.isShowing()) {
			groupDialog.dismiss();
		}
		if (variantDialog != null && variantDialog.isShowing()) {
			variantDialog.dismiss();
		}
	}

	/**
	 * @return Whether a Dortevia dialog is currently showing.
	 */
	private boolean dialogsShowing() {
		return DialogUtils.isShowing(rootDialog) ||
			DialogUtils.isShowing(groupDialog) ||
			DialogUtils.isShowing(variantDialog);
	}

	/* singleton management */
	public static ExperimentManager getInstance() {
		return instance;
	}
}
