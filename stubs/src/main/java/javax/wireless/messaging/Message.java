/* Stand-in for the wireless messaging API (no registry serves it): only what the game calls. */
package javax.wireless.messaging;

public interface Message {

	public void setAddress(String address);

	public String getAddress();
}
