package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Lays out a treemap: each node's children fill its rectangle in proportion to
 * their areas. Children are placed in rows along the shorter side, and a row
 * is closed when adding the next child would make the worst aspect ratio of
 * the row worse ("squarified" layout), which keeps the rectangles close to
 * squares. Children of area 0 get an empty rectangle.
 */
public class MixedTreeMapAlgorithm {

	/** Sets the rectangle of the root to the target and lays out all descendants. */
	public void layout(ITreeMapNode<?> root, Rectangle2D target) {
		root.setLayoutRectangle(target);
		layoutChildren(root, target);
	}

	/** Lays out the children of the node within the rectangle, recursively. */
	private <T> void layoutChildren(ITreeMapNode<T> node, Rectangle2D rectangle) {
		List<ITreeMapNode<T>> children = new ArrayList<>();
		double totalArea = 0;
		for (ITreeMapNode<T> child : node.getChildren()) {
			if (child.getArea() > 0) {
				children.add(child);
				totalArea += child.getArea();
			} else {
				child.setLayoutRectangle(new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), 0, 0));
				layoutChildren(child, child.getLayoutRectangle());
			}
		}
		if (children.isEmpty()) {
			return;
		}
		children.sort(Comparator.comparingDouble((ITreeMapNode<T> child) -> child.getArea()).reversed());
		double scale = rectangle.getWidth() * rectangle.getHeight() / totalArea;

		double x = rectangle.getX();
		double y = rectangle.getY();
		double width = rectangle.getWidth();
		double height = rectangle.getHeight();
		int start = 0;
		while (start < children.size()) {
			double side = Math.min(width, height);
			int end = start + 1;
			double rowArea = children.get(start).getArea() * scale;
			double worst = worstRatio(children, start, end, rowArea, side, scale);
			while (end < children.size()) {
				double nextRowArea = rowArea + children.get(end).getArea() * scale;
				double nextWorst = worstRatio(children, start, end + 1, nextRowArea, side, scale);
				if (nextWorst > worst) {
					break;
				}
				rowArea = nextRowArea;
				worst = nextWorst;
				end++;
			}

			boolean horizontalRow = width >= height;
			double thickness = 0;
			if (side > 0) {
				thickness = rowArea / side;
			}
			double offset = 0;
			for (int i = start; i < end; i++) {
				ITreeMapNode<T> child = children.get(i);
				double length = 0;
				if (thickness > 0) {
					length = child.getArea() * scale / thickness;
				}
				Rectangle2D childRectangle;
				if (horizontalRow) {
					childRectangle = new Rectangle2D.Double(x, y + offset, thickness, length);
				} else {
					childRectangle = new Rectangle2D.Double(x + offset, y, length, thickness);
				}
				offset += length;
				child.setLayoutRectangle(childRectangle);
				layoutChildren(child, childRectangle);
			}
			if (horizontalRow) {
				x += thickness;
				width -= thickness;
			} else {
				y += thickness;
				height -= thickness;
			}
			start = end;
		}
	}

	/**
	 * Returns the worst aspect ratio (long side / short side, at least 1) of
	 * the children from start (inclusive) to end (exclusive) laid out in a row
	 * of the given area along the side.
	 */
	private static <T> double worstRatio(List<ITreeMapNode<T>> children, int start, int end, double rowArea,
			double side, double scale) {
		if (rowArea <= 0 || side <= 0) {
			return Double.MAX_VALUE;
		}
		double thickness = rowArea / side;
		double worst = 1;
		for (int i = start; i < end; i++) {
			double length = children.get(i).getArea() * scale / thickness;
			worst = Math.max(worst, Math.max(length / thickness, thickness / length));
		}
		return worst;
	}
}
