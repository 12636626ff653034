/*
 * Lays out a framed form with an optional title, a wrapped description, and then a label row and
 * an input row for each field. The constructor sizes the frame, and addField must then be called
 * once per field, in order. The current index wraps to 0 after the last field and then serves as
 * the focus index. Up and Down move the focus with wraparound and pause the field being left, and
 * every other key goes to the focused field.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Framed form of labelled multi-tap text fields
 */
public final class FieldForm {
	
	private int current;
	
	private MultiTapField[] fields;
	private String[] labels;
	private String title;
	private WrappedText body; // The text to display above the fields
	private Rect frame;
	private FormListener listener;
	/**
	 * Static, so it holds the value set by the most recently built form.
	 */
	private static int rowOffset;
	
	public FieldForm(int fields, String title, String description, FormListener listener) {
		current = 0;
		this.listener = listener;
		this.fields = new MultiTapField[fields];
		this.labels = new String[fields];
		this.title = title;
		this.body = new WrappedText(description, UiResources.screenWidth - 12, 0);
		// When a title or description is present, an extra gap separates it from the fields.
		rowOffset = ((this.title != null && !this.title.equals("")) || !body.isEmpty()) ? UiResources.lineMargin : 0;
		
		int rows = 0;
		if (this.title != null && !this.title.equals("")) rows++;
		rows += body.lineCount();
		rows += fields * 2;
		// Example: a title, two description lines and two fields make 7 rows; with lineHeight 12
		// and lineMargin 4, the height is 2+84+4+2 = 92.
		int height = 2 + rows*UiResources.lineHeight + rowOffset + 2;
		frame = new Rect(4, -1, UiResources.screenWidth - 4, -1);
		frame.setCenteredY(height, UiResources.lowerY);
		frame.clampToScreen();
	}
	
	public final void addField(String label, String value, int maxLength, byte mode) {
		int row = 0;
		if (title != null && !title.equals("")) row++;
		row += body.lineCount();
		// Each field sits on the row below its label. Example: with a title and one description
		// line, the third field goes on row 1+1+5 = 7.
		row += (current << 1) + 1;
		int labelY = rowY(row, rowOffset);
		fields[current] = new MultiTapField(value, maxLength, mode, 6, labelY, listener);
		labels[current] = label;
		// The first field added starts unpaused, which starts its thread and shows its cursor.
		if (current == 0) fields[current].setPaused(false);
		current++;
		// Adding more fields than were allocated overwrites them from the first one.
		if (current == fields.length) current = 0;
	}
	
	public final MultiTapField getField(int index) {
		if (index >= 0 && index < fields.length) return fields[index];
		return null;
	}
	
	/**
	 * Every field must have been added first. getText commits any staged character, so the values
	 * include it.
	 */
	public final String[] getValues() {
		String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = fields[i].getText();
		}
		return result;
	}
	
	public final void paint(Graphics graphics) {
		UiResources.drawBox(graphics, frame);
		graphics.setColor(0xC8C8C8);
		int row = 0;
		if (title != null && !title.equals("")) {
			graphics.setFont(UiResources.boldFont);
			graphics.drawString(title, 6, rowY(row, 0), Graphics.BOTTOM | Graphics.LEFT);
			graphics.setFont(UiResources.font);
			row++;
		}
		if (!body.isEmpty()) {
			body.drawLines(graphics, 6, rowY(row, 0), Graphics.BOTTOM | Graphics.LEFT);
			row += body.lineCount();
		}
		graphics.setFont(UiResources.boldFont);
		for (int i = 0; i < fields.length; i++) {
			graphics.drawString(labels[i], 6, rowY(row, rowOffset), Graphics.BOTTOM | Graphics.LEFT);
			row += 2;
		}
		// Fields are painted in reverse, so an upper field's character popup, which can reach into
		// the rows below, is drawn over the fields beneath it.
		for (int i = fields.length - 1; i >= 0; i--) {
			fields[i].paint(graphics);
		}
	}
	
	/**
	 * Interrupting a field ends its run loop through InterruptedException.
	 */
	public final void stopFields() {
		for (int i = 0; i < fields.length; i++) {
			fields[i].interrupt();
		}
	}
	
	public final void clearCurrent() {
		fields[current].backspace();
	}
	
	public final void handleKey(int keyCode, int gameAction) {
		int key = UiResources.mapKey(keyCode, gameAction);
		switch (key) {
			case Canvas.UP:
			case Canvas.DOWN:
				if (fields.length <= 1) return;
				// Pausing commits the staged character of the field being left.
				fields[current].setPaused(true);
				current += (key == Canvas.DOWN) ? 1 : -1;
				if (current >= fields.length) current = 0; 
				else if (current < 0) current = fields.length - 1;
				fields[current].setPaused(false);
				listener.repaint();
				return;
			default:
				fields[current].handleKey(keyCode, gameAction);
				return;
		}
	}
	
	/**
	 * Returns the bottom y of a row: frame top, a 2 px border, row+1 line heights, plus the
	 * offset. Example: top 40, lineHeight 12 and row 0 give 54.
	 */
	private int rowY(int row, int offset) {
		return frame.top + 2 + (row+1)*UiResources.lineHeight + offset;
	}
}
