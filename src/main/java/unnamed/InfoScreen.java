package unnamed;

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
        SoftKeys.setKeys(1, 0);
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
     * @param event Event type
     * @param key Key code
     */
    public final void onPointer(final int event, final int key) {
        // Codes 6 and 1 match drawArrow's down and up; other keys are ignored.
        if (key == 6) {
            panel.setPressed(true);
        } else if (key == 1) {
            panel.setPressed(false);
        }
    }

    /**
     * Called when this screen is hidden.
     */
    public final void onStop() {
    }
}
