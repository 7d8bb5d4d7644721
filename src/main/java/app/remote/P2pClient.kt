/*
 * Holds one UDP socket to a single peer. discoverPublicEndpoint learns the public address through
 * STUN. holePunch opens the path and, once a peer packet arrives, starts a keepalive thread and a
 * receive thread that share this object's socket, flags and remoteEndpoint. Incoming frames are
 * decrypted by decodeFrame when sessionKey is set and split by parseFrame into a type byte and
 * data. close stops both loops through the volatile flags and drops the socket, so a later
 * holePunch builds a new one.
 */
package app.remote

import android.util.Log
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.Continuation

/**
 * Direct UDP session with the host: STUN for the public endpoint, hole punch and send/receive
 * loops (PeerSocketLoop). With sessionKey the frames are encrypted with AES-GCM.
 */
class P2pClient : PeerTransport {
    // STUN server as host:port; the brivaza.stun_server property changes it.
    private val stunAddress = System.getProperty("brivaza.stun_server", "stun.l.google.com:19302")
    /**
     * The property must be host:port; without a colon, both halves are the whole string, and the
     * port's toInt throws when the client is built.
     */
    @JvmField var stunServer = stunAddress.substringBeforeLast(':')
    @JvmField var stunPort = stunAddress.substringAfterLast(':').toInt()
    @JvmField var socket: DatagramSocket? = null
    @JvmField @Volatile var closed = false
    @JvmField @Volatile var running = false
    @JvmField var remoteEndpoint: Pair<String, Int>? = null
    @JvmField var sessionKey: SecretKeySpec? = null
    @JvmField var onPacket: ((Int, ByteArray) -> Unit)? = null

    /** STUN Binding Request (blocking, 5 s timeout): returns the public ip and port. */
    @Suppress("UNCHECKED_CAST")
    fun discoverPublicEndpoint(): Pair<String, Int> =
        StunDiscoveryTask(this, null).invokeSuspend(Unit) as Pair<String, Int>

    /** Sends the marker until a packet from the peer arrives; then starts the loops. */
    fun holePunch(ip: String, port: Int): Boolean {
        createSocket(this)
        val udp = socket ?: return false
        val address = InetAddress.getByName(ip)
        // A 500 ms receive timeout keeps each wait for the peer short, so sending can go on
        // between waits.
        udp.soTimeout = 500
        val punched = HolePunchCoroutine(this, address, port, udp, address.hostAddress, System.currentTimeMillis(), null as Continuation<Any?>?)
            .invokeSuspend(Unit) as Boolean
        // Only a punched path records the peer and sets running, and both loop threads start after
        // that.
        if (punched) {
            remoteEndpoint = Pair(address.hostAddress, port)
            running = true
            Thread(PeerSocketLoop(this, 0), "P2pKeepalive").start()
            Thread(PeerSocketLoop(this, 1), "P2pReceive").start()
        }
        return punched
    }

    /** Decrypts a frame: 12-byte nonce, then the ciphertext with its tag. */
    fun decodeFrame(frame: ByteArray): ByteArray? {
        val key = sessionKey ?: return frame
        // No key means the frame passes through as it is. With a key, 12 nonce bytes plus the
        // 16-byte tag are the least a frame can hold; a 40-byte frame leaves 28 bytes to decrypt,
        // 12 of them plaintext.
        if (frame.size < 12 + 16) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is frame bytes 0 to 11, with a 128-bit tag; a wrong key or a changed byte
            // fails the tag check and gives null.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, frame, 0, 12))
            cipher.doFinal(frame, 12, frame.size - 12)
        } catch (e: Exception) {
            Log.w("P2PClient", "AEAD decrypt failed: " + e.message)
            null
        }
    }

    override fun stop() = close()

    fun close() {
        closed = true
        running = false
        // Nulling the socket after closing it lets createSocket make a fresh one next time.
        socket?.close()
        socket = null
    }

    companion object {
        @JvmField val adskMarker = "ADSK".toByteArray(Charsets.US_ASCII)

        @JvmStatic
        fun createSocket(client: P2pClient) {
            if (client.socket == null) client.socket = DatagramSocket()
        }

        /** XOR-MAPPED-ADDRESS (0x0020) or MAPPED-ADDRESS (0x0001) of an IPv4 STUN response. */
        @JvmStatic
        fun parseStunResponse(client: P2pClient, data: ByteArray, length: Int): Pair<String, Int>? {
            if (length < 20) return null
            val buffer = ByteBuffer.wrap(data, 0, length)
            // 0x0101 is a STUN Binding success response; any other message type is rejected.
            if (buffer.getShort(0).toInt() != 0x0101) return null
            var offset = 20
            while (offset + 4 <= length) {
                val type = buffer.getShort(offset).toInt() and 0xFFFF
                val size = buffer.getShort(offset + 2).toInt() and 0xFFFF
                val value = offset + 4
                // Only IPv4 values (family byte 1) of at least 8 bytes are read, and the first
                // such attribute wins.
                if ((type == 0x0020 || type == 0x0001) && size >= 8 && data[value + 1].toInt() == 1) {
                    val xor = type == 0x0020
                    var port = buffer.getShort(value + 2).toInt() and 0xFFFF
                    // In the XOR form, the port is XORed with the top 16 bits of the STUN magic
                    // cookie, and each address byte with the matching cookie byte, high byte
                    // first.
                    if (xor) port = port xor 0x2112
                    val ip = ByteArray(4) { i ->
                        val b = data[value + 4 + i].toInt()
                        (if (xor) b xor ((0x2112A442 ushr (24 - 8 * i)) and 0xFF) else b).toByte()
                    }
                    return Pair(InetAddress.getByAddress(ip).hostAddress ?: return null, port)
                }
                // Attribute values are padded to 4 bytes: a size of 5 advances 4 + 8 bytes, and a
                // size of 8 also advances 4 + 8.
                offset = value + ((size + 3) and 3.inv())
            }
            return null
        }

        /** First byte: type; the rest, the data. */
        @JvmStatic
        fun parseFrame(frame: ByteArray): Pair<Int, ByteArray>? {
            if (frame.isEmpty()) return null
            // Masking keeps the type unsigned, so a first byte of 0xFF gives 255, not -1; an empty
            // frame gives null.
            return Pair(frame[0].toInt() and 0xFF, frame.copyOfRange(1, frame.size))
        }

        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            val clean = hex.trim()
            require(clean.length % 2 == 0) { "odd hex length" }
            // Each pair of digits becomes one byte, so "0a1F" gives 0x0A, 0x1F; a non-hex
            // character throws NumberFormatException.
            return ByteArray(clean.length / 2) { i -> clean.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
        }

        /** HKDF-SHA256 (extract, then one expand block): a 32-byte key. */
        @JvmStatic
        fun deriveKey(secret: ByteArray, salt: ByteArray, info: ByteArray): ByteArray {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(salt, "HmacSHA256"))
            val prk = mac.doFinal(secret)
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(info)
            mac.update(1.toByte())
            // One HMAC-SHA256 block is exactly 32 bytes, so copyOf keeps it whole.
            return mac.doFinal().copyOf(32)
        }
    }
}
