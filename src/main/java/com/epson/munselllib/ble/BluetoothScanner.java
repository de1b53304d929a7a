/*
 * Process-wide BLE scanner that wraps the platform LE scanner and keeps a list of discovered
 * devices, unique by hardware address. init must run first: it checks that Bluetooth LE is
 * supported, present and enabled, caches the adapter and LE scanner, stops any previous scan and
 * clears the list. search then stores the caller's callback and starts a scan, optionally filtered
 * to one service UUID, with results going to a ScanResultCallback built on this scanner. The list
 * is a CopyOnWriteArrayList, which can be read while results are added, and
 * getBluetoothScannedDeviceList hands out copies of it.
 */
package com.epson.munselllib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>Singleton class for searching BLE devices</p>
 * <br>
 */
@SuppressWarnings("WeakerAccess")
public class BluetoothScanner {
    /**
     * <p>Exposure condition: none</p>
     */
    public static final int FILTER_ID_NONE = 0;

    /**
     * <p>Exposure condition: default (dedicated ServiceUuid)</p>
     */
    public static final int FILTER_ID_DEFAULT = 1;

    /**
     * Only assigned inside the synchronized getInstance.
     */
    private static BluetoothScanner sInstance = null;
    /**
     * Volatile, so values cached by init are visible to threads that later start or stop scans.
     */
    private volatile BluetoothAdapter mBluetoothAdapter;                                 //Used for searching and BT management in APP
    private volatile BluetoothLeScanner mBluetoothLeScanner;                            //Used for scan request in APP
    /**
     * Entries stay unique by hardware address; see addBluetoothDeviceList.
     */
    List<BluetoothScannedDevice> mBluetoothScannedDeviceList = new CopyOnWriteArrayList<>();
    /**
     * Set by search and replaced by each later search; null until the first one.
     */
    BluetoothScanCallback mBluetoothScanCallback = null;
    /**
     * One callback object serves every start and stop, so stopScan can match the scan that was
     * started with it.
     */
    private ScanCallback mScanCallback = new ScanResultCallback(this);

    private BluetoothScanner() {
    }

