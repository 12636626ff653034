package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Loads player and enemy paths from text resources into GpsPoint vectors. In game mode 1 it shifts
 * each enemy point 0.0001 degrees east, in place, and adds it to the enemy track. A Timer thread
 * then feeds one player point into the player track every 3000 ms. When that track reaches three
 * points, the canvas starts replay: with a ghost in mode 1, plain in mode 2.
 */
public final class RaceReplay {
	private RaceCanvas game;
	private Vector playerPath;
	private Vector enemyPath;
	private int frame;

	public RaceReplay(RaceCanvas game) {
		this.game = game;
		playerPath = new Vector();
		enemyPath = new Vector();
		loadPath("/res/player.txt", playerPath);
		loadPath("/res/enemy.txt", enemyPath);
		if (Settings.gameMode == 1) {
			for (int i = 0; i < enemyPath.size(); i++) {
				GpsPoint point = (GpsPoint) enemyPath.elementAt(i);
				point.longitude += 0.0001;
				Settings.enemyTrack.add(point);
			}
		}
		frame = 0;
		Timer timer = new Timer();
		// First point is added immediately, then every 3000 ms; the task ends after the last one.
		timer.schedule(new TimerTask() {
			public final void run() {
				// Checking here on the timer thread keeps advance from indexing past the last
				// point.
				if (frame >= playerPath.size()) {
					cancel();
					return;
				}
				advance();
			}
		}, 0, 3000);
	}

	private static void loadPath(String filename, Vector path) {
		// The paths start with "/", so they resolve from the resource root whatever class is used.
		Class rt = Runtime.getRuntime().getClass();
		InputStream is = null;
		try {
			is = rt.getResourceAsStream(filename);
		} catch (Exception e) {
			e.printStackTrace();
		}
		InputStreamReader iis = new InputStreamReader(is);
		while (true) {
			String line = null;
			try {
				line = StringUtil.readLine(iis);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (line == null) {
				break;
			}
			if (line.length() > 0) {
				int comma1 = line.indexOf(",");
				int comma2 = line.indexOf(",", comma1 + 1);
				// Each line is "time,lat,lon". For example, "1000,52.5,13.4" gives time 1000, lat
				// 52.5 and lon 13.4. A line without two commas or with unparsable numbers throws
				// out of the constructor.
				long time = Long.parseLong(line.substring(0, comma1));
				float lat = Float.parseFloat(line.substring(comma1 + 1, comma2));
				float lon = Float.parseFloat(line.substring(comma2 + 1, line.length()));
				GpsPoint p = new GpsPoint(lat, lon, time);
				path.addElement(p);
			}
		}
		try {
			iis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void advance() {
		GpsPoint point = (GpsPoint) playerPath.elementAt(frame);
		Settings.playerTrack.add(point);
		// Fires only once, at the moment the track holds exactly three points.
		if (Settings.gameMode == 1 && Settings.playerTrack.size() == 3) {
			game.beginReplayWithGhost();
		} else if (Settings.gameMode == 2 && Settings.playerTrack.size() == 3) {
			game.beginReplay();
		}
		frame++;
	}
}
