/*
 * UDP hole-punching loop run as a coroutine body for P2pClient. Each round sends the
 * P2pClient.adskMarker datagram to the peer, then waits for one datagram on the same socket. It
 * returns TRUE as soon as a datagram arrives from the expected host string and port. It returns
 * FALSE once the client's closed flag is seen set at the top of a round. Send errors are logged
 * and receive timeouts are logged with the elapsed milliseconds, and in both cases the loop
 * carries on.
 */
package app.remote;

import kotlin.ResultKt;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import app.util.UiUtils;

public final class HolePunchCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final P2pClient client;
    public final InetAddress peerAddress;
    public final int peerPort;
    public final DatagramSocket socket;
    public final String peerHost;
    /**
     * Used only to compute the elapsed time shown in the timeout log.
     */
    public final long startTime;

    public HolePunchCoroutine(P2pClient client, InetAddress peerAddress, int peerPort, DatagramSocket socket, String peerHost, long startTime, Continuation continuation) {
        super(2, continuation);
        this.client = client;
        this.peerAddress = peerAddress;
        this.peerPort = peerPort;
        this.socket = socket;
        this.peerHost = peerHost;
        this.startTime = startTime;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new HolePunchCoroutine(this.client, this.peerAddress, this.peerPort, this.socket, this.peerHost, this.startTime, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Unlike Unit-returning bodies, the Boolean from invokeSuspend is handed straight back to
        // the caller.
        return ((HolePunchCoroutine) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            ResultKt.throwOnFailure(result);
            // Keeps sending punch markers until a packet arrives from the expected peer
            while (!this.client.closed) {
                try {
                    byte[] marker = P2pClient.adskMarker;
                    DatagramPacket packet = new DatagramPacket(marker, marker.length, this.peerAddress, this.peerPort);
                    // If this send fails, the error is logged and the receive below is still
                    // attempted in the same round.
                    this.socket.send(packet);
                } catch (Exception e) {
                    UiUtils.logError("Punch send error: ", e.getMessage(), "P2PClient");
                }
                try {
                    // A 65535-byte buffer holds any UDP payload without truncation. A fresh buffer
                    // is allocated every round.
                    byte[] buffer = new byte[65535];
                    DatagramPacket packet = new DatagramPacket(buffer, 65535);
                    // Only a SocketTimeoutException is caught here. Any other receive error
                    // escapes the loop and reaches the outer catch, which ends the punching.
                    this.socket.receive(packet);
                    // The sender is matched by comparing the textual numeric address with
                    // peerHost, so peerHost must be in the same literal form for a match. A
                    // datagram from any other source is ignored, and the next round sends the
                    // marker again.
                    if (Intrinsics.areEqual(packet.getAddress().getHostAddress(), this.peerHost) && packet.getPort() == this.peerPort) {
                        Log.i("P2PClient", "Received packet from peer - hole punched!");
                        return Boolean.TRUE;
                    }
                } catch (SocketTimeoutException e2) {
                    Log.d("P2PClient", "Punch attempt... " + (System.currentTimeMillis() - this.startTime) + "ms elapsed");
                }
            }
            return Boolean.FALSE;
        } catch (Throwable thrown) {
            // Any failure, including checked IOExceptions from receive, propagates to whoever
            // awaits this coroutine.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from invokeSuspend()
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
