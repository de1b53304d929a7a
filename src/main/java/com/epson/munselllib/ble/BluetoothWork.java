/*
 * Runs one BLE GATT session as a single shared instance. init opens the connection, and
 * GattCallbackHandler then moves it through service discovery, the MTU request and notification
 * setup, while mCommandStatus reports progress to tasks that poll it. Writes are split into chunks
 * of MTU_SIZE bytes, one chunk per write callback. Notification bytes either go straight to the
 * driver callback or collect in a buffer that reads take from the front. Most fields are
 * package-visible and shared with GattCallbackHandler, which mostly locks on this same instance,
 * and failedProcess reports any failure according to the phase that was running.
 */
package com.epson.munselllib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import com.epson.util.EpLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** @noinspection NewApi, unused */
public class BluetoothWork {
    // LE 状態フラグ ----------------------------------------------
    static final int NO_STATUS = 0;
    /**
     * ConnectTask polls for these. init sets INIT_PROCESSING; a successful notification descriptor
     * write replaces it with INIT_SUCCESS, and failedProcess replaces it with INIT_FAILED.
     */
    static final int INIT_PROCESSING = 1;
    static final int INIT_FAILED = 2;
    static final int INIT_SUCCESS = 3;

    /**
     * In this code WRITE_TIMEOUT is never stored in mCommandStatus; WriteTask returns it directly
     * when its wait runs out.
     */
    static final int WRITE_PROCESSING = 101;
    static final int WRITE_FAILED = 102;
    static final int WRITE_TIMEOUT = 103;
    static final int WRITE_SUCCESS = 104;

    /**
     * These codes are returned by isEnableReadNotificationData and ReadTask and are never stored
     * in mCommandStatus.
     */
    static final int READ_PROCESSING = 200;
    static final int READ_TIMEOUT = 201;
    static final int READ_INSUFFICIENT_BUFFER = 202;
    static final int READ_SUCCESS = 203;

    /**
     * While this is the status, failedProcess ignores failure callbacks, such as the disconnect
     * event that follows a deliberate disconnect.
     */
    static final int MANUAL_DISCONNECTED = 300;
    // -------------------------------------------------------------

    BluetoothGatt mBluetoothGatt;
    private BluetoothScannedDevice mSelectedDevice;
    /**
     * Holds bytes received while mNotifyEventMode is nonzero. GattCallbackHandler appends to it
     * and readNotificationData takes bytes from the front.
     */
    byte[] mNotificationData = new byte[0];

    /**
     * Keyed by characteristic UUID string. Each value starts as null and is filled during service
     * discovery, so containsValue(null) means some characteristic has not been found yet.
     */
    Map<String, BluetoothGattCharacteristic> mGattCharsMap;

    NotificationCallback mNotificationCallback;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    /**
     * writeCharacteristic() compares this with a service UUID to pick the target characteristic.
     * It is empty until the first write.
     */
    private String mWriteServiceUUID = "";

    /**
     * Holds the bytes not sent yet. The write callback sends the next chunk while this is nonempty
     * and sets WRITE_SUCCESS once it is empty.
     */
    byte[] mWriteData = new byte[0];

    /**
     * Holds the last connection state seen, as a BluetoothProfile constant, or -100 before any
     * connect. disconnect reads it to skip a redundant disconnect call.
     */
    int mStatus = -100;
    /**
     * Sets the most bytes sent per write. It starts at 20 and onMtuChanged sets it to the granted
     * MTU minus 3.
     */
    int MTU_SIZE = 20;

    int mCommandStatus = NO_STATUS;
    /**
     * With 0, each notification byte goes straight to the driver callback; any other value buffers
     * the bytes for readNotificationData. init resets it to 0.
     */
    int mNotifyEventMode = 0;

    /**
     * Holds a reference back to this instance so GATT events can update its fields.
     */
    private final BluetoothGattCallback mGattCallback = new GattCallbackHandler(this);

    private static BluetoothWork sInstance;

