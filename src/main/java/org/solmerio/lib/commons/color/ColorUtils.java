package org.solmerio.lib.commons.color;

import java.awt.Color;

/** Utility methods for colors. */
public class ColorUtils {

	/** Returns the color as HTML string ("#RRGGBB"). */
	public static String toHtmlString(Color color) {
		return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Parses a color given as HTML string ("#RRGGBB" or "RRGGBB").
	 * 
	 * @throws NumberFormatException
	 *             if the string is no such color.
	 */
	public static Color fromString(String color) {
		String hex = color.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		if (hex.length() != 6) {
			throw new NumberFormatException("Not a color of the form #RRGGBB: " + color);
		}
		return new Color(Integer.parseInt(hex, 16));
	}
}
