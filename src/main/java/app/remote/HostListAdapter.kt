/*
 * ListAdapter that builds each host row in code as a card with three lines: title, subtitle and
 * route. Rows are diffed by host id. Binding checks the selected card, dims hosts that cannot
 * connect unless they are selected, and calls onClick with the row's host on a tap.
 * formatHostLabel is a separate helper for hosts found on the LAN.
 */
package app.remote

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView

/** Rows of the cloud host lists of the main screen; a tap selects the host. */
class HostListAdapter(private val onClick: (CloudHostSummary) -> Unit) :
    ListAdapter<HostListItem, HostListAdapter.RowHolder>(DIFF) {

    /**
     * Holds the card and its three text views, so binding does no view lookups.
     */
    class RowHolder(val card: MaterialCardView, val title: TextView, val subtitle: TextView, val endpoint: TextView) :
        RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val context = parent.context
        val density = context.resources.displayMetrics.density
        val card = MaterialCardView(context)
        /**
         * -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The 8 dp gap becomes pixels by truncation:
         * at density 2.625 it is 21 px.
         */
        card.layoutParams = RecyclerView.LayoutParams(-1, -2).apply { bottomMargin = (8 * density).toInt() }
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        /**
         * 14 dp of padding at density 2.625 is 36.75, truncated to 36 px.
         */
        val pad = (14 * density).toInt()
        column.setPadding(pad, pad, pad, pad)
        val title = TextView(context).apply { textSize = 15f }
        val subtitle = TextView(context).apply { textSize = 12f }
        val endpoint = TextView(context).apply { textSize = 12f }
        column.addView(title)
        column.addView(subtitle)
        column.addView(endpoint)
        card.addView(column)
        return RowHolder(card, title, subtitle, endpoint)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = getItem(position)
        holder.title.text = item.host.title
        holder.subtitle.text = item.subtitle
        // The direct endpoint wins over the relay target. When both are null or blank the route
        // line is hidden, not left empty.
        val route = item.endpoint ?: item.relayTarget
        holder.endpoint.text = route.orEmpty()
        holder.endpoint.visibility = if (route.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.card.isChecked = item.selected
        // An unselected host that cannot connect is drawn at 70 % opacity.
        holder.card.alpha = if (item.canConnect || item.selected) 1f else 0.7f
        // The listener is set again on each bind so a recycled card reports the host it shows now.
        holder.card.setOnClickListener { onClick(item.host) }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<HostListItem>() {
            // Rows count as the same item when their host ids match, so a renamed host is updated
            // in place.
            override fun areItemsTheSame(oldItem: HostListItem, newItem: HostListItem) = oldItem.host.id == newItem.host.id
            // Data-class equality compares every field, so any change, selection included, rebinds
            // the row.
            override fun areContentsTheSame(oldItem: HostListItem, newItem: HostListItem) = oldItem == newItem
        }

        /** Stable label of a host found on the LAN: name and address. */
        @JvmStatic
        fun formatHostLabel(host: DiscoveredHost): String = "${host.hostname} (${host.address}:${host.port})"
    }
}
