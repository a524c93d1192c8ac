package org.solmerio.engine.resource;

import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * A node of a resource tree: a container or an element (file), carrying named values that
 * analyses attach to it.
 */
public interface IResource extends IDeepCloneable {

	/** Returns the id of the resource (for elements: the uniform path). */
	String getId();

	/** Returns the name of the resource. */
	String getName();

	/** Returns the children (empty for elements). */
	IResource[] getChildren();

	/** Returns the value stored under the key, or <code>null</code>. */
	Object getValue(String key);

	/** Stores a value under the key. */
	void setValue(String key, Object value);

	/** {@inheritDoc} */
	@Override
	IResource deepClone() throws DeepCloneException;
}
