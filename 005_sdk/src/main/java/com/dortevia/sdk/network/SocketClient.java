/*
 * Keeps one Socket.io connection to the host supplied by the experiment manager and turns incoming
 * events into SDK actions: registering a session, clearing it, logging errors, showing and
 * dismissing a server-sent alert, submitting experiment events and resetting the view watcher.
 * connect builds the socket once and attaches every handler before connecting. One handler calls
 * sendRegistration. The alert handlers share the alertDialog field with showAlert, sendEvent and
 * handleDismiss. Event names and payload keys are produced by decoding calls rather than written
 * as literals.
 */
package com.dortevia.sdk.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dortevia.sdk.datatypes.SessionInfo;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.managers.ViewWatcher;
import com.dortevia.sdk.utils.Logger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.io client. Connects to the server and listens for various events and responds to them accordingly
 * </p>
 * This class is a singleton {@link SocketClient}
 */
public class SocketClient {

    /**
     * Created when the class loads, so getInstance never returns null and all callers share one
     * socket and one session key.
     */
    private static final SocketClient instance = new SocketClient();

    public static SocketClient getInstance(){
        return instance;
    }

    /**
     * Stays null until connect builds it; once it is set, later connect calls do nothing.
     */
    private Socket socket = null;
    /**
     * Holds the key from the last registration; the second handler in connect resets it to null.
     */
    private String sessionKey = null;

    private SocketClient() {

    }

