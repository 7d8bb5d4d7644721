/*
 * Ten node states; ordinal() follows this declaration order.
 */
package app.remote;

public enum NodeStatus2 {
    RUNNING,
    IN_SESSION,
    HOST_NOT_IN_CLOUD,
    YOUR_SESSION_LOST_CLOUD,
    SECRET_REVOKED,
    PENDING_PERMISSION,
    NO_HEARTBEAT,
    DORMANT,
    ZOMBIE,
    UNKNOWN
}
