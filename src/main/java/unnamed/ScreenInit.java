package unnamed;

/**
 * Helper that assigns a new {@link LocationTracker} to a {@link RaceScreen}.
 */
public final class ScreenInit {

    /**
     * Assign a new GPS page to the context.
     *
     * @param ctx MIDlet context
     */
    public static void initContext(final RaceScreen ctx) {
        // Replaces any existing gpsSource on every call.
        ctx.gpsSource = new LocationTracker();
    }
}
