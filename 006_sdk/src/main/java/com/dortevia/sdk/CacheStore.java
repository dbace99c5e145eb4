/*
 * Reads, writes and deletes cached SDK data as files in the app's cache directory, using the
 * Context held by DorteviaManager. Writes hand a JSONObject or a JSONArray to JsonWriteTask. Reads
 * go through readCacheFile, which deserializes one String from a file and parses it into a
 * JSONObject or a JSONArray, and each typed loader then casts or wraps that value for its own
 * callback. Deletion goes through deleteFile, which reports success by calling back with a null
 * error. File names and log messages all come from StringDecoder.decode.
 */
package com.dortevia.sdk;

import android.content.Context;

import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class CacheStore {

    /**
     * Single shared instance, created eagerly when the class loads; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static final CacheStore INSTANCE = new CacheStore();

    public static CacheStore getInstance() {
        return INSTANCE;
    }

    private CacheStore() {}

    /**
     * The callbacks below pass either a result with a null error, or null with the error;
     * ErrorCallback and CompletionCallback carry only the error, which is null on success.
     */
    public interface DataTypeCallback {
        void onResult(ExperimentRecord record, Exception error);
    }

    public interface JsonObjectCallback {
        void onResult(JSONObject result, Exception error);
    }

    public interface JsonArrayCallback {
        void onResult(JSONArray result, Exception error);
    }

    public interface ObjectCallback {
        void onResult(Object result, Exception error);
    }

    public interface ErrorCallback {
        void onError(Exception error);
    }

    public interface CompletionCallback {
        void onComplete(Exception error);
    }

    /**
     * Loads the cached experiment record. A (null, null) result means nothing usable was cached; a
     * non-null error means there was no context, or the stored JSON could not be turned into an
     * ExperimentRecord.
     */
    public void loadDataType(final DataTypeCallback callback) {
        if (callback == null) {
            Logger.debug(StringDecoder.decode(""));
            return;
        }

        // Checked here because readCacheFile dereferences the context without checking it.
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(null, new Exception(StringDecoder.decode("")));
            return;
        }

        readCacheFile(StringDecoder.decode(""), StringDecoder.decode(""), new ObjectCallback() {
            @Override
            public void onResult(Object result, Exception error) {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                if (result == null) {
                    callback.onResult(null, null);
                    return;
                }
                try {
                    // A JSONArray result fails the cast, or the ExperimentRecord constructor may
                    // reject the object; either exception is passed on as the error instead of
                    // escaping.
                    ExperimentRecord record = new ExperimentRecord((JSONObject) result);
                    callback.onResult(record, null);
                } catch (Exception e) {
                    callback.onResult(null, e);
                }
            }
        });
    }

    /**
     * Deletes one cache file; the outcome is only logged, so the caller never learns of a failure.
     */
    public void clearCache() {
        Logger.debug(StringDecoder.decode(""));
        deleteFile(StringDecoder.decode(""), new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decode(""), error);
                }
            }
        });
    }

    /**
     * When the callback is non-null it is called exactly once: with an exception for bad
     * arguments, a missing context or a failed delete, and with null once the file is gone or was
     * never there.
     */
    public void deleteFile(String fileName, final ErrorCallback callback) {
        // Without a callback there is nowhere to report, so the argument error is logged instead.
        if (fileName == null || callback == null) {
            Exception exception = new Exception(StringDecoder.decode(""));
            if (callback != null) {
                callback.onError(exception);
                return;
            } else {
                Logger.error(StringDecoder.decode(""), exception);
                return;
            }
        }
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onError(new Exception(StringDecoder.decode("")));
            return;
        }
        // Timestamp taken before the delete and logged with the success message.
        Date date = new Date();
        File file = new File(context.getCacheDir(), fileName);
        if (file.exists()) {
            if (file.delete()) {
                Logger.debug(StringDecoder.decode(""), date);
            } else {
                callback.onError(new Exception(StringDecoder.decode("")));
                return;
            }
        } else {
            // A missing file counts as success and falls through to the null-error call.
            Logger.debug(StringDecoder.decode(""));
        }
        callback.onError(null);
    }

    /**
     * Writes one JSON object into the cache directory through JsonWriteTask; nothing is returned,
     * and write errors are only logged by the completion callback.
     */
    public void cacheJsonObject(JSONObject jsonObject) {
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.error(StringDecoder.decode(""), new Exception(StringDecoder.decode("")));
            return;
        }
        JsonWriteTask task = new JsonWriteTask(jsonObject, StringDecoder.decode(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onComplete(Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decode(""), error);
                }
            }
        });
        task.execute();
    }

    /**
     * The whole list becomes a single JSONArray, so an empty list gives an empty array.
     */
    public void cacheJsonObjects(ArrayList<JSONObject> jsonObjects) {
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.error(StringDecoder.decode(""), new Exception(StringDecoder.decode("")));
            return;
        }
        JsonWriteTask task = new JsonWriteTask(new JSONArray(jsonObjects), StringDecoder.decode(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onComplete(Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decode(""), error);
                }
            }
        });
        task.execute();
    }

    /**
     * Same steps as cacheJsonObject: a missing context is logged and the write is skipped,
     * otherwise JsonWriteTask writes the object into the cache directory.
     */
    public void storeJsonObject(JSONObject jsonObject) {
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            Logger.error(StringDecoder.decode(""), new Exception(StringDecoder.decode("")));
            return;
        }
        JsonWriteTask task = new JsonWriteTask(jsonObject, StringDecoder.decode(""), context.getCacheDir(), new CompletionCallback() {
            @Override
            public void onComplete(Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decode(""), error);
                }
            }
        });
        task.execute();
    }

    /**
     * Same as clearCache but for the file name decoded here; failures are logged, not returned.
     */
    public void clearDataCache() {
        Logger.debug(StringDecoder.decode(""));
        deleteFile(StringDecoder.decode(""), new ErrorCallback() {
            @Override
            public void onError(Exception error) {
                if (error != null) {
                    Logger.error(StringDecoder.decode(""), error);
                }
            }
        });
    }

    /**
     * Loads the cached JSON object, giving (null, null) for absent or unreadable data, as
     * loadDataType does.
     */
    public void loadJsonObject(final JsonObjectCallback callback) {
        if (callback == null) {
            Logger.debug(StringDecoder.decode(""));
            return;
        }
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(null, new Exception(StringDecoder.decode("")));
            return;
        }
        readCacheFile(StringDecoder.decode(""), StringDecoder.decode(""), new ObjectCallback() {
            @Override
            public void onResult(Object result, Exception error) {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                if (result == null) {
                    callback.onResult(null, null);
                    return;
                }
                try {
                    // A JSONArray result fails this cast, and the exception becomes the callback
                    // error.
                    callback.onResult((JSONObject) result, null);
                } catch (Exception e) {
                    callback.onResult(null, e);
                }
            }
        });
    }

    public void loadJsonArray(final JsonArrayCallback callback) {
        if (callback == null) {
            Logger.debug(StringDecoder.decode(""));
            return;
        }
        Context context = DorteviaManager.getInstance().getContext();
        if (context == null) {
            callback.onResult(null, new Exception(StringDecoder.decode("")));
            return;
        }
        readCacheFile(StringDecoder.decode(""), StringDecoder.decode(""), new ObjectCallback() {
            @Override
            public void onResult(Object result, Exception error) {
                if (error != null) {
                    callback.onResult(null, error);
                    return;
                }
                if (result == null) {
                    callback.onResult(null, null);
                    return;
                }
                try {
                    // A JSONObject result fails this cast and is reported as the error.
                    callback.onResult((JSONArray) result, null);
                } catch (Exception e) {
                    callback.onResult(null, e);
                }
            }
        });
    }

    /**
     * Needs a non-null callback and objectType, and a context from DorteviaManager. A null
     * fileName is the only case reported as an error; a missing file and any read, cast or parse
     * failure all yield (null, null).
     */
    public void readCacheFile(String fileName, final String objectType, final ObjectCallback callback) {
        if (fileName == null) {
            Exception exception = new Exception(StringDecoder.decode(""));
            Logger.error(StringDecoder.decode(""), exception);
            callback.onResult(null, exception);
            return;
        }
        File path;
        String json;
        Context context = DorteviaManager.getInstance().getContext();
        Date date = new Date();
        path = new File(context.getCacheDir(), fileName);
        if (path.exists()) {
            try (FileInputStream fileStream = new FileInputStream(path);
                 ObjectInputStream cacheFile = new ObjectInputStream(fileStream)) {
                // The file must hold a Java-serialized String, not raw JSON text; anything else
                // fails this cast and falls to the catch.
                json = (String) cacheFile.readObject();

                // an unknown object type yields a null result
                Object result = null;
                if (objectType.equals(StringDecoder.decode(""))) {
                    result = new JSONObject(json);
                } else if (objectType.equals(StringDecoder.decode(""))) {
                    result = new JSONArray(json);
                }
                callback.onResult(result, null);
                // Logged after the callback returns, with the time taken before the read began.
                Logger.debug(StringDecoder.decode(""), date);
            } catch (Exception e) {
                Logger.error(StringDecoder.decode(""), e);
                // The exception is logged but not handed to the caller.
                callback.onResult(null, null);
            }
        } else {
            Logger.debug(StringDecoder.decode(""));
            callback.onResult(null, null);
        }
    }
}
