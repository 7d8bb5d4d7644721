/*
 * An immutable pair of a hero-map node and its x and y floats, all fixed at construction.
 */
package app.remote;

/**
 * Where a hero-map node is laid out for the current frame.
 */
public final class NodePosition {
    public final HeroNode node;
    public final float x;
    public final float y;

    public NodePosition(HeroNode node, float x, float y) {
        this.node = node;
        this.x = x;
        this.y = y;
    }
}
