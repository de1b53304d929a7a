/*
 * Marker interface with no methods; ScanResultCallback casts it to DriverScanCallback.
 */
package com.epson.munselllib.ble;

public interface BluetoothScanCallback {
}
