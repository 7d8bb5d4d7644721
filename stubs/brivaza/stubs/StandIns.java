/*
 * Starts every stand-in of this folder at once (PanelServer for the cloud panel and the update manifest, RelayServer
 * for the relay and the pairing-code resolvers) on free loopback ports, and points the app at them through the
 * system properties its code reads: brivaza.panel_url, brivaza.update_url, brivaza.relay_url,
 * brivaza.pairing_resolve_url and brivaza.relay_resolve_url. close() stops both and clears the properties.
 *
 *     try (StandIns s = StandIns.start()) { ... s.panel.addAccount(...); ... }
 */
package brivaza.stubs;

import java.io.IOException;

public final class StandIns implements AutoCloseable {
    static final String[] PROPERTIES = {
        "brivaza.panel_url", "brivaza.update_url", "brivaza.relay_url", "brivaza.pairing_resolve_url", "brivaza.relay_resolve_url"
    };

    public final PanelServer panel;
    public final RelayServer relay;

    private StandIns(PanelServer panel, RelayServer relay) {
        this.panel = panel;
        this.relay = relay;
    }

    public static StandIns start() throws IOException {
        PanelServer panel = new PanelServer(0).start();
        RelayServer relay = new RelayServer(0).start();
        System.setProperty("brivaza.panel_url", panel.baseUrl());
        System.setProperty("brivaza.update_url", panel.updateUrl());
        System.setProperty("brivaza.relay_url", relay.wsUrl());
        System.setProperty("brivaza.pairing_resolve_url", relay.resolveUrl());
        System.setProperty("brivaza.relay_resolve_url", relay.resolveUrl());
        return new StandIns(panel, relay);
    }

    @Override
    public void close() {
        panel.stop();
        relay.stop();
        for (String p : PROPERTIES) System.clearProperty(p);
    }
}
