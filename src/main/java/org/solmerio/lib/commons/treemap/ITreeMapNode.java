package org.solmerio.lib.commons.treemap;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * A node of a treemap: it has an area (for an inner node the sum of its
 * children's areas) and, after the layout, a rectangle.
 * 
 * @param <T>
 *            the type of the data the nodes carry.
 */
public interface ITreeMapNode<T> {

	/** Returns the children (empty for a leaf). */
	List<ITreeMapNode<T>> getChildren();

	/** Returns the area of the node. */
	double getArea();

	/** Returns the rectangle the layout gave the node. */
	Rectangle2D getLayoutRectangle();

	/** Sets the rectangle of the node. */
	void setLayoutRectangle(Rectangle2D rectangle);
}
