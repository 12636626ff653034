package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps parallel arrays of option values and labels. While addOption fills them, selected serves
 * as the insertion slot. selectValue and getIndexAt then move the selection, with wrap-around at
 * both ends, and paint shows the selected label between two arrows.
 */
public final class OptionItem extends MenuRow {
	private String[] labels;
	private int[] values;
	private int selected = 0;
	private int count;

	public OptionItem(int id, boolean focusable, int count) {
		super(id, focusable);
		labels = new String[count];
		values = new int[count];
		this.count = count;
	}

	/**
	 * The slot wraps to 0 after count options. Further calls overwrite from slot 0, and after
	 * exactly count calls the selection rests on the first option.
	 */
	public final void addOption(int value, String label) {
		values[selected] = value;
		labels[selected] = label;
		selected++;
		if (selected >= count) {
			selected = 0;
		}
	}

	/**
	 * The first matching value wins. If nothing matches, the selection stays where it was.
	 */
	public final void selectValue(int value) {
		for (int i = 0; i < count; i++) {
			if (values[i] == value) {
				selected = i;
				return;
			}
		}
	}

	/**
	 * Acts like a right step: it advances the selection and returns the new value.
	 */
	public final int getId() {
		return getIndexAt(Canvas.RIGHT);
	}

	/**
	 * Moves the selection in the given direction, wrapping around at both ends.
	 * @param dir Canvas.LEFT or Canvas.RIGHT; other values keep the selection
	 * @return value of the selected option
	 */
	public final int getIndexAt(int dir) {
		if (dir == Canvas.RIGHT) {
			selected++;
		} else if (dir == Canvas.LEFT) {
			selected--;
		}
		// With count 4, a right step from 3 gives 4 and wraps to 0, and a left step from 0 gives
		// -1 and wraps to 3.
		if (selected < 0) {
			selected = count - 1;
		} else if (selected >= count) {
			selected = 0;
		}
		return currentValue();
	}

	public final void paint(Graphics g, int x, int y, boolean focused) {
		if (focused) {
			g.setColor(0x395F95);
			g.fillRect(x, y, width, height);
		}
		g.setColor(0xC8C8C8);
		UiResources.drawArrow(g, x + 6, y + (height - 8) / 2, Canvas.LEFT);
		UiResources.drawArrow(g, x + width - 6, y + (height - 8) / 2, Canvas.RIGHT);
		g.drawString(labels[selected],
				x + width / 2, y + baseline,
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	public final int getWidth() {
		int width = 0;
		for (int i = 0; i < count; i++) {
			int w;
			if ((w = UiResources.font.stringWidth(labels[i])) > width)
				width = w;
		}
		// The widest label plus height plus 6. For example, a 40px label with height 16 gives 62.
		return (width) + height + 6;
	}

	public final void setWidth(int width) {
		this.width = width;
	}

	public final int currentValue() {
		// Throws if count is 0, because no slot exists.
		return values[selected];
	}
}
