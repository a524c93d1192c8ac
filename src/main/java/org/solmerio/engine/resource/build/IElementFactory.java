package org.solmerio.engine.resource.build;

import org.solmerio.lib.commons.clone.IDeepCloneable;

/**
 * A factory of elements, which processors hand on to each other as their result.
 */
public interface IElementFactory extends IDeepCloneable {
	// the factory is identified by its type; the elements it creates are defined by the subclasses
}
