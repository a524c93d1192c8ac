package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Extracts the variables an entity declares: the parameters of a method, the variables of an
 * attribute or local variable declaration.
 */
public interface ITypeInfoExtractor {

	/** Returns the variables the entity declares (empty if it declares none). */
	List<TypedVariable> extract(ShallowEntity entity);
}
