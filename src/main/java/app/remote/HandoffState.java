/*
 * The seven states a link between two nodes on the hero map can take.
 */
package app.remote;

/** State of a link between two nodes on the hero map. */
public enum HandoffState {
    IDLE, PENDING, DUAL, ACTIVE, CONSUMING, ZOMBIE, BLOCKED
}
