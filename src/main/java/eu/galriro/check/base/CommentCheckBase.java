package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Base class of checks that look at each comment of an element.
 */
public abstract class CommentCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (IToken token : context.getTokens()) {
			if (token.getType().getTokenClass() == ETokenClass.COMMENT) {
				int startLine = token.getLineNumber() + 1;
				int endLine = startLine + token.getText().split("\\R", -1).length - 1;
				processComment(token, startLine, endLine);
			}
		}
	}

	/** Checks one comment, which spans the given 1-based lines. */
	protected abstract void processComment(IToken comment, int startLine, int endLine) throws CheckException;
}
