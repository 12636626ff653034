package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Provides access to the current GPS-derived location.
 * Uses JSR-179.
 */
public final class LocationTracker extends SensorSource implements LocationListener {
	/**
	 * Holds the smoothed position; locationUpdated overwrites its fields in place and getFix
	 * hands out copies.
	 */
	private GpsPoint data = null;
	private LocationProvider provider;
	private boolean listening = false;
	private boolean notified = false;

	/**
	 * Each axis has its own filter so latitude and longitude samples never mix.
	 */
	private SmoothingFilter latFilter;
	private SmoothingFilter lonFilter;

	public LocationTracker() {
		started = false;
		state = 0;
		data = new GpsPoint();

		latFilter = new SmoothingFilter(8, 5.0, 20);
		lonFilter = new SmoothingFilter(8, 5.0, 20);
	}

	public final void open() {
		if (!started) {
			try {
				provider = LocationProvider.getInstance(null);
				started = true;
				retries = 0;
				// state 2: retrying, reported by the retry loop instead
				if (state != 2) {
					listener.launch(1);
				}
				state = 1;
			} catch (Exception ex) {
				// While retrying, individual start failures stay silent; retryLoop reports each
				// attempt and the final outcome.
				if (state != 2) {
					listener.launchWithText(-1, ex.getMessage());
				}
			}
		}
	}

	public final void stop() {
		state = 0;
		reset();
	}

	private void reset() {
		halt();
		started = false;
		provider = null;
	}

	public final void start() {
		if (!listening && (provider != null)) {
			// Tries 1, 3 and 10 second intervals, then provider defaults; only the last failure is
			// reported. If all fail, listening stays false and a later call tries again.
			if (!tryListener(false, 1, 1, -1) /*fast*/
					&& !tryListener(false, 3, 3, -1) /*regular*/
					&& !tryListener(false, 10, 10, -1) /*slow*/
					&& !tryListener(true, -1, -1, -1) /*fixed*/) {
				return;
			}
			listening = true;
		}
	}

	private boolean tryListener(boolean doReport, int interval, int timeout, int maxAge) {
		try {
			provider.setLocationListener(this, interval, timeout, maxAge);
			return true;
		} catch (Exception ex) {
			if (doReport) {
				listener.launchWithText(-1, ex.getMessage());
			}
		}
		return false;
	}

	public final void halt() {
		// Also called from outside while nothing listens, e.g. when a race is left after the
		// retries gave up and the provider is gone.
		if (listening) {
			listening = false;
			// Detaches this listener before resetting the provider.
			provider.setLocationListener(null, -1, 1, -1);
			provider.reset();
		}
	}

	public final GpsPoint getFix() {
		// Clearing here makes hasFix mean a valid fix arrived since the last snapshot.
		hasFix = false;
		return data.copy();
	}

	/**
	 * Updates current location,
	 * and forwards the event to the attached listener
	 */
	public final void locationUpdated(LocationProvider provider, Location location) {
		boolean coordsOk = true;
		QualifiedCoordinates coords = location.getQualifiedCoordinates();
		// Invalid or coordinate-less updates leave data untouched and do not set hasFix.
		if (coords == null || !location.isValid()) {
			coordsOk = false;
		} else {
			latFilter.addSample(coords.getLatitude());
			lonFilter.addSample(coords.getLongitude());

			data.latitude = latFilter.getSmooth();
			data.longitude = lonFilter.getSmooth();
			// Coordinates are smoothed but the timestamp is the raw one of this update.
			data.timeMillis = location.getTimestamp();
		}

		if (coordsOk) {
			hasFix = true;
			// notified is cleared only in retryLoop, so the fix is reported once per connection.
			if (!notified) {
				if (hasFix && listener != null) {
					listener.launch(2);
					notified = true; // to report once
				}
			}
		}
	}

	public final void providerStateChanged(LocationProvider provider, int newState) {
		if (newState == LocationProvider.AVAILABLE) {
			// Recovers only from temporarily unavailable (5) or retries exhausted (4).
			if (state == 5 || state == 4) {
				state = 1;
				listener.launch(3);
			}
		} else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			if (listening) {
				state = 5;
				listener.launch(-4);
			}
		} else if (newState == LocationProvider.OUT_OF_SERVICE) {
			retryLoop();
		}
	}

	private void retryLoop() {
		state = 2;
		started = false;
		notified = false;
		// Up to 5 attempts 3 s apart, blocking the calling thread for about 15 s. retries stays at
		// 5 after exhaustion, so only restart() re-enables attempts.
		while (retries < 5) {
			retries++;
			listener.launch(-3);
			reset();
			try {
				Thread.sleep(3000L);
			} catch (InterruptedException ignore) {
			}
			open();
			if (started) {
				state = 3;
				retries = 0;
				listener.launch(3);
				break;
			}
		}
		// Still 2 means no attempt succeeded.
		if (state == 2) {
			state = 4;
			reset();
			// location services not available or not responding
			listener.launch(-2);
		}
	}

	public final void restart() {
		retries = 0;
		state = 2;
		retryLoop();
	}
}
