package app.remote;

import java.util.List;

/**
 * Diff input built from two snapshots taken by ProfileListAdapter.submitList.
 */
public final class ItemDiffCallback extends l0.p_2 {
    public final List oldItems;
    public final List newItems;
    public final ProfileListAdapter owner;

    public ItemDiffCallback(List list, List list2, ProfileListAdapter owner) {
        this.oldItems = list;
        this.newItems = list2;
        this.owner = owner;
    }

    /**
     * Old list size.
     */
    @Override
    public final int h() {
        return this.oldItems.size();
    }

    /**
     * New list size.
     */
    @Override
    public final int g() {
        return this.newItems.size();
    }

    @Override
    public final boolean a(int i, int i2) {
        return x1.h_2.a(this.oldItems.get(i), this.newItems.get(i2));
    }

    /**
     * Only the display names of the two hosts reach x1.h_2.a. Title, meta and selection changes
     * make no difference here.
     */
    @Override
    public final boolean b(int i, int i2) {
        CloudHostSummary oldHost = ((SummaryItem) this.oldItems.get(i)).host;
        CloudHostSummary newHost = ((SummaryItem) this.newItems.get(i2)).host;
        return x1.h_2.a(ProfileListAdapter.displayName(oldHost), ProfileListAdapter.displayName(newHost));
    }
}