    /**
     * Creates the shared instance lazily. The method is synchronized on the class, so two first
     * callers cannot create two instances.
     */
    public static synchronized BluetoothWork getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothWork();
        }
        return sInstance;
    }

    /**
     * Chooses the report from the phase in mCommandStatus. During init it drops the connection and
     * sets INIT_FAILED. During a write it only sets WRITE_FAILED, which ends WriteTask's wait.
     * After a manual disconnect it does nothing. Otherwise, if a notification callback is set, it
     * closes the link and passes byte 0xa0 to the driver's notifyCallback.
     */
    final synchronized void failedProcess() {
        if (mCommandStatus == INIT_PROCESSING) {
            // disconnect(true) sets MANUAL_DISCONNECTED, so INIT_FAILED must be assigned after it,
            // or the waiting ConnectTask would read the wrong status.
            disconnect(true);
            mCommandStatus = INIT_FAILED;
            releaseNotificationData();
        } else if (mCommandStatus == WRITE_PROCESSING) {
            mCommandStatus = WRITE_FAILED;
        } else if (mCommandStatus == MANUAL_DISCONNECTED) {
            // already disconnected on request: nothing to report
        } else if (mNotificationCallback != null) {
            disconnect(true);
            releaseNotificationData();
            // The callback given to init must be a DriverNotificationCallback for this cast to
            // succeed.
            final DriverNotificationCallback callback = (DriverNotificationCallback)mNotificationCallback;
            callback.driver.notifyCallback((byte)0xa0);
        }
    }

    /**
     * Acts only when a session has a notification callback. It sets MANUAL_DISCONNECTED first so
     * failedProcess ignores the disconnect event that follows, then disconnects, closes and drops
     * the GATT handle and clears the buffered data.
     */
    public synchronized void stopProcess() {
        if (mNotificationCallback != null) {
            mCommandStatus = MANUAL_DISCONNECTED;
            if (mBluetoothGatt != null) {
                EpLog.d("CLOSE");
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
            releaseNotificationData();
        }
    }

    /**
     * Tries the write up to three times, sleeping GATT_DELAY after each refusal. After three
     * refusals, or when there is no handle or no characteristic, it hands over to failedProcess.
     */
    private void gattWriteCharacteristic(BluetoothGattCharacteristic gattCharacteristic, byte[] data) {
        if (mBluetoothGatt != null && gattCharacteristic != null) {
            for (int attempt = 0; attempt < 3; attempt++) {
                if (setBluetoothGattCharacteristicValue(gattCharacteristic, data)) {
                    return;
                }
                try {
                    Thread.sleep(GATT_DELAY);
                } catch (InterruptedException ignored) {
                }
            }
            failedProcess();
        } else {
            failedProcess();
        }
    }

    /**
     * From Android 13 the write call takes the value and returns a status code; before that, the
     * value is set on the characteristic and the call returns a boolean. Both paths return true
     * only when the request was accepted.
     */
    private boolean setBluetoothGattCharacteristicValue(BluetoothGattCharacteristic gattCharacteristic, byte[] data) {
        final boolean writeCharaRet;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            writeCharaRet = Objects.requireNonNull(mBluetoothGatt).writeCharacteristic(gattCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS;
        } else {
            gattCharacteristic.setValue(data);
            writeCharaRet = Objects.requireNonNull(mBluetoothGatt).writeCharacteristic(gattCharacteristic);
        }
        return writeCharaRet;
    }

    /**
     * Uses the same version split as the characteristic write, applied to descriptors.
     */
    private boolean setBluetoothGattDescriptorValue(BluetoothGattDescriptor descriptor, byte[] data) {
        final boolean writeDesRet;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            writeDesRet = mBluetoothGatt.writeDescriptor(descriptor, data) == BluetoothStatusCodes.SUCCESS;
        } else {
            descriptor.setValue(data);
            writeDesRet = mBluetoothGatt.writeDescriptor(descriptor);
        }
        return writeDesRet;
    }

    /**
     * Gives the pause between retries in milliseconds. A write that is refused three times blocks
     * the calling thread for about 1.5 s before failedProcess runs.
     */
    private static final int GATT_DELAY = 500;
    /**
     * Always replaces the map, so characteristics from an earlier session are never reused. With a
     * null device or any other service UUID, the map stays empty.
     */
    private void createGattCharsMap(BluetoothScannedDevice devInfo) {
        mGattCharsMap = new HashMap<String, BluetoothGattCharacteristic>();

        if (devInfo == null) {
            return;
        }

        // Only this advertised service UUID registers the write and notification characteristic
        // UUIDs, each with a null value until onServicesDiscovered fills it.
        if (devInfo.getServiceUuid().equalsIgnoreCase("4d756e73-656c-6cde-92b1-3b0cb21f4bf7")) {

                // Write CharacteristicのUUIDを登録
                mGattCharsMap.put("49535343-8841-43f4-a8d4-ecbe34729bb3", null);

                // Notification CharacteristicのUUID
                mGattCharsMap.put("49535343-1e4d-4bd9-ba61-23c647249616", null);
        }
    }

    /**
     * Runs from onMtuChanged. It goes on only when every registered characteristic has been found,
     * and for the matching service it enables notifications on the notification characteristic.
     */
    final void initNotifySet(String serviceUuid) {
        if (!mGattCharsMap.containsValue(null)) {
            final BluetoothGattCharacteristic gattCharacteristic;

            if (serviceUuid.equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                gattCharacteristic = mGattCharsMap.get("49535343-1e4d-4bd9-ba61-23c647249616");
            } else {
                gattCharacteristic = null;
            }

            if (gattCharacteristic != null) {
                notifySet(gattCharacteristic);
            }
        }
    }

    /**
     * Needs two steps. setCharacteristicNotification turns on local delivery, and the descriptor
     * write asks the peripheral to send notifications. The success callback for that descriptor
     * write is what sets INIT_SUCCESS.
     */
    private void notifySet(BluetoothGattCharacteristic gattCharacteristic) {
        if (!mBluetoothGatt.setCharacteristicNotification(gattCharacteristic, true)) {
            failedProcess();
            return;
        }

        final BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        // Uses the same scheme as characteristic writes: three tries, GATT_DELAY apart, then
        // failedProcess.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (setBluetoothGattDescriptorValue(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return;
            }
            try {
                Thread.sleep(GATT_DELAY);
            } catch (InterruptedException ignored) {
            }
        }
        failedProcess();
    }

    /**
     * Resets the status and notify mode, stores the callback and device, rebuilds the
     * characteristic map and then starts connecting. It returns at once; the outcome comes later
     * through GattCallbackHandler, so callers poll getCommandStatus until it leaves
     * INIT_PROCESSING, as ConnectTask does.
     */
    public synchronized void init(Context context, NotificationCallback callback, BluetoothScannedDevice devInfo) {
        mCommandStatus = INIT_PROCESSING;
        mNotifyEventMode = 0;
        mNotificationCallback = callback;
        mSelectedDevice = devInfo;

        createGattCharsMap(devInfo);

        BluetoothManager btManager = BluetoothUtility.getBluetoothManager(context);
        if (btManager == null) {
            failedProcess();
            return;
        }

        mBluetoothAdapter = btManager.getAdapter();
        mBluetoothDevice = mSelectedDevice.getBluetoothDevice();
        if (mBluetoothDevice == null) {
            failedProcess();
            return;
        }
        // Without an existing handle, a new connection starts and the state is recorded as
        // connecting. Otherwise the old handle is closed and a fresh one is connected, with
        // service discovery requested directly.
        if (mBluetoothGatt == null) {
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
            mStatus = BluetoothProfile.STATE_CONNECTING;
        } else {
            mBluetoothGatt.close();
            mBluetoothGatt = mBluetoothDevice.connectGatt(context, false, mGattCallback);
            mBluetoothGatt.connect();
            mBluetoothGatt.discoverServices();
        }
    }

    public synchronized int getCommandStatus() {
        return mCommandStatus;
    }

    public synchronized void setCommandStatus(int status) {
        mCommandStatus = status;
    }

    /**
     * Takes effect from the next notification that arrives.
     */
    public synchronized void setNotifyEventMode(int mode) {
        mNotifyEventMode = mode;
    }

    /**
     * Sets MANUAL_DISCONNECTED so failure callbacks caused by this disconnect are ignored. It
     * skips the disconnect call when the last seen state is already disconnecting or disconnected.
     * With isClose, the handle is also closed and set to null, so the next init opens a new one.
     */
    public synchronized void disconnect(boolean isClose) {
        if (mBluetoothGatt != null) {
            mCommandStatus = MANUAL_DISCONNECTED;
            if (mStatus != BluetoothProfile.STATE_DISCONNECTING && mStatus != BluetoothProfile.STATE_DISCONNECTED) {
                mBluetoothGatt.disconnect();
            }
            if (isClose && mBluetoothGatt != null) {
                mBluetoothGatt.close();
                mBluetoothGatt = null;
            }
        }
    }

    /**
     * Stores the whole payload and service UUID, sets WRITE_PROCESSING and sends the first chunk.
     * onCharacteristicWrite sends the later chunks, and WriteTask polls for WRITE_SUCCESS or
     * WRITE_FAILED.
     */
    public synchronized void writeCharacteristic(String serviceUUID, byte[] data) {
        mWriteServiceUUID = serviceUUID;
        mWriteData = data;

        mCommandStatus = WRITE_PROCESSING;

        writeCharacteristic();
    }

    // Sends the next chunk of at most MTU_SIZE bytes and keeps the rest for the next write callback
    final void writeCharacteristic() {
        byte[] writedata;
        // Example with a 45-byte payload and MTU_SIZE 20: the first call sends bytes 0 to 19 and
        // keeps 25, the second sends bytes 20 to 39 and keeps 5, and the third takes the else
        // branch and sends the last 5, leaving nothing. The next write callback then sets
        // WRITE_SUCCESS.
        if (mWriteData.length > MTU_SIZE) {
            writedata = new byte[MTU_SIZE];
            System.arraycopy(mWriteData, 0, writedata, 0, MTU_SIZE);
            final int writeDataRemSize = mWriteData.length - MTU_SIZE;
            if (writeDataRemSize > 0) {
                final byte[] prevWriteData = mWriteData;
                mWriteData = new byte[writeDataRemSize];
                System.arraycopy(prevWriteData, MTU_SIZE, mWriteData, 0, writeDataRemSize);
            } else {
                mWriteData = new byte[0];
            }
        } else {
            writedata = mWriteData;
            mWriteData = new byte[0];
        }
        // Only the service UUID that createGattCharsMap registers has a target characteristic; for
        // any other service UUID, nothing is sent.
        if (mWriteServiceUUID.equalsIgnoreCase("4d756e73-656c-6cde-92b1-3b0cb21f4bf7")) {

            final BluetoothGattCharacteristic gattCharacteristic = mGattCharsMap.get("49535343-8841-43f4-a8d4-ecbe34729bb3");
            if (gattCharacteristic != null) {
                gattWriteCharacteristic(gattCharacteristic, writedata);
            }
        }
    }

    /**
     * Compares the buffered byte count with length. Fewer means keep waiting, equal gives
     * READ_SUCCESS and more gives READ_INSUFFICIENT_BUFFER. For example, 6 buffered bytes with
     * length 4 give READ_INSUFFICIENT_BUFFER.
     */
    public int isEnableReadNotificationData(int length) {
        synchronized (this) {
            int ret;
            if (mNotificationData.length < length) {
                ret = READ_PROCESSING;
            } else if (mNotificationData.length == length) {
                ret = READ_SUCCESS;
            } else {
                ret = READ_INSUFFICIENT_BUFFER;
            }
            return ret;
        }
    }

    /**
     * Returns the first length bytes and keeps the rest buffered for the next read. For example,
     * 10 buffered bytes with length 4 return 4 and leave 6. With fewer than length buffered, it
     * returns an empty array and leaves the buffer unchanged.
     */
    public byte[] readNotificationData(int length) {
        synchronized (this) {
            if (mNotificationData.length < length) {
                return new byte[0];
            }
            final byte[] readData = new byte[length];
            System.arraycopy(mNotificationData, 0, readData, 0, length);
            final int notificationDataRemSize = mNotificationData.length - length;
            if (notificationDataRemSize > 0) {
                final byte[] prevNotificationData = mNotificationData;
                mNotificationData = new byte[notificationDataRemSize];
                System.arraycopy(prevNotificationData, length, mNotificationData, 0, notificationDataRemSize);
            } else {
                releaseNotificationData();
            }
            return readData;
        }
    }

    /**
     * Starts a new empty buffer. It is called on init failure, on stop, on read or write timeouts,
     * when a read takes all buffered bytes and before each notification is handed over directly in
     * mode 0.
     */
    public void releaseNotificationData() {
        synchronized (this) {
            mNotificationData = new byte[0];
        }
    }
}
