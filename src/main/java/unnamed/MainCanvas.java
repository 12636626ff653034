/*
 * Runs the app's main menu screen: a loading view first, then a menu tree with optional overlays
 * on top of it. A timer ticks at 2 s and then every 1 s, and any key press also forces a tick.
 * Loading ends on the first tick after ready is true. The menu is built only in start(), so
 * start() must run before loading ends. Keys are routed by priority: loading, then the warning
 * dialog, then the wait popup, then the active screen, and last the menu. Menu items return
 * numeric ids, and keyPressed turns each id into a screen, a settings change or an app event.
 */
package unnamed;

import com.lanneria.realreplay.RealReplayMIDlet;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 *	Handles context-independent menu structures and stuff.
 */
public final class MainCanvas extends GameCanvas implements FormListener {
	
	/**
	 * Used to quit, to save settings and to switch to screen 2 on QUIT_LEADERBOARD.
	 */
	private RealReplayMIDlet midlet;
	private Menu menu;	
	
	/**
	 * Stopped and cleared by onConfirm and showInfo; while set, it takes keys ahead of the menu.
	 */
	private BackgroundTask currentScreen = null; // replaces the main menu when active

	/**
	 * Set to false while the first-run warning covers the menu, and true again once it is
	 * acknowledged.
	 */
	private boolean menuVisible = true;
	/**
	 * Polled by onLoadTick; loading cannot end until this is true.
	 */
	public boolean ready = false;
	
	/**
	 * Set once the warning is scrolled to its end, so that the next confirm dismisses it instead
	 * of scrolling.
	 */
	private boolean exitPending = false;
	private boolean loading = true;
	private Timer loadTimer;
	
	private InfoBubble waitPopup;
	private MessageBox warningDialog;

	// App-Flows
	public static final int QUIT_LEADERBOARD = 1;
	//////////////////////////////////////////////////////////////////////////////////////		
	
	
	public MainCanvas(RealReplayMIDlet midlet) {
		// Passing false leaves key events on, so keyPressed is called.
		super(false);
		
		this.midlet = midlet;				
		setFullScreenMode(true);
		
		UiResources.setScreenSize(getWidth(), getHeight());
		
		loadTimer = new Timer();
		// The first load check runs after 2000 ms; onLoadTick reschedules further checks.
		loadTimer.schedule(new TimerTask() {
			public void run() {
				onLoadTick();				
			}
		}, 2000);
	}
	
