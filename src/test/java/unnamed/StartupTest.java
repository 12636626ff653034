/*
 * Runs start-up and UI widget scenarios on the emulated phone. Private fields are read through
 * field(), which ServerTest also uses. The main-menu scenario drives MainCanvas through keyPressed
 * and paint with key codes: -6 for the left soft key, -7 for the right, -5 for select. The
 * platform test changes the emulator's own properties from outside the MIDlet's class loader and
 * restores them in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

import com.lanneria.realreplay.RealReplayMIDlet;

public class StartupTest {

	@Test
	public void suiteStartsAndReachesTheMainMenu() throws Exception {
		Phone.run(MainMenuScenario.class);
	}

	@Test
	public void platformDetectionGoesOnWithoutThePlatformProperty() throws Exception {
		// the emulator's properties, as the suite's classes read them, outside its class loader
		Phone.start();
		// setProperty returns the previous value, which is restored afterwards.
		String platform = MIDletSystemProperties.setProperty("microedition.platform", null);
		try {
			Phone.run(NoPlatformScenario.class);
		} finally {
			MIDletSystemProperties.setProperty("microedition.platform", platform);
		}
	}

	@Test
	public void menuWithNoVisibleRowIgnoresSelectAndActivate() throws Exception {
		Phone.run(HiddenRowsScenario.class);
	}

	@Test(timeout = 20000)
	public void dialogTextWrapsWideCharactersAndPagesOneLine() throws Exception {
		Phone.run(WrappedTextScenario.class);
	}

	public static class MainMenuScenario implements Callable<Object> {
		public Object call() throws Exception {
			// The MIDlet has put its MainCanvas on the display; its ready flag is polled until
			// start-up finishes.
			final MainCanvas canvas = (MainCanvas) UiResources.display.getCurrent();
			assertTrue(Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(canvas.ready);
				}
			}, 10));
			// After start-up, no error message is pending.
			assertEquals("", Messages.getError());
			assertEquals("Start race", Messages.get("START_RACE"));
			assertNotNull(UiResources.iconX);
			assertTrue(UiResources.checkboxImage.getHeight() <= UiResources.lineHeight);
			// the first-start warning is up; the left soft key pages and dismisses it
			assertNotNull(field(canvas, "warningDialog"));
			// At most ten presses, so a dialog that never closes fails the assertion instead of
			// looping.
			for (int i = 0; i < 10 && field(canvas, "warningDialog") != null; i++) {
				canvas.keyPressed(-6);
			}
			assertNull(field(canvas, "warningDialog"));
			// Dismissing the first-start warning turns warnings off.
			assertFalse(Settings.warningsEnabled);
			// Help -> Overview opens its dialog; the right soft key returns to the menu
			Menu menu = (Menu) field(canvas, "menu");
			Graphics g = Image.createImage(UiResources.screenWidth, UiResources.screenHeight).getGraphics();
			canvas.paint(g);
			// Item 55 is selected directly, without scrolling to it.
			menu.select(55);
			canvas.keyPressed(-5);
			canvas.paint(g);
			canvas.keyPressed(-5);
			Object screen = field(canvas, "currentScreen");
			assertTrue(screen instanceof Dialog);
			canvas.keyPressed(-7);
			assertNull(field(canvas, "currentScreen"));
			return null;
		}
	}

	public static class NoPlatformScenario implements Callable<Object> {
		public Object call() throws Exception {
			assertNull(System.getProperty("microedition.platform"));
			// detectPlatform is private and static, so it is invoked reflectively with a null
			// target.
			Method detect = RealReplayMIDlet.class.getDeclaredMethod("detectPlatform", new Class[0]);
			detect.setAccessible(true);
			detect.invoke(null, new Object[0]);
			// With no platform property, detection completes and leaves s65Platform false.
			assertFalse(UiResources.s65Platform);
			return null;
		}
	}

	public static class HiddenRowsScenario implements Callable<Object> {
		public Object call() throws Exception {
			Menu menu = new Menu(1, 1, "", "");
			menu.addItem(new TextItem(7, true, "Row", -1));
			// The only row, item 7, is hidden, so the menu has no visible row.
			menu.setItemVisible(7, false);
			menu.getBounds();
			// With nothing visible, both handleKey and activate return -1.
			assertEquals(-1, menu.handleKey(2));
			assertEquals(-1, menu.activate());
			return null;
		}
	}

	public static class WrappedTextScenario implements Callable<Object> {
		public Object call() throws Exception {
			// characters wider than the width still wrap, and the wrapping ends
			assertEquals(2, new WrappedText("WWW", 1, 0).lineCount());
			// room for one line: paging steps one line down
			WrappedText oneLine = new WrappedText("one\ntwo\nthree", 200, UiResources.lineHeight);
			assertTrue(oneLine.canScroll(true));
			oneLine.scroll(true);
			// One paging step moves scrollOffset by exactly one line.
			assertEquals(new Integer(1), field(oneLine, "scrollOffset"));
			// no paging: every line is drawn and nothing scrolls
			assertFalse(new WrappedText("one\ntwo", 200, 0).canScroll(true));
			return null;
		}
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the owner's own class, not its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
