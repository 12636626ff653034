package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Screen that leads from the sensor check through connecting, the track list, the enemy list and
 * the race data download to the start of the game. The inherited status field holds the active
 * step, and every handler switches on it.
 */
public final class RaceScreen extends BackgroundTask
{
	// UI state
	private ConnectScreen connectScreen;
	private Dialog progressDialog;

	// elements
	private ScrollList trackMenu, enemyMenu;
	private InfoBubble message;

	// sensor source/stream decoder
	public SensorSource gpsSource;

	// player's position
	private GpsPoint fix;

	// screen shown before the sensor check
	private TrackTypeScreen trackTypeScreen;

	// possible states of inner state machine
	// connect screen is active
	private final static int sConnect = 1;
	// connecting to the sensor
	private final static int sWaitingForConnection = 6;
	// waiting for position data from the sensor
	private final static int sGetData = 9;
	// waiting for the track list
	private final static int sWaitingForData = 10;
	// enemy selection list
	private final static int sEnemySelection = 13;
	// connecting to the sensor failed, can be retried
	private final static int sRetryConnection = 7;
	// data transfer failed
	private final static int sConnectionFailed = 4;
	// track list, waiting for the enemy list, no races found
	private final static int sChooseTrack = 11, sWaitingForTrackData = 12, sNoRaces = 16;
	// waiting for race data
	private final static int sWaitingForEnemyData = 14;
	// no tracks found
	private final static int sNoTracks = 15;
	// sensor not configured or location not available
	private final static int sError = 2;
	// track type screen
	private final static int sTrackType = 18;
	// no race data found
	private final static int sNoRaceData = 17;

	public RaceScreen(FormListener parent)
	{
		super(parent);
	}

	/**
	 * Event handler that is called when this screen is displayed.
	 */
	public final void onStart()
	{
		// set screen title
		StatusBar.setTitle(Messages.get("START_RACE"));

		// Without Settings.alwaysUseTrackType the track type screen is shown first, and work() runs the
		// sensor check once that screen finishes.
		if(Settings.alwaysUseTrackType)
			checkSensorState();
		else
		{
			// setup aux screens
			status = sTrackType;
			trackTypeScreen = new TrackTypeScreen(owner, this);
			trackTypeScreen.onStart();
		}
	}

	/**
	 * Location method 1 needs a non-empty Settings.receiverUrl, which GpsReceiver opens as its
	 * connection. Location method 0 always ends in sError. Only sError stops the flow below.
	 */
	private void checkSensorState()
	{
		if(Settings.locationMethod == 1)
		{
			if(Settings.receiverUrl == null || Settings.receiverUrl.length() == 0)
			{
				message = new InfoBubble(Messages.get("E_SENSOR"), Messages
						.get("E_NOBTDEFINED"), UiResources.iconX);
				status = sError;
				updateSoftKeys();
			}
		}
		else if(Settings.locationMethod == 0)
		{
			message = new InfoBubble(Messages.get("E_NOLOC"), Messages
					.get("E_NOLOC_T"), UiResources.iconW);
			status = sError;
			updateSoftKeys();
		}

		// when not in error state
		if(status != sError)
			if(Settings.connector == null)
				// input source has not been initialized yet, set it up
				connectSensor();
			else
			{
				// these sources are already initialized and running in background
				if(!Settings.connector.ready)
					Settings.connector.start();

				// An existing connector is reused: it is restarted if not ready and the game
				// begins without creating a new source.
				beginGame();
			}
	}

	/**
	 * Initializes the sensor navigation data source.
	 */
	private void connectSensor()
	{
		String firstLine = Messages.get("CONNECT_LOC");

		switch(Settings.locationMethod)
		{
			case 1:
				if(Settings.receiverName != null && Settings.receiverName.length() > 0)
					firstLine += " (" + Settings.receiverName + ")";

				// A retry from sRetryConnection comes back here and keeps the existing receiver; a
				// new one is created only when none is held.
				if(gpsSource == null)
					// read NMEA sentences directly from the receiver
					gpsSource = new GpsReceiver();
				break;

			case 2:
				firstLine += " " + Messages.get("JSR_CONNECT");

				// initialize context for the location API source
				if(gpsSource == null)
					ScreenInit.initContext(this);

				break;

			default:
				break;
		}

		// draw screen with message
		message = new InfoBubble(Messages.get("WAIT"), firstLine, UiResources.iconO);

		// This must be set after the message it paints and before the timer fires, because
		// onFinish only opens the source while status is still sWaitingForConnection.
		status = sWaitingForConnection;
		updateSoftKeys();
		repaintParent();

		// schedule task for background
		timer = new Timer(); // thread object shouldn't be reused
		// The open runs on the timer thread about 100 ms later, after the wait message has been
		// asked to repaint, not on the caller's thread.
		timer.schedule(new TimerTask()
		{
			public final void run()
			{
				onFinish();
			}
		}, 100);
	}

