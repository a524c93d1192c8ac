package org.solmerio.lib.commons.graph;

/** Output formats of Graphviz (the value of its -T option). */
public enum EGraphvizOutputFormat {

	/** PNG image. */
	PNG,

	/** SVG image. */
	SVG;

	/** Returns the format name Graphviz takes (e.g. "svg"). */
	public String getFormatName() {
		return name().toLowerCase();
	}
}
