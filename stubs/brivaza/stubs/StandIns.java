/*
 * Starts every stand-in of this folder at once (PanelServer for the cloud panel and the update manifest, RelayServer
 * for the relay and the pairing-code resolvers, StunServer for the STUN server) on free loopback ports, and points the
 * app at them through the system properties its code reads: brivaza.panel_url, brivaza.update_url, brivaza.relay_url,
 * brivaza.pairing_resolve_url, brivaza.relay_resolve_url and brivaza.stun_server. The panel takes a claim code that
 * the relay holds for a connected host as that host's, under the name that host gives through its room, and lists a
 * host claimed so as online through the relay while its relay room is live, as the real service does. close() stops
 * them and clears the properties.
 *
 *     try (StandIns s = StandIns.start()) { ... s.panel.addAccount(...); ... }
 */
package brivaza.stubs;

import java.io.IOException;

public final class StandIns implements AutoCloseable {
    static final String[] PROPERTIES = {
        "brivaza.panel_url", "brivaza.update_url", "brivaza.relay_url", "brivaza.pairing_resolve_url", "brivaza.relay_resolve_url",
        "brivaza.stun_server"
    };

    public final PanelServer panel;
    public final RelayServer relay;
    public final StunServer stun;

    private StandIns(PanelServer panel, RelayServer relay, StunServer stun) {
        this.panel = panel;
        this.relay = relay;
        this.stun = stun;
    }

    public static StandIns start() throws IOException {
        PanelServer panel = new PanelServer(0).start();
        RelayServer relay = new RelayServer(0).start();
        panel.liveRooms = relay::liveRoom;
        panel.relayRoomLive = relay::isHostOnline;
        panel.hostNames = relay::hostName;
        StunServer stun = new StunServer(0).start();
        System.setProperty("brivaza.panel_url", panel.baseUrl());
        System.setProperty("brivaza.update_url", panel.updateUrl());
        System.setProperty("brivaza.relay_url", relay.wsUrl());
        System.setProperty("brivaza.pairing_resolve_url", relay.resolveUrl());
        System.setProperty("brivaza.relay_resolve_url", relay.resolveUrl());
        System.setProperty("brivaza.stun_server", stun.address());
        return new StandIns(panel, relay, stun);
    }

    @Override
    public void close() {
        panel.stop();
        relay.stop();
        stun.stop();
        for (String p : PROPERTIES) System.clearProperty(p);
    }
}