	/**
	 * Event handler that is called when screen canvas is repainted.
	 */
	public final void onPaint(Graphics g)
	{
		// Each case paints only elements that its state has created; message must be non-null in
		// the info states.
		switch(status)
		{
			case sError:
			case sConnectionFailed:
			case sWaitingForConnection:
			case sRetryConnection:
			case sWaitingForData:
			case sNoTracks:
				// draw information box
				message.paint(g);
				break;

			case sGetData:
				// draw notification
				message.paint(g);

				// draw confirmation dialog
				if(progressDialog != null)
					progressDialog.paint(g);
				break;

			case sChooseTrack:
				trackMenu.paint(g);
				break;

			case sWaitingForTrackData:
			case sNoRaces:
				trackMenu.paint(g);
				message.paint(g);
				break;

			case sEnemySelection:
				enemyMenu.paint(g);
				break;

			case sWaitingForEnemyData:
			case sNoRaceData:
				enemyMenu.paint(g);
				message.paint(g);
				break;

			case sTrackType:
				if(trackTypeScreen != null)
					trackTypeScreen.onPaint(g);
				break;

			case sConnect:
				connectScreen.onPaint(g);
				break;
		}
	}

	/**
	 * Event handler for the first soft key command.
	 */
	public final void onBack()
	{
		switch(status)
		{
			case sConnect:
				connectScreen.onBack();
				break;

			case sError:
			case sConnectionFailed:
				owner.onConfirm();
				break;

			// This key toggles the waiting dialog: the first press opens it and the second press
			// drops it.
			case sGetData:
				if(progressDialog == null)
				{
					// start new dialog
					progressDialog = new Dialog(owner, "GPS_WAITING");
					progressDialog.show();
				}
				else
				{
					// restore previous screen
					progressDialog = null;
					updateSoftKeys();
					repaintParent();
				}
				break;

			// No tracks were found, so the position is refreshed and the handshake is sent again.
			case sNoTracks:
				if(Settings.connector != null)
					// refresh position
					fix = Settings.connector.currentFix();

				// retry downloading
				sendHandshake();
				break;

			case sRetryConnection:
				connectSensor();
				break;

			case sChooseTrack:
			case sEnemySelection:
			{
				Object item = null;

				if(status == sChooseTrack)
					item = trackMenu.getSelectedValue();
				else
					item = enemyMenu.getSelectedValue();

				// Only Integer values, which are the ids stored by readEntries, act here. Any
				// other selection, including null, leaves the state unchanged.
				if(item instanceof Integer)
				{
					int id = ((Integer) item).intValue();

					// go on with next screen and request
					// data from server
					if(status == sChooseTrack)
					{
						message = new InfoBubble(Messages.get("WAIT"), Messages
								.get("RETR_RACES"), UiResources.iconO);
						status = sWaitingForTrackData;
						// Type 3 carries the track id and its reply is parsed by readEnemyChoice.
						// Type 4 carries the enemy id and its reply is parsed by readRaceData.
						sendRequest(3, id);
					}
					else if(status == sEnemySelection)
					{
						message = new InfoBubble(Messages.get("WAIT"), Messages
								.get("RETR_DATA"), UiResources.iconO);
						status = sWaitingForEnemyData;
						sendRequest(4, id);
					}
				}

				break;
			}

			// No races were found for the track; the track list is still held and is shown again.
			case sNoRaces:
				//go down one level
				status = sChooseTrack;
				message = null;
				updateSoftKeys();
				break;

			case sTrackType:
				trackTypeScreen.onBack();
				break;
		}
	}

