/*
 * DiffUtil callback that compares the adapter's previous and next item lists. Items are matched by
 * the display name of their host, and matched items are then compared in full with equals. A
 * change in title, meta or selection therefore shows up as a content change rather than as a
 * removal and an insertion.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import androidx.recyclerview.widget.DiffUtil;
import java.util.List;

public final class ItemDiffCallback extends DiffUtil.Callback {
    public final List oldItems;
    public final List newItems;
    public final ProfileListAdapter owner;

    public ItemDiffCallback(List list, List nextList, ProfileListAdapter owner) {
        this.oldItems = list;
        this.newItems = nextList;
        this.owner = owner;
    }

    @Override
    public final int getOldListSize() {
        return this.oldItems.size();
    }

    @Override
    public final int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public final boolean areContentsTheSame(int i, int newItemPosition) {
        // Uses the items' own equals; both lists must hold SummaryItem values, because
        // areItemsTheSame casts them.
        return Intrinsics.areEqual(this.oldItems.get(i), this.newItems.get(newItemPosition));
    }

    /**
     * Only the display names of the two hosts reach Intrinsics.areEqual. Title, meta and selection changes
     * make no difference here.
     */
    @Override
    public final boolean areItemsTheSame(int i, int newItemPosition) {
        CloudHostSummary oldHost = ((SummaryItem) this.oldItems.get(i)).host;
        CloudHostSummary newHost = ((SummaryItem) this.newItems.get(newItemPosition)).host;
        return Intrinsics.areEqual(ProfileListAdapter.displayName(oldHost), ProfileListAdapter.displayName(newHost));
    }
}
