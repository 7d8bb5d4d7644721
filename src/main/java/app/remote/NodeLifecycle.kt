/*
 * Combines state, cause and recovery action in one value; the aliases give ConsumerState and
 * NodeStatus2 node-facing names without new types.
 */
package app.remote

/** Lifecycle of a cloud node as the host card shows it: state, its cause and what the user can do. */
data class NodeLifecycle(val state: NodeState, val cause: NodeCauseStatus, val recovery: NodeRecoveryAction)

typealias NodeState = ConsumerState

typealias NodeCauseStatus = NodeStatus2

/** What the host card offers to bring a node back. */
enum class NodeRecoveryAction { NONE, OPEN_ON_DEVICE, RECONNECT_ACCOUNT, REVIEW_PERMISSIONS, WAKE }
