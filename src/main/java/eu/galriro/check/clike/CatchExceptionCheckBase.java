package eu.galriro.check.clike;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

/**
 * Base class of checks for the exception classes catch clauses catch. A clause catching no named
 * class (C# <code>catch { }</code>) is handed on as empty optional.
 */
public abstract class CatchExceptionCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('catch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> head = entity.ownStartTokens();
		int close = head.size() > 1 && head.get(1).getType() == ETokenType.LPAREN
				? TokenStreamUtils.findMatchingClosingToken(head, 2, ETokenType.LPAREN, ETokenType.RPAREN) : -1;
		if (close <= 2) {
			report(Optional.empty(), entity);
			return;
		}
		int end = close;
		int start = head.get(2).getType() == ETokenType.FINAL ? 3 : 2;
		if (head.get(end - 1).getType().isIdentifier() && end - 2 >= 2 && head.get(end - 2).getType().isIdentifier()) {
			end--;
		}
		for (List<IToken> type : TokenStreamUtils.split(head.subList(start, end), ETokenType.OR)) {
			report(Optional.of(TokenStreamTextUtils.concatTokenTexts(type)), entity);
		}
	}

	/** Creates a finding for the caught class if the subclass asks for one. */
	private void report(Optional<String> className, ShallowEntity entity) throws CheckException {
		if (createFindingForException(className)) {
			createFindingOnFirstLine(getFindingMessage(className), entity);
		}
	}

	/** Returns whether a finding is created for the caught class. */
	protected abstract boolean createFindingForException(Optional<String> className) throws CheckException;

	/** Returns the message of the finding for the caught class. */
	protected abstract String getFindingMessage(Optional<String> className);
}
