/*
 * Maps display languages to integer ids that follow neither declaration nor alphabetical order.
 * getEnum searches values() linearly and returns null on no match; the ids span 0 to 13 with 7
 * unassigned, so getEnum(7) returns null.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the DisplayLanguage of {@link DeviceSettings}</p>
 */
public enum DisplayLanguage {

	/**
	 * English
	 */
	EN(1),
	/**
	 * Japanese
	 */
	JA(0),
	/**
	 * German
	 */
	DE(3),
	/**
	 * French
	 */
	FR(2),
	/**
	 * Italian
	 */
	IT(4),
	/**
	 * Spanish
	 */
	ES(5),
	/**
	 * Dutch
	 */
	NL(9),
	/**
	 * Portuguese
	 */
	PT(6),
	/**
	 * Russian
	 */
	RU(10),
	/**
	 * Korean
	 */
	KO(13),
	/**
	 * Chinese simplified
	 */
	ZH_CN(11),
	/**
	 * Chinese traditional
	 */
	ZH_TW(12),
	/**
	 * Turkish
	 */
	TR(8);

	private final int id;

	private DisplayLanguage(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public static DisplayLanguage getEnum(int id) {
		for (DisplayLanguage d : DisplayLanguage.values()) {
			if (d.getId() == id) {
				return d;
			}
		}
		return null;
	}
}
