package eu.galriro.check.framework.shallowparser.framework;

/**
 * Visitor of a tree of {@link ShallowEntity}s.
 */
public interface IShallowEntityVisitor {

	/** Visits an entity before its children; returns whether the children are visited. */
	boolean visit(ShallowEntity entity);

	/** Called after the entity and its children have been visited. */
	default void endVisit(ShallowEntity entity) {
		// nothing to do by default
	}
}
