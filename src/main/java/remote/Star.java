package remote;

/**
 * One drifting star of the constellation background: its place as a fraction of the bitmap, its
 * drift phases and speed, its palette colour and size, and where it was drawn last.
 */
public final class Star {
    public final float xRatio;
    public final float yRatio;
    public final float phaseX;
    public final float phaseY;
    public final float speed;
    public final int paletteIndex;
    public final float size;
    public float screenX;
    public float screenY;

    public Star(float xRatio, float yRatio, float phaseX, float phaseY, float speed, int paletteIndex, float size) {
        this.xRatio = xRatio;
        this.yRatio = yRatio;
        this.phaseX = phaseX;
        this.phaseY = phaseY;
        this.speed = speed;
        this.paletteIndex = paletteIndex;
        this.size = size;
    }
}
