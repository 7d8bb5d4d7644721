/*
 * Resets cached fields of a SessionStore or ConnectionProfileStore when specific preference keys
 * change; other keys and a null key are ignored.
 */
package app.remote;

import android.content.SharedPreferences;

/** Drops cached store state when its preference keys change; kind 0 serves the session store, other kinds the profile store. */
public final class PreferenceChangeListener2 implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    public final int kind;
    public final Object owner;

    /**
     * owner must be a SessionStore for kind 0 and a ConnectionProfileStore for any other kind, or
     * the cast throws.
     */
    public PreferenceChangeListener2(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (this.kind) {
            case 0:
                SessionStore sessionStore = (SessionStore) this.owner;
                if (key != null) {
                    int iHashCode = key.hashCode();
                    // The hash code checks only narrow the choice; key.equals confirms the exact
                    // key before anything is reset.
                    if (iHashCode != -686534415) {
                        if (iHashCode == 1303510519 && key.equals("local_mode")) {
                            sessionStore.localModeLoaded = false;
                        }
                    } else if (key.equals("session_json")) {
                        // Clearing the loaded flag and the cached session together drops the
                        // cached session; the local mode flag is reset separately.
                        sessionStore.sessionLoaded = false;
                        sessionStore.cachedSession = null;
                    }
                }
                break;
            default:
                ConnectionProfileStore connectionProfileStore = (ConnectionProfileStore) this.owner;
                if (key != null && key.hashCode() == -160768995 && key.equals("profiles_json")) {
                    connectionProfileStore.getClass();
                    // The profile caches are static, so clearing them affects every
                    // ConnectionProfileStore instance, not only this owner.
                    ConnectionProfileStore.cachedMap = null;
                    ConnectionProfileStore.cachedList = null;
                }
                break;
        }
    }
}
