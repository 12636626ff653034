package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lets the user choose the track type.
 */
public final class TrackTypeScreen extends BackgroundTask {

	private static final int MENU_OK = 10000;

	private Menu menu;
	private BackgroundTask parent;

	public TrackTypeScreen(FormListener owner, BackgroundTask parent) {
		super(owner);
		this.parent = parent;

		menu = new Menu(9, 3, Messages.get("CHOOSE_TRACKTYPE"), "");
		OptionItem item = new OptionItem(900, true, 4);
		item.addOption(1, Messages.get("TRACK_RUNNING"));
		item.addOption(2, Messages.get("TRACK_CYCLING"));
		item.addOption(3, Messages.get("TRACK_CARRACE"));
		item.addOption(4, Messages.get("TRACK_SAILING"));
		// After four options the add index has wrapped to 0, so a track type matching none keeps
		// the first option selected.
		item.selectValue(Settings.trackType);
		menu.addItem(item);
		ToggleRow alwaysUse = new ToggleRow(910, true, Messages.get("USE_ALWAYS"), Settings.alwaysUseTrackType);
		menu.addItem(alwaysUse);
		menu.addItem(new TextItem(MENU_OK, true, Messages.get("OK"), -1));
		// When launched as a step of a parent, focus starts on OK.
		if (this.parent != null) {
			menu.select(MENU_OK);
		}
	}

	private void saveSelection() {
		OptionItem type = (OptionItem) menu.findItem(900);
		Settings.trackType =  type.currentValue();
		ToggleRow alwaysUse = (ToggleRow) menu.findItem(910);
		Settings.alwaysUseTrackType = alwaysUse.toggled;
		// The owner's saveSettings stores them; it does not leave this screen.
		owner.saveSettings();
	}

	public final void onStart() {
		SoftKeys.setKeys(SoftKeys.SELECT, parent == null ? SoftKeys.BACK : SoftKeys.CANCEL);
	}

	public final void onPaint(Graphics g) {
		menu.paint(g);
	}

	public final void onBack() {
		int id = menu.activate();
		// Every activation saves, not only one on OK.
		saveSelection();
		if (id == MENU_OK)
			if (parent == null) {
				returnToParent();
			} else {
				parent.launch(1);
			}
	}

	public final void onUpdate() {
		saveSelection();
		if (parent == null) returnToParent();
	}

	public final void onKey(int keyCode, int action) {
		menu.handleKey(action);
	}

	public final void onStop() {
	}
}
