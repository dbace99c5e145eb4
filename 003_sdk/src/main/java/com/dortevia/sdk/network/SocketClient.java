/*
 * Keeps one socket.io connection and turns its events into a confirmation dialog, debug banner
 * changes and experiment updates. connect creates the socket once, chains seven listeners onto it
 * and only then connects. The first listener sends the session info and keeps the resulting token
 * in sessionKey, which the second listener clears. One listener shows a dialog whose positive
 * button sends the payload back tagged with the current config id, and another closes that dialog
 * when its value matches the config data. The single dialog field is read on the socket thread and
 * written on the main thread.
 */
package com.dortevia.sdk.network;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dortevia.sdk.datatypes.SectionConfig;
import com.dortevia.sdk.managers.BannerOverlay;
import com.dortevia.sdk.managers.ExperimentManager;
import com.dortevia.sdk.utils.DorteviaLogger;

import java.net.URISyntaxException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketClient {

    /**
     * Built eagerly in the static initializer, so every getInstance caller shares one socket, one
     * sessionKey and one dialog.
     */
    private static final SocketClient instance;

    static {
        instance = new SocketClient();
    }

    public static SocketClient getInstance() {
        return instance;
    }

    private Socket socket = null;
    private String sessionKey = null;

    private SocketClient() {}

    /**
     * Does nothing once socket is set, so later calls keep the first socket and its listeners even
     * if the socket URL has changed; a malformed URL leaves socket null, so the next call tries
     * again.
     */
    public void connect() {
        String url = ExperimentManager.getInstance().getNetworkClient().getSocketUrl();
        if (socket == null) {
            try {
                socket = IO.socket(url);
            } catch (URISyntaxException e) {
                DorteviaLogger.error(StringCryptC.decrypt(""), e);
                return;
            }
            // Listeners are attached before socket.connect is called, so handlers already exist
            // when the first events arrive.
            socket.on(StringCryptC.decrypt(""), new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    DorteviaLogger.debug(StringCryptD.decrypt(""));
                    // Runs on every firing of this listener, so each time it fires the session
                    // info is sent again and sessionKey is replaced.
                    sendSessionInfo();
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    DorteviaLogger.debug(StringCryptE.decrypt(""));
                    sessionKey = null;
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    DorteviaLogger.error(StringCryptE.decrypt(""), (Exception)args[0]);
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // The payload is cast straight to JSONObject and logged before the dialog
                    // logic checks anything.
                    JSONObject obj = (JSONObject)args[0];
                    DorteviaLogger.debug(StringCryptE.decrypt("") + obj.toString());
                    showAlert(obj);
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    JSONObject obj = (JSONObject)args[0];
                    DorteviaLogger.debug(StringCryptE.decrypt("") + obj.toString());
                    // The dialog closes only on a value match, but the banner is hidden in every
                    // case.
                    dismissMatchingDialog(obj);
                    BannerOverlay.getInstance().hide();
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // A null payload is ignored, so nothing is submitted and the banner flag is
                    // not changed.
                    if (args[0] == null) {
                        return;
                    }
                    DorteviaLogger.debug(StringCryptE.decrypt(""));
                    JSONObject obj = (JSONObject)args[0];

                    String experimentId = obj.optString(StringCryptE.decrypt("")), variationId = obj.optString(StringCryptE.decrypt(""));
                    // The name comes from the first key when the payload has it, otherwise from
                    // the second key.
                    String variationName = obj.has(StringCryptE.decrypt("")) ? obj.optString(StringCryptE.decrypt("")) : obj.optString(StringCryptE.decrypt(""));
                    String nestedValue = obj.optJSONObject(StringCryptE.decrypt("")).optString(StringCryptE.decrypt(""));

                    ExperimentManager.getInstance().submitVariation(experimentId, variationId, variationName, nestedValue);
                    // Only sets the banner flag; the banner is drawn when attachTo or show next
                    // runs.
                    BannerOverlay.getInstance().setVisible(true);
                }
            }).on(StringCryptC.decrypt(""), new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    // Removes the banner, refetches experiments with null arguments, then clears
                    // the flag so a later attachTo keeps the banner hidden, and finally drops
                    // pending experiments.
                    BannerOverlay.getInstance().hide();
                    ExperimentManager.getInstance().fetchExperiments(null, null);
                    BannerOverlay.getInstance().setVisible(false);
                    ExperimentManager.getInstance().clearPendingExperiments();
                }
            });

            DorteviaLogger.debug(StringCryptC.decrypt("") + url);
            socket.connect();
        }
    }

    /**
     * Returns early unless the socket exists and the session map has the required key. It then
     * prefixes that key's value with a constant, writes the result back into the same map, sends
     * the whole map as JSON and stores the same token in sessionKey.
     */
    private void sendSessionInfo() {
        Map sessionData = ExperimentManager.getInstance().getDeviceInfo().getSessionInfo();
        if (socket == null || sessionData == null || !sessionData.containsKey(StringCryptC.decrypt(""))) {
            return;
        }
        String token = StringCryptC.decrypt("") + sessionData.get(StringCryptC.decrypt(""));
        sessionData.put(StringCryptC.decrypt(""), token);
        socket.emit(StringCryptC.decrypt(""), new JSONObject(sessionData));
        sessionKey = token;
        DorteviaLogger.debug(StringCryptC.decrypt("") + sessionKey);
    }

    private AlertDialog dialog = null;

    private void showAlert(final JSONObject jsonObject) {
        ExperimentManager experimentManager = ExperimentManager.getInstance();
        // Skips posting when experiments are disabled, there is no context, the payload is null or
        // a dialog is already open; the check is repeated on the main thread because several
        // alerts can be queued before the first dialog is assigned.
        if (!experimentManager.isEnabled() || experimentManager.getContext() == null || jsonObject == null || dialog != null) return;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Alerts are posted from the socket thread: only the first of several makes a dialog
                if (dialog != null) return;
                // The builder uses getActivity, while the guard above only checked getContext.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ExperimentManager.getInstance().getActivity());
                builder.setTitle(StringCryptD.decrypt(""));

                String title = null;

                try {
                    // If the key is missing, title stays null and the dialog is shown without a
                    // message.
                    title = jsonObject.getString(StringCryptD.decrypt(""));
                } catch (JSONException e) {
                    DorteviaLogger.error(StringCryptD.decrypt(""), e);
                }

                if (title != null){
                    builder.setMessage(StringCryptD.decrypt("")+title);
                }

                builder.setCancelable(true);
                // Cancelling with back or an outside tap also clears the field, so the next alert
                // can open a dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        clearDialog();
                    }
                });
                builder.setPositiveButton(StringCryptD.decrypt(""), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Sends the payload before closing, so the server gets the reply even
                        // though the dialog then goes away.
                        emitWithSession(jsonObject);
                        dialog.cancel();
                        clearDialog();
                    }
                });
                builder.setNegativeButton(StringCryptD.decrypt(""), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        clearDialog();
                    }
                });
                // Assigned on the main thread; showAlert and dismissMatchingDialog read it from
                // the socket thread.
                dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void clearDialog() {
        dialog = null;
    }

    /**
     * Needs a config with an id and a non-null payload. It copies the payload, adds the config id
     * to the copy and emits the copy, so the JSONObject held by the dialog is not changed.
     */
    private void emitWithSession(JSONObject jsonObject) {
        SectionConfig config = ExperimentManager.getInstance().getExperimentConfig();
        if (config == null || config.getId() == null || jsonObject == null) return;
        DorteviaLogger.debug(StringCryptC.decrypt(""));
        JSONObject obj = null;
        try {
            // Serialising and parsing again gives an independent copy.
            obj = new JSONObject(jsonObject.toString());
            obj.put(StringCryptC.decrypt(""), config.getId());
        } catch (JSONException e) {
            DorteviaLogger.error(StringCryptC.decrypt(""), e);
            obj = null;
        }
        // The emit is skipped when the copy or the put failed.
        if (obj != null) socket.emit(StringCryptC.decrypt(""), obj);
        DorteviaLogger.debug(StringCryptC.decrypt("") + obj.toString());
    }

    /**
     * Both values must be read: a JSONException, a missing config or missing data leaves one of
     * them null and the dialog stays open. For example, a received "a" against config data "a"
     * closes the dialog, while "a" against "b" leaves it open.
     */
    private void dismissMatchingDialog(JSONObject jsonObject) {
        if (jsonObject == null || dialog == null) return;
        SectionConfig config = ExperimentManager.getInstance().getExperimentConfig();
        String receivedValue = null;
        String currentValue = null;

        try {
            receivedValue = jsonObject.getString(StringCryptD.decrypt(""));
            if (config != null && config.getData() != null) {
                currentValue = config.getData().getString(StringCryptD.decrypt(""));
            }
        } catch (JSONException e) {
            DorteviaLogger.error(StringCryptD.decrypt(""), e);
        }
        if (receivedValue != null && currentValue != null) {
            if (receivedValue.equals(currentValue)){
                dialog.dismiss();
                dialog = null;
            }
        }
    }
}
