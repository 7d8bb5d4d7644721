/*
 * A Runnable that applies one connection state change to RemoteDesktopActivity's overlay. It
 * writes the state's enum name into the status text, then runs a RemoteUiTask inline, with a kind
 * chosen per state. DISCONNECTED only updates the text.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

/** Carries a change of the stream's state (and the audio's) to the overlay. */
public final class ConnectionStateUpdater implements Runnable {
    public final ConnectionState state;
    public final RemoteDesktopActivity activity;
    public final int audioState;

    public ConnectionStateUpdater(ConnectionState state, RemoteDesktopActivity activity, int audioState) {
        this.state = state;
        this.activity = activity;
        this.audioState = audioState;
    }

    @Override
    public final void run() {
        // A run that arrives after the activity started finishing or was destroyed does nothing,
        // so no view of a dead activity is touched.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        this.activity.binding.statusText.setText(this.state.name());
        switch (this.state) {
            case CONNECTED:
                // Only CONNECTED sets the reachable flag; every other state leaves it as it was.
                this.activity.isServerReachable = true;
                new RemoteUiTask(this.activity, 10).run();
                break;
            case RECONNECTING:
                new RemoteUiTask(this.activity, 8).run();
                break;
            case CONNECTING:
                new RemoteUiTask(this.activity, 21).run();
                break;
            default:
                break;
        }
    }
}
