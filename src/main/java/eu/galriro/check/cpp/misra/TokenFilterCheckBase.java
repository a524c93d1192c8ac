package eu.galriro.check.cpp.misra;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Base class for checks that create a finding for every token that is not valid.
 */
public abstract class TokenFilterCheckBase extends CheckImplementationBase {

	/** List of all tokens of current file. */
	protected List<IToken> tokens;

	@Override
	public void execute() throws CheckException {
		// The tokens are kept in a field so subclasses can read them while being asked about a
		// single token.
		tokens = context.getTokens();
		// Tokens are visited in file order, and each invalid token gets exactly one finding.
		for (IToken token : tokens) {
			if (!isValidToken(token)) {
				createFinding(token);
			}
		}
	}

	/** Returns true if the token is valid. */
	protected abstract boolean isValidToken(IToken token);

	/** Creates a finding for the given token with the message from {@link #getFindingMessage(IToken)}. */
	private void createFinding(IToken token) throws CheckException {
		// The message is only built for tokens already found invalid, so subclasses may rely on
		// that.
		createFinding(getFindingMessage(token), token);
	}

	/** Returns the message for the finding. */
	protected abstract String getFindingMessage(IToken token);

}
