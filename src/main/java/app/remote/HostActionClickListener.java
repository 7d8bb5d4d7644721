/*
 * Click listener for a host entry. It opens the host at the given address, or, when
 * requiresPairing is set, goes through confirmHostRemoval with a ProfileSaveCallback that carries
 * the same host and address.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.MainActivity;

public final class HostActionClickListener implements View.OnClickListener {
    public final boolean requiresPairing;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final String address;

    public HostActionClickListener(boolean requiresPairing, MainActivity activity, CloudHostSummary host, String address) {
        this.requiresPairing = requiresPairing;
        this.activity = activity;
        this.host = host;
        this.address = address;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.Companion companion = MainActivity.Companion;
        String address = this.address;
        boolean requiresPairing = this.requiresPairing;
        MainActivity activity = this.activity;
        CloudHostSummary blockHost = this.host;
        if (requiresPairing) {
            // ProfileSaveCallback mode 0 holds the host and address for whatever
            // confirmHostRemoval does next, and openHost is not called directly on this path.
            activity.confirmHostRemoval(blockHost, new ProfileSaveCallback(activity, blockHost, address, 0));
        } else {
            activity.openHost(blockHost, address);
        }
    }
}
