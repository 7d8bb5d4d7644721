/*
 * Click listener for a host list row that forwards to one of three ProfileListAdapter callbacks
 * according to kind. Kind 0 passes the host to onItemClick, kind 1 passes the host and the LAN
 * target to onItemMenu, and any other value passes the host, the internet target and the
 * relayOnSameLan flag to onItemLongClick.
 */
package app.remote;

import kotlin.jvm.functions.Function3;
import android.view.View;

import kotlin.jvm.functions.Function2;

public final class ProfileActionClickListener implements View.OnClickListener {
    /**
     * Fixed at construction; every value other than 0 and 1 takes the default branch.
     */
    public final int kind;
    public final ProfileListAdapter owner;
    public final SummaryItem data;

    public ProfileActionClickListener(ProfileListAdapter profileListAdapter, SummaryItem summaryItem, int kind) {
        this.kind = kind;
        this.owner = profileListAdapter;
        this.data = summaryItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.owner.onItemClick.invoke(this.data.host);
                return;
            case 1:
                Function2 onItemMenu = this.owner.onItemMenu;
                SummaryItem summaryItem = this.data;
                onItemMenu.invoke(summaryItem.host, summaryItem.lanTarget);
                return;
            default:
                Function3 onItemLongClick = this.owner.onItemLongClick;
                SummaryItem longClickItem = this.data;
                CloudHostSummary host = longClickItem.host;
                Boolean relayOnSameLan = longClickItem.relayOnSameLan;
                onItemLongClick.invoke(host, longClickItem.internetTarget, relayOnSameLan);
                return;
        }
    }
}
