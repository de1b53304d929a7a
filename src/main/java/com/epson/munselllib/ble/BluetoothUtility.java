/*
 * Small Bluetooth helpers shared by the scanner and the GATT session: whether the device has
 * Bluetooth LE, and the system BluetoothManager.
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

}
