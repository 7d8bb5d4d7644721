package app.remote

import org.json.JSONObject

/** Token of this phone's host for a local AI agent (MCP), as POST /api/admin/agent/token returns it. */
data class AgentToken(
    val token: String,
    val credId: String,
    val host: String,
    val port: Int,
    val transport: String,
    val label: String,
) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject) = AgentToken(
            json.getString("token"), json.optString("credId"), json.optString("host"),
            json.optInt("port", 9876), json.optString("transport", "direct"), json.optString("label"),
        )
    }
}
