package app.remote

/** A relay route to a host: the relay's http(s) base, the room and the client token (from a relay URL or /resolve). */
data class ConnectionTarget(val baseUrl: String, val roomId: String, val token: String)
