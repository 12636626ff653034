/* Stand-in for the JSR-179 location API (no registry serves it): only what the game calls. */
package javax.microedition.location;

public interface LocationListener {

	public void locationUpdated(LocationProvider provider, Location location);

	public void providerStateChanged(LocationProvider provider, int newState);
}
