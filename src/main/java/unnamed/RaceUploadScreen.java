package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * Entering race name and uploading a record.
 */
public final class RaceUploadScreen extends BackgroundTask {
	/**
	 * Built only once, so a retry resends the same bytes.
	 */
	private ByteArrayOutputStream buffer;
	private String uploadedName;

	/** Used menu */
	private FieldForm menu;
	public ConnectScreen connectScreen;

	private InfoBubble sendingNotice, cancelNotice;
	private boolean cancelling = false;

	public RaceUploadScreen(FormListener owner) {
		super(owner);
	}

	public final void onStart() {
		status = 1;

		menu = new FieldForm(1, Messages.get("RECORD_INFO"), Messages.get("RECORD_RACE_INFO"), owner);
		menu.addField(Messages.get("TITLE"), "", 10, (byte) 7);
	}

	public final void onPaint(Graphics g) {
		switch (status) {
			case 1:
				menu.paint(g);
				break;
			case 2:
				connectScreen.onPaint(g);
				break;
			case 4:
			case 5:
			case 6:
				sendingNotice.paint(g);
				break;
			default:
				break;
		}
		// The cancel prompt is drawn on top of whatever the current status shows.
		if (cancelling) {
			cancelNotice.paint(g);
		}
	}

	public final void onBack() {
		// While the cancel prompt is up, this confirms it and leaves through owner event 1.
		if (cancelling) {
			owner.onEvent(1, null);
			return;
		} else {
			switch (status) {
				case 1:
					// The first form value is the title. Clearing menu stops onStop from stopping
					// its fields a second time.
					uploadedName = menu.getValues()[0];
					menu.stopFields();
					menu = null;
					startConnect();
					break;
				case 2:
					connectScreen.onBack();
					break;
				// Retry after a failure; it reuses the buffer built on the first attempt.
				case 5:
					try {
						sendRace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 6:
					// user has successfully saved, revisit screen
					owner.onEvent(4, uploadedName);
					break;
				default:
					break;
			}
		}
		repaintParent();
	}

	public final void onUpdate() {
		if (cancelling) {
			// Dismissing the prompt leaves status unchanged, so a send in progress still reaches
			// work.
			cancelling = false;
			cancelNotice = null;
			updateSoftKeys();
		} else {
			switch (status) {
				case 1:
					menu.clearCurrent();
					break;
				case 2:
					connectScreen.onUpdate();
					break;
				case 4:
				case 5:
					cancelling = true;
					cancelNotice = new InfoBubble(Messages.get("CANCEL_PROC"), Messages.get("RECORD_CANCEL"), UiResources.iconW);
					updateSoftKeys();
					break;
				case 6:
					// user has successfully saved, revisit screen
					owner.onEvent(4, uploadedName);
					break;
				default:
					break;
			}
		}
		repaintParent();
	}

	public final void onKey(int keyCode, int action) {
		switch (status) {
			case 1:
				menu.handleKey(keyCode, action);
				break;
			default:
				break;
		}
	}

	public final void onStop() {
		if (menu != null)
			menu.stopFields();
	}

	public final void work() {
		switch (status) {
			case 2:
				// -1 means the connection was abandoned, and 1 means it succeeded. connectScreen
				// is dropped because status moves to 4 and onPaint no longer draws it.
				if (taskCode == -1) {
					owner.onEvent(1, null);
					return;
				} else if (taskCode == 1) {
					connectScreen = null;
					try {
						sendRace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4: {
				boolean failed = true;
				sendingNotice = null;
				// Any error text is appended, for example " (timeout)".
				if (taskCode == -2) {
					String errorText = Messages.get("FAILED_TRANSFER");
					if (text != null && text.length() > 0) {
						errorText = errorText + " (" + text + ")";
					}
					sendingNotice = new InfoBubble(Messages.get("ERROR"), errorText, UiResources.iconX);
				} else if (taskCode == 2) {
					String f = "";
					if (data != null) {
						byte[] result = (byte[]) data;
						if (result.length > 0) {
							// A first byte of 1 means saved. Any other byte, for example 3,
							// appends " (Server returned: 3)". A null or empty result gives the
							// plain failure text.
							if (result[0] == 1) {
								status = 6;
								updateSoftKeys();
								sendingNotice = new InfoBubble(Messages.get("SUCCESS"), Messages.get("RACE_SAVED"), UiResources.iconS);
								failed = false;
							} else {
								f = " (Server returned: " + result[0] + ")";
							}
						}
					}

					if (failed) {
						sendingNotice = new InfoBubble(Messages.get("ERROR"), Messages.get("FAILED_TRANSFER") + f, UiResources.iconX);
					}
				}
				// Only a result starting with 1 clears failed. Every other outcome lands in status
				// 5, where retry is offered.
				if (failed) {
					status = 5;
					updateSoftKeys();
				}
				break;
			}
			default:
				break;
		}
		repaintParent();
	}

	private void startConnect() {
		status = 2;
		connectScreen = new ConnectScreen(owner, this, "RECORD_CANCEL");
		connectScreen.beginConnect();
	}

	private void sendRace() throws UnsupportedEncodingException, IOException {
		// Status becomes 4 before enqueueing, so the reply is handled by the status 4 branch of
		// work.
		status = 4;
		updateSoftKeys();
		sendingNotice = new InfoBubble(Messages.get("WAIT"), Messages.get("SEND_DATA"), UiResources.iconO);
		if (buffer == null) {
			buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			// The payload is, in order: version byte 1, track type, title, player name, platform,
			// locale, location method, ghost track, then player track.
			out.writeByte(1);
			out.writeShort(Settings.trackType);
			out.writeUTF(uploadedName);
			out.writeUTF(Settings.playerName);
			out.writeUTF(StringUtil.property("microedition.platform", 50));
			out.writeUTF(StringUtil.property("microedition.locale", 10));
			out.writeShort(Settings.locationMethod);
			Settings.ghostTrack.write(out, true);
			Settings.playerTrack.write(out, false);
			out.flush();
		}
		byte[] data = buffer.toByteArray();
		Settings.uploader.enqueue(data, this);
	}

	/**
	 * Statuses 1 and 2 leave the current keys untouched.
	 */
	private void updateSoftKeys() {
		if (cancelling) {
			SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
		} else {
			switch (status) {
				case 4:
					SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
					break;
				case 5:
					SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.CANCEL);
					break;
				case 6:
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
					break;
			}
		}
	}
}
