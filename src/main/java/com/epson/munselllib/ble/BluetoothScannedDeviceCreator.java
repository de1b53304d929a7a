/*
 * Rebuilds a BluetoothScannedDevice from a Parcel through its Parcel constructor, and creates
 * typed arrays of it when a Parcel holds several.
 */
package com.epson.munselllib.ble;

import android.os.Parcel;
import android.os.Parcelable;

public final class BluetoothScannedDeviceCreator implements Parcelable.Creator<BluetoothScannedDevice> {

    public BluetoothScannedDeviceCreator() {
    }

    @Override
    public BluetoothScannedDevice createFromParcel(Parcel source) {
        return new BluetoothScannedDevice(source);
    }

    @Override
    public BluetoothScannedDevice[] newArray(int size) {
        return new BluetoothScannedDevice[size];
    }
}
