package org.solmerio.lib.commons.assessment;

/** The colors of a traffic light assessment, from worst to best, and unknown. */
public enum ETrafficLightColor {

	/** Red: a problem. */
	RED("#CC0000"),

	/** Yellow: a warning. */
	YELLOW("#FFAA00"),

	/** Green: fine. */
	GREEN("#66CC66"),

	/** Unknown: not assessed. */
	UNKNOWN("#BBBBBB");

	/** The color as HTML hex value. */
	private final String hexValue;

	/** Constructor. */
	ETrafficLightColor(String hexValue) {
		this.hexValue = hexValue;
	}

	/**
	 * Returns the dominant of both colors: the worse one, where
	 * {@link #UNKNOWN} gives way to every other color.
	 */
	public ETrafficLightColor getDominantColor(ETrafficLightColor other) {
		if (other.ordinal() < ordinal()) {
			return other;
		}
		return this;
	}

	/** Returns the color as HTML hex value (e.g. "#CC0000"). */
	public String getHexValue() {
		return hexValue;
	}
}
