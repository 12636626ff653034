package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.OptionsTest.DOWN;
import static unnamed.OptionsTest.FIRE;
import static unnamed.OptionsTest.UP;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu: No goes back to the menu, Yes ends the MIDlet. It ends the suite, so
 * it runs in a test JVM of its own.
 */
public class ExitTest {

	@Test
	public void exitNoReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
		final MIDlet midlet = Phone.start();
		Phone.run(ExitScenario.class);
		// the MIDlet's context is gone once it has notified that it is destroyed
		assertTrue(Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(MIDletBridge.getMIDletContext(midlet) == null);
			}
		}, 5));
	}

	public static class ExitScenario implements Callable<Object> {
		public Object call() throws Exception {
			MainCanvas canvas = OptionsTest.mainCanvas();
			Menu menu = (Menu) StartupTest.field(canvas, "menu");
			menu.select(56);
			OptionsTest.press(canvas, new int[] { FIRE, DOWN, FIRE }); // Exit, No
			assertFalse(menu.hasOpenSubMenu());
			assertTrue(UiResources.display.getCurrent() == canvas);
			menu.select(56);
			OptionsTest.press(canvas, new int[] { FIRE, UP });
			canvas.keyPressed(FIRE); // Yes
			return null;
		}
	}
}
