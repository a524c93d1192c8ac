package eu.galriro.check.javascript;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class of JavaScript checks for method calls that are not portable: a finding for each call
 * <code>x.name(...)</code> of a registered method whose argument count lies in the registered
 * interval.
 */
public abstract class JavascriptMethodCompatibilityCheckBase extends EntityCheckBase {

	/** The argument count interval of a method without arguments. */
	protected static final Integer[] NO_ARGS = { 0 };

	/** The suspicious methods with the smallest and largest suspicious argument count. */
	private final Map<String, int[]> suspiciousMethods = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public void initialize() throws CheckException {
		buildMethodMap();
	}

	/** Registers the suspicious methods via {@link #addSuspicousMethod(String, Integer...)}. */
	protected abstract void buildMethodMap();

	/**
	 * Registers a suspicious method: calls with an argument count between the first and the last
	 * of the given counts are reported.
	 */
	protected void addSuspicousMethod(String methodName, Integer... argsCountInterval) {
		suspiciousMethods.put(methodName,
				new int[] { argsCountInterval[0], argsCountInterval[argsCountInterval.length - 1] });
	}

	/** Returns the message of the finding for a call of the method. */
	protected abstract String getFindingMessage(String methodName);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		for (int index : TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.DOT, ETokenType.IDENTIFIER,
				ETokenType.LPAREN)) {
			IToken name = tokens.get(index + 1);
			int[] interval = suspiciousMethods.get(name.getText());
			if (interval == null) {
				continue;
			}
			int close = TokenStreamUtils.findMatchingClosingToken(tokens, index + 3, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (close < 0) {
				continue;
			}
			int arguments = close == index + 3 ? 0 : countArguments(tokens.subList(index + 3, close));
			if (arguments >= interval[0] && arguments <= interval[1]) {
				createFinding(getFindingMessage(name.getText()), name);
			}
		}
	}

	/** Counts the comma-separated arguments, ignoring commas nested in parentheses, brackets or braces. */
	private static int countArguments(List<IToken> tokens) {
		int count = 1;
		int depth = 0;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0) {
				count++;
			}
		}
		return count;
	}
}
