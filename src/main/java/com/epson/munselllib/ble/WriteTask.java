/*
 * Starts a chunked write of data to the device's service and polls every 50 ms until the status
 * leaves WRITE_PROCESSING, then returns that status. elapsedCounter is a one-element array owned
 * by the caller, so the time spent adds to any earlier count and stays visible after return. When
 * the count passes timeoutMillis, the notification buffer is cleared and WRITE_TIMEOUT is
 * returned. For example, with timeoutMillis 1000 the count is 1050 on the 21st poll, which stops
 * the wait.
 */
package com.epson.munselllib.ble;

import java.util.concurrent.Callable;

public final class WriteTask implements Callable<Integer> {

    public final BluetoothDriver driver;
    public final BluetoothScannedDevice device;
    public final byte[] data;
    public final int[] elapsedCounter;
    public final int timeoutMillis;

    public WriteTask(BluetoothDriver driver, BluetoothScannedDevice device, byte[] data, int[] elapsedCounter, int timeoutMillis) {
        this.driver = driver;
        this.device = device;
        this.data = data;
        this.elapsedCounter = elapsedCounter;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Integer call() throws InterruptedException {
        driver.mBluetoothWork.writeCharacteristic(device.getServiceUuid(), data);
        while (driver.mBluetoothWork.getCommandStatus() == BluetoothWork.WRITE_PROCESSING) {
            Thread.sleep(50);
            elapsedCounter[0] += 50;
            if (elapsedCounter[0] > timeoutMillis) {
                driver.mBluetoothWork.releaseNotificationData();
                return BluetoothWork.WRITE_TIMEOUT;
            }
        }
        return driver.mBluetoothWork.getCommandStatus();
    }
}
