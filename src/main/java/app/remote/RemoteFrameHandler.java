package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

import kotlin.coroutines.Continuation;
import kotlin.Pair;
import kotlin.Unit;
import kotlinx.coroutines.flow.FlowCollector;

// Collector shared by two activity flows: mode 0 posts connection state updates to the UI thread,
// any other mode hands the received bytes to the activity.
public final class RemoteFrameHandler implements FlowCollector {

    public final RemoteDesktopActivity activity;
    public final int mode;

    public RemoteFrameHandler(RemoteDesktopActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        // The mode is fixed at construction and decides what type obj must be. A value of the
        // wrong type throws ClassCastException.
        switch (mode) {
            case 0: {
                Pair pair = (Pair) obj;
                ConnectionState state = (ConnectionState) pair.getFirst();
                int latency = ((Number) pair.getSecond()).intValue();
                // View updates must run on the UI thread, so this hands them off instead of
                // touching views from the collector.
                activity.runOnUiThread(new ConnectionStateUpdater(state, activity, latency));
                return Unit.INSTANCE;
            }
            default: {
                // Every mode other than 0 expects raw frame bytes.
                byte[] data = (byte[]) obj;
                activity.onFrameReceived(data);
                return Unit.INSTANCE;
            }
        }
    }
}
