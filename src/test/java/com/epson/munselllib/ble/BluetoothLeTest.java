package com.epson.munselllib.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.epson.epspmsdk.EpspmSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.garsaza.gamutcheck.sd10.Sd10Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
    private static final String SD10_UUID = "4d756e73-656c-6cde-92b1-3b0cb21f4bf7";
    private static final String WRITE_UUID = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private static final String NOTIFY_UUID = "49535343-1e4d-4bd9-ba61-23c647249616";

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();

    private ScanResult advertisement(String address, String name, String uuid, int rssi) {
        byte[] record = Sd10Device.advertisement(UUID.fromString(uuid), name);
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    @Test
    public void theScanReportsNamedNearbySd10sOnceEach() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        EpspmSdk sdk = EpspmSdk.getInstance();
        List<String> found = new ArrayList<>();
        assertEquals(0, sdk.EPSPM_CreateInstance(context));
        assertEquals(0, sdk.EPSPM_StartSearchDevice((name, id) -> found.add(id + " " + name)));
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        ScanCallback callback = scanner.getActiveScans().get(0).scanCallback();

        callback.onScanResult(1, advertisement("00:00:00:00:00:01", "SD-10 A", SD10_UUID, -60));
        callback.onScanResult(1, advertisement("00:00:00:00:00:01", "SD-10 A", SD10_UUID, -70));
        callback.onScanResult(1, advertisement("00:00:00:00:00:02", "SD-10 B", SD10_UUID, -75));
        callback.onScanResult(1, advertisement("00:00:00:00:00:03", "SD-10 C", SD10_UUID, -76));
        callback.onScanResult(1, advertisement("00:00:00:00:00:04", "Speaker", "0000180d-0000-1000-8000-00805f9b34fb", -50));
        callback.onScanResult(1, advertisement("00:00:00:00:00:05", null, SD10_UUID, -50));
        sdk.EPSPM_StopSearchDevice();

        assertEquals(List.of("00:00:00:00:00:01 SD-10 A", "00:00:00:00:00:02 SD-10 B"), found);
        assertEquals("a repeated device only updates its RSSI", -70,
            BluetoothScanner.getInstance().getBluetoothScannedDeviceList().get(0).getRssi());
    }

    @Test
    public void aWriteGoesOutInChunksOfTheMtu() {
        BluetoothWork work = new BluetoothWork();
        GattCallbackHandler handler = new GattCallbackHandler(work);
        BluetoothGatt gatt = adapter.getRemoteDevice("00:00:00:00:00:06").connectGatt(context, false, handler);
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(write);
        List<byte[]> chunks = new ArrayList<>();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                chunks.add(shadow.getLatestWrittenBytes());
                handler.onCharacteristicWrite(g, c, status);
            }
        });
        work.mBluetoothGatt = gatt;
        work.mGattCharsMap = new HashMap<>();
        work.mGattCharsMap.put(WRITE_UUID, write);
        work.MTU_SIZE = 20;
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        work.writeCharacteristic(SD10_UUID, data);

        assertEquals(BluetoothWork.WRITE_SUCCESS, work.getCommandStatus());
        assertEquals(3, chunks.size());
        assertEquals(20, chunks.get(0).length);
        assertEquals(20, chunks.get(1)[0]);
        assertArrayEquals(new byte[] {40, 41, 42, 43, 44}, chunks.get(2));
    }

    @Test
    public void notificationsCollectForReadsInMode1() throws Exception {
        BluetoothWork work = new BluetoothWork();
        GattCallbackHandler handler = new GattCallbackHandler(work);
        BluetoothGatt gatt = adapter.getRemoteDevice("00:00:00:00:00:07").connectGatt(context, false, handler);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        work.mBluetoothGatt = gatt;
        work.setNotifyEventMode(1);
        handler.onCharacteristicChanged(gatt, notify, new byte[] {1, 2, 3});
        handler.onCharacteristicChanged(gatt, notify, new byte[] {4, 5, 6, 7, 8, 9, 10});

        assertEquals(BluetoothWork.READ_PROCESSING, work.isEnableReadNotificationData(11));
        assertEquals(BluetoothWork.READ_SUCCESS, work.isEnableReadNotificationData(10));
        assertEquals(BluetoothWork.READ_INSUFFICIENT_BUFFER, work.isEnableReadNotificationData(4));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, work.readNotificationData(4));
        assertArrayEquals("too few: nothing taken", new byte[0], work.readNotificationData(7));
        assertArrayEquals(new byte[] {5, 6, 7, 8, 9, 10}, work.readNotificationData(6));
        assertEquals(BluetoothWork.READ_PROCESSING, work.isEnableReadNotificationData(1));

        // the driver's read: exactly the length 0, more 3, too few until the wait runs out 5
        BluetoothDriver driver = BluetoothDriver.getInstance(context);
        BluetoothWork previous = driver.mBluetoothWork;
        BluetoothScannedDevice device = new BluetoothScannedDevice(gatt.getDevice(), -50, "SD-10", new byte[0], SD10_UUID);
        try {
            driver.mBluetoothWork = work;
            handler.onCharacteristicChanged(gatt, notify, new byte[] {1, 2});
            assertEquals(0, driver.readNotificationData(device, 2, 1));
            assertEquals(3, driver.readNotificationData(device, 1, 1));
            work.releaseNotificationData();
            assertEquals(5, driver.readNotificationData(device, 1, 0));
            assertEquals(4, driver.readNotificationData(null, 1, 1));
        } finally {
            driver.mBluetoothWork = previous;
        }
    }
}
