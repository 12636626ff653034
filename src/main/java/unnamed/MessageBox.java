/*
 * Shows a message in a scrollable box. The constructor fits a WrappedText to the screen area
 * between the top bar and bottomY, and scroll and canScroll pass through to it. drawBox paints the
 * frame, the scroll arrows, a centred bold title and the visible lines.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    private String title;
    private int titleHeight;
    private WrappedText body;
    private Rect area;

    public MessageBox(String title, String text) {
        this(title, text, new Rect(5, UiResources.topBarHeight, UiResources.screenWidth - 5, UiResources.bottomY));
    }

    private MessageBox(String title, String text, Rect area) {
        this.title = title;
        // A missing title takes no height, so the body starts right below the top padding.
        this.titleHeight = this.title != null ? UiResources.lineHeight : 0;
        this.area = area;
        // The wrap area is the box less 4 px of padding, with 16 px more taken from the width
        // where the arrows sit at the right edge, and the title line taken from the height.
        int wrapWidth = this.area.width() - 4 - 16;
        int wrapHeight = this.area.height() - 4 - this.titleHeight;
        this.body = new WrappedText(text, wrapWidth, wrapHeight);
    }

    public final void scroll(boolean down) {
        body.scroll(down);
    }

    public final boolean canScroll(boolean down) {
        return body.canScroll(down);
    }

    public final void drawBox(Graphics g) {
        UiResources.drawBox(g, area);
        g.setColor(0x395f95);
        // The up arrow shows when lines above are hidden, the down arrow when lines below are.
        if (body.canScroll(false)) {
            UiResources.drawArrow(g, area.right - 2 - 1, area.top + 2 + 6 + titleHeight, Canvas.UP);
        }
        if (body.canScroll(true)) {
            UiResources.drawArrow(g, area.right - 2 - 1, area.bottom - 2 - 6, Canvas.DOWN);
        }
        g.setColor(0xc8c8c8);
        int drawY = area.top + 4;
        if (title != null) {
            g.setFont(UiResources.boldFont);
            g.drawString(title, (area.left + area.right) / 2, drawY, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(UiResources.font);
        body.drawLines(g, area.left + 4, drawY + titleHeight, Graphics.TOP | Graphics.LEFT);
    }
}
