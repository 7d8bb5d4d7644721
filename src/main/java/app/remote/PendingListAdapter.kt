package app.remote

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Hosts found on the LAN that are not saved yet; a tap offers to save one. */
class PendingListAdapter(var items: List<Any?>, private val onClick: (Any?) -> Unit) :
    RecyclerView.Adapter<PendingListAdapter.RowHolder>() {

    class RowHolder(val label: TextView) : RecyclerView.ViewHolder(label)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val label = TextView(parent.context)
        val pad = (12 * parent.context.resources.displayMetrics.density).toInt()
        label.setPadding(pad, pad, pad, pad)
        label.layoutParams = RecyclerView.LayoutParams(-1, -2)
        return RowHolder(label)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.label.text = (item as? DiscoveredHost)?.let { HostListAdapter.formatHostLabel(it) } ?: item.toString()
        holder.label.setOnClickListener { onClick(item) }
    }
}
