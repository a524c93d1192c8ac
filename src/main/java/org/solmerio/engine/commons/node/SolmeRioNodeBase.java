package org.solmerio.engine.commons.node;

import java.util.HashMap;
import java.util.Map;

/** Base class of nodes: keeps the values and the parent. */
public abstract class SolmeRioNodeBase implements ISolmeRioNode {

	/** The values by key. */
	private final Map<String, Object> values = new HashMap<>();

	/** The parent, <code>null</code> for the root. */
	private ISolmeRioNode parent;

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
	public ISolmeRioNode getParent() {
		return parent;
	}

	/** Sets the parent. */
	protected void setParent(ISolmeRioNode parent) {
		this.parent = parent;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getId();
	}
}
