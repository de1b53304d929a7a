/*
 * Runs init for one device and blocks, checking every 50 ms, until the status leaves
 * INIT_PROCESSING, then returns that final status. The wait has no time limit; it ends only when a
 * GATT callback or failedProcess changes the status.
 */
package com.epson.munselllib.ble;

import java.util.concurrent.Callable;

public final class ConnectTask implements Callable<Integer> {

    public final BluetoothDriver driver;
    public final BluetoothScannedDevice device;

    public ConnectTask(BluetoothDriver driver, BluetoothScannedDevice device) {
        this.driver = driver;
        this.device = device;
    }

    @Override
    public Integer call() throws InterruptedException {
        driver.mBluetoothWork.init(driver.mContext, driver.mNotificationCallback, device);
        while (driver.mBluetoothWork.getCommandStatus() == BluetoothWork.INIT_PROCESSING) {
            Thread.sleep(50);
        }
        return driver.mBluetoothWork.getCommandStatus();
    }

}
