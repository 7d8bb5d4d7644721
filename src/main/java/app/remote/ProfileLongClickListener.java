/*
 * Long-press handler for a profile row. It opens the adapter's popup menu for the profile,
 * anchored on the row's more button rather than on the view that was pressed.
 */
package app.remote;

import android.view.View;
import android.widget.ImageButton;

import com.brivaza.app.ConnectionProfile;

public final class ProfileLongClickListener implements View.OnLongClickListener {
    public final ConnectionProfileAdapter owner;
    public final ProfileViewHolder holder;
    public final ConnectionProfile profile;

    public ProfileLongClickListener(ConnectionProfileAdapter connectionProfileAdapter, ProfileViewHolder profileViewHolder, ConnectionProfile connectionProfile) {
        this.owner = connectionProfileAdapter;
        this.holder = profileViewHolder;
        this.profile = connectionProfile;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        ImageButton moreButton = this.holder.moreButton;
        ConnectionProfile profile = this.profile;
        this.owner.showPopupMenu(moreButton, profile);
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
