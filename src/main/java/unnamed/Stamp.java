package unnamed;

/**
 * Integer point with a timestamp.
 */
public final class Stamp {
    /** X coordinate. */
    public int x;
    /** Y coordinate. */
    public int y;
    /** Timestamp. */
    public long time;

    /**
     * Create a timed point.
     *
     * @param x X coordinate
     * @param y Y coordinate
     * @param t Timestamp
     */
    public Stamp(final int x, final int y, final long t) {
        this.x = x;
        this.y = y;
        time = t;
    }

    /**
     * Create a copy of this stamp.
     *
     * @return New Stamp with the same values
     */
    public final Stamp copy() {
        // Copies all three fields, including time.
        return new Stamp(x, y, time);
    }

    /**
     * Compare by timestamp.
     *
     * @param obj Object to compare with
     * @return true if both stamps have the same timestamp
     */
    public final boolean equals(final Object obj) {
        // Equality looks only at time, so stamps at different x and y with the same time are
        // equal.
        if (obj instanceof Stamp) {
            final Stamp ts = (Stamp) obj;
            if (ts.time == time) return true;
        }
        return false;
    }
}
