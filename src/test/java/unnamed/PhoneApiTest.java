/*
 * Exercises the phone APIs through real screens running inside Phone's class loader. The location
 * check is run twice: once with location.track naming the shared track file, and once with a
 * missing file. It expects status 2 with method 2 saved the first time, and status -2 with method
 * 0 the second time. The SMS scenario sets sms.outbox to a temporary file, types a name and number
 * through keys(), then reads back what was written.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The phone APIs behind the stand-ins: the location check, and sending an invitation by SMS.
 */
public class PhoneApiTest {

	@Test
	public void locationCheckAcceptsTheLocationApiOnlyWhileItIsInService() throws Exception {
		Phone.run(LocationCheckScenario.class);
	}

	@Test
	public void invitationIsSentBySmsAndAShortNumberIsRefused() throws Exception {
		Phone.run(SmsScenario.class);
	}

	public static class LocationCheckScenario implements Callable<Object> {
		public Object call() throws Exception {
			Doubles.Host host = new Doubles.Host();
			System.setProperty("location.track", new File("../stubs/track.txt").getAbsolutePath());
			Settings.locationMethod = 0;
			GpsCheckScreen check = new GpsCheckScreen(host);
			check.onStart();
			assertTrue(Phone.waitFor(Doubles.status(check, 2), 5));
			// After a passed check the method is 2; the Bluetooth choice stores 1 instead.
			assertEquals(2, Settings.locationMethod);
			assertEquals(1, host.saves);

			System.setProperty("location.track", "no-such-track.txt");
			Settings.locationMethod = 0;
			GpsCheckScreen outOfService = new GpsCheckScreen(host);
			outOfService.onStart();
			// With a track file that does not exist, the check ends in status -2 and the method
			// stays 0.
			assertTrue(Phone.waitFor(Doubles.status(outOfService, -2), 5));
			assertEquals(0, Settings.locationMethod);
			return null;
		}
	}

	/**
	 * Turns a string into key presses. 'v' sends Down, a space waits 1.5 s, and every other
	 * character is sent as its own key code with action 0. For example, "22 666 v" types the
	 * letters of "Bo" with a pause after each letter, then moves down to the number field.
	 */
	static void keys(BackgroundTask screen, String keys) throws Exception {
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			if (c == 'v') {
				screen.onKey(-2, Canvas.DOWN);
			} else if (c == ' ') {
				Thread.sleep(1500); // lets a multi-tap letter settle
			} else {
				screen.onKey(c, 0);
			}
		}
	}

	public static class SmsScenario implements Callable<Object> {
		public Object call() throws Exception {
			File outbox = File.createTempFile("outbox", ".txt");
			System.setProperty("sms.outbox", outbox.getAbsolutePath());
			Settings.playerName = "Ann";
			Doubles.Host host = new Doubles.Host();
			SmsScreen sms = new SmsScreen(host, "Lakeside");
			sms.onStart();
			sms.onBack(); // to the form
			keys(sms, "22 666 v*4912345678");
			sms.onBack();
			// Status 6 is reached once the message has been written to the outbox.
			assertTrue(Phone.waitFor(Doubles.status(sms, 6), 5));
			String sent = new String(Files.readAllBytes(outbox.toPath()), "UTF-8");
			assertTrue(sent, sent.startsWith("sms://+4912345678\t"));
			assertTrue(sent, sent.indexOf("Bo") > 0 && sent.indexOf("Lakeside") > 0 && sent.indexOf("Ann") > 0);

			SmsScreen invalid = new SmsScreen(host, "Lakeside");
			invalid.onStart();
			invalid.onBack();
			keys(invalid, "v123");
			invalid.onBack();
			// A three-digit number leaves the form in status 3, and the outbox still holds only
			// the first message.
			assertEquals(3, invalid.status);
			assertEquals(1, Files.readAllLines(outbox.toPath()).size());
			return null;
		}
	}
}
