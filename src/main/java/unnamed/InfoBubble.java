/*
 * Lays out and paints a popup box holding a bold title, an optional icon to the left and
 * word-wrapped body text that can scroll. The box size is computed once in the constructor from
 * the title width, the wrapped text and the icon, then centred horizontally and around lowerY and
 * clamped to the screen. Scrolling is passed through to the wrapped text, and paint shows an arrow
 * for each direction that can still scroll.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoBubble {
	private String title;
	private WrappedText textBlock;
	private Image icon;
	private int iconWidth;
	private Rect box;

	public InfoBubble(String title, String body, Image icon) {
		this.title = title;
		this.icon = icon;
		iconWidth = this.icon != null ? this.icon.getWidth() : 0;
		// The body may use the content height minus one title line, its margin and a 4-pixel pad.
		int maxBodyArea = UiResources.contentHeight - UiResources.lineHeight
				- UiResources.lineMargin - 4;
		textBlock = new WrappedText(body,
				UiResources.screenWidth - 12 - iconWidth, maxBodyArea);
		layout();
	}

	private void layout() {
		int titleWidth = UiResources.boldFont.stringWidth(title);
		int wrappedWidth = textBlock.maxWidth + iconWidth;
		int contentWidth = wrappedWidth > titleWidth ? wrappedWidth : titleWidth;
		// For example, title 60, text 100 and icon 16 give a wrapped width of 116, so the box is 8
		// + 116 + 16 + 4 = 144.
		int boxWidth = 8 + (contentWidth + iconWidth + 4);
		int bodyHeight = textBlock.pixelHeight();
		if (icon != null) {
			// A tall icon can make the body taller than its text.
			bodyHeight = Math.max(bodyHeight, icon.getHeight());
		}
		int boxHeight = (UiResources.lineHeight + UiResources.lineMargin + 4)
				+ bodyHeight;
		box = new Rect();
		box.setCenteredX(boxWidth, UiResources.centerX);
		box.setCenteredY(boxHeight, UiResources.lowerY);
		box.clampToScreen();
	}

	/**
	 * Moves the box vertically only, keeping its height, and clamps again.
	 */
	public final void offsetY(int y) {
		box.setCenteredY(box.height(), y);
		box.clampToScreen();
	}

	public final void paint(Graphics g) {
		UiResources.drawBox(g, box);

		if (icon != null) {
			g.drawImage(icon, box.left + 2, box.top + 4 + UiResources.lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}

		g.setColor(0x395F95);
		if (textBlock.canScroll(false)) {
			UiResources.drawArrow(g, box.right - 2 - 1,
					box.top + 2 + UiResources.lineHeight, Canvas.UP);
		}
		if (textBlock.canScroll(true)) {
			UiResources.drawArrow(g, box.right - 2 - 6, box.bottom - 2
					- 6, Canvas.DOWN);
		}

		// The title is centred on the screen centre rather than on the box.
		int titleY = box.top + 4;
		g.setFont(UiResources.boldFont);
		g.setColor(0xC8C8C8);
		g.drawString(title, UiResources.centerX, titleY,
				Graphics.TOP | Graphics.HCENTER);

		int bodyX = box.left + 4 + iconWidth;
		int bodyY = titleY + UiResources.lineHeight;
		g.setFont(UiResources.font);
		textBlock.drawLines(g, bodyX, bodyY, Graphics.TOP | Graphics.LEFT);
	}

	public final void scroll(boolean down) {
		textBlock.scroll(down);
	}

}
