/*
 * Tests the Bluetooth receiver choice against BlueCove's emulated radio. Before the tests run, one
 * emulator server and two device JVMs are started: a GPS device that reads a track file, and a
 * phone that is only discoverable. Each child is released only once it prints "ready". This JVM is
 * then pointed at the same registry port. Each test drives a BluetoothScreen inside Phone's class
 * loader and checks the resulting status and Settings, and every child process is destroyed after
 * the class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Choosing the Bluetooth GPS receiver on BlueCove's emulated radio, which runs with the GPS
 * receiver stand-in and a phone without a serial port service in JVMs of their own.
 */
public class BluetoothTest {

	static final String GPS = "0B1000000001";
	static final String PHONE = "0B1000000002";

	/**
	 * Holds every process that start() launches, so that stopRadio() can destroy all of them.
	 */
	private static final List<Process> processes = new ArrayList<Process>();

	@BeforeClass
	public static void startRadio() throws Exception {
		// The temporary file only reserves a unique name; deleting it and creating a directory
		// there gives a fresh working directory for the children.
		File dir = File.createTempFile("radio", "");
		dir.delete();
		dir.mkdirs();
		// Written into the directory that start() uses as every child's working directory; the
		// inquiry lasts 2 s with no random delay, and each address gets a device name.
		FileWriter properties = new FileWriter(new File(dir, "bluecove.emulator.properties"));
		properties.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n" + GPS + ".deviceName=GPS receiver\n"
				+ PHONE + ".deviceName=Other phone\n");
		properties.close();
		// Binding port 0 gets a free port from the system, and the socket is closed so the server
		// can take the port.
		ServerSocket probe = new ServerSocket(0);
		String port = Integer.toString(probe.getLocalPort());
		probe.close();
		// For the server the main class is passed as the options string; it splits into one token,
		// which gives java -cp <classpath> com.intel.bluetooth.emu.EmuServer --port <port>.
		start(dir, "com.intel.bluetooth.emu.EmuServer", "--port", port);
		// Up to 100 tries 100 ms apart, about 10 s, after which the setup goes on whether or not
		// the server answers.
		for (int i = 0; i < 100 && !listening(Integer.parseInt(port)); i++) {
			Thread.sleep(100);
		}
		String emulator = "-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=" + port;
		awaitReady(start(dir, emulator + " -Dbluecove.deviceAddress=" + GPS, "stubs.GpsDevice",
				new File("../stubs/track.txt").getAbsolutePath()));
		awaitReady(start(dir, emulator + " -Dbluecove.deviceAddress=" + PHONE, SilentPhone.class.getName()));
		// These are set in this JVM so the screen under test uses the emulator stack on the same
		// registry port as the children.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
	}

	@AfterClass
	public static void stopRadio() {
		for (Process p : processes) {
			p.destroy();
		}
	}

	private static Process start(File dir, String options, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// Blank tokens are dropped, so an empty options string or a double space adds no empty
		// argument.
		for (String option : options.split(" ")) {
			if (option.length() > 0) {
				command.add(option);
			}
		}
		for (String arg : mainAndArgs) {
			command.add(arg);
		}
		// Standard error is merged into standard output, so awaitReady() sees the child's output
		// in a single stream.
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		processes.add(p);
		return p;
	}

	private static boolean listening(int port) {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void awaitReady(Process p) throws Exception {
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Blocks with no timeout until a line containing "ready" appears, or until the child's
		// output ends.
		while ((line = out.readLine()) != null && line.indexOf("ready") < 0) {
		}
	}

	/** A phone on the radio that offers no service. */
	public static class SilentPhone {
		public static void main(String[] args) throws Exception {
			// GIAC makes the phone visible to a general inquiry; because it registers no service,
			// the service search on it fails.
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
			System.out.println("phone ready");
			// Keeps the device on the radio until stopRadio() destroys the process.
			Thread.sleep(Long.MAX_VALUE);
		}
	}

	@Test
	public void choosingTheReceiverStoresItsUrlNameAndPlatform() throws Exception {
		Phone.run(ChooseReceiverScenario.class);
	}

	@Test
	public void deviceWithoutTheSerialPortServiceIsRefused() throws Exception {
		Phone.run(NoServiceScenario.class);
	}

	/** Finds the devices, then moves the cursor to the one with the given name and confirms it. */
	static BluetoothScreen choose(Doubles.Host host, String name) throws Exception {
		final BluetoothScreen screen = new BluetoothScreen(host);
		screen.onStart();
		// Status 2 is the device list; the inquiry must finish within 15 s.
		assertTrue("device list", Phone.waitFor(Doubles.status(screen, 2), 15));
		ScrollList devices = (ScrollList) StartupTest.field(screen, "devices");
		assertEquals(2, devices.size());
		// Moves down at most once per entry until the named device is selected; if the name never
		// appears, the assertion below fails.
		for (int i = 0; i < devices.size() && !name.equals(devices.getSelectedItem().title); i++) {
			screen.onKey(-2, Canvas.DOWN);
		}
		assertEquals(name, devices.getSelectedItem().title);
		// Confirming on the list starts the service search for the selected address.
		screen.onBack();
		return screen;
	}

	public static class ChooseReceiverScenario implements Callable<Object> {
		public Object call() throws Exception {
			Doubles.Host host = new Doubles.Host();
			// Reset to 0 so that the 1 checked later can only come from the screen.
			Settings.locationMethod = 0;
			BluetoothScreen screen = choose(host, "GPS receiver");
			// Status 6 means the service was found and the choice was stored.
			assertTrue("service found", Phone.waitFor(Doubles.status(screen, 6), 15));
			assertTrue(Settings.receiverUrl, Settings.receiverUrl.startsWith("btspp://" + GPS + ":"));
			assertEquals("GPS receiver", Settings.receiverName);
			assertEquals(1, Settings.locationMethod);
			assertEquals(1, host.saves);
			return null;
		}
	}

	public static class NoServiceScenario implements Callable<Object> {
		public Object call() throws Exception {
			Doubles.Host host = new Doubles.Host();
			Settings.locationMethod = 0;
			BluetoothScreen screen = choose(host, "Other phone");
			// Status 5 means no service was found; locationMethod stays 0 and nothing is saved.
			assertTrue("no service", Phone.waitFor(Doubles.status(screen, 5), 15));
			assertEquals(0, Settings.locationMethod);
			assertEquals(0, host.saves);
			return null;
		}
	}
}
