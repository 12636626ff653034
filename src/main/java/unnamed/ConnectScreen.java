/*
 * Shows a connecting status while Settings.uploader opens a connection, then reports the result to
 * the parent task through launch(1) on success or launch(-1) on cancel. status is 0 when idle, 1
 * while connecting and 2 after a failure. work reacts to the uploader's taskCode and text, and
 * onUpdate and onBack drive the cancel prompt and retry.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ConnectScreen extends BackgroundTask {
	
	private BackgroundTask parent;
	
	private String cancelText;
	private boolean cancelling;
	
	private InfoBubble statusBox;
	private InfoBubble cancelBox;
	
	public ConnectScreen(FormListener owner, BackgroundTask parent, String cancelText) {
		super(owner);
		this.parent = parent;
		status = 0;
		this.cancelText = cancelText;
	}
	
	public final void onStart() {}
	
	/**
	 * The uploader is created once and kept in Settings, so later screens reuse it.
	 */
	public final void beginConnect() {
		cancelling = false;
		statusBox = new InfoBubble(Messages.get("WAIT"), Messages.get("CONNECT_SERVER"), UiResources.iconO);
		status = 1;
		updateSoftKeys();
		if (Settings.uploader == null) Settings.uploader = new HttpSender();
		Settings.uploader.open(this);
	}
	
	public final void onPaint(Graphics g) {
		switch (status) {
			case 1: case 2:
				statusBox.paint(g);
		}
		if (cancelling) cancelBox.paint(g);
	}
	
	public final void onStop() {}
	
	/**
	 * While the cancel prompt is up, this ends the task with launch(-1). After a failure it
	 * retries; in any other state it does nothing.
	 */
	public final void onBack() {
		if (cancelling) {
			parent.launch(-1);
			return;
		}
		switch (status) {
			case 2:
				beginConnect();
		}
	}
	
	public final void onKey(int keyCode, int action) {}
	
	/**
	 * A second call withdraws the cancel prompt. With no cancelText the task cancels at once,
	 * without asking.
	 */
	public final void onUpdate() {
		if (cancelling) {
			cancelling = false;
			cancelBox = null;
			updateSoftKeys();
			return;
		}
		if (cancelText == null) {
			parent.launch(-1);
			return;
		}
		cancelBox = new InfoBubble(Messages.get("CANCEL_PROC"), Messages.get(cancelText), UiResources.iconW);
		cancelling = true;
		updateSoftKeys();
	}
	
	private final void updateSoftKeys() {
		if (cancelling) {
			SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
			return;
		}
		switch (status) {
			case 1:
				SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
				break;
			case 2:
				SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.CANCEL);
				break;
		}
	}
	
	/**
	 * Only the connecting state reacts. Success sets status back to 0 before handing over to the
	 * parent, and other task codes are ignored.
	 */
	public final void work() {
		switch (status) {
			case 1:
				if (taskCode == -1) {
					statusBox = new InfoBubble(Messages.get("ERROR"), Messages.get("FAILED_CONNECT") + " (" + text + ")", UiResources.iconX);
					status = 2;
					updateSoftKeys();
					repaintParent();
				} else if (taskCode == 1) { // connected
					status = 0;
					parent.launch(1);
				}
				break;
		}
	}
}
