package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Contains definitions for soft key labels,
 * and holds the currently shown left and right labels
 * 
 */
public final class SoftKeys {
	// -----------------
	// range of recognized labels
	public static String[] labels;
	public static final int NONE = 0;
	public static final int OK = 1;
	public static final int SELECT = 2;
	public static final int SAVE = 3;
	public static final int RETRY = 4;
	public static final int BACK = 5;
	public static final int CANCEL = 6;
	public static final int EXIT = 7;
	public static final int DELETE = 8;
	public static final int OPTIONS = 9;
	public static final int START = 10;
	public static final int CHECKPOINT = 11;
	public static final int RESUME = 12;
	public static final int NO = 13;
	public static final int HELP = 14;

	public static void initLabels() {
		// There are 17 slots but ids only reach 14. Slots 15 and 16 stay null and draw nothing,
		// like NONE.
		labels = new String[17];
		// A null label makes draw leave that side blank.
		labels[NONE] = null;
		labels[OK] = Messages.get("OK");
		labels[SELECT] = Messages.get("SELECT");
		labels[SAVE] = Messages.get("SAVE");
		labels[RETRY] = Messages.get("RETRY");
		labels[BACK] = Messages.get("BACK");
		labels[CANCEL] = Messages.get("CANCEL");
		labels[EXIT] = Messages.get("EXIT");
		labels[DELETE] = Messages.get("DELETE");
		labels[OPTIONS] = Messages.get("OPTIONS");
		labels[START] = Messages.get("START_SHORT");
		labels[CHECKPOINT] = Messages.get("SET_CHECKPOINT");
		labels[RESUME] = Messages.get("RESUME");
		labels[NO] = Messages.get("NO");
		labels[HELP] = Messages.get("HELP");
	}

	/**
	 * No range check is made. Ids outside 0 to 16 throw later, in draw.
	 */
	public static void setKeys(int left, int right) {
		leftKey = left;
		rightKey = right;
	}
	
	// -----------------
	// description of current labels
	private static int leftKey = NONE;
	private static int rightKey = NONE;

	// -----------------
	public static final int getBarHeight() {
		// For example, a stringHeight of 14 gives an 18px bar.
		return UiResources.stringHeight + 2 + 2/*2px top, 2px bottom padding*/;
	}

	public static final void draw(Graphics g) {
		g.setColor(0x3C3C3C);
		int barHeight = getBarHeight();
		// The bar spans the full width at the bottom edge.
		g.fillRect(0, UiResources.screenHeight - barHeight, UiResources.screenWidth, barHeight);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0xC8C8C8);

		// Labels sit 2px in from the sides. Their bottoms align 2px above the screen bottom,
		// matching the padding.
		if (labels[leftKey] != null)
			g.drawString(labels[leftKey], 2, UiResources.screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (labels[rightKey] != null)
			g.drawString(labels[rightKey], UiResources.screenWidth - 2, UiResources.screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
