/*
 * Immutable directed link from one node id to another on the hero map; every field, state
 * included, is stored exactly as given.
 */
package app.remote;

/**
 * A link drawn on the hero map between two node ids; a null state is taken from the two nodes.
 */
public final class HeroEdge {
    public final String fromId;
    public final String toId;
    public final HandoffState state;

    public HeroEdge(String fromId, String toId, HandoffState state) {
        this.fromId = fromId;
        this.toId = toId;
        this.state = state;
    }
}
