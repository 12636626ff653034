/*
 * Stand-in for a Bluetooth GPS receiver (a device, not rebuilt): on BlueCove's emulated stack it
 * offers the serial port service btspp://localhost:1101;name=GPS and, for each connection, plays
 * the track file named as its argument ("latitude,longitude" lines, decimal degrees, north and
 * east) from its first point, one $GPRMC sentence a second with the current UTC date and time,
 * staying at the last point at the end.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class GpsDevice {

	public static void main(String[] args) throws IOException {
		final List<double[]> track = readTrack(args[0]);
		StreamConnectionNotifier service = (StreamConnectionNotifier) Connector.open("btspp://localhost:1101;name=GPS");
		System.out.println("GPS receiver stand-in ready");
		while (true) {
			final StreamConnection connection = service.acceptAndOpen();
			new Thread("GPS receiver") {
				public void run() {
					play(connection, track);
				}
			}.start();
		}
	}

	/** The track file's positions: "latitude,longitude" lines in decimal degrees. */
	public static List<double[]> readTrack(String file) throws IOException {
		List<double[]> track = new ArrayList<double[]>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			String[] parts = line.trim().split(",");
			if (parts.length == 2) {
				track.add(new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) });
			}
		}
		return track;
	}

	private static void play(StreamConnection connection, List<double[]> track) {
		try {
			OutputStream out = connection.openOutputStream();
			for (int i = 0;; i++) {
				double[] p = track.get(Math.min(i, track.size() - 1));
				out.write(sentence(p[0], p[1], new Date()).getBytes("US-ASCII"));
				out.flush();
				Thread.sleep(1000);
			}
		} catch (Exception e) {
			System.out.println("GPS receiver: connection closed (" + e.getMessage() + ")");
		} finally {
			try {
				connection.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One $GPRMC sentence: time, status A, latitude ddmm.mmmm, N, longitude dddmm.mmmm, E, speed,
	 * course, date ddmmyy, then "*" and the XOR of the characters between "$" and "*".
	 */
	static String sentence(double latitude, double longitude, Date when) {
		SimpleDateFormat time = new SimpleDateFormat("HHmmss", Locale.US);
		SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		String body = "GPRMC," + time.format(when) + ",A," + degreesMinutes(latitude, 2) + ",N,"
				+ degreesMinutes(longitude, 3) + ",E,0.0,0.0," + date.format(when) + ",,";
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		return "$" + body + "*" + String.format("%02X", checksum) + "\r\n";
	}

	private static String degreesMinutes(double value, int degreeDigits) {
		int degrees = (int) value;
		double minutes = (value - degrees) * 60.0;
		return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", degrees, minutes);
	}
}
