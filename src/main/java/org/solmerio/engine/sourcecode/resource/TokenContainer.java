/*
 * Holds a named, ordered list of child source code resources and a map of values that analyses set
 * on it; the name serves as both the id and the name.
 */
package org.solmerio.engine.sourcecode.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.clone.DeepCloneException;

/**
 * A named container of source code resources.
 */
public class TokenContainer implements ITokenResource {

	/** The name. */
	private final String name;

	/** The children. */
	private final List<ITokenResource> children = new ArrayList<>();

	/** The values stored by analyses. */
	private final Map<String, Object> values = new HashMap<>();

	/** Constructor. */
	public TokenContainer(String name) {
		this.name = name;
	}

	/** Adds a child. */
	public void addChild(ITokenResource child) {
		children.add(child);
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public ITokenResource[] getChildren() {
		// Returns a new array on each call, so changing it leaves the children of the container as
		// they were.
		return children.toArray(new ITokenResource[0]);
	}

	/** {@inheritDoc} */
	@Override
	public Object getValue(String key) {
		return values.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	/** {@inheritDoc} */
	@Override
	public TokenContainer deepClone() throws DeepCloneException {
		TokenContainer clone = new TokenContainer(name);
		// The value map is copied by reference per entry, while each child is deep-cloned by its
		// own deepClone; a failing child aborts the whole clone.
		clone.values.putAll(values);
		for (ITokenResource child : children) {
			clone.addChild(child.deepClone());
		}
		return clone;
	}
}
