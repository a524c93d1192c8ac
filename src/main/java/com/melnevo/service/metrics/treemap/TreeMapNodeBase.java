package com.melnevo.service.metrics.treemap;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.js_export.NotExported;
import org.solmerio.lib.commons.treemap.ITreeMapNode;

/**
 * Base class of the nodes of treemaps of the files (and their parts) below a uniform path. A node has the
 * uniform path it stands for, an area, and, after the layout, a rectangle. Children are found by the last
 * segment of their uniform path.
 * 
 * @param <T>
 *            the type of the data the nodes carry.
 */
public abstract class TreeMapNodeBase<T> implements ITreeMapNode<T> {

	/** Separator of the segments of uniform paths. */
	private static final char PATH_SEPARATOR = '/';

	/** The uniform path of the node. */
	protected String uniformPath;

	/** The area of the node. */
	protected double area;

	/** The left of the layout rectangle. */
	protected double x;

	/** The top of the layout rectangle. */
	protected double y;

	/** The width of the layout rectangle. */
	protected double width;

	/** The height of the layout rectangle. */
	protected double height;

	/**
	 * The children of the node (serialized, but not in the JavaScript type
	 * definition, which resolves one level of generics only). The element type is
	 * raw, so that JSON holds each child with the fields of its own class.
	 */
	@NotExported
	@SuppressWarnings("rawtypes")
	private final List<ITreeMapNode> children = new ArrayList<>();

	/** Returns the text of the node: its uniform path. */
	public String getText() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public double getArea() {
		return area;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public List<ITreeMapNode<T>> getChildren() {
		return (List<ITreeMapNode<T>>) (List<?>) children;
	}

	/** Adds a child. */
	public void addChild(TreeMapNodeBase<T> child) {
		children.add(child);
	}

	/**
	 * Returns the child whose uniform path ends with the given segment, or <code>null</code>. The type of the
	 * result is the one the caller expects.
	 */
	@SuppressWarnings("unchecked")
	public <N extends TreeMapNodeBase<?>> N getChild(String name) {
		for (ITreeMapNode<T> child : getChildren()) {
			String childPath = ((TreeMapNodeBase<T>) child).uniformPath;
			if (childPath.substring(childPath.lastIndexOf(PATH_SEPARATOR) + 1).equals(name)) {
				return (N) child;
			}
		}
		return null;
	}

	/** Sets the area of every node that has children to the sum of the areas of its children. */
	public void recalculateAreaAggregates() {
		if (children.isEmpty()) {
			return;
		}
		area = 0;
		for (ITreeMapNode<T> child : getChildren()) {
			((TreeMapNodeBase<T>) child).recalculateAreaAggregates();
			area += child.getArea();
		}
	}

	/** {@inheritDoc} */
	@Override
	public Rectangle2D getLayoutRectangle() {
		return new Rectangle2D.Double(x, y, width, height);
	}

	/** {@inheritDoc} */
	@Override
	public void setLayoutRectangle(Rectangle2D rectangle) {
		x = rectangle.getX();
		y = rectangle.getY();
		width = rectangle.getWidth();
		height = rectangle.getHeight();
	}
}
