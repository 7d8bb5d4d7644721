package app.remote;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * Formats one byte as two hex digits for joinToString: kind 13 upper case (TLS fingerprints, colon separated), the
 * other kinds lower case (device id, host id).
 */
public final class StringMapper implements Function1 {
    public final int kind;

    public StringMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        byte b = ((Number) value).byteValue();
        return this.kind == 13 ? String.format(Locale.ROOT, "%02X", b) : String.format(Locale.ROOT, "%02x", b);
    }
}
