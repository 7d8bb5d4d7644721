/*
 * An immutable pair of width and height, in pixels, fixed by the constructor.
 */
package app.host.server;

/** Capture size (the screen's real pixels). */
public final class CloudNodeItem {
    public final int width;
    public final int height;

    public CloudNodeItem(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
