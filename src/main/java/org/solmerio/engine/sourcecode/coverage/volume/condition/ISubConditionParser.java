package org.solmerio.engine.sourcecode.coverage.volume.condition;

import java.util.List;

/**
 * Splits a condition into its sub-conditions joined by boolean operators.
 */
public interface ISubConditionParser {

	/** Returns the sub-conditions (the condition itself if it has no boolean operator). */
	List<Condition> getSubConditions(Condition condition);
}
