/*
 * Holds references to a dashboard screen's views so other code can reach them through named fields
 * instead of looking them up. The constructor takes the final views as positional arguments and
 * stores each one in the field of the same name; no view is created, checked or changed here. The
 * four host detail section fields are outside the constructor and stay null until something
 * assigns them, so code that reads them must allow for null.
 */
package app.ui.binding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The class is final and has no methods. Its field set cannot change after construction, although
 * each referenced view can still be changed through its own API.
 */
public final class DashboardViews {

    // ---- TextView fields ----
    public final TextView dashboardTitle;
    public final TextView dashboardSubtitle;
    public final TextView hostsHeader;
    public final TextView onlineHeader;
    public final TextView waitingHeader;
    public final TextView pendingHeader;
    public final TextView statusText;
    public final TextView errorText;
    public final TextView lastUpdatedText;
    public final TextView pairRequestsEmptyText;
    public final TextView nodalEmptyText;
    /**
     * The count fields are plain TextView references. The numbers they show come from whatever
     * code writes to these views; this class never sets any text.
     */
    public final TextView hostsCount;
    public final TextView onlineCount;
    public final TextView waitingCount;
    public final TextView pendingCount;
    public final TextView nodalLabel;
    public final TextView subscriptionLabel;
    public final TextView nodalStatusText;
    public final TextView footerText;
    public final TextView footerNote;
    public final TextView emptyHostsText;
    public final TextView versionText;
    public final TextView titleText;

    // ---- MaterialButton fields ----
    public final MaterialButton refreshButton;

    // ---- TextInputEditText fields ----
    public final TextInputEditText searchInput;

    // ---- LinearLayout fields ----
    public final LinearLayout searchLayout;
    /**
     * The containers are separate LinearLayout fields. Showing or hiding them, for example between
     * hostsContainer and emptyStateContainer, is left entirely to the code that uses this holder.
     */
    public final LinearLayout hostsContainer;
    public final LinearLayout nodalContainer;
    public final LinearLayout emptyStateContainer;
    public final LinearLayout pairRequestsContainer;
    public final LinearLayout pairRequestsEmptyContainer;
    public final LinearLayout footerContainer;

    // ---- MaterialCardView fields ----
    public final MaterialCardView subscriptionCard;
    public final MaterialCardView summaryCard;

    // ---- RecyclerView fields ----
    public final RecyclerView relayList;
    /**
     * relayList, hostList, pairRequestList and pairRequestsHeader are all RecyclerViews. No
     * adapter or layout manager is set on them here, so the using code must attach both before any
     * items can appear.
     */
    public final RecyclerView hostList;
    public final RecyclerView pairRequestList;
    public final RecyclerView pairRequestsHeader;

    // ---- Host detail sections (set by the screen that shows them) ----
    public android.view.View networkSection;
    /**
     * These section fields are not final and are not constructor parameters, so each one holds
     * null from construction until it is assigned.
     */
    public android.view.View sessionsSection;
    public android.view.View policiesSection;
    public android.view.View notificationsSection;

    // ---- NestedScrollView fields ----
    public final NestedScrollView scrollView;

    /**
     * Arguments are positional and follow this order, not the field declaration order above. Most
     * of them are TextViews, LinearLayouts or RecyclerViews, so swapping two of the same type
     * compiles without error and binds a view to the wrong field. A new view must be added as a
     * parameter here and assigned below under the same name.
     */
    public DashboardViews(
            MaterialCardView summaryCard,
            TextView hostsCount,
            TextView onlineCount,
            TextView waitingCount,
            TextView pendingCount,
            TextView subscriptionLabel,
            RecyclerView relayList,
            TextView lastUpdatedText,
            TextView versionText,
            TextInputEditText searchInput,
            TextView errorText,
            TextView statusText,
            TextView footerText,
            LinearLayout searchLayout,
            TextView nodalLabel,
            RecyclerView pairRequestList,
            LinearLayout pairRequestsContainer,
            MaterialCardView subscriptionCard,
            LinearLayout nodalContainer,
            TextView nodalStatusText,
            LinearLayout hostsContainer,
            LinearLayout emptyStateContainer,
            TextView hostsHeader,
            TextView onlineHeader,
            TextView waitingHeader,
            TextView pendingHeader,
            TextView dashboardTitle,
            TextView dashboardSubtitle,
            RecyclerView pairRequestsHeader,
            LinearLayout pairRequestsEmptyContainer,
            TextView pairRequestsEmptyText,
            TextView nodalEmptyText,
            MaterialButton refreshButton,
            LinearLayout footerContainer,
            TextView footerNote,
            NestedScrollView scrollView,
            TextView emptyHostsText,
            TextView titleText,
            RecyclerView hostList) {
        // Each argument is stored as passed, with no null check, so a missing view surfaces later
        // when its field is used. The stores are independent of one another, so their order has no
        // effect.
        this.summaryCard = summaryCard;
        this.hostsCount = hostsCount;
        this.onlineCount = onlineCount;
        this.waitingCount = waitingCount;
        this.pendingCount = pendingCount;
        this.subscriptionLabel = subscriptionLabel;
        this.relayList = relayList;
        this.lastUpdatedText = lastUpdatedText;
        this.versionText = versionText;
        this.searchInput = searchInput;
        this.errorText = errorText;
        this.statusText = statusText;
        this.footerText = footerText;
        this.searchLayout = searchLayout;
        this.nodalLabel = nodalLabel;
        this.pairRequestList = pairRequestList;
        this.pairRequestsContainer = pairRequestsContainer;
        this.subscriptionCard = subscriptionCard;
        this.nodalContainer = nodalContainer;
        this.nodalStatusText = nodalStatusText;
        this.hostsContainer = hostsContainer;
        this.emptyStateContainer = emptyStateContainer;
        this.hostsHeader = hostsHeader;
        this.onlineHeader = onlineHeader;
        this.waitingHeader = waitingHeader;
        this.pendingHeader = pendingHeader;
        this.dashboardTitle = dashboardTitle;
        this.dashboardSubtitle = dashboardSubtitle;
        this.pairRequestsHeader = pairRequestsHeader;
        this.pairRequestsEmptyContainer = pairRequestsEmptyContainer;
        this.pairRequestsEmptyText = pairRequestsEmptyText;
        this.nodalEmptyText = nodalEmptyText;
        this.refreshButton = refreshButton;
        this.footerContainer = footerContainer;
        this.footerNote = footerNote;
        this.scrollView = scrollView;
        this.emptyHostsText = emptyHostsText;
        this.titleText = titleText;
        // hostList is the last final field set. Every final field is assigned exactly once in this
        // constructor, as the compiler requires.
        this.hostList = hostList;
    }
}
