/*
 * Holder of a single remote desktop activity reference, fixed at construction.
 */
package app.remote;

import com.brivaza.app.RemoteDesktopActivity;

public final class RemoteActivityRef {
    public final RemoteDesktopActivity activity;

    public RemoteActivityRef(RemoteDesktopActivity remoteDesktopActivity) {
        this.activity = remoteDesktopActivity;
    }
}
