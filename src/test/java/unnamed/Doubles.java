package unnamed;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;

/**
 * Test doubles: a screen and a host that record what they are told, and a position source that
 * hands out a scripted list of fixes.
 */
public final class Doubles {

	/** A screen that records every launched task code in order. */
	public static class Task extends BackgroundTask {
		public final Vector codes = new Vector();

		public Task() {
			super(new Host());
		}

		public void work() {
			synchronized (codes) {
				codes.addElement(new Integer(taskCode));
			}
		}

		public boolean saw(int code) {
			synchronized (codes) {
				return codes.contains(new Integer(code));
			}
		}

		public void onStart() {
		}

		public void onPaint(Graphics g) {
		}

		public void onBack() {
		}

		public void onUpdate() {
		}

		public void onKey(int keyCode, int action) {
		}

		public void onStop() {
		}
	}

	/** A host that records events, saves and confirms. */
	public static class Host implements FormListener {
		public final Vector events = new Vector();
		public int saves;
		public int confirms;

		public void showInfo(String key, String value) {
			events.addElement(key + ": " + value);
		}

		public void onConfirm() {
			confirms++;
		}

		public void saveSettings() {
			saves++;
		}

		public void repaint() {
		}

		public void onEvent(int eventCode, Object source) {
			events.addElement(new Integer(eventCode));
		}
	}

	/** Hands out the given fixes one per poll, then keeps the last of the first available ones. */
	public static class Source extends SensorSource {
		private final GpsPoint[] fixes;
		private int next;
		public volatile int available;

		public Source(GpsPoint[] fixes) {
			this.fixes = fixes;
			available = fixes.length;
		}

		public synchronized GpsPoint getFix() {
			GpsPoint p = fixes[Math.min(next, available - 1)];
			next = Math.min(next + 1, available);
			return p.copy();
		}

		public void open() {
		}

		public void start() {
		}

		public void halt() {
		}

		public void stop() {
		}

		public void restart() {
		}
	}

	/** True once the screen's status is the given one. */
	public static Callable<Boolean> status(final BackgroundTask screen, final int status) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(screen.status == status);
			}
		};
	}

	/** A trail of points 10 s and about 11 m apart, going north. */
	public static Trail trail(int points, long firstSecond) {
		Trail trail = new Trail();
		for (int i = 0; i < points; i++) {
			trail.add(point(52.5 + i * 0.0001, 13.4, firstSecond + i * 10));
		}
		return trail;
	}

	/** A point in decimal degrees at the given time in seconds. */
	public static GpsPoint point(double latitude, double longitude, long seconds) {
		GpsPoint p = new GpsPoint();
		p.latitude = latitude;
		p.longitude = longitude;
		p.timeMillis = seconds * 1000L;
		return p;
	}
}
