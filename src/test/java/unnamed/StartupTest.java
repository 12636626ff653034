package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartupTest {

	@Test
	public void suiteStartsAndReachesTheMainMenu() throws Exception {
		Phone.run(MainMenuScenario.class);
	}

	public static class MainMenuScenario implements Callable<Object> {
		public Object call() throws Exception {
			final MainCanvas canvas = (MainCanvas) UiResources.display.getCurrent();
			assertTrue(Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(canvas.ready);
				}
			}, 10));
			assertEquals("", Messages.getError());
			assertEquals("Start race", Messages.get("START_RACE"));
			assertNotNull(UiResources.iconX);
			assertTrue(UiResources.checkboxImage.getHeight() <= UiResources.lineHeight);
			// the first-start warning is up; the left soft key pages and dismisses it
			assertNotNull(field(canvas, "warningDialog"));
			for (int i = 0; i < 10 && field(canvas, "warningDialog") != null; i++) {
				canvas.keyPressed(-6);
			}
			assertNull(field(canvas, "warningDialog"));
			assertFalse(Settings.warningsEnabled);
			// Help -> Overview opens its dialog; the right soft key returns to the menu
			Menu menu = (Menu) field(canvas, "menu");
			Graphics g = Image.createImage(UiResources.screenWidth, UiResources.screenHeight).getGraphics();
			canvas.paint(g);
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

	static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
