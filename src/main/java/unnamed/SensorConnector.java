package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Owns the position source during races: polls it about once a second, keeps the newest valid
 * fix, adds new fixes to the player's track while tracking, and turns the source's reports into
 * the race canvas's events.
 */
public final class SensorConnector extends BackgroundTask {

	public SensorSource connection;
	public boolean ready = false;

	private GpsPoint lastPoint = null;
	private RaceCanvas game = null;

	public SensorConnector(FormListener owner, SensorSource source) {
		super(owner);
		connection = source;
	}

	/**
	 * Makes this connector the listener of the source's reports.
	 */
	public final void init() {
		connection.listener = this;
	}

	public final void start() {
		ready = true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public final void run() {
				poll();
			}
		}, 0, 1000);
	}

	private void poll() {
		GpsPoint p = connection.getFix();
		if (p == null || !p.isValid()) {
			return;
		}
		// Only a fix newer than the last one is a new position.
		boolean isNew = lastPoint == null || p.timeMillis > lastPoint.timeMillis;
		lastPoint = p;
		RaceCanvas race = game;
		if (isNew && race != null && Settings.playerTrack.add(p)) {
			// The replay begins once, when the track reaches its third point.
			if (Settings.playerTrack.size() == 3) {
				if (Settings.gameMode == 1) {
					race.beginReplayWithGhost();
				} else if (Settings.gameMode == 2) {
					race.beginReplay();
				}
			}
		}
	}

	public final GpsPoint currentFix() {
		return connection.getFix();
	}

	public final GpsPoint getLastPoint() {
		return lastPoint;
	}

	/**
	 * From now on every new polled fix is added to Settings.playerTrack.
	 */
	public final void startTracking(RaceCanvas game) {
		this.game = game;
	}

	public final void connect() {
		connection.open();
		connection.start();
	}

	public final void reconnect() {
		connection.restart();
	}

	public final void stop() {
		game = null;
		ready = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		connection.halt();
	}

	public final void close() {
		connection.stop();
	}

	/**
	 * The source's reports: -3 retrying, 3 restored, -2 given up, -4 temporarily unavailable.
	 */
	public final void work() {
		switch (taskCode) {
			case -3:
				owner.onEvent(5, null);
				break;
			case 3:
				// A source that reconnected may hold a new provider that delivers nothing yet.
				connection.start();
				owner.onEvent(6, null);
				break;
			case -2:
				owner.onEvent(7, null);
				break;
			case -4:
				owner.onEvent(8, null);
				break;
		}
	}

	public final void onStart() {
	}

	public final void onPaint(Graphics g) {
	}

	public final void onBack() {
	}

	public final void onUpdate() {
	}

	public final void onKey(int keyCode, int action) {
	}

	public final void onStop() {
	}
}
