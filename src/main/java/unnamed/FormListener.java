package unnamed;

public interface FormListener {
	
	public void onFieldEdit(String key, String value);
	
	public void onConfirm();
	
	public void onBack();
	
	/**
	 * Also called from each field's blink thread, not only the UI thread.
	 */
	public void repaint();
	
	public void onEvent(int eventCode, Object source);
}
