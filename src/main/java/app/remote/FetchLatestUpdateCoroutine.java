/*
 * Sends a blocking HTTP GET for update metadata with caching disabled, parses the JSON body and
 * returns an UpdateInfo or null; the whole request runs inside invokeSuspend with no suspension
 * point.
 */
package app.remote;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

// Fetches the published Android release description; yields an UpdateInfo when its versionCode
// is above 32 and it has a url, otherwise null (also on any failure).
public final class FetchLatestUpdateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    /**
     * Holds the scope handed to create; invokeSuspend reads it back but uses it for nothing else.
     */
    public Object L$0;

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        FetchLatestUpdateCoroutine coroutine = new FetchLatestUpdateCoroutine(2, continuation);
        coroutine.L$0 = obj;
        return coroutine;
    }
    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        // Builds a fresh instance and runs it straight through, returning the update or null
        // directly.
        return ((FetchLatestUpdateCoroutine) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }
    @Override
    public final Object invokeSuspend(Object result) {
        // A failed resume rethrows here, outside the try, so it is not turned into null.
        ResultKt.throwOnFailure(result);
        CoroutineScope coroutineScope = (CoroutineScope) this.L$0;
        Object update = null;
        try {
            // A system property, when set, replaces the default download address; execute blocks
            // the current thread until the response arrives.
            Response response = ((OkHttpClient) HttpClients.okHttpClient.getValue()).newCall(new Request.Builder().url(System.getProperty("brivaza.update_url", "https://downloads.example/descargas/latest-android.json")).header("Cache-Control", "no-cache").build()).execute();
            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String strString = body.string();
                        if (strString != null) {
                            JSONObject jSONObject = new JSONObject(strString);
                            // A missing or non-numeric versionCode yields -1 and a missing url
                            // yields "", and both fail the check below. Example:
                            // {"versionCode":33,"url":"u"} gives UpdateInfo(33, "", "u", null);
                            // versionCode 32 gives null.
                            int iOptInt = jSONObject.optInt("versionCode", -1);
                            String strOptString = jSONObject.optString("url", "");
                            if (iOptInt > 32 && !StringsKt.isBlank(strOptString)) {
                                String latestVersionName = jSONObject.optString("versionName", "");
                                String releaseNotes = jSONObject.optString("notes", "");
                                // Blank notes are stored as null rather than as an empty or
                                // whitespace string.
                                if (StringsKt.isBlank(releaseNotes)) {
                                    releaseNotes = null;
                                }
                                update = new UpdateInfo(iOptInt, latestVersionName, strOptString, releaseNotes);
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // Closes the response while keeping the original error, then rethrows to the outer
                // catch.
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            CloseableKt.closeFinally(response, null);
        } catch (Throwable th) {
            // Network, HTTP and JSON errors are wrapped as a failure, and the return maps that
            // failure to null.
            update = ResultKt.createFailure(th);
        }
        return !(update instanceof Result.Failure) ? update : null;
    }

    public FetchLatestUpdateCoroutine(int arity, Continuation continuation) {
        super(arity, continuation);
    }
}
