package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Extracts the condition of a conditional statement.
 */
public interface IConditionExtractor {

	/** Returns the condition of the statement, or <code>null</code> if it has none. */
	Condition extractCondition(ShallowEntity statement);
}
