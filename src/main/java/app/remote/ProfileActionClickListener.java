package app.remote;

import android.view.View;

import kotlin.jvm.functions.Function2;

/**
 * kind 0 opens the host, 1 opens its menu with the LAN target, and any other value takes the
 * long-click path.
 */
public final class ProfileActionClickListener implements View.OnClickListener {
    public final int kind;
    public final ProfileListAdapter owner;
    public final CloudHostListItem data;

    public ProfileActionClickListener(ProfileListAdapter profileListAdapter, CloudHostListItem cloudHostListItem, int kind) {
        this.kind = kind;
        this.owner = profileListAdapter;
        this.data = cloudHostListItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.onItemClick.invoke(this.data.host);
                return;
            case 1:
                Function2 onItemMenu = this.owner.onItemMenu;
                CloudHostListItem cloudHostListItem = this.data;
                onItemMenu.invoke(cloudHostListItem.host, cloudHostListItem.lanTarget);
                return;
            default:
                w1.q_2 onItemLongClick = this.owner.onItemLongClick;
                CloudHostListItem cloudHostListItem2 = this.data;
                CloudHostSummary host = cloudHostListItem2.host;
                Boolean relayOnSameLan = cloudHostListItem2.relayOnSameLan;
                // Passes host, internetTarget and relayOnSameLan in that order. A
                // HostActionDispatcher of kind 0 or 1 casts the second to String and unboxes the
                // third, so neither may be null there.
                onItemLongClick.c(host, cloudHostListItem2.internetTarget, relayOnSameLan);
                return;
        }
    }
}
