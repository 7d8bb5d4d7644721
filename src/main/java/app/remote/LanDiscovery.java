/*
 * Finds hosts on the local network over UDP. sendDiscovery sends a small JSON discover request to
 * the broadcast address on the fixed port, and parsePeer turns each reply datagram into a
 * DiscoveredHost. The peers map holds DiscoveredHost values, and removeExpired drops any whose
 * lastSeen is more than 20 seconds old. The running, listener and socket fields hold the listening
 * state; stop clears all three and empties peers.
 */
package app.remote;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlinx.coroutines.Job;
import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class LanDiscovery {
    public Job listener;
    /**
     * Insertion-ordered map whose values are DiscoveredHost entries; removeExpired and stop are
     * the shown code that changes it.
     */
    public final LinkedHashMap peers = new LinkedHashMap();
    public final int port = 19876;
    /**
     * Marked volatile so that when stop sets it false on one thread, code reading it on another
     * thread sees the change.
     */
    public volatile boolean running;
    public DatagramSocket socket;

    /**
     * Turns one reply datagram into a DiscoveredHost. It returns null when the payload is not
     * JSON, or when "service" is neither "brivaza" nor "archdesk". Only the packet's offset and
     * length are decoded, because the receive buffer can hold more than the reply.
     */
    public static final DiscoveredHost parsePeer(LanDiscovery lanDiscovery, DatagramPacket datagramPacket) {
        lanDiscovery.getClass();
        try {
            byte[] data = datagramPacket.getData();
            Intrinsics.checkNotNullExpressionValue(data, "getData(...)");
            JSONObject jsonObject = new JSONObject(new String(data, datagramPacket.getOffset(),
                    datagramPacket.getLength(), Charsets.UTF_8));
            String service = jsonObject.optString("service");
            if (Intrinsics.areEqual(service, "brivaza") || Intrinsics.areEqual(service, "archdesk")) {
                ArrayList allAddresses = new ArrayList();
                JSONArray optJSONArray = jsonObject.optJSONArray("addresses");
                if (optJSONArray != null) {
                    int length = optJSONArray.length();
                    for (int i = 0; i < length; i++) {
                        String string = optJSONArray.getString(i);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        allAddresses.add(string);
                    }
                }
                // Defaults apply when the keys are absent: hostname becomes "unknown" and port
                // becomes 9876.
                String hostname = jsonObject.optString("hostname", "unknown");
                Intrinsics.checkNotNullExpressionValue(hostname, "optString(...)");
                int optInt = jsonObject.optInt("port", 9876);
                String optString = jsonObject.optString("mac", "");
                // An absent or empty "mac" becomes null, never "", and "version" follows the same
                // rule just below.
                String mac = optString.length() == 0 ? null : optString;
                String advertisedVersion = jsonObject.optString("version", "");
                String version = advertisedVersion.length() == 0 ? null : advertisedVersion;
                // This is the sender's own address, taken from the packet, separate from the
                // advertised "addresses" list.
                String hostAddress = datagramPacket.getAddress().getHostAddress();
                if (hostAddress == null) {
                    hostAddress = "unknown";
                }
                return new DiscoveredHost(hostname, optInt, allAddresses, mac, version, hostAddress);
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Drops each peer whose lastSeen is more than 20000 ms before the current clock. For example,
     * with now at 100000, a peer last seen at 79000 (21000 ms ago) is removed, and one seen at
     * 80000 (exactly 20000 ms) stays. Removal goes through the iterator, so the map is changed
     * during iteration without a ConcurrentModificationException.
     */
    public static final void removeExpired(LanDiscovery lanDiscovery) {
        lanDiscovery.getClass();
        long currentTimeMillis = System.currentTimeMillis();
        Iterable entries = lanDiscovery.peers.entrySet();
        Intrinsics.checkNotNullParameter(entries, "<this>");
        Iterator iterator = entries.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            Map.Entry entry = (Map.Entry) iterator.next();
            Intrinsics.checkNotNullParameter(entry, "it");
            if ((currentTimeMillis - ((DiscoveredHost) entry.getValue()).lastSeen > 20000 ? 1 : 0) != 0) {
                iterator.remove();
            }
        }
    }

    public static final void sendDiscovery(LanDiscovery lanDiscovery, DatagramSocket datagramSocket) {
        lanDiscovery.getClass();
        try {
            byte[] bytes = "{\"type\":\"discover\"}".getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            InetAddress address = InetAddress.getByName(System.getProperty("brivaza.lan_broadcast", "255.255.255.255"));
            datagramSocket.send(new DatagramPacket(bytes, bytes.length, address, lanDiscovery.port));
        } catch (Exception e) {
            UiUtils.warn("Failed to send discover: ", e.getMessage(), "LanDiscovery");
        }
    }

    /**
     * Steps run in order. running goes false first, then the job is cancelled and the socket is
     * closed, with any close error ignored. Finally both fields are nulled and peers is emptied,
     * so no socket or peer survives a stop.
     */
    public final void stop() {
        this.running = false;
        Job job = this.listener;
        if (job != null) {
            job.cancel((CancellationException) null);
        }
        this.listener = null;
        try {
            DatagramSocket ds = this.socket;
            if (ds != null) {
                ds.close();
            }
        } catch (Exception ignored) {
        }
        this.socket = null;
        this.peers.clear();
    }
}
