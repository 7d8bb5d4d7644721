package app.host.server;

/** Tamaño de captura (píxeles reales de la pantalla). */
public final class CloudNodeItem {
    public final int width;
    public final int height;

    public CloudNodeItem(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
