/*
 * Immutable snapshot of a device's state: its serial, readiness, battery level and charge state,
 * calibration, shutter and firmware version. Every field is set once in the constructor and read
 * through an accessor named after the field, with no get prefix.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the DeviceInfo structure</p>
 */
public class DeviceInfo {
	private final String deviceSerial;
	private final DeviceStatus deviceStatus;
	/**
	 * Kept as a double with no range check, so its scale is whatever the caller passed.
	 */
	private final double batteryLevel;
	private final BatteryStatus batteryStatus;
	private final CalibrationStatus calibrationStatus;
	private final ShutterStatus shutterStatus;
	private final String fwVersion;

	public DeviceInfo(String deviceSerial, DeviceStatus deviceStatus, double batteryLevel, BatteryStatus batteryStatus, CalibrationStatus calibrationStatus, ShutterStatus shutterStatus,
	                  String fwVersion) {
		this.deviceSerial = deviceSerial;
		this.deviceStatus = deviceStatus;
		this.batteryLevel = batteryLevel;
		this.batteryStatus = batteryStatus;
		this.calibrationStatus = calibrationStatus;
		this.shutterStatus = shutterStatus;
		this.fwVersion = fwVersion;
	}

	public double batteryLevel() {
		return batteryLevel;
	}

	public BatteryStatus batteryStatus() {
		return batteryStatus;
	}

	public CalibrationStatus calibrationStatus() {
		return calibrationStatus;
	}

	public String deviceSerial() {
		return deviceSerial;
	}

	public DeviceStatus deviceStatus() {
		return deviceStatus;
	}

	public String fwVersion() {
		return fwVersion;
	}

	public ShutterStatus shutterStatus() {
		return shutterStatus;
	}
}
