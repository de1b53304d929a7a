/*
 * Maps the M0, M1 and M2 factors to ids 0, 1 and 2; getEnum returns null for any other id.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the MFactor of measureXXXX() in {@link DeviceController}</p>
 */
public enum MFactor {
	/** M0(no filter) */
	M0(0),
	/** M1 */
	M1(1),
	/** M2 */
	M2(2);

	private final int id;

	private MFactor(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static MFactor getEnum(int id) {
		for (MFactor d : MFactor.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
