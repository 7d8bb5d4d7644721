package app.extras;

/** Extras pre-populated with the entries of an initial Extras. */
public final class DefaultExtras extends Extras {

    public DefaultExtras(Extras initialExtras) {
        super();
        // Copies the mappings only. The values are shared with initialExtras, not cloned.
        this.map.putAll(initialExtras.map);
    }

    public DefaultExtras() {
        // Starts from the entries of ExtrasDefaults.DEFAULT.
        this(ExtrasDefaults.DEFAULT);
    }
}
