package app.host.server;

/**
 * Lo que puede hacer una credencial: ver la pantalla, controlar (input), oír el audio, usar el
 * portapapeles y, con fullTrust, pedir el bundle de diagnóstico.
 */
public final class Permissions {
    /** Emparejado por PIN o agente aprobado con control total. */
    public static final Permissions DEFAULT = new Permissions(true, true, true, true, true);
    /** Limited-trust: ve y oye, sin input ni portapapeles. */
    public static final Permissions VIEWER = new Permissions(true, false, true, false, false);
    /** Visor por túnel de relay sin credencial propia. */
    public static final Permissions CONTROLLER = new Permissions(true, true, true, false, false);

    public final boolean screen;
    public final boolean input;
    public final boolean audio;
    public final boolean clipboard;
    public final boolean fullTrust;

    public Permissions(boolean screen, boolean input, boolean audio, boolean clipboard, boolean fullTrust) {
        this.screen = screen;
        this.input = input;
        this.audio = audio;
        this.clipboard = clipboard;
        this.fullTrust = fullTrust;
    }

    /** Sin input ni portapapeles; mask 16 deja fullTrust en su valor por defecto (false). */
    public Permissions(int mask, boolean screen, boolean audio) {
        this(screen, false, audio, false, false);
    }

    /** Copia; cada bit puesto de mask (1 screen, 2 input, 4 audio, 8 clipboard, 16 fullTrust) conserva el valor actual. */
    public static Permissions copyWith$default(Permissions p, boolean screen, boolean input, boolean audio, boolean clipboard, int mask) {
        return new Permissions((mask & 1) != 0 ? p.screen : screen, (mask & 2) != 0 ? p.input : input,
                (mask & 4) != 0 ? p.audio : audio, (mask & 8) != 0 ? p.clipboard : clipboard, p.fullTrust);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Permissions)) return false;
        Permissions p = (Permissions) o;
        return screen == p.screen && input == p.input && audio == p.audio && clipboard == p.clipboard && fullTrust == p.fullTrust;
    }

    @Override
    public int hashCode() {
        return (screen ? 1 : 0) | (input ? 2 : 0) | (audio ? 4 : 0) | (clipboard ? 8 : 0) | (fullTrust ? 16 : 0);
    }

    @Override
    public String toString() {
        return "Permissions(screen=" + screen + ", input=" + input + ", audio=" + audio + ", clipboard=" + clipboard + ", fullTrust=" + fullTrust + ")";
    }
}
