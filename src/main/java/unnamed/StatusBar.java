package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Top title bar renderer for Screen.
 */
public final class StatusBar {

    /** Current title (left/center). */
    private static String title = null;
    /** Current right-aligned title, or null. */
    private static String rightTitle = null;

    /**
     * Set the title bar title.
     *
     * @param text Title text
     */
    public static void setTitle(final String text) {
        // Clearing the right title switches drawTitleBar to the centered layout.
        title      = text;
        rightTitle = null;
    }

    /**
     * Set both left and right title text.
     *
     * @param left Left-aligned title
     * @param right Right-aligned title
     */
    public static void setTitles(final String left, final String right) {
        title      = left;
        rightTitle = right;
    }

    /**
     * Draw the title bar across the top of the screen.
     * <p>If a right title is set, the text is split left/right.
     * Otherwise the title is drawn centered.</p>
     *
     * @param g Graphics object
     */
    public static final void drawTitleBar(final Graphics g) {
        // With no title nothing is drawn, not even the bar background.
        if (title == null) return;
        g.setColor(0x3C3C3C);
        // Must match getBarHeight. The text bottom sits at lineHeight, leaving 2 px below it.
        final int h = UiResources.lineHeight + 2;
        g.fillRect(0, 0, UiResources.screenWidth, h);
        g.setFont(UiResources.font);
        g.setColor(0xC8C8C8);
        if (rightTitle == null) {
            g.drawString(title, UiResources.centerX, UiResources.lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // Both texts are inset 2 px and are not clipped, so long titles can overlap.
            g.drawString(title, 2, UiResources.lineHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(rightTitle, UiResources.screenWidth - 2, UiResources.lineHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Get the title bar height in pixels.
     *
     * @return Height including padding
     */
    public static final int getBarHeight() {
        // E.g. a lineHeight of 16 gives 18.
        return UiResources.lineHeight + 2;
    }
}
