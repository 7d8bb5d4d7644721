/*
 * An IllegalStateException that also exposes its message in a public final field.
 */
package app.remote;

public final class AppStateException extends IllegalStateException {

    public final String message;

    public AppStateException(String message) {
        super(message);
        this.message = message;
    }
}
