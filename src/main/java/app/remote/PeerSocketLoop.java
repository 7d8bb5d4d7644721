/*
 * Runnable with two jobs over shared P2pClient state. Mode 0 is a keepalive sender and any other
 * mode is the data listener. Both loop while the client is not closed and still running. Each pass
 * re-reads the client's socket, remoteEndpoint and onPacket fields, which are assigned elsewhere.
 * The listener drops hole-punch markers and keepalive bytes, then decodes and parses each
 * remaining datagram and hands the two parsed parts to onPacket.
 */
package app.remote;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import kotlin.collections.ArraysKt;
import app.util.UiUtils;

public final class PeerSocketLoop implements Runnable {
    /**
     * 0 selects the keepalive. Any other value selects the data listener.
     */
    public final int mode;
    public final P2pClient client;

    public PeerSocketLoop(P2pClient client, int mode) {
        this.mode = mode;
        this.client = client;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0: {
                    // Keepalive: sends a single zero byte to the peer every 5 seconds
                    P2pClient client = this.client;
                    byte[] payload = {0};
                    while (!client.closed && client.running) {
                        try {
                            Thread.sleep(5000L);
                            // The endpoint is re-read every round, so a change of endpoint takes
                            // effect at the next send. A null endpoint skips the send but keeps
                            // the loop alive.
                            kotlin.Pair endpoint = client.remoteEndpoint;
                            if (endpoint == null) {
                                continue;
                            }
                            // A null socket skips the continue and falls through to the break,
                            // which ends the keepalive.
                            DatagramSocket socket = client.socket;
                            if (socket != null) {
                                // The endpoint pair is a host string and a port number. The host
                                // is resolved again on every send.
                                socket.send(new DatagramPacket(payload, 1, InetAddress.getByName((String) endpoint.getFirst()),
                                        ((Number) endpoint.getSecond()).intValue()));
                                continue;
                            }
                        } catch (InterruptedException ie) {
                        } catch (Exception e) {
                            if (!client.closed) {
                                UiUtils.logError("Keepalive error: ", e.getMessage(), "P2PClient");
                            }
                        }
                        // Reached on a null socket, an interruption or any send error. Any of
                        // these stops the keepalive for good.
                        break;
                    }
                    Log.d("P2PClient", "Keepalive stopped");
                    return;
                }
                default: {
                    // Data listener: receives peer packets and hands decoded messages to the handler
                    P2pClient client = this.client;
                    // The socket is read once. If it is null at start, the listener returns at
                    // once without logging that it stopped.
                    DatagramSocket socket = client.socket;
                    if (socket != null) {
                        // One buffer is reused for every receive. copyOfRange below takes just the
                        // received bytes, so the next receive cannot overwrite a frame still being
                        // handled.
                        byte[] buffer = new byte[65535];
                        // The 10-second timeout lets a blocked receive return so the closed and
                        // running flags are checked again. Timeouts just continue the loop.
                        socket.setSoTimeout(10000);
                        while (!client.closed && client.running) {
                            try {
                                DatagramPacket packet = new DatagramPacket(buffer, 65535);
                                socket.receive(packet);
                                byte[] frame = ArraysKt.copyOfRange(buffer, 0, packet.getLength());
                                int length = frame.length;
                                byte[] marker = P2pClient.adskMarker;
                                // Hole-punch markers and keepalive bytes carry no data
                                if (length == marker.length && Arrays.equals(frame, marker) || frame.length == 1 && frame[0] == 0) {
                                    continue;
                                }
                                // Frames that decodeFrame rejects with null are skipped silently.
                                byte[] decoded = client.decodeFrame(frame);
                                if (decoded == null) {
                                    continue;
                                }
                                // parseFrame yields a pair or null. Only a non-null pair reaches
                                // the handler.
                                kotlin.Pair message = P2pClient.parseFrame(decoded);
                                if (message != null) {
                                    // The handler is read per packet, so it can be set or replaced
                                    // while the loop runs. With a null handler, parsed messages
                                    // are dropped.
                                    kotlin.jvm.functions.Function2 handler = client.onPacket;
                                    if (handler != null) {
                                        handler.invoke(message.getFirst(), message.getSecond());
                                    }
                                }
                                continue;
                            } catch (SocketTimeoutException e) {
                                continue;
                            } catch (Exception e) {
                                // Any other error ends the listener. It is logged only while the
                                // client is not closed, so errors caused by closing the client
                                // stay quiet.
                                if (!client.closed) {
                                    UiUtils.logError("Data listener error: ", e.getMessage(), "P2PClient");
                                }
                            }
                            break;
                        }
                        Log.d("P2PClient", "Data listener stopped");
                        return;
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged from run()
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
