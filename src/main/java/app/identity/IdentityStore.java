package app.identity;

import android.content.Context;
import android.content.SharedPreferences;

import app.remote.DeviceIdentity;
import app.remote.SecurePrefs;

import java.util.UUID;

/**
 * This phone's persistent identity as a host (brivaza_host_identity): host_id and install_id
 * are created the first time; cloud_host_id and host_secret exist only once it is linked to an account.
 * Same record as AppHelpers.getHostIdentity, for HostServer.
 */
public final class IdentityStore {
    private IdentityStore() {
    }

    public static DeviceIdentity load(Context context) {
        SharedPreferences prefs = SecurePrefs.INSTANCE.getPrefs(context.getApplicationContext(), "archdesk_host_identity", "brivaza_host_identity");
        String hostId = trimmed(prefs.getString("host_id", null));
        String installId = trimmed(prefs.getString("install_id", null));
        if (hostId == null) hostId = "host_" + UUID.randomUUID().toString().replace("-", "");
        if (installId == null) installId = "install_" + UUID.randomUUID().toString().replace("-", "");
        prefs.edit().putString("host_id", hostId).putString("install_id", installId).apply();
        return new DeviceIdentity(hostId, installId, trimmed(prefs.getString("cloud_host_id", null)), trimmed(prefs.getString("host_secret", null)));
    }

    private static String trimmed(String value) {
        if (value == null) return null;
        String t = value.trim();
        return t.isEmpty() ? null : t;
    }
}
