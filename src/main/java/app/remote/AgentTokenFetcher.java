/*
 * Coroutine body that asks a fixed local admin HTTP endpoint to issue an agent token. It returns
 * either the parsed AgentToken or a failure object built by createFailure, and never throws. The
 * call uses the shared ConnectionProbe OkHttp client through a blocking execute(), so it belongs
 * on a background dispatcher rather than the main thread.
 */
package app.remote;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;

public final class AgentTokenFetcher extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$2;

    public AgentTokenFetcher(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        AgentTokenFetcher agentTokenFetcher = new AgentTokenFetcher(2, completion);
        agentTokenFetcher.L$2 = value;
        return agentTokenFetcher;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Returns invokeSuspend's value, so the caller receives the token or the failure object
        // directly.
        return ((AgentTokenFetcher) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Object value;
        try {
            JSONObject payload = new JSONObject();
            payload.put("label", "Claude Agent");
            String json = payload.toString();
            RequestBody body = RequestBody.Companion.create(json, MediaType.Companion.get("application/json"));
            // The POST body is a JSON object holding only a label field, and the custom request
            // header is sent on every call.
            Request request = new Request.Builder().url("http://127.0.0.1:9876/api/admin/agent/token")
                    .header("X-BrivaZa-Request", "1").post(body).build();
            // execute() blocks until the response arrives and throws on network errors, which the
            // outer catch turns into a failure value.
            Response response = ((OkHttpClient) ConnectionProbe.client.getValue()).newCall(request).execute();
            try {
                ResponseBody responseBody = response.body();
                String text;
                if (responseBody != null) {
                    text = responseBody.string();
                } else {
                    text = null;
                }
                // A missing body becomes an empty string, so a later parse fails with a JSON error
                // instead of a null dereference.
                if (text == null) {
                    text = "";
                }
                // The body is read before the status is checked, so a non-2xx reply is discarded
                // and becomes the error "HTTP <code>".
                if (!response.isSuccessful()) {
                    throw new RuntimeException("HTTP " + response.code());
                }
                value = AgentToken.fromJson(new JSONObject(text));
            } catch (Throwable e) {
                // closeFinally closes the response before the exception is rethrown. If closing
                // also fails, that error is added to e as suppressed.
                CloseableKt.closeFinally(response, e);
                throw e;
            }
            CloseableKt.closeFinally(response, null);
        } catch (Throwable e) {
            // Any error here (network, HTTP status or JSON parsing) is returned as a Result
            // failure instead of being thrown.
            value = ResultKt.createFailure(e);
        }
        return value;
    }
}
