package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void legacyArchdeskEntriesMergeIntoBrivazaOnce() {
        context.getSharedPreferences("archdesk_certs", 0).edit().putString("cert_a", "old").putString("cert_b", "legacy").commit();
        context.getSharedPreferences("brivaza_certs", 0).edit().putString("cert_a", "new").commit();

        SharedPreferences prefs = SecurePrefs.mergePrefs(context, "archdesk_certs", "brivaza_certs");

        assertEquals("new", prefs.getString("cert_a", null));
        assertEquals("legacy", prefs.getString("cert_b", null));
        assertTrue(context.getSharedPreferences("archdesk_certs", 0).getAll().isEmpty());
        prefs.edit().remove("cert_b").commit();
        assertNull(SecurePrefs.getPrefs(context, "archdesk_certs", "brivaza_certs").getString("cert_b", null));
    }

    @Test
    public void encryptedPrefsKeepOnlyCiphertextOnDisk() {
        SharedPreferences prefs = SecurePrefs.getEncryptedPrefs(context, "brivaza_auth_session");
        prefs.edit().putString("session_json", "{\"accessToken\":\"secret\"}").putBoolean("local_mode", true).commit();

        String stored = context.getSharedPreferences("brivaza_auth_session", 0).getString("session_json", "");
        assertFalse(stored.contains("secret"));
        SharedPreferences again = SecurePrefs.getEncryptedPrefs(context, "brivaza_auth_session");
        assertEquals("{\"accessToken\":\"secret\"}", again.getString("session_json", null));
        assertTrue(again.getBoolean("local_mode", false));
    }
}
