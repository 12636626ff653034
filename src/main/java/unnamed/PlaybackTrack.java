package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Track playback simulator that replays pre-recorded coordinates
 * at one-second intervals to simulate movement.
 */
public final class PlaybackTrack {

    /** Points already played by the simulation. */
    private Vector history = new Vector();
    /** Complete track of points to replay. */
    private Vector playlist = new Vector();
    /** Current index into the playlist. */
    private int index;

    /**
     * Create the playback track.
     * Loads track data from the bundled resource and starts the timer.
     */
    public PlaybackTrack() {
        // The whole track loads before the timer starts; the playlist must not be empty, or
        // seeding history below fails.
        loadTrack("/res/player.txt", playlist);
        index = 0;
        // Ticks every 1000 ms starting after one second, on the timer thread, so the seeding below
        // comes first. This timer is never cancelled here.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public final void run() {
                advance();
            }
        },
        1000, 1000);
        // Seeds history so current() has a point before the first tick.
        history.addElement(playlist.elementAt(index));
        index++;
    }

    /**
     * Load track data from a resource file into a vector.
     * File format: one line per point with a time followed by two coordinates, comma-separated.
     *
     * @param path Resource path
     * @param v Vector to populate
     */
    private static void loadTrack(final String path, final Vector v) {
        InputStream is = null;
        final Class cl = Runtime.getRuntime().getClass();
        try {
            is = cl.getResourceAsStream(path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final InputStreamReader isr = new InputStreamReader(is);
        while (true) {
            String line = null;
            try {
                line = StringUtil.readLine(isr);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (line == null) break;
            if (line.length() > 0) {
                final int comma1 = line.indexOf(",");
                final int comma2 = line.indexOf(",", comma1 + 1);
                // Line format is time,lat,lon, e.g. "0,1.5,2.5".
                final long time = Long.parseLong(line.substring(0, comma1));
                final float lat = Float.parseFloat(line.substring(comma1 + 1, comma2));
                final float lon = Float.parseFloat(line.substring(comma2 + 1, line.length()));
                v.addElement(new GpsPoint(lat, lon, time));
            }
        }
        try {
            isr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Advance the simulation to the next point in the playlist,
     * staying on the last point once the end is reached.
     */
    public final void advance() {
        // history gains one element on every tick, even after the end is reached.
        history.addElement(playlist.elementAt(index));
        // The index clamps at the last point: with 3 points it goes 0, 1, 2, 2, so the final point
        // repeats every second.
        index = (index >= playlist.size() - 1) ? (playlist.size() - 1) : index + 1;
    }

    /**
     * Get the current position at the point just played.
     *
     * @return Current GpsPoint
     */
    public final GpsPoint current() {
        // Returns the most recently played point.
        return (GpsPoint) history.lastElement();
    }
}
