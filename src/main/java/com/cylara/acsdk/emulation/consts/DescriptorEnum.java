/*
 * Maps an enum ordinal to one of the standard client-configuration descriptor values from
 * BluetoothGattDescriptor, with NOT_MATCH meaning no value.
 */
package com.cylara.acsdk.emulation.consts;

import android.bluetooth.BluetoothGattDescriptor;

public enum DescriptorEnum {
    NOT_MATCH,
    DISABLE_NOTIFICATION_VALUE,
    ENABLE_NOTIFICATION_VALUE,
    ENABLE_INDICATION_VALUE;

    /**
     * Compares the argument against each constant's ordinal, so 2 yields
     * ENABLE_NOTIFICATION_VALUE, while 0 (NOT_MATCH), negatives and anything above 3 yield null.
     */
    public static byte[] transDescriptor(int ordinal) {
        byte[] bytes;
        if (ordinal == DISABLE_NOTIFICATION_VALUE.ordinal()) {
            bytes = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        } else if (ordinal == ENABLE_NOTIFICATION_VALUE.ordinal()) {
            bytes = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if (ordinal == ENABLE_INDICATION_VALUE.ordinal()) {
            bytes = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            bytes = null;
        }
        return bytes;
    }
}
