/*
 * OkHttp listener for the remote desktop stream socket, which feeds a coroutine producer. onOpen
 * sends the auth message and posts a probe task. Every incoming frame first goes through
 * StreamSocketEvents, which updates the shared holders and reschedules the heartbeat. Binary
 * frames then go to the producer, while text frames are parsed for server_info and
 * monitors_updated and passed to the client's listeners. onClosed and onFailure cancel pending
 * callbacks, prefer the code and reason stored in the shared holders, clear them, and close the
 * producer.
 */
package app.remote;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.ProducerScope;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tasks.StreamProbeListener;

public final class StreamWebSocketListener extends WebSocketListener {
    /**
     * Holds the probe task that onOpen posts. StreamSocketEvents receives this holder on every
     * frame and when the socket ends.
     */
    public final Ref.ObjectRef closeCodeHolder;
    public final RemoteDesktopClient stream;
    public final Ref.BooleanRef credentialHolder;
    public final ProducerScope eventSink;
    public final Ref.ObjectRef connectionStateHolder;
    /**
     * codeHolder and reasonHolder carry a close code and reason set outside OkHttp. onClosed and
     * onFailure prefer them over what OkHttp reports and then reset both to null.
     */
    public final Ref.ObjectRef codeHolder;
    public final Ref.ObjectRef reasonHolder;

