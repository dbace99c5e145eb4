package com.dortevia.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dortevia.sdk.datatypes.SectionConfig;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.DorteviaLogger;

/***
 * Reads and writes cached JSON data in the app's cache directory.
 *
 */
public class CacheStore {

    private static final CacheStore instance = new CacheStore();

    public static CacheStore getInstance() {
        return instance;
    }

    private CacheStore() {
    }

    /**
     * Store the jsonObject inside of a file
     *
     * @param jsonObj The {@link JSONObject} that will get stored
     */
    public void saveJsonObject(final JSONObject jsonObj) {
        final Context context = ((ExperimentManager.getInstance()).getContext());
        String appConfigFile = ResultKeys.decode("");
        if (context != null) {
            new CacheWriter(jsonObj, appConfigFile, context.getCacheDir(), new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        DorteviaLogger.error(StringCipher.decryptString(""), e);
                    }
                }
            }).execute();
        } else {
            // We can't find out where to save so call error.
            DorteviaLogger.error(ResultKeys.decode(""), new Exception(ResultKeys.decode("")));
        }
    }

    public interface JsonDataCallback {
        /**
         * If the error is populated, then there was an error.
         * If the section is null, then no config could be found.
         * @param config The section config, or null if no config was found.
         * @param e      Null if no error occurred. Otherwise it will be populated.
         */
        public void onResult(SectionConfig config, Exception e);
    }

    public interface JsonObjectCallback {
        /**
         * If the error is populated, then there was an error.
         * If the object is null, then no object could be found.
         * @param object The jsonObject being read ,or null if none was found
         * @param e      Null if no error occurred. Otherwise it will be populated.
         */
        public void onResult(JSONObject object, Exception e);
    }

    public interface JsonArrayCallback {
        /**
         * If the error is populated, then there was an error.
         * If the object is null, then no object could be found.
         * @param object The jsonArray being read ,or null if none was found
         * @param e      Null if no error occurred. Otherwise it will be populated.
         */
        public void onResult(JSONArray object, Exception e);
    }

    public interface CompletionCallback {
        /**
         * @param e Null if nothing happened, otherwise it will be populated.
         */
        public void onComplete(Exception e);
    }

    public interface ErrorCallback {
        /**
         * @param e Null if no error occurred. Otherwise it will be populated.
         */
        public void onError(Exception e);
    }

    public interface ResultCallback {
        /**
         * If this is called with an object, then it will need to be cast to an object
         * specified by the type passed into {@link #readCacheFile(String, String, com.dortevia.sdk.CacheStore.ResultCallback)}
         * @param result The object read in.
         * @param e      Null if no error occurred. Otherwise it will be populated.
         */
        public void onResult(Object result, Exception e);
    }

    public void loadJsonData(final JsonDataCallback callback) {
        if (callback == null) {
            DorteviaLogger.debug(StringCipher.decryptString(""));
            return;
        }
        Context context = ((ExperimentManager.getInstance()).getContext());
        if (context == null) {
            // callback with error
            // Context could not be found.
            callback.onResult(null, new Exception(StringCipher.decryptString("")));
            return;
        } else {
            readCacheFile(StringCipher.decryptString(""), StringCipher.decryptString(""), new ResultCallback() {
                @Override
                public void onResult(Object result, Exception e) {
                    if (e != null) {
                        callback.onResult(null, e);
                        return;
                    }
                    if (result != null) {
                        try {
                            SectionConfig config = new SectionConfig((JSONObject) result);
                            callback.onResult(config, null);
                        } catch (Exception exception) {
                            callback.onResult(null, exception);
                        }
                    } else {
                        // Section config was null.
                        callback.onResult(null, null);
                    }
                }
            });
        }
    }

    /**
     * Clear the cached data.
     */
    public void clearCache() {
        DorteviaLogger.debug(StringCipher.decryptString(""));
        deleteCacheFile(StringCipher.decryptString(""), new CompletionCallback() {
            @Override
            public void onComplete(Exception e) {
                if (e != null) {
                    DorteviaLogger.error(ResultKeys.decode(""), e);
                }
            }
        });
    }

    /**
     * Delete the specified cached file.
     * @param filename Name of the file to delete
     * @param callback {@link CacheStore.CompletionCallback} called when the file is deleted.
     */
    public void deleteCacheFile(String filename, CompletionCallback callback) {
        if (filename == null || callback == null) {
            Exception exception = new Exception(CacheKeys.decode(""));
            if (callback != null) {
                callback.onComplete(exception);
            } else {
                // Call err and not info.
                DorteviaLogger.error(CacheKeys.decode(""), exception);
            }
            return;
        }

        Context context = ((ExperimentManager.getInstance()).getContext());
        if (context == null) {
            callback.onComplete(new Exception(CacheKeys.decode("")));
            return;
        }

        Date start = new Date();
        File file = new File(context.getCacheDir(), filename);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                 DorteviaLogger.debug(CacheKeys.decode(""), start);
            } else {
                callback.onComplete(new Exception(CacheKeys.decode("")));
                return;
            }
        } else {
            DorteviaLogger.debug(CacheKeys.decode(""));
        }
        callback.onComplete(null);
    }

    /**
     * Write an list of json objects to a file
     *
     * @param jarr ArrayList of {@link JSONObject} to be stored
     */
    public void saveJsonArray(final ArrayList<JSONObject> jarr) {
        String filename = CacheKeys.decode("");
        final Context context = ((ExperimentManager.getInstance()).getContext());
        if (context == null) {
            DorteviaLogger.error(CacheKeys.decode(""), new Exception(CacheKeys.decode("")));
            return;
        }
        JSONArray jsonArray = new JSONArray(jarr);
        new CacheWriter(jsonArray, filename, context.getCacheDir(), new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    DorteviaLogger.error(CacheKeys.decode(""), e);
                }
            }
        }).execute();
    }

    /**
     * Get an ArrayList of JSONObjects from the cached data
     *
     * @param callback Receives the cached array, or null if none was found
     */
    public void loadJsonArray(final JsonArrayCallback callback) {
        if (callback == null) {
            DorteviaLogger.debug(CacheKeys.decode(""));
            return;
        }

        Context applicationContext = (ExperimentManager.getInstance()).getContext();
        if (applicationContext == null) {
            // Without a context the cache directory can't be found.
            callback.onResult(null, new Exception(CacheKeys.decode("")));
            return;
        }
        readCacheFile(CacheKeys.decode(""), CacheKeys.decode(""), new ResultCallback() {
            @Override
            public void onResult(Object result, Exception e) {
                if (e != null) {
                    callback.onResult(null, e);
                    return;
                }

                if (result != null) {
                    try {
                        JSONArray array = (JSONArray) result;
                        callback.onResult(array, null);
                    } catch (Exception exception) {
                        callback.onResult(null, exception);
                    }
                } else {
                    // Object is null
                    callback.onResult(null, null);
                }
            }
        });


    }


    /**
     * Get an jsonObject from the cached data
     *
     * @param callback Receives the cached object, or null if none was found
     */
    public void loadJsonObject(final JsonObjectCallback callback) {
        if (callback == null) {
            DorteviaLogger.debug(ResultKeys.decode(""));
            return;
        }

        Context applicationContext = (ExperimentManager.getInstance()).getContext();
        if (applicationContext == null) {
            // Without a context the cache directory can't be found.
            callback.onResult(null, new Exception(ResultKeys.decode("")));
            return;
        }
        readCacheFile(ResultKeys.decode(""), ResultKeys.decode(""), new ResultCallback() {
            @Override
            public void onResult(Object result, Exception e) {
                if (e != null) {
                    callback.onResult(null, e);
                    return;
                }
                if (result != null) {
                    try {
                        JSONObject jsonObject = (JSONObject) result;
                        callback.onResult(jsonObject, null);
                    } catch (Exception exception) {
                        callback.onResult(null, exception);
                    }
                } else {
                    // Object is null
                    callback.onResult(null, null);
                }
            }
        });
    }

    public void storeJsonObject(final JSONObject jsonObject) {
        String filename = ResultKeys.decode("");
        final Context context = ((ExperimentManager.getInstance()).getContext());
        if (context == null) {
            DorteviaLogger.error(ResultKeys.decode(""), new Exception(ResultKeys.decode("")));
            return;
        }
        new CacheWriter(jsonObject, filename, context.getCacheDir(), new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (e != null) {
                    DorteviaLogger.error(StringCipher.decryptString(""), e);
                }
            }
        }).execute();

    }

    /**
     * Remove a cached file.
     */
    public void removeCachedFile() {
        DorteviaLogger.debug(StringCipher.decryptString(""));
        deleteCacheFile(StringCipher.decryptString(""), new CompletionCallback() {
            @Override
            public void onComplete(Exception e) {
                if (e != null) {
                    DorteviaLogger.error(CacheKeys.decode(""), e);
                }
            }
        });
    }

    /**
     * Read in the cache files and parse the json.
     *
     * @param filename The file name to be read
     * @param type The type of json object that will be read
     * @param callback Receives the parsed object, or null if none could be read
     */
    public void readCacheFile(String filename, String type, ResultCallback callback) {
        if (filename == null) {
            Exception exception = new Exception(CacheKeys.decode(""));
            DorteviaLogger.error(CacheKeys.decode(""), exception);
            callback.onResult(null, exception);
            return;
        }

        final Context applicationContext = (ExperimentManager.getInstance()).getContext();
        Date start = new Date();
        File file = new File(applicationContext.getCacheDir(), filename);
        if (!file.exists()) {
            DorteviaLogger.debug(CacheKeys.decode(""));
            callback.onResult(null, null);
            return;
        }

        try (FileInputStream fileStream = new FileInputStream(file);
             ObjectInputStream inputStream = new ObjectInputStream(fileStream)) {
            String jsonString = (String) inputStream.readObject();
            Object object = null;
            if (type.equals(CacheKeys.decode(""))) {
                object = new JSONObject(jsonString);
            } else if (type.equals(CacheKeys.decode(""))) {
                object = new JSONArray(jsonString);
            }

            callback.onResult(object, null);
            DorteviaLogger.debug(CacheKeys.decode(""), start);
        } catch (Exception e) {
            DorteviaLogger.error(CacheKeys.decode(""), e);
            callback.onResult(null, null);
        }
    }
}
