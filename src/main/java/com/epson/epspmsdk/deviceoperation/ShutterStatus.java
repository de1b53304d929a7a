/*
 * Maps shutter position to ids 0 (open) and 1 (close); getEnum scans values() and returns null for
 * any other id.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the ShutterStatus of {@link DeviceInfo}</p>
 */
public enum ShutterStatus {
	/** Shutter open */
	Open(0),
	/** Shutter close */
	Close(1);

	private final int id;

	private ShutterStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static ShutterStatus getEnum(int id) {
		for (ShutterStatus d : ShutterStatus.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
