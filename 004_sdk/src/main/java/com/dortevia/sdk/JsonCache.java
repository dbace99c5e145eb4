package com.dortevia.sdk;

import android.content.Context;

import com.dortevia.sdk.datatypes.ConfigPayload;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class used to cache JSON data in files of the app's cache directory. It also
 * can read the cached data files. In most cases, any errors or exceptions that occur within methods of
 * this class are logged or passed to the given callback, so the rest of the code doesn't have to worry.
 */
public class JsonCache {

    private static final JsonCache instance = new JsonCache();

    /**
     * Gets the JsonCache singleton.
     *
     * @return the JsonCache singleton
     */
    public static JsonCache getInstance() {
        return instance;
    }

    private JsonCache() {

    }

    /**
     * Handle the work necessary to write a JSONObject to a Cache file.
     *
     * @param jsonObject the JSONObject to write to the file
     */
    public void cacheJsonObject(JSONObject jsonObject) {
        Context context = DorteviaManager.getInstance().getAppContext();
        if (context == null) {
            Logger.error(ConfigStrings.decode( ""), new Exception(ConfigStrings.decode("")));
            return;
        }

        CacheWriteTask task = new CacheWriteTask(jsonObject, ConfigStrings.decode(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onFinished(Exception e) {
                if (e != null) {
                    Logger.error(StringDecoder.decryptString(""), e);
                }
            }
        });
        task.execute();
    }

    /**
     * Loads the data within the Cache File, and return it as a ConfigPayload through a callback.
     */
    public void loadCachedData(final DataCallback callback) {

        if (callback == null) {
            Logger.debug(ConfigStrings.decode(""));
            return;
        }

        if (DorteviaManager.getInstance().getAppContext() == null) {
            callback.onDataResult(null, new Exception(ConfigStrings.decode("")));
            return;
        }

        readCacheFile(ConfigStrings.decode(""), ConfigStrings.decode(""), new ObjectCallback() {
            @Override
            public void onObjectResult(Object object, Exception e) {
                if (e != null) {
                    callback.onDataResult(null, e);
                } else if (object == null) {
                    callback.onDataResult(null, null);
                } else {
                    try {
                        ConfigPayload payload = new ConfigPayload((JSONObject) object);
                        callback.onDataResult(payload, null);
                    } catch (Exception err) {
                        callback.onDataResult(null, err);
                    }
                }
            }
        });
    }

