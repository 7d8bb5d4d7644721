package app.remote;

public final class RecoveredRoute {
    public final String serverUrl;
    public final String token;

    public RecoveredRoute(String serverUrl, String token) {
        x1.h_2.e(serverUrl, "serverUrl");
        x1.h_2.e(token, "token");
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

        if (!x1.h_2.a(this.serverUrl, that.serverUrl)) {
            return false;
        }

        return x1.h_2.a(this.token, that.token);
    }

    public final int hashCode() {
        return this.token.hashCode() + (this.serverUrl.hashCode() * 31);
    }

    public final String toString() {
        return "RecoveredRoute(serverUrl=" + this.serverUrl + ", token=" + this.token + ")";
    }
}
