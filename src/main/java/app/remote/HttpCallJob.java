package app.remote;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Runs a blocking OkHttp call inside a job.
 */
public final class HttpCallJob extends p1.i_2 implements w1.p_2 {
    public final OkHttpClient client;
    public final Request request;

    public HttpCallJob(OkHttpClient okHttpClient, Request request, n1.d_2 continuation) {
        super(2, continuation);
        this.client = okHttpClient;
        this.request = request;
    }

    @Override
    public final n1.d_2 create(Object obj, n1.d_2 continuation) {
        return new HttpCallJob(this.client, this.request, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((HttpCallJob) create((G1.s_2) obj, (n1.d_2) obj2)).invokeSuspend(j1.j.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        RemoteHostUi.rethrowIfFailure(obj);
        // execute blocks until the response arrives and throws on I/O failure. The caller receives
        // the Response and must close it.
        return this.client.newCall(this.request).execute();
    }
}
