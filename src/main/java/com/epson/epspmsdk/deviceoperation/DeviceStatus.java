/*
 * Maps device readiness to ids 4 (ready) and 0 (error); getEnum scans values() and returns null
 * for any other id, such as 1, 2 or 3.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the DeviceStatus of {@link DeviceInfo}</p>
 */
public enum DeviceStatus {
	/** Ready */
	Ready(4),
	/** Error occurs */
	Error(0);

	private final int id;

	private DeviceStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static DeviceStatus getEnum(int id) {
		for (DeviceStatus d : DeviceStatus.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
