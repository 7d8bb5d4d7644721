/*
 * Handles one audio WebSocket for RemoteDesktopClient and is tagged with the audioGeneration value
 * that was current when it was created. Every callback first compares that tag with the client's
 * current audioGeneration and drops events from a superseded socket, so only the newest socket can
 * clear audioSocket, start retries or deliver frames. When the socket opens, it resets
 * streamRetryCount and sends an auth message carrying the client's token. Binary messages go to
 * onAudioFrame as byte arrays. Closes and failures clear audioSocket and pass onAudioFrame to
 * scheduleStreamRetry.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public final class AudioSocketListener extends WebSocketListener {
    public final long $generation;
    public final RemoteDesktopClient this$0;
    /**
     * Receives the bytes of each binary frame, and is also what scheduleStreamRetry is given after
     * a close or failure.
     */
    public final ConnectCallback onAudioFrame;

    public AudioSocketListener(long j, RemoteDesktopClient remoteDesktopClient, ConnectCallback inputEventHandler$audioSocket$1$onMessage$1) {
        this.$generation = j;
        this.this$0 = remoteDesktopClient;
        this.onAudioFrame = inputEventHandler$audioSocket$1$onMessage$1;
    }

    @Override
    public final void onClosed(WebSocket webSocket, int i, String str) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(str, "reason");
        // Events from an older audio socket are ignored
        if (this.$generation != this.this$0.audioGeneration) {
            return;
        }
        Log.i("BrivaZaClient", "audio onClosed code=" + i + " reason=" + str);
        this.this$0.audioSocket = null;
        // A close starts a retry only while the client is streaming and is not disconnecting,
        // whereas onFailure below retries without checking either flag.
        if (!this.this$0.disconnecting && this.this$0.streaming) {
            this.this$0.scheduleStreamRetry(this.onAudioFrame, i, str);
        }
    }

    @Override
    public final void onClosing(WebSocket webSocket, int i, String str) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(str, "reason");
        if (this.$generation != this.this$0.audioGeneration) {
            return;
        }
        Log.i("BrivaZaClient", "audio onClosing code=" + i + " reason=" + str);
        // Answers the peer's close with normal-closure code 1000 and no reason, which completes
        // the close handshake.
        webSocket.close(1000, (String) null);
    }

    @Override
    public final void onFailure(WebSocket webSocket, Throwable th, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(th, "t");
        if (this.$generation != this.this$0.audioGeneration) {
            return;
        }
        // A status code exists only when the failure came with an HTTP response. Otherwise null is
        // both logged and passed to the retry.
        Integer valueOf = response != null ? Integer.valueOf(response.code()) : null;
        StringBuilder sb = new StringBuilder("audio onFailure code=");
        sb.append(valueOf);
        sb.append(" msg=");
        sb.append(th.getMessage());
        Log.w("BrivaZaClient", sb.toString());
        this.this$0.audioSocket = null;
        this.this$0.scheduleStreamRetry(this.onAudioFrame, response != null ? Integer.valueOf(response.code()) : null, (String) null);
    }

    @Override
    public final void onMessage(WebSocket webSocket, ByteString byteString) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(byteString, "bytes");
        if (this.$generation != this.this$0.audioGeneration) {
            return;
        }
        this.onAudioFrame.invoke(byteString.toByteArray());
    }

    @Override
    public final void onOpen(WebSocket webSocket, Response response) {
        Intrinsics.checkNotNullParameter(webSocket, "webSocket");
        Intrinsics.checkNotNullParameter(response, "response");
        if (this.$generation != this.this$0.audioGeneration) {
            // A socket that finishes opening after being superseded is cancelled outright rather
            // than left idle.
            webSocket.cancel();
            return;
        }
        StringBuilder sb = new StringBuilder("audio onOpen code=");
        sb.append(response.code());
        Log.i("BrivaZaClient", sb.toString());
        // Reaching open counts as success, so the retry count starts over.
        this.this$0.streamRetryCount = 0;
        // First message on a new audio socket authenticates it
        try {
            JSONObject jSONObject = new JSONObject();
            RemoteDesktopClient remoteDesktopClient = this.this$0;
            jSONObject.put("type", "auth");
            jSONObject.put("cred", remoteDesktopClient.token);
            String authText = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(authText, "toString(...)");
            webSocket.send(authText);
        } catch (Exception unused) {
        }
    }
}
