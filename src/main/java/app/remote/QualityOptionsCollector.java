/*
 * Coroutine body that takes a snapshot of the values in a LanDiscovery's peers map as a list and
 * passes it to a ChannelLabelFormatter callback. create copies both captured references into a new
 * instance, and invoke starts that instance with Unit. Its body is identical to
 * QualityOptionsLoader's; only the field names differ.
 */
package app.remote;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class QualityOptionsCollector extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChannelLabelFormatter $block;
    public final LanDiscovery this_removePeer;

    public QualityOptionsCollector(LanDiscovery lanDiscovery, ChannelLabelFormatter channelLabelFormatter, Continuation continuation) {
        super(2, continuation);
        this.$block = channelLabelFormatter;
        this.this_removePeer = lanDiscovery;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        return new QualityOptionsCollector(this.this_removePeer, this.$block, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((QualityOptionsCollector) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // toList copies the values present at this moment, so later changes to peers do not affect
        // the list the callback receives. An empty map gives an empty list.
        List list = CollectionsKt.toList(this.this_removePeer.peers.values());
        this.$block.invoke(list);
        return Unit.INSTANCE;
    }
}
