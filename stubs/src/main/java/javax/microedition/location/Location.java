/* Stand-in for the JSR-179 location API (no registry serves it): only what the game calls. */
package javax.microedition.location;

public class Location {

	private final QualifiedCoordinates coordinates;
	private final long timestamp;

	Location(QualifiedCoordinates coordinates, long timestamp) {
		this.coordinates = coordinates;
		this.timestamp = timestamp;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	public boolean isValid() {
		return coordinates != null;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
