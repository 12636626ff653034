package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A help or waiting text: the title Messages.get(key) and the body Messages.get(key + "_T") in a
 * scrolling MessageBox. It is a screen of its own, or painted over the screen that holds it.
 */
public final class Dialog extends BackgroundTask {

	private MessageBox box;

	public Dialog(FormListener owner, String key) {
		super(owner);
		box = new MessageBox(Messages.get(key), Messages.get(key + "_T"));
	}

	public final void show() {
		SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
	}

	public final void paint(Graphics g) {
		box.drawBox(g);
	}

	/**
	 * Up and down scroll the text; other keys are ignored.
	 */
	public final void handleKey(int keyCode, int action) {
		if (action == Canvas.UP || action == Canvas.DOWN) {
			box.scroll(action == Canvas.DOWN);
		}
	}

	public final void onStart() {
		show();
	}

	public final void onPaint(Graphics g) {
		paint(g);
	}

	public final void onBack() {
		returnToParent();
	}

	public final void onUpdate() {
		returnToParent();
	}

	public final void onKey(int keyCode, int action) {
		handleKey(keyCode, action);
	}

	public final void onStop() {
	}
}
