/*
 * Coroutine body that runs one OkHttp request synchronously on the given client and returns the
 * Response. The blocking call happens on whatever dispatcher the job is started on.
 */
package app.remote;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class HttpCallJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final OkHttpClient client;
    public final Request request;

    public HttpCallJob(OkHttpClient okHttpClient, Request request, Continuation continuation) {
        super(2, continuation);
        this.client = okHttpClient;
        this.request = request;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new HttpCallJob(this.client, this.request, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        return ((HttpCallJob) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        try {
            // execute blocks until the response arrives, and the returned Response holds an open
            // body that the receiver has to close.
            return this.client.newCall(this.request).execute();
        } catch (java.io.IOException e) {
            // The IOException is handed to TlsClientFactory.sneakyThrow and the result is thrown,
            // so invokeSuspend needs no throws clause.
            throw TlsClientFactory.sneakyThrow(e);
        }
    }
}
