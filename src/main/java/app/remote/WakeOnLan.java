package app.remote;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class WakeOnLan {
    /**
     * Anchored at both ends: exactly six two-digit hex groups joined by colons.
     */
    public static final Regex macPattern = new Regex("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    public static boolean sendWakeOnLan(Context context, String macAddress) {
        Intrinsics.checkNotNullParameter(context, "context");
        // '-' and '.' separators are accepted and normalized to ':'
        String normalizedMac = StringsKt.replace(StringsKt.replace(StringsKt.trim(macAddress).toString(), "-", ":", false), ".", ":", false).toUpperCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(normalizedMac, "toUpperCase(...)");
        if (!macPattern.matches(normalizedMac)) {
            // The log shows the raw input, not the normalized text.
            Log.e("WakeOnLan", "Invalid MAC address format: ".concat(macAddress));
            return false;
        }
        int size;
        byte[] macBytes;
        try {
            Iterable parts = StringsKt.split(normalizedMac, new String[]{":"}, false, 0);
            ArrayList byteList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for (String part : (Iterable<String>) parts) {
                CharsKt.checkRadix(16);
                // Each pair is parsed as base 16 and narrowed to a signed byte, so "FF" gives 255,
                // which is stored as -1.
                byteList.add(Byte.valueOf((byte) Integer.parseInt(part, 16)));
            }
            size = byteList.size();
            macBytes = new byte[size];
            Iterator iterator = byteList.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                macBytes[index] = ((Number) iterator.next()).byteValue();
                index++;
            }
        } catch (NumberFormatException e) {
            Log.e("WakeOnLan", "Invalid MAC address: ".concat(macAddress), e);
            return false;
        }
        if (size != 6) {
            Log.e("WakeOnLan", "MAC address must be 6 bytes, got " + size + ": " + macAddress);
            return false;
        }
        // Magic packet: six 0xFF bytes followed by the MAC address repeated 16 times
        byte[] magicPacket = new byte[102];
        for (int i = 0; i < 6; i++) {
            // -1 is 0xFF as a signed byte.
            magicPacket[i] = -1;
        }
        for (int copyIndex = 0; copyIndex < 16; copyIndex++) {
            // Copy k lands at offset 6 + 6k. The last copy (k = 15) fills bytes 96 to 101, so the
            // 102-byte array is filled exactly.
            System.arraycopy(macBytes, 0, magicPacket, copyIndex * 6 + 6, 6);
        }
        Object systemService = context.getApplicationContext().getSystemService("wifi");
        // A missing or non-WifiManager service means no locks are taken, but the send is still
        // attempted.
        WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
        WifiManager.WifiLock wifiLock = wifiManager == null ? null : wifiManager.createWifiLock(3, "example-wol");
        if (wifiLock != null) {
            // With reference counting off, the single release in the finally block frees each
            // lock.
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        }
        WifiManager.MulticastLock multicastLock = wifiManager == null ? null : wifiManager.createMulticastLock("example-wol-multicast");
        if (multicastLock != null) {
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        }
        try {
            DatagramPacket packet = new DatagramPacket(magicPacket, magicPacket.length, InetAddress.getByName(System.getProperty("brivaza.lan_broadcast", "255.255.255.255")), 9);
            DatagramSocket socket = new DatagramSocket();
            try {
                socket.setBroadcast(true);
                socket.send(packet);
                // The socket and both locks stay held for 200 ms after the send returns.
                Thread.sleep(200L);
            } finally {
                // The socket is closed whether or not the send succeeded.
                socket.close();
            }
        } catch (Exception sendFailure) {
            // Any failure, including address resolution, socket errors or interruption of the
            // sleep, yields false.
            Log.e("WakeOnLan", "Failed to send magic packet", sendFailure);
            return false;
        } finally {
            // The multicast lock is released before the Wi-Fi lock on both the success and failure
            // paths. Release errors are swallowed, so they cannot change the returned result.
            if (multicastLock != null) {
                try {
                    multicastLock.release();
                } catch (Exception e2) {
                }
            }
            if (wifiLock != null) {
                try {
                    wifiLock.release();
                } catch (Exception wifiLockError) {
                }
            }
        }
        return true;
    }
}
