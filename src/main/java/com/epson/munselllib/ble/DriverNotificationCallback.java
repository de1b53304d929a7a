/*
 * Carries the BluetoothDriver that receives notification bytes and failure codes through
 * notifyCallback.
 */
package com.epson.munselllib.ble;

public final class DriverNotificationCallback implements NotificationCallback {

    public final BluetoothDriver driver;

    public DriverNotificationCallback(BluetoothDriver driver) {
        this.driver = driver;
    }

}
