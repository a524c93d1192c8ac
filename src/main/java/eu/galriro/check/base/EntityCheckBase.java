package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Base class of checks that look at the entities an XPath expression selects.
 */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : select(getXPathSelectionString())) {
			processEntity(entity);
		}
	}

	/** Returns the XPath expression that selects the entities to check. */
	protected abstract String getXPathSelectionString();

	/** Checks one selected entity. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;
}
