/*
 * Handles choices from a profile's popup menu. Item id 1 runs the adapter's editHandler and id 2
 * runs its deleteHandler, each with the captured profile.
 */
package app.remote;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brivaza.app.ConnectionProfile;

public final class ProfileMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    public final ConnectionProfileAdapter owner;
    public final ConnectionProfile profile;

    public ProfileMenuItemListener(ConnectionProfileAdapter connectionProfileAdapter, ConnectionProfile connectionProfile) {
        this.owner = connectionProfileAdapter;
        this.profile = connectionProfile;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem item) {
        boolean handled;
        int itemId = item.getItemId();
        ConnectionProfile connectionProfile = this.profile;
        ConnectionProfileAdapter connectionProfileAdapter = this.owner;
        // Ids are matched against the literal values 1 and 2, so the menu items must use those
        // ids. Any other id returns false, which leaves the event unhandled.
        if (itemId == 1) {
            connectionProfileAdapter.editHandler.invoke(connectionProfile);
        } else if (itemId != 2) {
            handled = false;
            return handled;
        } else {
            connectionProfileAdapter.deleteHandler.invoke(connectionProfile);
        }
        handled = true;
        return handled;
    }
}
