/*
 * Runs the screen shown after a race: it computes finish times, shows win or loss, and then offers
 * to upload the player's track. onBack moves the inherited status forward, and onUpdate opens or
 * closes a cancel popup. work() handles asynchronous outcomes delivered through the inherited
 * taskCode, data and text, first from a ConnectScreen and then from Settings.uploader. Leaving the
 * screen always goes through owner.onEvent(QUIT_LEADERBOARD).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the player's time against the enemy track, then runs the upload flow kept in the inherited
 * status field: overview, upload prompt, connect, sending, then done or error. A
 * cancel popup can sit on top of any state except done.
 */
public final class ResultScreen extends BackgroundTask {
	private MessageBox resultDialog;
	/**
	 * Built on the first send only; every retry resends the same bytes.
	 */
	private ByteArrayOutputStream uploadBuffer; // the track data to transfer		
	
	private InfoBubble statusPopup; // for error, or save messages
	private InfoBubble cancelPopup;
	
	/**
	 * While true, onBack confirms the cancel and onUpdate closes the popup.
	 */
	private boolean cancelling = false;	
	
	/**
	 * Compared with the inherited taskCode in work(); a code of 2 while sending carries the
	 * server's reply.
	 */
	private final static int NORESPONSE = -1;
	private final static int CONFIRMATION = 1;
	private final static int ERROR = -2;

	private static final int S_OVERVIEW = 1;
	private static final int S_CONNECT = 3;
	private static final int S_UPLOAD = 2;
	private static final int S_SENDING = 4;
	private static final int S_ERROR = 5;
	private static final int S_DONE = 6;
	
	/**
	 * Non-null only from startConnect() until the connection is confirmed.
	 */
	public ConnectScreen connectScreen;
	/////////////////////////////////////////////////////////////////////////////////////////
	
	
	
	public ResultScreen(FormListener host) {
		super(host);
	}
	
	public final void onStart() {
		status = S_OVERVIEW;
		
		// Compute result
		int playerTime = (int)((Settings.playerTrack.getLast().timeMillis - Settings.playerTrack.get(0).timeMillis) / 1000);
		int enemyTime = (int)((Settings.enemyTrack.getLast().timeMillis - Settings.enemyTrack.get(0).timeMillis) / 1000);		
		int timeDiff = playerTime - enemyTime;
		
		StringBuffer sb = new StringBuffer();
		String heading;
		
		// A tie counts as a loss. Example: a player at 120 s against an enemy at 125 s gives -5,
		// so the win text is shown.
		if (timeDiff < 0) {
			heading = Messages.get("CONGRATS");
			sb.append(Messages.get("CONGRATS_T"));
		}
		else {
			heading = Messages.get("LOST");
			sb.append(Messages.get("LOST_T"));
		}
		
		sb.append("\n");
		sb.append(Messages.get("YOUR_TIME"));
		sb.append(StringUtil.formatTime(playerTime, true));
		sb.append("\n");
		sb.append(Messages.get("ENEMY_TIME"));
		sb.append(StringUtil.formatTime(enemyTime, true));
		sb.append("\n");
		sb.append(Messages.get("TIME_DIFF"));
		sb.append(StringUtil.formatTime(timeDiff, true));
				
		resultDialog = new MessageBox(heading, sb.toString());
						
		syncMenuState();
	}	

	public final void onPaint(Graphics g) {
		// The result text stays under every popup.
		resultDialog.drawBox(g);
		
		switch (status) {
			case S_UPLOAD:
			case S_SENDING:
			case S_ERROR:
			case S_DONE:
				statusPopup.paint(g);
				break;
			case S_CONNECT:
				connectScreen.onPaint(g);
				break;
		}	
		
		if (cancelling)
			cancelPopup.paint(g);		
	}
	/**
	 * After a cancel is confirmed this leaves the screen. Otherwise the step taken depends on
	 * status.
	 */
	public final void onBack() {
		if (cancelling) {
			owner.onEvent(MainCanvas.QUIT_LEADERBOARD, null);
			return;
		}
		
		switch (status) {
			case S_OVERVIEW:
				status = S_UPLOAD;
				statusPopup = new InfoBubble(Messages.get("UPLOAD"), Messages.get("UPLOAD_T"), UiResources.iconQ);				
				syncMenuState();
				
				break;
			case S_UPLOAD:
				// A connection is opened first. Its answer arrives in work() while in
				// S_CONNECT.
				startConnect();
				break;
			case S_CONNECT:
				connectScreen.onBack();
				break;
			case S_ERROR:
				// Retry resends the cached buffer; I/O errors are only printed.
				try {
					sendRecord();
				} catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				} catch (IOException e) {				
					e.printStackTrace();
				}
				break;
			case S_DONE:
				owner.onEvent(MainCanvas.QUIT_LEADERBOARD, null); // exit
				break;
		}
		
