package eu.galriro.check.base;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of entity checks whose findings carry a message derived from the entity.
 */
public abstract class EntityFindingCheckBase extends EntityCheckBase {

	/** Returns the message of a finding on the given entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);
}
