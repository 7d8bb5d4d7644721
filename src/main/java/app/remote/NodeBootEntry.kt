package app.remote

/** A boot entry a host can be rebooted into. */
data class NodeBootEntry(@JvmField val id: String, @JvmField val title: String, @JvmField val submenu: String?)
