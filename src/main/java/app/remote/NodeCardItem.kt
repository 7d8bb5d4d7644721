package app.remote

/** One node card of the home screen (RemoteHostUi.createNodeCard). */
data class NodeCardItem(@JvmField val active: Boolean, @JvmField val title: String, @JvmField val subtitle: String)
