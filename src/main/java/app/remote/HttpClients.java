package app.remote;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class HttpClients {

    // Shared OkHttpClient, built by HttpClientFactory on first use.
    public static final Lazy okHttpClient;

    static {
        HttpClientFactory factory = new HttpClientFactory(1);
        okHttpClient = LazyKt.lazy(factory);
    }
}