    /**
     * Clears the cache data from the default cache file.
     */
    public void clearDefaultCache() {

        Logger.debug(ConfigStrings.decode(""));

        this.deleteCacheFile(ConfigStrings.decode(""), new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    Logger.error(DorteviaStrings.decode(""), e);
                }
            }
        });
    }

    /**
     * Convenience method for deleting a single file, in the default cache location. To remove
     * the file, provide the filename and any errors will be provided through the callback.
     *
     * @param fileName the name of the file to remove
     * @param callback the callback for notification of a given error (null if none)
     */
    public void deleteCacheFile(String fileName, ErrorCallback callback) {
        if (fileName == null || callback == null) {
            Exception e = new Exception(DorteviaStrings.decode(""));

            if (callback != null) {
                callback.onError(e);
            } else {
                Logger.error(DorteviaStrings.decode(""), e);
            }
            return;
        }

        Context context = DorteviaManager.getInstance().getAppContext();
        if (context == null) {
            callback.onError(new Exception(DorteviaStrings.decode("")));
            return;
        }

        Date startDate = new Date();

        File cacheDirectory = new File(context.getCacheDir(), fileName);
        if (cacheDirectory.exists()) {
            if (cacheDirectory.delete()) {
                Logger.debug(DorteviaStrings.decode(""), startDate);
            } else {
                callback.onError(new Exception(DorteviaStrings.decode("")));
                return;
            }
        } else {
            Logger.debug(DorteviaStrings.decode(""));
        }

        callback.onError(null);
    }

    /**
     * Write an Array of JSONObjects to a Cache file.
     * @param jsonList An ArrayList of JSONObject
     */
    public void cacheJsonObjectList(ArrayList<JSONObject> jsonList) {
        Context context = DorteviaManager.getInstance().getAppContext();
        if (context == null) {
            Logger.error(DorteviaStrings.decode(""), new Exception(DorteviaStrings.decode("")));
            return;
        }

        JSONArray jsonArray = new JSONArray(jsonList);
        CacheWriteTask task = new CacheWriteTask(jsonArray, DorteviaStrings.decode(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onFinished(Exception e) {
                if (e != null) {
                    Logger.error(StringDecoder.decryptString(""), e);
                }
            }
        });
        task.execute();
    }


    /**
     * A more specific method for returning previously saved JSONObject. This method
     * will get the JSONArray of JSONObject from the cache file, and return them in a
     * callback as a JSONArray.
     *
     * @param callback callback for the data.
     */
    public void loadJsonArray(final JsonArrayCallback callback) {

        if (callback == null) {
            Logger.debug(ConfigStrings.decode(""));
            return;
        }

        if (DorteviaManager.getInstance().getAppContext() == null) {
            callback.onJsonArrayResult(null, new Exception(ConfigStrings.decode("")));
            return;

        }

        readCacheFile(ConfigStrings.decode(""), ConfigStrings.decode(""), new ObjectCallback() {
            @Override
            public void onObjectResult(Object object, Exception e) {
                if (e != null) {
                    callback.onJsonArrayResult(null, e);
                } else if (object == null) {
                    callback.onJsonArrayResult(null, null);
                } else {
                    try {
                        callback.onJsonArrayResult((JSONArray) object, null);
                    } catch (Exception err) {
                        callback.onJsonArrayResult(null, err);
                    }
                }
            }
        });
    }

    /**
     * Write a JSONObject to the alternate Cache file.
     * @param alternateJson A JSONObject
     */
    public void cacheJsonObjectAlt(JSONObject alternateJson) {
        Context context = DorteviaManager.getInstance().getAppContext();
        if (context == null) {
            Logger.error(StringDecoder.decryptString(""), new Exception(StringDecoder.decryptString("")));
            return;
        }

        CacheWriteTask task = new CacheWriteTask(alternateJson, StringDecoder.decryptString(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onFinished(Exception e) {
                if (e != null) {
                    Logger.error(ConfigStrings.decode(""), e);
                }
            }
        });
        task.execute();
    }

    /**
     * A more specific method for returning a previously saved JSONObject. This method
     * will get a JSONObject from the cache file, and return it through the callback.
     * @param callback callback for the data.
     */
    public void loadJsonObject(final JsonObjectCallback callback) {

        if (callback == null) {
            Logger.debug(ConfigStrings.decode(""));
            return;
        }

        if (DorteviaManager.getInstance().getAppContext() == null) {
            callback.onJsonObjectResult(null, new Exception(ConfigStrings.decode("")));
            return;

        }

        readCacheFile(ConfigStrings.decode(""), ConfigStrings.decode(""), new ObjectCallback() {
            @Override
            public void onObjectResult(Object object, Exception e) {
                if (e != null) {
                    callback.onJsonObjectResult(null, e);
                } else if (object == null) {
                    callback.onJsonObjectResult(null, null);
                } else {
                    try {
                        callback.onJsonObjectResult((JSONObject) object, null);
                    } catch (Exception err) {
                        callback.onJsonObjectResult(null, err);
                    }
                }
            }
        });
    }

    /**
     * Clears the cache data from the alternate cache file.
     */
    public void clearAlternateCache() {

        Logger.debug(ConfigStrings.decode(""));

        this.deleteCacheFile(ConfigStrings.decode(""), new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    Logger.error(ConfigStrings.decode(""), e);
                }
            }
        });
    }

    /**
     * Reads the cached data file and returns it as an Object.
     */
    public void readCacheFile(String fileName, String fileType, ObjectCallback callback) {
        if (fileName == null) {
            Exception error = new Exception(DorteviaStrings.decode(""));
            Logger.error(DorteviaStrings.decode(""), error);
            callback.onObjectResult(null, error);
            return;
        }

        Context context = DorteviaManager.getInstance().getAppContext();
        Date startDate = new Date();

        File cacheDirectory = new File(context.getCacheDir(), fileName);
        if (cacheDirectory.exists()) {
            try (FileInputStream fileStream = new FileInputStream(cacheDirectory);
                 ObjectInputStream inputStream = new ObjectInputStream(fileStream)) {
                String retrievedData = (String) inputStream.readObject();

                Object outputObject = null;
                if (fileType.equals(DorteviaStrings.decode(""))) {
                    JSONObject data = new JSONObject(retrievedData);
                    outputObject = data;
                } else if (fileType.equals(DorteviaStrings.decode(""))) {
                    JSONArray data = new JSONArray(retrievedData);
                    outputObject = data;
                }

                callback.onObjectResult(outputObject, null);
                Logger.debug(DorteviaStrings.decode(""), startDate);

            } catch (Exception e) {
                Logger.error(DorteviaStrings.decode(""), e);
                callback.onObjectResult(null, null);
            }

        } else {
            Logger.debug(DorteviaStrings.decode(""));

            callback.onObjectResult(null, null);
        }
    }

    /**
     * A completion callback, after the JSON data has been cached.
     */
    public interface CompletionCallback {
        public void onFinished(Exception e);
    }

    /**
     * A data callback, to handle retrieving ConfigPayload objects. Returns the cached data, null if it
     * doesn't exist, or an error if one occurs.
     */
    public interface DataCallback {
        public void onDataResult(ConfigPayload payload, Exception e);
    }

    /**
     * An error callback, used to notify the caller if any errors occurred during the method's
     * execution.
     */
    public interface ErrorCallback {
        public void onError(Exception e);
    }

    /**
     * An object callback, to be used with any cached objects. Can either return the object, or an error.
     */
    public interface ObjectCallback {
        public void onObjectResult(Object object, Exception e);
    }

    /**
     * A jsonObject callback, to return a JSONObject in async.
     */
    public interface JsonObjectCallback {
        public void onJsonObjectResult(JSONObject object, Exception e);
    }

    /**
     * A jsonArray callback, to return a JSONArray in async.
     */
    public interface JsonArrayCallback {
        public void onJsonArrayResult(JSONArray object, Exception e);
    }
}
