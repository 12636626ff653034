package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.lanneria.realreplay.RealReplayMIDlet;

/**
 * The position sources (GpsReceiver over a stream connection, LocationTracker over the location
 * stand-in) and the SensorConnector that owns them during a race.
 */
public class SensorTest {

	@Test
	public void receiverReportsOpenThenFirstFixWithTheParsedPosition() throws Exception {
		Phone.run(ReceiverScenario.class);
	}

	@Test
	public void receiverThatCannotConnectReportsFailure() throws Exception {
		Phone.run(UnreachableReceiverScenario.class);
	}

	@Test
	public void locationTrackerDeliversTheStandInsPosition() throws Exception {
		Phone.run(LocationScenario.class);
	}

	@Test
	public void locationTrackerLostAndRestoredDeliversAgain() throws Exception {
		Phone.run(LostLocationScenario.class);
	}

	@Test
	public void connectorAddsNewFixesAndBeginsTheReplayAtTheThirdPoint() throws Exception {
		Phone.run(TrackingScenario.class);
	}

	@Test
	public void silentReceiverBecomesRetryingThenGivenUpEvents() throws Exception {
		Phone.run(LostReceiverScenario.class);
	}

	static final String SENTENCE = "GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W";

	/** The sentence with its checksum, or with a wrong one. */
	static byte[] nmea(String body, boolean validChecksum) throws Exception {
		// The NMEA checksum is the XOR of every character between '$' and '*'.
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		if (!validChecksum) {
			// Flipping the lowest bit always gives a value that differs from the correct checksum,
			// so the sentence is still well formed but must be rejected.
			checksum ^= 1;
		}
		// OR-ing in 0x100 forces three hex digits, so substring(1) keeps two and zero-pads: a
		// checksum of 0x0A gives "10a", then "0a", then "0A".
		String hex = Integer.toHexString(0x100 | checksum).substring(1).toUpperCase();
		return ("$" + body + "*" + hex + "\r\n").getBytes("US-ASCII");
	}

	static ServerSocket device() throws Exception {
		// Port 0 lets the system choose a free port, bound to loopback with a backlog of one.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// The receiver reads this URL when it opens, so it must be set before gps.open().
		Settings.receiverUrl = "socket://127.0.0.1:" + server.getLocalPort();
		return server;
	}

