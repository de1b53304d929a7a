/*
 * Small Bluetooth helpers shared by the scanner and the GATT session: whether the device has
 * Bluetooth LE, the system BluetoothManager, and a hex rendering of bytes for tracing.
 */
package com.epson.munselllib.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class BluetoothUtility {

    private BluetoothUtility() {
    }

    public static boolean isBluetoothSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // null when the system has no Bluetooth service
    public static BluetoothManager getBluetoothManager(Context context) {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    // For example {0x01, (byte) 0xa0} gives "01 a0".
    public static String byteToString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
