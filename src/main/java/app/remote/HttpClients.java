package app.remote;

import runtime.LazyState;

public abstract class HttpClients {

    // Shared OkHttpClient, built by HttpClientFactory on first use.
    public static final LazyState okHttpClient;

    static {
        HttpClientFactory factory = new HttpClientFactory(1);
        okHttpClient = new LazyState(factory);
    }
}
