package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

/**
 * Only holds the activity reference.
 */
public final class RemoteActivityRef implements j1.a_2 {
    public final RemoteDesktopActivity activity;

    public RemoteActivityRef(RemoteDesktopActivity remoteDesktopActivity) {
        this.activity = remoteDesktopActivity;
    }
}
