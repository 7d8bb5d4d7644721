/*
 * Fetches monitor information for a remote desktop session as a coroutine body that invoke runs
 * once. It builds an /api/info URL from the server address and credentials and does a blocking GET
 * with 5-second connect and read timeouts. It then parses the JSON reply. When the reply has a
 * "monitors" array, the parsed list and the "activeMonitor" id are posted to the UI thread through
 * a KnockUiTask. Every exception is swallowed, so a failed fetch leaves the screen unchanged.
 */
package app.remote;

import kotlin.ResultKt;
import com.brivaza.app.RemoteDesktopActivity;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.tasks.KnockUiTask;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MonitorInfoFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public final /* synthetic */ String $credentials;
    public final /* synthetic */ RemoteDesktopActivity $this_fetchMonitorInfoAsync;
    public final String serverUrl;

    public MonitorInfoFetcher(RemoteDesktopActivity activity, String serverUrl, String credentials, Continuation continuation) {
        super(2, continuation);
        this.serverUrl = serverUrl;
        this.$credentials = credentials;
        this.$this_fetchMonitorInfoAsync = activity;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.$credentials;
        return new MonitorInfoFetcher(this.$this_fetchMonitorInfoAsync, serverUrl, str, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object callerContinuation) {
        MonitorInfoFetcher fetcher = (MonitorInfoFetcher) create((CoroutineScope) obj, (Continuation) callerContinuation);
        Unit unit = Unit.INSTANCE;
        fetcher.invokeSuspend(unit);
        return unit;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            String infoUrl = StringsKt.trimEnd(serverUrl, new char[]{'/'}) + "/api/info?cred=" + $credentials;
            boolean isHttps = StringsKt.startsWith(serverUrl, "https://", false);
            // host name without scheme, path or port
            String serverNoScheme = StringsKt.removePrefix(serverUrl, "https://");
            String serverBare = StringsKt.removePrefix(serverNoScheme, "http://");
            String portPart = (String) CollectionsKt.firstOrNull(StringsKt.split(serverBare, new String[]{"/"}, false, 0));
            String host = "";
            if (portPart != null) {
                host = (String) CollectionsKt.firstOrNull(StringsKt.split(portPart, new String[]{":"}, false, 0));
                if (host == null) {
                    host = "";
                }
            }
            // Only https URLs get their client from TlsClientFactory, which is given the bare host
            // name; plain http builds a default client with the same timeouts.
            OkHttpClient client = isHttps
                    ? TlsClientFactory.createTrustedClient($this_fetchMonitorInfoAsync, host,
                            new OkHttpClient.Builder()
                                    .connectTimeout(5L, TimeUnit.SECONDS)
                                    .readTimeout(5L, TimeUnit.SECONDS))
                    : new OkHttpClient.Builder()
                            .connectTimeout(5L, TimeUnit.SECONDS)
                            .readTimeout(5L, TimeUnit.SECONDS)
                            .build();
            // execute() blocks the calling thread until the reply arrives or a timeout fires.
            Response response = client.newCall(new Request.Builder().url(infoUrl).build()).execute();
            ResponseBody body = response.body();
            // A missing body is read as "{}", which parses to an object with no "monitors", so
            // nothing is posted.
            String bodyStr = body != null ? body.string() : null;
            if (bodyStr == null) {
                bodyStr = "{}";
            }
            // The response is closed once its body has been read into a string, before the JSON is
            // parsed.
            response.close();
            JSONObject monitorInfo = new JSONObject(bodyStr);
            JSONArray monitors = monitorInfo.optJSONArray("monitors");
            if (monitors != null) {
                String selectedId = monitorInfo.optString("activeMonitor", "");
                RemoteDesktopActivity activity = $this_fetchMonitorInfoAsync;
                boolean sessionActive = RemoteDesktopActivity.sessionActive;
                ArrayList newMonitors = RemoteDesktopActivity.parseMonitors(monitors);
                // View updates must happen on the main thread, so the parsed list and selected id
                // go through runOnUiThread in a KnockUiTask of kind 4.
                activity.runOnUiThread(new KnockUiTask(activity, newMonitors, selectedId, 4));
            }
        } catch (Exception ignored) {
        }
        return Unit.INSTANCE;
    }
}
