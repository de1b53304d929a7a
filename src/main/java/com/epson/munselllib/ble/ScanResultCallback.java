/*
 * Receives BLE scan results and passes qualifying devices to the scanner and then to the driver.
 * Batch results and scan failures only reach the base class. A result counts only if it has a scan
 * record, a nonempty name and a service UUID from the scanner, and an RSSI from -75 up to 126.
 */
package com.epson.munselllib.ble;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.util.List;

public final class ScanResultCallback extends ScanCallback {

    public final BluetoothScanner scanner;

    public ScanResultCallback(BluetoothScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        final ScanRecord scanRecord = result.getScanRecord();

        if (scanRecord != null) {
            byte[] manufacturerData = new byte[0];
            final String localName = scanner.getDeviceName(result);

            String uuid = scanner.getServiceUuid(scanRecord);

            // The driver is called only when the scanner's add method returns true, and it
            // receives the last entry of the scanner's list. Manufacturer data is always passed as
            // an empty array. For example, an RSSI of -80 is rejected and -60 is accepted.
            if (localName != null && !localName.isEmpty() && uuid != null && result.getRssi() >= BluetoothScannedDevice.LOW_SIGNAL && result.getRssi() < BluetoothScannedDevice.INVALID_SIGNAL && (scanner.addBluetoothDeviceList(result.getDevice(), result.getRssi(), localName, manufacturerData, uuid) && scanner.mBluetoothScannedDeviceList.size() > 0) && scanner.mBluetoothScanCallback != null) {
                final List<BluetoothScannedDevice> devInfo = scanner.mBluetoothScannedDeviceList;
                final DriverScanCallback callback = (DriverScanCallback)scanner.mBluetoothScanCallback;
                final BluetoothScannedDevice dev = devInfo.get(devInfo.size() - 1);
                callback.driver.scanCallback(dev);
            }
        }
    }
}