    /**
     * <p>Instantiate this object, call this once in your lifetime</p>
     *
     * @return BluetoothScanner instance
     */
    public synchronized static BluetoothScanner getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothScanner();
        }
        return sInstance;
    }

    /**
     * Returns true only when a new entry is appended. For an address already listed, only the RSSI
     * is updated and false is returned, e.g. a second result for that address at -70 sets the
     * stored RSSI to -70 and keeps the first name, UUID and hardware type. A null device or
     * address changes nothing and returns false.
     */
    final boolean addBluetoothDeviceList(BluetoothDevice device, int rssi, String deviceName, byte[] hardwareType, String uuidStr) {
        boolean appendList = true;
        if (device == null || device.getAddress() == null) {
            return false;
        }
        // Linear search, so each call costs time in proportion to the devices seen since the list
        // was last cleared.
        for (int i = 0; i < mBluetoothScannedDeviceList.size(); i++) {
            BluetoothScannedDevice item = mBluetoothScannedDeviceList.get(i);
            if (device.getAddress().equals(item.getBluetoothDevice().getAddress())) {
                appendList = false;
                mBluetoothScannedDeviceList.get(i).setRssi(rssi);
                break;
            }
        }
        if (appendList) {
            mBluetoothScannedDeviceList.add(new BluetoothScannedDevice(device, rssi, deviceName, hardwareType, uuidStr));
        }
        return appendList;
    }

    /**
     * Prefers the name in the scan record and falls back to the platform device's name when the
     * record is missing or its name is null or empty; the result may still be null.
     */
    final String getDeviceName(ScanResult result) {
        String deviceName = null;
        if (result.getScanRecord() != null) {
            deviceName = result.getScanRecord().getDeviceName();
        }
        if (deviceName == null || deviceName.isEmpty()) {
            deviceName = result.getDevice().getName();
        }
        return deviceName;
    }

    /**
     * Returns a UUID only when an advertised one equals, ignoring case, the fixed UUID used by the
     * default scan filter; a missing record, an empty list or only other UUIDs give null.
     */
    final String getServiceUuid(ScanRecord scanRecord) {
        if (scanRecord != null) {
            List<ParcelUuid> uuidList = scanRecord.getServiceUuids();
            if (uuidList != null && uuidList.size() > 0) {
                for (ParcelUuid uuid : uuidList) {
                    String uuidString = uuid.getUuid().toString();
                    if (uuidString.equalsIgnoreCase("4d756e73-656c-6cde-92b1-3b0cb21f4bf7")) {
                        return uuidString;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return list of BluetoothScannedDevice
     *
     * @return List of BluetoothScannedDevice
     */
    public ArrayList<BluetoothScannedDevice> getBluetoothScannedDeviceList() {
        // A copy: adding or removing entries in it does not affect the scanner, though the device
        // objects inside are shared.
        return new ArrayList<>(mBluetoothScannedDeviceList);
    }

    /**
     * <p>Initialize Application</p>
     *
     * @param context Application context
     * @return true if succeed to initialize api
     */
    public boolean init(Context context) {
        // Check if Bluetooth LE Supported
        if (!BluetoothUtility.isBluetoothSupported(context)) {
            return false;
        }

        // A missing BluetoothManager fails init before any field is set.
        BluetoothManager bluetoothManager = BluetoothUtility.getBluetoothManager(context);
        if (null != bluetoothManager) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            return false;
        }

        // Ensures Bluetooth LE is enabled on the device
        if (!mBluetoothAdapter.isEnabled()) {
            return false;
        }

        //Scan request for APP
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Without an LE scanner no scan can start, so init fails here.
        if (mBluetoothLeScanner == null) {
            return false;
        }

        // Any scan still running with mScanCallback is stopped and the list emptied, so every
        // successful init starts from an empty list.
        stopBluetoothScan();
        mBluetoothScannedDeviceList.clear();
        return true;
    }

    /**
     * <p>Start BLE scanning</p>
     */
    public void search(int filterId, BluetoothScanCallback callback) {
        // Stored before the scan starts and kept until the next search.
        mBluetoothScanCallback = callback;
        startBluetoothScan(filterId);
    }

    /**
     * <p>Start scanning devices with the specified ID</p>
     */
    public void startBluetoothScan(int filterId) {
        // With no adapter cached by init, the call does nothing and reports no error.
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
        } else {
            List<ScanFilter> scanFilters = new ArrayList<>();
            // FILTER_ID_NONE scans with an empty filter list, which matches every advertiser;
            // FILTER_ID_DEFAULT and any other id both filter on the fixed service UUID, so
            // filterId 5 behaves like 1.
            if (filterId == FILTER_ID_NONE) {
                scanFilters.clear();
            } else if (filterId == FILTER_ID_DEFAULT) {
                ParcelUuid parcelUuid = ParcelUuid.fromString("4d756e73-656c-6cde-92b1-3b0cb21f4bf7");
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
                scanFilters.add(filter);
            } else {
                ParcelUuid parcelUuid = ParcelUuid.fromString("4d756e73-656c-6cde-92b1-3b0cb21f4bf7");
                ScanFilter filter = new ScanFilter.Builder().setServiceUuid(parcelUuid).build();
                scanFilters.add(filter);
            }

            // Balanced mode sits between the platform's low-power and low-latency scan modes.
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();

            // Checked on its own because init can cache an adapter and then fail before it obtains
            // a scanner.
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.startScan(scanFilters, settings, mScanCallback);
            }
        }
    }

    /**
     * <p>Stop BLE scanning</p>
     */
    public void stopBluetoothScan() {
        if (mBluetoothAdapter != null && mBluetoothLeScanner != null) {
            // Stops only the scan started with mScanCallback; does nothing unless init cached both
            // the adapter and the scanner.
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

}
