/* Stand-in for the JSR-179 location API (no registry serves it): only what the game calls. */
package javax.microedition.location;

public class QualifiedCoordinates {

	private final double latitude;
	private final double longitude;

	QualifiedCoordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
