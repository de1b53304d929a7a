/*
 * Waits until at least length bytes of notification data are buffered, checking every 50 ms. It
 * returns READ_SUCCESS when exactly that many are buffered and READ_INSUFFICIENT_BUFFER when more
 * are. Time is added to the caller's elapsedCounter; once it passes timeoutMillis, the buffer is
 * cleared and READ_TIMEOUT is returned. This task only checks the buffer; readNotificationData
 * takes the bytes.
 */
package com.epson.munselllib.ble;

import java.util.concurrent.Callable;

public final class ReadTask implements Callable<Integer> {

    public final BluetoothDriver driver;
    public final int length;
    public final int[] elapsedCounter;
    public final int timeoutMillis;

    public ReadTask(BluetoothDriver driver, int length, int[] elapsedCounter, int timeoutMillis) {
        this.driver = driver;
        this.length = length;
        this.elapsedCounter = elapsedCounter;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public Integer call() throws InterruptedException {
        int status = driver.mBluetoothWork.isEnableReadNotificationData(length);
        while(status == BluetoothWork.READ_PROCESSING) {
            status = driver.mBluetoothWork.isEnableReadNotificationData(length);
            Thread.sleep(50);
            elapsedCounter[0] += 50;
            if (elapsedCounter[0] > timeoutMillis) {
                driver.mBluetoothWork.releaseNotificationData();
                return BluetoothWork.READ_TIMEOUT;
            }
        }
        return status;
    }

}
