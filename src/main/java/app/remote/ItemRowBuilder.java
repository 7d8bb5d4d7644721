/*
 * Fills a detail card with one card per list entry, with dividers between them, acting as a
 * one-argument Kotlin function on the card's LinearLayout. Mode 0 reads the entries as
 * NodeLinkRequestItem and builds request cards. Any other mode reads them as CloudNodeLinkSummary2
 * and builds offline host cards. Each card gets a DismissDialogAction on the same bottom sheet,
 * with action mode 0 or 1 matching the builder's branch.
 */
package app.remote;

import android.widget.LinearLayout;

import com.brivaza.app.MainActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ItemRowBuilder implements Function1 {
    public final int mode;
    public final List items;
    public final MainActivity activity;
    public final CloudHostSummary host;
    public final LinearLayout container;
    public final com.google.android.material.bottomsheet.BottomSheetDialog dialog;

    public ItemRowBuilder(List list, MainActivity mainActivity, CloudHostSummary cloudHostSummary, LinearLayout linearLayout, com.google.android.material.bottomsheet.BottomSheetDialog confirmDialog, int mode) {
        this.mode = mode;
        this.items = list;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.container = linearLayout;
        this.dialog = confirmDialog;
    }

    @Override
    public final Object invoke(Object obj) {
        // A running index shared by both branches for the divider check.
        int i = 0;
        switch (this.mode) {
            case 0: {
                LinearLayout buildCloudDetailCard = (LinearLayout) obj;
                MainActivity.Companion companion = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(buildCloudDetailCard, "$this$buildCloudDetailCard");
                for (Object requestEntry : this.items) {
                    int followingIndex = i + 1;
                    // Guards against the index wrapping negative. throwIndexOverflow throws, so
                    // the following throw null is never reached.
                    if (i < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    NodeLinkRequestItem nodeLinkRequestItem = (NodeLinkRequestItem) requestEntry;
                    MainActivity mainActivity = this.activity;
                    // requestCard gets null as its fourth argument and a fresh dismiss action for
                    // every card.
                    buildCloudDetailCard.addView(mainActivity.requestCard(nodeLinkRequestItem, this.host, this.container, null, new DismissDialogAction(this.dialog, 0)));
                    // Dividers go only between cards. With three entries, dividers follow indexes
                    // 0 and 1 but not the last index 2, and an empty list adds nothing.
                    if (i < kotlin.collections.CollectionsKt.getLastIndex(this.items)) {
                        buildCloudDetailCard.addView(mainActivity.createDivider());
                    }
                    i = followingIndex;
                }
                return Unit.INSTANCE;
            }
            default: {
                LinearLayout linkCard = (LinearLayout) obj;
                MainActivity.Companion companion2 = MainActivity.Companion;
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(linkCard, "$this$buildCloudDetailCard");
                for (Object linkEntry : this.items) {
                    int followingIndex = i + 1;
                    if (i < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    CloudNodeLinkSummary2 cloudNodeLinkSummary2 = (CloudNodeLinkSummary2) linkEntry;
                    MainActivity mainScreen = this.activity;
                    // Same layout as the request branch, but built through offlineHostCard with
                    // dismiss mode 1.
                    linkCard.addView(mainScreen.offlineHostCard(this.host, cloudNodeLinkSummary2, this.container, null, new DismissDialogAction(this.dialog, 1)));
                    if (i < kotlin.collections.CollectionsKt.getLastIndex(this.items)) {
                        linkCard.addView(mainScreen.createDivider());
                    }
                    i = followingIndex;
                }
                return Unit.INSTANCE;
            }
        }
    }
}
