package unnamed;

/**
 * Helper that assigns a new {@link Page} to a {@link Context}.
 */
public final class ScreenInit {

    /**
     * Assign a new GPS page to the context.
     *
     * @param ctx MIDlet context
     */
    public static void initContext(final Context ctx) {
        // Replaces any existing gpsSource on every call.
        ctx.gpsSource = new Page();
    }
}
