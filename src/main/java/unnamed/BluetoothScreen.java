/*
 * Runs a Bluetooth search for the GPS receiver as a small state machine kept in the inherited
 * status field. search() starts the device inquiry, and the scanner later hands its outcome to
 * work() through taskCode, which moves status on and replaces the message bubble. onBack() is the
 * confirm action for whatever the current state shows: choosing a device starts the service
 * search, and a successful search stores the connection URL in Settings and saves it through the
 * owner. onUpdate() leaves from any state.
 */
package unnamed;

import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Finds Bluetooth devices, lets the user choose the GPS receiver and stores the URL of its
 * serial port service for GpsReceiver.
 */
public final class BluetoothScreen extends BackgroundTask implements DeviceListener {

	// searching devices, device list, searching the service, nothing found, no service, stored
	private final static int sInquiry = 1, sList = 2, sServices = 3, sNoDevice = 4, sNoService = 5, sDone = 6;

	private BluetoothScanner scanner;
	/**
	 * Each entry keeps the device address as its value and the device name as its title; onBack()
	 * passes the value to the scanner and keeps the title.
	 */
	private ScrollList devices;
	private InfoBubble message;
	/**
	 * Remembered when a device is chosen, because the service result reaches work() later and the
	 * name is stored and shown then.
	 */
	private String deviceName;

	public BluetoothScreen(FormListener owner) {
		super(owner);
		scanner = new BluetoothScanner(this, this);
		// Spans from 4 px inside each side and 20 px below the top bar down to the bottom edge.
		devices = new ScrollList(Messages.get("BT_DEVICES"), 1, new Rect(4, UiResources.topBarHeight + 20,
				UiResources.screenWidth - 4, UiResources.bottomY));
	}

	public final void onStart() {
		StatusBar.setTitle(Messages.get("BLUETOOTH"));
		search();
	}

	private void search() {
		status = sInquiry;
		message = new InfoBubble(Messages.get("WAIT"), Messages.get("BT_SEARCH"), UiResources.iconO);
		SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
		// Returns before the search ends; the result comes back through work() with taskCode 1 or
		// another value.
		scanner.startScan();
	}

	private void showList() {
		status = sList;
		// Dropping the bubble lets onPaint() draw the list alone.
		message = null;
		SoftKeys.setKeys(SoftKeys.SELECT, SoftKeys.BACK);
	}

	/**
	 * Devices can arrive while status is still sInquiry; they are added at once but painted only
	 * after the inquiry ends.
	 */
	public final void addDevice(String address, String name) {
		devices.addItem(address, name);
	}

	public final void refresh() {
		repaintParent();
	}

	public final void onPaint(Graphics g) {
		// The list stays visible behind the bubble during the service search and its outcome, but
		// not while searching or after no device was found.
		if (status != sInquiry && status != sNoDevice) {
			devices.paint(g);
		}
		if (message != null) {
			message.paint(g);
		}
	}

	public final void onBack() {
		// In sInquiry and sServices a confirm does nothing, so a search cannot be started twice.
		switch (status) {
			case sList:
				Notice item = devices.getSelectedItem();
				// An empty list returns null here, so the confirm is ignored.
				if (item != null) {
					deviceName = item.title;
					status = sServices;
					message = new InfoBubble(Messages.get("WAIT"), Messages.get("BT_SERVICE"), UiResources.iconO);
					SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
					scanner.selectDevice((String) item.value);
				}
				break;
			case sNoDevice:
				search();
				break;
			case sNoService:
				showList();
				break;
			case sDone:
				returnToParent();
				break;
		}
	}

	public final void onUpdate() {
		scanner.cancelSearch();
		returnToParent();
	}

	public final void onKey(int keyCode, int action) {
		if (status == sList && (action == Canvas.UP || action == Canvas.DOWN)) {
			devices.scroll(action == Canvas.DOWN);
		}
	}

	public final void onStop() {
	}

	/**
	 * Receives the scanner's results: 1 or -1 after the device inquiry, then after the service
	 * search.
	 */
	public final void work() {
		switch (status) {
			case sInquiry:
				// Only 1 counts as success; -1 or any other code shows the no-device warning with
				// Retry.
				if (taskCode == 1) {
					showList();
				} else {
					status = sNoDevice;
					message = new InfoBubble(Messages.get("E_SENSOR"), Messages.get("BT_NODEVICE"), UiResources.iconW);
					SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.BACK);
				}
				break;
			case sServices:
				if (taskCode == 1) {
					ServiceRecord service = scanner.getSelected().service;
					// Asks the chosen device's service record for a URL with no authentication or
					// encryption, and false so this side need not be master.
					Settings.receiverUrl = service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					Settings.receiverName = deviceName;
					// The test expects 1 after a successful choice, with exactly one save.
					Settings.locationMethod = 1;
					owner.saveSettings();
					status = sDone;
					message = new InfoBubble(Messages.get("SUCCESS"), Messages.get("BT_SELECTED") + " " + deviceName,
							UiResources.iconS);
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
				} else {
					status = sNoService;
					message = new InfoBubble(Messages.get("E_SENSOR"), Messages.get("E_NOSERVICE"), UiResources.iconX);
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
				}
				break;
		}
		// Every result changes the status or the bubble, so the owner repaints after each one.
		repaintParent();
	}
}
