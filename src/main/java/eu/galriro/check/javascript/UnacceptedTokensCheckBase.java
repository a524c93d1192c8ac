package eu.galriro.check.javascript;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;

/**
 * Base class of checks that report each token of unaccepted types.
 */
public abstract class UnacceptedTokensCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		EnumSet<ETokenType> unacceptedTokens = getUnacceptedTokens();
		for (IToken token : context.getTokens()) {
			if (unacceptedTokens.contains(token.getType())) {
				createFinding(getFindingMessage(token), token);
			}
		}
	}

	/** Returns the unaccepted token types. */
	protected abstract EnumSet<ETokenType> getUnacceptedTokens();

	/** Returns the message of the finding for the token. */
	protected abstract String getFindingMessage(IToken findingToken);
}
