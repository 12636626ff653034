package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.OptionsTest.DOWN;
import static unnamed.OptionsTest.FIRE;
import static unnamed.OptionsTest.LEFT_SOFT;
import static unnamed.OptionsTest.RIGHT_SOFT;
import static unnamed.OptionsTest.UP;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.lanneria.realreplay.RealReplayMIDlet;

/**
 * The race canvas as the MIDlet starts it for a recorded race, its keys and race menu, and the
 * race result.
 */
public class RaceTest {

	@Test
	public void zoomDebugBoxCheckpointAndSetFinishLeadToTheUploadForm() throws Exception {
		Phone.run(RaceKeysScenario.class);
	}

	@Test
	public void raceMenuMainMenuReturnsToTheMainCanvasAndDropsTheTracks() throws Exception {
		Phone.run(MainMenuScenario.class);
	}

	@Test
	public void resultShowsWonForTheFasterRunAndLostForTheSlowerOne() throws Exception {
		Phone.run(ResultScenario.class);
	}

	@Test
	public void trailCountsEveryStepKeepsItsCursorAndItsLengthWhenRead() throws Exception {
		Phone.run(TrailScenario.class);
	}

	/**
	 * Starts a recorded race the way RaceScreen hands it on, once the connector has polled its first
	 * fix.
	 */
	static RaceCanvas startRecordedRace(Doubles.Source source) throws Exception {
		Settings.gameMode = 2;
		Settings.demoMode = false;
		Settings.playerTrack = new Trail();
		Settings.ghostTrack = new Trail();
		Settings.connector = new SensorConnector(new Doubles.Host(), source);
		Settings.connector.init();
		Settings.connector.start();
		final Object before = UiResources.display.getCurrent();
		((RealReplayMIDlet) StartupTest.field(before, "midlet")).switchScreen(2);
		assertTrue("race canvas and first fix", Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(UiResources.display.getCurrent() != before && Settings.connector.getLastPoint() != null);
			}
		}, 20));
		return (RaceCanvas) UiResources.display.getCurrent();
	}

	/** A source of three fixes one second and about 11 m apart. */
	static Doubles.Source fixes() {
		return new Doubles.Source(new GpsPoint[] { Doubles.point(52.5, 13.4, 100), Doubles.point(52.5001, 13.4, 101),
				Doubles.point(52.5002, 13.4, 102) });
	}

	/**
	 * Presses the keys on the display's event thread, as the phone does: MicroEmulator's repaint
	 * from another thread can meet its own paint dispatch and throw.
	 */
	static void press(final RaceCanvas race, final int[] keys) throws Exception {
		final Graphics g = Image.createImage(UiResources.screenWidth, UiResources.screenHeight).getGraphics();
		final Throwable[] thrown = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		UiResources.display.callSerially(new Runnable() {
			public void run() {
				try {
					race.paint(g);
					for (int i = 0; i < keys.length; i++) {
						race.keyPressed(keys[i]);
						race.paint(g);
					}
				} catch (Throwable t) {
					thrown[0] = t;
				}
				done.countDown();
			}
		});
		assertTrue("keys handled", done.await(20, TimeUnit.SECONDS));
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
	}

	static int zoom(RaceCanvas race) throws Exception {
		return ((Integer) StartupTest.field(race, "zoomLevel")).intValue();
	}

	public static class RaceKeysScenario implements Callable<Object> {
		public Object call() throws Exception {
			// the poll keeps handing out the first fix until the race has started
			Doubles.Source source = fixes();
			source.available = 1;
			RaceCanvas race = startRecordedRace(source);
			double grid = GpsPoint.gridSize;
			assertEquals(8, zoom(race));
			press(race, new int[] { UP, UP, UP });
			assertEquals(10, zoom(race));
			assertEquals(grid * 4, GpsPoint.gridSize, 1e-9);
			press(race, new int[] { DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN });
			assertEquals(1, zoom(race));
			assertEquals(grid / 128, GpsPoint.gridSize, 1e-9);

			press(race, new int[] { '1' });
			assertTrue(((Boolean) StartupTest.field(race, "showDebug")).booleanValue());
			press(race, new int[] { '1' });
			assertFalse(((Boolean) StartupTest.field(race, "showDebug")).booleanValue());

			// start, and a checkpoint asked for before the first point adds none
			int before = Settings.ghostTrack.size();
			press(race, new int[] { LEFT_SOFT, LEFT_SOFT });
			assertEquals(before, Settings.ghostTrack.size());
			// two more fixes: the track gets two points, short of the third that begins the replay
			source.available = 3;
			assertTrue("two track points", Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(Settings.playerTrack.size() == 2);
				}
			}, 20));
			int checkpoints = Settings.ghostTrack.size();
			press(race, new int[] { LEFT_SOFT });
			assertEquals(checkpoints + 1, Settings.ghostTrack.size());

			// race menu: Set finish, then Yes
			press(race, new int[] { RIGHT_SOFT, DOWN, FIRE, FIRE });
			Object upload = StartupTest.field(race, "currentState");
			assertTrue("upload form", upload instanceof RaceUploadScreen);
			assertEquals(1, ((RaceUploadScreen) upload).status);
			return null;
		}
	}

	public static class MainMenuScenario implements Callable<Object> {
		public Object call() throws Exception {
			RaceCanvas race = startRecordedRace(fixes());
			// race menu: Main menu, then Yes; once the canvas is left it is no longer painted
			press(race, new int[] { RIGHT_SOFT, DOWN, FIRE });
			race.keyPressed(FIRE);
			assertTrue("main canvas", Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(UiResources.display.getCurrent() instanceof MainCanvas);
				}
			}, 20));
			assertNull(Settings.playerTrack);
			assertNull(Settings.ghostTrack);
			assertFalse(Settings.connector.ready);
			return null;
		}
	}

	public static class TrailScenario implements Callable<Object> {
		public Object call() throws Exception {
			Settings.gameMode = 2;
			Trail trail = Doubles.trail(3, 0);
			assertEquals(GpsPoint.distance(trail.get(0), trail.get(2)), trail.length, 0.01);

			// the search cursor: a time with no segment keeps it, and clear() resets it
			assertEquals(20000L, trail.findSegment(10000L).time);
			assertEquals(20000L, trail.findSegment(12345L).time);
			assertEquals(2, trail.index);
			trail.clear();
			assertEquals(1, trail.index);
			assertNull(trail.findSegment(0L));

			// the binary form carries no length; the read trail keeps its summed one
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			Doubles.trail(3, 0).write(new DataOutputStream(bytes), true);
			Trail read = Trail.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
			assertEquals(3, read.size());
			assertTrue(read.length > 20);

			// a finished race's first point on an empty trail
			Settings.gameMode = 1;
			Settings.ghostTrack = Doubles.trail(2, 0);
			AthleteSprite.finished = true;
			try {
				assertTrue(new Trail().add(Doubles.point(52.5, 13.4, 1)));
			} finally {
				AthleteSprite.finished = false;
			}
			return null;
		}
	}

	static String[] result(int playerPoints, int enemyPoints) throws Exception {
		Settings.playerTrack = Doubles.trail(playerPoints, 0);
		Settings.enemyTrack = Doubles.trail(enemyPoints, 0);
		ResultScreen screen = new ResultScreen(new Doubles.Host());
		screen.onStart();
		Object box = StartupTest.field(screen, "resultDialog");
		Vector lines = (Vector) StartupTest.field(StartupTest.field(box, "body"), "lines");
		return new String[] { (String) StartupTest.field(box, "title"), lines.toString() };
	}

	public static class ResultScenario implements Callable<Object> {
		public Object call() throws Exception {
			String[] won = result(3, 4); // 20 s against 30 s
			assertEquals("You won!", won[0]);
			assertTrue(won[1], won[1].indexOf("Difference: -10 s") >= 0);
			String[] lost = result(4, 3);
			assertEquals("You lost", lost[0]);
			assertTrue(lost[1], lost[1].indexOf("Difference: 10 s") >= 0);
			return null;
		}
	}
}
