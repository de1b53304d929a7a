/*
 * Maps scan modes to ids 1 to 5, and getEnum also accepts 7 as a second id for LineCompareScan.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the ScanMode of measureXXXX() in {@link DeviceController}</p>
 */
public enum ScanMode {
	/** Single measurement */
	SpotScan(1),
	/** Difference comparison */
	SpotComparison(2),
	/** Scan in the average group */
	GroupSpotComparisonScan(3),
	/** Scan without a counter */
	LineScan(4),

	/**
	 * Line comparison scan (the id 7 also maps to this mode)
	 */
	LineCompareScan(5);

	private final int id;

	private ScanMode(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static ScanMode getEnum(int id) {
		for (ScanMode d : ScanMode.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		// Checked only after the search fails, so getEnum(7) returns LineCompareScan while getId
		// on it returns 5; a round trip turns 7 into 5. Ids 0 and 6 still return null.
		if (id == 7) {
			return LineCompareScan;
		}
		return null;
	}
}
