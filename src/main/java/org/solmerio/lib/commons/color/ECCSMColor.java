package org.solmerio.lib.commons.color;

import java.awt.Color;

/** The colors used for assessments and charts. */
public enum ECCSMColor {

	/** Red. */
	RED(new Color(0xCC, 0x00, 0x00));

	/** The color. */
	private final Color color;

	/** Constructor. */
	ECCSMColor(Color color) {
		this.color = color;
	}

	/** Returns the color. */
	public Color getColor() {
		return color;
	}
}
