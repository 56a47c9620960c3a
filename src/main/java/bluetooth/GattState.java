/*
 * Holds a connection flag, false until set, and a BluetoothGatt handle, with plain getters and
 * setters and no locking.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;

public class GattState {
    private boolean connected = false;
    private BluetoothGatt gatt;

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }
}
