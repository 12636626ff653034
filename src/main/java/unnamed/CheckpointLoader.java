package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads checkpoint markers from a text resource file and adds them
 * to the ghost track in {@link Settings}.
 */
public final class CheckpointLoader {

    /**
     * Create a loader and immediately load the checkpoints.
     */
    public CheckpointLoader() {
        // Each construction appends the checkpoints again to Settings.ghostTrack.
        loadCheckpoints();
    }

    /**
     * Read checkpoint data from the resource file.
     * File format: one line per checkpoint with three comma-separated fields;
     * the second and third are parsed as coordinates.
     */
    private static void loadCheckpoints() {
        InputStream is = null;
        // An absolute path, looked up through the runtime's class.
        final Class cl = Runtime.getRuntime().getClass();
        try {
            is = cl.getResourceAsStream("/res/checkpoints.txt");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        final InputStreamReader isr = new InputStreamReader(is);
        while (true) {
            String line = null;
            try {
                // A read error leaves line null and ends the loop as if at end of file.
                line = StringUtil.readLine(isr);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (line == null) break;
            if (line.length() > 0) {
                // Every non-empty line needs two commas; the first field is skipped, e.g.
                // "a,1.5,2.5" gives 1.5 and 2.5.
                final int comma1 = line.indexOf(",");
                final int comma2 = line.indexOf(",", comma1 + 1);
                final float lat = Float.parseFloat(line.substring(comma1 + 1, comma2));
                final float lon = Float.parseFloat(line.substring(comma2 + 1, line.length()));
                Settings.ghostTrack.add(new GpsPoint(lat, lon));
            }
        }
        try {
            isr.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
