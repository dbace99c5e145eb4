/*
 * Keeps a single socket.io connection, whose URL comes from the network manager, and reacts to
 * server events. It sends device session data, shows a confirmation dialog for incoming alert
 * payloads, closes that dialog when a matching acknowledgement arrives, records variations, and
 * refetches config. The socket, sessionKey and alertDialog are shared between the socket's
 * callback thread and the Android main thread; alertDialog limits the app to one open dialog at a
 * time. connect must run first, because the emit helpers send on the socket it creates. Every
 * event name, log text and JSON key is produced by StringDecryptor.decrypt.
 */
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
import com.dortevia.sdk.managers.BannerOverlay;
import com.dortevia.sdk.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

    /**
     * Created eagerly as a singleton; the private constructor prevents a second manager with its
     * own socket.
     */
    private static final SocketManager instance = new SocketManager();

    public static SocketManager getInstance() {
        return instance;
    }

    /**
     * Null until connect builds it; no method in this class sets it back to null.
     */
    private Socket socket;
    /**
     * Set to the prefixed device id after session data is emitted, and cleared by one of the
     * listeners.
     */
    private String sessionKey;

    private SocketManager() {
        this.socket = null;
        this.sessionKey = null;
    }

    // Set up the alert
    private AlertDialog alertDialog = null;


    // Set up the event listeners
    public void connect() {
        // The URL is read on every call but used only while socket is null, so once a socket
        // exists, later calls do nothing even if the URL has changed.
        String url = DorteviaManager.getInstance().getNetworkManager().getSocketUrl();
        if (socket == null) {
            try {
                // IO.socket only parses the URL and builds the client; nothing goes over the
                // network until socket.connect below. A malformed URL is logged and leaves socket
                // null, so a later connect call tries again.
                socket = IO.socket(url);
            } catch (URISyntaxException e) {
                Logger.error(StringDecryptor.decrypt(""), e);
                return;
            }

            // Socket.on returns the same socket, which lets the listeners be chained; all of them
            // are registered before connect so none misses an event.
            socket
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                // Session data is emitted again every time this event fires, not just the first
                // time.
                public void call(Object... args) {
                    Logger.debug(StringDecryptor.decrypt(""));

                    emitSessionData();
                }

            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                // After this, sessionKey stays null until emitSessionData runs again.
                public void call(Object... args) {
                    Logger.debug(StringDecryptor.decrypt(""));

                    // Set it to null
                    sessionKey = null;

                }

            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    // Assumes the first event argument is an Exception.
                    Logger.error(StringDecryptor.decrypt(""), (Exception) args[0]);
                }
            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    // The payload must be a JSONObject in the first argument; showAlert drops it
                    // when the SDK is disabled, has no context, or already has a dialog.
                    JSONObject alert = (JSONObject) args[0];
                    Logger.debug(StringDecryptor.decrypt("") + alert.toString());
                    showAlert(alert);
                }
            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    JSONObject alertAck = (JSONObject) args[0];
                    Logger.debug(StringDecryptor.decrypt("") + alertAck.toString());
                    // The dialog closes only if the ack names the active experiment, but the
                    // banner is hidden whether or not it matched.
                    dismissAlertIfMatches(alertAck);
                    BannerOverlay.getInstance().hide();
                }
            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // A null payload is ignored, so neither tracking nor the banner change
                    // happens.
                    if (args[0] == null) return;

                    Logger.debug(StringDecryptor.decrypt(""));
                    JSONObject variation = (JSONObject) args[0];
                    // Four strings go to trackVariation. Two are plain fields. The third comes
                    // from one key when it is present, otherwise from a fallback key. The fourth
                    // is read from a nested object, or is empty when that object is absent.
                    // optString returns an empty string instead of throwing when a key is missing.
                    DorteviaManager.getInstance().trackVariation(variation.optString(StringDecryptor.decrypt("")),
                            variation.optString(StringDecryptor.decrypt("")),
                            variation.has(StringDecryptor.decrypt("")) ? variation.optString(StringDecryptor.decrypt("")) :
                                    variation.optString(StringDecryptor.decrypt("")),
                            variation.optJSONObject(StringDecryptor.decrypt("")) == null ? "" : variation.optJSONObject(StringDecryptor.decrypt("")).optString(StringDecryptor.decrypt("")));

                    // The banner is made visible only after the variation has been recorded.
                    BannerOverlay.getInstance().setVisible(true);
                }
            })
                    .on(StringDecryptor.decrypt(""), new Emitter.Listener() {

                public void call(Object... args) {
                    // Runs in this order: the banner is hidden, a config fetch starts with null
                    // arguments, the banner is marked not visible, then pending experiments are
                    // cleared.
                    BannerOverlay.getInstance().hide();
                    DorteviaManager.getInstance().fetchConfig(null, null);
                    BannerOverlay.getInstance().setVisible(false);
                    DorteviaManager.getInstance().clearPendingExperiments();
                }
            });


            Logger.debug(StringDecryptor.decrypt("") + url);
            // Connect
            socket.connect();
        }

    }

    /**
     * Copies device info into a map, replaces one entry with a prefixed id, and emits the whole
     * map as a JSONObject. Nothing is sent when the socket is missing, the map is null, or that
     * key is absent.
     */
    private void emitSessionData() {
        Map<String, Object> sessionData = DorteviaManager.getInstance().getDeviceInfo().toMap();
        if (this.socket != null && sessionData != null && sessionData.containsKey(StringDecryptor.decrypt(""))) {
            // The id that is sent and stored is a fixed prefix plus the string form of the
            // original value, and it overwrites that map entry before the emit.
            String deviceId = StringDecryptor.decrypt("") + sessionData.get(StringDecryptor.decrypt(""));
            sessionData.put(StringDecryptor.decrypt(""), deviceId);
            // Send it back out
            this.socket.emit(StringDecryptor.decrypt(""), new JSONObject(sessionData));
            // sessionKey is assigned only after the emit call returns.
            this.sessionKey = deviceId;
            Logger.debug(StringDecryptor.decrypt("") + this.sessionKey);
        }
    }

    private void showAlert(final JSONObject alert) {
        DorteviaManager manager = DorteviaManager.getInstance();
        // These checks run on the socket thread, while alertDialog is assigned later on the main
        // thread, so several alerts can pass here before any dialog exists.
        if (manager.isEnabled() && manager.getContext() != null && alert != null && this.alertDialog == null) {
            // Dialogs must be built and shown on the main thread, so the work is posted to the
            // main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // Alerts are posted from the socket thread: only the first of several makes a dialog
                    if (alertDialog != null) return;
                    // The builder uses the current activity, not the context checked above.
                    AlertDialog.Builder builder = new AlertDialog.Builder(DorteviaManager.getInstance().getCurrentActivity());
                    builder.setTitle(StringDecryptor.decrypt(""));

                    String message = null;
                    try {
                        // getString throws when the key is missing; the error is logged and the
                        // dialog is still shown, just without a message.
                        message = alert.getString(StringDecryptor.decrypt(""));
                    } catch (JSONException e) {
                        Logger.error(StringDecryptor.decrypt(""), e);
                    }

                    // Set the message
                    if (message != null) {
                        builder.setMessage(StringDecryptor.decrypt("") + message);
                    }
                    // Cancelling with the back key also resets alertDialog, so a later alert can
                    // open.
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            clearAlertDialog();
                        }
                    });
                    // Only the positive button sends an acknowledgement. Both buttons call cancel,
                    // which also fires the cancel listener, so clearAlertDialog runs twice and
                    // just sets null again.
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

                    // Once alertDialog is assigned, later alerts are skipped both by the outer
                    // check and by the re-check above, until the dialog is cleared or dismissed.
                    alertDialog = builder.create();
                    alertDialog.show();

                }
            });
        }
    }

    /**
     * Called from the dialog callbacks on the main thread; setting null frees the single dialog
     * slot.
     */
    private void clearAlertDialog() {
        this.alertDialog = null;
    }

    private void emitAlertAck(JSONObject alert) {
        // The ack is sent only when a config with a name is loaded; otherwise the positive button
        // just closes the dialog. This is reached only from a dialog opened by a socket listener,
        // so the socket already exists.
        ExperimentRecord record = DorteviaManager.getInstance().getConfig();

        if (record != null && record.getName() != null && alert != null) {
            Logger.debug(StringDecryptor.decrypt(""));
            JSONObject alertAck = null;
            try {
                // Parsing the string form makes a separate object, so adding the experiment name
                // leaves the alert held by the dialog listeners unchanged.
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

    /**
     * Does nothing unless a dialog is open. If either key is missing, the error is logged and the
     * dialog stays open. For example, an ack that names one experiment while the config header
     * names another also leaves the dialog up.
     */
    private void dismissAlertIfMatches(JSONObject alertAck) {
        if (alertAck != null && this.alertDialog != null) {
            ExperimentRecord record = DorteviaManager.getInstance().getConfig();

            // Check if we can dismiss a current alert
            String expName = null;
            String activeExpName = null;
            String key = StringDecryptor.decrypt("");
            try {
                expName = alertAck.getString(key);
                if (record != null && record.getHeader() != null) {
                    activeExpName = record.getHeader().getString(StringDecryptor.decrypt(""));
                }
            } catch (JSONException e) {
                Logger.error(StringDecryptor.decrypt(""), e);
            }

            // If it matches we can dismiss
            if (expName != null && activeExpName != null && expName.equals(activeExpName)) {
                // dismiss does not fire the cancel listener, so alertDialog has to be cleared here
                // by hand.
                this.alertDialog.dismiss();
                this.alertDialog = null;
            }

        }
    }
}
