/*
 * A mutable counter of attempts, paired with the immutable time of the first attempt.
 */
package app.host.server;

/** Attempts at /api/pair or /api/recover from one IP within the 60 s window. */
public final class PairAttempt {
    public int count;
    public final long firstAttempt;

    public PairAttempt(int count, long firstAttempt) {
        this.count = count;
        this.firstAttempt = firstAttempt;
    }
}
