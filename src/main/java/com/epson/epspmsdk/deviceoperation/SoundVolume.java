/*
 * Maps sound volume levels to ids 0 (off), 1 (small) and 2 (big); getEnum scans values() and
 * returns null for any other id.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the SoundVolume of {@link DeviceSettings}</p>
 */
public enum SoundVolume {
	/** OFF */
	Off(0),
	/** Small */
	Small(1),
	/** Big */
	Big(2);

	private final int id;

	private SoundVolume(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static SoundVolume getEnum(int id) {
		for (SoundVolume d : SoundVolume.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
