/*
 * Static state shared by all screens for the app's lifetime; nothing is instantiated, and screens
 * read and write the fields directly.
 */
package unnamed;

/**
 * Holds player settings
 */
public final class Settings {
	public static int version = 0;
	public static GpsPoint origin = new GpsPoint(0, 0, 0);
	public static String playerName = "";
	
	/**
	 * The menu sets 1 for a single race and 2 for recording a race.
	 */
	public static int gameMode = 1;
	public static boolean demoMode = false;
	
	public static boolean vibrationOn = true;
	public static boolean soundOn = true;	
	/**
	 * Cleared and saved once the first-run warning is acknowledged.
	 */
	public static boolean warningsEnabled = true;
	
	public static int trackType = 1;
	
	public static boolean alwaysUseTrackType = false;
	public static String serverHost = "racing.example/server/";
	public static String serverPort = "80";
	
	public static int locationMethod = 0;
	
	public static String receiverUrl = "";
	public static String receiverName = "";
	
	public static HttpSender uploader = null;
	
	public static SensorConnector connector = null;
	/**
	 * ResultScreen reads the first and last points of these tracks, so they need points before it
	 * starts.
	 */
	public static Trail playerTrack = null;
	public static Trail enemyTrack = null;
	public static Trail ghostTrack = null;
	
	public static MusicPlayer musicPlayer;	
	public static int state;
	/** Phone vendor found by the MIDlet's platform detection: 0 Nokia, 1 Siemens, 2 Motorola, 3 other. */
	public static int phoneVendor;
}
