/*
 * RecyclerView adapter that shows host summary items as device cards. submitList swaps the item
 * list and lets ItemDiffCallback work out the changes. Stable ids come from each host's display
 * name, so cards keep their identity across updates. Binding fills the texts, colours the card by
 * selection, shows the LAN and internet badges only for non-blank targets and wires each clickable
 * part to a ProfileActionClickListener with its own option.
 */
package app.remote;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.brivaza.app.R;

import java.util.List;

public final class ProfileListAdapter extends RecyclerView.Adapter {
    public final Function1 onItemClick;
    public final Function2 onItemMenu;
    public final Function3 onItemLongClick;
    /**
     * Replaced as a whole by submitList and never changed in place; it starts as an empty list.
     */
    public List items;

    public ProfileListAdapter(Function1 itemClickFn, Function2 suspendFn, Function3 longClick) {
        this.onItemClick = itemClickFn;
        this.onItemMenu = suspendFn;
        this.onItemLongClick = longClick;
        this.items = CollectionsKt.emptyList();
        // With stable ids, RecyclerView can keep the view of the same host across updates, and
        // getItemId supplies those ids.
        setHasStableIds(true);
    }

    /**
     * Tries hostPublicId, then id, then title. A candidate is used unless it is null (hostPublicId
     * only) or its trimmed form has length 0.
     */
    public static String displayName(CloudHostSummary summary) {
        String string;
        String trim;
        String hostPublicId = summary.hostPublicId;
        if (hostPublicId == null || (trim = StringsKt.trim((CharSequence) hostPublicId).toString()) == null || trim.length() == 0) {
            // id is trimmed without a null check, so it must be non-null, and the title is
            // returned untrimmed when id is blank. Example: hostPublicId "  " with id " h1 " gives
            // "h1".
            String idTrimmed = StringsKt.trim((CharSequence) summary.id).toString();
            string = idTrimmed.length() == 0 ? summary.title : idTrimmed;
        } else {
            string = trim;
        }
        return string;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final long getItemId(int i) {
        // The String hash is widened to long, so two hosts with the same display name share an id.
        return displayName(((SummaryItem) this.items.get(i)).host).hashCode();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
        SummaryItem item = (SummaryItem) this.items.get(i);
        Context context = holder.itemView.getContext();
        CloudHostSummary host = item.host;
        holder.nameText.setText(host.title);
        String str = item.host.identity;
        if (str == null) {
            // From here on str is never null, so the check below only tests for blank text.
            str = "";
        }
        // The subtitle is shown only when identity is neither null nor blank. 8 is
        // View.GONE and 0 is View.VISIBLE.
        boolean z = (str == null || StringsKt.isBlank(str)) ? false : true;
        TextView textView = holder.subtitleText;
        textView.setText(str);
        // Visibility is set on every bind because holders are reused and may carry the previous
        // item's state.
        textView.setVisibility(!z ? 8 : 0);
        String metaText = item.meta;
        holder.addressText.setText(metaText);
        boolean selectedCard = item.selected;
        // Selected cards use one colour id for both the stroke and the icon, while unselected
        // cards use two other ids.
        int color = context.getColor(selectedCard ? 2131034137 : 2131034166);
        MaterialCardView materialCardView = holder.card;
        materialCardView.setStrokeColor(color);
        int iconTintColor = context.getColor(selectedCard ? 2131034137 : 2131034910);
        holder.iconView.setColorFilter(iconTintColor);
        // Option 0 handles a click on the whole card, and options 1 and 2 are set on the LAN and
        // internet badges.
        materialCardView.setOnClickListener(new ProfileActionClickListener(this, item, 0));
        String lanTargetText = item.lanTarget;
        boolean hasLanTarget = (lanTargetText == null || StringsKt.isBlank(lanTargetText)) ? false : true;
        View view = holder.statusText;
        view.setVisibility(!hasLanTarget ? 8 : 0);
        // Clearing the listener first stops a reused holder from firing the previous item's LAN
        // action when this item has no LAN target.
        view.setOnClickListener(null);
        if (lanTargetText != null && !StringsKt.isBlank(lanTargetText)) {
            view.setOnClickListener(new ProfileActionClickListener(this, item, 1));
        }
        String internetTargetText = item.internetTarget;
        boolean hasInternetTarget = (internetTargetText == null || StringsKt.isBlank(internetTargetText)) ? false : true;
        View internetBadge = holder.timeText;
        internetBadge.setVisibility(!hasInternetTarget ? 8 : 0);
        // The same reset is done for the internet badge, for the same reason.
        internetBadge.setOnClickListener(null);
        if (internetTargetText != null && !StringsKt.isBlank(internetTargetText)) {
            internetBadge.setOnClickListener(new ProfileActionClickListener(this, item, 2));
        }
        // The badge row is hidden only when both badges are hidden, so a single target still shows
        // the row.
        boolean anyBadgeVisible = view.getVisibility() == 0 || internetBadge.getVisibility() == 0;
        View badgeRow = holder.badgeLayout;
        badgeRow.setVisibility(!anyBadgeVisible ? 8 : 0);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the view itself, while passing the
        // parent still gives the view its layout parameters.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_card, parent, false);
        Intrinsics.checkNotNull(inflate);
        return new DeviceViewHolder(inflate);
    }

    public final void submitList(List newList) {
        List oldList = this.items;
        // No diff work is done when Intrinsics.areEqual accepts the two lists.
        if (Intrinsics.areEqual(oldList, newList)) {
            return;
        }
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback(oldList, newList, this));
        // The callback already holds oldList. Swapping items before dispatchUpdatesTo(this) makes the
        // adapter report the new contents while the diff still describes the old ones.
        this.items = newList;
        result.dispatchUpdatesTo(this);
    }
}
