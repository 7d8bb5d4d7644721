/*
 * Immutable row data for a node-load list: a title, a meta line, a percentage and an optional
 * host. Equality, hashing and the text form all use these four fields, so two items built from
 * equal values compare equal and hash alike.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class StatsNodeLoadItem {
    public final CloudHostSummary host;
    public final int percent;
    public final String title;
    public final String meta;

    /**
     * title and meta are checked and throw on null. host may be null, and percent is stored
     * without any range check.
     */
    public StatsNodeLoadItem(String str, String metaArg, int i, CloudHostSummary cloudHostSummary) {
        Intrinsics.checkNotNullParameter(str, "title");
        Intrinsics.checkNotNullParameter(metaArg, "meta");
        this.title = str;
        this.meta = metaArg;
        this.percent = i;
        this.host = cloudHostSummary;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatsNodeLoadItem)) {
            return false;
        }
        StatsNodeLoadItem statsNodeLoadItem = (StatsNodeLoadItem) obj;
        String str = statsNodeLoadItem.title;
        if (!Intrinsics.areEqual(this.title, str)) {
            return false;
        }
        String otherMeta = statsNodeLoadItem.meta;
        if (!Intrinsics.areEqual(this.meta, otherMeta)) {
            return false;
        }
        if (this.percent != statsNodeLoadItem.percent) {
            return false;
        }

        CloudHostSummary otherHost = statsNodeLoadItem.host;
        // Hosts are compared with their own equals, and two null hosts count as equal.
        if (!Intrinsics.areEqual(this.host, otherHost)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The hash folds in title, then meta, then percent, each step multiplied by 31. The host's
        // hash is added last, and a null host adds 0.
        int hashInt = UiUtils.hashInt(this.percent, UiUtils.hashString(this.meta, this.title.hashCode() * 31, 31), 31);
        CloudHostSummary cloudHostSummary = this.host;
        return hashInt + (cloudHostSummary != null ? cloudHostSummary.hashCode() : 0);
    }

    public final String toString() {
        return "StatsNodeLoadItem(title=" + this.title + ", meta=" + this.meta + ", percent=" + this.percent + ", host=" + this.host + ")";
    }
}
