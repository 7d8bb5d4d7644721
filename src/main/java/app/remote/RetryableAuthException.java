package app.remote;

/**
 * The panel accepted the credentials but gave no session yet (the account must verify its email
 * first); signing in again succeeds once it is verified.
 */
public final class RetryableAuthException extends IllegalStateException {
    public RetryableAuthException(String message) {
        super(message);
    }
}