	public final void start() {
		buildMenus();
		StatusBar.setTitle(Messages.get("GAME_TITLE"));
		
		if (Settings.warningsEnabled) {
			warningDialog = new MessageBox(Messages.get("WARNING"), Messages.get("WARNING_T"));
			// Only EXIT is offered while the warning text still needs scrolling.
			SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.EXIT);
			
			menuVisible = false;
		
			// If the whole text fits, the dialog can be dismissed at once.
			if (warningDialog != null && !warningDialog.canScroll(true)) {
				SoftKeys.setKeys(SoftKeys.OK, SoftKeys.EXIT);
				exitPending = true;
			}
		
			UiResources.setScreenSize(getWidth(), getHeight());
		}
	}
	
	private void buildMenus() {
		// The first Menu argument is the id that a TextItem's last argument jumps to (3, 5, 6, 7,
		// 8 here); -1 means the item opens no submenu.
		menu = new Menu(1, 5, "", "");
				
		// Options
		Menu n= new Menu(3, 6, Messages.get("OPTIONS"), "");
		n.addItem(new TextItem(300, true, Messages.get("PLAYER_SETTINGS"), -1));
		n.addItem(new TextItem(301, true, Messages.get("TRACK_TYPE"), -1));
		n.addItem(new TextItem(302, true, Messages.get("LOC_SETTINGS"), 8));
		// Toggle rows start from the current Settings values; ids 304 and 305 flip and save them
		// in keyPressed.
		n.addItem(new ToggleRow(304, true, Messages.get("SOUND"), Settings.soundOn));
		n.addItem(new ToggleRow(305, true, Messages.get("VIBRATION"), Settings.vibrationOn));
		n.addItem(new TextItem(10000, true, Messages.get("BACK"), -1)); // back to main
		
		// Help
		Menu h = new Menu(5, 5, Messages.get("HELP"), Messages.get("HELP_TEXT"));
		h.addItem(new TextItem(500, true, Messages.get("HELP_OVERVIEW"), -1));
		h.addItem(new TextItem(501, true, Messages.get("HELP_START"), -1));
		h.addItem(new TextItem(502, true, Messages.get("HELP_RACE"), -1));
		h.addItem(new TextItem(503, true, Messages.get("HELP_RECORD"), -1));
		h.addItem(new TextItem(504, true, Messages.get("ABOUT"), 7)); // goto about
		h.addItem(new TextItem(10000, true, Messages.get("BACK"), -1)); // back to main

		// Exit
		Menu e = new Menu(6, 2, "", Messages.get("EXIT_TEXT"));
		e.addItem(new TextItem(600, true, Messages.get("YES"), -1));
		e.addItem(new TextItem(10000, true, Messages.get("NO"), -1)); // back to main
		
		// About
		Menu a = new Menu(7, 1, Messages.get("GAME_TITLE"), Messages.get("ABOUT_TEXT"));
		a.addItem(new TextItem(10000, true, Messages.get("OK"), -1));		
		// About is nested under Help and is reached through item 504.
		h.addSubMenu(a);
		
		// Location Method (dialog)
		Menu l = new Menu(8, 2, Messages.get("LOC_SETTINGS"), Messages.get("CONN_METHOD"));
		l.addItem(new TextItem(801, true, Messages.get("BLUETOOTH"), -1));
		l.addItem(new TextItem(802, true, Messages.get("JSR179"), -1));
		l.addItem(new TextItem(10000, true, Messages.get("BACK"), -1)); // back to sub
		// The location dialog sits under Options and is reached through item 302.
		n.addSubMenu(l);
		
		// Main menu
		menu.addSubMenu(n);
		menu.addSubMenu(h);
		menu.addSubMenu(e);
		
		// These ids come back from menu.activate() and are dispatched in keyPressed.
		menu.addItem(new TextItem(52, true, Messages.get("START_RACE"), -1));
		menu.addItem(new TextItem(53, true, Messages.get("RECORD_RACE"), -1));
		menu.addItem(new TextItem(54, true, Messages.get("OPTIONS"), 3)); // goto options
		menu.addItem(new TextItem(55, true, Messages.get("HELP"), 5)); // goto help
		menu.addItem(new TextItem(56, true, Messages.get("EXIT"), 6)); // goto exit dialog
		
	}
	
	public final void paint(Graphics g) {		
		g.setColor(0x1E1E1E);
		g.fillRect(0, 0, UiResources.screenWidth, UiResources.screenHeight);
		
		if (loading) {	
			int iconHeight = UiResources.logoImage == null ? 0 : UiResources.logoImage.getHeight(); 
			// Example: a 320 px screen and an 80 px logo give 320 - 240/4 = 260 for the text
			// baseline.
			int loadY = UiResources.screenHeight - (UiResources.screenHeight - iconHeight) / 4;					
			
			if (UiResources.logoImage != null)
				g.drawImage(UiResources.logoImage, UiResources.centerX, UiResources.centerY * 2 / 3, Graphics.VCENTER | Graphics.HCENTER);
			
			g.setColor(0xC8C8C8);		
			g.setFont(UiResources.boldFont);			
			g.drawString(Messages.get("LOADING"), UiResources.centerX, loadY, Graphics.BASELINE | Graphics.HCENTER);
			
			// Returning here keeps the menu from being touched before it exists.
			return;
		}
		
		if (UiResources.logoImage != null) {
			Rect b = menu.getBounds();
			int dY;
			
			if (b != null)
				dY = (b.bottom - StatusBar.getBarHeight() - UiResources.logoImage.getHeight()) / 3 + StatusBar.getBarHeight();
			else
				dY = 4 + StatusBar.getBarHeight();
			
			g.drawImage(UiResources.logoImage, UiResources.centerX, dY, Graphics.TOP | Graphics.HCENTER);
		}
		
		StatusBar.drawTitleBar(g);
		
		// Menu soft keys are set only when nothing covers the menu. Otherwise the overlay's own
		// keys stay. The top level uses EXIT, a submenu BACK.
		if (currentScreen == null && waitPopup == null && warningDialog == null) {		
			int key = SoftKeys.BACK;
			
			if (!menu.hasOpenSubMenu())
				key = SoftKeys.EXIT;				
			
			SoftKeys.setKeys(SoftKeys.SELECT, key);
		}		
		
		// Painted back to front: menu, screen, popup, warning, then the soft keys on top of
		// everything.
		if (menuVisible)
			menu.paint(g);
			
		if (currentScreen != null)
			currentScreen.onPaint(g);		
		
		if (waitPopup != null)
			waitPopup.paint(g);
		
		if (warningDialog != null) {
			warningDialog.drawBox(g);			
		}
		
		SoftKeys.draw(g);		
	}
	public final void keyPressed(int k) {
		int gameAction = getGameAction(k);
		
		// The switches use the mapped code, but screens still get the raw key code and game
		// action.
		int mappedKey = UiResources.mapKey(k, gameAction);		
		
		if (loading) {
			// A key during loading only forces a tick; it may end loading early once ready is set.
			onLoadTick();			
			return;
		}
		
		// The warning takes every key while shown. Confirm scrolls until the end, then dismisses
		// it, turns warnings off and saves the settings.
		if (warningDialog != null && Settings.warningsEnabled) {
			switch (mappedKey) {
				// Code -102 quits the app outright while the warning is shown.
				case -102:
					midlet.quit();
					break;
				case -101:
				case -100:
					if (!warningDialog.canScroll(true) || exitPending) {						
						warningDialog = null; // Acknowledge message
						menuVisible = true;
						
						Settings.warningsEnabled = false;
						saveSettings();
					}
					else {
						warningDialog.scroll(true);	
					}
					
					break;					
				case UP:
					warningDialog.scroll(false);
					break;
				case DOWN:
					warningDialog.scroll(true);
					break;
					
			}
			
			// Checked again after every key, so OK appears as soon as the end of the text is
			// reached.
			if (warningDialog != null &&
				!warningDialog.canScroll(true)) {
				SoftKeys.setKeys(SoftKeys.OK, SoftKeys.EXIT);
				exitPending = true;
			}
			
			repaint();
			return;
		}
		else if (waitPopup != null) { // block any actions
			return;
		}
		
		boolean doOperation = false;
		
		if (currentScreen != null) {
			// The active screen receives -102 as onUpdate, -101 and -100 as onBack, and every
			// other key raw.
			switch (mappedKey) {
				case -102:
					currentScreen.onUpdate();
					break;
				case -101:
				case -100:
					currentScreen.onBack();
					break;
				default:					
					currentScreen.onKey(k, gameAction);
					break;
			}
		}
		else {		
			switch (mappedKey) {
				case -102:
					// When goBack reports true, item 56 is selected and then activated below,
					// which leads to the exit dialog.
					if (doOperation = menu.goBack())					
						menu.select(56);
					break;
				case -101:
				case -100:
					// Activates the highlighted item.
					doOperation = true;
					break;
				case UP:
				case LEFT:
				case RIGHT:
				case DOWN:
					menu.handleKey(mappedKey);
					break;				
			}
			
			// -1 means no item was activated, so nothing is dispatched.
			int id = doOperation ? menu.activate() : -1;
			
			if (id != -1) {
				// If a navigation/popup event occurred, handle it here
				switch (id) {
					case 53: // Record race only
						Settings.demoMode = false;
						Settings.gameMode = 2;
						
						currentScreen =new RaceScreen(this);						
						currentScreen.onStart();
						
						break;
					
					case 52: // Single race
						Settings.gameMode = 1;
						Settings.demoMode = false;
						
						currentScreen =new RaceScreen(this);						
						currentScreen.onStart();
						
						break;					
					
				
					// Settings
					case 300: // PlayerSettings					
						currentScreen = new PlayerSettingsScreen(this);
						currentScreen.onStart();						
						
						break;
					case 304:
						// The toggle is saved right away, so the value persists even without
						// leaving the menu.
						Settings.soundOn = !Settings.soundOn;
						
						midlet.saveSettings();
						break;
					case 305:
						Settings.vibrationOn = !Settings.vibrationOn;
						
						midlet.saveSettings();
						break;	
				
					case 301:
						currentScreen = new TrackTypeScreen(this, null);
						currentScreen.onStart();
						
						break;
					
					// Instructions
					case 500:
						currentScreen = new Dialog(this, "HELP_OVERVIEW");
						currentScreen.onStart();
						break;
					case 501:
						currentScreen = new Dialog(this, "HELP_START");
						currentScreen.onStart();
						break;
					case 502:
						currentScreen = new Dialog(this, "HELP_RACE");
						currentScreen.onStart();
						break;
					case 503:
						currentScreen = new Dialog(this, "HELP_RECORD");
						currentScreen.onStart();
						break;
					
					// Exit
					case 600:
						midlet.quit();
						break;
					
					// Both ids enable demo mode and then leave the menu through the same
					// QUIT_LEADERBOARD event.
					case 666:
						Settings.demoMode = true;
						Settings.gameMode = 1;
						
						onEvent(QUIT_LEADERBOARD, null);
						break;
					case 667:
						Settings.demoMode = true;
						Settings.gameMode = 2;
						
						onEvent(QUIT_LEADERBOARD, null);
						break;
					
					// Location Method
					case 801:
						try {
							// Probes whether the optional Bluetooth API exists; if it doesn't, an
							// info screen explains instead.
							Class.forName("javax.bluetooth.ServiceRecord");
							
							currentScreen = new BluetoothScreen(this);							
							currentScreen.onStart();
						} catch (ClassNotFoundException e) {							
							currentScreen = new InfoScreen(this, Messages.get("E_SENSOR"), Messages.get("E_NOBT_2"));							
						}										
						break;	
					case 802:
						try {
							// Same probe for the location API before the GPS check screen is
							// opened.
							Class.forName("javax.microedition.location.LocationProvider");
							
							currentScreen = new GpsCheckScreen(this);							
							currentScreen.onStart();
						} catch (ClassNotFoundException e) {							
							currentScreen = new InfoScreen(this, Messages.get("E_JSR_NO") , Messages.get("E_JSR_NO_T"));
						}										
						break;
						
					case 10000:
						// Back items (id 10000) return one menu level.
						menu.goBack();
						break;						
				}	
			}
		}
		
		repaint();
	}
	
	public final void showInfo(String heading, String text) {
		// Any running screen is stopped before it is replaced, so two screens never stay active.
		if (currentScreen != null) {
			currentScreen.onStop();
			currentScreen = null;
		}
		
		currentScreen = new InfoScreen(this, heading, text);
		currentScreen.onStart();
	}
	/**
	 * Ends the current screen and restores the game title; does nothing if no screen is active.
	 */
	public final void onConfirm() {
		if (currentScreen != null) {
			currentScreen.onStop();
			currentScreen = null;
			
			StatusBar.setTitle(Messages.get("GAME_TITLE"));
			
			repaint();
		}
	}	
	public final void saveSettings() {
		midlet.saveSettings();
	}
	
	public final void onEvent(int evt, Object payload) {
		switch (evt) {			
			case QUIT_LEADERBOARD:				
				midlet.switchScreen(2);
				break;			
		}
	}
	
	public final void startGame() {
		// Prevent any further actions
		SoftKeys.setKeys(SoftKeys.NONE, SoftKeys.NONE);
		
		waitPopup = new InfoBubble(Messages.get("WAIT"), Messages.get("STARTING"), UiResources.iconO);
		
		onConfirm(); // close the active screen
		menu.goBack();
	}
	
	public final void clearWait() {
		StatusBar.setTitle(Messages.get("GAME_TITLE"));	
		waitPopup = null;		
	}
	
	/**
	 * Runs on the Timer thread when called from a task, and on the event thread when called from
	 * keyPressed; the lock makes the two take turns, and a tick after loading ended does nothing.
	 */
	private synchronized void onLoadTick() {
		if (!loading) return;
		if (ready) {
			// The timer is no longer needed once loading has finished.
			loadTimer.cancel();
			loadTimer = null;
			loading = false;
			
			String e = Messages.getError();
			
			// A pending error from message loading is shown before the menu.
			if (!e.equals(""))
				showInfo("Error", e);
			
			repaint();
		}
		else {
			// Polls again every 1000 ms on the same timer until ready.
			loadTimer.schedule(new TimerTask() {
				public void run() {
					onLoadTick();
				}
			}, 1000);
		}
	
	}
	
	public final void sizeChanged(int w, int h) {
		// Re-reads the canvas size instead of using the w and h arguments.
		UiResources.setScreenSize(getWidth(), getHeight());
		repaint();
	}

}
