/*
 * Maps calibration state to the non-contiguous ids 2, 0 and 255; getEnum scans values() and
 * returns null for anything else, so an id of 1 yields null rather than a status.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the CalibrationStatus of {@link DeviceInfo}</p>
 */
public enum CalibrationStatus {
	/** Ready for scan */
	Ready(2),
	/** Need to calibration */
	NeedCalibration(0),
	/** Unknown state */
	Unknown(255);

	private final int id;

	private CalibrationStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static CalibrationStatus getEnum(int id) {
		for (CalibrationStatus d : CalibrationStatus.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
