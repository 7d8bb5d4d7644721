/*
 * Names the route a connection takes: local, cellular, other, or none.
 */
package app.remote;

public enum ConnectionPath {
    LOCAL,
    CELLULAR,
    OTHER,
    NONE
}
