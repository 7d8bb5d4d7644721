/*
 * Listens to one input WebSocket of a RemoteDesktopClient, tagged with the connection generation
 * it was made for. Every callback first compares that tag with client.inputGeneration and ignores
 * events from an outdated socket; onOpen also cancels such a socket. On open it sends auth, then
 * optional client info and the stored quality, marks input ready and schedules a flush 250 ms
 * later. Incoming JSON text is routed by its "type" to the client's listener fields, and pings are
 * answered with a pong. Closure and failure clear the socket and may trigger a reconnect.
 */
package app.remote;

import android.content.Context;

import com.brivaza.app.RemoteDesktopActivity;

import java.util.ArrayList;

import app.util.UiUtils;
import app.ui.AppHelpers;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SessionSocketListener extends WebSocketListener {
    public final RemoteDesktopClient client;
    /**
     * This is the value of client.inputGeneration when this socket was created. A newer socket
     * raises the generation, which turns this listener into a no-op.
     */
    public final long connectionId;

    public SessionSocketListener(long j, RemoteDesktopClient remoteDesktopClient) {
        this.connectionId = j;
        this.client = remoteDesktopClient;
    }

    @Override
    public final void onClosed(WebSocket webSocket, int i, String str) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(str, "reason");
        // The generation check keeps a late close from an old socket from clearing a newer, live
        // socket.
        if (this.connectionId != this.client.inputGeneration) {
            return;
        }
        this.client.inputReady = false;
        this.client.inputSocket = null;
        // A normal close reconnects only if the client is not disconnecting and still wants input.
        // A failure, below, always reconnects.
        if (!this.client.disconnecting && this.client.inputWanted) {
            this.client.scheduleReconnect();
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int i, String str) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(str, "reason");
        if (this.connectionId != this.client.inputGeneration) {
            return;
        }
        // The listener answers the peer's close with code 1000 so the close handshake can finish.
        webSocket.close(1000, null);
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable th, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(th, "t");
        if (this.connectionId != this.client.inputGeneration) {
            return;
        }
        this.client.inputReady = false;
        this.client.inputSocket = null;
        this.client.scheduleReconnect();
    }

    @Override
    public final void onMessage(WebSocket webSocket, String str) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(str, "text");
        if (this.connectionId != this.client.inputGeneration) {
            return;
        }

        JSONObject json = null;
        try {
            // Malformed JSON, or any exception inside a case, is caught at the end and the message
            // is dropped without notice.
            json = new JSONObject(str);
            String type = json.optString("type");
            if (type == null) return;


            // The switch has no default, so an unknown or missing type (optString gives "") does
            // nothing. Each arrow case runs alone with no fall-through.
            switch (type){
                // sessionId is updated before the fallback below reads it. A message with only
                // qualityIntent therefore reports the just-stored intent to qualityLabelListener, and
                // "high" is used only when neither the field nor sessionId exists.
                case "quality_changed" -> {
                    String qualityIntent = json.optString("qualityIntent", "");
                    Intrinsics.checkNotNull(qualityIntent);
                    if (qualityIntent.length() > 0) {
                        // The normalized value, not the raw text, is both stored and passed on.
                        String normalizeQuality = RemoteDesktopClient.normalizeQuality(qualityIntent);
                        RemoteDesktopClient remoteDesktopClient = this.client;
                        remoteDesktopClient.sessionId = normalizeQuality;
                        RemoteDesktopCallback remoteDesktopCallback = remoteDesktopClient.qualityIntentListener;
                        if (remoteDesktopCallback != null) {
                            remoteDesktopCallback.invoke(normalizeQuality);
                        }
                    }
                    String reportedQuality = RemoteDesktopClient.normalizeQuality(json.optString("quality", this.client.sessionId != null ? this.client.sessionId : "high"));
                    RemoteDesktopCallback qualityLabelCallback = this.client.qualityLabelListener;
                    if (qualityLabelCallback != null) {
                        qualityLabelCallback.invoke(reportedQuality);
                    }

                }
                // Each field applies only when present and non-empty. Unlike quality_changed, a
                // missing quality does not notify qualityLabelListener.
                case "session_restored" -> {
                    // Even without a monitorId, the quality fields below are still processed.
                    String optString = json.optString("monitorId", "");
                    Intrinsics.checkNotNull(optString);
                    if (optString.length() > 0) {
                        RemoteDesktopCallback monitorRestoredCallback = this.client.monitorRestoredListener;
                        if (monitorRestoredCallback != null) {
                            monitorRestoredCallback.invoke(optString);
                        }
                    }
                    String intentText = json.optString("qualityIntent", "");
                    Intrinsics.checkNotNull(intentText);
                    if (intentText.length() > 0) {
                        String normalizedIntent = RemoteDesktopClient.normalizeQuality(intentText);
                        RemoteDesktopClient remoteDesktopClient2 = this.client;
                        remoteDesktopClient2.sessionId = normalizedIntent;
                        RemoteDesktopCallback qualityIntentCallback = remoteDesktopClient2.qualityIntentListener;
                        if (qualityIntentCallback != null) {
                            qualityIntentCallback.invoke(normalizedIntent);
                        }
                    }
                    String qualityValue = json.optString("quality", "");
                    Intrinsics.checkNotNull(qualityValue);
                    if (qualityValue.length() > 0) {
                        String restoredQuality = RemoteDesktopClient.normalizeQuality(qualityValue);
                        RemoteDesktopCallback restoredQualityCallback = this.client.qualityLabelListener;
                        if (restoredQualityCallback != null) {
                            restoredQualityCallback.invoke(restoredQuality);
                        }
                    }
                }
                case "control_denied" -> {
                    RemoteEventAction actionHolder = this.client.controlDeniedListener;
                    if (actionHolder != null) {
                        actionHolder.invoke();
                    }
                }
                case "p2p_answer" -> {
                    String peerIp = json.optString("ip", "");
                    int optInt = json.optInt("port", 0);
                    String peerSalt = json.optString("salt", "");
                    Intrinsics.checkNotNull(peerIp);
                    // Both a non-empty ip and a positive port are needed; a port of 0 or a missing
                    // port drops the answer. The salt may be empty and is passed on as it is.
                    if (peerIp.length() > 0 && optInt > 0) {
                        ConnectCallback connectCallback = this.client.p2pAnswerListener;
                        if (connectCallback != null) {
                            connectCallback.invoke(peerIp, optInt, peerSalt);
                        }
                    }
                }
                case "ping" -> {
                    long optLong = json.optLong("ts", 0L);
                    // A missing or non-positive ts gets no pong and no latency report.
                    if (optLong > 0) {
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("type", "pong");
                        jSONObject.put("ts", optLong);
                        String pongText = jSONObject.toString();
                        Intrinsics.checkNotNullExpressionValue(pongText, "toString(...)");
                        webSocket.send(pongText);
                        // Latency is the local clock minus the echoed ts. For example, ts 1000
                        // with a current time of 1045 gives 45.0, so the figure depends on ts
                        // coming from a clock comparable to this device's.
                        double doubleValue = UiUtils.toDouble(System.currentTimeMillis() - optLong);
                        RemoteDesktopCallback latencyCallback = this.client.latencyListener;
                        if (latencyCallback != null) {
                            latencyCallback.invoke(doubleValue);
                        }
                    }
                }
                case "virtual_monitor_ready" -> {
                    // The sync starts only when a statsSink is set. It uses the activity's stored
                    // connectUrl and authToken, not values taken from this message.
                    RemoteActivityRef remoteActivityRef = this.client.statsSink;
                    if (remoteActivityRef != null) {
                        Intrinsics.checkNotNullExpressionValue(json.optString("monitorId"), "optString(...)");
                        Intrinsics.checkNotNullExpressionValue(json.optString("name"), "optString(...)");
                        json.optInt("width");
                        json.optInt("height");

                        RemoteDesktopActivity remoteDesktopActivity = remoteActivityRef.activity;
                        String syncUrl = remoteDesktopActivity.connectUrl;
                        String syncToken = remoteDesktopActivity.authToken;
                        // The coroutine runs on the IO dispatcher inside the activity's lifecycle
                        // scope, so it is cancelled when that activity is destroyed.
                        kotlinx.coroutines.BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(remoteDesktopActivity), kotlinx.coroutines.Dispatchers.getIO(), kotlinx.coroutines.CoroutineStart.DEFAULT, new MonitorSyncCoroutine(remoteDesktopActivity, syncUrl, syncToken, null));
                    }

                }
                case "layout_info" -> {
                    // A missing layouts array yields an empty list. If reading any element throws,
                    // the catch drops the whole message and layoutInfoHandler is not called.
                    JSONArray optJSONArray = json.optJSONArray("layouts");
                    ArrayList arrayList = new ArrayList();
                    if (optJSONArray != null) {
                        int length = optJSONArray.length();

                        for(int i = 0; i < length; ++i) {
                            String string = optJSONArray.getString(i);
                            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                            arrayList.add(string);
                        }
                    }

                    // Without these fields, active defaults to 0 and current to "".
                    int activeLayout = json.optInt("active", 0);
                    String currentLayout = json.optString("current", "");
                    HostActionDispatcher layoutHandler = this.client.layoutInfoHandler;
                    if (layoutHandler != null) {
                        Integer num = activeLayout;
                        Intrinsics.checkNotNull(currentLayout);
                        layoutHandler.invoke(arrayList, num, currentLayout);
                    }

                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(response, "response");
        if (this.connectionId != this.client.inputGeneration) {
            // An outdated socket that opens late is cancelled at once, so it never sends auth.
            webSocket.cancel();
            return;
        }
        // A successful open resets the backoff counter used by scheduleReconnect.
        this.client.reconnectAttempt = 0;
        try {

            // Auth is always sent first. If building it fails, the exception is swallowed and the
            // remaining messages are still sent.
            JSONObject json = new JSONObject();
            JSONObject jSONObject = json;
            RemoteDesktopClient remoteDesktopClient = this.client;
            jSONObject.put("type", "auth");
            // With org.json, putting a null value removes the key, so a null token sends an auth
            // message without "cred".
            jSONObject.put("cred", remoteDesktopClient.token);
            String authText = json.toString();
            Intrinsics.checkNotNullExpressionValue(authText, "toString(...)");
            webSocket.send(authText);
            
        } catch (Exception ignored) {
        }
        RemoteDesktopClient remoteDesktopClient2 = this.client;
        try {
        // Client info is sent only when both video dimensions are positive; otherwise the message
        // is skipped entirely.
        if (remoteDesktopClient2.videoWidth > 0 && remoteDesktopClient2.videoHeight > 0) {
            JSONObject clientInfo = new JSONObject();
            RemoteDesktopClient infoClient = this.client;
            clientInfo.put("type", "client_info");
            clientInfo.put("platform", "android");
            clientInfo.put("width", infoClient.videoWidth);
            clientInfo.put("height", infoClient.videoHeight);
            clientInfo.put("name", infoClient.deviceModel);
            clientInfo.put("deviceId", infoClient.deviceId);
            Context applicationContext = infoClient.activity.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            DeviceIdentity hostIdentity = AppHelpers.getHostIdentity(applicationContext);
            // The fingerprint is "android-" plus a value derived from installId, falling back to
            // one derived from hostId when the installId result is blank.
            String removePrefix = kotlin.text.StringsKt.removePrefix(kotlin.text.StringsKt.trim(hostIdentity.installId).toString(), "install_");
            // For example, an installId of " install_abc " is trimmed to "install_abc", loses its
            // prefix and gives "android-abc". A blank result falls back to hostId handled the same
            // way with "host_".
            clientInfo.put("deviceFingerprint", "android-" + (kotlin.text.StringsKt.isBlank(removePrefix) ? kotlin.text.StringsKt.removePrefix(kotlin.text.StringsKt.trim(hostIdentity.hostId).toString(), "host_") : removePrefix));
            clientInfo.put("dpi", infoClient.densityDpi);
            String str = infoClient.linkNetworkType;
            if (str != null) {
                // networkType and effectiveType are added only when non-null and not rejected by
                // StringsKt.isBlank. Otherwise the key is left out entirely.
                if (kotlin.text.StringsKt.isBlank(str)) {
                    str = null;
                }
                if (str != null) {
                    clientInfo.put("networkType", str);
                }
            }

            String effectiveTypeText = infoClient.linkEffectiveType;
            if (effectiveTypeText != null) {
                if (kotlin.text.StringsKt.isBlank(effectiveTypeText)) {
                    effectiveTypeText = null;
                }
                if (effectiveTypeText != null) {
                    clientInfo.put("effectiveType", effectiveTypeText);
                }
            }

            // The latencyMs value is sent under the key "downlink", and only when it is above
            // zero.
            Number number = infoClient.latencyMs;
            if (number != null) {
                if (!(number.doubleValue() > 0.0)) {
                    number = null;
                }
                if (number != null) {
                    clientInfo.put("downlink", number.doubleValue());
                }
            }

            String clientInfoText = clientInfo.toString();
            Intrinsics.checkNotNullExpressionValue(clientInfoText, "toString(...)");
            webSocket.send(clientInfoText);
        }
        } catch (JSONException ignored) {
        }

        // sessionId holds the last quality stored by quality_changed or session_restored, so a
        // reconnect sends that choice again.
        String qualitySessionId = this.client.sessionId;
        if (qualitySessionId != null) {
            webSocket.send(RemoteDesktopClient.buildQualityMessage(qualitySessionId));
        }

        // inputReady turns true only after the initial messages have been queued. The flush
        // runnable carries this connectionId and runs 250 ms later on the main handler.
        this.client.inputReady = true;
        RemoteDesktopClient flushClient = this.client;
        flushClient.mainHandler.postDelayed(new SocketFlushRunnable(this.connectionId, flushClient, webSocket), 250L);
    }

}
