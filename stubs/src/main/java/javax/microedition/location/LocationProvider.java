/*
 * Stand-in for the JSR-179 location API and the phone's GPS behind it (no registry serves it).
 * The device's positions come from the track file named by the system property
 * "location.track": one "latitude,longitude" line in decimal degrees per position. A listener
 * gets one position per interval, timestamped when delivered, and stays at the last one at the
 * end. Without the file every provider is out of service: getInstance fails, and a delivering
 * provider tells its listener so once and then delivers nothing more.
 */
package javax.microedition.location;

import java.io.File;
import java.io.IOException;
import java.util.List;

import stubs.GpsDevice;

public class LocationProvider {

	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	private final File file;
	private final List<double[]> positions;
	private Thread player;

	private LocationProvider(File file, List<double[]> positions) {
		this.file = file;
		this.positions = positions;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String name = System.getProperty("location.track");
		if (name == null || !new File(name).isFile()) {
			throw new LocationException("location service out of service");
		}
		List<double[]> positions;
		try {
			positions = GpsDevice.readTrack(name);
		} catch (IOException e) {
			throw new LocationException(e.getMessage());
		}
		if (positions.isEmpty()) {
			throw new LocationException("location service out of service");
		}
		return new LocationProvider(new File(name), positions);
	}

	public int getState() {
		return AVAILABLE;
	}

	/**
	 * Starts delivering positions to the listener every interval seconds (-1: the default of one
	 * second); a null listener stops the delivery.
	 */
	public synchronized void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
		reset();
		if (listener == null) {
			return;
		}
		final long period = interval > 0 ? interval * 1000L : 1000L;
		player = new Thread("location stand-in") {
			public void run() {
				for (int i = 0; !isInterrupted(); i++) {
					if (!file.isFile()) {
						listener.providerStateChanged(LocationProvider.this, OUT_OF_SERVICE);
						return;
					}
					double[] p = positions.get(Math.min(i, positions.size() - 1));
					listener.locationUpdated(LocationProvider.this,
							new Location(new QualifiedCoordinates(p[0], p[1]), System.currentTimeMillis()));
					try {
						Thread.sleep(period);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		player.setDaemon(true);
		player.start();
	}

	public synchronized void reset() {
		if (player != null) {
			// A listener may reset from within the out-of-service report, on the delivery thread
			// itself: that thread ends after the report, and the listener's sleeps there go on.
			if (player != Thread.currentThread()) {
				player.interrupt();
			}
			player = null;
		}
	}
}
