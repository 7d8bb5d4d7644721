/*
 * Keeps the locals of a suspended call in the spilled fields so that it can resume where it
 * stopped. result receives the resumed value, and label records the resume point.
 */
package app.remote;

import com.brivaza.app.MainActivity;

import java.util.Iterator;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Suspended state of MainActivity.waitForRelayReady.
public final class RouteSelectContinuation extends ContinuationImpl {
    public MainActivity spilledActivity;
    public String spilledFirstText;
    public ResolvedRelayTarget spilledTarget;
    public String spilledSecondText;
    public String spilledThirdText;
    public String spilledFourthText;
    public Iterator spilledIterator;
    public long spilledFirstLong;
    public long spilledSecondLong;
    public int spilledInt;
    public Object result;
    public int label;
    public final MainActivity owner;

    public RouteSelectContinuation(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.owner = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks this as a resumption, so waitForRelayReady reuses this object
        // and restores its state from the fields.
        this.label |= Integer.MIN_VALUE;
        MainActivity.Companion companion = MainActivity.Companion;
        return owner.waitForRelayReady(null, null, null, null, 0L, 0L, this);
    }
}
