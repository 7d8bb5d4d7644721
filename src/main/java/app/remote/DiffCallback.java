/*
 * Compares two lists of DiscoveredHost for a RecyclerView update. Item identity is the formatted
 * host label, and content equality uses the objects' own equals.
 */
package app.remote;

import java.util.List;

import androidx.recyclerview.widget.DiffUtil;
import kotlin.jvm.internal.Intrinsics;

public final class DiffCallback extends DiffUtil.Callback {
    public final List oldList;
    public final List newList;

    public DiffCallback(List list, List nextList, HostListAdapter hostListAdapter) {
        this.oldList = list;
        this.newList = nextList;
    }

    @Override
    public final boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Two hosts with the same label count as the same item even when their fields differ.
        // Those differences then show up in areContentsTheSame, so the row is rebound rather than
        // moved.
        return Intrinsics.areEqual(HostListAdapter.formatHostLabel((DiscoveredHost) this.oldList.get(oldPosition)), HostListAdapter.formatHostLabel((DiscoveredHost) this.newList.get(newPosition)));
    }

    @Override
    public final boolean areContentsTheSame(int oldPosition, int newPosition) {
        return Intrinsics.areEqual(this.oldList.get(oldPosition), this.newList.get(newPosition));
    }

    @Override
    public final int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public final int getOldListSize() {
        return this.oldList.size();
    }
}
