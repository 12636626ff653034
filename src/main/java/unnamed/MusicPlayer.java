/*
 * Builds one realized and prefetched MIDI Player per resource path when constructed. play(index)
 * starts that player if sound is enabled. A pending index is set and then cleared straight away,
 * so each play call starts only the index it was given.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Manages prefetched sounds.
 * Plays a selected sound sample.
 * 
 */
public final class MusicPlayer {
	// paths to MIDI resources
	private static final String[] resourcePaths = new String[]{
		"/res/signal.mid"
	};
	/**
	 * Static, so constructing another MusicPlayer replaces the shared array for every instance.
	 */
	private static Player[] players;
	private int currentIndex;

	public MusicPlayer() {
		initPlayers();
	}

	private void initPlayers() {
		players = new Player[resourcePaths.length];
		for (int i = 0; i < resourcePaths.length; i++) {
			players[i] = createPlayer(resourcePaths[i], "audio/midi");
		}
		currentIndex = -1;
	}

	/**
	 * Returns null when the resource cannot be read or the media cannot be prepared. startPlayer
	 * skips null players.
	 */
	private Player createPlayer(String path, String type) {
		InputStream is;
		Player p = null;

		try {
			is = getClass().getResourceAsStream(path);

			p = Manager.createPlayer(is, type);
			p.realize();
			p.prefetch();
		} catch (IOException ioe) {
			System.out.println(ioe.getMessage());
		} catch (MediaException me) {
			System.out.println(me.getMessage());
		}
		return p;
	}

	private static void startPlayer(Player player) {
		if (Settings.soundOn && player != null) {
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	private void playCurrent() {
		if (currentIndex >= 0) {
			startPlayer(players[currentIndex]);
			// Resetting to -1 lets the next setPending accept a new index. An index outside
			// players throws before this line.
			currentIndex = -1;
		}
	}

	public final void play(int index) {
		setPending(index);
		playCurrent();
	}

	private void setPending(int index) {
		if (currentIndex == -1) {
			currentIndex = index;
		}
	}
}
