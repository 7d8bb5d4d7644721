/*
 * Click listener for a connection profile row, with kind choosing the action. Kind 0 calls the
 * adapter's settingsHandler and kind 1 its clickHandler, both with the profile; any other value
 * opens the adapter's popup menu anchored on the clicked view.
 */
package app.remote;

import android.view.View;

import com.brivaza.app.ConnectionProfile;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final ConnectionProfileAdapter owner;
    public final ConnectionProfile profile;

    public ProfileClickListener(ConnectionProfileAdapter connectionProfileAdapter, ConnectionProfile connectionProfile, int kind) {
        this.kind = kind;
        this.owner = connectionProfileAdapter;
        this.profile = connectionProfile;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.settingsHandler.invoke(this.profile);
                return;
            case 1:
                this.owner.clickHandler.invoke(this.profile);
                return;
            default:
                // The popup menu needs an anchor, so a null view makes checkNotNull throw here.
                Intrinsics.checkNotNull(view);
                this.owner.showPopupMenu(view, this.profile);
                return;
        }
    }
}
