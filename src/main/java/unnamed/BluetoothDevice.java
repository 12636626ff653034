/*
 * Wraps a discovered RemoteDevice plus an optional ServiceRecord; getAddress reads the address
 * from the wrapped device, so device must be non-null.
 */
package unnamed;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

public final class BluetoothDevice {
   public RemoteDevice device = null;
   public ServiceRecord service = null;

   public BluetoothDevice(RemoteDevice device, DeviceClass devClass) {
      this.device = device;
   }

   public final String getAddress() {
      return this.device.getBluetoothAddress();
   }
}
