/* Stand-in for the wireless messaging API (no registry serves it): only what the game calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	public void setPayloadText(String data);

	public String getPayloadText();
}
