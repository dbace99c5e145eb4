/*
 * Runs the SDK as a singleton: it sets up its storage, network and event-queue helpers, loads
 * experiment sessions, answers per-experiment variation requests, and offers a debug dialog for
 * forcing variations. initialize builds the helpers, starts an async cache load and a server
 * request, and registers a SessionWatcher that calls back into onForeground. Both the cache load
 * and the server request store their result in experiments, recompute the debug state and flush
 * queued variation requests. Requests made while experiments is still null are queued and answered
 * on that flush. The dialog path ends in submitExperimentEvent, which asks for a new config with
 * override options and applies the chosen variation once its promise completes.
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

import com.dortevia.sdk.ActivityTracker;
import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.StringCipher;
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
		// Built eagerly in a static block, so getInstance never returns null and there is one
		// instance per class loader.
		instance = new ExperimentManager();
	}
	
	/**
	 * Created at the end of initialize with this manager as its listener, which is how
	 * onForeground gets called.
	 */
	private SessionWatcher sessionWatcher;
	private NetworkClient networkClient = null;
	private DataStore dataStore = null;
	private EventQueue analytics = null;
	private String appKey = null;
	/**
	 * Comes from the application's FLAG_DEBUGGABLE unless the debug option overrides it; when
	 * true, a successful config load connects the socket client and the foreground debug dialog is
	 * allowed.
	 */
	private boolean debuggable = false;
	/**
	 * When true, initialize skips ActivityTracker registration; only setStarted changes it.
	 */
	private boolean started = false;
	/**
	 * Makes the initial updateDebugState run once, even if initialize is called more than once.
	 */
	private boolean configFetched = false;
	private boolean ready = false;
	/**
	 * When false, initialize stops before setting the network mode, requestConfig does nothing and
	 * getExperimentVariation reports the baseline with null data.
	 */
	private boolean enabled = true;
	private boolean suppressDialog = false;
	/**
	 * Set once a Boolean debug option is passed; after that updateDebugState no longer replaces
	 * debuggable from the application flags.
	 */
	private boolean debugOverridden = false;
	private Date lastUpdate = null;
	/**
	 * Null until a cached or server session arrives; while it is null, variation requests are
	 * queued in pendingExperiments.
	 */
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
		// Reattaching the same activity returns early, so the support tracker is not attached
		// twice; a null activity when one is stored throws inside the try, is swallowed, and
		// clears the stored activity.
		if (activity == this.activity) { return; }
		try {
			// A failure getting the FragmentManager is swallowed and the activity is still stored.
			attachFragmentManager(activity.getFragmentManager());
		} catch (Exception e) {
			// The FragmentManager is optional here
		}
		this.activity = activity;
		// Only a FragmentActivity whose support FragmentManager is non-null is handed to
		// SupportActivityTracker.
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
		Log.d(StringCipher.decrypt(""),
				StringCipher.decrypt(""));
		// A null context or key returns before any field is set, so the helpers stay null.
		if (appReference == null || appKey == null) {
			Log.d(StringCipher.decrypt(""),
					StringCipher.decrypt(""));
			return;
		}
		
		// Returns without storing anything when SdkUtils reports the required permission as
		// missing.
		if (!SdkUtils.hasPermission(appReference, StringCipher.decrypt(""))) {
			Log.w(StringCipher.decrypt(""),
					StringCipher.decrypt(""));
			return;
		}
		
		Logger.debug(StringCipher.decrypt("") + appKey);
		this.appKey = appKey;
		this.context = appReference;
		
		// Each call creates new helper instances, replacing those from any earlier call.
		this.dataStore = new DataStore(appReference);
		this.networkClient = new NetworkClient(appReference);
		this.analytics = new EventQueue(appReference);

		// Registration needs API 14 or later and started false; initialize itself never sets
		// started, so another call registers again unless setStarted(true) was called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !started) {
			ActivityTracker.register(appReference);
		}

		if (!configFetched) {
			// Passes skipReload true because the config is requested further down anyway; context
			// was set just above, which updateDebugState needs.
			updateDebugState(true, null);
			configFetched = true;
		}

		// Stays DEFAULT when the option is absent, not a String or not one of the recognised
		// values.
		NetworkClient.NetworkMode networkMode = NetworkClient.NetworkMode.DEFAULT;
		// Process extra options, if any were provided
		if (args != null) {
			final Object loggingOpt = args.get(StringCipher.decrypt(""));
			final Object debugOpt = args.get(StringCipher.decrypt(""));
			final Object updateOpt = args.get(StringCipher.decrypt(""));
			final Object disableDialogOpt = args.get(StringCipher.decrypt(""));
			final Object networkModeOpt = args.get(StringCipher.decrypt(""));

			// instanceof already rejects null; a Boolean.FALSE option on a debuggable build keeps
			// debuggable false for good, because debugOverridden blocks later updates.
			if (debugOpt != null && debugOpt instanceof Boolean) {
				debuggable = (Boolean)debugOpt;
				debugOverridden = true;
			}

			if (loggingOpt != null && loggingOpt instanceof Boolean) {
				Logger.getInstance().setEnabled(((Boolean)loggingOpt).booleanValue());
			}
			
			// A non-Date value is ignored and lastUpdate keeps its old value.
			if (updateOpt != null && updateOpt instanceof Date) {
				lastUpdate = (Date)updateOpt;
			}

			if (disableDialogOpt != null && disableDialogOpt instanceof Boolean) {
				suppressDialog = (Boolean)disableDialogOpt;
			}

			if (networkModeOpt != null && networkModeOpt instanceof String) {
				String modeString = (String)networkModeOpt;
				// Two different strings both select DIRECT; matching is exact and case-sensitive
				// through equals.
				if (modeString.equals(StringCipher.decrypt(""))
						|| networkModeOpt.equals(StringCipher.decrypt(""))) {
					networkMode = NetworkClient.NetworkMode.DIRECT;
				} else if (modeString.equals(StringCipher.decrypt(""))) {
					networkMode = NetworkClient.NetworkMode.CACHED;
				} else if (modeString.equals(StringCipher.decrypt(""))) {
					networkMode = NetworkClient.NetworkMode.HYBRID;
				}
			}
		}

		// Options are stored before this check, but a disabled SDK skips the network mode, cache
		// load, config request and session watcher.
		if (!enabled) { return; }
		networkClient.setNetworkMode(networkMode);

		// Saved events are restored before the name event below is tracked.
		analytics.restoreEvents();
		// The cached session loads asynchronously and is used only if its config holds the auth
		// entry and that entry equals appKey; a different value clears the cache, and a config
		// without the entry is ignored while the cache is kept.
		DataCache.getInstance().loadDatatype(new DataCache.DatatypeCallback() {
			@Override
			public void onResult(SessionInfo result, Exception e) {
				if (e != null) {
					Logger.error(StringCipher.decrypt(""), e);
				} else if (result != null) {
					JSONObject auth = result.getConfig();
					if (auth != null && auth.has(StringCipher.decrypt(""))) {
						try {
							String experimentAuth = auth.getString(StringCipher.decrypt(""));
							if (experimentAuth == null || appKey.equals(experimentAuth)) {
								// A matching cached session is applied in the same order as a
								// server response: store it, recompute debug state, then flush
								// queued requests.
								experiments = result;
								updateDebugState(false, result);
								flushPendingExperiments();
							} else {
								DataCache.getInstance().clearCache();
							}
						} catch (Exception e1) {
							Logger.error(StringCipher.decrypt(""), e1);
						}
					}
				}
			}
		});
		// The server request runs alongside the cache load; if both callbacks run, the one that
		// runs later leaves its session in experiments.
		requestConfig(null, null);
		getAnalytics().trackName(StringCipher.decrypt(""));
		// Each initialize call creates and registers a new watcher.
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
		// When disabled, neither resolve nor reject is called, so a readyHandler passed in never
		// settles; the call also expects initialize to have created networkClient.
		if (!enabled) { return; }
		networkClient.getConfig(options, new NetworkClient.NetworkCallback() {

			@Override
			public void onSuccess(SessionInfo result) {
				Logger.debug(StringCipher.decrypt(""));
				// The order matters: the session is stored before updateDebugState, which may
				// start another requestConfig if the debug flag changed, and before the flush, so
				// queued requests see the new data.
				experiments = result;
				updateDebugState(false, result);
				flushPendingExperiments();
				// Read after updateDebugState, so the socket connects based on the state just
				// recomputed.
				if(debuggable) {
					SocketClient.getInstance().connect();
				}
				if (readyHandler != null)
					readyHandler.resolve();
			}

			@Override
			public void onError(Exception e) {
				// On failure experiments keeps its old value and queued requests stay queued.
				Logger.error(StringCipher.decrypt(""), e);
				if (readyHandler != null)
					readyHandler.reject();
			}
		});
	}

	/**
	 * Checks the debuggable state of the app and reloads the config if it changed
	 */
	public void updateDebugState(boolean skipReload, SessionInfo serverResponse) {
		// Needs context to be non-null, which initialize ensures before its first call; for
		// example, flags containing FLAG_DEBUGGABLE (bit value 2) make debuggingOn true.
		boolean debuggingOn = 0 != (context.getApplicationInfo().flags &
			ApplicationInfo.FLAG_DEBUGGABLE);

		if (!debugOverridden) {
			boolean oldDebugState = debuggable;
			debuggable = debuggingOn;
			// Example: debuggable was false and the application flag is now set, so it changes to
			// true and the config is reloaded unless skipReload is true.
			if (oldDebugState != debuggable && !skipReload) {
				requestConfig(null, null);
			}
		}
	}

	/**
	 * Allows clearing out of pending experiments that are waiting for updated data.
	 */
	public void clearPendingExperiments() {
		// Queued listeners are dropped without any callback.
		pendingExperiments.clear();
	}

	/* Experiment Management */
	private List<Map<String, Object>> pendingExperiments =
		new ArrayList<Map<String, Object>>();
	/**
	 * Kept as fields so dismissDialogs and dialogsShowing can check them and the back key can show
	 * groupDialog again from the variant list.
	 */
	AlertDialog rootDialog, groupDialog, variantDialog;

	/**
	 * Called after experiments are flushed to notify pending experiments that they are ready.
	 */
	private void flushPendingExperiments() {
		// Called right after experiments is assigned; each entry's name and listener are read back
		// under the same keys used when queuing.
		if (pendingExperiments.size() > 0) {
			for (Map<String, Object> experiment : pendingExperiments) {
				getExperimentVariation(
					(String) experiment.get(StringCipher.decrypt("")),
					false,
					(DorteviaCodeExperimentListener) experiment.get(StringCipher.decrypt(""))
				);
			}

			// The list is cleared only after the loop, since removing entries while iterating over
			// them would fail.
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
			// A disabled SDK still answers every non-null listener, with baseline and null data.
			if (callback != null) { callback.baselineVariation(null); }
			return;
		}
		//Stop if the passed experiment name is null.
		if (name == null) {
			Logger.warn(StringCipher.decrypt(""));
			if (callback != null) { callback.baselineVariation(null); }
			return;
		}
		// A null listener is only logged; nothing is queued.
		if (callback == null) {
			Logger.warn(StringCipher.decrypt(""));
			return;	
		}

		// Queue the request until experiments have been loaded
		if (experiments == null && !pending) {
			// Queued only when pending is false, so a caller passing pending true goes on to
			// resolve against whatever data exists.
			Map<String, Object> experimentInfo = new HashMap<String, Object>();
			experimentInfo.put(StringCipher.decrypt(""), name);
			experimentInfo.put(StringCipher.decrypt(""), callback);
			pendingExperiments.add(experimentInfo);

			return;
		}
		

		ExperimentJson experiment = null;
		ExperimentJson variationData = null;
		String experimentId = null;
		// This default stays as the tracked variation name unless a matching group replaces it.
		String variationName = StringCipher.decrypt("");
		Map<String, Object> data = null;
		JSONArray allExperiments = null;
		
		// Unless experimentVariation was called successfully, the finally block reports the
		// baseline, including when a JSONException stops the lookup partway.
		boolean sentResult = false;
		
		try {
			// Attempt to read characteristics
			if (experiments != null && experiments.getExperimentSet() != null) {
				// An unknown name leaves experiment null, which gives baseline with null data and
				// no tracking.
				if (experiments.getExperimentSet().hasExperiment(name)) {
					experiment = experiments.getExperimentSet().getExperiment(name);
				}
			}

			// User data is needed to match groups; without it the experiment only logs and falls
			// back to baseline with null data.
			if (experiment != null && experiments.getUserData() != null) {
				experimentId = experiment.getString(StringCipher.decrypt(""));
				
				if (experiment.has(StringCipher.decrypt(""))) {
					allExperiments = experiment.getJSONArray(StringCipher.decrypt(""));
				}

				// The baseline child's values go through buildVariationMap and become the data
				// sent with the baseline fallback.
				ExperimentJson baseline = experiment.getChild(StringCipher.decrypt(""));
				if (baseline != null && baseline.hasValue(StringCipher.decrypt(""))) {
					data = buildVariationMap(baseline.getJSONObject(StringCipher.decrypt("")),
											 allExperiments);
				}

				JSONArray groups = null;
				if (experiment.hasValue(StringCipher.decrypt(""))) {
					groups = experiment.getJSONArray(StringCipher.decrypt(""));
				}

				if (groups != null) {
					ExperimentJson group;
					// The first group whose condition matches the user data wins; for groups [A,
					// B] that both match, A is chosen and B is never checked.
					for (int i = 0; i < groups.length(); i++) {
						group = new ExperimentJson(groups.getJSONObject(i));
						if (group != null && 
							group.hasValue(StringCipher.decrypt(""))
							&& SdkUtils.matchesVariant(experiments.getUserData(),
								group.getString(StringCipher.decrypt("")))) {
							variationData = group;
							variationName = variationData.getString(StringCipher.decrypt(""));
							break;
						}
					}
				}
			} else if (experiment != null) {
				Logger.debug(StringCipher.decrypt("") + name + StringCipher.decrypt(""));
			}

			// If the group has no additional child, buildVariationMap gets null defaults and
			// returns an empty map.
			if (variationData != null) {
				ExperimentJson additional = null;
				if (variationData.hasValue(StringCipher.decrypt(""))) {
					additional = variationData.getChild(StringCipher.decrypt(""));
				}

				String experimentName = variationData.getString(StringCipher.decrypt(""));
				// A null name skips this branch, so the finally block sends the baseline instead.
				if (experimentName != null) {
					Logger.debug(StringCipher.decrypt("") + experimentName + StringCipher.decrypt("") + name);
					callback.experimentVariation(experimentName,
						buildVariationMap(additional, allExperiments));
					sentResult = true;
					
					if (experimentId != null && variationName != null) {
						// Tracking happens after the listener has been told the variation.
						analytics.trackStringEvent(experimentId, variationName);
					}
				}
			}
		} catch (JSONException e) { Logger.error(StringCipher.decrypt(""), e); }
		
		finally {
			if (!sentResult) {
				Logger.debug(StringCipher.decrypt("") + name);
				// The baseline path still tracks the experiment when its id was read, using the
				// default variation name if no group matched.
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
	 * @param additionalExperiments
	 * @throws JSONException
	 */
	private Map<String, Object> buildVariationMap(JSONObject defaults,
	 											  JSONArray additionalExperiments) throws JSONException {
		// Reads a source key and a target name from each entry and copies defaults' value for that
		// key under the target name; for example, an entry with key color and name bg and defaults
		// {color: red} gives {bg: red}. Entries missing either field, or whose key defaults lacks,
		// are skipped, and a null array or null defaults gives an empty map.
		Map<String, Object> result = new HashMap<String, Object>();
	
		
		ExperimentJson additionalExperiment = null;
		
		for (int i = 0; additionalExperiments != null && i < additionalExperiments.length(); i++) {
			additionalExperiment = new ExperimentJson(additionalExperiments.getJSONObject(i));
			
			String key = additionalExperiment.hasValue(StringCipher.decrypt("")) ? additionalExperiment.getString(StringCipher.decrypt("")) : null;
			String valueString = additionalExperiment.hasValue(StringCipher.decrypt("")) ? additionalExperiment.getString(StringCipher.decrypt("")) : null;
			
			if (key != null && valueString != null && defaults != null && defaults.has(key)) {
				// A later entry with the same target name overwrites the earlier value.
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
		Logger.debug(StringCipher.decrypt(""));

		// Only when no dialog is open, dialogs are allowed and we are in debug mode
		if (!dialogsShowing() && !suppressDialog && isDebuggable()) {
			// Shown only when none of the three dialogs is showing, dialogs are not suppressed and
			// the app is in debug mode.
			showExperimentDialog();
		}
	}

	/**
	 * Display a dialog allowing the user to override variations.
	 */
	public void showExperimentDialog() {
		// Posted to the main looper so the dialogs are built and shown on the UI thread, whatever
		// thread calls this.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
                final String[] INITIAL_OPTIONS = new String[]{
                        StringCipher.decrypt(""), StringCipher.decrypt("")};
                rootDialog = DialogUtils.buildListDialog(StringCipher.decrypt(""), INITIAL_OPTIONS,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // No config has loaded yet: there are no experiments to list
                                        if (experiments == null) break;
                                        // The tapped index is reused to pick from
                                        // getVariationNames and getExperimentList, so those lists
                                        // are expected in the same order as
                                        // getExperimentNames(true).
                                        groupDialog = DialogUtils.buildListDialog(
                                                StringCipher.decrypt(""),
                                                experiments.getExperimentNames(true),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, final int index) {
                                                        variantDialog =
                                                                DialogUtils.buildListDialog(StringCipher.decrypt(""),
                                                                        experiments.getVariationNames(index),
                                                                        new DialogInterface.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(DialogInterface dialog, int position) {
                                                                                // The group id taken from the list entry at the
                                                                                // tapped index is used to look the group up again
                                                                                // through findExperiment.
                                                                                JSONObject selectedGroup = (JSONObject) experiments.getExperimentList().opt(index);
                                                                                String groupID = selectedGroup.optString(StringCipher.decrypt(""));
                                                                                JSONObject group = experiments.findExperiment(groupID);
                                                                                // The chosen label is read back from the list view
                                                                                // at the tapped position.
                                                                                String selectedVariant =
                                                                                        variantDialog.getListView().getItemAtPosition(position).toString();

                                                                                JSONObject dataForVariant = experiments.findVariation(group, selectedVariant);

                                                                                String experimentName = group.optString(StringCipher.decrypt(""));

                                                                                // A label equal to the special value is sent as it
                                                                                // is; any other label is replaced by a field of the
                                                                                // variation found for it.
                                                                                submitExperimentEvent(experimentName,
                                                                                        selectedVariant.equals(StringCipher.decrypt("")) ? selectedVariant : dataForVariant.optString(StringCipher.decrypt("")),
                                                                                        selectedVariant, groupID);
                                                                            }
                                                                        }
                                                                ).create();
                                                        // Back returns from the variant list to the group
                                                        // list; the listener returns true for every key, so
                                                        // all keys are consumed while this dialog has focus.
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
                                        // The second option resets ViewWatcher, requests a fresh
                                        // config, deactivates ViewWatcher and drops queued
                                        // variation requests without calling their listeners.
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
		// The experiment and variation names go to getConfig as request options; variantID and id
		// are kept for the completion callback.
		Map<String, Object> args = new HashMap<String, Object>();
		args.put(StringCipher.decrypt(""), experimentName);
		args.put(StringCipher.decrypt(""), variationName);

		Promise<Object> promise = new Promise<Object>();
		promise.addCallback(new PromiseCallback<Object>() {
			@Override
			public void onComplete() {
				// Runs when the promise completes after the config request, so the variation is
				// applied and events are refreshed only once new data has loaded.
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
		// Each dialog is checked for null because dialogs are created only when the debug dialog
		// is first opened.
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
		// True if any of the three dialogs is showing, which stops onForeground from opening
		// another.
		return DialogUtils.isShowing(rootDialog) ||
			DialogUtils.isShowing(groupDialog) ||
			DialogUtils.isShowing(variantDialog);
	}

	/* singleton management */
	public static ExperimentManager getInstance() {
		// Returns the instance created in the static block.
		return instance;
	}
}
