/*
 * Maps the auto power-off delay setting to ids 0 to 3 and back. getEnum does a linear search over
 * values(), so getEnum(2) gives After30Min and getEnum(4) gives null.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the AutoPowerOffTime of {@link DeviceSettings}</p>
 */
public enum AutoPowerOffTime {
	/** Disable AutoPowerOff */
	Disable(0),
	/** After 10 minutes of不使用状態でAutoPowerOff */
	After10Min(1),
	/** After 30 minutes of不使用状態でAutoPowerOff */
	After30Min(2),
	/** After 60 minutes of不使用状態でAutoPowerOff */
	After60Min(3);

	private final int id;

	private AutoPowerOffTime(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static AutoPowerOffTime getEnum(int id) {
		for (AutoPowerOffTime d : AutoPowerOffTime.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
