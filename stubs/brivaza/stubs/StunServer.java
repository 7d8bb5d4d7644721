/*
 * STAND-IN for a public STUN server, default address stun.l.google.com:19302 (system property
 * brivaza.stun_server, host:port), which the P2P upgrade asks for this phone's public UDP endpoint.
 *
 * A small STUN responder on one loopback UDP port, written from RFC 5389: a Binding Request (type 0x0001, magic
 * cookie 0x2112A442, 12-byte transaction id) is answered with a Binding Success Response (0x0101, same transaction
 * id) holding one XOR-MAPPED-ADDRESS (0x0020): the sender's address and port, the port XORed with the cookie's high
 * 16 bits, an IPv4 address with the cookie (an IPv6 one with cookie and transaction id). Anything else is dropped.
 *
 * Start: new StunServer(0).start(); address() "127.0.0.1:PORT"; requests() counts the requests answered.
 */
package brivaza.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public final class StunServer implements AutoCloseable {
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final int requestedPort;
    private final AtomicInteger requests = new AtomicInteger();
    private DatagramSocket socket;

    public StunServer() { this(0); }

    public StunServer(int port) { this.requestedPort = port; }

    public StunServer start() throws IOException {
        // Binds to the loopback address only, so the mapped address it reports is always the
        // sender's loopback endpoint, unlike a public STUN server, which reports the public
        // address it sees from outside the NAT.
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
        Thread loop = new Thread(this::serve, "StunServer");
        loop.setDaemon(true);
        loop.start();
        return this;
    }

    public void stop() {
        if (socket != null) socket.close();
    }

    @Override public void close() { stop(); }

    public int port() { return socket.getLocalPort(); }

    public String address() { return "127.0.0.1:" + port(); }

    public int requests() { return requests.get(); }

    private void serve() {
        byte[] buffer = new byte[1500];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] answer = answer(packet);
                if (answer == null) continue;
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                requests.incrementAndGet();
            } catch (IOException e) {
                // closed by stop(), or one bad datagram
            }
        }
    }

    /** The Binding Success Response for a Binding Request, or null for anything else. */
    static byte[] answer(DatagramPacket packet) {
        ByteBuffer in = ByteBuffer.wrap(packet.getData(), packet.getOffset(), packet.getLength());
        // Attributes in the request are never read, so a request with an unknown
        // comprehension-required attribute is still answered with success here, where RFC 5389
        // calls for a 420 error response.
        if (packet.getLength() < 20 || in.getShort(0) != 0x0001 || in.getInt(4) != MAGIC_COOKIE) return null;
        byte[] transactionId = new byte[12];
        in.position(8);
        in.get(transactionId);
        byte[] address = packet.getAddress().getAddress();
        ByteBuffer out = ByteBuffer.allocate(20 + 4 + 4 + address.length);
        out.putShort((short) 0x0101).putShort((short) (4 + 4 + address.length)).putInt(MAGIC_COOKIE).put(transactionId);
        out.putShort((short) 0x0020).putShort((short) (4 + address.length));
        out.put((byte) 0).put((byte) (address.length == 4 ? 0x01 : 0x02));
        out.putShort((short) (packet.getPort() ^ (MAGIC_COOKIE >>> 16)));
        byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC_COOKIE).put(transactionId).array();
        for (int i = 0; i < address.length; i++) out.put((byte) (address[i] ^ mask[i]));
        return out.array();
    }
}
