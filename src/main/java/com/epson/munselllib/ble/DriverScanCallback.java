/*
 * Carries the BluetoothDriver that ScanResultCallback tells about each accepted device.
 */
package com.epson.munselllib.ble;

public final class DriverScanCallback implements BluetoothScanCallback {

    public final BluetoothDriver driver;

    public DriverScanCallback(BluetoothDriver driver) {
        this.driver = driver;
    }

}
