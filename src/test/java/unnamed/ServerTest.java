package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.GameServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Uploading a track, then the handshake, track list, race list and race data, and an error reply
 * and an empty one, each through the game's screens and HttpSender against the game server
 * stand-in.
 */
public class ServerTest {

	@Test
	public void uploadedTrackComesBackThroughHandshakeTrackListAndRaceData() throws Exception {
		Phone.run(RoundTripScenario.class);
	}

	@Test
	public void errorReplyReachesTheScreenAsTheFailureText() throws Exception {
		Phone.run(ErrorReplyScenario.class);
	}

	@Test
	public void emptyReplyIsAnErrorAndTheNextRequestStillGoesOut() throws Exception {
		// Port 0 gives a free loopback port; the handler answers every request the same way.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The declared content length is exactly 2, so the two zero bytes are the whole
				// body.
				exchange.sendResponseHeaders(200, 2);
				exchange.getResponseBody().write(new byte[2]); // a reply of length 0
				exchange.close();
			}
		});
		empty.start();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", Integer.toString(empty.getAddress().getPort()));
		try {
			Phone.run(EmptyReplyScenario.class);
		} finally {
			System.setProperty("http.proxyPort", port);
			empty.stop(0);
		}
	}

	private static GameServer server;

	/** The stand-in runs beside the emulator, outside the MIDlet's class loader. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Binding port 0 and closing the socket yields a free port number for GameServer.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		server = new GameServer();
		server.start(port);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	public static class RoundTripScenario implements Callable<Object> {
		public Object call() throws Exception {
			final Doubles.Host host = new Doubles.Host();
			Settings.trackType = 3;
			Settings.gameMode = 2;
			// The uploaded player track has four points; the ghost track has two.
			Settings.playerTrack = Doubles.trail(4, 100);
			Settings.ghostTrack = Doubles.trail(2, 0);
			RaceUploadScreen upload = new RaceUploadScreen(host);
			upload.onStart();
			upload.onBack();
			// The upload screen must reach status 6 before the race part begins.
			assertTrue(Phone.waitFor(Doubles.status(upload, 6), 10));

			Settings.gameMode = 1;
			Settings.alwaysUseTrackType = true;
			Settings.locationMethod = 2;
			// The race screen takes its connector from Settings; a one-point source is enough
			// here.
			Settings.connector = new SensorConnector(host, new Doubles.Source(new GpsPoint[] { Doubles.point(52.5, 13.4, 1) }));
			RaceScreen race = new RaceScreen(host);
			race.onStart();
			assertTrue("track list", Phone.waitFor(Doubles.status(race, 11), 10));
			race.onBack();
			assertTrue("race list", Phone.waitFor(Doubles.status(race, 13), 10));
			// a race the server has no data for: the notice shows over the race list
			ScrollList races = (ScrollList) StartupTest.field(race, "enemyMenu");
			races.addItemPair(new Integer(9999), "Nobody", "0:01");
			// Scrolls down to the added entry.
			races.scroll(true);
			race.onBack();
			assertTrue("no race data", Phone.waitFor(Doubles.status(race, 17), 10));
			// Paints the screen onto an image and counts pixels whose RGB, alpha ignored, is not
			// white, to show the notice drew something.
			Image screen = Image.createImage(UiResources.screenWidth, UiResources.screenHeight);
			race.onPaint(screen.getGraphics());
			int[] pixels = new int[UiResources.screenWidth * UiResources.screenHeight];
			screen.getRGB(pixels, 0, UiResources.screenWidth, 0, 0, UiResources.screenWidth, UiResources.screenHeight);
			int drawn = 0;
			for (int i = 0; i < pixels.length; i++) {
				if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
					drawn++;
				}
			}
			assertTrue(drawn > 0);
			race.onUpdate(); // back to the race list
			// Scrolls back to the first entry before asking again.
			races.scroll(false);
			race.onBack();
			assertTrue(Phone.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return Boolean.valueOf(host.events.contains(new Integer(1)));
				}
			}, 10));
			// The uploaded four-point player track comes back as the enemy track: 30000 ms from
			// first to last point, ending at 52.5003.
			assertEquals(2, Settings.ghostTrack.size());
			assertEquals(4, Settings.enemyTrack.size());
			assertEquals(30000L, Settings.enemyTrack.getLast().timeMillis - Settings.enemyTrack.get(0).timeMillis);
			assertEquals(52.5003, Settings.enemyTrack.getLast().latitude, 1e-6);
			Settings.connector.stop();
			return null;
		}
	}

	public static class EmptyReplyScenario implements Callable<Object> {
		public Object call() throws Exception {
			HttpSender sender = new HttpSender();
			Doubles.Task first = new Doubles.Task();
			Doubles.Task second = new Doubles.Task();
			// open() is given the first task, and the first request is queued with that same task.
			sender.open(first);
			sender.enqueue(new byte[] { 2 }, first);
			// The empty reply ends with code -2.
			assertTrue(Phone.waitFor(SensorTest.saw(first, -2), 10));
			// The second request is sent after the failure and gets its own -2, so the sender
			// keeps serving its queue.
			sender.enqueue(new byte[] { 2 }, second);
			assertTrue(Phone.waitFor(SensorTest.saw(second, -2), 10));
			return null;
		}
	}

	public static class ErrorReplyScenario implements Callable<Object> {
		public Object call() throws Exception {
			Settings.gameMode = 1;
			Settings.version = 4242; // no such track
			Settings.playerTrack = Doubles.trail(3, 0);
			Settings.enemyTrack = Doubles.trail(3, 0);
			ResultScreen result = new ResultScreen(new Doubles.Host());
			result.onStart();
			result.onBack(); // asks whether to upload
			result.onBack(); // agrees
			assertTrue(Phone.waitFor(Doubles.status(result, 5), 10));
			// The error code and the server's text both reach the result screen.
			assertEquals(-2, result.taskCode);
			assertEquals("unknown track", result.text);
			return null;
		}
	}
}
