package com.dortevia.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dortevia.sdk.datatypes.AppConfig;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;

public class DataCache {

    /* **********************************************************************************************
    * Public interface
    *  ********************************************************************************************* */

    /**
     * Singleton instance of the DataCache
     */
    private final static DataCache INSTANCE = new DataCache();

    /**
     * Gets the instance of the DataCache singleton
     *
     * @return DataCache -- the singleton DataCache instance
     */
    public static DataCache getInstance() {
        return INSTANCE;
    }

    /**
     * Private constructor
     */
    private DataCache() {

    }

    /**
     * This is the interface callback for queries against the DataCache that are expected to return
     * a JSONObject.
     */
    public interface JsonObjectCallback {

        /**
         * This is the callback block.
         *
         * If successful, the result will be set and the exception will be null.
         * If an exception occurred, the error will be set and the result will be null.
         * If nothing was cached, both are null.
         *
         * @param result the loaded object
         * @param error an exception (or null) which may have occurred
         */
        void onResult(JSONObject result, Exception error);
    }

    /**
     * This is the interface callback for queries against the DataCache that are expected to return
     * a JSONArray.
     */
    public interface JsonArrayCallback {

        /**
         * This is the callback block.
         *
         * If successful, the result will be set and the exception will be null.
         * If an exception occurred, the error will be set and the result will be null.
         * If nothing was cached, both are null.
         *
         * @param result the loaded array
         * @param error an exception (or null) which may have occurred
         */
        void onResult(JSONArray result, Exception error);
    }

    /**
     * This is the interface callback for queries against the DataCache that are expected to return
     * an AppConfig.
     */
    public interface ExperimentCallback {

        /**
         * This is the callback block.
         *
         * If successful, the result will be set and the exception will be null.
         * If an exception occurred, the error will be set and the result will be null.
         * If nothing was cached, both are null.
         *
         * @param result the loaded config
         * @param error an exception (or null) which may have occurred
         */
        void onResult(AppConfig result, Exception error);
    }

    /**
     * This is the interface callback for background writes to the disk cache.
     */
    public interface ErrorCallback {

        /**
         * This is the callback block.
         *
         * If successful, the error will be null; otherwise it will be set.
         *  @param error an exception (or null) which may have occurred
         */
        void onError(Exception error);
    }

    /**
     * This is the interface callback for queries against the DataCache that are either successful,
     * or expected to return an exception.
     */
    public interface CompletionCallback {

        /**
         * This is the callback block.
         *
         * If successful, the error will be set to null.  If an error occurred, the error will be
         * set.
         *
         * @param error an exception (or null) which may have occurred
         */
        void onError(Exception error);
    }

    /**
     * Callback receiving the raw object read from a cache file.
     */
    public interface ResultCallback {
        void onResult(Object result, Exception error);
    }

