package com.melnevo.service.metrics.treemap;

import java.awt.Color;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;

/** A node of a treemap of metric values: a file or directory with a tooltip and a color. */
@ExportToJavaScript
public class TreeMapNode extends TreeMapNodeBase<Void> {

	/** The tooltip of the node. */
	private final String tooltip;

	/** The color of the node as 24 bit RGB value. */
	private final int color;

	/** Constructor. */
	public TreeMapNode(String uniformPath, double area, String tooltip, Color color) {
		this.uniformPath = uniformPath;
		this.area = area;
		this.tooltip = tooltip;
		this.color = color.getRGB() & 0xffffff;
	}

	/** Returns the tooltip. */
	public String getTooltip() {
		return tooltip;
	}

	/** Returns the color. */
	public Color getColor() {
		return new Color(color);
	}
}
