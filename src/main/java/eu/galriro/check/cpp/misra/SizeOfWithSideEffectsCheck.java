/*
 * Reports sizeof operands that may have side effects by scanning the own start tokens of each
 * selected statement. For each sizeof followed by an opening parenthesis, processEntity finds the
 * matching closing parenthesis. It reports once if the operand holds an increment, decrement,
 * compound or plain assignment operator. Otherwise findAndCreateFindingsForFunctionCalls reports
 * each identifier followed by a parenthesis inside the operand, so a constructor-style call like
 * Point(0,0) counts too.
 */
package eu.galriro.check.cpp.misra;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.ruleset.ACheckRuleset;
import eu.galriro.check.framework.core.ruleset.ERuleset;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * <ccc>
 * <p>
 * This checker tests for potential side effects inside {@code sizeof()} operands, which will not be executed.
 * 
 * <p>
 * <b>Examples</b>
 * 
 * <pre>
 * <p>
 * ::
 * 
 * sizeof(i++) -> bad
 * sizeof(i + j) -> good
 * sizeof(foo())  -> bad
 * sizeof(Point(0,0))  -> bad, too
 * </p>
 * </pre>
 * 
 * </p>
 *
 * <p>
 * <b>Exception</b>
 *
 * <ul>
 * <li>none, so far</li>
 * </ul>
 * 
 * </ccc>
 */
@ACheck(
		name = "`sizeof()` operands shall not have potential side effects",
		description = "If the operand used in `sizeof()` has potential side effects, these may have no effect/not be "
				+ "executed. `sizeof()` calls are usually evaluated at compile time and replaced with a constant.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.CPP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
@ACheckRuleset(ruleId = "13.6", ruleset = ERuleset.MISRA)
public class SizeOfWithSideEffectsCheck extends EntityCheckBase {

	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the statement's own start tokens are scanned, not tokens of nested child entities.
		List<IToken> tokens = entity.ownStartTokens();
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.SIZEOF,
				ETokenType.LPAREN);
		for (Integer startOffset : offsets) {
			// startOffset points at sizeof, so startOffset + 2 is the first operand token, e.g. i
			// in sizeof ( i ++ ).
			int endOffset = TokenStreamUtils.findMatchingClosingToken(tokens, startOffset + 2, ETokenType.LPAREN,
					ETokenType.RPAREN);
			// An unbalanced parenthesis yields -1, and that occurrence is skipped.
			if (endOffset == -1) {
				continue;
			}

			if (TokenStreamUtils.containsAny(tokens, startOffset + 2, endOffset,
					ETokenType.PLUSPLUS, ETokenType.MINUSMINUS, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.EQ)) {
				createFindingOnFirstLine("Call to `sizeof()` contains operator with potential side effect", entity);
				// Continuing here keeps an operand with such an operator from also getting
				// function-call findings.
				continue;
			}

			findAndCreateFindingsForFunctionCalls(entity, tokens, startOffset, endOffset);
		}
	}

	private void findAndCreateFindingsForFunctionCalls(ShallowEntity entity, List<IToken> tokens, Integer startOffset,
			int endOffset) throws CheckException {

		// This search runs to the end of the token list, so calls after the closing parenthesis
		// are returned too.
		List<Integer> functionCalls = TokenStreamUtils.firstTokenOfTypeSequences(tokens, startOffset + 2,
				ETokenType.IDENTIFIER, ETokenType.LPAREN);

		for (Integer functionOffset : functionCalls) {

			// The scan stops at the first call at or past the closing parenthesis, since later
			// calls lie outside this operand.
			if (functionOffset >= endOffset) {
				return;
			}

			// The name comes from the identifier before the parenthesis, e.g. foo for
			// sizeof(foo()).
			createFindingOnFirstLine("Call to `sizeof()` contains function call (`"
					+ tokens.get(functionOffset).getText() + "(...)`) with potential side effect", entity);
		}
	}

}
