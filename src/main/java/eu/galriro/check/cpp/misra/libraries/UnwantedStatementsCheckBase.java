package eu.galriro.check.cpp.misra.libraries;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/**
 * Base class of checks for calls of unwanted (library) functions: a finding for each call of a
 * function whose name {@link #getUnwantedMethods()} lists, unless it is a member call.
 */
public abstract class UnwantedStatementsCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT | //ATTRIBUTE";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		Set<String> unwantedMethods = getUnwantedMethods();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() == ETokenType.IDENTIFIER && tokens.get(i + 1).getType() == ETokenType.LPAREN
					&& unwantedMethods.contains(token.getText()) && !isMemberAccess(tokens, i)) {
				createFinding("Call of `" + token.getText() + "()` should be avoided", token);
			}
		}
	}

	/** Returns whether the token at the index follows a member access ('.' or '-&gt;'). */
	private static boolean isMemberAccess(List<IToken> tokens, int index) {
		if (index == 0) {
			return false;
		}
		ETokenType previous = tokens.get(index - 1).getType();
		return previous == ETokenType.DOT || previous == ETokenType.ARROW;
	}

	/** Returns the names of the unwanted functions. */
	protected abstract Set<String> getUnwantedMethods();
}
