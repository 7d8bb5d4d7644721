/*
 * Three-argument suspend lambda that pairs a ConnectionState with an int index. invoke stores both
 * in a new instance, and invokeSuspend returns them as a Pair with the index boxed as an Integer.
 */
package app.remote;

import kotlin.ResultKt;
import kotlin.jvm.functions.Function3;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

public final class PairWithIndex extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public ConnectionState item;
    public int index;

    public PairWithIndex(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Object invoke(Object alertItem, Object num, Object continuation) {
        PairWithIndex pairWithIndex = new PairWithIndex(3, (Continuation) continuation);
        pairWithIndex.item = (ConnectionState) alertItem;
        // num may be any Number; intValue truncates it, so 2.9 becomes 2, and a non-Number fails
        // the cast.
        pairWithIndex.index = ((Number) num).intValue();
        return pairWithIndex.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        return new Pair<>(this.item, new Integer(this.index));
    }
}