    /**
     * Connect method to attempt local connection.
     */
    public void connect() {

        // The host is read on every call but used only while no socket exists, so a host change
        // after the first connection is not picked up.
        String host = ExperimentManager.getInstance().getNetworkClient().getHost();
        //Connect to this socket.io connection!!

        if (socket == null) {
            try {
                // If the host is not a valid URI, the error is logged and socket stays null, so a
                // later connect call tries again.
                socket = IO.socket(host);
            } catch (URISyntaxException e) {
                Logger.error(EventStrings.decode(""), e);
                return;
            }

            // Each on() returns the socket, which lets the registrations chain. They all run
            // before socket.connect() below, so no event from the new connection arrives without a
            // listener.
            socket.on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.log(StringDecryptor.decrypt(""));
                    sendRegistration();
                }
            }).on( EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.log(StringDecryptor.decrypt(""));
                    sessionKey = null; //nullify the stored session key
                }
            }).on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Logger.error(StringDecryptor.decrypt(""), (Exception) objects[0]);
                }
            }).on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // This handler and the next cast the first payload element straight to
                    // JSONObject and log it before acting on it.
                    JSONObject data = (JSONObject) objects[0];
                    Logger.log(LogStrings.decode("") + data.toString());
                    showAlert(data);
                }
            }).on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    JSONObject data = (JSONObject) objects[0];
                    Logger.log(LogStrings.decode("") + data.toString());
                    // handleDismiss closes the dialog only when the ids match, but the view
                    // watcher is reset on every such event.
                    handleDismiss(data);
                    ViewWatcher.getInstance().reset();
                }
            }).on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    if (objects[0] == null) { //ignore events without a payload
                        return;
                    }
                    Logger.log(StringDecryptor.decrypt(""));
                    JSONObject data = (JSONObject) objects[0];
                    // The arguments in order are two plain fields, then one of two fields
                    // depending on whether the first is present, then a string from a nested
                    // object, or "" when that object is absent. optString gives "" for missing
                    // keys, so a sparse payload still produces a call.
                    ExperimentManager.getInstance().submitExperimentEvent(data.optString(StringDecryptor.decrypt("")),
                            data.optString(StringDecryptor.decrypt("")),
                            data.has(StringDecryptor.decrypt("")) ? data.optString(StringDecryptor.decrypt("")) : data.optString(StringDecryptor.decrypt("")),
                            data.optJSONObject(StringDecryptor.decrypt("")) == null ? "" : data.optJSONObject(StringDecryptor.decrypt("")).optString(StringDecryptor.decrypt("")));
                    // The watcher is switched on only after the event has been handed to the
                    // experiment manager.
                    ViewWatcher.getInstance().setActive(true);
                }
            }).on(EventStrings.decode(""), new Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    // Tears down experiment state in this order: watcher reset, a config request
                    // with null arguments, watcher off, then pending experiments dropped.
                    ViewWatcher.getInstance().reset();
                    ExperimentManager.getInstance().requestConfig(null, null);
                    ViewWatcher.getInstance().setActive(false);
                    ExperimentManager.getInstance().clearPendingExperiments(); //If we have pending events, we should clear them
                }
            });

            Logger.log(EventStrings.decode("") + host);
            socket.connect();
        }

    }

    /**
     * Send a registration event to the server
     */
    private void sendRegistration() {
        Map<String, String> info = ExperimentManager.getInstance().getDataStore().getInfo();
        // Without a socket, an info map or its identifying entry, the method returns without
        // emitting, and sessionKey keeps its old value.
        if (socket == null || info == null || !info.containsKey(StringDecryptor.decrypt(""))) {
            return;
        }

        //Create a new session key
        String key = StringDecryptor.decrypt("") + info.get(StringDecryptor.decrypt(""));

        // The new key goes into the same map that is serialised next, so the server receives it as
        // one more field of the registration payload.
        info.put(StringDecryptor.decrypt(""), key);

        socket.emit(StringDecryptor.decrypt(""), new JSONObject(info));

        sessionKey = key;
        Logger.log(StringDecryptor.decrypt("") + sessionKey);
    }

    /**
     * Non-null while an alert from showAlert is showing. It blocks a second alert and is what
     * handleDismiss closes.
     */
    private AlertDialog alertDialog = null;

    private void showAlert(final JSONObject data) {
        ExperimentManager experimentMgr = ExperimentManager.getInstance();
        // Any failed check drops the alert: the SDK is disabled, there is no context, there is no
        // payload, or a dialog is already up.
        if (!experimentMgr.isEnabled() || experimentMgr.getContext() == null || data == null || alertDialog != null) {
            return;
        }

        // Android dialogs must be built and shown on the main thread, so the work is posted to a
        // handler on the main looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() { //Need to run on the main UI thread
            @Override
            public void run() {
                // Alerts are posted from the socket thread: only the first of several makes a dialog
                if (alertDialog != null) return;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ExperimentManager.getInstance().getActivity());
                dialogBuilder.setTitle(LogStrings.decode(""));
                String message = null;
                try {
                    // getString throws when the field is missing. The error is logged and the
                    // dialog is shown without a message rather than not at all.
                    message = data.getString(LogStrings.decode(""));
                } catch (JSONException e) {
                    Logger.error(LogStrings.decode(""), e);
                }
                if (message != null) {
                    dialogBuilder.setMessage(LogStrings.decode("") + message);
                }
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearAlertDialog();
                    }
                });
                dialogBuilder.setPositiveButton(LogStrings.decode(""), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The payload is forwarded before the dialog closes. cancel() also fires
                        // the cancel listener, so alertDialog is set to null twice.
                        sendEvent(data);
                        dialog.cancel();
                        clearAlertDialog();
                    }
                });
                dialogBuilder.setNegativeButton(LogStrings.decode(""), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        clearAlertDialog();
                    }
                });
                // The field is set before show() so that a later posted runnable sees it and
                // returns.
                alertDialog = dialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    private void clearAlertDialog() {
        alertDialog = null;
    }

    private void sendEvent(JSONObject data) {
        SessionInfo sessionInfo = ExperimentManager.getInstance().getExperiments();
        if (sessionInfo == null || sessionInfo.getId() == null || data == null) {
            return;
        }

        Logger.log(LogStrings.decode(""));
        JSONObject pushEvent = null;
        try {
            // Copying through toString and re-parsing adds the session id to a new object and
            // leaves the received payload unchanged. If either step throws, pushEvent is null and
            // nothing is emitted.
            pushEvent = new JSONObject(data.toString());
            pushEvent.put(LogStrings.decode(""), sessionInfo.getId());
        } catch (JSONException e) {
            Logger.error(LogStrings.decode(""), e);
            pushEvent = null;
        }

        if (pushEvent != null) {
            socket.emit(LogStrings.decode(""), pushEvent);
        }
        Logger.log(LogStrings.decode("") + pushEvent.toString());
    }

    private void handleDismiss(JSONObject data) {
        if (data == null || alertDialog == null) {
            return; //not showing an alert at all
        }

        SessionInfo sessionInfo = ExperimentManager.getInstance().getExperiments();
        String alertId = null, sessionId = null;
        try {
            // Either lookup can throw. The error is logged and the id it would have set stays
            // null, which makes the check below return.
            alertId = data.getString(StringDecryptor.decrypt(""));
            if (sessionInfo != null && sessionInfo.getData() != null) {
                sessionId = sessionInfo.getData().getString(StringDecryptor.decrypt(""));
            }
        } catch (JSONException e) {
            Logger.error(StringDecryptor.decrypt(""), e);
        }

        // For example, an id of "a" in the event and "b" in the session data leaves the alert on
        // screen.
        if (alertId == null || sessionId == null || !alertId.equals(sessionId)) {
            return; //not dismissing this alert
        }

        alertDialog.dismiss();
        // dismiss() does not run the cancel listener, so the field is cleared here to let the next
        // alert show.
        alertDialog = null;
    }


}
