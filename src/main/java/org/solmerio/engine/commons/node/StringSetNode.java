package org.solmerio.engine.commons.node;

import java.util.ArrayList;
import java.util.List;

/** A node identified by a string, whose children are added to it. */
public class StringSetNode extends SolmeRioNodeBase {

	/** The id. */
	private final String id;

	/** The name. */
	private final String name;

	/** The children. */
	private final List<StringSetNode> children = new ArrayList<>();

	/** Constructor with the id as name. */
	public StringSetNode(String id) {
		this(id, id);
	}

	/** Constructor. */
	public StringSetNode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** Adds a child. */
	public void addChild(StringSetNode child) {
		children.add(child);
		child.setParent(this);
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public StringSetNode[] getChildren() {
		return children.toArray(new StringSetNode[0]);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return !children.isEmpty();
	}
}
