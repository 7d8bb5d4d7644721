/*
 * Creates daemon threads named HostServer-Conn-1, HostServer-Conn-2 and so on, numbered per
 * factory, so connection threads never keep the process alive.
 */
package app.host.server;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Named daemon threads for HostServer's connections. */
public final class ServerThreadFactory implements ThreadFactory {
    private final AtomicInteger counter = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "HostServer-Conn-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