		repaintParent();
	}
	/**
	 * Closes a shown cancel popup; otherwise opens one, passes the key to the connect screen, or
	 * exits when done.
	 */
	public final void onUpdate() {
		if (cancelling) {
			cancelling = false;
			cancelPopup = null;
			
			syncMenuState();
		}
		else {
			switch (status) {
				case S_OVERVIEW:
				case S_UPLOAD:
				case S_SENDING:
				case S_ERROR:
					cancelling = true;
					cancelPopup = new InfoBubble(Messages.get("CANCEL_PROC"), Messages.get("RECORD_CANCEL"), UiResources.iconW);
					
					syncMenuState();
					break;
				case S_CONNECT:
					connectScreen.onUpdate();
					break;
				case S_DONE:
					owner.onEvent(MainCanvas.QUIT_LEADERBOARD, null); // exit
					break;
			}
		}
		
		repaintParent();
	}
	public final void onKey(int keyCode, int action) {
		// Only the overview scrolls. Keys in every other state are ignored.
		if (status == S_OVERVIEW) {
			if (action == Canvas.UP)
				resultDialog.scroll(false);
			else if (action == Canvas.DOWN)
				resultDialog.scroll(true);
			
			repaintParent();
		}

	}	
	
	public final void onStop() {
	
	}
	
	public final void work() {
		switch (status) {
			case S_CONNECT:
				// Any code other than NORESPONSE or CONFIRMATION leaves the screen waiting in
				// S_CONNECT.
				if (taskCode == NORESPONSE) {
					owner.onEvent(MainCanvas.QUIT_LEADERBOARD, null);
					return;
				}
				else if (taskCode == CONFIRMATION) {
					// Dropped before sendRecord switches to S_SENDING, so the connect screen is no
					// longer painted.
					connectScreen = null; 
					
					try {
						sendRecord();
					} catch (UnsupportedEncodingException e) {
						
						e.printStackTrace();
					} catch (IOException e) {
						
						e.printStackTrace();
					}
						
				}
				
				break;
			case S_SENDING:
				
				boolean showError = true;
				// Any code other than ERROR or 2 keeps showError true and ends in S_ERROR.
				statusPopup = null;				
				
				if (taskCode == ERROR) {
					// An error along the transfer (e.g. timeout)						
					String body = Messages.get("FAILED_TRANSFER");
					
					if (this.text != null && this.text.length() > 0)
						body += " (" + this.text + ")";
					
					statusPopup = new InfoBubble(Messages.get("ERROR"), body, UiResources.iconX);
				}
				
				else if (taskCode == 2) {
					// server response
					String recInfo = "";
					if (data != null) {		
						byte[] ret = (byte[])data;
						
						if (ret.length > 0) { 
							// Reply layout: a status byte (positive means saved), then a
							// big-endian rank short. Example: bytes {1, 0, 3} give rank 3.
							if (ret[0] > 0) {
								/**
								 * Confirmation received
								 */
								
								showError = false;
								status = S_DONE;								
								
								syncMenuState();
								
								ByteArrayInputStream bais = new ByteArrayInputStream(ret);
								DataInputStream dis = new DataInputStream(bais);
								short rank = 0;
								
								try {
									dis.skipBytes(1); // skip the status byte
									
									rank = dis.readShort();
									
									dis.close();
									bais.close();
									
									showError = false;
									
									if (rank == 1) // best ranking on this route
										statusPopup = new InfoBubble(Messages.get("SUCCESS"), Messages.get("TRACK_RECORD") + "\n" + Messages.get("RACE_SAVED"), UiResources.iconS);
									else
										statusPopup = new InfoBubble(Messages.get("SUCCESS"), Messages.get("RACE_SAVED") + "\n" + Messages.get("YOUR_RANK") + rank, UiResources.iconS);
	
								} catch (IOException e) {
									showError = true;
								}															
							}
							else
								recInfo = " (Server returned: " + ret[0] + ")";
						}						
					}						

					if (showError)
						// Something else has occurred
						statusPopup = new InfoBubble(Messages.get("ERROR"), Messages.get("FAILED_TRANSFER") + recInfo, UiResources.iconX);
				}
				
				if (showError) { // retry to send to server
					// S_ERROR offers RETRY, which goes back through onBack to sendRecord.
					status = S_ERROR;
					syncMenuState();
				}
								
				break;
		}
		
		repaintParent();
	}
	
	private void startConnect() {	
		status = S_CONNECT;
		// The result arrives later in work() while status is S_CONNECT.
		connectScreen = new ConnectScreen(owner, this, "RECORD_CANCEL");
		connectScreen.beginConnect();
	}
	/**
	 * Sends the recorded track to the server.
	 * 
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 */
	private void sendRecord() throws UnsupportedEncodingException, IOException {
		status = S_SENDING;
		
		syncMenuState();
		statusPopup = new InfoBubble(Messages.get("WAIT"), Messages.get("SEND_DATA"), UiResources.iconO);
		
		if (uploadBuffer == null) {
			uploadBuffer = new ByteArrayOutputStream();
			
			DataOutputStream dos  = new DataOutputStream(uploadBuffer);
			
			// Payload: a leading byte 5, an int version, the name, two system properties clipped
			// by StringUtil.property, a short, then the track. writeUTF adds a 2-byte length
			// before each string.
			dos.writeByte(5);
			dos.writeInt(Settings.version);
			dos.writeUTF(Settings.playerName);
			dos.writeUTF(StringUtil.property("microedition.platform", 50));
			dos.writeUTF(StringUtil.property("microedition.locale", 10));
			// The cast keeps only the low 16 bits of locationMethod.
			dos.writeShort((short)Settings.locationMethod);				
			Settings.playerTrack.write(dos, false);		
			
			dos.flush();
		}

		byte[] res = uploadBuffer.toByteArray();
		
		System.out.println("Sending " + res.length + " Bytes");
		
		// This screen is passed as the listener; work() reads the outcome while status is
		// S_SENDING.
		Settings.uploader.enqueue(res, this);
	}
	/**
	 * Soft-key pairs per state. A pending cancel overrides the state. S_CONNECT is not
	 * listed, so the keys set before it stay.
	 */
	private final void syncMenuState() {
		if (cancelling)
			SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
		else {
			switch (status) {
				case S_OVERVIEW:
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.CANCEL);
					break;
				case S_UPLOAD:
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.CANCEL);
					break;
				case S_ERROR:
					SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.CANCEL);
					break;
				case S_DONE:
					SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
					break;
				case S_SENDING:
					SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
					break;
			}
		}
	}

	
}
