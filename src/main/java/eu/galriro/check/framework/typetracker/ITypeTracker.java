package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Resolves the types of the variables visible at each entity of a tree.
 */
public interface ITypeTracker {

	/** Resolves the variables of the entities. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger);

	/** Resolves the variables of the entities, which also see the given variables. */
	ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger, ScopedTypeLookup outerScope);
}
