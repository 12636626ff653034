/*
 * Callbacks for a form's owner; fields call repaint after each change.
 */
package unnamed;

public interface FormListener {
	
	public void showInfo(String title, String text);
	
	public void onConfirm();
	
	public void saveSettings();
	
	public void repaint();
	
	public void onEvent(int eventCode, Object source);
}