    public StreamWebSocketListener(Ref.ObjectRef closeCodeHolder, RemoteDesktopClient remoteDesktopClient, Ref.BooleanRef credentialHolder, ProducerScope eventSink, Ref.ObjectRef connectionStateHolder, Ref.ObjectRef codeHolder, Ref.ObjectRef reasonHolder) {
        this.closeCodeHolder = closeCodeHolder;
        this.stream = remoteDesktopClient;
        this.credentialHolder = credentialHolder;
        this.eventSink = eventSink;
        this.connectionStateHolder = connectionStateHolder;
        this.codeHolder = codeHolder;
        this.reasonHolder = reasonHolder;
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(response, "response");
        Log.i("BrivaZaClient", "stream onOpen code=" + response.code());
        try {
            JSONObject authMessage = new JSONObject();
            authMessage.put("type", "auth");
            // The token is sent as the first frame, before the probe is scheduled. A failure while
            // building or sending it does not stop the probe.
            authMessage.put("cred", this.stream.token);
            String payload = authMessage.toString();
            Intrinsics.checkNotNullExpressionValue(payload, "toString(...)");
            webSocket.send(payload);
        } catch (Exception ignored) {
            // A failed auth message is ignored; the probe below still runs.
        }
        RemoteDesktopClient remoteDesktopClient = this.stream;
        // The probe runs on the main handler after probeTimeoutMs unless it is cancelled first.
        StreamProbeListener streamProbeListener = new StreamProbeListener(this.credentialHolder, remoteDesktopClient, webSocket, 2);
        Ref.ObjectRef probeRef = this.closeCodeHolder;
        probeRef.element = streamProbeListener;
        remoteDesktopClient.mainHandler.postDelayed(streamProbeListener, remoteDesktopClient.probeTimeoutMs);
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString bytes) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        Ref.ObjectRef codeRef = this.codeHolder;
        Ref.ObjectRef reasonRef = this.reasonHolder;
        // Any incoming frame counts as activity, so both message handlers make the same two
        // StreamSocketEvents calls before handling the payload.
        StreamSocketEvents.onOpen(this.credentialHolder, this.stream, this.closeCodeHolder, this.connectionStateHolder, codeRef, reasonRef, webSocket);
        StreamSocketEvents.scheduleHeartbeat(this.stream, this.connectionStateHolder, codeRef, reasonRef, webSocket);
        byte[] byteArray = bytes.toByteArray();
        // offer does not suspend, so OkHttp's reader thread is not blocked, and its return value
        // is ignored.
        this.eventSink.offer(byteArray);
    }

    @Override
    public final void onMessage(WebSocket webSocket, String text) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(text, "text");
        StreamSocketEvents.onOpen(this.credentialHolder, this.stream, this.closeCodeHolder, this.connectionStateHolder, this.codeHolder, this.reasonHolder, webSocket);
        StreamSocketEvents.scheduleHeartbeat(this.stream, this.connectionStateHolder, this.codeHolder, this.reasonHolder, webSocket);
        // Only the first 100 characters of the text are logged.
        Log.d("BrivaZaClient", "Stream text message: ".concat(StringsKt.take(text, 100)));
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if (Intrinsics.areEqual(type, "server_info")) {
                JSONArray monitors = message.optJSONArray("monitors");
                int length = monitors != null ? monitors.length() : 0;
                Log.d("BrivaZaClient", "Received server_info with " + length + " monitors");
                JSONObject audioHifi = message.optJSONObject("audioHifi");
                String audioPath = audioHifi != null ? audioHifi.optString("path") : null;
                // hasHifi is true only when audioHifi has a non-empty path. A missing object or an
                // empty string gives false.
                boolean hasHifi = (audioPath == null || audioPath.length() == 0 ? 1 : 0) == 0;
                boolean hadHifi = this.stream.hifiAudio;
                this.stream.hifiAudio = hasHifi;
                // The hi-fi offer fires only on a change from false to true and only outside relay
                // mode, so repeated server_info replies do not fire it again.
                if (hasHifi && !hadHifi) {
                    RemoteDesktopClient remoteDesktopClient = this.stream;
                    if (!remoteDesktopClient.relayMode) {
                        RemoteEventAction callback = remoteDesktopClient.hifiOfferListener;
                        if (callback != null) {
                            callback.invoke();
                        }
                    }
                }
                // The whole JSON message goes to statusListener, and server_info handling ends
                // here whether or not a listener is set.
                RemoteDesktopCallback remoteDesktopCallback = this.stream.statusListener;
                if (remoteDesktopCallback != null) {
                    remoteDesktopCallback.invoke(message);
                    return;
                }
                return;
            }
            // Message types other than server_info and monitors_updated are dropped without a log
            // line.
            if (Intrinsics.areEqual(type, "monitors_updated")) {
                JSONArray updatedMonitors = message.optJSONArray("monitors");
                int monitorCount = updatedMonitors != null ? updatedMonitors.length() : 0;
                String reason = message.optString("reason");
                Log.d("BrivaZaClient", "Received monitors_updated with " + monitorCount + " monitors reason=" + reason);
                RemoteDesktopCallback monitorsUpdatedCallback = this.stream.monitorsUpdatedListener;
                if (monitorsUpdatedCallback != null) {
                    monitorsUpdatedCallback.invoke(message);
                    return;
                }
                return;
            }
        } catch (Exception e) {
            Log.e("BrivaZaClient", "Error parsing stream text: " + e.getMessage());
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int i, String reason) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(reason, "reason");
        Log.d("BrivaZaClient", "stream onClosing code=" + i + " reason=" + reason);
        // 1000 is a normal closure. Answering the peer's close completes the closing handshake,
        // after which OkHttp calls onClosed.
        webSocket.close(1000, null);
    }

    @Override
    public final void onClosed(WebSocket webSocket, int i, String reason) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(reason, "reason");
        StreamSocketEvents.cancelPendingCallbacks(this.closeCodeHolder, this.connectionStateHolder, this.stream);
        Ref.ObjectRef codeRef = this.codeHolder;
        Integer pendingCode = (Integer) codeRef.element;
        // A stored code wins over the code OkHttp passes: a stored 1013 is reported in place of
        // the i the socket closed with.
        int intValue = pendingCode != null ? pendingCode : i;
        Ref.ObjectRef reasonRef = this.reasonHolder;
        String pendingReason = (String) reasonRef.element;
        if (pendingReason != null) {
            reason = pendingReason;
        }
        // Both holders are cleared, so a stored code and reason are reported for one close only.
        codeRef.element = null;
        reasonRef.element = null;
        Log.d("BrivaZaClient", "stream onClosed code=" + intValue + " reason=" + reason + " intentional=" + this.stream.disconnecting);
        // A close that was requested, or one that comes before the client counts as connected,
        // ends the producer normally. Any other close marks the client RECONNECTING and fails the
        // producer with a RequestException that carries the code and reason.
        if (this.stream.disconnecting || !this.stream.connected) {
            this.eventSink.close(null);
        } else {
            this.stream.connectionState.setValue(ConnectionState.RECONNECTING);
            this.eventSink.close(new RequestException("WS closed: code=" + intValue + " reason=" + reason, intValue, reason));
        }
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable t, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(t, "t");
        StreamSocketEvents.cancelPendingCallbacks(this.closeCodeHolder, this.connectionStateHolder, this.stream);
        Ref.ObjectRef codeRef = this.codeHolder;
        Integer num = (Integer) codeRef.element;
        Integer responseCode = null;
        // The code falls back to the HTTP response code when nothing is stored, and stays null
        // when there is no response either. The reason falls back to the response message in the
        // same way.
        if (num == null) {
            if (response != null) {
                responseCode = Integer.valueOf(response.code());
            }
            num = responseCode;
        }
        Ref.ObjectRef reasonRef = this.reasonHolder;
        String str = (String) reasonRef.element;
        if (str == null) {
            str = response != null ? response.message() : null;
        }
        codeRef.element = null;
        reasonRef.element = null;
        Log.w("BrivaZaClient", "stream onFailure: " + t.getClass().getSimpleName() + ": " + t.getMessage() + " (response=" + (response != null ? Integer.valueOf(response.code()) : null) + ")", t);
        String message = t.getMessage();
        if (message == null) {
            message = "Connection failed";
        }
        // Unlike onClosed, a failure always closes the producer with an exception, even during a
        // requested disconnect, and it leaves connectionState unchanged.
        this.eventSink.close(new RequestException(message, num, str));
    }
}
