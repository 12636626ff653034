package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.lanneria.realreplay.RealReplayMIDlet;

/**
 * The main menu's options and the start of a race without a location method, driven by keys on
 * the main canvas. Each saved setting is checked by loading the settings store again.
 */
public class OptionsTest {

	@Test
	public void playerNameTypedWithMultiTapIsSavedAndLoadedBack() throws Exception {
		Phone.run(PlayerNameScenario.class);
	}

	@Test
	public void trackTypeAndAlwaysUseAreSavedAndAlwaysUseSkipsTheTrackTypeScreen() throws Exception {
		Phone.run(TrackTypeScenario.class);
	}

	@Test
	public void soundAndVibrationItemsFlipTheirSettingAndSaveIt() throws Exception {
		Phone.run(ToggleScenario.class);
	}

	@Test
	public void raceWithoutLocationMethodShowsTheMessageAndOkReturnsToTheMenu() throws Exception {
		Phone.run(NoLocationScenario.class);
	}

	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** The main canvas once it is ready, with the first-start warning dismissed. */
	static MainCanvas mainCanvas() throws Exception {
		final MainCanvas canvas = (MainCanvas) UiResources.display.getCurrent();
		assertTrue(Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(canvas.ready);
			}
		}, 10));
		for (int i = 0; i < 10 && StartupTest.field(canvas, "warningDialog") != null; i++) {
			canvas.keyPressed(LEFT_SOFT);
		}
		// back to the top level of the main menu
		while (((Menu) StartupTest.field(canvas, "menu")).hasOpenSubMenu()) {
			press(canvas, new int[] { RIGHT_SOFT });
		}
		return canvas;
	}

	/** Presses each key and paints after it, as the menus lay out their rows when painted. */
	static void press(MainCanvas canvas, int[] keys) {
		Graphics g = Image.createImage(UiResources.screenWidth, UiResources.screenHeight).getGraphics();
		canvas.paint(g);
		for (int i = 0; i < keys.length; i++) {
			canvas.keyPressed(keys[i]);
			canvas.paint(g);
		}
	}

	/** Opens Options from the main menu and selects the row with the given id there. */
	static Menu openOptions(MainCanvas canvas, int id) throws Exception {
		Menu menu = (Menu) StartupTest.field(canvas, "menu");
		menu.select(54);
		press(canvas, new int[] { FIRE });
		Menu options = (Menu) ((Vector) StartupTest.field(menu, "subMenus")).elementAt(0);
		options.select(id);
		return options;
	}

	static void loadSettings() throws Exception {
		Method load = RealReplayMIDlet.class.getDeclaredMethod("loadSettings", new Class[0]);
		load.setAccessible(true);
		load.invoke(null, new Object[0]);
	}

	public static class PlayerNameScenario implements Callable<Object> {
		public Object call() throws Exception {
			MainCanvas canvas = mainCanvas();
			Settings.playerName = "X";
			openOptions(canvas, 300);
			press(canvas, new int[] { FIRE, RIGHT_SOFT }); // Player settings, then clear the field
			assertTrue(StartupTest.field(canvas, "currentScreen") instanceof PlayerSettingsScreen);
			press(canvas, new int[] { '2', '2' });
			Thread.sleep(1500); // lets the multi-tap letter settle
			press(canvas, new int[] { '6', '6', '6' });
			Thread.sleep(1500);
			// 's', the fourth letter of 7, cancelled; then a space on 0, cancelled too
			press(canvas, new int[] { '7', '7', '7', '7', RIGHT_SOFT, '0', RIGHT_SOFT });
			press(canvas, new int[] { FIRE });
			assertNull(StartupTest.field(canvas, "currentScreen"));
			assertEquals("Bo", Settings.playerName);
			Settings.playerName = "X";
			loadSettings();
			assertEquals("Bo", Settings.playerName);
			return null;
		}
	}

	public static class TrackTypeScenario implements Callable<Object> {
		public Object call() throws Exception {
			MainCanvas canvas = mainCanvas();
			Settings.trackType = 1;
			Settings.alwaysUseTrackType = false;
			Settings.locationMethod = 0;
			openOptions(canvas, 301);
			// Track type: the next type, then "Always use" on, then OK
			press(canvas, new int[] { FIRE, RIGHT, DOWN, FIRE, DOWN, FIRE });
			assertNull(StartupTest.field(canvas, "currentScreen"));
			assertEquals(2, Settings.trackType);
			assertTrue(Settings.alwaysUseTrackType);
			Settings.trackType = 1;
			Settings.alwaysUseTrackType = false;
			loadSettings();
			assertEquals(2, Settings.trackType);
			assertTrue(Settings.alwaysUseTrackType);

			press(canvas, new int[] { RIGHT_SOFT });
			((Menu) StartupTest.field(canvas, "menu")).select(52);
			press(canvas, new int[] { FIRE });
			RaceScreen race = (RaceScreen) StartupTest.field(canvas, "currentScreen");
			assertNull(StartupTest.field(race, "trackTypeScreen"));
			assertEquals(2, race.status); // went on to the location check
			press(canvas, new int[] { FIRE });
			Settings.alwaysUseTrackType = false;
			return null;
		}
	}

	public static class ToggleScenario implements Callable<Object> {
		public Object call() throws Exception {
			MainCanvas canvas = mainCanvas();
			boolean sound = Settings.soundOn;
			boolean vibration = Settings.vibrationOn;
			Menu options = openOptions(canvas, 304);
			press(canvas, new int[] { FIRE });
			assertEquals(!sound, Settings.soundOn);
			assertEquals(!sound, ((ToggleRow) options.findItem(304)).toggled);
			Settings.soundOn = sound;
			loadSettings();
			assertEquals(!sound, Settings.soundOn);
			press(canvas, new int[] { DOWN, FIRE });
			assertEquals(!vibration, Settings.vibrationOn);
			Settings.vibrationOn = vibration;
			loadSettings();
			assertEquals(!vibration, Settings.vibrationOn);
			return null;
		}
	}

	public static class NoLocationScenario implements Callable<Object> {
		public Object call() throws Exception {
			MainCanvas canvas = mainCanvas();
			Settings.alwaysUseTrackType = false;
			Settings.locationMethod = 0;
			((Menu) StartupTest.field(canvas, "menu")).select(53);
			press(canvas, new int[] { FIRE });
			RaceScreen race = (RaceScreen) StartupTest.field(canvas, "currentScreen");
			assertTrue(StartupTest.field(race, "trackTypeScreen") instanceof TrackTypeScreen);
			press(canvas, new int[] { FIRE }); // OK on the track type screen
			assertTrue(Phone.waitFor(Doubles.status(race, 2), 5));
			assertEquals(Messages.get("E_NOLOC"), StartupTest.field(StartupTest.field(race, "message"), "title"));
			press(canvas, new int[] { FIRE });
			assertNull(StartupTest.field(canvas, "currentScreen"));
			return null;
		}
	}
}