	/**
	 * Event handler for the second soft key command.
	 */
	public final void onUpdate()
	{
		switch(status)
		{
			case sConnect:
				// execute update in sub-screen
				connectScreen.onUpdate();
				break;

			case sTrackType:
				// go up one level
				owner.onConfirm();
				break;

			// No race data was found; the enemy list already loaded is shown again.
			case sNoRaceData:
				status = sEnemySelection;

				// remove info bubble
				message = null;
				updateSoftKeys();
				break;

			case sGetData:
				if(progressDialog != null)
				{
					// close the dialog
					progressDialog = null;
					updateSoftKeys();
					repaintParent();
				}
				else
					// leave the screen
					owner.onConfirm();
				break;

			case sEnemySelection:
			case sNoRaces:
				// go up one level
				status = sChooseTrack;

				// remove information box
				message = null;
				updateSoftKeys();
				break;

			case sError:
			case sConnectionFailed:
			case sWaitingForConnection:
			case sRetryConnection:
			case sWaitingForData:
			case sChooseTrack:
			case sNoTracks:
				// send to parent handler
				owner.onConfirm();

				break;
		}
	}

	/**
	 * Moves cursor up and down the list of menu items.
	 *
	 * @param keyCode Passed on to sub-screens.
	 * @param action Game action of the key, which was pressed.
	 */
	public final void onKey(int keyCode, int action)
	{
		if(status == sTrackType)
		{
			trackTypeScreen.onKey(keyCode, action);
			return;
		}

		// handle Up/Down button presses
		if(action == Canvas.DOWN || action == Canvas.UP)
			switch(status)
			{
				case sChooseTrack:
					trackMenu.scroll(action == Canvas.DOWN);
					break;
				case sEnemySelection:
					enemyMenu.scroll(action == Canvas.DOWN);
					break;
				case sGetData:
					if(progressDialog != null)
						// redirect event further
						progressDialog.onKey(keyCode, action);
					break;
			}
	}

	public final void onStop()
	{
	}

	/**
	 * Receives results of finished background task.
	 */
	public final void work()
	{
		// Called after a background task sets taskCode, text and data; the state that started the
		// task decides the meaning. Every path repaints except the two that return to the parent.
		switch(status)
		{
			case sTrackType:
				trackTypeScreen = null;
				checkSensorState();
				break;

			case sConnect:
				// -1 leaves the screen; 1 drops the connect screen and asks the server for the
				// track list.
				if(taskCode == -1)
				{
					returnToParent();
					return;
				}
				if(taskCode == 1)
				{
					// ask server for the track list
					sendHandshake();
					connectScreen = null;
				}
				break;

			case sWaitingForConnection:
				// 1 and -1 match what GpsReceiver.open reports for success and failure.
				if(taskCode == 1)
				{
					message = new InfoBubble(Messages.get("WAIT"), Messages
							.get("SENSOR_WAITINGDATA"), UiResources.iconO);
					status = sGetData;
					updateSoftKeys();

					// ask sensor source to enable sending position data
					gpsSource.hasFix = false;
					gpsSource.start();
				}
				else if(taskCode == -1)
				{
					// not able to connect to the sensor
					String errorText = Messages.get("FAILED_CONNECT_SENSOR");
					if(this.text != null && this.text.length() > 0)
						errorText = errorText + " (" + this.text + ")";
					message = new InfoBubble(Messages.get("ERROR"), errorText,
							UiResources.iconX);
					status = sRetryConnection;
					updateSoftKeys();
				}
				break;

			case sGetData:
			{
				// 2 is the first fix: the trails are reset for the new race. Ownership of the
				// source moves to the connector, and the field is cleared so this screen no longer
				// halts or reopens it.
				if(taskCode == 2)
				{
					Settings.playerTrack = new Trail();
					Settings.enemyTrack = new Trail();
					Settings.ghostTrack = new Trail();

					if(Settings.connector == null)
					{
						Settings.connector = new SensorConnector(owner, gpsSource);
						gpsSource = null;
						Settings.connector.init();
						Settings.connector.start();
					}

					beginGame();
					break;
				}

				String reason;
				// -4 has its own message. Other codes show the source's text, or the bare code
				// when no text is set, for example "(-3)".
				if(taskCode == -4)
					reason = Messages.get("E_JSR_TU_T");
				else
				{
					String base = Messages.get("E_NOSENSORDATA");
					if(this.text != null && this.text.length() > 0)
						reason = base + " (" + this.text + ")";
					else
						reason = base + " (" + taskCode + ")";
				}
				showDialog(Messages.get("ERROR"), reason);

				// stop sensor as it is not needed.
				gpsSource.halt();
				break;
			}

			case sWaitingForTrackData:
			case sWaitingForEnemyData:
			case sWaitingForData:
				// downloading succeeded
				if(taskCode == 2)
				{
					// retrieve downloaded data
					byte[] data = (byte[]) this.data;

					try
					{
						// initialize byte array reader stream
						ByteArrayInputStream bs = new ByteArrayInputStream(data);
						DataInputStream ds = new DataInputStream(bs);

						// decide how to parse this response from server
						switch(status)
						{
							case sWaitingForData:
								readTrackChoice(ds);
								break;
							case sWaitingForTrackData:
								readEnemyChoice(ds);
								break;
							case sWaitingForEnemyData:
								readRaceData(ds);
								break;
						}

						// close input stream
						ds.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
						showDialog(Messages.get("ERROR"), Messages.get("E_SERVERDATA"));
					}
				}
				else if(taskCode == -2)
				{
					String errorText = Messages.get("FAILED_TRANSFER");
					errorText += " (" + this.text + ")";
					message = new InfoBubble(Messages.get("ERROR"), errorText,
							UiResources.iconX);
					status = sConnectionFailed;
					updateSoftKeys();
				}
				else if(taskCode == -1)
				{
					// background task failed, leave the screen
					returnToParent();
					return;
				}

				break;
		}

		repaintParent();
	}

