package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * Type tracker working on shallow entities: types, methods and statements with children open
 * scopes; attributes of a type are visible in the whole type, parameters in their method, local
 * variables from their declaration on.
 */
public class TypeTracker implements ITypeTracker {

	/** The extractor of declared variables. */
	private final ITypeInfoExtractor extractor;

	/** Constructor. */
	public TypeTracker(ITypeInfoExtractor extractor) {
		this.extractor = extractor;
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger) {
		return createTypeResolution(entities, logger, new ScopedTypeLookup());
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution createTypeResolution(List<ShallowEntity> entities, ILogger logger,
			ScopedTypeLookup outerScope) {
		Map<ShallowEntity, ScopedTypeLookup> lookups = new IdentityHashMap<>();
		resolve(entities, new ScopedTypeLookup(outerScope), lookups);
		return entity -> lookups.getOrDefault(entity, outerScope);
	}

	/** Records the scope of each entity and opens nested scopes. */
	private void resolve(List<ShallowEntity> entities, ScopedTypeLookup scope,
			Map<ShallowEntity, ScopedTypeLookup> lookups) {
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.ATTRIBUTE) {
				declare(entity, scope);
			}
		}
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				declare(entity, scope);
			}
			lookups.put(entity, scope);
			if (entity.hasChildren() || entity.getType() == EShallowEntityType.METHOD) {
				ScopedTypeLookup inner = new ScopedTypeLookup(scope);
				if (entity.getType() == EShallowEntityType.METHOD) {
					declare(entity, inner);
					lookups.put(entity, inner);
				}
				resolve(entity.getChildren(), inner, lookups);
			}
		}
	}

	/** Declares the variables of the entity in the scope. */
	private void declare(ShallowEntity entity, ScopedTypeLookup scope) {
		for (TypedVariable variable : extractor.extract(entity)) {
			scope.putTypeInfo(variable.getVariableName(), variable);
		}
	}
}
