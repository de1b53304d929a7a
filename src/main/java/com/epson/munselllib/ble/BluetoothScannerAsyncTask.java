/*
 * One device search for BluetoothDriver. init prepares the shared BluetoothScanner with the
 * context, execute starts its search for the default service UUID with the given callback, and
 * stop ends it. The task reports running from a successful start until stop, and finished after
 * stop or when the scanner could not be prepared.
 */
package com.epson.munselllib.ble;

import android.content.Context;

public class BluetoothScannerAsyncTask {

    private enum Status { PENDING, RUNNING, FINISHED }

    private final Context mContext;
    private final BluetoothScanCallback mCallback;
    private volatile Status mStatus = Status.PENDING;
    private boolean mReady = false;

    public BluetoothScannerAsyncTask(Context context, BluetoothScanCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    public void init() {
        // false when Bluetooth LE is missing or switched off
        mReady = BluetoothScanner.getInstance().init(mContext);
    }

    public void execute() {
        if (!mReady) {
            mStatus = Status.FINISHED;
            return;
        }
        mStatus = Status.RUNNING;
        BluetoothScanner.getInstance().search(BluetoothScanner.FILTER_ID_DEFAULT, mCallback);
    }

    public boolean isStatusRunning() {
        return mStatus == Status.RUNNING;
    }

    public boolean isStatusFinished() {
        return mStatus == Status.FINISHED;
    }

    public void stop() {
        BluetoothScanner.getInstance().stopBluetoothScan();
        mStatus = Status.FINISHED;
    }
}
