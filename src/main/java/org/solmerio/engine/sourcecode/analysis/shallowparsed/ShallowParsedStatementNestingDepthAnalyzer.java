package org.solmerio.engine.sourcecode.analysis.shallowparsed;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Computes the nesting depth of the methods: the deepest nesting of statements that hold other
 * statements (blocks, loops, conditionals).
 */
public class ShallowParsedStatementNestingDepthAnalyzer extends ShallowParsedMethodMetricAnalyzerBase {

	/** {@inheritDoc} */
	@Override
	protected double analyzeMethod(ITokenElement element, ShallowEntity method) {
		return depth(method);
	}

	/** Returns the nesting depth of the statements below the entity (methods not entered). */
	private static int depth(ShallowEntity entity) {
		int maximum = 0;
		for (ShallowEntity child : entity.getChildren()) {
			if (child.getType() == EShallowEntityType.STATEMENT && child.hasChildren()) {
				maximum = Math.max(maximum, 1 + depth(child));
			}
		}
		return maximum;
	}

	/** {@inheritDoc} */
	@Override
	protected String getKey() {
		return "nesting";
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingGroupName() {
		return "Deep nesting";
	}
}
