/*
 * Stores the signed-in session and a local-mode flag in encrypted shared preferences and caches
 * both in volatile fields. load and isLocalMode read preferences only on their first call and then
 * answer from the cache. save and clear update the cache and the preferences together. The session
 * is kept as one JSON string under "session_json" and read back by parseAuthSession.
 */
package app.remote;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

public final class SessionStore {
    public final SharedPreferences prefs;
    /**
     * Meaningful only once sessionLoaded is true, and then null means no stored or readable
     * session.
     */
    public volatile AuthSession cachedSession;
    public volatile boolean sessionLoaded;
    public volatile boolean localMode;
    /**
     * Until this is true, the localMode value has not been read from preferences.
     */
    public volatile boolean localModeLoaded;

    public SessionStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SecurePrefs securePrefs = SecurePrefs.INSTANCE;
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The encrypted preferences are opened with the application context.
        this.prefs = securePrefs.getEncryptedPrefs(applicationContext, "brivaza_auth_session");
        this.prefs.registerOnSharedPreferenceChangeListener(new PreferenceChangeListener2(this, 0));
    }

    public final void clear() {
        this.cachedSession = null;
        // Marking the session loaded makes load return null without reading preferences again. The
        // local_mode key is left as it was.
        this.sessionLoaded = true;
        this.prefs.edit().remove("session_json").apply();
    }

    public final AuthSession load() {
        if (this.sessionLoaded) {
            return this.cachedSession;
        }
        SharedPreferences sharedPreferences = this.prefs;
        // A missing key leaves the session null.
        String string = sharedPreferences.getString("session_json", null);
        AuthSession authSession = null;
        if (string != null) {
            try {
                JSONObject json = new JSONObject(string);
                // Any parse failure, such as a missing required key, is swallowed, and the
                // resulting null is cached like a real result.
                authSession = parseAuthSession(json);
            } catch (Exception unused) {
            }
        }
        this.cachedSession = authSession;
        this.sessionLoaded = true;
        return this.cachedSession;
    }

    public final boolean isLocalMode() {
        if (this.localModeLoaded) {
            return this.localMode;
        }
        // Defaults to false when the key is absent.
        this.localMode = this.prefs.getBoolean("local_mode", false);
        this.localModeLoaded = true;
        return this.localMode;
    }

    public final void save(AuthSession session) {
        try {
            Intrinsics.checkNotNullParameter(session, "session");

            // The cache is updated before the write so that readers see the new session at once.
            // Saving always turns local mode off.
            cachedSession = session;
            sessionLoaded = true;
            localMode = false;
            localModeLoaded = true;
            SharedPreferences.Editor editor = prefs.edit();
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("backendUrl", session.backendUrl);
            jSONObject.put("accessToken", session.accessToken);
            jSONObject.put("refreshToken", session.refreshToken);
            jSONObject.put("userId", session.userId);
            jSONObject.put("email", session.email);
            String displayName = session.displayName;
            if (displayName == null) {
                // A null display name is stored as "", which parseAuthSession turns back into
                // null.
                displayName = "";
            }
            jSONObject.put("displayName", displayName);
            // The session JSON and local_mode=false are written in one editor and applied
            // asynchronously.
            editor.putString("session_json", jSONObject.toString()).putBoolean("local_mode", false).apply();
        } catch (JSONException e) {
            // A JSONException from put is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads the session JSON that save() writes.
     * The five string keys are required and throw JSONException when missing. An absent or empty
     * displayName becomes null.
     */
    public static AuthSession parseAuthSession(JSONObject object) throws JSONException {
        String backendUrl = object.getString("backendUrl");
        String accessToken = object.getString("accessToken");
        String refreshToken = object.getString("refreshToken");
        String userId = object.getString("userId");
        String email = object.getString("email");
        String displayName = object.optString("displayName", "");
        return new AuthSession(backendUrl, accessToken, refreshToken, userId, email, displayName.length() == 0 ? null : displayName);
    }

    // The stored session, local (guest) mode, and whether a session is stored at all, even one not
    // loaded yet.
    public final AuthSession current() { return load(); }
    public final AuthSession currentSession() { return load(); }
    public final AuthSession getSession() { return load(); }
    public final boolean isGuest() { return isLocalMode(); }
    /**
     * Checks only that the key is present, without parsing, so an unreadable stored value still
     * counts as signed in while load returns null.
     */
    public final boolean isSignedIn() { return this.prefs.contains("session_json"); }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
