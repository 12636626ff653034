package unnamed;

/**
 * A source of position fixes: GpsReceiver (NMEA from a Bluetooth receiver) or LocationTracker
 * (the location API). It reports to its listener: open() gives 1 or -1 with a reason, the first
 * fix after start() gives 2; -3 retrying, 3 restored, -2 given up, -4 temporarily unavailable.
 */
public abstract class SensorSource {

	public BackgroundTask listener;
	public int state;
	public int retries;
	public boolean opened;
	public boolean started;
	public boolean hasFix;
	public boolean fixPending;

	public abstract void open();

	public abstract void start();

	public abstract void halt();

	public abstract void stop();

	public abstract void restart();

	public abstract GpsPoint getFix();
}
