package app.host.server;

/** Intentos de /api/pair o /api/recover de una IP dentro de la ventana de 60 s. */
public final class PairAttempt {
    public int count;
    public final long firstAttempt;

    public PairAttempt(int count, long firstAttempt) {
        this.count = count;
        this.firstAttempt = firstAttempt;
    }
}
