/*
 * Immutable value holding three int offsets, start, dataStart and end, with equality over all
 * three, a 31-based hash and a text form such as NalRange(start=0, dataStart=4, end=120).
 */
package app.remote;

import app.util.UiUtils;

public final class NalRange {

    public final int start;

    public final int dataStart;

    public final int end;

    public NalRange(int start, int dataStart, int end) {
        this.start = start;
        this.dataStart = dataStart;
        this.end = end;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NalRange)) {
            return false;
        }
        NalRange nalRange = (NalRange) obj;
        return this.start == nalRange.start && this.dataStart == nalRange.dataStart && this.end == nalRange.end;
    }

    @Override
    public final int hashCode() {
        // The hash equals (start * 31 + dataStart) * 31 + end, since an int's hash is its own
        // value; 0, 4 and 120 give 4 * 31 + 120 = 244.
        return Integer.hashCode(this.end) + ((Integer.hashCode(this.dataStart) + (Integer.hashCode(this.start) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NalRange(start=");
        sb.append(this.start);
        sb.append(", dataStart=");
        sb.append(this.dataStart);
        sb.append(", end=");
        return UiUtils.appendIntAndClose(sb, this.end, ")");
    }
}
