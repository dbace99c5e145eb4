/*
 * Writes one JSON object or array to a file on a background thread and reports the outcome to a
 * CacheStore callback on the main thread. The constructor keeps whichever JSON kind it was given.
 * doInBackground runs doWrite, which catches any exception from writeJson and stores it in error.
 * onPostExecute then passes that error, or null on success, to the callback.
 */
package com.dortevia.sdk;

import android.os.AsyncTask;

import com.dortevia.sdk.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonWriteTask extends AsyncTask<Void, Void, Void> {

    private final File directory;
    private final String fileName;
    private final CacheStore.CompletionCallback callback;
    private Exception error = null;
    private JSONObject json = null;
    private JSONArray jsonArray = null;

    public JsonWriteTask(Object jsonObject, String fileName, File directory,
            CacheStore.CompletionCallback callback) {
        // Any other type leaves both fields null, which writeJson then rejects with an exception.
        if (jsonObject instanceof JSONObject) {
            this.json = (JSONObject) jsonObject;
        } else if (jsonObject instanceof JSONArray) {
            this.jsonArray = (JSONArray) jsonObject;
        }

        this.fileName = fileName;
        this.directory = directory;
        this.callback = callback;
    }

    /**
     * Perform a Write operation, keeping any exception for the callback.
     *
     * @param params unused
     * @return always null
     */
    protected Void doWrite(Void... params) {
        try {
            writeJson();
        } catch (Exception e) {
            // Kept rather than rethrown, so the failure reaches the callback on the main thread.
            error = e;
        }
        return null;
    }

    /**
     * Trigger the callback with the write error, if any.
     *
     * @param result unused
     */
    protected void notifyResult(Void result) {
        callback.onComplete(error);
    }

    private void writeJson() throws Exception {
        // A missing payload, file name or callback fails here before any file is opened.
        if (((json == null) && (jsonArray == null)) || fileName == null || callback == null) {
            throw new Exception(StringDecoder.decode(""));
        }

        Date startTime = new Date();

        File file = new File(directory, fileName);
        try (FileOutputStream fileStream = new FileOutputStream(file);
             ObjectOutput out = new ObjectOutputStream(fileStream)) {
            // The JSON is stored as its text inside Java serialization, so a reader needs
            // ObjectInputStream.readObject to get the String back; an existing file is
            // overwritten.
            out.writeObject((json != null) ? json.toString() : jsonArray.toString());
        }

        // The start time is passed to the logger alongside the message.
        Logger.debug(StringDecoder.decode(""), startTime);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyResult(result);
    }

    @Override
    protected Void doInBackground(Void[] param) {
        return doWrite(param);
    }
}
