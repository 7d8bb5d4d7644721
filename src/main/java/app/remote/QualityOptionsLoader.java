/*
 * Coroutine body that copies the current values of a LanDiscovery's peers map into a list and
 * hands that list to a ChannelLabelFormatter callback. create clones the two captured references
 * into a new instance, and invoke runs it with Unit. Its body is identical to
 * QualityOptionsCollector's.
 */
package app.remote;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class QualityOptionsLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ChannelLabelFormatter $block;
    public final LanDiscovery this_refreshPeers;

    public QualityOptionsLoader(LanDiscovery lanDiscovery, ChannelLabelFormatter channelLabelFormatter, Continuation continuation) {
        super(2, continuation);
        this.$block = channelLabelFormatter;
        this.this_refreshPeers = lanDiscovery;
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Continuation create(Object value, Continuation continuation) {
        return new QualityOptionsLoader(this.this_refreshPeers, this.$block, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((QualityOptionsLoader) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override // kotlin.coroutines.jvm.internal.BaseContinuationImpl
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // The list is a separate snapshot taken here, so the callback sees the peers as they were
        // at this point even if the map changes later; with no peers it receives an empty list.
        List list = CollectionsKt.toList(this.this_refreshPeers.peers.values());
        this.$block.invoke(list);
        return Unit.INSTANCE;
    }
}
