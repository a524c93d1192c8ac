package com.melnevo.service.dashboard.widgets;

import com.melnevo.service.metrics.treemap.TreeMapNode;

import java.awt.Color;

import org.solmerio.engine.index.shared.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Representation of an element in a CodeCity. */
@ExportToJavaScript
public class CodeCityNode extends TreeMapNode {

	/**
	 * The height of the building. This is a number between 0 and 1, meant to be relative to other {@link CodeCityNode}
	 * 's heights.
	 */
	private final double buildingHeight;

	/**
	 * The value of the metric this treemap shows as heights of the buildings. This is a string, because the metric
	 * might have string values as well.
	 */
	private final String heightValue;

	public CodeCityNode(String id, double area, double buildingHeight, String colorMetricValue, String heightMetricValue,
			Color color) {
		super(id, area, colorMetricValue, color);
		this.buildingHeight = buildingHeight;
		this.heightValue = heightMetricValue;
	}

	/**
	 * Sets the {@link CodeCityNode}s layout to a smaller sized rectangle. If multiple nested {@link CodeCityNode}s are
	 * shrinked, their layout rectangles are nested as well.
	 * 
	 * Only the base rectangles get smaller, the building height is left unchanged.
	 * 
	 * @param factor
	 *            The factor to resize the node by. Must be between 0 and 1.
	 */
	public void shrink(double factor) {
		// Both bounds are exclusive: 0 would collapse the rectangle, and 1 would leave it
		// unchanged.
		CCSMAssert.isTrue(factor > 0 && factor < 1, "Shink factor must be between 0 and 1!");
		// The recursion starts with no offset and unit scale, so this node's own rectangle is the
		// first one shrunk.
		shrink(factor, 0, 0, 1, 1);
	}

	/**
	 * Sets the {@link CodeCityNode}s layout to a smaller sized rectangle. If multiple nested {@link CodeCityNode}s are
	 * shrinked, their layout rectangles are nested as well.
	 * 
	 * Only the base rectangles get smaller, the building height is left unchanged.
	 * 
	 * @param factor
	 *            The factor to resize the node by. Must be between 0 and 1.
	 * @param xOffset
	 *            xOffset for increasing identation due to multiple nested layers
	 * @param yOffset
	 *            yOffset for increasing identation due to multiple nested layers
	 * @param xScale
	 *            xScaling for increasing identation due to multiple nested layers
	 * @param yScale
	 *            yScaling for increasing identation due to multiple nested layers
	 */
	private void shrink(double factor, double xOffset, double yOffset,
			double xScale, double yScale) {
		// Shrinks about the centre of this node's layout rectangle. For example, with factor 0.5,
		// x 4, width 12 and centre 10, the offset becomes 5 and the scale 0.5. That gives x 7 and
		// width 6, still centred on 10.
		double xCenter = this.getLayoutRectangle().getCenterX();
		xOffset += (xCenter - factor * xCenter) * xScale;
		xScale *= factor;

		double yCenter = this.getLayoutRectangle().getCenterY();
		yOffset += (yCenter - factor * yCenter) * yScale;
		yScale *= factor;

		x = x * xScale + xOffset;
		width *= xScale;
		y = y * yScale + yOffset;
		height *= yScale;

		// Children receive the accumulated offset and scale, so each nested rectangle is shrunk
		// again inside its already shrunk parent.
		for (ITreeMapNode<Void> child : getChildren()) {
			((CodeCityNode) child).shrink(factor, xOffset, yOffset, xScale, yScale);
		}
	}
}
