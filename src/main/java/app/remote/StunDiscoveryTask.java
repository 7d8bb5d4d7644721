/*
 * Coroutine body that learns the client's public address through STUN. It makes sure the client
 * socket exists, sends one 20-byte Binding Request to the configured server and port, waits up to
 * five seconds for one reply and hands it to P2pClient.parseStunResponse. The socket's earlier
 * timeout is restored whether or not the exchange succeeds, and every error, checked ones
 * included, propagates to the caller.
 */
package app.remote;

import kotlin.ResultKt;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class StunDiscoveryTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final P2pClient client;

    public StunDiscoveryTask(P2pClient client, Continuation continuation) {
        super(2, continuation);
        this.client = client;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StunDiscoveryTask(this.client, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        return ((StunDiscoveryTask) create(obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            int oldTimeout;
            ResultKt.throwOnFailure(obj);
            P2pClient client = this.client;
            // createSocket must leave client.socket set; otherwise the task fails at once with
            // IllegalStateException.
            P2pClient.createSocket(client);

            DatagramSocket stunSocket = client.socket;
            if (stunSocket == null) {
                throw new IllegalStateException("Socket not created");
            }
            // STUN Binding Request: type, length, magic cookie, 12-byte transaction id
            byte[] request = new byte[20];
            ByteBuffer requestBuffer = ByteBuffer.wrap(request);
            // ByteBuffer writes big-endian, as STUN expects, and a message length of 0 means the
            // request carries no attributes.
            requestBuffer.putShort((short) 1);
            requestBuffer.putShort((short) 0);
            requestBuffer.putInt(554869826);
            byte[] transactionId = new byte[12];
            // Twelve random bytes fill the transaction id and complete the fixed 20-byte header.
            new SecureRandom().nextBytes(transactionId);
            requestBuffer.put(transactionId);

            InetAddress stunAddress = InetAddress.getByName(client.stunServer);

            DatagramPacket packet = new DatagramPacket(request, 20, stunAddress, client.stunPort);

            // The earlier timeout is saved first so the finally block can restore it; a receive
            // with no reply within 5000 ms throws SocketTimeoutException.
            oldTimeout = stunSocket.getSoTimeout();
            stunSocket.setSoTimeout(5000);

            Pair result;
            try {
                stunSocket.send(packet);
                // A reply longer than 512 bytes is truncated by the socket, and the parser is
                // given the received length, not the buffer size.
                byte[] response = new byte[512];

                DatagramPacket responsePacket = new DatagramPacket(response, 512);
                stunSocket.receive(responsePacket);
                result = P2pClient.parseStunResponse(client, response, responsePacket.getLength());

                // A reply that cannot be parsed becomes an exception instead of a null result.
                if (result == null) {
                    throw new Exception("Failed to parse STUN response");
                }
                Log.i("P2PClient", "STUN discovered: " + result.getFirst() + ":" + result.getSecond());
            } finally {
                stunSocket.setSoTimeout(oldTimeout);
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
