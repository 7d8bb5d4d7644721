package app.remote;

import java.util.List;

public final class DiffCallback extends l0.p_2 {
    public final List oldList;
    public final List newList;

    public DiffCallback(List list, List list2, HostListAdapter hostListAdapter) {
        this.oldList = list;
        this.newList = list2;
    }

    @Override
    public final boolean b(int oldPosition, int newPosition) {
        return x1.h_2.a(HostListAdapter.formatHostLabel((DiscoveredHost) this.oldList.get(oldPosition)), HostListAdapter.formatHostLabel((DiscoveredHost) this.newList.get(newPosition)));
    }

    @Override
    public final boolean a(int oldPosition, int newPosition) {
        return x1.h_2.a(this.oldList.get(oldPosition), this.newList.get(newPosition));
    }

    @Override
    public final int g() {
        return this.newList.size();
    }

    @Override
    public final int h() {
        return this.oldList.size();
    }
}
