package unnamed;

/**
 * Simple holder for a value with a title and text.
 */
public final class Notice {

    /** Notice value (any type). */
    public Object value = null;
    /** Notice title. */
    public String title = null;
    /** Notice body text. */
    public String text = null;

    /**
     * Create a notice with value, title, and text.
     *
     * @param val Value object
     * @param t Title string
     * @param tx Body text
     */
    public Notice(final Object val, final String t, final String tx) {
        // Stores the references as given; any of them may be null.
        value = val;
        title = t;
        text = tx;
    }
}
