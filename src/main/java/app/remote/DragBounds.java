/*
 * Immutable box of four floats: the minimum and maximum X and Y translation allowed for the extra
 * keys panel.
 */
package app.remote;

/** Translation limits of the extra keys panel. */
public final class DragBounds {
    public final float minX;
    public final float maxX;
    public final float minY;
    public final float maxY;

    public DragBounds(float minX, float maxX, float minY, float maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }
}
