package app.identity;

import android.content.Context;

import app.remote.DeviceIdentity;
import app.ui.AppHelpers;

/** This phone's persistent identity as a host, for HostServer: the record AppHelpers.getHostIdentity keeps. */
public final class IdentityStore {
    private IdentityStore() {
    }

    public static DeviceIdentity load(Context context) {
        return AppHelpers.getHostIdentity(context);
    }
}
