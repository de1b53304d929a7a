/*
 * Maps the charging state to ids 0 (not charging) and 1 (charging); getEnum scans values() and
 * returns null for any other id.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the BatteryStatus of {@link DeviceInfo}</p>
 */
public enum BatteryStatus {
	/** Not charging */
	NotCharging(0),
	/** Charging */
	Charging(1);

	private final int id;

	private BatteryStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static BatteryStatus getEnum(int id) {
		for (BatteryStatus d : BatteryStatus.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
