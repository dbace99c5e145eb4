package com.dortevia.sdk;

import android.content.Context;

import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataCache {

	private final static DataCache INSTANCE = new DataCache();

	public static DataCache getInstance() {
		return INSTANCE;
	}

	private DataCache() {
	}

	/**
	 * Saves the JSON object into the cache in the background.
	 */
	public void saveJsonObject(final JSONObject jsonObject) {
		final Context context = ExperimentManager.getInstance().getContext();
		if (context == null) {
			Logger.logError(TagStrings.get(""),
					new Exception(TagStrings.get("")));
			return;
		}
		new CacheWriteTask(jsonObject, TagStrings.get(""), context.getCacheDir(),
				new FailureCallback() {
					@Override
					public void onError(Exception error) {
						if (error != null) {
							Logger.logError(TagStrings.get(""), error);
						}
					}
				}).execute();
	}

	/**
	 * Loads the cached session info and passes it to the callback.
	 *
	 * @param callback Callback to process the datatype async fashion.
	 */
	public void loadDatatype(final DatatypeCallback callback) {
		if (callback == null) {
			Logger.log(MessageStrings.get(""));
			return;
		}
		if (ExperimentManager.getInstance().getContext() == null) {

			callback.onResult(null, new Exception(MessageStrings.get("")));
			return;
		}
		loadFromCache(MessageStrings.get(""),
				MessageStrings.get(""),
				new ResultCallback() {

					/**
					 * Passes the loaded data or the error on to the callback.
					 */
					public void onResult(Object result, Exception error) {
						if (error != null) {
							callback.onResult(null, error);
						} else if (result == null) {
							callback.onResult(null, null);
						} else {
							try {
								callback.onResult(new SessionInfo(((JSONObject) result)), null);
							} catch (Exception e) {
								callback.onResult(null, e);
							}
						}
					}
				});
	}

	public void clearCache() {
		Logger.log(MessageStrings.get(""));
		removeCached(MessageStrings.get(""),
				new ErrorCallback() {

					public void onError(Exception error) {
						if (error != null) {

							Logger.logError(MessageStrings.get(""), error);
						}
					}
				});
	}

	/**
	 * Deletes the named file from the cache directory and reports to the
	 * callback.
	 *
	 * @param directory	 Name of the cached file.
	 * @param errCallback What is the error callback to execute.
	 */
	public void removeCached(String directory, ErrorCallback errCallback) {

		if (directory == null || errCallback == null) {
			Exception noSDKFile = new Exception(TagStrings.get(""));
			if (errCallback != null) {
				errCallback.onError(noSDKFile);
			} else {
				Logger.logError(TagStrings.get(""), noSDKFile);
			}
			return;
		}
		Context context = ExperimentManager.getInstance().getContext();
		if (context == null) {
			//there is no context
			errCallback.onError(new Exception(TagStrings.get("")));
			return;
		}
		Date d = new Date();
		File cache = new File(context.getCacheDir(), directory);
		if (cache.exists()) {
			if (cache.delete()) {
				Logger.log(TagStrings.get(""), d);
			} else {
				errCallback.onError(new Exception(TagStrings.get("")));
				return;
			}
		} else {
			Logger.log(TagStrings.get(""));
		}
		errCallback.onError(null);
	}

	/**
	 * Saves the list of JSON objects into the cache as a JSON array in the
	 * background.
	 */
	public void saveJsonList(ArrayList<JSONObject> jsons) {
		Context context = ExperimentManager.getInstance().getContext();
		if (context == null) {
			Logger.logError(TagStrings.get(""),
					new Exception(TagStrings.get("")));
			return;
		}
		JSONArray jsonArray = new JSONArray(jsons);
		new CacheWriteTask(jsonArray, TagStrings.get(""),
				context.getCacheDir(),
				new FailureCallback() {

					public void onError(Exception error) {
						if (error != null) {
							Logger.logError(MessageStrings.get(""),
									error);
						}
					}
				}).execute();
	}

	/**
	 * Loads the cached JSON array and passes it to the callback.
	 *
	 * @param callback Callback to process the JSONarray in a async fashion.
	 */
	public void loadJsonArray(final JsonArrayCallback callback) {
		if (callback == null) {
			Logger.log(StringCipher.decrypt(""));
			return;
		}
		if (ExperimentManager.getInstance().getContext() == null) {
			callback.onResult(null,
					new Exception(StringCipher.decrypt("")));
			return;
		}
		loadFromCache(StringCipher.decrypt(""),
				StringCipher.decrypt(""),
				new ResultCallback() {

					/**
					 * Passes the loaded data or the error on to the callback.
					 */
					public void onResult(Object result, Exception error) {
						if (error != null) {
							callback.onResult(null, error);
						} else if (result == null) {
							callback.onResult(null, null);
						} else {
							try {
								callback.onResult(((JSONArray) result), null);
							} catch (Exception e) {
								callback.onResult(null, e);
							}
						}
					}
				});
	}

	/**
	 * Saves the JSON object into the cache in the background.
	 */
	public void saveJson(final JSONObject json) {
		Context context = ExperimentManager.getInstance().getContext();
		if (context == null) {
			Logger.logError(MessageStrings.get(""),
					new Exception(MessageStrings.get("")));
			return;
		}
		new CacheWriteTask(json, MessageStrings.get(""),
				context.getCacheDir(), new FailureCallback() {
			@Override
			public void onError(Exception error) {
				if (error != null) {
					Logger.logError(MessageStrings.get(""),
							error);
				}
			}
		}).execute();
	}

	/**
	 * Loads the cached JSON object and passes it to the callback.
	 *
	 * @param callback Callback to process the jsonobject in a async fashion.
	 */
	public void loadJsonObject(final JsonObjectCallback callback) {
		if (callback == null) {
			Logger.log(TagStrings.get(""));
			return;
		}
		if (ExperimentManager.getInstance().getContext() == null) {
			callback.onResult(null, new Exception(
					TagStrings.get("")));
			return;
		}
		loadFromCache(TagStrings.get(""),
				TagStrings.get(""),
				new ResultCallback() {

					/**
					 * Passes the loaded data or the error on to the callback.
					 */
					public void onResult(Object result, Exception error) {
						if (error != null) {
							callback.onResult(null, error);
						} else if (result == null) {
							callback.onResult(null, null);
						} else {
							try {
								callback.onResult(((JSONObject) result), null);
							} catch (Exception e) {
								callback.onResult(null, e);
							}
						}
					}
				});
	}

	/**
	 * Removes a cached file and logs any failure.
	 */
	public void clearAll() {
		Logger.log(TagStrings.get(""));
		removeCached(TagStrings.get(""),
				new ErrorCallback() {

					public void onError(Exception error) {
						if (error != null) {
							Logger.logError(
									StringCipher.decrypt(""),
									error);
						}
					}
				});
	}

	/**
	 * Loads a cached file and converts it to the requested JSON type.
	 *
	 * @param fileName File name passed in from where this is accessed.
	 * @param datatype Conversion type to expect.
	 * @param callback Called once we receive a response.
	 */
	public void loadFromCache(final String fileName, final String datatype,
					   final ResultCallback callback) {
		if (fileName == null) {
			Exception noCache = new Exception(MessageStrings.get(""));
			Logger.logError(MessageStrings.get(""), noCache);
			callback.onResult(null, noCache);
			return;
		}
		Context context = ExperimentManager.getInstance().getContext();
		Date d = new Date();
		File cache = new File(context.getCacheDir(), fileName);
		if (cache.exists()) {
			try (FileInputStream fileStream = new FileInputStream(cache);
					ObjectInputStream objInputStream = new ObjectInputStream(fileStream)) {
				Object cacheObject = null;
				String object = (String) objInputStream.readObject();
				if (datatype.equals(MessageStrings.get(""))) {
					cacheObject = new JSONObject(object);
				} else if (datatype.equals(MessageStrings.get(""))) {
					cacheObject = new JSONArray(object);
				}

				callback.onResult(cacheObject, null);
				Logger.log(MessageStrings.get(""), d);
			} catch (Exception e) {
				Logger.logError(MessageStrings.get(""), e);
				// no data
				callback.onResult(null, null);
			}

		} else {
			// no data
			Logger.log(MessageStrings.get(""));
			callback.onResult(null, null);
		}
	}

	public interface DatatypeCallback {
		void onResult(SessionInfo response, Exception error);
	}

	public interface ErrorCallback {
		void onError(Exception error);
	}

	public interface FailureCallback {
		void onError(Exception error);
	}

	public interface JsonArrayCallback {
		void onResult(JSONArray response, Exception error);
	}

	public interface JsonObjectCallback {
		void onResult(JSONObject response, Exception error);
	}

	public interface ResultCallback {
		void onResult(Object response, Exception error);
	}
}
