package com.dortevia.sdk.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dortevia.sdk.datatypes.ExperimentRecord;
import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.managers.UserManager;
import com.dortevia.sdk.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    private static final SocketManager instance = new SocketManager();

    public static SocketManager getInstance() {
        return instance;
    }

    private Socket socket;
    private String sessionKey;

    private SocketManager() {
        this.socket = null;
        this.sessionKey = null;
    }

    // Set up the alert
    private AlertDialog alertDialog = null;


    // Set up the event listeners
    public void connect() {
        String url = DorteviaManager.getInstance().getNetworkManager().getSocketUrl();
        if (socket == null) {
            try {
                socket = IO.socket(url);
            } catch (URISyntaxException e) {
                Logger.error(StringDecryptorA.decrypt(""), e);
            }

            socket
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    Logger.debug(StringDecryptor.decrypt(""));

                    emitSessionData();
                }

            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    Logger.debug(StringDecryptor.decrypt(""));

                    // Set it to null
                    sessionKey = null;

                }

            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    Logger.error(StringDecryptorA.decrypt(""), (Exception) args[0]);
                }
            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    JSONObject alert = (JSONObject) args[0];
                    Logger.debug(StringDecryptorB.decrypt("") + alert.toString());
                    showAlert(alert);
                }
            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    JSONObject alertAck = (JSONObject) args[0];
                    Logger.debug(StringDecryptorA.decrypt("") + alertAck.toString());
                    dismissAlertIfMatches(alertAck);
                    UserManager.getInstance().refresh();
                }
            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (args[0] == null) return;

                    Logger.debug(StringDecryptorB.decrypt(""));
                    JSONObject weineedToChange = (JSONObject) args[0];
                    DorteviaManager.getInstance().trackVariation(weineedToChange.optString(StringDecryptorB.decrypt("")),
                            weineedToChange.optString(StringDecryptorB.decrypt("")),
                            weineedToChange.has(StringDecryptorB.decrypt("")) ? weineedToChange.optString(StringDecryptorB.decrypt("")) :
                                    weineedToChange.optString(StringDecryptorB.decrypt("")),
                            weineedToChange.optJSONObject(StringDecryptorB.decrypt("")).optString(StringDecryptorB.decrypt("")));

                    UserManager.getInstance().setPreviewing(true);
                }
            })
                    .on(StringDecryptorA.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    UserManager.getInstance().refresh();
                    DorteviaManager.getInstance().fetchConfig(null, null);
                    UserManager.getInstance().setPreviewing(false);
                    DorteviaManager.getInstance().clearPendingExperiments();
                }
            });


            Logger.debug(StringDecryptorA.decrypt("") + url);
            // Connect
            socket.connect();
        }

    }

    private void emitSessionData() {
        Map sessionData = DorteviaManager.getInstance().getDataStore().getSessionData();
        if (this.socket != null && sessionData != null && sessionData.containsKey(StringDecryptorB.decrypt(""))) {
            String deviceId = StringDecryptorB.decrypt("") + sessionData.get(StringDecryptorB.decrypt(""));
            sessionData.put(StringDecryptorB.decrypt(""), deviceId);
            // Send it back out
            this.socket.emit(StringDecryptorB.decrypt(""), new JSONObject(sessionData));
            this.sessionKey = deviceId;
            Logger.debug(StringDecryptorB.decrypt("") + this.sessionKey);
        }
    }

    private void showAlert(final JSONObject alert) {
        DorteviaManager tm = DorteviaManager.getInstance();
        if (tm.isEnabled() && tm.getContext() != null && alert != null && this.alertDialog == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DorteviaManager.getInstance().getCurrentActivity());
                    builder.setTitle(StringDecryptor.decrypt(""));

                    String message = null;
                    try {
                        message = alert.getString(StringDecryptor.decrypt(""));
                    } catch (JSONException e) {
                        Logger.error(StringDecryptor.decrypt(""), e);
                    }

                    // Set the message
                    if (message != null) {
                        builder.setMessage(StringDecryptor.decrypt("") + message);
                    }
                    builder.setCancelable(true);
                    builder.setPositiveButton(StringDecryptor.decrypt(""), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            emitAlertAck(alert);
                            dialog.cancel();
                            clearAlertDialog();
                        }
                    });
                    builder.setNegativeButton(StringDecryptor.decrypt(""), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            clearAlertDialog();
                        }
                    });

                    alertDialog = builder.create();
                    alertDialog.show();

                }
            });
        }
    }

    private void clearAlertDialog() {
        this.alertDialog = null;
    }

    private void emitAlertAck(JSONObject alert) {
        ExperimentRecord record = DorteviaManager.getInstance().getConfig();

        if (record != null && record.getName() != null && alert != null) {
            Logger.debug(StringDecryptor.decrypt(""));
            JSONObject alertAck = null;
            try {
                alertAck = new JSONObject(alert.toString());
                alertAck.put(StringDecryptor.decrypt(""), record.getName());
            } catch (JSONException e) {
                Logger.error(StringDecryptor.decrypt(""), e);
                alertAck = null;
            }

            // Emit it
            if (alertAck != null) {
                this.socket.emit(StringDecryptor.decrypt(""), alertAck);
            }
            Logger.debug(StringDecryptor.decrypt("") + alertAck.toString());

        }
    }

    private void dismissAlertIfMatches(JSONObject alertAck) {
        if (alertAck != null && this.alertDialog != null) {
            ExperimentRecord record = DorteviaManager.getInstance().getConfig();

            // Check if we can dismiss a current alert
            String expName = null;
            String activeExpName = null;
            String key = StringDecryptorA.decrypt("");
            try {
                expName = alertAck.getString(key);
                if (record != null && record.getHeader() != null) {
                    activeExpName = record.getHeader().getString(StringDecryptorA.decrypt(""));
                }
            } catch (JSONException e) {
                Logger.error(StringDecryptorA.decrypt(""), e);
            }

            // If it matches we can dismiss
            if (expName != null && activeExpName != null && expName.equals(activeExpName)) {
                this.alertDialog.dismiss();
                this.alertDialog = null;
            }

        }
    }
}
