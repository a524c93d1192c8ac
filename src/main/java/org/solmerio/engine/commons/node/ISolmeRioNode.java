package org.solmerio.engine.commons.node;

/** A node of a tree of analysis results, with children and values by key. */
public interface ISolmeRioNode {

	/** Returns the id, unique in the tree. */
	String getId();

	/** Returns the name. */
	String getName();

	/** Returns the children (an empty array for leaves). */
	ISolmeRioNode[] getChildren();

	/** Returns whether the node has children. */
	boolean hasChildren();

	/** Returns the parent or <code>null</code> for the root. */
	ISolmeRioNode getParent();

	/** Returns the value of the key or <code>null</code>. */
	Object getValue(String key);

	/** Sets the value of the key. */
	void setValue(String key, Object value);
}