	/**
	 * Wraps task.saw in a Callable so Phone.waitFor can poll it until the code appears.
	 */
	static Callable<Boolean> saw(final Doubles.Task task, final int code) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(task.saw(code));
			}
		};
	}

	public static class ReceiverScenario implements Callable<Object> {
		public Object call() throws Exception {
			ServerSocket server = device();
			GpsReceiver gps = new GpsReceiver();
			Doubles.Task task = new Doubles.Task();
			gps.listener = task;
			gps.open();
			// The receiver connects during open(), so the open code is awaited only after the
			// connection is accepted.
			Socket device = server.accept();
			assertTrue(Phone.waitFor(saw(task, 1), 5));
			gps.start();
			OutputStream out = device.getOutputStream();
			out.write(nmea(SENTENCE, false));
			// "ZZ" is not hex, unlike the wrong but valid checksum just above.
			out.write(("$" + SENTENCE + "*ZZ\r\n").getBytes("US-ASCII"));
			out.flush();
			// Neither a missing fix nor a lost connection can be waited for, so a fixed pause
			// gives the receiver time to read both lines first.
			Thread.sleep(1000);
			assertFalse("a sentence with a wrong checksum is no fix", task.saw(2));
			assertFalse("a checksum that is not hex loses no connection", task.saw(-3));
			// the newest line's checksum is cut short; the sentence before it still counts
			out.write(nmea(SENTENCE, true));
			// Only one digit follows '*'.
			out.write(("$" + SENTENCE + "*4\r\n").getBytes("US-ASCII"));
			out.flush();
			assertTrue(Phone.waitFor(saw(task, 2), 5));
			// The first recorded code is 1, so the open report comes before the fix.
			assertEquals(new Integer(1), task.codes.elementAt(0));
			GpsPoint fix = gps.getFix();
			// NMEA gives ddmm.mmmm: 4807.0380 is 48 degrees plus 7.038 minutes, which is 48 +
			// 7.038/60 ≈ 48.1173; N keeps it positive.
			assertEquals(48 + 7.038 / 60, fix.latitude, 1e-6);
			// 01131.0000 is 11 degrees plus 31 minutes, which is ≈ 11.5167; E keeps it positive.
			assertEquals(11 + 31.0 / 60, fix.longitude, 1e-6);
			assertTrue(fix.isValid());
			gps.stop();
			device.close();
			server.close();
			return null;
		}
	}

	public static class UnreachableReceiverScenario implements Callable<Object> {
		public Object call() throws Exception {
			// Closing the socket right away leaves receiverUrl pointing at a port nobody listens
			// on, so the connect fails.
			device().close();
			GpsReceiver gps = new GpsReceiver();
			Doubles.Task task = new Doubles.Task();
			gps.listener = task;
			gps.open();
			assertTrue(Phone.waitFor(saw(task, -1), 5));
			// A failed connect must not also report an open.
			assertFalse(task.saw(1));
			return null;
		}
	}

	public static class LocationScenario implements Callable<Object> {
		public Object call() throws Exception {
			System.setProperty("location.track", new File("../stubs/track.txt").getAbsolutePath());
			LocationTracker tracker = new LocationTracker();
			Doubles.Task task = new Doubles.Task();
			tracker.listener = task;
			tracker.open();
			assertTrue(Phone.waitFor(saw(task, 1), 5));
			tracker.start();
			assertTrue(Phone.waitFor(saw(task, 2), 5));
			GpsPoint fix = tracker.getFix();
			assertEquals(52.5163, fix.latitude, 1e-3);
			assertEquals(13.3777, fix.longitude, 1e-3);
			assertTrue(fix.isValid());
			tracker.stop();

			System.setProperty("location.track", "no-such-track.txt");
			LocationTracker none = new LocationTracker();
			Doubles.Task noneTask = new Doubles.Task();
			none.listener = noneTask;
			none.open();
			assertTrue(Phone.waitFor(saw(noneTask, -1), 5));
			// as when a race is left with no provider, after the retries gave up
			new SensorConnector(new Doubles.Host(), none).stop();
			return null;
		}
	}

	public static class LostLocationScenario implements Callable<Object> {
		public Object call() throws Exception {
			// Working on a temporary copy lets the file be renamed away without touching the
			// shared stub track.
			File track = File.createTempFile("track", ".txt");
			File away = new File(track.getPath() + ".away");
			Files.copy(new File("../stubs/track.txt").toPath(), track.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.setProperty("location.track", track.getAbsolutePath());
			LocationTracker tracker = new LocationTracker();
			final Doubles.Host host = new Doubles.Host();
			final SensorConnector connector = new SensorConnector(host, tracker);
			connector.init();
			connector.connect();
			connector.start();
			assertTrue(Phone.waitFor(hasPoint(connector), 5));
			assertTrue(track.renameTo(away));
			assertTrue(Phone.waitFor(hostSaw(host, 5), 5));
			// Once the file is back, a later attempt can get a provider again; event 6 is awaited
			// with a longer limit.
			assertTrue(away.renameTo(track));
			assertTrue(Phone.waitFor(hostSaw(host, 6), 10));
			final long restored = System.currentTimeMillis();
			assertTrue("fixes come again after the restore", Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(connector.getLastPoint().timeMillis > restored);
				}
			}, 5));
			connector.stop();
			track.delete();
			return null;
		}
	}

	static Callable<Boolean> hasPoint(final SensorConnector connector) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(connector.getLastPoint() != null);
			}
		};
	}

	static Callable<Boolean> hostSaw(final Doubles.Host host, final int event) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(host.events.contains(new Integer(event)));
			}
		};
	}

	public static class TrackingScenario implements Callable<Object> {
		public Object call() throws Exception {
			// These static settings are read when RaceCanvas and the connector run, so they are
			// set first.
			Settings.gameMode = 2;
			Settings.demoMode = false;
			Settings.playerTrack = null;
			Settings.ghostTrack = null;
			// the second fix is the first again (not newer), so only three points are added
			Doubles.Source source = new Doubles.Source(new GpsPoint[] { Doubles.point(52.5, 13.4, 100),
					Doubles.point(52.5, 13.4, 100), Doubles.point(52.5001, 13.4, 101), Doubles.point(52.5002, 13.4, 102) });
			final SensorConnector connector = new SensorConnector(new Doubles.Host(), source);
			connector.init();
			Settings.connector = connector;
			RaceCanvas game = new RaceCanvas((RealReplayMIDlet) MIDletBridge.getCurrentMIDlet());
			game.startRace();
			// Before any fix arrives, the replay has not begun.
			assertFalse(RaceCanvas.replayStarted);
			// The game is attached to the connector before start(), so the first fixes already
			// reach it.
			connector.startTracking(game);
			connector.start();
			assertTrue(Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(RaceCanvas.replayStarted);
				}
			}, 8));
			// The pause lets the last fix arrive after the replay has begun.
			Thread.sleep(2000);
			// Four fixes less the one duplicate leaves three track points.
			assertEquals(3, Settings.playerTrack.size());
			// The last point was made with time 102, which becomes 102000 ms.
			assertEquals(102000L, connector.getLastPoint().timeMillis);
			connector.stop();
			// stop() also clears the ready flag.
			assertFalse(connector.ready);
			return null;
		}
	}

	public static class LostReceiverScenario implements Callable<Object> {
		public Object call() throws Exception {
			ServerSocket server = device();
			GpsReceiver gps = new GpsReceiver();
			final Doubles.Host host = new Doubles.Host();
			final SensorConnector connector = new SensorConnector(host, gps);
			connector.init();
			gps.open();
			Socket device = server.accept();
			gps.start();
			connector.start();
			// A single valid sentence is enough to give the connector a point.
			device.getOutputStream().write(nmea(SENTENCE, true));
			assertTrue(Phone.waitFor(hasPoint(connector), 5));
			// the receiver falls silent and cannot be reached again
			server.close();
			// Retries take time, so the limit for the given-up event 7 is much longer than
			// elsewhere.
			assertTrue(Phone.waitFor(hostSaw(host, 7), 45));
			int retrying = host.events.indexOf(new Integer(5));
			// The retrying event 5 must be recorded, and recorded before event 7.
			assertTrue(retrying >= 0 && retrying < host.events.indexOf(new Integer(7)));
			// The receiver counts five retries before it gives up.
			assertEquals(5, gps.retries);
			connector.stop();
			device.close();
			return null;
		}
	}
}
