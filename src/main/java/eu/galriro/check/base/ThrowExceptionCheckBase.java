package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class of checks for exceptions that methods throw (<code>throw new X(...)</code>) or
 * declare (<code>throws X, Y</code>).
 */
public abstract class ThrowExceptionCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//" + EShallowEntityType.METHOD;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity method) throws CheckException {
		if (skipMethod(method)) {
			return;
		}
		List<IToken> head = method.ownStartTokens();
		for (int i = 0; i < head.size(); i++) {
			if (head.get(i).getType() == ETokenType.THROWS) {
				for (int j = i + 1; j < head.size() && head.get(j).getType() != ETokenType.LBRACE; j++) {
					if (head.get(j).getType().isIdentifier()) {
						int end = endOfQualifiedName(head, j);
						checkException(head.subList(j, end));
						j = end - 1;
					}
				}
			}
		}
		List<IToken> tokens = method.includedTokens();
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.THROW && tokens.get(i + 1).getType() == ETokenType.NEW
					&& tokens.get(i + 2).getType().isIdentifier()) {
				checkException(tokens.subList(i + 2, endOfQualifiedName(tokens, i + 2)));
			}
		}
	}

	/** Returns the index after the qualified name starting at the index. */
	private static int endOfQualifiedName(List<IToken> tokens, int start) {
		int end = start + 1;
		while (end + 1 < tokens.size() && tokens.get(end).getType() == ETokenType.DOT
				&& tokens.get(end + 1).getType().isIdentifier()) {
			end += 2;
		}
		return end;
	}

	/** Creates a finding if the exception with the given name tokens is reported. */
	private void checkException(List<IToken> nameTokens) throws CheckException {
		StringBuilder className = new StringBuilder();
		for (IToken token : nameTokens) {
			className.append(token.getText());
		}
		if (createFindingForException(className.toString())) {
			createFinding(getFindingMessage(nameTokens) + "`" + className + "`", nameTokens.get(0),
					nameTokens.get(nameTokens.size() - 1));
		}
	}

	/** Returns whether the method is not checked. */
	public abstract boolean skipMethod(ShallowEntity method);

	/** Returns whether a finding is created for the exception class of the given name. */
	public abstract boolean createFindingForException(String className);

	/** Returns the message of a finding on the given tokens naming the exception class. */
	protected abstract String getFindingMessage(List<IToken> tokens);
}