	/**
	 * Opens connect screen, or starts the game directly in mode 2.
	 */
	private void beginGame()
	{
		// Mode 2 skips the connect screen and the position refresh and leaves status unchanged.
		if(Settings.gameMode == 2)
		{
			System.out.println("Starting game...");

			owner.onEvent(1, null);
			return;
		}

		// refresh starting position
		fix = Settings.connector.currentFix();

		// create connect screen
		connectScreen = new ConnectScreen(owner, this, null);
		status = sConnect;
		connectScreen.beginConnect();
	}

	/**
	 * Sends initial handshake data to the server. Server should reply with
	 * the track list.
	 */
	private void sendHandshake()
	{
		// fix must already be set, by beginGame or by the sNoTracks retry. The request is 11
		// bytes: type byte 2, int longitude, int latitude, short track type.
		message = new InfoBubble(Messages.get("WAIT"), Messages.get("CONNECTED") + " "
				+ Messages.get("START_CONNECT"), UiResources.iconO);
		status = sWaitingForData;
		updateSoftKeys();

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);

		try
		{
			ds.writeByte(2);

			// encoded player position
			ds.writeInt(fix.encodedLongitude());
			ds.writeInt(fix.encodedLatitude());

			// desired track type
			ds.writeShort(Settings.trackType);
			ds.flush();
		}
		catch(IOException e)
		{
			// data is not written - log the error
			e.printStackTrace();
		}

