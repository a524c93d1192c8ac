package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * The types of the variables visible at each entity of a tree.
 */
public interface ITypeResolution {

	/** Returns the variables and their types visible at the given entity. */
	ScopedTypeLookup getTypeLookup(ShallowEntity entity);
}
