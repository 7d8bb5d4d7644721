package app.remote;

import com.brivaza.app.ConnectionProfile;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// Probes a connection profile: relay profiles are asked for /api/info on the relay,
// other profiles only get a reachability check against the server URL.
public abstract class ConnectionProbe {

    /**
     * Shared by every probe so calls reuse one client. The 3-second connect and read timeouts cap
     * how long a probe can block on a relay that does not answer.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    /** Client for one-off calls of the app (agent token): 4 s connect, 6 s read. */
    public static final Lazy client = LazyKt.lazy(new HttpClientFactory(0));

    public static ProbeResult checkStatus(ConnectionProfile profile) {
        if (!profile.isRelayProfile()) {
            // Non-relay profiles only ever get ONLINE or OFFLINE, with a null message and no
            // request to /api/info.
            return ServerReachability.isReachable(2000, profile.getServerUrl())
                    ? new ProbeResult(ProbeStatus.ONLINE, null)
                    : new ProbeResult(ProbeStatus.OFFLINE, null);
        }

        try {
            String baseUrl = StringsKt.trimEnd(profile.getServerUrl(), '/');
            // The token is URL-encoded so reserved characters survive in the query. An empty token
            // leaves out the cred parameter.
            String statusUrl = profile.getToken().length() > 0
                    ? baseUrl + "/api/info?cred=" + URLEncoder.encode(profile.getToken(), "UTF-8")
                    : baseUrl + "/api/info";

            Request request = new Request.Builder().url(statusUrl).build();
            // Synchronous call that blocks the calling thread for up to the client timeouts.
            Response response = httpClient.newCall(request).execute();
            // The failure, if any, is handed to closeFinally so a close error does not hide it.
            Throwable failure = null;
            try {
                int code = response.code();
                if (code == 200) {
                    return new ProbeResult(ProbeStatus.ONLINE, "online");
                } else if (code == 404 || code == 410 || code == 401 || code == 403) {
                    return new ProbeResult(ProbeStatus.NO_SESSION, "expired");
                } else if (500 <= code && code < 600) {
                    return new ProbeResult(ProbeStatus.OFFLINE, "offline");
                } else {
                    return new ProbeResult(ProbeStatus.UNKNOWN, null);
                }
            } catch (Throwable t) {
                failure = t;
                throw t;
            } finally {
                CloseableKt.closeFinally(response, failure);
            }
        } catch (Exception e) {
            return new ProbeResult(ProbeStatus.UNKNOWN, null);
        }
    }
}
