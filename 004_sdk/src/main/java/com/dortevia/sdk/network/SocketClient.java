/*
 * Keeps one socket.io connection for the SDK and turns its server events into SDK state and UI.
 * connect() creates the socket once, attaches a listener for each event and then opens it. On
 * connect, the current request map is sent as a session update. Other handlers clear the session
 * key, log errors, show or dismiss an alert dialog, push device info into DorteviaManager, and
 * switch SessionManager live updates on or off. The socket, sessionKey and alertDialog fields are
 * shared between socket callbacks and the main thread.
 */
package com.dortevia.sdk.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dortevia.sdk.datatypes.ConfigPayload;
import com.dortevia.sdk.managers.SessionManager;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same socket and dialog state.
     */
    private static final SocketClient sInstance = new SocketClient();

    public static SocketClient getInstance() {
        return sInstance;
    }

    private Socket socket = null;
    private String sessionKey = null;

    private SocketClient() {
    }

    /**
     * Only the first call that gets a valid URL builds and opens the socket, and later calls
     * return without reconnecting. A URISyntaxException leaves socket null, so a later call tries
     * again with a fresh URL.
     */
    public void connect() {
        String url = DorteviaManager.getInstance().getNetworkClient().getSocketUrl();

        if (socket == null) {
            try {
                socket = IO.socket(url);
            } catch (URISyntaxException e) {
                Logger.error(StringCipherA.decodeString(""), e);
                return;
            }
            // All listeners are attached before socket.connect below, so no event can arrive
            // before its handler exists.
            socket.on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.debug(StringCipherA.decodeString(""));
                    // Each connect event, including a reconnect, resends the session built from
                    // the current request map.
                    sendSessionUpdate();
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.debug(StringCipherB.decodeString(""));
                    // Once this clears the key, only a successful sendSessionUpdate sets it again.
                    sessionKey = null;
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Logger.error(StringCipherA.decodeString(""), (Exception) args[0]);
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The alert is the first argument, and showAlert applies its own conditions
                    // and moves the work to the main thread.
                    JSONObject alertJson = (JSONObject) args[0];
                    Logger.debug(StringCipher.decodeString("") + alertJson.toString());
                    showAlert(alertJson);
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    JSONObject alertJson = (JSONObject) args[0];
                    Logger.debug(StringCipher.decodeString("") + alertJson.toString());
                    // The dialog closes only if the alert matches the current user, but the
                    // session refresh runs either way.
                    dismissMatchingAlert(alertJson);
                    SessionManager.getInstance().refresh();
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    // A null payload is ignored, so device info and the live-update flag stay as
                    // they were.
                    if (args[0] == null) {
                        return;
                    }

                    Logger.debug(StringCipherB.decodeString(""));
                    JSONObject experiment = (JSONObject) args[0];
                    // The third value comes from the first key when the payload has it and from a
                    // second key otherwise, and the fourth is read from a nested object.
                    DorteviaManager.getInstance().setDeviceInfo(experiment.optString(StringCipherB.decodeString("")),experiment.optString(StringCipherB.decodeString("")),
                            experiment.has(StringCipherB.decodeString(""))
                                    ? experiment.optString(StringCipherB.decodeString("")) : experiment.optString(StringCipherB.decodeString("")),
                            experiment.optJSONObject(StringCipherB.decodeString(""))
                                    .optString(StringCipherB.decodeString("")));
                    // Live updates are turned on only after the device info has been stored.
                    SessionManager.getInstance().setLiveUpdate(true);
                }
            }).on(StringCipherA.decodeString(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Undoes the live state in this order: the session is refreshed, session info
                    // is set to nulls, live update is switched off, and DorteviaManager resets its
                    // live state.
                    SessionManager.getInstance().refresh();
                    DorteviaManager.getInstance().setSessionInfo(null, null);
                    SessionManager.getInstance().setLiveUpdate(false);
                    DorteviaManager.getInstance().resetLiveState();
                }
            });
            Logger.debug(StringCipherA.decodeString("") + url);
            socket.connect();
        }
    }

    // send the current session on connect
    private void sendSessionUpdate() {
        // The session entry is rewritten in the map returned by getRequestMap as a decoded prefix
        // followed by the stored value, then the whole map is sent as one JSON object and the new
        // value is kept in sessionKey. Nothing is sent if the socket is missing or the map has no
        // session entry.
        Map<String, String> requestMap = DorteviaManager.getInstance().getDeviceInfo().getRequestMap();
        if (socket != null && requestMap != null && requestMap.containsKey(StringCipher.decodeString(""))) {
            String newSessionKey = StringCipher.decodeString("") + requestMap.get(StringCipher.decodeString(""));
            requestMap.put(StringCipher.decodeString(""), newSessionKey);
            socket.emit(StringCipher.decodeString(""), new JSONObject(requestMap));
            sessionKey = newSessionKey;
            Logger.debug(StringCipher.decodeString("") + sessionKey);
        }
    }

    /**
     * Set on the main thread when a dialog is built and read from socket callbacks to decide
     * whether a new alert may open one. Null means no dialog is open.
     */
    private AlertDialog alertDialog = null;

    private void showAlert(final JSONObject alert) {
        DorteviaManager manager = DorteviaManager.getInstance();
        // Alerts are dropped unless live update is on, an activity is current and the payload is
        // non-null.
        if (manager.isLiveUpdate() && manager.getCurrentActivity() != null && alert != null) {
            if (alertDialog == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Alerts are posted from the socket thread: only the first of several makes a dialog
                        if (alertDialog != null) return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(DorteviaManager.getInstance().getActivityContext());
                        builder.setTitle(StringCipher.decodeString(""));

                        String message = null;
                        try {
                            message = alert.getString(StringCipher.decodeString(""));
                        } catch (JSONException e) {
                            Logger.error(StringCipher.decodeString(""), e);
                        }
                        // If the message key can't be read, the error is logged and the dialog
                        // shows only its title.
                        if (message != null) {
                            builder.setMessage(StringCipher.decodeString("") + message);
                        }
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                clearAlertDialog();
                            }
                        });
                        // Accepting sends the alert back to the server before closing. cancel()
                        // also fires the cancel listener, which clears the field too.
                        builder.setPositiveButton(StringCipher.decodeString(""), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                sendWithUserInfo(alert);
                                dialog.cancel();
                                clearAlertDialog();
                            }
                        });

                        builder.setNegativeButton(StringCipher.decodeString(""), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                clearAlertDialog();
                            }
                        });

                        // Stored before show, so a later posted runnable or a dismiss event sees
                        // that a dialog is open.
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                });
            }
        }
    }

    // clear the cached alert dialog
    private void clearAlertDialog() {
        alertDialog = null;
    }

    // send the alert back with the experiment config name
    private void sendWithUserInfo(JSONObject alert) {
        ConfigPayload config = DorteviaManager.getInstance().getExperimentConfig();
        if (config != null && config.getName() != null && alert != null) {
            Logger.debug(StringCipherB.decodeString(""));

            JSONObject returnAlert = null;
            try {
                // Copying through toString lets the name be added without changing the alert the
                // dialog still holds.
                returnAlert = new JSONObject(alert.toString());
                returnAlert.put(StringCipherB.decodeString(""), config.getName());
            } catch (JSONException e) {
                Logger.error(StringCipherB.decodeString(""), e);
                returnAlert = null;
            }

            if (returnAlert != null) {
                socket.emit(StringCipherB.decodeString(""), returnAlert);
            }
            Logger.debug(StringCipherB.decodeString("") + returnAlert.toString());
        }
    }

    // dismiss the open alert when its id matches the current user's
    private void dismissMatchingAlert(JSONObject alert) {
        // Nothing happens unless a dialog is open. The alert's id and the config user's id must
        // both be read and be equal, so a JSON error on either side leaves the dialog open.
        if (alert != null && alertDialog != null) {
            ConfigPayload config = DorteviaManager.getInstance().getExperimentConfig();
            String alertDistinctID = null;
            String configDistinctID = null;
            try {
                alertDistinctID = alert.getString(StringCipherB.decodeString(""));
                if (config != null && config.getUser() != null) {
                    configDistinctID = config.getUser().getString(StringCipherB.decodeString(""));
                }
            } catch (JSONException e) {
                Logger.error(StringCipherB.decodeString(""), e);
            }

            if (alertDistinctID != null && configDistinctID != null) {
                if (alertDistinctID.equals(configDistinctID)) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
            }
        }
    }
}
