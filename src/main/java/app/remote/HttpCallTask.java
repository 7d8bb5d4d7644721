/*
 * Coroutine body that runs one blocking OkHttp call with a captured client and request, and
 * returns the Response as the coroutine's result. create copies the two captured values into a new
 * instance, and invoke starts that instance with Unit.
 */
package app.remote;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;

public final class HttpCallTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final OkHttpClient $client;
    public final Request $request;

    public HttpCallTask(OkHttpClient okHttpClient, Request request, Continuation continuation) {
        super(2, continuation);
        this.$client = okHttpClient;
        this.$request = request;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        return new HttpCallTask(this.$client, this.$request, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((HttpCallTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        try {
            // execute blocks the calling thread until the server responds. The returned Response
            // goes to the caller, who is responsible for closing it.
            return this.$client.newCall(this.$request).execute();
        } catch (java.io.IOException e) {
            // An IOException is not handled here; it is handed to TlsClientFactory.sneakyThrow and
            // whatever that returns is thrown, so the coroutine fails.
            throw TlsClientFactory.sneakyThrow(e);
        }
    }
}
