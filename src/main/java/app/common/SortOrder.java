/*
 * Orders JSON session objects by their numeric connectedAt field in ascending order.
 */
package app.common;

import org.json.JSONObject;

import java.util.Comparator;

/** Comparators by kind; 9 orders the host's session list by connection time, oldest first. */
public final class SortOrder implements Comparator<Object> {
    public final int kind;

    public SortOrder(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        // optLong gives 0 when connectedAt is missing, so such entries sort first. Comparing 1000
        // with 2000 gives a negative result, which puts a first.
        return Long.compare(((JSONObject) a).optLong("connectedAt"), ((JSONObject) b).optLong("connectedAt"));
    }
}
