/*
 * Snapshot of one BLE advertisement, holding the platform device, its address, RSSI, display name,
 * matched service UUID and hardware type bytes, made Parcelable so it can travel between Android
 * components. The main constructor copies the scan data and substitutes "Unknown" for a missing
 * name. Only the RSSI changes afterwards, through setRssi, which BluetoothScanner calls when it
 * sees the same address again. writeToParcel and the Parcel constructor must keep the same field
 * order: device, address, RSSI, name, UUID, hardware type.
 */
package com.epson.munselllib.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p>Additional class to make BluetoothDevice Parcelable</p>
 * <br>
 */
@SuppressWarnings("WeakerAccess")
public class BluetoothScannedDevice implements Parcelable {

	/**
	 * <p>BLE signal level: Invalid, unconnected</p>
	 */
	public static final int INVALID_SIGNAL = 127;

	/**
	 * <p>BLE signal level: low</p>
	 */
	public static final int LOW_SIGNAL = -75;

	/**
	 * <p>BLE signal level: middle</p>
	 */
	public static final int MID_SIGNAL = -70;

	/**
	 * <p>BLE signal level: high</p>
	 */
	public static final int HIGH_SIGNAL = -60;

	/**
	 * The address is read from this device once in the constructor and not refreshed.
	 */
	private BluetoothDevice mBluetoothDevice;
	private String mMacAddress;
	private String mDeviceName;
	private String mServiceUuid;
	/**
	 * The caller's array reference is kept and returned as is by getHardwareType, so any change to
	 * it is shared by both sides.
	 */
	private byte[] mHardwareType;
	/**
	 * The only field with a setter.
	 */
	private int mRssi;

	/**
	 * <p>Constructor copy the information received in the scan callback</p>
	 * @param device BluetoothDevice (get BluetoothDevice)
	 * @param rssi Received Signal Strength Indicator
	 * @param deviceName Device Name ("Unknown" if null or empty)
	 * @param hardwareType Hardware type
	 * @param serviceUuid Scanned BLE device UUID
	 */
	public BluetoothScannedDevice(BluetoothDevice device, int rssi, String deviceName, byte[] hardwareType, String serviceUuid) {
		mBluetoothDevice = device;
		// device must be non-null here, or getAddress throws.
		mMacAddress = mBluetoothDevice.getAddress();
		mRssi = rssi;
		mDeviceName = deviceName;
		// Null or empty names become "Unknown"; the Parcel constructor does not apply this rule
		// and restores whatever was written.
		mDeviceName = (mDeviceName == null || mDeviceName.isEmpty()) ? "Unknown" : mDeviceName;
		mHardwareType = hardwareType;
		mServiceUuid = serviceUuid;
	}

	/**
	 * <p>Get Device</p>
	 * @return Device
	 */
	public BluetoothDevice getBluetoothDevice() {
		return mBluetoothDevice;
	}

	/**
	 * <p>Get the string for your device name display</p>
	 * @return Device name
	 */
	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * <p>Get hardware type information</p>
	 * @return Hardware type information
	 */
	public byte[] getHardwareType() {
		return mHardwareType;
	}

	/**
	 * <p>Get macAddress</p>
	 * @return macAddress
	 */
	public String getMacAddress() {
		return mMacAddress;
	}

	/**
	 * <p>RSSI when scanning</p>
	 * @return RSSI
	 */
	public int getRssi() {
		return mRssi;
	}

	/**
	 * <p>Retrieves service information for scanned BLE devices</p>
	 * @return service information
	 */
	public String getServiceUuid() {
		return mServiceUuid;
	}

	/**
	 * <p>Save new RSSI information for the same BLE device</p>
	 * @param rssi RSSI
	 */
	public void setRssi(int rssi) {
		mRssi = rssi;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of these writes defines the parcel layout that the Parcel constructor reads
		// back.
		dest.writeParcelable(mBluetoothDevice, flags);
		dest.writeString(mMacAddress);
		dest.writeInt(mRssi);
		dest.writeString(mDeviceName);
		dest.writeString(mServiceUuid);
		dest.writeByteArray(mHardwareType);
	}

	/**
	 * <p>Creator for Parcelable</p>
	 */
	public static final Creator<BluetoothScannedDevice> CREATOR = new BluetoothScannedDeviceCreator();
	public BluetoothScannedDevice(Parcel in) {
		// Android 13 (TIRAMISU) adds a type-checked readParcelable overload; older versions use
		// the single-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader(), BluetoothDevice.class);
		}  else {
			mBluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
		}
		mMacAddress = in.readString();
		mRssi = in.readInt();
		mDeviceName = in.readString();
		mServiceUuid = in.readString();
		// Restores the array written by writeByteArray, including a null one.
		mHardwareType = in.createByteArray();
	}

}
