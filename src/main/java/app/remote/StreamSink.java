/*
 * Marker interface with no members, so implementing it adds no methods.
 */
package app.remote;

public interface StreamSink {
}
