/*
 * Immutable row data for a recent-items list: an optional title, a meta line and an optional host.
 * equals and hashCode both use all three fields, and toString prints them.
 */
package app.remote;

import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

public final class StatsRecentItem {
    public final String title;
    public final String meta;
    public final CloudHostSummary host;

    /**
     * Only meta is checked for null. title and host may both be null.
     */
    public StatsRecentItem(String str, String metaArg, CloudHostSummary cloudHostSummary) {
        Intrinsics.checkNotNullParameter(metaArg, "meta");
        this.title = str;
        this.meta = metaArg;
        this.host = cloudHostSummary;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StatsRecentItem)) {
            return false;
        }
        StatsRecentItem statsRecentItem = (StatsRecentItem) obj;
        String str = statsRecentItem.title;
        // Intrinsics.areEqual handles null, so two items with null titles count as equal.
        if (!Intrinsics.areEqual(this.title, str)) {
            return false;
        }
        String otherMeta = statsRecentItem.meta;
        if (!Intrinsics.areEqual(this.meta, otherMeta)) {
            return false;
        }
        CloudHostSummary cloudHostSummary = statsRecentItem.host;
        if (!Intrinsics.areEqual(this.host, cloudHostSummary)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Objects.hashCode gives 0 for a null title, so a missing title does not throw here.
        int hashString = UiUtils.hashString(this.meta, java.util.Objects.hashCode(this.title) * 31, 31);
        CloudHostSummary cloudHostSummary = this.host;
        return hashString + (cloudHostSummary != null ? cloudHostSummary.hashCode() : 0);
    }

    public final String toString() {
        return "StatsRecentItem(title=" + this.title + ", meta=" + this.meta + ", host=" + this.host + ")";
    }

}
