/*
 * Checked exception for a failed request that carries a message, plus a numeric code and detail
 * text that may each be null.
 */
package app.remote;

public final class RequestException extends Exception {
    public final Integer code;
    public final String detail;

    public RequestException(String str, Integer num, String errorDetail) {
        super(str);
        this.code = num;
        this.detail = errorDetail;
    }
}
