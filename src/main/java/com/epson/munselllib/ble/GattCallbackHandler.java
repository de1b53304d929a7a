/*
 * Receives GATT events for BluetoothWork and moves its session forward. A connection starts
 * service discovery, discovery fills the characteristic map and requests an MTU, the MTU result
 * enables notifications, and the descriptor write result marks init as successful. Write
 * completions send the remaining chunks of a pending write. Notifications either pass byte by byte
 * to the driver or are appended to the shared buffer. Any failed step calls failedProcess, which
 * decides from the current phase what to report, and most state changes happen under the
 * BluetoothWork monitor used by its public methods.
 */
package com.epson.munselllib.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class GattCallbackHandler extends BluetoothGattCallback {

    public final BluetoothWork work;

    public GattCallbackHandler(BluetoothWork work) {
        this.work = work;
    }

    /**
     * Older Android versions call this form. It forwards the characteristic's current value to the
     * three-argument form, so both paths share one handler.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
    }

    /**
     * Read results are ignored, since nothing in this code issues reads.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * After each successful chunk of a pending write, this sends the next chunk, or sets
     * WRITE_SUCCESS when none remain. A completion that arrives when no write is in progress
     * changes nothing. A failed status goes to failedProcess, which sets WRITE_FAILED during a
     * write.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (characteristic.getUuid().toString()) {
                case "49535343-8841-43f4-a8d4-ecbe34729bb3": {
                    synchronized (work) {
                        if (work.mCommandStatus == BluetoothWork.WRITE_PROCESSING) {
                            if (work.mWriteData.length == 0) {
                                work.mCommandStatus = BluetoothWork.WRITE_SUCCESS;
                            } else {
                                work.writeCharacteristic();
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        } else {
            work.failedProcess();
        }
    }

    /**
     * Handles data only from the notification characteristic, and only while a GATT handle is
     * held. In mode 0 the buffer is cleared and each byte goes to the driver's notifyCallback in
     * order. In other modes the bytes are appended; for example, a 3-byte buffer plus a 5-byte
     * notification gives an 8-byte buffer with the new bytes last.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        switch (characteristic.getUuid().toString()) {
            case "49535343-1e4d-4bd9-ba61-23c647249616": {
                synchronized (work) {
                    if (work.mBluetoothGatt != null) {
                        if (work.mNotifyEventMode == 0) {
                            work.releaseNotificationData();
                            for (int i = 0; i < value.length; i++) {
                                final DriverNotificationCallback callback = (DriverNotificationCallback)work.mNotificationCallback;
                                callback.driver.notifyCallback(value[i]);
                            }
                        } else {
                            final byte[] updateNotificationData = new byte[work.mNotificationData.length + value.length];
                            System.arraycopy(work.mNotificationData, 0, updateNotificationData, 0, work.mNotificationData.length);
                            System.arraycopy(value, 0, updateNotificationData, work.mNotificationData.length, value.length);
                            work.mNotificationData = updateNotificationData;
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Ignored, like the older read callback.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
    }

    /**
     * Success with STATE_CONNECTED stores the handle and starts service discovery after a 500 ms
     * pause. An error status or a disconnect records the state and calls failedProcess, and the
     * connecting and disconnecting states are only recorded. The sleep runs while holding the
     * BluetoothWork lock, so other synchronized calls wait until it ends.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (work) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                work.mStatus = newState;
                work.mBluetoothGatt = gatt;
                try {
                    Thread.sleep(500);
                    Objects.requireNonNull(work.mBluetoothGatt).discoverServices();
                } catch (InterruptedException | NullPointerException ignored) {
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // In effect this fails a running init, sets WRITE_FAILED during a write, is
                // ignored after a manual disconnect, and otherwise closes the link and alerts the
                // driver.
                work.mStatus = newState;
                work.failedProcess();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                work.mStatus = newState;
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                work.mStatus = newState;
            }
        }
    }

    /**
     * A successful write to the notification characteristic's descriptor is the last init step: it
     * sets INIT_SUCCESS, which ends ConnectTask's wait. Writes to other descriptors are ignored,
     * and any failed status goes to failedProcess.
     */
    @Override
    public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (descriptor.getCharacteristic().getUuid().toString()) {
                case "49535343-1e4d-4bd9-ba61-23c647249616": {
                    work.setCommandStatus(BluetoothWork.INIT_SUCCESS);
                    break;
                }
                default: break;
            }
        } else {
            work.failedProcess();
        }
    }

    /**
     * Each write chunk is the granted MTU minus 3. For example, 512 gives chunks of 509, and 23
     * gives 20, the starting value. Notification setup starts only after this, so MTU_SIZE is set
     * before init can succeed.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            synchronized (work) {
                work.MTU_SIZE = mtu - 3;
                work.initNotifySet("49535343-fe7d-4ae5-8fa9-9fafd205e455");
            }
        } else {
            work.failedProcess();
        }
    }

    /**
     * Looks up each registered characteristic UUID in the matching service and stores the object
     * found in the map. If any entry is still null, or no handle is held, the exception path calls
     * failedProcess. Otherwise an MTU of 512 is requested, and onMtuChanged continues the setup.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            try {
                synchronized (work) {
                    for (BluetoothGattService service : gatt.getServices()) {
                        if (service != null && service.getUuid() != null) {
                            final boolean isEpsonService = "49535343-fe7d-4ae5-8fa9-9fafd205e455".equalsIgnoreCase(service.getUuid().toString());
                            if (isEpsonService) {
                                for (Map.Entry<String, BluetoothGattCharacteristic> entry : work.mGattCharsMap.entrySet()) {
                                    BluetoothGattCharacteristic gattChar = service.getCharacteristic(UUID.fromString(entry.getKey()));
                                    if (gattChar != null) {
                                        entry.setValue(gattChar);
                                    }
                                }
                            }
                        }
                    }
                    // An empty map passes this check, because containsValue(null) is false when
                    // there are no entries.
                    if (work.mGattCharsMap.containsValue(null)) {
                        throw new Exception("mGattCharsMap : get characteristic error...");
                    }
                    if (work.mBluetoothGatt != null) {
                        work.mBluetoothGatt.requestMtu(512);
                    } else {
                        throw new Exception("mBluetoothGatt : requestMtu failed... mBluetoothGatt is null...");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                work.failedProcess();
            }
        } else {
            work.failedProcess();
        }
    }

}