    /**
     * Stores a JSON object into the disk cache
     *
     * @param json the object to store
     */
    public void saveJsonObject(JSONObject json) {

        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.logErrorWithException(
                    StringCipher.decryptString(""),
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        CacheSaveTask task =
                new CacheSaveTask(
                        json,
                        StringCipher.decryptString(""),
                        context.getCacheDir(),
                        new ErrorCallback() {
                            @Override
                            public void onError(Exception error) {
                                if (error != null) {
                                    Logger.logErrorWithException(
                                            StringCipher.decryptString(""),
                                            error
                                    );
                                }
                            }
                        }
                );
        task.execute();
    }

    /**
     * Loads a cached JSON object from the disk cache and passes it on as an AppConfig
     */
    public void loadExperiment(final ExperimentCallback callback) {
        if (callback == null) {
            Logger.logDebug(StringCipher.decryptString(""));
            return;
        }

        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(
                    null,
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        loadCacheFile(
                StringCipher.decryptString(""),
                StringCipher.decryptString(""),
                new ResultCallback() {
                    @Override
                    public void onResult(Object result, Exception error) {
                        if (error != null) {
                            callback.onResult(null, error);
                        } else if (result == null) {
                            callback.onResult(null, null);
                        } else {
                            try {
                                AppConfig appConfig = new AppConfig(
                                        (JSONObject) result
                                );
                                callback.onResult(appConfig, null);
                            } catch (Exception e) {
                                callback.onResult(null, e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Deletes the default cache file
     */
    public void clearDefaultCache() {
        Logger.logDebug(StringCipher.decryptString(""));
        deleteCacheFile(
                StringCipher.decryptString(""),
                new CompletionCallback() {
                    @Override
                    public void onError(Exception error) {
                        if (error != null) {
                            Logger.logErrorWithException(
                                    StringCipher.decryptString(""),
                                    error
                            );
                        }
                    }
                }
        );
    }

    /**
     * Deletes the given file in the cache
     *
     * @param filename name of the file to be deleted
     * @param completion called with null on completion, or with an exception
     */
    public void deleteCacheFile(final String filename,
                                final CompletionCallback completion){

        if (filename == null || completion == null) {
            Exception e = new Exception(StringCipher.decryptString(""));
            if (completion != null) {
                completion.onError(e);
            } else {
                Logger.logErrorWithException(StringCipher.decryptString(""), e);
            }
            return;
        }

        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            completion.onError(
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        Date start = new Date();
        File file = new File(context.getCacheDir(), filename);

        if (file.exists()) {
            if (file.delete()) {
                Logger.logDebugSince(StringCipher.decryptString(""), start);
            } else {
                completion.onError(new Exception(StringCipher.decryptString("")));
                return;
            }

        } else {
            Logger.logDebug(StringCipher.decryptString(""));
        }

        completion.onError(null);
    }

    /**
     * Stores a list of JSONObjects to the disk cache as a JSONArray
     *
     * @param jsonArray the JSONObjects to store
     */
    public void saveJsonObjectList(ArrayList<JSONObject> jsonArray) {
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.logErrorWithException(
                    StringCipher.decryptString(""),
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        JSONArray array = new JSONArray(jsonArray);
        CacheSaveTask task =
                new CacheSaveTask(
                        array,
                        StringCipher.decryptString(""),
                        context.getCacheDir(),
                        new ErrorCallback() {
                            @Override
                            public void onError(Exception error) {
                                if (error != null) {
                                    Logger.logErrorWithException(
                                            StringCipher.decryptString(""),
                                            error
                                    );
                                }
                            }
                        }
                );
        task.execute();
    }

    /**
     * Loads a cached JSONArray from the disk cache
     */
    public void loadJsonArray(final JsonArrayCallback callback) {
        if (callback == null) {
            Logger.logDebug(StringCipher.decryptString(""));
            return;
        }

        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(
                    null,
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        loadCacheFile(
                StringCipher.decryptString(""),
                StringCipher.decryptString(""),
                new ResultCallback() {
                    @Override
                    public void onResult(Object result, Exception error) {
                        if (error != null) {
                            callback.onResult(null, error);
                        } else if (result == null) {
                            callback.onResult(null, null);
                        } else {
                            try {
                                callback.onResult(
                                        (JSONArray) result,
                                        null
                                );
                            } catch (Exception e) {
                                callback.onResult(null, e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Stores a JSONObject to the disk cache (generic)
     *
     * @param json JSONObject to persist
     */
    public void saveSecondaryObject(JSONObject json) {
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.logErrorWithException(
                    StringCipher.decryptString(""),
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        CacheSaveTask task =
                new CacheSaveTask(
                        json,
                        StringCipher.decryptString(""),
                        context.getCacheDir(),
                        new ErrorCallback() {
                            @Override
                            public void onError(Exception error) {
                                if (error != null) {
                                    Logger.logErrorWithException(
                                            StringCipher.decryptString(""),
                                            error
                                    );
                                }
                            }
                        }
                );
        task.execute();
    }

    /**
     * Loads a cached JSONObject from the disk cache
     */
    public void loadJsonObject(final JsonObjectCallback callback) {
        if (callback == null) {
            Logger.logDebug(StringCipher.decryptString(""));
            return;
        }

        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(
                    null,
                    new Exception(StringCipher.decryptString(""))
            );
            return;
        }

        loadCacheFile(
                StringCipher.decryptString(""),
                StringCipher.decryptString(""),
                new ResultCallback() {
                    @Override
                    public void onResult(Object result, Exception error) {
                        if (error != null) {
                            callback.onResult(null, error);
                        } else if (result == null) {
                            callback.onResult(null, null);
                        } else {
                            try {
                                callback.onResult(
                                        (JSONObject) result,
                                        null
                                );
                            } catch (Exception e) {
                                callback.onResult(null, e);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Deletes the session cache file
     */
    public void clearSessionCache() {
        Logger.logDebug(StringCipher.decryptString(""));

        deleteCacheFile(
                StringCipher.decryptString(""),
                new CompletionCallback() {
                    @Override
                    public void onError(Exception error) {
                        if (error != null) {
                            Logger.logErrorWithException(
                                    StringCipher.decryptString(""),
                                    error
                            );
                        }
                    }
                }
        );
    }

    /**
     * Loads the given cache file from disk
     *
     * @param filename name of the file to fetch
     * @param returnType return type (jsonType)
     * @param callback result callback (the parsed object, or null if the file is missing or unreadable)
     */
    public void loadCacheFile(String filename,
                                 String returnType,
                                 ResultCallback callback) {

        if (filename == null) {
            Exception error = new Exception(StringCipher.decryptString(""));
            Logger.logErrorWithException(StringCipher.decryptString(""), error);
            callback.onResult(null, error);
            return;
        }

        Context context = DorteviaManager.getInstance().getContext();
        Date start = new Date();
        File file = new File(context.getCacheDir(), filename);

        if (file.exists()) {
            try (FileInputStream fileInput = new FileInputStream(file);
                 ObjectInputStream input = new ObjectInputStream(fileInput)) {
                String jsonStr = (String) input.readObject();
                Object json = null;

                if (returnType.equals(StringCipher.decryptString(""))) {
                    json = new JSONObject(jsonStr);

                } else if (returnType.equals(StringCipher.decryptString(""))) {
                    json = new JSONArray(jsonStr);
                }

                callback.onResult(json, null);
                Logger.logDebugSince(StringCipher.decryptString(""), start);

            } catch (Exception e) {
                Logger.logErrorWithException(
                        StringCipher.decryptString(""),
                        e
                );
                callback.onResult(null, null);
            }

        } else {
            Logger.logDebug(StringCipher.decryptString(""));
            callback.onResult(null, null);
        }
    }
}
