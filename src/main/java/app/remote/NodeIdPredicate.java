/*
 * A Kotlin Function1 over NodeHit that returns true exactly when the hit's node id equals the
 * stored nodeId, boxed as Boolean; areEqual treats two nulls as equal.
 */
package app.remote;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 tells whether a hit target belongs to the node with the given id (the one the hero map
 * leaves out of its search).
 */
public final class NodeIdPredicate implements Function1 {
    public final String nodeId;
    public final int kind;

    public NodeIdPredicate(String nodeId, int kind) {
        this.nodeId = nodeId;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        return Boolean.valueOf(Intrinsics.areEqual(((NodeHit) obj).node.nodeId, this.nodeId));
    }
}
