package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * {@link EntityCheckBase} that always uses the unfiltered entity tree.
 */
public abstract class UnfilteredEntityCheckBase extends EntityCheckBase {

	/** Selects from the unfiltered root entity. */
	@Override
	protected List<ShallowEntity> select(String xPathExpression) throws CheckException {
		// Selection always starts from the unfiltered root, so entities left out of the filtered
		// tree are still candidates.
		return select(context.getUnfilteredRootEntity(), xPathExpression);
	}
}
