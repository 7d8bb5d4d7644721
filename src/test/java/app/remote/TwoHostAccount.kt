package app.remote

import brivaza.stubs.PanelServer

/** The panel stand-in with Ana signed in and two claimed hosts: "Oficina" (office) and "Casa" (home). */
class TwoHostAccount {
    val panel: PanelServer = PanelServer(0).start()
    val session: AuthSession
    val office: String
    val home: String

    init {
        System.setProperty("brivaza.panel_url", panel.baseUrl())
        System.setProperty("brivaza.update_url", panel.updateUrl())
        panel.addAccount("ana@example.com", "secret123", "Ana", true)
        session = signIn("ana@example.com", "secret123").getOrThrow()
        panel.registerHost("AAAA1111", "office")
        panel.registerHost("BBBB2222", "home")
        office = panel.nodeId(ApiClient.claimHost(session, "AAAA1111", "Oficina").getOrThrow().hostId)
        home = panel.nodeId(ApiClient.claimHost(session, "BBBB2222", "Casa").getOrThrow().hostId)
    }

    fun stop() {
        panel.stop()
        System.clearProperty("brivaza.panel_url")
        System.clearProperty("brivaza.update_url")
    }
}
