/*
 * Holds a server URL and a token as an immutable pair, with value equality and hashing over both
 * fields.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
public final class RecoveredRoute {
    public final String serverUrl;
    public final String token;

    public RecoveredRoute(String serverUrl, String token) {
        // Both fields are checked non-null here, which lets equals and hashCode use them directly.
        Intrinsics.checkNotNullParameter(serverUrl, "serverUrl");
        Intrinsics.checkNotNullParameter(token, "token");
        this.serverUrl = serverUrl;
        this.token = token;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof RecoveredRoute)) {
            return false;
        }

        RecoveredRoute that = (RecoveredRoute) other;

        if (!Intrinsics.areEqual(this.serverUrl, that.serverUrl)) {
            return false;
        }

        return Intrinsics.areEqual(this.token, that.token);
    }

    public final int hashCode() {
        // The usual 31-multiplier scheme: the serverUrl hash times 31, plus the token hash.
        return this.token.hashCode() + (this.serverUrl.hashCode() * 31);
    }

    public final String toString() {
        // The token appears in full in the string form.
        return "RecoveredRoute(serverUrl=" + this.serverUrl + ", token=" + this.token + ")";
    }
}
