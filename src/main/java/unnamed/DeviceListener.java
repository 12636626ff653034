package unnamed;

/**
 * Receives the devices that a BluetoothScanner finds.
 */
public interface DeviceListener {

	public void addDevice(String address, String name);

	public void refresh();
}
