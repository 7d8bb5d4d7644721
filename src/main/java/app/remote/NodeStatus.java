/*
 * Eight constants; their declaration order fixes each ordinal and the order of values().
 */
package app.remote;

/** State of a node on the hero map. */
public enum NodeStatus {
    ACTIVE, DUAL, LIMITED, BLOCKED, ZOMBIE, DORMANT, INACTIVE, READY
}
