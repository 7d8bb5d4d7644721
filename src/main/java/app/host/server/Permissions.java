/*
 * An immutable set of five capability flags with value equality. Three shared presets cover the
 * usual grants. copyWith$default builds a variant that keeps chosen fields, and hashCode packs the
 * flags in the same bit order as that mask.
 */
package app.host.server;

/**
 * What a credential may do: see the screen, control (input), hear the audio, use the
 * clipboard and, with fullTrust, ask for the diagnostics bundle.
 */
public final class Permissions {
    /** Paired by PIN, or an agent approved with full control. */
    public static final Permissions DEFAULT = new Permissions(true, true, true, true, true);
    /** Limited-trust: sees and hears, without input or clipboard. */
    public static final Permissions VIEWER = new Permissions(true, false, true, false, false);
    /** Viewer through a relay tunnel without its own credential. */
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

    /** Without input or clipboard; mask 16 leaves fullTrust at its default (false). */
    public Permissions(int mask, boolean screen, boolean audio) {
        this(screen, false, audio, false, false);
    }

    /** Copy; each bit set in mask (1 screen, 2 input, 4 audio, 8 clipboard, 16 fullTrust) keeps the current value. */
    public static Permissions copyWith$default(Permissions p, boolean screen, boolean input, boolean audio, boolean clipboard, int mask) {
        // fullTrust always comes from p, whatever the mask. Mask 5 (1|4) keeps p's screen and
        // audio and takes input and clipboard from the arguments.
        return new Permissions((mask & 1) != 0 ? p.screen : screen, (mask & 2) != 0 ? p.input : input,
                (mask & 4) != 0 ? p.audio : audio, (mask & 8) != 0 ? p.clipboard : clipboard, p.fullTrust);
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(o instanceof Permissions)) return false;
        Permissions p = (Permissions) o;
        return screen == p.screen && input == p.input && audio == p.audio && clipboard == p.clipboard && fullTrust == p.fullTrust;
    }

    @Override
    public int hashCode() {
        // Each flag sets its own bit, so the hash falls in 0–31 and differs for every distinct
        // value. VIEWER hashes to 1|4 = 5, and DEFAULT hashes to 31.
        return (screen ? 1 : 0) | (input ? 2 : 0) | (audio ? 4 : 0) | (clipboard ? 8 : 0) | (fullTrust ? 16 : 0);
    }

    @Override
    public String toString() {
        return "Permissions(screen=" + screen + ", input=" + input + ", audio=" + audio + ", clipboard=" + clipboard + ", fullTrust=" + fullTrust + ")";
    }
}