		Settings.uploader.enqueue(bs.toByteArray(), this);
	}

	/**
	 * Sends a request to server.
	 *
	 * @param requestType First byte identifying type of request being sent
	 *                    to the server.
	 * @param selectedId  ID of the selected list item.
	 */
	private void sendRequest(int requestType, int selectedId)
	{
		// The request is 5 bytes, big-endian. For example, type 3 with id 7 gives 03 00 00 00 07.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);

		try
		{
			// request type code
			ds.writeByte(requestType);

			// request parameters
			ds.writeInt(selectedId);

			ds.flush();
		}
		catch(IOException e)
		{
			// data is not written - log the error
			e.printStackTrace();
		}

		Settings.uploader.enqueue(bs.toByteArray(), this);
		updateSoftKeys();
	}

	/**
	 * Reads track choice from stream.
	 *
	 * @param ds Input stream to fetch data from.
	 */
	private void readTrackChoice(DataInputStream ds) throws IOException
	{
		// server will reply us with track list
		byte responseCode = ds.readByte();

		// Code 1 is followed by the entries and code 2 means no tracks. Any other code leaves
		// status unchanged.
		if(responseCode == 1)
		{
			// parse retrieved data and fill list
			trackMenu = new ScrollList(Messages.get("CHOOSE_TRACK"),
					2, new Rect(4, UiResources.topBarHeight + 20,
							UiResources.screenWidth - 4, UiResources.bottomY));
			readEntries(ds, trackMenu, false);

			status = sChooseTrack;
		}
		else if(responseCode == 2)
		{
			message = new InfoBubble(Messages.get("E_NOTRACKS"), Messages
					.get("E_NOTRACKS_T"), UiResources.iconW);
			status = sNoTracks;
		}

		updateSoftKeys();
	}

	/**
	 * Reads enemy choice from stream.
	 *
	 * @param ds Input stream to fetch data from.
	 */
	private void readEnemyChoice(DataInputStream ds) throws IOException
	{
		// server will reply us with enemy list
		byte responseCode = ds.readByte();

		if(responseCode == 1)
		{
			// parse retrieved data and fill list
			enemyMenu = new ScrollList(Messages.get("CHOOSE_ENEMY"),
					2, new Rect(4, UiResources.topBarHeight + 20,
							UiResources.screenWidth - 4, UiResources.bottomY));
			readEntries(ds, enemyMenu, true);

			status = sEnemySelection;
		}
		else if(responseCode == 2)
		{
			message = new InfoBubble(Messages.get("E_NORACES"), Messages
					.get("E_NORACES_T"), UiResources.iconW);
			status = sNoRaces;
		}

		updateSoftKeys();
	}

	/**
	 * Parses entries from data input stream in a standardized way.
	 *
	 * @param dis       Stream to read from.
	 * @param list      List which stores parsed values.
	 * @param formatAsTime True if list items should be formatted as time, distance will
	 *                  be used otherwise.
	 * @throws IOException
	 */
	private void readEntries(DataInputStream dis, ScrollList list, boolean formatAsTime)
			throws IOException
	{
		// read count of entries
		short count = dis.readShort();

		for(int i = 0; i < count; i++)
		{
			// read item id, name and params
			int id = dis.readInt();
			String name = dis.readUTF();
			int param = dis.readInt();

			String param2 = null;

			// format parameters as time or as distance
			if(formatAsTime)
				param2 = StringUtil.formatTime(param, true);
			else
				param2 = StringUtil.formatDistance(param);

			// check if this entry is unnamed
			if(name == null || name.length() == 0)
				name = Messages.get("UNKNOWN");

			// add list entry
			list.addItemPair(new Integer(id), name, param2);
		}

		updateSoftKeys();
	}

	/**
	 * Reads race data for the selected enemy and track and starts the game.
	 *
	 * @param dis Source input stream.
	 * @throws IOException
	 */
	private void readRaceData(DataInputStream dis) throws IOException
	{
		// read response code
		byte responseCode = dis.readByte();

		// Code 1 is followed by the ghost trail, then the enemy trail; they must be read in that
		// order.
		if(responseCode == 1)
		{
			Settings.origin = new GpsPoint(0.0F, 0.0F, 0L);

			// read ghost track
			Settings.ghostTrack = Trail.read(dis, true);

			// read enemy track
			Settings.enemyTrack = Trail.read(dis, false);

			enemyMenu.getSelectedItem();

			// remember selected track id
			Settings.version = ((Integer) trackMenu.getSelectedItem().value).intValue();

			System.out.println("Starting game...");
			owner.onEvent(1, null);
		}
		else if(responseCode == 2)
		{
			message = new InfoBubble(Messages.get("E_NODATA"), Messages
					.get("E_NODATA_T"), UiResources.iconW);
			status = sNoRaceData;
			updateSoftKeys();
		}
	}

	/**
	 * Event handler that is called by background thread.
	 */
	public final void onFinish()
	{
		// Runs on the timer thread. If the state changed in the meantime, the open is skipped. The
		// listener is set first because open reports its result through it.
		if(status == sWaitingForConnection)
		{
			gpsSource.listener = this;
			gpsSource.open();
		}
	}

	/**
	 * Maps each state to a soft key pair. States not listed, sConnect and sTrackType, keep the keys
	 * set elsewhere.
	 */
	private final void updateSoftKeys()
	{
		switch(status)
		{
			case sError:
				SoftKeys.setKeys(SoftKeys.OK, SoftKeys.BACK);
				break;

			case sConnectionFailed:
				SoftKeys.setKeys(SoftKeys.OK, SoftKeys.NONE);
				break;

			case sWaitingForConnection:
			case sWaitingForData:
			case sWaitingForTrackData:
			case sWaitingForEnemyData:
				SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.CANCEL);
				break;

			case sRetryConnection:
				SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.CANCEL);
				break;

			case sGetData:
				SoftKeys.setKeys(SoftKeys.HELP, SoftKeys.CANCEL);
				break;

			case sChooseTrack:
			case sEnemySelection:
				SoftKeys.setKeys(SoftKeys.SELECT, SoftKeys.BACK);
				break;

			case sNoTracks:
				SoftKeys.setKeys(SoftKeys.RETRY, SoftKeys.BACK);
				break;

			case sNoRaces:
			case sNoRaceData:
				SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.BACK);
				break;
		}
	}
}
