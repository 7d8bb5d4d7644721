/*
 * Builds one section of a cloud host's detail card. The builder is a Kotlin Function1 that
 * receives the card's LinearLayout, adds views to it and returns Unit. kind picks the section: 0
 * is a row of quality chips, 1 a single action chip, 2 an action chip plus a hint counting hosts
 * not yet linked, 3 one card per link with spacers between them, and any other value a row of
 * audio, video and control toggle chips. Click listeners get the same activity, host, cloud
 * snapshot and outer layout.
 */
package app.remote;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivaza.app.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import app.util.UiUtils;

/**
 * Kinds 1 and 3 have their own constructors. Kinds 0, 2 and any other value come only through the
 * constructor that takes kind explicitly.
 */
public final class CloudDetailCardBuilder2 implements Function1 {
    public final CloudHostSummary host;
    public final CloudNodePoliciesSnapshot cloud;
    public final MainActivity activity;
    public final int kind;
    public final LinearLayout layout;

    /**
     * General constructor; kind 0 selects the quality row, 2 the link hint, and any value outside
     * 0 to 3 the toggle row.
     */
    public CloudDetailCardBuilder2(int kind, LinearLayout layout, MainActivity activity, CloudHostSummary host, CloudNodePoliciesSnapshot cloud) {
        this.kind = kind;
        this.activity = activity;
        this.cloud = cloud;
        this.host = host;
        this.layout = layout;
    }
    /**
     * Fixes kind to 1, the single action chip.
     */
    public CloudDetailCardBuilder2(MainActivity mainActivity, CloudHostSummary cloudHostSummary, CloudNodePoliciesSnapshot cloud, LinearLayout layout) {
        this.kind = 1;
        this.activity = mainActivity;
        this.host = cloudHostSummary;
        this.cloud = cloud;
        this.layout = layout;
    }

    /**
     * Fixes kind to 3, the per-link cards.
     */
    public CloudDetailCardBuilder2(CloudNodePoliciesSnapshot cloud, MainActivity activity, CloudHostSummary host, LinearLayout layout) {
        this.kind = 3;
        this.cloud = cloud;
        this.activity = activity;
        this.host = host;
        this.layout = layout;
    }

