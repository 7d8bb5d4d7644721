package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

import async.Continuation;
import core.FloatPair;
import core.Unit;
import flow.SuspendCallback;

// Collector shared by two activity flows: mode 0 posts connection state updates to the UI thread,
// any other mode hands the received bytes to the activity.
public final class RemoteFrameHandler implements SuspendCallback {

    public final RemoteDesktopActivity activity;
    public final int mode;

    public RemoteFrameHandler(RemoteDesktopActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Continuation continuation) {
        // The mode is fixed at construction and decides what type obj must be. A value of the
        // wrong type throws ClassCastException.
        switch (mode) {
            case 0: {
                FloatPair pair = (FloatPair) obj;
                ConnectionState2 state = (ConnectionState2) pair.first;
                int latency = ((Number) pair.second).intValue();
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
