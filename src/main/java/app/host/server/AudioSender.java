/*
 * Buffers PCM chunks for one client behind a byte cap and a lock shared with a daemon sender
 * thread, which the constructor starts. offer appends chunks and adds their size to the client's
 * queuedBytes. stop empties the queue and resets the count.
 */
package app.host.server;

import app.worker.ActionRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * PCM audio queue of one /audio-pcm client. Its own thread (ActionRunnable, default case)
 * sends the chunks in order; if the client does not read, new chunks are dropped.
 */
public final class AudioSender {
    /**
     * The cap is 512 KiB, or 524,288 bytes. With 500,000 bytes queued, a 30,000-byte chunk
     * (530,000 in total) is dropped.
     */
    private static final long MAX_QUEUED_BYTES = 512 * 1024;

    public final HostServer server;
    public final WsClient client;
    public final Object lock = new Object();
    public final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    public final AtomicBoolean running = new AtomicBoolean(true);

    public AudioSender(HostServer server, WsClient client) {
        this.server = server;
        this.client = client;
        Thread thread = new Thread(new ActionRunnable(this, 23), "HostServer-Audio");
        thread.setDaemon(true);
        thread.start();
    }

    /** Queues a PCM chunk; drops it if too many bytes are already waiting. */
    public void offer(byte[] chunk) {
        synchronized (lock) {
            // The check and the append run under the same lock, so the count cannot pass the cap
            // between the two.
            if (!running.get() || client.queuedBytes + chunk.length > MAX_QUEUED_BYTES) return;
            packets.addLast(chunk);
            client.queuedBytes += chunk.length;
            lock.notifyAll();
        }
    }

    public void stop() {
        // running is cleared before the lock is taken, so any later offer returns at once.
        // notifyAll wakes any thread waiting on lock so it sees the change.
        running.set(false);
        synchronized (lock) {
            packets.clear();
            client.queuedBytes = 0;
            lock.notifyAll();
        }
    }
}
