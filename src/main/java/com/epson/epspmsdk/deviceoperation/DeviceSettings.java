/*
 * Mutable holder for the adjustable device settings; the fields are public and non-final, so
 * callers may change them after construction, and the constructor checks neither null nor range.
 */
package com.epson.epspmsdk.deviceoperation;

/**
 * <p>Definition of the DeviceSettings structure</p>
 */
public class DeviceSettings {
	public SoundVolume soundVolume;
	public String deviceNickname;
	public AutoPowerOffTime autoPowerOffTime;
	public DisplayLanguage displayLanguage;

	public DeviceSettings(SoundVolume soundVolume, String deviceNickname, AutoPowerOffTime autoPowerOffTime, DisplayLanguage displayLanguage) {
		this.soundVolume = soundVolume;
		this.deviceNickname = deviceNickname;
		this.autoPowerOffTime = autoPowerOffTime;
		this.displayLanguage = displayLanguage;
	}
}