    @Override
    public final Object invoke(Object obj) {
        // i is a host counter in case 2 and a link index in case 3. It starts at 0 on every call,
        // so repeated invokes do not carry counts over.
        int i = 0;
        Unit unit = Unit.INSTANCE;
        MainActivity.Companion companion = MainActivity.Companion;
        switch (this.kind) {
            case 0: {
                LinearLayout linearLayout = (LinearLayout) obj;
                Intrinsics.checkNotNullParameter(linearLayout, "$this$buildCloudDetailCard");
                // This fixed list sets both the order of the chips and the values passed to
                // QualityChipClickListener.
                Iterable listOf = kotlin.collections.CollectionsKt.listOf(new String[]{"auto", "low", "medium", "high", "ultra"});
                ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(listOf, 10));
                Iterator it = listOf.iterator();
                while (it.hasNext()) {
                    String str = (String) it.next();
                    String describeQuality = this.activity.describeQuality(str);
                    String qualityIntent = this.cloud.emitterControls.qualityIntent;
                    // A blank intent counts as "auto". With qualityIntent "" the "auto" chip is
                    // drawn selected, and with "high" only the "high" chip is.
                    if (kotlin.text.StringsKt.isBlank(qualityIntent)) {
                        qualityIntent = "auto";
                    }
                    View makeChip = this.activity.makeChip(describeQuality, qualityIntent.equals(str));
                    // Each chip's listener captures its own level, so a tap on the third chip
                    // passes "medium".
                    makeChip.setOnClickListener(new QualityChipClickListener(this.activity, this.host, this.cloud, str, this.layout));
                    arrayList.add(makeChip);
                }
                TextView[] views = (TextView[]) arrayList.toArray(new TextView[0]);
                linearLayout.addView(this.activity.createChipRow(Arrays.copyOf(views, views.length)));
                break;
            }
            case 1: {
                LinearLayout detailCard = (LinearLayout) obj;
                Intrinsics.checkNotNullParameter(detailCard, "$this$buildCloudDetailCard");
                MainActivity mainScreen = this.activity;
                TextView actionChip = UiUtils.createTextView(mainScreen, 2131821092, "getString(...)", true);
                // Action code 4 is what separates this chip's click from the others built here,
                // which use 0 to 3.
                actionChip.setOnClickListener(new CloudActionClickListener(4, this.layout, mainScreen, this.host, this.cloud));
                TextView[] chipRow = {actionChip};
                detailCard.addView(mainScreen.createChipRow(chipRow));
                break;
            }
            case 2: {
                LinearLayout detailCard = (LinearLayout) obj;
                Intrinsics.checkNotNullParameter(detailCard, "$this$buildCloudDetailCard");
                MainActivity mainScreen = this.activity;
                // Unlike case 1, this label is built with false as the last argument to
                // createTextView.
                TextView actionChip = UiUtils.createTextView(mainScreen, 2131821142, "getString(...)", false);
                TextView[] chipRow = {actionChip};
                actionChip.setOnClickListener(new CloudActionClickListener(3, this.layout, mainScreen, this.host, this.cloud));
                detailCard.addView(mainScreen.createChipRow(chipRow));
                ArrayList targetNames = new ArrayList();
                // Peers that are already linked are collected by peerNodeId. They are later
                // compared with host display names, so the two must use the same values to be
                // excluded.
                for (CloudNodeLinkSummary2 link : (Iterable<CloudNodeLinkSummary2>) this.cloud.links) {
                    targetNames.add(link.peerNodeId);
                }
                Set set = kotlin.collections.CollectionsKt.toSet(targetNames);
                kotlin.sequences.Sequence asSequence = kotlin.collections.CollectionsKt.asSequence(this.cloud.linkRequests);
                KeySelector keySelector = new KeySelector(8);
                // Pending requests are filtered by KeySelector(8) and mapped by KeySelector(9).
                // The results are compared with host display names in the same way as linked
                // peers.
                Set requestedNames = kotlin.sequences.SequencesKt.toSet(kotlin.sequences.SequencesKt.map(new kotlin.sequences.FilteringSequence(asSequence, true, keySelector), new KeySelector(9)));
                List<CloudHostSummary> list = mainScreen.hostList;
                // counts hosts that are neither this host nor already linked or requested
                if (list != null && !list.isEmpty()) {
                    for (CloudHostSummary cloudHostSummary : list) {
                        String hostDisplayName = MainActivity.hostDisplayName(cloudHostSummary);
                        // Hosts are matched by display name, so any host whose display name equals
                        // this host's is skipped as well.
                        if (!Intrinsics.areEqual(hostDisplayName, MainActivity.hostDisplayName(this.host))) {
                            if (!set.contains(hostDisplayName) && !requestedNames.contains(hostDisplayName)) {
                                i++;
                                // This guards the counter against int overflow, which would
                                // otherwise wrap to a negative count.
                                if (i < 0) {
                                    kotlin.collections.CollectionsKt.throwCountOverflow();
                                    throw null;
                                }
                            }
                        }
                    }
                }

                // With 3 eligible hosts the first string is formatted with 3. With none, the text
                // depends on links and requests: if both are empty, one message is shown; if
                // either has entries, the other is.
                String string = i > 0 ? mainScreen.getString(2131821144, Integer.valueOf(i)) : mainScreen.getString(this.cloud.links.isEmpty() && requestedNames.isEmpty() ? 2131821150 : 2131821151);
                Intrinsics.checkNotNull(string);
                detailCard.addView(mainScreen.createHintView(string));
                break;
            }
            case 3: {
                LinearLayout detailCard = (LinearLayout) obj;
                Intrinsics.checkNotNullParameter(detailCard, "$this$buildCloudDetailCard");
                // Cards follow the order of cloud.links, with a spacer added only while the index
                // is below CollectionsKt.getLastIndex(links).
                for (Object next : this.cloud.links) {
                    int followingIndex = i + 1;
                    if (i < 0) {
                        kotlin.collections.CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                    // Cards follow the order of cloud.links. The last two arguments to
                    // offlineHostCard are passed as null.
                    detailCard.addView(this.activity.offlineHostCard(this.host, (CloudNodeLinkSummary2) next, this.layout, null, null));
                    // With three links getLastIndex is 2, so spacers follow cards 0 and 1 and
                    // nothing follows the last card. An empty list adds nothing at all.
                    if (i < kotlin.collections.CollectionsKt.getLastIndex(this.cloud.links)) {
                        detailCard.addView(this.activity.createSpacer());
                    }
                    i = followingIndex;
                }
                break;
            }
            default: {
                LinearLayout detailCard = (LinearLayout) obj;
                Intrinsics.checkNotNullParameter(detailCard, "$this$buildCloudDetailCard");
                MainActivity mainScreen = this.activity;
                String name = mainScreen.getString(2131821136);
                Intrinsics.checkNotNullExpressionValue(name, "getString(...)");
                // Each chip starts selected according to the matching emitterControls flag. Action
                // codes 0, 1 and 2 tell their clicks apart.
                TextView audioChip = mainScreen.makeChip(name, this.cloud.emitterControls.audioEnabled);
                audioChip.setOnClickListener(new CloudActionClickListener(0, this.layout, mainScreen, this.host, this.cloud));
                String videoLabel = mainScreen.getString(2131821141);
                Intrinsics.checkNotNullExpressionValue(videoLabel, "getString(...)");
                TextView videoChip = mainScreen.makeChip(videoLabel, this.cloud.emitterControls.videoEnabled);
                videoChip.setOnClickListener(new CloudActionClickListener(1, this.layout, mainScreen, this.host, this.cloud));
                String controlLabel = mainScreen.getString(2131821139);
                Intrinsics.checkNotNullExpressionValue(controlLabel, "getString(...)");
                TextView controlChip = mainScreen.makeChip(controlLabel, this.cloud.emitterControls.remoteControlEnabled);
                TextView[] controlChips = {audioChip, videoChip, controlChip};
                controlChip.setOnClickListener(new CloudActionClickListener(2, this.layout, mainScreen, this.host, this.cloud));
                detailCard.addView(mainScreen.createChipRow(controlChips));
                break;
            }
        }
        // Every kind returns Unit; the only effect is the views added to the card.
        return unit;
    }

}
