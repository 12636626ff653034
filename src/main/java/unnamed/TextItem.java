package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Non-editable text display item for FieldForm.
 */
public final class TextItem extends MenuRow {

    /** Display label text. */
    public String label;

    /**
     * Create a text item.
     *
     * @param id Row id
     * @param focusable Whether the row can take focus
     * @param text Display text
     * @param index Id of the submenu this row opens, or -1
     */
    public TextItem(final int id, final boolean focusable, final String text, final int index) {
        super(id, focusable);
        label  = text;
        // index is inherited from MenuRow.
        this.index = index;
    }

    /**
     * Draw the text item.
     *
     * @param g Graphics object
     * @param x X position
     * @param y Y position
     * @param focused Whether this item has focus
     */
    public final void paint(final Graphics g, final int x, final int y, final boolean focused) {
        if (focused) {
            g.setColor(0x395F95);
            // The highlight uses the width set through setWidth and the inherited height.
            g.fillRect(x, y, width, height);
        }
        g.setColor(0xC8C8C8);
        // Centered on the assigned width, with the text bottom at y + baseline. It uses the
        // current font of g, so callers must set UiResources.font to match getWidth.
        g.drawString(label, x + width / 2, y + baseline, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Get the display width of this item.
     *
     * @return Width in pixels
     */
    public final int getWidth() {
        // Measures the label alone, regardless of the width set through setWidth.
        return UiResources.font.stringWidth(label);
    }

    /**
     * Set the rendering width.
     *
     * @param w Width in pixels
     */
    public final void setWidth(final int w) {
        width = w;
    }
}
