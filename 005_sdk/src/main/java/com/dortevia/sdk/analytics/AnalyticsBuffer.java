package com.dortevia.sdk.analytics;

import com.dortevia.sdk.DataCache;
import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.network.NetworkClient;
import com.dortevia.sdk.utils.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsBuffer {

    private JSONObject pendingData;
    private Boolean sendScheduled = false;


    /**
     * Allowed keys in the data payload, as well as the type their value must match.
     */
    private static Map<String, String> allowedKeys;

    static {
        Map<String, String> m = new HashMap<String, String>();
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        m.put(a$b$1.洀(""), a$b$1.洀(""));
        allowedKeys = Collections.unmodifiableMap(m);
    }

    public synchronized void addData(JSONObject data) {
        if (!ExperimentManager.getInstance().isEnabled()) {
            return;
        }
        if (data == null) {
            return;
        }

        if (pendingData == null) {
            pendingData = new JSONObject();
        }

        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (allowedKeys.containsKey(key)) {
                    Object validatedVal = validateValue(allowedKeys.get(key), data.get(key));
                    if (validatedVal != null) { // Passed validation
                        pendingData.put(key, validatedVal);
                    } else { // Invalid value
                        Logger.error(a$b$1.洀("") + key + a$b$1.洀("") + allowedKeys.get(key));
                    }
                } else if (key.equals(a$b$1.洀(""))) {
                    if (pendingData.has(a$b$1.洀(""))) {
                        JSONObject oldJson = pendingData.getJSONObject(key);
                        JSONObject newJson = data.getJSONObject(key);
                        Iterator<String> evnts = newJson.keys();
                        while (evnts.hasNext()) {
                            String k = evnts.next();
                            oldJson.put(k, newJson.get(k));
                        }
                    } else {
                        pendingData.put(key, data.getJSONObject(key));
                    }
                } else {
                    Logger.error(a$b$1.洀("") + key + a$b$1.洀(""));
                }
            } catch (Exception e) {
                Logger.error(a$b$1.洀(""), e);
            }

        }
        Logger.debug(a$b$1.洀("") + pendingData.toString());
        scheduleSend();
    }

    public synchronized void fetchData() {
        DataCache.getInstance().loadJsonObject(new DataCache.JsonObjectCallback() {
            @Override
            public void onResult(JSONObject jsonObject, Exception e) {
                if (e != null) {
                    Logger.error(a$b$1.洀(""), e);
                } else if (jsonObject != null) {
                    pendingData = jsonObject;
                    scheduleSend();
                }
            }
        });
    }

    private synchronized void scheduleSend() {
        DataCache.getInstance().saveJson(pendingData);
        if (!sendScheduled) {
            sendScheduled = true;
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    sendScheduled = false;
                    sendData();
                }
            }, 60000); // Sends the pending data after one minute

        }
    }

    private Object validateValue(String type, Object value) throws Exception {
        if (value == null || type == null) {
            throw new Exception(a$b$1.洀(""));
        }
        if (type.equals(a$b$1.洀("")) && value instanceof String) {
            return value;
        } else if (type.equals(a$b$1.洀("")) && value instanceof Number) {
            return value;
        } else if (type.equals(a$b$1.洀("")) && value instanceof JSONObject) {
            return value;
        } else {
            return null;
        }
    }

    public synchronized void sendData() {
        if (!ExperimentManager.getInstance().isEnabled() || pendingData == null) {
            return;
        }
        JSONObject copy;
        try {
            copy = new JSONObject(pendingData.toString());
        } catch (JSONException e) {
            Logger.error(a$b$1.洀(""), e);
            scheduleSend();
            return;
        }
        try {
            ExperimentManager manager = ExperimentManager.getInstance();

            SessionInfo specs = manager.getExperiments();

            if (specs != null && pendingData != null && pendingData.length() > 0) {

                JSONObject payload = new JSONObject();
                if (manager.getAppKey() != null) {
                    payload.put(a$b$1.洀(""), manager.getAppKey());
                }
                if (specs.getSessionId() != null) {
                    payload.put(a$b$1.洀(""), specs.getSessionId());
                }
                if (specs.getConfig() != null) {
                    payload.put(a$b$1.洀(""), specs.getConfig().getString(a$b$1.洀("")));
                }
                payload.put(a$b$1.洀(""), a$b$1.洀(""));
                payload.put(a$b$1.洀(""), pendingData);

                manager.getNetworkClient().postData(payload, new NetworkClient.ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        Logger.debug(a$b$1.洀(""));
                        if (response != null && response.length() > 0) {
                            ExperimentManager.getInstance().getExperiments().update(response);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.error(a$b$1.洀(""), e);
                        // Restore the sent data under what was added since
                        synchronized (AnalyticsBuffer.this) {
                            JSONObject addedSince = pendingData;
                            pendingData = copy;
                            addData(addedSince);
                            scheduleSend();
                        }
                    }
                });
                pendingData = null;
                DataCache.getInstance().clearAll();

            } else { // If specs aren't available, try again in a bit
                if (specs == null) {
                    scheduleSend();
                }
            }

        } catch (Exception e) {
            Logger.error(a$b$1.洀(""), e);
            pendingData = copy;
            scheduleSend();
        }

    }
}
