package app.remote

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brivaza.app.R

/** Hosts found on the LAN that are not saved yet (rows item_discovered_host); a tap saves one. */
class PendingListAdapter(var items: List<Any?>, private val onClick: (Any?) -> Unit) :
    RecyclerView.Adapter<DiscoveredHostViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoveredHostViewHolder =
        DiscoveredHostViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_discovered_host, parent, false))

    override fun getItemCount(): Int = items.size

    /** Name, address and port, the addresses it announced, its MAC and version, and when it was last heard. */
    override fun onBindViewHolder(holder: DiscoveredHostViewHolder, position: Int) {
        val host = items[position] as DiscoveredHost
        holder.titleText.text = host.hostname
        holder.subtitleText.text = "${host.address}:${host.port}"
        holder.detailText.text = host.addresses.joinToString(", ")
        holder.statusText.text = listOfNotNull(host.mac, host.version).joinToString(" · ")
        holder.timeText.text = DateUtils.getRelativeTimeSpanString(host.lastSeen)
        holder.itemView.setOnClickListener { onClick(host) }
    }
}
