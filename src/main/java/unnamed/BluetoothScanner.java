package unnamed;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Bluetooth device discovery agent.
 * <p>Scans for nearby devices using the JSR-082 Bluetooth API.</p>
 * <p>State machine: 0 = idle, 1 = discovering devices, 2 = discovering services,
 * 3 = service found.</p>
 */
public final class BluetoothScanner implements DiscoveryListener {

    /** Local Bluetooth device. */
    private LocalDevice localDevice;
    /** JSR-082 discovery agent. */
    private DiscoveryAgent agent = null;
    /** Callback screen receiving discovered devices. */
    private final BackgroundTask callback;
    /** Registry of discovered devices. */
    private NamedList results;
    /** State machine: 0 = idle, 1 = discovering devices, 2 = discovering services, 3 = service found. */
    private int state = 0;
    /** Selected service search transaction ID. */
    private int searchId = -1;
    /** Listener for discovered devices. */
    private DeviceListener listener;

    /**
     * Create a Bluetooth scanner.
     *
     * @param onDeviceDiscovered BackgroundTask to receive device discovery callbacks
     * @param dl Device listener for the UI
     */
    public BluetoothScanner(final BackgroundTask onDeviceDiscovered, final DeviceListener dl) {
        listener = dl;
        callback = onDeviceDiscovered;
        results = new NamedList();
    }

    /**
     * Start a Bluetooth inquiry (device discovery).
     */
    public final void startScan() {
        // Cleared first so a failed lookup does not leave an old device; that failure shows a
        // dialog and leaves state unchanged.
        localDevice = null;
        try {
            localDevice = LocalDevice.getLocalDevice();
        } catch (BluetoothStateException ex) {
            callback.showDialog(Messages.get("ERROR"), Messages.get("E_NOBT"));
            return;
        }
        agent = localDevice.getDiscoveryAgent();
        try {
            // state becomes 1 only if the inquiry actually started.
            agent.startInquiry(DiscoveryAgent.GIAC, this);
            state = 1;
        } catch (BluetoothStateException ex) {
            callback.showDialog(Messages.get("ERROR"), Messages.get("E_NOSEARCH"));
        }
    }

    /**
     * Called when a device is discovered. Adds it to the registry and notifies the UI.
     *
     * @param remoteDevice The discovered remote device
     * @param deviceClass Device class of the discovered device
     */
    public final void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
        final String address = remoteDevice.getBluetoothAddress();
        String name = null;
        try {
            // false lets a cached name be used instead of always asking the device. On failure,
            // the exception message, which may be null, is shown as the name.
            name = remoteDevice.getFriendlyName(false);
        } catch (IOException ex) {
            ex.printStackTrace();
            name = ex.getMessage();
        }
        final BluetoothDevice entry = new BluetoothDevice(remoteDevice, deviceClass);
        results.add(entry);
        // The UI list is keyed by address, and selectDevice later looks the address up again.
        listener.addDevice(address, name);
        listener.refresh();
        callback.repaintParent();
    }

    /**
     * Called when device inquiry completes. Reports the result to the callback screen.
     *
     * @param discType Completion type from DiscoveryListener
     */
    public final void inquiryCompleted(final int discType) {
        // The result ignores discType and depends only on the registry, which this class never
        // clears, so devices from earlier scans still count.
        state = 0;
        int code = -1;
        if (results.size() > 0) {
            code = 1;
        }
        callback.launch(code);
        callback.repaintParent();
    }

    /**
     * User selected a device. Start searching for its services.
     *
     * @param address Bluetooth address of the selected device
     */
    public final void selectDevice(final String address) {
        final BluetoothDevice entry = results.findByAddress(address);
        results.selected = entry;
        searchServices(entry.device);
    }

    /**
     * Searches the device for one 16-bit short UUID; a null attribute set asks for the default
     * attributes only.
     */
    private void searchServices(final RemoteDevice remoteDevice) {
        final UUID[] uuids = new UUID[1];
        uuids[0] = new UUID(0x1101L);
        try {
            searchId = agent.searchServices(null, uuids, remoteDevice, this);
            state = 2;
        } catch (BluetoothStateException ex) {
            callback.showDialog(Messages.get("ERROR"), Messages.get("E_NOSERVICE"));
        }
    }

    /**
     * Called when services are discovered for the selected device.
     *
     * @param transID Transaction ID
     * @param servRecord Array of discovered service records
     */
    public final void servicesDiscovered(final int transID, final ServiceRecord[] servRecord) {
        // Only the first record is kept, and later batches overwrite it. State 3 tells
        // serviceSearchCompleted that the search succeeded.
        results.selected.service = servRecord[0];
        state = 3;
    }

    /**
     * Called when service discovery completes. Reports the result to the callback screen.
     *
     * @param transID Transaction ID
     * @param respCode Response code from DiscoveryListener
     */
    public final void serviceSearchCompleted(final int transID, final int respCode) {
        // Success depends only on whether servicesDiscovered ran, not on respCode.
        int code = -1;
        if (state == 3) {
            code = 1;
        }
        state = 0;
        callback.launch(code);
    }

    /**
     * Get the currently selected device entry.
     *
     * @return The selected device entry, or null
     */
    public final BluetoothDevice getSelected() {
        // Null until a device is selected.
        return results.selected;
    }

    /**
     * Cancel current discovery or service search.
     */
    public final void cancelSearch() {
        // Cancels only what the state says is running. State 3 and idle only reset to 0.
        if (agent != null) {
            switch (state) {
            case 1:
                agent.cancelInquiry(this);
                break;
            case 2:
                agent.cancelServiceSearch(searchId);
                searchId = -1;
                break;
            }
        }
        state = 0;
    }
}
