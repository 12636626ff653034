package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Simple information screen displaying an informational panel.
 */
public final class InfoScreen extends BackgroundTask {

    /** Info panel to display. */
    private InfoBubble panel;

    /**
     * Create an information screen.
     *
     * @param host Parent host
     * @param title Message title
     * @param text Message body
     */
    public InfoScreen(final FormListener host, final String title, final String text) {
        super(host);
        // Takes UiResources.iconX as it is now, which is null before loadImages.
        panel = new InfoBubble(title, text, UiResources.iconX);
        // The soft keys are set when the screen is built, not in onStart.
        SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
    }

    /**
     * Called when this screen is shown.
     */
    public final void onStart() {
    }

    /**
     * Draw the info panel.
     *
     * @param g Graphics object
     */
    public final void onPaint(final Graphics g) {
        panel.paint(g);
    }

    /**
     * Handle back input — return to parent screen.
     */
    public final void onBack() {
        // Both soft actions leave the screen the same way.
        owner.onConfirm();
    }

    /**
     * Handle update request — return to parent screen.
     */
    public final void onUpdate() {
        owner.onConfirm();
    }

    /**
     * Handle keypress events.
     *
     * @param keyCode Key code
     * @param action Game action
     */
    public final void onKey(final int keyCode, final int action) {
        // Down and up scroll the panel; other keys are ignored.
        if (action == Canvas.DOWN) {
            panel.scroll(true);
        } else if (action == Canvas.UP) {
            panel.scroll(false);
        }
    }

    /**
     * Called when this screen is hidden.
     */
    public final void onStop() {
    }
}
