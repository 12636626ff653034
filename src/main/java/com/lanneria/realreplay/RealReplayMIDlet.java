/*
 * Starts the application, switches between the home screen and the race screen, and stores
 * settings. startApp runs its setup once: messages, the main canvas, the display, vendor
 * detection, images, soft-key labels, saved settings and the music player, and then starts the
 * canvas. switchScreen either tears down race state and shows the home canvas, or builds a new
 * race canvas. Settings are kept as one version-3 binary record in the record store "rrs", which
 * loadSettings and saveSettings must read and write in the same field order.
 */
package com.lanneria.realreplay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.FormListener;
import unnamed.MainCanvas;
import unnamed.Messages;
import unnamed.MusicPlayer;
import unnamed.RaceCanvas;
import unnamed.Settings;
import unnamed.SoftKeys;
import unnamed.UiResources;

public class RealReplayMIDlet
	extends MIDlet
{	
	public RealReplayMIDlet()
	{
		// Set here and cleared at the end of startApp, so the one-time setup runs on the first
		// startApp call only.
		initialized = true;
	}
	
	public void startApp()
		throws MIDletStateChangeException
	{
		// MIDP may call startApp again after pauseApp; this guard keeps the canvas, resources and
		// music player from being created a second time.
		if (initialized)
		{
			Messages.loadForLocale();
			canvas = new MainCanvas(this);
			UiResources.loadLogo();
			UiResources.display = Display.getDisplay(this);
			UiResources.display.setCurrent(canvas);
			detectPlatform();
			UiResources.loadImages();
			SoftKeys.initLabels();
			// Leaves the Settings values unchanged when no record exists or its version is not 3.
			loadSettings();
			Settings.musicPlayer = new MusicPlayer();
			canvas.start();
			current = canvas;
			// The canvas is marked ready only after settings and the music player are in place.
			canvas.ready = true;
			initialized = false;
		}
	}

	public final void switchScreen(int nextScreen)
	{
		// Screen 1 returns to the home canvas and screen 2 starts a new race; any other value does
		// nothing.
		switch (nextScreen)
		{
			case 1:
			{
				RaceCanvas.resetState();
				// Dropping the race canvas and all three tracks makes the next race start from new
				// objects.
				replayScreen = null;
				Settings.ghostTrack = null;
				Settings.playerTrack = null;
				Settings.enemyTrack = null;
				
				// Mark home screen as current.
				current = canvas;
				canvas.clearWait();
				Display disp = Display.getDisplay(this);
				disp.setCurrent(canvas);
				break;
			}
			
			case 2:
			{
				canvas.startGame();
				
				replayScreen = new RaceCanvas(this);
				replayScreen.startRace();
				current = replayScreen;
				Display disp = Display.getDisplay(this);
				disp.setCurrent(replayScreen);
			}
		}
	}

	/** Detects the phone vendor based on the presence of certain classes. */
	private static void detectPlatform()
	{
		// Check for Nokia
		try
		{
			// The probes run in a fixed order, Nokia then Siemens then Motorola, and the first
			// class found sets the vendor; if none is found, the vendor is 3.
			Class.forName("com.nokia.mid.ui.FullCanvas");
			Settings.phoneVendor = 0;
		}
		catch (ClassNotFoundException cnfe)
		{
			// Check for Siemens
			try
			{
				Class.forName("com.siemens.mp.lcdui.Image");
				Settings.phoneVendor = 1;
			}
			catch (ClassNotFoundException cnfe2)
			{
				// Check for Motorola
				try
				{
					Class.forName("com.motorola.phonebook.PhoneBookRecord");
					Settings.phoneVendor = 2;
				}
				catch (ClassNotFoundException cnfe3)
				{
					Settings.phoneVendor = 3;
				}
			}
		}
		
		// Check for S65 devices
		String microEdition = System.getProperty("microedition.platform");
		// The property can be null when the device does not set it; any platform string containing
		// "S65" sets the flag.
		if (microEdition != null && microEdition.indexOf("S65") >= 0)
		{
			UiResources.s65Platform = true;
		}
	}

	public void pauseApp()
	{
	}
	
	public void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{		
		// Only helpers that were created are stopped or closed; if neither exists, nothing
		// happens.
		if (Settings.uploader != null)
		{
			Settings.uploader.stop();
		}
		
		if (Settings.connector != null)
		{
			Settings.connector.close();
		}
	}
	
	public final void quit()
	{
		try
		{
			// notifyDestroyed does not make the platform call destroyApp, so quit calls it first
			// to stop the network helpers.
			destroyApp(true);
		}
		catch (MIDletStateChangeException msce)
		{}
		notifyDestroyed();
	}

	private static void loadSettings()
	{
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try
		{
			// With create set to false, a first run throws RecordStoreNotFoundException, which is
			// ignored so the defaults stay.
			rs = RecordStore.openRecordStore("rrs", false);
			byte[] b = rs.getRecord(1);
			if (b != null)
			{
				bais = new ByteArrayInputStream(b);
				dis = new DataInputStream(bais);
				short version = dis.readShort();
				// A record with any other version is skipped entirely, so the defaults apply. The
				// reads below must stay in the same order as the writes in saveSettings.
				if (version == 3)
				{
					Settings.warningsEnabled = dis.readBoolean();
					Settings.soundOn = dis.readBoolean();
					Settings.vibrationOn = dis.readBoolean();
					Settings.trackType = dis.readInt();
					Settings.alwaysUseTrackType = dis.readBoolean();
					Settings.playerName = dis.readUTF();
					Settings.serverHost = dis.readUTF();
					Settings.serverPort = dis.readUTF();
					Settings.locationMethod = dis.readInt();
					Settings.receiverUrl = dis.readUTF();
					Settings.receiverName = dis.readUTF();
					System.out.println("Settings loaded");
				}
			}
		}
		catch (RecordStoreNotFoundException rsnfe)
		{}
		catch (RecordStoreException rse)
		{
			rse.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Close failures are ignored, because the settings have already been read or
				// skipped at this point.
				if (dis != null)
				{
					dis.close();
				}
				if (bais != null)
				{
					bais.close();
				}
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{}
		}
	}
	
	public final void saveSettings()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		RecordStore rs = null;
		try
		{
			// The version must match the check in loadSettings. A null string in any writeUTF
			// field throws, which leads to the error bubble below.
			dos.writeShort(3);
			dos.writeBoolean(Settings.warningsEnabled);
			dos.writeBoolean(Settings.soundOn);
			dos.writeBoolean(Settings.vibrationOn);
			dos.writeInt(Settings.trackType);
			dos.writeBoolean(Settings.alwaysUseTrackType);
			dos.writeUTF(Settings.playerName);
			dos.writeUTF(Settings.serverHost);
			dos.writeUTF(Settings.serverPort);
			dos.writeInt(Settings.locationMethod);
			dos.writeUTF(Settings.receiverUrl);
			dos.writeUTF(Settings.receiverName);
			byte[] b = baos.toByteArray();
			rs = RecordStore.openRecordStore("rrs", true);
			// In a new store the first addRecord gets record ID 1, which matches getRecord(1) and
			// setRecord(1).
			if (rs.getNumRecords() == 0)
				System.out.println(rs.addRecord(b, 0, b.length));
			else
				rs.setRecord(1, b, 0, b.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The error bubble is shown only once a screen is current; before that, the failure is
			// only printed.
			if (current != null)
			{
				current.showInfo(Messages.get("ERROR"), Messages.get("E_SAVE"));
			}
		}
		finally
		{
			try
			{
				dos.close();
				baos.close();
				if (rs != null)
				{
					rs.closeRecordStore();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private boolean initialized;
	
	/** The menu / tracks screen. */
	private MainCanvas canvas;
	
	/** The replay screen. */
	private RaceCanvas replayScreen;

	/** The current screen shown. */
	private FormListener current;
}
