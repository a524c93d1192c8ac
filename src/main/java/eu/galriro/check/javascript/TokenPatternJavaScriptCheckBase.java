package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Base class of JavaScript checks for a sequence of token types in the statements: each
 * occurrence in the own tokens of a selected entity is handed to
 * {@link #processFoundSequence(UnmodifiableList, int)}.
 */
public abstract class TokenPatternJavaScriptCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, getTokenPattern())) {
			processFoundSequence(tokens, index);
		}
	}

	/** Returns the sequence of token types to look for. */
	protected abstract ETokenType[] getTokenPattern();

	/** Handles an occurrence of the sequence starting at the index of the tokens. */
	protected abstract void processFoundSequence(UnmodifiableList<IToken> tokens, int indexOfFindingSequence)
			throws CheckException;
}
