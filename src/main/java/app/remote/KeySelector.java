/*
 * Function1 over NodeLinkRequestItem. Kind 8 answers whether the request's normalized state is
 * pending; every other kind returns the peer node id. Any other argument type throws
 * ClassCastException.
 */
package app.remote;

import kotlin.jvm.functions.Function1;

/** Link-request steps of the link card: kind 8 keeps pending requests, 9 gives the other node's id. */
public final class KeySelector implements Function1 {
    public final int kind;

    public KeySelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        NodeLinkRequestItem request = (NodeLinkRequestItem) obj;
        if (this.kind == 8) {
            return request.normalizedState().equals("pending");
        }
        return request.peerNodeId;
    }
}
