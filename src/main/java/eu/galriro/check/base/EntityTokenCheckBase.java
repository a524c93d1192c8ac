package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks that look at the tokens of the entities an XPath expression selects.
 */
public abstract class EntityTokenCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.includedTokens());
	}

	/** Checks the tokens of one selected entity. */
	protected abstract void processTokens(List<IToken> tokens) throws CheckException;
}
