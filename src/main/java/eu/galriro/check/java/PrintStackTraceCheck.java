/*
 * Flags simple statements that contain a no-argument call named printStackTrace.
 * getXPathSelectionString limits the examined entities to simple statements. processEntity finds
 * each DOT IDENTIFIER LPAREN RPAREN run among a statement's tokens and checks the identifier after
 * the dot. Each match creates a finding with the fixed message from getFindingMessage.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Discouraging the use of <code>printStackTrace()</code> calls in Java.
 */
@ACheck(name = "Call to printStackTrace()", description = "Avoid use of printStackTrace() calls.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = ELanguage.JAVA, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class PrintStackTraceCheck extends EntityFindingCheckBase {

	/** The string detected by this check. */
	private static final String PRINT_STACK_TRACE = "printStackTrace";

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(ShallowEntity entity) {
		// The text is the same for every finding and does not depend on the entity passed in.
		return "The `printStackTrace()` method should not be called";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> statementTokens = entity.includedTokens();
		// Because the sequence needs the right parenthesis right after the left one, a call with
		// arguments such as printStackTrace(System.out) does not match. The indices mark the DOT
		// of each sequence, searched from token 0.
		List<Integer> callIndices = TokenStreamUtils
				.firstTokenOfTypeSequences(statementTokens, 0, ETokenType.DOT, ETokenType.IDENTIFIER, ETokenType.LPAREN,
						ETokenType.RPAREN);

		for (int index : callIndices) {

			// index + 1 is the identifier after the dot. For e . printStackTrace ( ), index points
			// at the dot and index + 1 at printStackTrace. The comparison is exact and
			// case-sensitive.
			if (statementTokens.get(index + 1).getText().equals(PRINT_STACK_TRACE)) {
				// createFinding is called once per matching call, so a statement with two such
				// calls reaches it twice for the same entity.
				createFinding(getFindingMessage(entity), entity);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('simple statement')]";
	}
}
